/*
 * Shows the page's JavaScript alert and confirm calls, and its location requests, as native
 * dialogs on context. Each dialog is answered through its buttons.
 */
package prcj.common

import android.app.AlertDialog
import android.content.Context
import android.webkit.GeolocationPermissions
import android.webkit.JsResult

/** Answers the page's alert, confirm and location requests through dialogs. */
class ConfirmHandler(var context: Context) {
    fun showAlert(message: String, result: JsResult) {
        // The dialog is not cancelable, so back or an outside touch can't close it while the
        // JsResult is still unanswered.
        AlertDialog.Builder(context).setMessage(message).setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
            .show()
    }

    fun showConfirm(message: String, result: JsResult) {
        AlertDialog.Builder(context).setMessage(message).setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> result.cancel() }
            .show()
    }

    /** Lets origin use the location once the user agrees, for this request only. */
    fun showLocation(origin: String, callback: GeolocationPermissions.Callback) {
        // The last false in each answer keeps the choice from being retained, so the next request
        // from origin asks again.
        AlertDialog.Builder(context).setMessage("$origin asks for your location.").setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> callback.invoke(origin, true, false) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> callback.invoke(origin, false, false) }
            .show()
    }
}
