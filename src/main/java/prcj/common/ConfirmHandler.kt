package prcj.common

import android.app.AlertDialog
import android.content.Context
import android.webkit.JsResult

/** Answers the page's alert and confirm through dialogs. */
class ConfirmHandler(var context: Context) {
    fun showAlert(message: String, result: JsResult) {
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
}
