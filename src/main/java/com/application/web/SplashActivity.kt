/*
 * Shows a full-screen splash in light mode, then opens MainActivity after a wait. onCreate sets
 * the theme mode and layout, hides the system bars and the action bar, and reads ANDROID_ID. Each
 * onResume checks connectivity: if online, startApp opens the main screen after three seconds on a
 * worker thread and finishes this one; if offline, it shows a toast, and only a later resume can
 * retry.
 */
package com.application.web

import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate

class SplashActivity : BaseActivity() {
    private var preferences: SharedPreferences? = null
    var android_id: String = ""
    private var appStarting = false
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so this activity is built in light mode from the start.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // The insets controller exists only from Android 11 (R); older versions fall back to the
        // fullscreen window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                // A swipe brings the bars back briefly, then they hide again.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        supportActionBar?.hide()
        android_id = android.provider.Settings.Secure.getString(
            contentResolver,
            android.provider.Settings.Secure.ANDROID_ID
        )

        Log.d("ANDROID_ID", android_id)
    }

    override fun onResume() {
        super.onResume()
        if (isNetworkConnected(applicationContext)) {
            startApp()
        } else {
            Toast.makeText(
                this,
                resources.getString(R.string.no_internet_connection),
                Toast.LENGTH_SHORT
            ).show()

        }
    }

    private fun startApp() {
        // A resume within the wait starts no second main screen
        if (appStarting) return
        appStarting = true
        // Keep the splash screen visible for a few seconds before opening the main screen
        val mThread: Thread = object : Thread() {
            override fun run() {
                // Sleeping on this worker thread rather than the UI thread keeps the splash drawn
                // and responsive for the 3000 ms.
                sleep(3000)
                preferences = getSharedPreferences("data", MODE_PRIVATE)
                val count = preferences!!.getInt("count", 1)
                startActivity(Intent(applicationContext, MainActivity::class.java))
                finish()
            }
        }
        mThread.start()
    }

    fun showMsg(str: String) {
        // Toasts must be shown on the UI thread, so callers on worker threads can still use this.
        runOnUiThread { Toast.makeText(this, str, Toast.LENGTH_SHORT).show() }
    }

    override fun onNetworkCallback(isConnect: Boolean) {

    }
}
