/*
 * Shows the end-user licence agreement in a web view and lets the user agree or sign out. When the
 * view is created, it logs the screen, asks the web API for the EULA URL in the device language,
 * and loads that URL. The agree button turns on only when the web view has no back history and
 * reports that it is scrolled to the bottom. Config.isEulaAgreed and the isFromLogin navigation
 * argument decide whether the agree/sign-out bar and a back button appear. Agreeing and signing
 * out both navigate to root, and any running request is cancelled in onDestroyView.
 */
package com.galmetia.smartwheel.ui.help

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.helper.AnalyticManager
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.NetworkHelper
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.TitleBarPage
import com.galmetia.smartwheel.ui.control.FlatButton
import com.galmetia.smartwheel.ui.control.ObservableWebView
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.control.TitleBar.HomeButton
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.webapi.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class EulaPage : TitleBarPage(), CoroutineScope {

    companion object {
        private const val TAG = "EulaPage"
    }

    /**
     * MainScope pairs a supervisor job with the main dispatcher. The page is its own
     * CoroutineScope through it, so the launch in initEula belongs to this scope.
     */
    private val job = MainScope()
    override val coroutineContext: CoroutineContext
        get() = job.coroutineContext

    override fun layoutResId(): Int = R.layout.page_eula

    override fun setupTitleBar(): TitleBarInfo {
        return TitleBarInfo(R.string.eula_title, AppTheme.LIGHT, HomeButton.BACK, false)
    }

    /**
     * Back first steps through the web view's own history. The page is left only when there is no
     * history and the EULA is already agreed. Before agreement, the home listener is unregistered
     * instead.
     */
    override fun onHomeClicked(v: View) {
        if (view?.findViewById<ObservableWebView>(R.id.web_view)?.canGoBack() == true) {
            L.e(TAG, "web_view != null && web_view.canGoBack()")
            view?.findViewById<ObservableWebView>(R.id.web_view)?.goBack()

            // After stepping back, the title bar mode is reset. Agreed users keep BACK. Otherwise
            // the home listener is removed and the button is set to NONE.
            val titleBar: TitleBar? = TitleBar.inst()
            titleBar?.apply {
                if (Config.isEulaAgreed) {
                    setMode(HomeButton.BACK)
                } else {
                    unregisterHomeListener(getHomeListener())
                    setMode(HomeButton.NONE)
                }
            }
        } else {
            if (Config.isEulaAgreed) {
                L.w(TAG, "should return false")
                view?.let {
                    Navigation.findNavController(it)
                        .navigateUp()
                }
            } else {
                L.w(TAG, "where am i")
                TitleBar.inst()?.unregisterHomeListener(getHomeListener())
            }
        }
    }

    private fun initEula() {
        // A missing network only shows a dialog. The request below still runs, and its failure is
        // caught and logged.
        if (!NetworkHelper.isNetworkAvailable()) {
            activity?.apply {
                val title = resources.getString(R.string.general_error_dialog_title)
                DialogHelper.showNoDataConnectionDialog(this, title)
            }
        }
        // The language code, for example "en", comes from the first configured locale on N and
        // later, and from the single deprecated locale before that. It is passed to getEula.
        val lang: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            lang = resources.configuration.locales[0].language
        } else {
            lang = resources.configuration.locale.language
        }
        L.w(TAG, "getEula > current language: $lang")
        // A non-success response or an exception is only logged, so the web view gets no URL in
        // that case.
        launch(Dispatchers.Main) {
            try {
                val response = RetrofitClient.service
                    .getEula(lang)

                if (response.isSuccessful) {
                    // A null body is skipped; otherwise its eulaURL goes to initWebView.
                    response.body()?.apply {
                        initWebView(eulaURL)
                    }
                } else {
                    L.w(TAG, "getEula on fail(${response.code()}): ${response.message()}")
                }
            } catch (e: Exception) {
                L.e(TAG, "getUserWheels onFailure > ${Utils.getStackTrace(e)}")
            }
        }
    }

    /**
     * Loads the URL and then installs the callbacks. The callbacks look up views through the
     * page's current view each time, so they do nothing once the view is gone.
     */
    private fun initWebView(url: String) {
        view?.findViewById<ObservableWebView>(R.id.web_view)?.loadUrl(url)
        view?.findViewById<ObservableWebView>(R.id.web_view)?.setWebClient(object :
                                                                               ObservableWebView.WebClientCallback {
            override fun onPageFinished(url: String?) {
                // The bottom bar's measured height is passed to the web view as its footer height
                // before the bottom check below runs.
                val bottomView = view?.findViewById<RelativeLayout>(R.id.bottom_view)
                if (bottomView != null) {
                    val height = bottomView.measuredHeight
                    view?.findViewById<ObservableWebView>(R.id.web_view)?.apply {
                        setFooterViewHeight(height)
                    }
                }
                // The agree button is enabled only when both conditions hold: the web view cannot
                // go back and it is at the bottom. For example, after following a link, canGoBack
                // is true, so the button is disabled however far the page is scrolled.
                val enable = if (view?.findViewById<ObservableWebView>(R.id.web_view) != null) {
                    view?.findViewById<ObservableWebView>(R.id.web_view)?.canGoBack() == false && view?.findViewById<ObservableWebView>(
                        R.id.web_view
                    )?.isScrollToBottom() == true
                } else {
                    false
                }
                view?.findViewById<FlatButton>(R.id.eula_i_agree)?.apply {
                    isEnabled = enable
                }
                view?.findViewById<FlatButton>(R.id.eula_i_agree)?.apply {
                    // The disabled state is shown at 25% opacity.
                    alpha = if (enable) 1.0F else 0.25F
                }
            }

            override fun shouldOverrideUrlLoading(url: String): Boolean {
                when {
                    url.startsWith("http://") || url.startsWith("https://") -> {
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        activity?.startActivity(browserIntent)
                        return false
                    }

                    url.startsWith("mailto") -> {
                        val emailStrings: List<String> = url.split(":")
                        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", emailStrings[1], null))
                        try {
                            // If no app can handle the chooser, the ActivityNotFoundException is
                            // caught and logged.
                            startActivity(Intent.createChooser(emailIntent, ""))
                        } catch (e: ActivityNotFoundException) {
                            L.e(TAG, "Create email chooser failed.")
                        }
                        return false
                    }
                    url.startsWith("file:///") -> {
                        L.w(TAG, "dealing with privacy and FOSS")
                        return true
                    }
                    else -> {
                        return true
                    }
                }
            }

            override fun onReceivedErrors(errorCode: Int?) {
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticManager.sendScreen(requireActivity(), "eula")
        initEula()

        // This listener only ever turns the agree button on. Turning it off happens only in
        // onPageFinished.
        view.findViewById<ObservableWebView>(R.id.web_view)?.apply {
            setOnScrollChangedListener(object : ObservableWebView.OnScrollChangeListener {
                override fun onScrollChange(v: ObservableWebView,
                                            scrollX: Int,
                                            scrollY: Int,
                                            oldScrollX: Int,
                                            oldScrollY: Int) {
                    val enable = !v.canGoBack() && v.isScrollToBottom()
                    if (enable) {
                        this@EulaPage.view?.findViewById<FlatButton>(R.id.eula_i_agree)?.apply {
                            isEnabled = true
                        }
                        this@EulaPage.view?.findViewById<FlatButton>(R.id.eula_i_agree)?.apply {
                            alpha = 1.0F
                        }
                    }
                }
            })
        }

        view.findViewById<FlatButton>(R.id.eula_i_agree)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Both flags are set before navigating to root.
                Config.userSettingsSyncNeeded = true
                Config.isEulaAgreed = true
                this@EulaPage.view?.let {
                    val navController = Navigation.findNavController(it)
                    navController.navigateSafe(EulaPageDirections.actionEulaToRoot())
                }
            }
        })

        view.findViewById<FlatButton>(R.id.eula_sign_out)?.setOnClickListener(object :
                                                                                  View.OnClickListener {
            override fun onClick(v: View?) {
                // Logout runs before navigating to root; declining does nothing.
                DialogHelper.showLogoutDialog(mActivity, object : DialogHelper.YesNoDialogCallback {
                    override fun onPositiveClicked() {
                        Utils.doLogoutInUi()
                        this@EulaPage.view?.let {
                            val navController = Navigation.findNavController(it)
                            navController.navigateSafe(EulaPageDirections.actionEulaToRoot())
                        }
                    }

                    override fun onNegativeClicked() {
                    }
                })
            }
        })

        // The bar is hidden and BACK is shown only for an already agreed EULA opened from outside
        // login. For example, agreed=true with isFromLogin=true still shows the bar, with no home
        // button.
        if (Config.isEulaAgreed && !args.isFromLogin) {
            view.findViewById<RelativeLayout>(R.id.bottom_view)?.apply {
                visibility = View.GONE
            }

            TitleBar.inst()?.setMode(HomeButton.BACK)
        } else {
            view.findViewById<RelativeLayout>(R.id.bottom_view)?.apply {
                visibility = View.VISIBLE
            }

            TitleBar.inst()?.setMode(HomeButton.NONE)
        }
    }

    override fun onDestroyView() {
        // Cancels the children launched by initEula so that a late response does not touch the
        // destroyed view. The scope itself is not cancelled, so a recreated view can launch again.
        job.coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    /**
     * Read lazily from the fragment arguments on first access in onViewCreated. If isFromLogin is
     * missing, fromBundle throws at that point.
     */
    private val args: EulaPageArgs by navArgs()
}
