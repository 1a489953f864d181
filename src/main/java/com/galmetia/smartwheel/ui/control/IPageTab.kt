/*
 * Contract for a tab page giving an optional display name and an icon resource id.
 */
package com.galmetia.smartwheel.ui.control

interface IPageTab {
    val tabName: String?

    val tabIconResource: Int
}
