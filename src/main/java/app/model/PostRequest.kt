/*
 * Serializable form of a room listing being created or edited, with each field tied to the JSON
 * key Gson uses. The current photo order is passed through updateDisplayPhotos, which sorts the
 * mixed items into local file paths and existing server Photo objects. Photos marked for removal
 * collect in photosToDelete, and getPhotosToDeleteIds flattens them into one comma-joined id
 * string.
 */
package app.model

import com.esafirm.imagepicker.model.Image
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class PostRequest : Serializable {

    /*
     * Id tin phòng trọ
     */
    @SerializedName("id")
    var postId = 0

    @SerializedName("province_id")
    var provinceId = 0

    @SerializedName("district_id")
    var districtId = 0

    @SerializedName("title")
    var title = ""

    /**
     * Held as a string flag defaulting to "0", whereas RoomPost reads the same key as an Int.
     */
    @SerializedName("is_share_room")
    var shareRoom: String = "0"

    @SerializedName("descriptionmore")
    var description = ""

    @SerializedName("price")
    var price = ""

    @SerializedName("size")
    var size: String = ""

    // Location
    @SerializedName("province")
    var province = ""

    @SerializedName("district")
    var district = ""

    @SerializedName("ward")
    var ward = ""

    @SerializedName("street")
    var street = ""

    @SerializedName("address")
    var address = ""

    @SerializedName("contact_phone")
    var contactPhone = ""

    @SerializedName("property_type")
    var propertyType = ""

    @SerializedName("lat")
    var latitude = ""

    @SerializedName("lng")
    var longitude = ""

    @SerializedName("utilities")
    var utilities = ""

    @SerializedName("type")
    var type = "room"

    @SerializedName("name")
    var name = ""

    @SerializedName("photoPaths")
    var photoPaths = ArrayList<String>()

    @SerializedName("photos")
    var photos = ArrayList<Photo>()

    @SerializedName("photosDelete")
    var photosToDelete = ArrayList<Photo>()

    /**
     * Both thumbnail fields default to -1, which lies outside any valid list position.
     */
    @SerializedName("thumbnail_index")
    var thumbnailIndex = -1

    @SerializedName("thumbnail_id")
    var thumbnailId = -1

    /**
     * Takes the current photo order as untyped items. Anything that is not an Image, a Photo or a
     * String is skipped.
     */
    fun updateDisplayPhotos(photos: ArrayList<Any>) {
        replacePhotos(photos)
    }

    /*
     * Picked images and paths go to photoPaths, existing photos to photos
     */
    private fun replacePhotos(newOrder: List<Any>) {
        // photoPaths is rebuilt from scratch on each call. Image items contribute their path, and
        // String items are taken as paths directly.
        photoPaths.clear()
        for (o in newOrder) {
            if (o is Image)
                photoPaths.add(o.path)
            else if (o is Photo)
                photos.add(o)
            else if (o is String)
                photoPaths.add(o)
        }
    }

    // Comma-separated ids of the photos to delete
    fun getPhotosToDeleteIds(): String {
        var ids = ""
        for (photo in photosToDelete) {
            val id = photo.id.toString()
            // The first id goes in bare, and later ones are prefixed with a comma. Ids 4 then 9
            // give "4,9", and an empty list returns "".
            ids = if (ids.isNotEmpty()) "$ids,$id" else id
        }
        return ids
    }
}
