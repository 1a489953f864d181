/*
 * Shows the user's profile as a list of setting rows, with an avatar header and a total-distance
 * line above it. The rows are built by initSettings from Config.userProfile and are rebuilt
 * whenever the view model's userProfile LiveData emits. When the view is created, the page asks
 * the view model to upload pending profile changes or, if none are pending, to download the
 * profile. Tapping a row navigates to an edit screen chosen by the row's id, and a true
 * forceLogout value navigates back to root. The dependency injection in onCreate must run before
 * the view model lookup, and initSettings needs the view to already exist.
 */
package com.galmetia.smartwheel.ui.profile

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import androidx.annotation.StringRes
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.data.entities.GeneralSettingItem
import com.galmetia.smartwheel.data.entities.RightIndicator
import com.galmetia.smartwheel.data.entities.SettingItem
import com.galmetia.smartwheel.data.entities.SettingTitle
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.data.enums.Gender
import com.galmetia.smartwheel.helper.GlideApp
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.UserProfile
import com.galmetia.smartwheel.ui.control.MultiFontTextView
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.settings.BaseSettingPage
import com.galmetia.smartwheel.ui.settings.SettingsAdapter
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.viewmodel.ProfileViewModel
import javax.inject.Inject

class ProfilePage : BaseSettingPage() {

    /**
     * Assigned in onCreate, which runs before onViewCreated, so the observers there can use it.
     */
    private lateinit var viewModel: ProfileViewModel

    /**
     * Filled by App.appComponent.inject in onCreate; reading it before that injection would throw,
     * because it is lateinit.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Each constant's name is used as the row id that onItemClicked matches on, and resId supplies
     * the row's hint label.
     */
    enum class ProfileItem(val index: Int, @StringRes val resId: Int) {
        NAME(0, R.string.profile_name),
        EMAIL(1, R.string.profile_email),
        BIRTHDAY(2, R.string.profile_birth),
        GENDER(3, R.string.profile_gender),
        HEIGHT(4, R.string.profile_height),
        WEIGHT(5, R.string.profile_weight),
    }

    /* override */

    override fun layoutResId(): Int = R.layout.page_profile

    /**
     * Calls requireView, so it throws if it runs before the view exists or after it is destroyed.
     * If Config.userProfile is null, a default UserProfile is used instead. Besides returning the
     * rows, it also updates the avatar and total-distance views.
     */
    override fun initSettings(): List<SettingItem> {
        val userProfile = Config.userProfile ?: UserProfile()

        L.d(TAG, "initSettings > Config.measureUnit=${Config.measureUnit}, userProfile unit=${userProfile.unit}")

        // Update avatar
        if (userProfile.photoUrl.isNotEmpty()) {
            // Runs only when photoUrl is non-empty; otherwise the avatar keeps whatever image the
            // layout gives it. The circle-cropped result is cached on disk, and the default avatar
            // drawable is shown if loading fails.
            GlideApp.with(this)
                .load(userProfile.photoUrl)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.image_default_avatar)
                .into(requireView().findViewById<ImageView>(R.id.image_user_avatar))
        }

        // Update total distance
        requireView().findViewById<MultiFontTextView>(R.id.text_total_distance).run {
            // The format gets three arguments in order: the distance label, Utils.totalDistance(),
            // and the current unit's distance suffix.
            text = getString(R.string.total_distance_format,
                getString(R.string.profile_riding_distance),
                Utils.totalDistance(),
                Config.measureUnit.unitDistance
            )
        }

        // Content data
        val gender: String = getString(Gender.fromValue(userProfile.gender).resId)
        // Height and weight are formatted by UserProfile itself, so the unit handling lives there
        // rather than here.
        val height: String = userProfile.heightString()
        val weight: String = userProfile.weightString()

        // EMAIL is the only row without mListener, and it has an empty indicator, so tapping it
        // does nothing. mListener is a property set when the page is constructed, so it is already
        // non-null when this runs, even though it is declared further down.
        val item = arrayListOf<SettingItem>(
            GeneralSettingItem.Builder()
                .id(ProfileItem.NAME.name)
                .title(
                    SettingTitle.ContextWithHint(userProfile.nickName, getString(ProfileItem.NAME.resId))
                )
                .rightIndicator(RightIndicator.Arrow())
                .itemListener(mListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(ProfileItem.EMAIL.name)
                .title(
                    SettingTitle.ContextWithHint(userProfile.email, getString(ProfileItem.EMAIL.resId))
                )
                .rightIndicator(RightIndicator.Empty)
                .build(),
            GeneralSettingItem.Builder()
                .id(ProfileItem.BIRTHDAY.name)
                .title(
                    SettingTitle.ContextWithHint(
                        userProfile.birthdayDisplayString,
                        getString(ProfileItem.BIRTHDAY.resId)
                    )
                )
                .rightIndicator(RightIndicator.Arrow())
                .itemListener(mListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(ProfileItem.GENDER.name)
                .title(SettingTitle.ContextWithHint(gender, getString(ProfileItem.GENDER.resId)))
                .rightIndicator(RightIndicator.Arrow())
                .itemListener(mListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(ProfileItem.HEIGHT.name)
                .title(
                    SettingTitle.ContextWithHint(height, getString(ProfileItem.HEIGHT.resId))
                )
                .rightIndicator(RightIndicator.Arrow())
                .itemListener(mListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(ProfileItem.WEIGHT.name)
                .title(
                    SettingTitle.ContextWithHint(weight, getString(ProfileItem.WEIGHT.resId))
                )
                .rightIndicator(RightIndicator.Arrow())
                .itemListener(mListener)
                .build()
        )

        return item
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection has to come first, because the next line reads viewModelFactory.
        App.appComponent.inject(this)

        viewModel = ViewModelProviders.of(this, viewModelFactory).get(ProfileViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()
        // The cast below throws ClassCastException if the page is hosted by any activity other
        // than RootActivity.
        TitleBar.inst()?.setDividerVisibility(false)
        (activity as RootActivity).run {
            changeBorder(true)
            changeStatusBarUIColor(false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Sync profile data: upload pending changes, otherwise download.
        if (Config.isProfileSyncNeeded) {
            // Upload is chosen when local edits are still pending, so that a download does not
            // happen in its place.
            viewModel.upload()
        } else {
            viewModel.download()
        }

        // Rebuild the list whenever the profile changes.
        viewModel.userProfile.observe(viewLifecycleOwner, object : Observer<UserProfile> {
            // The profile argument is ignored; initSettings rereads Config.userProfile, so the
            // list reflects whatever Config holds at that moment.
            override fun onChanged(profile: UserProfile?) {
                L.d(TAG, "observe >>>>>>> profile = $profile")
                // If the adapter is null, the safe calls make both lines do nothing.
                settingAdapter?.setItemList(initSettings())
                // A full data-set change makes every row rebind with the new texts.
                settingAdapter?.notifyDataSetChanged()
            }
        })

        viewModel.forceLogout.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(force: Boolean?) {
                // Only an explicit true navigates; false or null emissions are ignored.
                if (force == true) {
                    Navigation.findNavController(view)
                        .navigateSafe(ProfilePageDirections.actionProfileToRoot())
                }
            }
        })

        // Moving effect for avatar.
        requireView().findViewById<ScrollView>(R.id.profile_scroll_view).setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->

            val avatarBgHeight = requireView().findViewById<View>(R.id.view_avatar_background).height

            // This moves the avatar and its background down by half the scroll distance, clamped
            // at half the background height. For example, with a 400px background, scrollY 100
            // gives a translation of 50, and scrollY 600 falls to the else branch and gives 200.
            if (0 <= scrollY && scrollY <= avatarBgHeight) {
                requireView().findViewById<ImageView>(R.id.image_user_avatar).translationY = (scrollY.toFloat() / 2)
                requireView().findViewById<ImageView>(R.id.image_avatar_bg).translationY = (scrollY.toFloat() / 2)
            } else {
                requireView().findViewById<ImageView>(R.id.image_user_avatar).translationY = (avatarBgHeight.toFloat() / 2)
                requireView().findViewById<ImageView>(R.id.image_avatar_bg).translationY = (avatarBgHeight.toFloat() / 2)
            }
        }
    }

    /**
     * Sets the profile title, the dark theme and a cancel home button for this page's title bar.
     */
    override fun setupTitleBar(): TitleBarInfo? =
        TitleBarInfo(
            R.string.profile_title,
            AppTheme.DARK,
            TitleBar.HomeButton.CANCEL
        )

    /* SettingsAdapter.OnItemListener */

    private val mListener = object : SettingsAdapter.OnItemListener {
        override fun onItemClicked(view: View, item: SettingItem, position: Int) {

            // Navigation exceptions are caught and logged with their stack trace, so a failed
            // navigation does not crash the page.
            try {
                // Ids not listed here, such as EMAIL, fall through with no action.
                when (item.id) {
                    // Weight and height share a pattern: each passes a screen title, the save
                    // button label and the literal 1 as navigation arguments.
                    ProfileItem.WEIGHT.name -> Navigation.findNavController(view).navigateSafe(
                        ProfilePageDirections.actionProfileToWeightEdit(getString(R.string.edit_weight_title), getString(R.string.general_save_btn), 1)
                    )
                    ProfileItem.HEIGHT.name -> Navigation.findNavController(view).navigateSafe(
                        ProfilePageDirections.actionProfileToHeightEdit(getString(R.string.edit_height_title), getString(R.string.general_save_btn), 1)
                    )
                    ProfileItem.NAME.name -> Navigation.findNavController(view).navigateSafe(ProfilePageDirections.actionProfileToNameEdit())
                    ProfileItem.BIRTHDAY.name -> Navigation.findNavController(view).navigateSafe(ProfilePageDirections.actionProfileToBirthdayEdit())
                    ProfileItem.GENDER.name -> Navigation.findNavController(view).navigateSafe(ProfilePageDirections.actionProfileToGenderEdit())
                }
            } catch (e: Exception) {
                L.e(TAG, "onItemClicked: $e, ${Utils.getStackTrace(e)}")
            }
        }
    }

    companion object {
        /**
         * Used as the log tag for every L call in this page.
         */
        const val TAG = "ProfilePage"
    }
}
