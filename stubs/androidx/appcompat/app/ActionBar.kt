// Stand-in for AndroidX AppCompat's ActionBar: wraps the framework's action bar.
package androidx.appcompat.app

/**
 * Unlike AppCompat's abstract ActionBar, this one wraps a framework bar and offers only hide().
 */
class ActionBar(private val bar: android.app.ActionBar) {
    fun hide() = bar.hide()
}
