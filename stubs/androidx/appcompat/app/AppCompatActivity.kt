// Stand-in for AndroidX AppCompat's AppCompatActivity (Google's Maven can't be reached here):
// a framework Activity with only the members this app calls.
package androidx.appcompat.app

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle

open class AppCompatActivity : Activity() {
    /**
     * Builds a new wrapper on every read and is null whenever the framework has no action bar.
     */
    val supportActionBar: ActionBar?
        get() = actionBar?.let { ActionBar(it) }

    /**
     * Only MODE_NIGHT_NO is applied, by rewriting the resources' configuration before
     * super.onCreate; any other mode leaves the system night setting as it is, whereas AppCompat
     * also honours the other night modes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (AppCompatDelegate.nightMode == AppCompatDelegate.MODE_NIGHT_NO) {
            val config = Configuration(resources.configuration)
            config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_NO
            @Suppress("DEPRECATION")
            resources.updateConfiguration(config, resources.displayMetrics)
        }
        super.onCreate(savedInstanceState)
    }
}
