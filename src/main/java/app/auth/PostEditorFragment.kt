/*
 * Base fragment for post-editing screens. It supplies API and preference helpers, a title-less
 * transparent dialog, keyboard hiding and toast display. The helpers start as plain, uninitialised
 * instances and are replaced in onCreate by ones initialised with the application context, so they
 * are ready only from onCreate onward. The TextWatcher callbacks are empty, and this open class
 * leaves them for subclasses to override.
 */
package app.auth

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.network.RentalApi
import com.allatix.rentforroms.R
import com.allatix.rentforroms.utils.AppPreferences

open class PostEditorFragment : Fragment(), TextWatcher  {

    var apiService = RentalApi()
    var preferences = AppPreferences()
    var postLoader = RentalApi()

    /**
     * True only between onAttach and onDetach.
     */
    private var attached: Boolean = false
    private var dialog: Dialog? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attached = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = activity
        // If activity is null, the fields keep their default, uninitialised instances.
        if (context != null) {
            apiService = RentalApi().init(context.applicationContext)
            preferences = AppPreferences().init(context.applicationContext)
            postLoader = RentalApi().init(context.applicationContext)
        }
    }

    override fun onDetach() {
        super.onDetach()
        attached = false
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable?) {

    }

    fun hideKeyboard() {
        val view = view
        // view is null before onCreateView and after onDestroyView, and in those cases nothing
        // happens.
        if (view != null) {
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun dismissDialog() {
        val dialog = dialog
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }
        // The reference is cleared even when the dialog was already hidden, so the next showDialog
        // starts from a clean state.
        this.dialog = null
    }

    fun showDialog() {
        val context = activity
        if (context != null) {
            // Built on the activity, because a Dialog needs an activity window rather than the
            // application context.
            val dlg = Dialog(context)
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dlg.setContentView(R.layout.hub_view)
            dlg.show()
            // Stored so that dismissDialog can later close this exact dialog.
            dialog = dlg
        }
    }

    fun showToast(message: String?) {
        // context is null while the fragment is detached. A null or empty message also shows
        // nothing.
        if (context != null && !message.isNullOrEmpty()) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
}
