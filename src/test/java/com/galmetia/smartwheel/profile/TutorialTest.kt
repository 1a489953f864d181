/*
 * Drives both tutorial flows under Robolectric: the first-run tutorial opened from the pairing
 * complete page, and the help tutorial opened from the dashboard menu. setUp starts the server,
 * drops any cached player and makes every clip decode as one minute long; tearDown stops the
 * server. pageThrough walks a flow's pager and calls surfacesReady before each check, so the
 * page's TextureView gets a surface and its video can start. It then asserts the page index, its
 * title and that the video plays. Each test ends by checking that the flow returns to mainPage.
 */
package com.galmetia.smartwheel.profile

import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.navigation.fragment.NavHostFragment
import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.helper.MediaPlayerManager
import com.galmetia.smartwheel.stubserver.StubServer
import com.galmetia.smartwheel.stubwheel.StubWheel
import com.galmetia.smartwheel.ui.MainPage
import com.galmetia.smartwheel.ui.control.CustomPager
import com.galmetia.smartwheel.ui.control.TutorialPagerPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class TutorialTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        AppHost.supplyService()
        server = AppHost.startServer()
        // The phone's decoder: every video placeholder decodes to a one-minute clip.
        // The app keeps its players in a static cache; drop one an earlier test left behind.
        MediaPlayerManager.newInstance(TutorialPagerPage.TAG)?.release()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
    }

    @After
    fun tearDown() = server.stop()

    /** The window's compositor hands each shown video view its surface, as a hardware window does. */
    private fun surfacesReady(activity: RootActivity) {
        val tutorial = ProfileHost.page(activity)
        tutorial.childFragmentManager.fragments.filterIsInstance<TutorialPagerPage>().forEach { page ->
            val video = page.view?.findViewById<TextureView>(R.id.top_video) ?: return@forEach
            // Pages that already report isAvailable are left alone, so calling this once per page
            // never fires the listener twice for the same page. The !! fails the test if the video
            // view has no listener set.
            if (!page.isAvailable) video.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 1080, 1920)
        }
        StubWheel.pump(500)
    }

    /**
     * Reads the player cached under TutorialPagerPage.TAG, the same entry setUp releases; the !!
     * fails the test if no player exists.
     */
    private fun playing() = MediaPlayerManager.newInstance(TutorialPagerPage.TAG)!!.isPlaying

    /** Pages through to the end, checking each page's title and that its video plays. */
    private fun pageThrough(activity: RootActivity, titles: List<Int>, next: (CustomPager) -> Unit) {
        val pager = ProfileHost.page(activity).requireView().findViewById<CustomPager>(R.id.content_pager)
        // With three titles, next runs only after pages 0 and 1, so the last page is checked but
        // not left; the caller handles its final button.
        titles.forEachIndexed { i, title ->
            surfacesReady(activity)
            assertEquals(i, pager.currentItem)
            assertTrue(ProfileHost.texts(activity).contains(activity.getString(title)))
            assertTrue("video of page $i plays", playing())
            // The pump after next lets the pager settle and the new page inflate before the next
            // surfacesReady runs.
            if (i < titles.size - 1) { next(pager); StubWheel.pump(1000) }
        }
    }

    @Test
    fun firstRunTutorialPagesThroughAndItsLastButtonReturnsToTheDashboard() {
        ProfileHost.signIn()
        val activity = AppHost.launch(millis = 3000).get()
        // Pairing ends on its complete page (the pairing's own job); its tutorial button opens the tutorial.
        val host = activity.supportFragmentManager.fragments.first { it is NavHostFragment } as NavHostFragment
        // Navigating straight to the complete page skips the pairing steps that come before it.
        host.navController.navigate(R.id.oobeCompletePage)
        StubWheel.pump(1000)
        ProfileHost.click(activity, R.id.activated_tutorial)
        assertEquals("oobeTutorialPage", AppHost.destination(activity))
        // A lambda rather than a value, so each use looks up the button on whatever page is shown
        // at that moment.
        val button = { ProfileHost.page(activity).requireView().findViewById<android.widget.TextView>(R.id.button_main) }
        pageThrough(activity, listOf(R.string.tutorial_lock_and_unlock_title, R.string.tutorial_menu_title, R.string.tutorial_switch_mode_title)) {
            assertEquals(activity.getString(R.string.general_next_btn), button().text.toString())
            button().performClick()
        }
        // On the last page the main button reads let-us-roll instead of next, and the longer pump
        // after the click gives the return to the dashboard time to finish.
        assertEquals(activity.getString(R.string.general_let_us_roll_btn), button().text.toString())
        button().performClick()
        StubWheel.pump(3000)
        assertEquals("mainPage", AppHost.destination(activity))
    }

    @Test
    fun helpTutorialFromTheDashboardPagesThroughAndReturns() {
        ProfileHost.signIn()
        val activity = AppHost.launch(millis = 3000).get()
        (ProfileHost.page(activity) as MainPage).onMenuItemSelected("help")
        StubWheel.pump(1500)
        assertEquals("helpPage", AppHost.destination(activity))
        pageThrough(activity, listOf(R.string.tutorial_page1_title, R.string.tutorial_page2_title, R.string.tutorial_page3_title,
            R.string.tutorial_page4_title, R.string.tutorial_page5_title)) { it.currentItem = it.currentItem + 1 }
        ProfileHost.home(activity)
        assertEquals("mainPage", AppHost.destination(activity))
    }
}
