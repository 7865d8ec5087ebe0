// Stand-in for AndroidX AppCompat's AppCompatDelegate: keeps the default night mode, which
// AppCompatActivity applies to its configuration when it is created.
package androidx.appcompat.app

/**
 * setDefaultNightMode only stores the mode and, unlike AppCompat, does not update activities that
 * are already running.
 */
object AppCompatDelegate {
    const val MODE_NIGHT_NO = 1
    internal var nightMode = -1

    fun setDefaultNightMode(mode: Int) {
        nightMode = mode
    }
}
