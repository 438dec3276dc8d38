/*
 * Stands in for the app's own REST server (RentalApi, base https://api.rentals.example/, calls under
 * api/), which can't be had here. It answers every call of app.network.ApiService at its path, with
 * the JSON field names the app's models read, and computes each answer from state kept in memory:
 * users with passwords and tokens, adverts with uploaded photos, bookmarks, password-reset requests.
 * Seed data (provinces, districts, adverts, articles, terms, a few images) is the classpath resource
 * standin/seed.json. The app is pointed at it by the system property "rentals.api.url".
 */
package standin.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RentalStandInServer private constructor(private val http: HttpServer, private val executor: ExecutorService) {

    /** Root URL of the stand-in; the app appends "api/" to it, uploads are served under "uploads/". */
    val baseUrl: String = "http://127.0.0.1:${http.address.port}/"

    private class Place(val id: Int, val provinceId: Int, val title: String, val lat: String, val lng: String)
    private class Upload(val field: String, val fileName: String, val contentType: String, val bytes: ByteArray)
    private class Photo(val id: Int, val file: String)
    private class User(val id: Int, var email: String, var password: String) {
        var firstName = ""; var lastName = ""; var phone = ""; var avatar = ""; var userType = "renter"
        var provinceId = 0; var address = ""; var lat = ""; var lng = ""; var socialKey = ""
    }
    private class Advert(val id: Int, val ownerId: Int, val created: Long) {
        val fields = HashMap<String, String>()   // keyed by the form names ApiService sends
        val photos = ArrayList<Photo>()
        var thumbnailId = 0
        var views = 0
    }
    private class Req(val method: String, val path: List<String>, val params: Map<String, String>,
                      val files: List<Upload>, val token: String) {
        fun p(name: String) = params[name] ?: ""
    }

    private val gson = Gson()
    private val lock = Any()
    private val random = SecureRandom()
    private var nextId = 1
    private val provinces = ArrayList<Place>()
    private val districts = ArrayList<Place>()
    private val users = ArrayList<User>()
    private val tokens = HashMap<String, User>()
    private val adverts = ArrayList<Advert>()
    private val bookmarks = HashMap<Int, LinkedHashSet<Int>>()   // user id -> advert ids, oldest saved first
    private val articles = ArrayList<Map<String, String>>()
    private val uploads = HashMap<String, Upload>()
    private val resets = ArrayList<String>()
    private var terms = ""

    /** E-mail addresses of the password-reset requests received, oldest first. */
    val passwordResetRequests: List<String> get() = synchronized(lock) { ArrayList(resets) }

    init {
        loadSeed()
        http.createContext("/") { ex -> handle(ex) }
        http.executor = executor
        http.start()
    }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    // ---- seed ----

    private fun loadSeed() {
        val stream = javaClass.getResourceAsStream("/standin/seed.json") ?: error("standin/seed.json is not on the classpath")
        val seed = stream.reader(Charsets.UTF_8).use { gson.fromJson(it, JsonObject::class.java) }
        fun JsonObject.s(key: String) = if (has(key) && !get(key).isJsonNull) get(key).asString else ""
        seed.getAsJsonObject("images").entrySet().forEach { (name, data) ->
            uploads[name] = Upload("", name, "image/png", Base64.getDecoder().decode(data.asString))
        }
        for (p in seed.getAsJsonArray("provinces").map { it.asJsonObject }) {
            val id = p.get("id").asInt
            provinces.add(Place(id, id, p.s("title"), p.s("lat"), p.s("lng")))
            p.getAsJsonArray("districts").map { it.asJsonObject }
                .forEach { districts.add(Place(it.get("id").asInt, id, it.s("title"), it.s("lat"), it.s("lng"))) }
        }
        for (u in seed.getAsJsonArray("users").map { it.asJsonObject }) {
            users.add(User(nextId++, u.s("email"), u.s("password")).apply {
                firstName = u.s("first_name"); lastName = u.s("last_name"); phone = u.s("phone")
                userType = u.s("user_type"); provinceId = u.s("province_id").toIntOrNull() ?: 0
            })
        }
        val now = System.currentTimeMillis()
        for (a in seed.getAsJsonArray("adverts").map { it.asJsonObject }) {
            val owner = users.first { it.email == a.s("owner") }
            val advert = Advert(nextId++, owner.id, now - a.get("days_ago").asLong * DAY)
            a.entrySet().filter { it.value.isJsonPrimitive }.forEach { (k, v) -> advert.fields[k] = v.asString }
            fillPlaceNames(advert.fields)
            a.getAsJsonArray("photos").forEach { advert.photos.add(Photo(nextId++, it.asString)) }
            advert.thumbnailId = advert.photos.firstOrNull()?.id ?: 0
            adverts.add(advert)
        }
        seed.getAsJsonArray("articles").map { it.asJsonObject }.forEach { o ->
            articles.add(o.entrySet().associate { (k, v) -> k to v.asString })
        }
        terms = seed.s("terms")
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
            if (ex.requestMethod == "GET" && path.size == 2 && path[0] == "uploads") {
                val file = synchronized(lock) { uploads[path[1]] }
                if (file == null) send(ex, 404, "text/plain", "not found".toByteArray())
                else send(ex, 200, file.contentType.ifEmpty { "application/octet-stream" }, file.bytes)
                return
            }
            val answer = if (path.firstOrNull() == "api") {
                val req = parse(ex, path.drop(1))
                synchronized(lock) { route(req) }
            } else null
            send(ex, if (answer == null) 404 else 200, "application/json; charset=utf-8",
                gson.toJson(answer ?: refuse("Không tìm thấy đường dẫn ${ex.requestURI.path}")).toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            send(ex, 500, "application/json; charset=utf-8", gson.toJson(refuse("Lỗi máy chủ: ${e.message}")).toByteArray(Charsets.UTF_8))
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun parse(ex: HttpExchange, path: List<String>): Req {
        val params = HashMap<String, String>()
        val files = ArrayList<Upload>()
        decodeForm(ex.requestURI.rawQuery ?: "", params)
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        if (type.startsWith("application/x-www-form-urlencoded")) decodeForm(String(body, Charsets.UTF_8), params)
        if (type.startsWith("multipart/form-data"))
            parseMultipart(body, type.substringAfter("boundary=").substringBefore(';').trim('"'), params, files)
        val token = ex.requestHeaders.getFirst("authentication-token")?.trim() ?: ""
        return Req(ex.requestMethod, path, params, files, token)
    }

    private fun decodeForm(text: String, into: MutableMap<String, String>) {
        for (pair in text.split('&').filter { it.isNotEmpty() }) {
            into[URLDecoder.decode(pair.substringBefore('='), "UTF-8")] = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }
    }

    /** Splits a multipart/form-data body: parts with a file name are uploads, the rest text fields. */
    private fun parseMultipart(body: ByteArray, boundary: String, params: MutableMap<String, String>, files: MutableList<Upload>) {
        val text = String(body, Charsets.ISO_8859_1)   // one char per byte, so offsets stay byte offsets
        for (chunk in text.split("--$boundary").drop(1)) {
            if (chunk.startsWith("--")) break
            val part = chunk.removePrefix("\r\n").removeSuffix("\r\n")
            val head = part.substringBefore("\r\n\r\n").lines()
            val data = part.substringAfter("\r\n\r\n", "").toByteArray(Charsets.ISO_8859_1)
            val disposition = head.firstOrNull { it.startsWith("Content-Disposition", true) } ?: continue
            val name = Regex(";\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val contentType = head.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim() ?: ""
            if (fileName != null) files.add(Upload(name, fileName, contentType, data))
            else params[name] = String(data, Charsets.UTF_8)
        }
    }

    // ---- routing ----

    private fun route(r: Req): Map<String, Any?>? {
        val route = r.method + " " + r.path.joinToString("/") { if (it.all(Char::isDigit)) "{id}" else it }
        val id = r.path.firstOrNull { it.all(Char::isDigit) }?.toIntOrNull() ?: 0
        return when (route) {
            "GET terms" -> ok("", "content" to terms)
            "GET provinces" -> ok("", "provinces" to provinces.map(::placeJson), "districts" to districts.map(::placeJson))
            "POST register" -> register(r)
            "POST login" -> login(r)
            "POST social-login" -> socialLogin(r)
            "POST password/reset" -> requestReset(r)
            "GET profile" -> withUser(r) { ok("", "user" to userJson(it)) }
            "POST profile" -> withUser(r) { updateProfile(it, r) }
            "POST profile/location" -> withUser(r) { updateLocation(it, r) }
            "GET adverts" -> page(r, newest(), viewer(r))
            "GET adverts/new" -> page(r, newest().filter { it.created > System.currentTimeMillis() - NEW_DAYS * DAY }, viewer(r))
            "GET adverts/share" -> page(r, newest().filter { it.fields["is_share_room"] == "1" }, viewer(r))
            "GET adverts/search" -> search(r)
            "GET my-adverts" -> withUser(r) { u -> listReply(newest().filter { it.ownerId == u.id }, u) }
            "GET adverts/{id}" -> advertDetail(id, viewer(r))
            "POST adverts" -> withUser(r) { createAdvert(it, r) }
            "PUT adverts/{id}" -> withOwnAdvert(r, id) { u, a -> saveAdvertFields(a, r, u, "Cập nhật tin thành công.") }
            "DELETE adverts/{id}" -> withOwnAdvert(r, id) { _, a -> deleteAdvert(a) }
            "POST adverts/{id}/photos" -> withOwnAdvert(r, id) { u, a -> savePhotos(a, r, u) }
            "GET articles" -> ok(if (articles.isEmpty()) "Chưa có bài viết nào." else "", "articles" to articles.map(::articleJson))
            "POST bookmarks" -> withUser(r) { bookmark(it, r) }
            "GET bookmarks" -> withUser(r) { u ->
                val saved = (bookmarks[u.id] ?: emptySet<Int>()).reversed().mapNotNull { aid -> adverts.find { it.id == aid } }
                ok(if (saved.isEmpty()) "Bạn chưa lưu tin nào." else "", "items" to saved.map { advertJson(it, u) })
            }
            else -> null
        }
    }

    private fun ok(message: String, vararg data: Pair<String, Any?>): Map<String, Any?> =
        linkedMapOf<String, Any?>("status" to true, "message" to message).apply { putAll(data) }

    private fun refuse(message: String): Map<String, Any?> = linkedMapOf("status" to false, "message" to message)

    private fun viewer(r: Req): User? = tokens[r.token]

    private inline fun withUser(r: Req, block: (User) -> Map<String, Any?>): Map<String, Any?> {
        if (r.token.isEmpty()) return refuse("Bạn cần đăng nhập để sử dụng chức năng này.")
        val user = tokens[r.token] ?: return refuse("Phiên đăng nhập không hợp lệ, vui lòng đăng nhập lại.")
        return block(user)
    }

    private inline fun withOwnAdvert(r: Req, id: Int, block: (User, Advert) -> Map<String, Any?>): Map<String, Any?> =
        withUser(r) { user ->
            val advert = adverts.find { it.id == id } ?: return refuse("Không tìm thấy tin đăng.")
            if (advert.ownerId != user.id) return refuse("Bạn không có quyền thay đổi tin đăng này.")
            block(user, advert)
        }

    // ---- users ----

    private fun issueToken(user: User): String {
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = user
        return token
    }

    private fun loginReply(user: User, message: String) = ok(message, "token" to issueToken(user), "user" to userJson(user))

    private fun register(r: Req): Map<String, Any?> {
        val email = r.p("email").trim().lowercase()
        if (!EMAIL.matches(email)) return refuse("Email không hợp lệ.")
        if (r.p("password").isEmpty()) return refuse("Vui lòng nhập mật khẩu.")
        if (r.p("password") != r.p("password_confirmation")) return refuse("Mật khẩu xác nhận không khớp.")
        if (users.any { it.email == email }) return refuse("Email này đã được sử dụng.")
        val user = User(nextId++, email, r.p("password")).apply {
            firstName = r.p("first_name").trim(); lastName = r.p("last_name").trim(); phone = r.p("phone").trim()
        }
        users.add(user)
        return loginReply(user, "Đăng ký thành công.")
    }

    private fun login(r: Req): Map<String, Any?> {
        val user = users.find { it.email == r.p("email").trim().lowercase() }
            ?: return refuse("Email chưa được đăng ký.")
        if (user.password.isEmpty() || user.password != r.p("password")) return refuse("Mật khẩu không đúng.")
        return loginReply(user, "Đăng nhập thành công.")
    }

    /** Finds the user by social account, then by e-mail, or creates one; the reply is a login. */
    private fun socialLogin(r: Req): Map<String, Any?> {
        if (r.p("social_id").isEmpty()) return refuse("Thiếu mã tài khoản mạng xã hội.")
        val key = r.p("type") + ":" + r.p("social_id")
        val email = r.p("email").trim().lowercase()
        val user = users.find { it.socialKey == key } ?: users.find { email.isNotEmpty() && it.email == email }
            ?: User(nextId++, email, "").also { u ->
                val words = r.p("name").trim().split(Regex("\\s+"))
                u.firstName = words.dropLast(1).joinToString(" "); u.lastName = words.last()
                users.add(u)
            }
        user.socialKey = key
        if (user.avatar.isEmpty()) user.avatar = r.p("image")
        return loginReply(user, "Đăng nhập thành công.")
    }

    private fun requestReset(r: Req): Map<String, Any?> {
        val email = r.p("email").trim().lowercase()
        resets.add(email)
        if (users.none { it.email == email }) return refuse("Email chưa được đăng ký.")
        return ok("Đã gửi hướng dẫn đặt lại mật khẩu tới $email.")
    }

    private fun updateProfile(user: User, r: Req): Map<String, Any?> {
        val email = r.p("email").trim().lowercase()
        if (email.isNotEmpty() && email != user.email) {
            if (!EMAIL.matches(email)) return refuse("Email không hợp lệ.")
            if (users.any { it.email == email }) return refuse("Email này đã được sử dụng.")
            user.email = email
        }
        r.params["first_name"]?.let { user.firstName = it.trim() }
        r.params["last_name"]?.let { user.lastName = it.trim() }
        r.params["phone"]?.let { user.phone = it.trim() }
        r.files.firstOrNull { it.field == "image" }?.let { user.avatar = store(it) }
        return ok("Cập nhật thông tin thành công.", "user" to userJson(user))
    }

    /** Role and location; empty values leave what the user had. */
    private fun updateLocation(user: User, r: Req): Map<String, Any?> {
        r.p("province_id").toIntOrNull()?.let { pid -> if (provinces.any { it.id == pid }) user.provinceId = pid }
        if (r.p("user_type") in listOf("lessor", "renter")) user.userType = r.p("user_type")
        if (r.p("address").isNotEmpty()) user.address = r.p("address")
        if (r.p("lat").isNotEmpty()) user.lat = r.p("lat")
        if (r.p("lng").isNotEmpty()) user.lng = r.p("lng")
        return ok("Cập nhật thành công.", "user" to userJson(user))
    }

    // ---- adverts ----

    private fun newest() = adverts.sortedWith(compareByDescending<Advert> { it.created }.thenByDescending { it.id })

    private fun listReply(list: List<Advert>, viewer: User?) =
        ok(if (list.isEmpty()) "Không có tin đăng nào." else "", "adverts" to list.map { advertJson(it, viewer) })

    /** One page of a list, by query parameters start (offset) and limit (length). */
    private fun page(r: Req, list: List<Advert>, viewer: User?): Map<String, Any?> {
        val start = (r.p("start").toIntOrNull() ?: 0).coerceAtLeast(0)
        val limit = (r.p("limit").toIntOrNull() ?: 20).coerceIn(1, 100)
        return listReply(list.drop(start).take(limit), viewer)
    }

    /**
     * What each query field carries, as RentalApi.searchRooms fills it from the search screen and the
     * map: key the keyword (comma-separated parts: any part may match), province_id the offset,
     * district_id the page length, lat and lng the price range in VND (empty lat: no minimum; 0 or
     * more than 20 million in lng: no maximum, the filter's "20+"), type the property type, order_by
     * "price", "size" or "created_at", order_direction "asc"/"desc" (empty: newest first, cheapest
     * first), length the minimum area in m2, offset the maximum area (empty, 0 or more than 100:
     * none, the filter's "100+"), radius 1 for share rooms only.
     */
    private fun search(r: Req): Map<String, Any?> {
        val words = r.p("key").split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        val minPrice = r.p("lat").toDoubleOrNull() ?: 0.0
        val maxPrice = r.p("lng").toDoubleOrNull()?.takeIf { it > 0 && it <= 20_000_000 } ?: Double.MAX_VALUE
        val minSize = r.p("length").toIntOrNull() ?: 0
        val maxSize = r.p("offset").toIntOrNull()?.takeIf { it in 1..100 } ?: Int.MAX_VALUE
        val found = adverts.filter { a ->
            val f = a.fields
            val text = listOf("title", "descriptionmore", "address", "street", "ward", "district", "province")
                .joinToString("\n") { f[it] ?: "" }.lowercase()
            (words.isEmpty() || words.any { it in text }) &&
                (r.p("type").isEmpty() || f["property_type"] == r.p("type")) &&
                price(a) in minPrice..maxPrice && size(a) in minSize..maxSize &&
                (r.p("radius") != "1" || f["is_share_room"] == "1")
        }
        val desc = r.p("order_direction").lowercase()
        val sorted = when (r.p("order_by")) {
            "price" -> found.sortedWith(compareBy<Advert> { price(it) }.thenByDescending { it.created })
            "size" -> found.sortedWith(compareBy<Advert> { size(it) }.thenByDescending { it.created })
            else -> found.sortedWith(compareBy<Advert> { it.created }.thenBy { it.id })
        }.let { if (desc == "desc" || (desc != "asc" && r.p("order_by") !in listOf("price", "size"))) it.reversed() else it }
        val start = (r.p("province_id").toIntOrNull() ?: 0).coerceAtLeast(0)
        val limit = (r.p("district_id").toIntOrNull() ?: 30).let { if (it <= 0) 30 else it.coerceAtMost(100) }
        return listReply(sorted.drop(start).take(limit), viewer(r))
    }

    private fun price(a: Advert) = a.fields["price"]?.toDoubleOrNull() ?: 0.0
    private fun size(a: Advert) = a.fields["size"]?.toDoubleOrNull()?.toInt() ?: 0

    /** The advert, counted as viewed, with related ones: same district first, then same province. */
    private fun advertDetail(id: Int, viewer: User?): Map<String, Any?> {
        val advert = adverts.find { it.id == id } ?: return refuse("Không tìm thấy tin đăng.")
        advert.views++
        val related = newest().filter { it.id != id && it.fields["province_id"] == advert.fields["province_id"] }
            .sortedByDescending { it.fields["district_id"] == advert.fields["district_id"] }.take(6)
        return ok("", "advert" to advertJson(advert, viewer), "relateds" to related.map { advertJson(it, viewer) })
    }

    private fun createAdvert(user: User, r: Req): Map<String, Any?> {
        val advert = Advert(nextId++, user.id, System.currentTimeMillis())
        advert.fields["platform"] = "open"
        val reply = saveAdvertFields(advert, r, user, "Đăng tin thành công.")
        if (reply["status"] == true) adverts.add(advert)
        return reply
    }

    private fun saveAdvertFields(advert: Advert, r: Req, user: User, message: String): Map<String, Any?> {
        val fields = HashMap(advert.fields)
        ADVERT_FIELDS.forEach { key -> r.params[key]?.let { fields[key] = it.trim() } }
        if (fields["title"].isNullOrEmpty()) return refuse("Vui lòng nhập tiêu đề tin đăng.")
        if (!fields["price"].isNullOrEmpty() && fields["price"]!!.toDoubleOrNull() == null) return refuse("Giá phòng không hợp lệ.")
        if (!fields["size"].isNullOrEmpty() && fields["size"]!!.toDoubleOrNull() == null) return refuse("Diện tích không hợp lệ.")
        fillPlaceNames(fields)
        advert.fields.putAll(fields)
        return ok(message, "advert" to advertJson(advert, user), "relateds" to emptyList<Any>())
    }

    /** Province and district names follow the ids when the ids name a known place. */
    private fun fillPlaceNames(fields: MutableMap<String, String>) {
        provinces.find { it.id.toString() == fields["province_id"] }?.let { fields["province"] = it.title }
        districts.find { it.id.toString() == fields["district_id"] }?.let { fields["district"] = it.title }
    }

    private fun deleteAdvert(advert: Advert): Map<String, Any?> {
        adverts.remove(advert)
        bookmarks.values.forEach { it.remove(advert.id) }
        advert.photos.forEach { uploads.remove(it.file) }
        return ok("Đã xoá tin đăng.")
    }

    /**
     * Removes the photos named in deleted_ids, adds the image_N parts in order, then picks the
     * thumbnail: thumbnail_id names a stored photo, otherwise thumbnail_index is the N of the
     * image_N part (the app counts it from 1, as it names the parts); without either the
     * current one stays, or the first photo.
     */
    private fun savePhotos(advert: Advert, r: Req, user: User): Map<String, Any?> {
        val deleted = r.p("deleted_ids").split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()
        advert.photos.filter { it.id in deleted }.forEach { uploads.remove(it.file); advert.photos.remove(it) }
        val added = r.files.filter { it.field.startsWith("image_") }
            .sortedBy { it.field.removePrefix("image_").toIntOrNull() ?: 0 }
            .associate { it.field to Photo(nextId++, store(it)).also(advert.photos::add) }
        val thumbnailId = r.p("thumbnail_id").toIntOrNull()
        val thumbnailIndex = r.p("thumbnail_index").toIntOrNull()
        if (thumbnailId != null && advert.photos.any { it.id == thumbnailId }) advert.thumbnailId = thumbnailId
        else if (thumbnailIndex != null) added["image_$thumbnailIndex"]?.let { advert.thumbnailId = it.id }
        if (advert.photos.none { it.id == advert.thumbnailId }) advert.thumbnailId = advert.photos.firstOrNull()?.id ?: 0
        return ok("Đã cập nhật ảnh cho tin đăng.", "advert" to advertJson(advert, user))
    }

    /** Keeps an uploaded file in memory and returns the name it is served under, below uploads/. */
    private fun store(upload: Upload): String {
        val ext = upload.fileName.substringAfterLast('.', "").lowercase().takeIf { it.matches(Regex("[a-z0-9]{1,5}")) } ?: "jpg"
        val name = "${nextId++}.$ext"
        uploads[name] = Upload(upload.field, name, upload.contentType.takeIf { '*' !in it && it.isNotEmpty() }
            ?: if (ext == "png") "image/png" else "image/jpeg", upload.bytes)
        return name
    }

    private fun bookmark(user: User, r: Req): Map<String, Any?> {
        val id = r.p("item_id").toIntOrNull()
        if (adverts.none { it.id == id }) return refuse("Không tìm thấy tin đăng.")
        val saved = bookmarks.getOrPut(user.id) { LinkedHashSet() }
        saved.remove(id!!)
        // RentalApi sends the mode in user_id: 1 saves the advert, 0 removes it.
        return if (r.p("user_id") == "0") ok("Đã bỏ lưu tin.")
        else { saved.add(id); ok("Đã lưu tin.") }
    }

    // ---- JSON shapes the app's models read ----

    private fun url(file: String) = if (file.isEmpty() || file.startsWith("http")) file else baseUrl + "uploads/" + file

    private fun placeJson(p: Place) = mapOf("id" to p.id, "province_id" to p.provinceId, "title" to p.title, "lat" to p.lat, "lng" to p.lng)

    private fun articleJson(a: Map<String, String>) = a + ("image" to url(a["image"] ?: ""))

    private fun userJson(u: User) = linkedMapOf(
        "id" to u.id, "email" to u.email, "first_name" to u.firstName, "last_name" to u.lastName,
        "phone" to u.phone, "province_id" to u.provinceId, "province_name" to (provinces.find { it.id == u.provinceId }?.title ?: ""),
        "user_type" to u.userType, "avatar" to url(u.avatar), "address" to u.address, "lat" to u.lat, "lng" to u.lng)

    private fun advertJson(a: Advert, viewer: User?): Map<String, Any?> {
        val f = a.fields
        val thumbnail = url(a.photos.find { it.id == a.thumbnailId }?.file ?: "")
        val owner = users.find { it.id == a.ownerId }
        return linkedMapOf(
            "id" to a.id, "title" to f["title"].orEmpty(), "description" to f["descriptionmore"].orEmpty(),
            "price" to f["price"].orEmpty(), "size" to size(a), "is_share_room" to (if (f["is_share_room"] == "1") 1 else 0),
            "property_type" to f["property_type"].orEmpty(), "utilities" to f["utilities"].orEmpty(),
            "province_id" to (f["province_id"]?.toIntOrNull() ?: 0), "district_id" to (f["district_id"]?.toIntOrNull() ?: 0),
            "province" to f["province"].orEmpty(), "district" to f["district"].orEmpty(), "ward" to f["ward"].orEmpty(),
            "street" to f["street"].orEmpty(), "address" to f["address"].orEmpty(), "lat" to f["lat"].orEmpty(), "lng" to f["lng"].orEmpty(),
            "contact_phone" to f["contact_phone"].orEmpty().ifEmpty { owner?.phone.orEmpty() },
            "contact_name" to f["name"].orEmpty().ifEmpty { "${owner?.firstName.orEmpty()} ${owner?.lastName.orEmpty()}".trim() },
            "created_at" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(a.created)),
            "total_view" to a.views.toString(), "platform" to f["platform"].orEmpty(),
            "source_type" to f["source_type"].orEmpty(), "source_id" to f["source_id"].orEmpty(),
            "url" to baseUrl + "api/adverts/" + a.id, "is_saved" to (viewer != null && bookmarks[viewer.id]?.contains(a.id) == true),
            "image" to thumbnail, "thumbnail_270" to thumbnail, "images" to a.photos.map { url(it.file) },
            "photos" to a.photos.map { mapOf("id" to it.id, "image" to url(it.file), "is_default" to (it.id == a.thumbnailId)) })
    }

    companion object {
        /** The system property RentalApi reads its base URL from. */
        const val BASE_URL_PROPERTY = "rentals.api.url"
        private const val DAY = 24L * 60 * 60 * 1000
        private const val NEW_DAYS = 7
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val ADVERT_FIELDS = listOf("title", "is_share_room", "descriptionmore", "price", "province", "district",
            "province_id", "district_id", "ward", "street", "address", "contact_phone", "property_type", "lat", "lng",
            "size", "utilities", "name")

        @Volatile private var forApp: RentalStandInServer? = null

        /** Starts a stand-in on 127.0.0.1 at the given port; 0 picks a free one. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0): RentalStandInServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "rental-stand-in").apply { isDaemon = true } }
            return RentalStandInServer(http, executor)
        }

        /**
         * Starts one stand-in (once per class loader, it then lives as long as the JVM) and points
         * the app at it through the system property, which RentalApi reads when it is created; each
         * call points it again, since tests may run in more than one class loader.
         */
        @JvmStatic
        @Synchronized
        fun startForApp(): RentalStandInServer = (forApp ?: start().also { forApp = it }).also {
            System.setProperty(BASE_URL_PROPERTY, it.baseUrl)
        }

        /** Starts a stand-in on the port given as the first argument (default 8080) and blocks. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.firstOrNull()?.toIntOrNull() ?: 8080)
            println("Rental stand-in server at ${server.baseUrl} (run the app with -D$BASE_URL_PROPERTY=${server.baseUrl})")
            Thread.currentThread().join()
        }
    }
}
