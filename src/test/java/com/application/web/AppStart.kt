/*
 * Walks the app's startup chain under Robolectric, one activity per pass: it builds each started
 * intent's activity, prints its class name followed by the webview's last loaded URL when it has
 * one, and then draws the window into a PNG. The loop ends when an activity has started nothing
 * after its queued work has run.
 */
package com.application.web

import android.app.Activity
import android.graphics.Bitmap
import android.provider.Settings
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

// The start: Robolectric is the app's host here. It gives the device an ANDROID_ID, opens the
// launcher activity, then the activity that it starts, and saves each screen as target/<name>.png.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            // Class.forName yields Class<*>, hence the unchecked cast; component!! throws if an
            // intent names no component.
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // url stays null when the screen has no webview, so only the class name is printed.
            val url = activity.findViewById<WebView>(R.id.webview)?.let { " " + shadowOf(it).lastLoadedUrl }
            println(type.simpleName + (url ?: ""))
            val view = activity.window.decorView
            // setup() has already laid the window out, so the decor view's width and height are
            // real sizes; NATIVE graphics mode makes the draw produce pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(android.graphics.Canvas(bitmap))
            File("target/${type.simpleName}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Waits 3.5 s of wall-clock time, then runs the main looper's queued tasks; only after
            // that is the next started intent read.
            Thread.sleep(3500)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            intent = shadowOf(activity).nextStartedActivity
        }
    }
}
