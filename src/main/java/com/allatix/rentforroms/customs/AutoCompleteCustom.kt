/*
 * Provides a text field that fetches place suggestions as the user types, with a one-second
 * debounce. Each edit cancels any pending one-second timer and starts a new one. Only when a timer
 * runs out does the current text go to the PlacesAutocompleteAdapter's resultFilter, which fetches
 * predictions and refreshes the dropdown.
 */
package com.allatix.rentforroms.customs

import android.content.Context
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.AutoCompleteTextView

import com.allatix.rentforroms.R

class AutoCompleteCustom(context: Context, attrs: AttributeSet) : AutoCompleteTextView(context, attrs) {

    private var countDownTimer: CountDownTimer? = null
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            countDownTimer?.cancel()
            // Total and tick interval are both 1000 ms, so onTick does no work and only onFinish
            // matters.
            countDownTimer = object : CountDownTimer(1000, 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    // Text that is blank after trimming is not filtered, so the dropdown keeps its
                    // previous suggestions.
                    if (s.toString().trim().isNotEmpty()) placesAdapter?.resultFilter?.filter(s.toString())
                }
            }
            countDownTimer!!.start()
        }
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }
    var placesAdapter : PlacesAutocompleteAdapter? = null

    /**
     * This block must stay below the placesAdapter declaration, because initializers run in order
     * and the `= null` would otherwise overwrite the adapter.
     */
    init {
        placesAdapter = PlacesAutocompleteAdapter(context, R.layout.list_item)
        setAdapter(placesAdapter)
        addTextChangedListener(textWatcher)
    }

}
