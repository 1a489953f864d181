/*
 * Walks the contact-us page for a signed-in owner, whose app, wheel and server are set up by
 * SignedInOwner. setUp launches the app, grants camera and storage permissions, puts one entry in
 * the wheel's error log so there is a log to download, and navigates from the main page to contact
 * us. pick() goes through the category page and back, and home() leaves through the title bar's
 * icon button. The tests then follow each report into owner.server.reports.
 */
package com.galmetia.smartwheel.fota

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.enums.QuestionType
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.stubwheel.StubWheel
import com.galmetia.smartwheel.ui.MainPageDirections
import com.galmetia.smartwheel.ui.control.TitleBar
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream

/** Contact us, with the wheel's error log downloaded over Bluetooth for a wheel problem. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ContactUsTest {
    private lateinit var owner: SignedInOwner

    @Before
    fun setUp() {
        owner = SignedInOwner().launch()
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // One entry in slot 812 gives the Bluetooth log download something to return.
        owner.wheel.errorLog[812] = StubWheel.ErrorEntry(5, 1700000000, 2, 17, 3)
        owner.navigate(MainPageDirections.actionMainToContactUs())
        assertEquals("contactUsPage", owner.page())
    }

    @After
    fun tearDown() {
        if (::owner.isInitialized) owner.close()
    }

    /**
     * Opens the category page, clicks the list's child at the given row, and expects to land back
     * on contact us; in these tests, row 0 gives the wheel category.
     */
    private fun pick(row: Int) {
        owner.click(R.id.category_view)
        assertEquals("questionCategoryPage", owner.page())
        owner.find<RecyclerView>(R.id.list_view_setting_items).getChildAt(row).performClick()
        StubWheel.pump(500)
        assertEquals("contactUsPage", owner.page())
    }

    private fun text(id: Int) = owner.find<TextView>(id).text.toString()

    private fun home() {
        // TitleBar.inst() must not be null here, because its icon button is how the test leaves
        // the page.
        TitleBar.inst()!!.findViewById<View>(R.id.button_icon).performClick()
        StubWheel.pump(500)
    }

    @Test
    fun aWheelProblemIsSentWithTheErrorLogAndAPhoto() {
        pick(0)
        assertEquals(owner.activity.getString(R.string.contact_us_category_about_hub), text(R.id.category_title))
        assertEquals(View.VISIBLE, owner.find<View>(R.id.download_progress).visibility)
        // Choosing the wheel category starts the log download, shown by the progress view, and the
        // description changes to the attached-data text once the download is done.
        assertTrue(StubWheel.pumpUntil(30000) { text(R.id.category_description) == owner.activity.getString(R.string.contact_us_data_attached) })
        owner.find<EditText>(R.id.issue_description_input).setText("Assist stops uphill.")

        val photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A31")
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)
        // Registers the photo Uri with the content resolver's shadow, so that reading it yields
        // png.
        shadowOf(AppHost.app.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(png) }
        owner.click(R.id.attachment_icon)
        val chooser = shadowOf(owner.activity).nextStartedActivityForResult
        // The chooser's result is delivered by hand with the photo Uri, and one thumbnail must
        // then appear.
        shadowOf(owner.activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(photo))
        StubWheel.pump(500)
        assertEquals(1, owner.find<RecyclerView>(R.id.thumbnail_list).adapter!!.itemCount)

        owner.click(R.id.button_bottom)
        // If the wait fails, the message lists the texts of any dialogs that are showing.
        assertTrue(owner.dialogTexts().toString(), StubWheel.pumpUntil(10000) { owner.server.reports.isNotEmpty() })
        val report = owner.server.reports.single()
        assertEquals(QuestionType.Wheel.value, report.category)
        assertEquals("0380730a6537cb10005bc6ddc5d57739", report.wheelGUID)
        assertTrue(report.description, report.description.contains("Assist stops uphill."))
        // The log is attached as error_code.gzip and must unzip to a non-empty body, and the
        // photo's bytes must arrive unchanged.
        assertEquals("error_code.gzip", report.logs.single().fileName)
        assertTrue(GZIPInputStream(ByteArrayInputStream(report.logs.single().content)).readBytes().isNotEmpty())
        assertArrayEquals(png, report.photos.single().content)
        assertTrue(StubWheel.pumpUntil(3000) { owner.find<View>(R.id.report_sent_view).visibility == View.VISIBLE })
    }

    @Test
    fun aReportWithoutCategoryOrTextIsRefusedAndLeavingAsksFirst() {
        // Sending with nothing filled in shows the empty-content warning and marks both required
        // titles with a trailing " *".
        owner.find<View>(R.id.button_bottom).performClick()
        assertEquals(View.VISIBLE, owner.find<View>(R.id.text_empty_content_warning).visibility)
        assertTrue(text(R.id.category_title), text(R.id.category_title).endsWith(" *"))
        assertTrue(text(R.id.issue_description_title).endsWith(" *"))
        // With a category chosen but no description, sending must still produce no report.
        pick(1)
        owner.click(R.id.button_bottom)
        StubWheel.pump(1000)
        assertTrue(owner.server.reports.isEmpty())

        home()
        assertTrue(owner.dialogTexts().contains(owner.activity.getString(R.string.contact_us_leave_warning_dialog_msg)))
        // Confirming the leave dialog returns to the main page and resets questionType to None.
        owner.clickDialog(R.id.button_positive)
        assertEquals("mainPage", owner.page())
        assertEquals(QuestionType.None, Config.questionType)
    }

    @Test
    fun sendingBeforeTheLogIsDownloadedAsksAndCanSendAnyway() {
        // With the wheel shut down, the log download cannot finish before the user sends.
        owner.wheel.shutdown()
        pick(0)
        owner.find<EditText>(R.id.issue_description_input).setText("No assist.")
        home()
        assertTrue(owner.dialogTexts().contains(owner.activity.getString(R.string.contact_us_leave_warning_dialog_msg)))
        // The negative button on the leave dialog keeps the user on contact us.
        owner.clickDialog(R.id.button_negative)
        assertEquals("contactUsPage", owner.page())

        owner.click(R.id.button_bottom)
        assertTrue(owner.dialogTexts().toString(), owner.dialogTexts().contains(owner.activity.getString(R.string.contact_us_send_warning_dialog_msg)))
        // On the send warning, the negative button is the one that sends without the log, so the
        // report arrives with no logs.
        owner.clickDialog(R.id.button_negative)
        assertTrue(owner.dialogTexts().toString(), StubWheel.pumpUntil(10000) { owner.server.reports.isNotEmpty() })
        assertEquals(QuestionType.Wheel.value, owner.server.reports.single().category)
        assertTrue(owner.server.reports.single().logs.isEmpty())
    }
}
