/*
 * Declares the server's REST endpoints as Retrofit calls, and each method returns a Call that the
 * caller enqueues or executes. Every reply type is ApiResponse or one of its subclasses, so status
 * and message can be read on any reply. Plain calls send url-encoded form fields, while the
 * profile and photo uploads send multipart parts. The advert lists page with integer start and
 * limit, but search pages with length and offset passed as strings.
 */
package app.network

import app.model.AdvertListResponse
import app.model.AdvertResponse
import app.model.ApiResponse
import app.model.ArticleListResponse
import app.model.BookmarkListResponse
import app.model.LocationResponse
import app.model.LoginResponse
import app.model.TermsResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The server's endpoints, relative to RentalApi's "<baseUrl>api/". Form fields of the advert
 * calls carry PostRequest's key names.
 */
interface ApiService {

    @GET("terms")
    fun getTermsAndConditions(): Call<TermsResponse>

    /**
     * No parameter names a user. The account comes back in the reply's user field.
     */
    @GET("profile")
    fun getProfile(): Call<LoginResponse>

    @GET("provinces")
    fun getProvinces(): Call<LocationResponse>

    /**
     * The password is sent twice, as password and password_confirmation. The reply is a
     * LoginResponse, so a successful sign-up yields a token just as login does, which AuthTest
     * relies on.
     */
    @FormUrlEncoded
    @POST("register")
    fun register(@Field("email") email: String,
                 @Field("password") password: String,
                 @Field("password_confirmation") confirmPassword: String,
                 @Field("phone") phone: String,
                 @Field("first_name") firstName: String,
                 @Field("last_name") lastName: String): Call<LoginResponse>

    @FormUrlEncoded
    @POST("login")
    fun login(@Field("email") email: String,
              @Field("password") password: String): Call<LoginResponse>

    /**
     * One call serves every social provider: type says which one, social_id is the provider's
     * account id and image is an avatar URL. AuthTest's Zalo test expects the server to refuse an
     * empty social_id.
     */
    @FormUrlEncoded
    @POST("social-login")
    fun socialLogin(@Field("email") email: String,
                    @Field("name") name: String,
                    @Field("type") type: String,
                    @Field("social_id") socialId: String,
                    @Field("image") image: String): Call<LoginResponse>

    /**
     * Only status and message come back, with no token or user.
     */
    @FormUrlEncoded
    @POST("password/reset")
    fun requestPasswordReset(@Field("email") email: String): Call<ApiResponse>

    /**
     * The image part is nullable, and Retrofit skips a null part, so the name, email and phone can
     * be updated without sending a new avatar. The text fields must be wrapped in RequestBody
     * parts.
     */
    @Multipart
    @POST("profile")
    fun updateProfile(@Part image: MultipartBody.Part?,
                      @Part("first_name") firstName: RequestBody,
                      @Part("last_name") lastName: RequestBody,
                      @Part("email") email: RequestBody,
                      @Part("phone") phone: RequestBody): Call<ApiResponse>

    /**
     * The coordinates go as strings. The reply is a LoginResponse, so it can carry the updated
     * user.
     */
    @FormUrlEncoded
    @POST("profile/location")
    fun updateUserLocation(@Field("province_id") provinceId: String,
                           @Field("user_type") userType: String,
                           @Field("address") address: String,
                           @Field("lat") lat: String,
                           @Field("lng") lng: String): Call<LoginResponse>

    /**
     * Paged by the start and limit query parameters, as are the next two lists.
     */
    @GET("adverts")
    fun getAdverts(@Query("start") start: Int, @Query("limit") limit: Int): Call<AdvertListResponse>

    @GET("adverts/new")
    fun getNewAdverts(@Query("start") start: Int, @Query("limit") limit: Int): Call<AdvertListResponse>

    /**
     * HomeTest expects every room returned here to have shareRoom equal to 1.
     */
    @GET("adverts/share")
    fun getShareRooms(@Query("start") start: Int, @Query("limit") limit: Int): Call<AdvertListResponse>

    /**
     * Every filter is a string, including the coordinates, paging and radius. Retrofit leaves out
     * a query parameter only when its value is null, so an empty string is still sent as the key
     * with an empty value.
     */
    @GET("adverts/search")
    fun searchAdverts(@Query("key") key: String,
                      @Query("province_id") provinceId: String,
                      @Query("district_id") districtId: String,
                      @Query("lat") lat: String,
                      @Query("lng") lng: String,
                      @Query("type") type: String,
                      @Query("order_by") orderBy: String,
                      @Query("order_direction") orderDirection: String,
                      @Query("length") length: String,
                      @Query("offset") offset: String,
                      @Query("radius") radius: String): Call<AdvertListResponse>

    /**
     * There are no paging parameters, so the whole list arrives in one reply.
     */
    @GET("my-adverts")
    fun getMyAdverts(): Call<AdvertListResponse>

    /**
     * The id goes into the path as a String here, while updateAdvert and uploadAdvertPhotos take
     * an Int.
     */
    @GET("adverts/{id}")
    fun getAdvert(@Path("id") id: String): Call<AdvertResponse>

    /**
     * HomeTest removes the rooms it created through this same path.
     */
    @DELETE("adverts/{id}")
    fun deleteAdvert(@Path("id") id: String): Call<ApiResponse>

    /**
     * Field names are the server's, including descriptionmore for the description and
     * is_share_room sent as a string. Province and district go both as names and as numeric ids.
     * The utilities field holds amenity codes, comma separated, as RentalUtils.getUtilityOptions
     * defines them. HomeTest reads the new id from the reply's advert object.
     */
    @FormUrlEncoded
    @POST("adverts")
    fun createAdvert(@Field("title") title: String,
                     @Field("is_share_room") shareRoom: String,
                     @Field("descriptionmore") description: String,
                     @Field("price") price: String,
                     @Field("province") province: String,
                     @Field("district") district: String,
                     @Field("province_id") provinceId: Int,
                     @Field("district_id") districtId: Int,
                     @Field("ward") ward: String,
                     @Field("street") street: String,
                     @Field("address") address: String,
                     @Field("contact_phone") contactPhone: String,
                     @Field("property_type") propertyType: String,
                     @Field("lat") latitude: String,
                     @Field("lng") longitude: String,
                     @Field("size") size: String,
                     @Field("utilities") utilities: String,
                     @Field("name") name: String): Call<AdvertResponse>

    /**
     * Takes the same fields as createAdvert, sent as a url-encoded body with PUT to the advert's
     * id.
     */
    @FormUrlEncoded
    @PUT("adverts/{id}")
    fun updateAdvert(@Path("id") id: Int,
                     @Field("title") title: String,
                     @Field("is_share_room") shareRoom: String,
                     @Field("descriptionmore") description: String,
                     @Field("price") price: String,
                     @Field("province") province: String,
                     @Field("district") district: String,
                     @Field("province_id") provinceId: Int,
                     @Field("district_id") districtId: Int,
                     @Field("ward") ward: String,
                     @Field("street") street: String,
                     @Field("address") address: String,
                     @Field("contact_phone") contactPhone: String,
                     @Field("property_type") propertyType: String,
                     @Field("lat") latitude: String,
                     @Field("lng") longitude: String,
                     @Field("size") size: String,
                     @Field("utilities") utilities: String,
                     @Field("name") name: String): Call<AdvertResponse>

    /**
     * The advert must exist first, since its id is in the path. New images go as a list of file
     * parts. thumbnail_index, thumbnail_id and deleted_ids travel as multipart text parts, so the
     * caller wraps even numbers and id lists in RequestBody.
     */
    @Multipart
    @POST("adverts/{id}/photos")
    fun uploadAdvertPhotos(@Path("id") id: Int,
                           @Part images: List<MultipartBody.Part>,
                           @Part("thumbnail_index") thumbnailIndex: RequestBody,
                           @Part("thumbnail_id") thumbnailId: RequestBody,
                           @Part("deleted_ids") deletedIds: RequestBody): Call<ApiResponse>

    @GET("articles")
    fun getArticles(): Call<ArticleListResponse>

    /**
     * item_id, type and user_id all go as strings, and type is also the filter that getBookmarks
     * takes.
     */
    @FormUrlEncoded
    @POST("bookmarks")
    fun addBookmark(@Field("item_id") itemId: String,
                    @Field("type") type: String,
                    @Field("user_id") userId: String): Call<ApiResponse>

    /**
     * Rooms come back under items rather than adverts, which is why this call has its own reply
     * class.
     */
    @GET("bookmarks")
    fun getBookmarks(@Query("type") type: String): Call<BookmarkListResponse>
}
