/*
 * Gson model of a room listing that extends FeedItem so it can sit in the feed, plus helpers that
 * turn its string fields into display text. formatPrice scales the price string into thousand,
 * million or billion wording. buildShareContent reuses formatPrice to assemble a shareable text
 * block. avatarUrl resolves image or thumbnail paths against RentalApi.baseUrl, and
 * formattedCreatedAt hands dates to RentalUtils.
 */
package app.model

import android.content.Context
import android.util.Log
import app.auth.FeedItem
import app.network.RentalApi
import com.allatix.rentforroms.R
import com.allatix.rentforroms.utils.RentalUtils
import com.google.gson.annotations.SerializedName

class RoomPost: FeedItem() {
    enum class Platform (val value:String){
        web("web"),
        mobile("open");
    }

    @SerializedName("province_id")
    var provinceId: Int = 0

    @SerializedName("district_id")
    var districtId: Int = 0

    @SerializedName("is_saved")
    var isSaved: Boolean = false

    @SerializedName("size")
    var area: Int = 0

    /**
     * Read here as an Int, while PostRequest sends the same key as a string.
     */
    @SerializedName("is_share_room")
    var shareRoom: Int = 0

    @SerializedName("source_id")
    var sourceId: String = ""

    @SerializedName("source_type")
    var sourceType: String = ""

    @SerializedName("title")
    var title: String = ""

    @SerializedName("description")
    var description: String = ""

    @SerializedName("address")
    var address: String = ""

    @SerializedName("price")
    var price: String = ""

    @SerializedName("total_view")
    var totalView: String = ""

    @SerializedName("contact_phone")
    var contactPhone: String = ""

    @SerializedName("contact_name")
    var contactName: String = ""

    @SerializedName("lat")
    var latitude: String = ""

    @SerializedName("lng")
    var longitude: String = ""

    @SerializedName("created_at")
    var createdAt: String = ""

    @SerializedName("image")
    var image: String = ""

    @SerializedName("images")
    var images: List<String> = ArrayList()
    //Kiểu bài đăng
    @SerializedName("property_type")
    var propertyType: String = ""

    //Danh sách ảnh bài viết
    @SerializedName("photos")
    var photos: MutableList<Photo> = ArrayList()

    //Thông tin vị trí
    @SerializedName("province")
    var province: String = ""

    @SerializedName("district")
    var district: String = ""

    @SerializedName("ward")
    var ward: String = ""

    @SerializedName("street")
    var street: String = ""

    //Platform đăng bài
    @SerializedName("platform")
    var platform: String = ""

    //Url của tin
    @SerializedName("url")
    var url: String = ""

    //Ảnh thumbnail
    @SerializedName("thumbnail_270")
    var thumbnail: String = ""

    @SerializedName("utilities")
    var utilities: String = ""

    val isExpired: Boolean
        get() = false

    /**
     * Builds the text as a fixed header, then the title, the price from formatPrice and the
     * address, each followed by a blank line. The full result is logged at debug level before it
     * is returned.
     */
    fun buildShareContent(): String {
        var result = StringBuilder("Từ Nhà Trọ 360 ----->\n\n")
        result.append("${this.title}\n\n")

        val price = formatPrice()
        result.append("Giá : $price\n\n")
        result.append("Địa chỉ : ${this.address}\n\n")

        // With no sourceType, only the url is appended. Otherwise the text adds the area (left out
        // when it is 0), the contact phone, the description and a fixed closing link.
        if (this.sourceType.isEmpty())
            result.append(this.url)
        else {
            if (this.area != 0)
                result.append("Diện tích : ${this.area}m2\n\n")
            result.append("Liên hệ : ${this.contactPhone}\n\n")
            result.append("Mô tả thêm : \n${this.description}\n\n")
            result.append("Xem thêm Nhà Trọ tại đây:\nhttps://rooms.example\n\n")
        }

        Log.d("Share Content ", result.toString())

        return result.toString();
    }

    fun formattedCreatedAt(): String {
        // An empty createdAt returns "" without being passed to RentalUtils.formatDate.
        return if (this.createdAt.isEmpty()) "" else RentalUtils.formatDate(this.createdAt);
    }

    /**
     * unit is appended directly after the magnitude word and is empty by default.
     */
    fun formatPrice(unit: String = ""): String {
        return if (this.price.isEmpty() || this.price.toDouble() == 0.0)
            "Giá thoả thuận"
        else {
            val initialPrice = this.price.toDouble()
            // Prices under a million are divided by 1000 and get " nghìn". Prices under a billion
            // are divided by a million and get " triệu". Anything larger is divided by a billion
            // and gets " tỉ". Exact multiples print with no decimals, and others print with one
            // decimal, or two for billions. So "3000" gives "3 nghìn", "2500000" gives "2.5 triệu"
            // and "1500000000" gives "1.50 tỉ". String.format uses the default locale, so the
            // decimal separator may be a comma.
            if (initialPrice < 1000000) {
                if (initialPrice < 1000)
                    "Giá thoả thuận"
                else
                    String.format(if (initialPrice % 1000 == 0.0) "%.0f" else "%.1f", initialPrice / 1000) + " nghìn" + unit;
            } else if (initialPrice < 1000000000) {
                String.format(if (initialPrice % 1000000 == 0.0) "%.0f" else "%.1f", initialPrice / 1000000) + " triệu" + unit;
            } else {
                String.format(if (initialPrice % 1000000000 == 0.0) "%.0f" else "%.2f", initialPrice / 1000000000) + " tỉ" + unit;
            }
        }
    }

    /**
     * Wraps the raw area between the dientich and metvuong strings, so an area of 0 still prints.
     */
    fun formatArea(context: Context): String {
        return context.getString(R.string.dientich) + " " + this.area + " " + context.getString(R.string.metvuong);
    }

    /**
     * Relative paths get RentalApi.baseUrl prefixed, and values starting with "http" are used as
     * they are. When both fields are set, the thumbnail overrides the image. For example, image
     * "a.jpg" with an empty thumbnail gives baseUrl + "a.jpg", and both empty gives "".
     */
    val avatarUrl: String get() {
        if (image.isEmpty() and thumbnail.isEmpty())
            return ""

        val baseUrl = RentalApi.baseUrl
        // When image is empty but thumbnail is set, this interim value is just baseUrl, and the
        // thumbnail branch below overwrites it.
        var avatarUrl = baseUrl + this.image
        if (this.image.startsWith("http"))
            avatarUrl = this.image

        // The thumbnail takes precedence over the image when present
        if (thumbnail.isNotEmpty()) {
            avatarUrl = baseUrl + this.thumbnail
            if (this.thumbnail.startsWith("http"))
                avatarUrl = this.thumbnail
        }

        Log.d("Avatar ", avatarUrl)

        return avatarUrl
    }
}
