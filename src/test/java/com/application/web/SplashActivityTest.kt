/*
 * Checks SplashActivity under Robolectric: with a network it logs the ANDROID_ID, hides the
 * chrome, forces light mode and hands off to MainActivity, and without one it stays put and shows
 * a toast. Each launch waits and idles the looper so the splash's queued work runs before any
 * assertion.
 */
package com.application.web

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.view.WindowInsets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The splash logs this ID under the ANDROID_ID tag, and the first test reads it back from
     * ShadowLog.
     */
    @Before
    fun giveAndroidId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    }

    private fun launchAndWait(): SplashActivity {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Waits 3.5 s of real time, then runs queued main-looper work, which lets the splash
        // proceed.
        Thread.sleep(3500)
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun launchWithNetworkOpensMainInLightMode() {
        // The device starts in night mode, so UI_MODE_NIGHT_NO afterwards proves that the activity
        // forced light mode.
        RuntimeEnvironment.setQualifiers("+night")
        val activity = launchAndWait()
        assertEquals(Configuration.UI_MODE_NIGHT_NO, activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        assertFalse(activity.actionBar!!.isShowing)
        assertFalse(activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))
        assertEquals("0123456789abcdef", ShadowLog.getLogsForTag("ANDROID_ID").single().msg)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun launchWithoutNetworkStaysWithToast() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Without a network the splash shows the toast, starts nothing and does not finish.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        val activity = launchAndWait()
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }
}
