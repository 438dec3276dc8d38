package c.c.a.nav

interface AdvertClickListener2 {
    fun onIndexChanged(index: Int)
}
