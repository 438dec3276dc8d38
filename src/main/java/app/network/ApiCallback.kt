/*
 * Adapts a Retrofit callback for ApiResponse to a ResultCallback, so each outcome becomes one
 * onSuccess or one onError call. Transport failures, HTTP errors, empty bodies and bodies whose
 * status flag is false all become onError messages. Some of these are also passed to logError
 * under endpointName. The files given at construction are deleted once any HTTP response arrives.
 */
package app.network

import android.util.Log
import app.model.ApiResponse
import c.c.a.nav.ResultCallback
import com.allatix.rentforroms.R
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApiCallback internal constructor(
    private val files: ArrayList<File>,
    private val callback: ResultCallback<ApiResponse>,
    private val apiService: RentalApi,
    private val endpointName: String
) : Callback<ApiResponse> {

    override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
        // Connectivity is checked first, so an offline failure gives the localized lost-connection
        // text instead of the throwable's message. The literal text is used only when context is
        // null.
        if (!apiService.isNetworkConnected()) {
            val message = apiService.context?.getString(R.string.lost_internet) ?: "Lỗi kết nối internet và thử lại."
            callback.onError(message)
            return
        }
        // Offline failures and failures with no message are reported here but not logged.
        if (t.message.isNullOrEmpty()) {
            val message = apiService.context?.getString(R.string.error) ?: "Có lỗi đã xảy ra. Hãy thử lại sau."
            callback.onError(message)
            return
        }
        callback.onError(t.message.toString())
        Log.d("Error Response: ", t.message.toString())
        apiService.logError(endpointName, t.message.toString())
    }

    override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
        // Delete files
        for (mediaFile in files) {
            // Every HTTP response, successful or not, deletes these files before its outcome is
            // reported.
            if (mediaFile.exists()) {
                mediaFile.delete()
            }
        }

        if (response.isSuccessful) {
            val apiResponse = response.body()
            if (apiResponse == null) {
                val message = apiService.context?.getString(R.string.error) ?: "Có lỗi đã xảy ra. Hãy thử lại sau"
                callback.onError(message)
                return
            }

            if (apiResponse.isStatus) {
                callback.onSuccess(apiResponse)
            } else {
                val message = apiResponse.message
                callback.onError(message)
                apiService.logError(endpointName, message)
            }
        } else {
            val message = response.message()
            callback.onError(message)
            Log.d("Error Response: ", response.message())
            apiService.logError(endpointName, response.message())
        }
    }
}
