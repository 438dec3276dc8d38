/*
 * Stands in for the places web service's autocomplete call (GET {url}/autocomplete/json?key=..&
 * components=country:vn&input=<text>) that PlacesAutocompleteAdapter asks, which can't be had here.
 * It answers {"predictions":[{"description","place_id"}]} with the places of the classpath resource
 * standin/places.json whose description contains every word of the typed text, ignoring case and
 * Vietnamese accents. The adapter is pointed at it by the system property "places.api.url".
 */
package standin.places

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer

class PlacesStandInServer private constructor(private val http: HttpServer) {

    /** The URL the adapter appends "/autocomplete/json" to. */
    val baseUrl: String = "http://127.0.0.1:${http.address.port}/place"

    private val gson = Gson()
    private val places: List<JsonObject> = javaClass.getResourceAsStream("/standin/places.json")!!
        .reader(Charsets.UTF_8).use { gson.fromJson(it, Array<JsonObject>::class.java).toList() }

    init {
        http.createContext("/place/autocomplete/json") { ex ->
            val input = (ex.requestURI.rawQuery ?: "").split('&').map { it.split('=', limit = 2) }
                .firstOrNull { it[0] == "input" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") } ?: ""
            val words = fold(input).split(' ').filter { it.isNotEmpty() }
            val found = places.filter { p -> words.isNotEmpty() && words.all { it in fold(p.get("description").asString) } }
            val bytes = gson.toJson(mapOf("status" to if (found.isEmpty()) "ZERO_RESULTS" else "OK", "predictions" to found))
                .toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    companion object {
        /** The system property PlacesAutocompleteAdapter reads its base URL from. */
        const val URL_PROPERTY = "places.api.url"

        @Volatile private var forApp: PlacesStandInServer? = null

        /** Lower case without accents: "Đống Đa" and "dong da" match. */
        private fun fold(text: String) = Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "").replace('đ', 'd')

        /** Starts a stand-in on 127.0.0.1 at the given port; 0 picks a free one. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0) = PlacesStandInServer(HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0))

        /** Starts one stand-in (once per class loader) and points the app's adapter at it. */
        @JvmStatic
        @Synchronized
        fun startForApp(): PlacesStandInServer = (forApp ?: start().also { forApp = it }).also {
            System.setProperty(URL_PROPERTY, it.baseUrl)
        }
    }
}
