/*
 * Checks the three taps on TermPolicyActivity. Accept stores the agreement, opens
 * FreeTrailActivity and finishes, exit leaves the agreement false and finishes, and the policy
 * link opens the policy URL and keeps the page.
 */
package com.github.shadowsocks

import android.content.Intent
import android.net.Uri
import android.view.View
import com.github.shadowsocks.utils.UserInfoUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vpn.free.unblock.secure.flixvpn.proxy.R

/** The terms & policy page. */
@RunWith(RobolectricTestRunner::class)
class TermPolicyActivityTest {
    /**
     * Each call builds and resumes a new page and taps one view, so the three checks never share a
     * page.
     */
    private fun tap(id: Int): TermPolicyActivity {
        val a = Robolectric.buildActivity(TermPolicyActivity::class.java).setup().get()
        a.findViewById<View>(id).performClick()
        return a
    }

    @Test
    fun acceptExitAndPolicyLink() {
        var a = tap(R.id.tvAccept)
        assertTrue(UserInfoUtil.getAgreePolicy(a))
        assertEquals(FreeTrailActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)

        a = tap(R.id.tvExit)
        // This runs after the accept tap above, so exit must leave the agreement false.
        assertFalse(UserInfoUtil.getAgreePolicy(a))
        assertTrue(a.isFinishing)

        a = tap(R.id.tvTermAndPolicy)
        val browser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse(a.getString(R.string.txt_term_service_policy_url)), browser.data)
        // Unlike accept and exit, the link tap must leave the page open.
        assertFalse(a.isFinishing)
    }
}
