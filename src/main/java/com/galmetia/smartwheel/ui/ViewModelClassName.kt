/*
 * Supplies a view model class's JVM name as a lazily read key string.
 */
package com.galmetia.smartwheel.ui

import kotlin.reflect.KClass

class ViewModelClassName(private val viewModelClass: KClass<*>) : () -> String {
    override fun invoke() = viewModelClass.java.name
}
