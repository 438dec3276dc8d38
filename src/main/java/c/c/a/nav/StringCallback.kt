/*
 * Passes a single string result back to its listener.
 */
package c.c.a.nav

interface StringCallback {
    fun onStringResult(query: String)
}
