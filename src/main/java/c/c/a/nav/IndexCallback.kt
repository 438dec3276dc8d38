/*
 * Passes a selected index back to a listener.
 */
package c.c.a.nav

interface IndexCallback {
    fun onIndexSelected(index: Int)
}
