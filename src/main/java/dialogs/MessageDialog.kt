package dialogs

import android.app.AlertDialog
import android.content.Context

/** Shows the message with one button, which runs onAction; the dialog can't be dismissed otherwise. */
fun showMessageDialog(
    context: Context,
    message: String,
    action: String,
    onAction: () -> Unit,
) {
    AlertDialog.Builder(context)
        .setMessage(message)
        .setPositiveButton(action) { _, _ -> onAction() }
        .setCancelable(false)
        .show()
}
