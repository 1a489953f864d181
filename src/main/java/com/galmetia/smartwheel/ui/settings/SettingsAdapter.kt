/*
 * Renders a list of setting rows in a RecyclerView, in one of two row styles fixed at construction
 * by adapterType. onCreateViewHolder picks the holder class and layout from adapterType (and, for
 * general rows, from the current theme when theme switching is enabled). onBindViewHolder looks
 * the item up by position and casts the holder according to the item's runtime type, so the item
 * kinds in the list have to match the adapterType. The list is supplied through setItemList, and
 * taps are passed to the listener stored on each item.
 */
package com.galmetia.smartwheel.ui.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.CategorySettingItem
import com.galmetia.smartwheel.data.entities.GeneralSettingItem
import com.galmetia.smartwheel.data.entities.RightIndicator
import com.galmetia.smartwheel.data.entities.SettingItem
import com.galmetia.smartwheel.data.entities.SettingTitle
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.ui.theme.ThemeManager

import kotlinx.android.synthetic.main.category_item.view.text_subtitle
import kotlinx.android.synthetic.main.category_item.view.text_title
import kotlinx.android.synthetic.main.setting_general_item.view.*

class SettingsAdapter(private val adapterType: Int = TYPE_GENERAL, private val enableChangeTheme: Boolean = false) : RecyclerView.Adapter<SettingsAdapter.BaseViewHolder>() {
    // Values accepted for adapterType; any other value falls through to a plain BaseViewHolder in
    // onCreateViewHolder.
    companion object {
        const val TYPE_GENERAL = 1
        const val TYPE_CATEGORY = 2

        private const val TAG = "SettingsAdapter"
    }

    open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view)

    // The layout id is a parameter so one holder serves both the light and dark general layouts;
    // bind reads views by the ids of setting_general_item, so either layout must provide them.
    class GeneralItemViewHolder(parent: ViewGroup, viewId: Int) : BaseViewHolder(LayoutInflater.from(parent.context).inflate(viewId, parent, false)) {
        fun bind(item: GeneralSettingItem, position: Int) {
            val left = item.title
            // Every view's visibility is set on every bind, because recycled holders would
            // otherwise keep views shown for a previous item.
            itemView.text_context.visibility = if (left is SettingTitle.ContextOnly) View.VISIBLE else View.GONE
            // Description shows only for ContextOnly with a non-null description; a
            // ContextWithHint title instead hides context and description and shows hint plus
            // text_context_with_hint.
            itemView.text_description.visibility = if (left is SettingTitle.ContextOnly && left.description != null) View.VISIBLE else View.GONE
            itemView.text_hint.visibility = if (left is SettingTitle.ContextWithHint) View.VISIBLE else View.GONE
            itemView.text_context_with_hint.visibility = if (left is SettingTitle.ContextWithHint) View.VISIBLE else View.GONE
            when (left) {
                is SettingTitle.ContextOnly -> {
                    itemView.text_context.text = left.context
                    // Rows that ignore presses are drawn at 25% opacity.
                    itemView.text_context.alpha = if (item.enablePress) 1f else  .25f
                    val description = left.description
                    if (description != null) {
                        itemView.text_description.text = description
                    }
                }
                is SettingTitle.ContextWithHint -> {
                    itemView.text_context_with_hint.text = left.context
                    itemView.text_hint.text = left.hint
                }
                else -> {
                }
            }

            val right = item.rightIndicator
            // The arrow image is shared by Arrow and Update, so an Update row shows both the arrow
            // and text_update_indicator.
            itemView.image_right_arrow.visibility = if (right is RightIndicator.Arrow || right is RightIndicator.Update) View.VISIBLE else View.GONE
            itemView.text_right_indicator.visibility = if (right is RightIndicator.Arrow) View.VISIBLE else View.GONE
            itemView.image_right_selected.visibility = if (right is RightIndicator.Selection) View.VISIBLE else View.GONE
            itemView.image_checkbox_checked.visibility = if (right is RightIndicator.Checkbox) View.VISIBLE else View.GONE
            itemView.toggle_button.visibility = if (right is RightIndicator.ToggleButton) View.VISIBLE else View.GONE
            itemView.text_update_indicator.visibility = if (right is RightIndicator.Update) View.VISIBLE else View.GONE

            // A row with an Empty indicator is disabled.
            itemView.isEnabled = right !is RightIndicator.Empty
            if (right !is RightIndicator.Empty) when (right) {
                is RightIndicator.Arrow -> {
                    itemView.text_right_indicator.text = right.context
                }
                is RightIndicator.Checkbox -> {
                    itemView.image_checkbox_checked.setBackgroundResource(if (right.checked) R.drawable.checkbox_checked else R.drawable.checkbox)
                }
                is RightIndicator.ToggleButton -> {
                    itemView.toggle_button.isChecked = right.checked
                    // The toggle only mirrors item.checked; making it non-clickable lets the tap
                    // reach the row's click listener instead.
                    itemView.toggle_button.isClickable = false
                }
                is RightIndicator.Selection -> {
                    // Narrows the visibility set above: a Selection row shows the tick only when
                    // selected is true.
                    itemView.image_right_selected.visibility = if (right.selected) View.VISIBLE else View.GONE
                }
                else -> {
                }
            }
            // enablePress is read when the click happens, and the position passed is the one
            // captured at this bind.
            itemView.setOnClickListener {
                if (item.enablePress) item.itemListener?.onItemClicked(it, item, position)
            }
        }
    }

    class CategoryItemViewHolder(parent: ViewGroup, viewId: Int) : BaseViewHolder(LayoutInflater.from(parent.context).inflate(viewId, parent, false)) {
        fun bind(item: CategorySettingItem, position: Int) {
            val title = item.title
            itemView.text_subtitle.visibility = if (title is SettingTitle.ContextWithHint) View.VISIBLE else View.GONE
            when (title) {
                is SettingTitle.ContextOnly -> {
                    itemView.text_title.text = title.context
                }
                is SettingTitle.ContextWithHint -> {
                    itemView.text_title.text = title.context
                    itemView.text_subtitle.text = title.hint
                }
                else -> {
                }
            }
            // Unlike general rows, category rows always pass clicks to the listener, with no
            // enablePress check.
            itemView.image_right_selected.visibility = if (item.selected) View.VISIBLE else View.GONE

            itemView.setOnClickListener {
                item.itemListener?.onItemClicked(it, item, position)
            }
        }
    }

    // Null until setItemList is called; getItemCount then reports 0 and getItem returns null.
    private var itemList : List<SettingItem>? = null

    // Every row reports id 0.
    override fun getItemId(position: Int): Long = 0

    // Returns null when no list is set or position is at or past the end.
    fun getItem(position: Int) : SettingItem? {
        return if (itemList != null && itemList!!.size > position) itemList!![position] else null
    }

    override fun getItemCount(): Int = if (itemList != null) itemList!!.size else 0

    // Linear scan returning the first item whose id matches, or null when none does or no list is
    // set.
    fun getItemWithId(id: String) : SettingItem? {
        itemList?.let {
            for (item in it) if (item.id == id) return item
        }

        return null
    }

    // Only swaps the reference; no change notification is sent to the RecyclerView here.
    fun setItemList(list: List<SettingItem>) {
        itemList = list
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = getItem(position)

        if (item != null) {
            // The holder is cast by item type, so a GeneralSettingItem bound to a category-style
            // adapter fails the cast.
            if (item is GeneralSettingItem)
                (holder as GeneralItemViewHolder).bind(item, position)
            else if (item is CategorySettingItem)
                (holder as CategoryItemViewHolder).bind(item, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when(adapterType) {
            // The theme is checked when a holder is created, so holders already created keep the
            // layout they were inflated with.
            TYPE_GENERAL -> if (enableChangeTheme && ThemeManager.getTheme() == AppTheme.DARK)
                GeneralItemViewHolder(parent, R.layout.setting_general_item_dark)
            else
                GeneralItemViewHolder(parent, R.layout.setting_general_item)
            TYPE_CATEGORY -> CategoryItemViewHolder(parent, R.layout.category_item)
            else -> BaseViewHolder(parent)
        }
    }

    // Implemented by callers and stored on each item; receives the tapped view, the item and its
    // bound position.
    interface OnItemListener {
        fun onItemClicked(view: View, item: SettingItem, position: Int)
    }
}
