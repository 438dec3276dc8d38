/*
 * An ArrayAdapter whose rows come from its own items list, since getItem and getCount read that
 * list and not the base class storage. resultFilter runs fetchPredictions on the filter's worker
 * thread. That call builds a Places Autocomplete request limited to country vn, reads the whole
 * HTTP body and parses the predictions into a PlacePredictions. publishResults then swaps in the
 * new list on the UI thread and notifies the view.
 */
package com.allatix.rentforroms.customs

import android.content.Context
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.Filter

import com.allatix.rentforroms.R

import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

import org.json.JSONException
import org.json.JSONObject

class PlacesAutocompleteAdapter(context: Context, private val layoutResId: Int) : ArrayAdapter<String>(context, layoutResId) {

    private val logTag = "PlacesAutocomplete"
    private val baseUrl = "https://maps.googleapis.com/maps/api/place"
    private val autocompletePath = "/autocomplete"
    private val jsonSuffix = "/json"
    private val apiKey = context.getString(R.string.google_api_key_before)
    /**
     * The list is replaced as a whole in publishResults and never changed in place, so the list
     * the view reads is never altered underneath it.
     */
    private var items: ArrayList<String> = ArrayList()
    private var lastPredictions: PlacePredictions? = null

    val resultFilter: Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            // A null constraint returns FilterResults with null values, so publishResults keeps
            // the current items.
            if (constraint != null) {
                lastPredictions = fetchPredictions(constraint.toString())
                // A fetch that fails still returns an empty PlacePredictions, so the list is
                // cleared rather than kept. items itself is replaced in publishResults, on the UI
                // thread that reads it.
                val found = lastPredictions?.descriptions ?: items
                results.apply {
                    values = found
                    count = found.size
                }
                Log.d("PerformFiltering","Call in here")
            }
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            if (results == null) {
                notifyDataSetInvalidated()
            } else {
                @Suppress("UNCHECKED_CAST")
                (results.values as ArrayList<String>?)?.let { items = it }
                notifyDataSetChanged()
            }
        }
    }

    fun fetchPredictions(query: String): PlacePredictions {
        var conn: HttpURLConnection? = null
        val predictions = PlacePredictions()
        val jsonResults = StringBuilder()
        try {
            val urlBuilder = StringBuilder("${System.getProperty("places.api.url", baseUrl)}$autocompletePath$jsonSuffix").apply {
                append("?key=$apiKey")
                append("&components=country:vn")
                // Form-encodes the query, so "Ha Noi" becomes "Ha+Noi".
                append("&input=${URLEncoder.encode(query, "utf8")}")
            }
            val url = URL(urlBuilder.toString())
            // The API key is masked in the logged URL
            Log.d("PerformFiltering", urlBuilder.toString().replace("?key=$apiKey", "?key=***"))
            conn = url.openConnection() as HttpURLConnection
            // For an HTTP error status, getInputStream throws an IOException, which takes the
            // branch that returns empty predictions.
            val inputStreamReader = InputStreamReader(conn.inputStream)

            val buff = CharArray(1024)
            var read: Int
            // Reads up to 1024 chars per pass until read returns -1. appendRange copies the index
            // range from 0 up to read, which is exactly the chars just read.
            while (inputStreamReader.read(buff).also { read = it } != -1) {
                jsonResults.appendRange(buff, 0, read)
            }
        } catch (e: MalformedURLException) {
            Log.e(logTag, "PerformFiltering Error processing Places API URL", e)
            return predictions
        } catch (e: IOException) {
            Log.e(logTag, "PerformFiltering Error connecting to Places API", e)
            return predictions
        } finally {
            // Runs on the success path and after either early return.
            conn?.disconnect()
        }
        try {
            // Load the results into a JSON object
            val jsonObj = JSONObject(jsonResults.toString())
            // If "predictions" is missing, a JSONException is thrown and the result stays empty.
            val predsJsonArray = jsonObj.getJSONArray("predictions")
            // Extract the Place descriptions from the results
            for (i in 0 until predsJsonArray.length()) {
                println(predsJsonArray.getJSONObject(i).getString("description"))
                // Removes every ", Vietnam" occurrence, so "District 1, Ho Chi Minh City, Vietnam"
                // is shown as "District 1, Ho Chi Minh City".
                predictions.descriptions.add(predsJsonArray.getJSONObject(i).getString("description").replace(", Vietnam",""))
                // The description is added before place_id is read, so a prediction lacking
                // place_id leaves descriptions one entry longer than placeIds.
                predictions.placeIds.add(predsJsonArray.getJSONObject(i).getString("place_id"))
            }
        } catch (e: JSONException) {
            // A malformed response keeps the predictions read so far
            Log.e(logTag, "PerformFiltering Error processing Places API reply", e)
        }
        return predictions
    }

    override fun getItem(position: Int): String? {
        // Indexes items directly, so a position outside the current list throws
        // IndexOutOfBoundsException.
        return items[position]
    }

    override fun getCount(): Int {
        // Counted from items, so ArrayAdapter's own add or clear calls do not change what is
        // shown.
        return items.size
    }
}
