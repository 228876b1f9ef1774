/*
 * Checks the feedback page and the share action. Feedback refuses an empty message with a toast,
 * then sends a mailto ACTION_SENDTO intent whose text holds the message plus app version and OS
 * level. The tvJoinTelegram row opens a view intent. Sharing from ConnectedActivity opens a
 * chooser, and the chooser's pick is delivered as a broadcast through a PendingIntent to
 * ApplicationSelectorReceiver. The receiver logs the pick under the Answers tag.
 */
package com.github.shadowsocks.activity

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.github.shadowsocks.receiver.ApplicationSelectorReceiver
import com.github.shadowsocks.statistics.sdkLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import vpn.free.unblock.secure.flixvpn.proxy.R

@RunWith(RobolectricTestRunner::class)
class FeedbackAndShareTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs the tasks already queued on the main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun feedbackMailCarriesTextAndDeviceInfo() {
        val page = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        page.findViewById<View>(R.id.feedback_send).performClick()
        // An empty message gives only a toast, and the next check proves nothing was started.
        assertEquals(page.getString(R.string.feedback_content_empty), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)

        page.findViewById<EditText>(R.id.feedback_content).setText("The list does not load")
        page.findViewById<View>(R.id.feedback_send).performClick()
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        val text = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("The list does not load") && text.contains("App Version: 1.6.0.1") && text.contains("Device OS: Android 35"))

        page.findViewById<View>(R.id.tvJoinTelegram).performClick()
        val telegram = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, telegram.action)
        assertNotNull(telegram.data)
    }

    @Test
    fun sharePickReachesReceiverAndIsLogged() {
        // A fake installed app with the label Chat, so that the label can appear in the logged
        // share.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.chat"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.chat"; nonLocalizedLabel = "Chat" }
        })
        val page = Robolectric.buildActivity(ConnectedActivity::class.java).setup().get()
        page.findViewById<View>(R.id.llShare).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)

        // The chooser fills the pick into the PendingIntent behind its IntentSender, which must be
        // mutable (Android 12+ refuses to create one that does not say so).
        val pick = PendingIntent.getBroadcast(app, 0, Intent(app, ApplicationSelectorReceiver::class.java), PendingIntent.FLAG_NO_CREATE)
        assertTrue(shadowOf(pick).flags and PendingIntent.FLAG_MUTABLE != 0)
        // The extra holds the picked component, as the chooser would fill it in.
        pick.send(app, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.example.chat", "com.example.chat.Share")))
        // The broadcast is delivered on the main looper, so it has to run before the log is read.
        idle()
        // The method is the installed app's label and contentId is the chosen package name.
        assertTrue(sdkLog("Answers").contains("logShare share {method=Chat, contentName=ShareAction, contentType=System, contentId=com.example.chat}"))
    }
}
