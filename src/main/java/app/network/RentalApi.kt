/*
 * Wraps a Retrofit ApiService for the rentals backend, turning each app action into one call whose
 * outcome goes to a ResultCallback. init stores the Context and builds the client; until it runs,
 * service stays null and every request method reports the generic error string instead of sending
 * anything. Plain calls pass through handleCall to ResponseCallback, which splits outcomes into
 * HTTP failure, empty body, a body with a false status flag, and success. Upload calls first
 * shrink images into cache files with resizeImageToFile and hand those copies, with the call, to
 * ApiCallback.
 */
package app.network

import android.content.Context
import android.graphics.Bitmap
import android.location.Address
import android.net.ConnectivityManager
import android.text.TextUtils
import android.util.Log
import c.c.a.nav.AppCacheDir
import c.c.a.nav.ResultCallback
import app.model.AdvertListResponse
import app.model.AdvertResponse
import app.model.ApiResponse
import app.model.ArticleListResponse
import app.model.BookmarkListResponse
import app.model.LocationResponse
import app.model.LoginResponse
import app.model.PostRequest
import app.model.TermsResponse
import com.allatix.rentforroms.R
import com.allatix.rentforroms.utils.AppPreferences
import com.allatix.rentforroms.utils.RentalUtils
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit

class RentalApi {

    /**
     * Set only by init and null before it; while null, isNetworkConnected returns false, logError
     * does nothing and error messages fall back to the hard-coded Vietnamese strings.
     */
    var context: Context? = null
        private set

    private val apiUrl = "${baseUrl}api/"
    private var pageSize = "40"
    private var pageLimit = "40"
    /**
     * Both are created on the first initRetrofit call and reused afterwards, so service is null
     * only before init.
     */
    private var retrofit: Retrofit? = null
    private var service: ApiService? = null

    companion object {
        /**
         * The server root, ending in "/". The JVM system property rentals.api.url points the app
         * at another server without a code edit; it is read when a RentalApi
         * is created.
         */
        val baseUrl: String
            get() = System.getProperty("rentals.api.url", "https://api.rentals.example/")
    }

    /**
     * Returns a new JPEG in the app cache directory when RentalUtils.resizeBitmap yields a bitmap
     * and a context is set; otherwise returns a File for the untouched original path. Callers tell
     * the two cases apart by comparing the returned path with the one they passed.
     */
    private fun resizeImageToFile(path: String, maxSize: Int): File {

        val resizedBitmap = RentalUtils.resizeBitmap(path, maxSize)

        if (resizedBitmap != null && context != null) {
            // The file name is the current time in milliseconds, so two resizes in the same
            // millisecond would share a name.
            val resizedPath = AppCacheDir(context!!).dir?.let { it.absolutePath + "/" + System.currentTimeMillis() + ".jpeg" } ?: ""
            val f = File(resizedPath)
            f.outputStream().use { out ->
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                resizedBitmap.recycle()
                Log.d("File width resize: ", resizedBitmap.width.toString())
                Log.d("File height resize: ", resizedBitmap.height.toString())
                Log.d("File size resize: ", (f.length() / 1024).toString())
            }
            return f
        }

        // Fallback when resizing yields nothing or there is no context: the original file is
        // uploaded as is.
        return File(path)
    }

    /**
     * Forwards to RentalUtils.logError with the endpoint label the caller chose; it does nothing
     * without a context.
     */
    internal fun logError(endpoint: String, message: String) {
        if (context != null) {
            RentalUtils.logError(context!!, endpoint, message)
        }
    }

    private fun initRetrofit() {

        // A fresh client is built on every init, but it is attached only when retrofit is still
        // null, so the first init decides the client that is used.
        val client = OkHttpClient.Builder().apply {
            connectTimeout(10, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
            writeTimeout(10, TimeUnit.SECONDS)

            // Every request carries the auth token, the language and the client id
            addInterceptor { chain ->
                val newRequest = chain.request()?.newBuilder()
                    ?.header("authentication-token", AppPreferences().init(context!!).getToken())
                    ?.header("language", "vi")
                    ?.header("app_client_id", "YOUR_APP_CLIENT_ID")
                    ?.build()
                // The token is read from AppPreferences as each request is sent, so a token saved
                // after init still reaches later requests; context!! here relies on init having
                // set the context.
                chain.proceed(newRequest!!)
            }

            val logging = HttpLoggingInterceptor()
            // Level NONE keeps the logging interceptor in the chain while it prints nothing.
            logging.level = HttpLoggingInterceptor.Level.NONE
            addInterceptor(logging)

        }.build()

        if (retrofit == null) {
            retrofit = Retrofit.Builder()
                .baseUrl(apiUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
            service = retrofit?.create(ApiService::class.java)
        }

    }

    /**
     * Returns the same instance so callers can chain, as in RentalApi().init(ctx).getProfile(cb).
     */
    fun init(context: Context): RentalApi {
        this.context = context
        initRetrofit()
        return this
    }

    fun isNetworkConnected(): Boolean {
        return if (context != null) {
            val cm = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network, or one that is not connected, counts as offline.
            cm.activeNetworkInfo?.isConnected ?: false
        } else
            false
    }

    /**
     * Maps a Retrofit result onto ResultCallback: success only for HTTP 2xx with a non-null body
     * whose isStatus is true. The endpoint label is used only when logging errors.
     */
    class ResponseCallback<T: ApiResponse>(private val callback: ResultCallback<T>, private val api: RentalApi, private val endpoint: String) : Callback<T> {

        override fun onResponse(call: Call<T>, response: Response<T>) {
            if (response.isSuccessful) {
                if (response.body() == null) {
                    // A 2xx reply with no parsable body is reported with the generic error text
                    // and is not logged.
                    val message = api.context?.getString(R.string.error) ?: "Có lỗi đã xảy ra. Hãy thử lại sau"
                    callback.onError(message)
                } else {
                    if (response.body()!!.isStatus)
                        callback.onSuccess(response.body()!!)
                    else {
                        // The server's own message is shown and logged; a missing message becomes
                        // an empty string.
                        callback.onError(response.body()?.message ?: "")
                        api.logError(endpoint, response.body()?.message ?: "")
                    }
                }
            } else {
                // Non-2xx replies report the HTTP reason phrase, which can be empty.
                callback.onError(response.message())
                Log.d("Error Response: ", response.message())
                api.logError(endpoint, response.message())
            }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            // Connectivity is checked first, so a timeout while offline is shown as the
            // lost-internet text rather than the exception message, and nothing is logged in that
            // case.
            if (!api.isNetworkConnected()) {
                val message = api.context?.getString(R.string.lost_internet) ?: "Lỗi kết nối internet và thử lại."
                callback.onError(message)
            } else if (t.message.isNullOrEmpty()) {
                val message = api.context?.getString(R.string.error) ?: "Có lỗi đã xảy ra. Hãy thử lại sau"
                callback.onError(message)
            } else {
                callback.onError(t.message?: "")
                Log.d("Error Response: ", t.message)
                api.logError(endpoint, t.message?: "")
            }
        }

    }

    /**
     * A null call means init has not run, so the callback gets the generic error at once and
     * nothing is queued.
     */
    private fun <T: ApiResponse> handleCall(endpoint: String, call: Call<T>?, callback: ResultCallback<T>) {
        if (call == null) {
            val message = context?.getString(R.string.error) ?: "Có lỗi đã xảy ra. Hãy thử lại sau"
            callback.onError(message)
        } else {
            call.enqueue(ResponseCallback(callback, this, endpoint))
        }
    }

    /**
     * Same as handleCall, but the temporary resized files travel with the call into ApiCallback.
     */
    private fun handleUploadCall(endpoint: String, call: Call<ApiResponse>?, callback: ResultCallback<ApiResponse>, tempFiles:ArrayList<File>) {
        if (call == null) {
            val message = context?.getString(R.string.error) ?: "Có lỗi đã xảy ra. Hãy thử lại sau"
            callback.onError(message)
        } else {
            call.enqueue(ApiCallback(tempFiles, callback, this, endpoint))
        }
    }

    fun getTermAndCondition(res: ResultCallback<TermsResponse>) {
        val call = service?.getTermsAndConditions()
        handleCall("GetTermAndCondition", call, res)
    }

    fun getProfile(res: ResultCallback<LoginResponse>) {
        val call = service?.getProfile()
        handleCall("GetProfile", call, res)
    }

    fun getProvinces(res: ResultCallback<LocationResponse>) {
        val call = service?.getProvinces()
        handleCall("GetProvinces", call, res)
    }

    fun register(email: String, password: String, confirmPassword: String,
                 name: String, phone: String, res: ResultCallback<LoginResponse>) {

        // All words but the last form the first name, the last word is the last name
        val names = name.split(" ")
        var firstName = ""
        if (names.isNotEmpty()) {
            for (i in 0..names.size - 2) {
                firstName = if (firstName.isEmpty()) names[i] else firstName + " " + names[i]
            }
        }
        // For "Nguyen Van An" this gives first name "Nguyen Van" and last name "An"; a single word
        // such as "An" leaves the first name empty, and an empty name sends two empty strings.
        val lastName = names[names.size - 1]

        val call = service?.register(email, password, confirmPassword, phone, firstName, lastName)
        handleCall("Register", call, res)
    }

    fun signIn(email: String, password: String, res: ResultCallback<LoginResponse>) {
        val call = service?.login(email, password)
        handleCall("SignIn", call, res)
    }

    fun signInSocial(email: String, name: String,
                     socialId: String, type: String, image: String, res: ResultCallback<LoginResponse>) {

        val call = service?.socialLogin(email, name, type, socialId, image)
        handleCall("SignInSocial", call, res)
    }

    fun deleteAdvert(advertId: Int, res: ResultCallback<ApiResponse>) {
        val call = service?.deleteAdvert(advertId.toString())
        handleCall("DeleteAdvert", call, res)
    }

    fun addBookmark(itemId: Int, userId: Int, res: ResultCallback<ApiResponse>) {
        val call = service?.addBookmark(itemId.toString(), "advert", userId.toString())
        handleCall("Bookmark", call, res)
    }

    fun getBookmarkRooms(res: ResultCallback<BookmarkListResponse>) {
        val call = service?.getBookmarks("advert")
        handleCall("GetBookmarkRooms", call, res)
    }

    fun getMyAdvert(res: ResultCallback<AdvertListResponse>) {
        val call = service?.getMyAdverts()
        handleCall("GetMyAdvert", call, res)
    }

    fun getJustInRooms(start: Int, limit: Int, res: ResultCallback<AdvertListResponse>) {
        val call = service?.getNewAdverts(start, limit)
        handleCall("GetJustInRooms", call, res)
    }

    fun getRoomHome(start: Int, res: ResultCallback<AdvertListResponse>) {
        // The page size here is fixed at 30, unlike the other list calls that take a limit.
        val call = service?.getAdverts(start, 30)
        handleCall("GetRoomHome", call, res)
    }

    fun getShareRooms(start: Int, limit: Int, res: ResultCallback<AdvertListResponse>) {
        val call = service?.getShareRooms(start, limit)
        handleCall("GetShareRooms", call, res)
    }

    /**
     * Unfiltered requests go to getAdverts and filtered ones to getShareRooms; both are logged
     * under the same endpoint label.
     */
    fun getShareRooms(filtered: Boolean, start: Int, limit: Int, res: ResultCallback<AdvertListResponse>) {
        val call = when (filtered) {
            false -> service?.getAdverts(start, limit)
            true -> service?.getShareRooms(start, limit)
        }
        handleCall("GetShareRooms", call, res)
    }

    fun getArticles(res: ResultCallback<ArticleListResponse>) {
        val call = service?.getArticles()
        handleCall("GetArticals", call, res)
    }

    fun updateProfile(path: String, email: String, first: String,
                      last: String, phone: String, res: ResultCallback<ApiResponse>) {

        val tempFiles = ArrayList<File>()
        // An empty path sends no image part, so the server keeps the current avatar. Resized
        // copies are collected in tempFiles for ApiCallback to handle.
        val fileAvatar = if (!TextUtils.isEmpty(path)) {
            val file = resizeImageToFile(path, 1024)
            // Only resized copies are added, so the caller's original image is never handed over
            // as a temporary file.
            if (file.path != path)
                tempFiles.add(file)
            MultipartBody.Part.createFormData("image", file.name, RequestBody.create(MediaType.parse("image/*"), file))
        } else null
        // Text fields go as plain-text multipart parts alongside the optional image part.
        val firstName = RequestBody.create(MediaType.parse("text/plain"), first)
        val lastName = RequestBody.create(MediaType.parse("text/plain"), last)
        val phoneBody = RequestBody.create(MediaType.parse("text/plain"), phone)
        val emailBody = RequestBody.create(MediaType.parse("text/plain"), email)

        val call = service?.updateProfile(fileAvatar, firstName, lastName, emailBody, phoneBody)
        handleUploadCall("UpdateProfileV2", call, res, tempFiles)
    }

    fun requestPasswordReset(email: String, res: ResultCallback<ApiResponse>) {

        val call = service?.requestPasswordReset(email)
        handleCall("ResetPassword", call, res)
    }

    fun getAdvert(itemId: Int, res: ResultCallback<AdvertResponse>) {
        val call = service?.getAdvert(itemId.toString())
        handleCall("GetAdvert", call, res)
    }

    fun postRoom(req: PostRequest, res: ResultCallback<AdvertResponse>) {
        val call = service?.createAdvert(req.title, req.shareRoom,
            req.description, req.price, req.province, req.district, req.provinceId,
            req.districtId, req.ward, req.street, req.address,
            req.contactPhone, req.propertyType, req.latitude,
            req.longitude, req.size, req.utilities, req.name)
        handleCall("PostRoomV2", call, res)
    }

    fun updateRoom(req: PostRequest, postId: Int, res: ResultCallback<AdvertResponse>) {
        val call = service?.updateAdvert(postId, req.title, req.shareRoom,
            req.description, req.price, req.province, req.district, req.provinceId,
            req.districtId, req.ward, req.street, req.address,
            req.contactPhone, req.propertyType, req.latitude,
            req.longitude, req.size, req.utilities, req.name)
        handleCall("UpdateRoomV2", call, res)
    }

    /**
     * Each non-empty photo path is resized and sent as its own part; empty paths are skipped. The
     * deleted ids and thumbnail choice travel in the same request as the new photos.
     */
    fun uploadPhotos(req: PostRequest, res: ResultCallback<ApiResponse>) {
        val tempFiles = ArrayList<File>()
        val photoParts = ArrayList<MultipartBody.Part>()
        val photoCount = req.photoPaths.size
        if (photoCount > 0) {
            for (i in 0 until photoCount) {
                val photoPath = req.photoPaths[i]
                if (photoPath.length > 0) {
                    val file = resizeImageToFile(photoPath, 1024)
                    if (file.path != photoPath)
                        tempFiles.add(file)
                    Log.d("File ------- : ", "--------")
                    // The part number follows the position in photoPaths, not the count of parts
                    // sent, so paths ["a", "", "b"] produce image_1 and image_3.
                    val paramName = "image_${i+1}"
                    val photoBody = MultipartBody.Part.createFormData(paramName, "android_${paramName}.jpg",
                        RequestBody.create(MediaType.parse("image/*"), file))
                    photoParts.add(photoBody)
                }
            }
        }

        // Exactly one of the two thumbnail fields carries a value: thumbnailId 0 sends the index
        // and an empty id, while thumbnailId 7 sends an empty index and "7".
        val thumbnailIndex = RequestBody.create(MediaType.parse("text/plain"),
                                                        if (req.thumbnailId == 0) req.thumbnailIndex.toString() else "")
        val thumbnailID = RequestBody.create(MediaType.parse("text/plain"),
                                                        if (req.thumbnailId != 0) req.thumbnailId.toString() else "")
        val deletedIds = RequestBody.create(MediaType.parse("text/plain"),
                                                        req.getPhotosToDeleteIds())

        val call = service?.uploadAdvertPhotos(req.postId, photoParts,
                                        thumbnailIndex, thumbnailID, deletedIds)

        handleUploadCall("UploadPhotos", call, res, tempFiles)
    }

    /**
     * A null address sends empty strings for latitude, longitude and address line, while the
     * province id and user type are always sent.
     */
    fun configureUser(provinceId: Int, userType: String, address: Address?, res: ResultCallback<LoginResponse>) {

        val lat = address?.latitude?.toString() ?: ""
        val lng = address?.longitude?.toString() ?: ""
        val addr = address?.getAddressLine(0) ?: ""
        val call = service?.updateUserLocation(provinceId.toString(), userType, addr, lat, lng)
        handleCall("Configure", call, res)
    }

    fun searchRooms(key: String, orderBy: String, orderdirection: String, provinceId: Int,
                    districtId: Int, ward: Int, street: Int, type: String, limit: Int,
                    start: Int, radius: Int, res: ResultCallback<AdvertListResponse>) {
        // ward 0 sends an empty latitude; any other value is multiplied by 1,000,000, so ward 3
        // sends "3000000". The longitude is always sent, so street 0 gives "0".
        val lat = if (ward == 0) "" else (ward * 1000000).toString()
        val lng = (street * 1000000).toString()
        // The page length is never below 10: a limit of 5 sends "10". The offset is always sent.
        val length = if (limit < 10) 10.toString() else limit.toString()
        val offset = start.toString()
        // The numeric ids and radius are sent as strings, so a province id of 0 goes out as "0"
        // rather than being left out.
        val call = service?.searchAdverts(key, provinceId.toString(), districtId.toString(), lat, lng, type, orderBy, orderdirection, length, offset, radius.toString())
        handleCall("SearchForRom", call, res)
    }
}
