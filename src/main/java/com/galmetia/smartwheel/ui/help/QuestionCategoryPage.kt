/*
 * Lists three contact categories as settings rows and marks as selected the one whose QuestionType
 * value equals the category argument. Tapping a row turns its id back into a QuestionType, stores
 * it in Config.questionType and navigates up. The home button instead stores the type matching the
 * argument before the usual home handling.
 */
package com.galmetia.smartwheel.ui.help

import android.view.View
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.CategorySettingItem
import com.galmetia.smartwheel.data.entities.SettingItem
import com.galmetia.smartwheel.data.entities.SettingTitle
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.data.enums.QuestionType
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.settings.BaseSettingPage
import com.galmetia.smartwheel.ui.settings.SettingsAdapter
import com.galmetia.smartwheel.ui.theme.AppTheme

/**
 * The category picker of contact us. The picked category is handed back through
 * Config.questionType, which ContactUsPage reads when its view is created again.
 */
class QuestionCategoryPage : BaseSettingPage() {

    companion object {
        private const val TAG = "QuestionCategoryPage"
    }

    private val args: QuestionCategoryPageArgs by navArgs()

    override fun getAdapterType(): Int = SettingsAdapter.TYPE_CATEGORY

    override fun setupTitleBar(): TitleBarInfo {
        return TitleBarInfo(R.string.contact_us_category, AppTheme.LIGHT)
    }

    /**
     * Row ids are QuestionType names; the category passed in starts selected.
     */
    override fun initSettings(): List<SettingItem> {
        return arrayListOf(
            categoryItem(QuestionType.Wheel, R.string.contact_us_category_about_hub),
            categoryItem(QuestionType.App, R.string.contact_us_category_about_app),
            categoryItem(QuestionType.Other, R.string.contact_us_category_other)
        )
    }

    private fun categoryItem(type: QuestionType, titleRes: Int): SettingItem {
        // Selection compares QuestionType.value with the argument, while the id uses the name. If
        // no value matches, no row starts selected.
        return CategorySettingItem.Builder().id(type.name)
            .title(SettingTitle.ContextOnly(getString(titleRes)))
            .selected(type.value == args.category)
            .itemListener(itemListener)
            .build()
    }

    private val itemListener = object : SettingsAdapter.OnItemListener {
        override fun onItemClicked(view: View, item: SettingItem, position: Int) {
            // valueOf throws for an id that is not a QuestionType name. The catch logs it,
            // navigateUp is skipped and the page stays open.
            try {
                Config.questionType = QuestionType.valueOf(item.id)
                Navigation.findNavController(view).navigateUp()
            } catch (e: Exception) {
                L.e(TAG, "onItemClicked: $e, ${Utils.getStackTrace(e)}")
            }
        }
    }

    override fun onHomeClicked(v: View) {
        // Leaving without a pick keeps the category contact us had.
        Config.questionType = QuestionType.values().firstOrNull { it.value == args.category } ?: QuestionType.None
        super.onHomeClicked(v)
    }
}
