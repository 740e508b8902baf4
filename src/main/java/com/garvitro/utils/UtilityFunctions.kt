/*
 * Shared helpers in a companion object: alert and progress dialogs, HTML and MIME conversion, time
 * formatting and a developer options check. Both showAlertOnActivity overloads feed one private
 * builder, showAlert. The progress dialog is kept in a single static slot, so calling
 * showProgressDialog twice replaces the reference, and dismissProgressDialog then closes only the
 * newer dialog.
 */
package com.garvitro.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.text.Spanned
import android.view.Window
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import java.util.Locale

class UtilityFunctions {

    companion object {

        /**
         * Holds the dialog, and through it its activity, until dismissProgressDialog clears the
         * slot.
         */
        private var progressDialog: Dialog? = null

        /**
         * Shows message with a positive button and, when negativeBtnText is not empty, a negative
         * one; each button runs its callback. flag_error_image adds an error icon above the
         * message. Only two-button alerts (cancelable) can be cancelled with Back or an outside
         * tap; a single-button alert stays until its button is pressed.
         */
        fun showAlertOnActivity(
            activity: Activity,
            message: String,
            positiveBtnText: String,
            negativeBtnText: String,
            cancelable: Boolean,
            flag_error_image: Boolean,
            okBtnListener: () -> Unit,
            cancelBtnListener: () -> Unit
        ) {
            showAlert(activity, message, positiveBtnText, negativeBtnText, cancelable, flag_error_image, okBtnListener, cancelBtnListener)
        }

        /**
         * This Context overload serves callers without an Activity; Kotlin picks the Activity
         * overload whenever the argument is an Activity.
         */
        fun showAlertOnActivity(
            context: Context,
            message: String,
            positiveBtnText: String,
            negativeBtnText: String,
            cancelable: Boolean,
            flag_error_image: Boolean,
            onClickPositive: () -> Unit,
            onClickNegative: () -> Unit
        ) {
            showAlert(context, message, positiveBtnText, negativeBtnText, cancelable, flag_error_image, onClickPositive, onClickNegative)
        }

        private fun showAlert(
            context: Context,
            message: String,
            positiveBtnText: String,
            negativeBtnText: String,
            cancelable: Boolean,
            errorImage: Boolean,
            onPositive: () -> Unit,
            onNegative: () -> Unit
        ) {
            val builder = AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveBtnText) { _, _ -> onPositive() }
            // An empty negativeBtnText leaves only the positive button, which is how the single-OK
            // alerts are built.
            if (negativeBtnText.isNotEmpty()) {
                builder.setNegativeButton(negativeBtnText) { _, _ -> onNegative() }
            }
            if (errorImage) {
                // This is 16 dp in pixels: at density 3.0 it gives 48 px of top padding, and at
                // 2.625 it gives 42 after truncation.
                val padding = (16 * context.resources.displayMetrics.density).toInt()
                val icon = ImageView(context)
                icon.setImageResource(android.R.drawable.ic_dialog_alert)
                icon.setPadding(0, padding, 0, 0)
                // The icon takes the place of the title area, so an alert with an error image has
                // no text title.
                builder.setCustomTitle(icon)
            }
            builder.show()
        }

        /**
         * Shows a non-cancelable spinner and remembers it for dismissProgressDialog.
         */
        fun showProgressDialog(activity: Activity): Dialog {
            val dialog = Dialog(activity)
            // FEATURE_NO_TITLE must be requested before setContentView, so these two steps cannot
            // swap places.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(ProgressBar(activity))
            // The transparent window background leaves only the spinner visible.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Because it is not cancelable, Back cannot close it; only dismissProgressDialog or a
            // direct dismiss can.
            dialog.setCancelable(false)
            dialog.show()
            progressDialog = dialog
            return dialog
        }

        /**
         * Closes the dialog last shown by showProgressDialog.
         */
        fun dismissProgressDialog() {
            progressDialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
            // The slot is cleared even when the dialog was already gone, so a second call does
            // nothing.
            progressDialog = null
        }

        fun fromHtml(html: String): Spanned {
            // Legacy mode separates block elements such as paragraphs with blank lines.
            return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

        /**
         * The MIME type for the extension of path, or null when it has none or it is unknown.
         */
        fun getMimeType(path: String): String? {
            // getFileExtensionFromUrl returns an empty string when it finds no extension, and
            // looking up an empty extension returns null.
            val extension = MimeTypeMap.getFileExtensionFromUrl(path)
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.ROOT))
        }

        /**
         * Remaining time as mm:ss, or HH:mm:ss from one hour up.
         */
        fun timeLongFormatting(millis: Long): String {
            // Example: 3 725 000 ms is 3725 s, giving 1 h, 2 min and 5 s, shown as "01:02:05". 65
            // 000 ms gives "01:05". Integer division drops leftover milliseconds, so 999 ms shows
            // "00:00".
            val totalSeconds = millis / 1000
            val hours = totalSeconds / 3600
            val minutes = totalSeconds % 3600 / 60
            val seconds = totalSeconds % 60
            return if (hours > 0) {
                // Locale.US keeps ASCII digits whatever the device language.
                String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
            } else {
                String.format(Locale.US, "%02d:%02d", minutes, seconds)
            }
        }

        /**
         * True when developer options are switched on and Constants.checkDeveloper asks for the
         * check.
         */
        fun checkDeveloperMode(context: Context): Boolean {
            // The flag is tested first, so no setting is read when it is false. A missing setting
            // defaults to 0 and counts as off.
            return Constants.checkDeveloper &&
                    Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0
        }
    }
}
