/*
 * Tells a listener which image, by index, was clicked.
 */
package c.c.a.nav

interface AdvertClickListener2 {
    fun onImageClick(index: Int)
}
