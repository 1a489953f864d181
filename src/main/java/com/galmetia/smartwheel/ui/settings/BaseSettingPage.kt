/*
 * Base for settings screens that show a list of rows. When the view is created, it asks the
 * subclass for its rows and binds them to a RecyclerView with a linear layout. Subclasses override
 * initSettings, and optionally getAdapterType, and use settingAdapter to update rows after clicks.
 */
package com.galmetia.smartwheel.ui.settings

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.SettingItem
import com.galmetia.smartwheel.ui.TitleBarPage

open class BaseSettingPage : TitleBarPage() {
    /**
     * Stays null until onViewCreated finds the list view, and stays null for good if the layout
     * has none.
     */
    protected var settingAdapter: SettingsAdapter? = null

    open fun getAdapterType(): Int {
        return 1
    }

    open fun initSettings(): List<SettingItem> {
        return ArrayList()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerSettings = view.findViewById<RecyclerView>(R.id.list_view_setting_items)
        val settings = initSettings()

        // A layout without the list is allowed only for pages that return no rows; otherwise the
        // page fails at once here.
        if (settings.isNotEmpty() && recyclerSettings == null) {
            throw Exception("Setting page with setting item should put Recycler view with id list_view_setting_items in layout file")
        }

        recyclerSettings?.apply {
            layoutManager = LinearLayoutManager(context)
            val adapter = SettingsAdapter(getAdapterType(), enableChangeTheme())
            // Rows are handed to the adapter before it is attached, so the first layout already
            // shows them.
            adapter.setItemList(settings)
            settingAdapter = adapter
            this.adapter = adapter
        }
    }
}
