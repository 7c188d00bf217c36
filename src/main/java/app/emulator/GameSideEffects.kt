package app.emulator

import android.content.Context
import android.widget.Toast

/** The game screen's side effects that the view-models ask for. */
class GameSideEffects(private val context: Context) {
    fun showToast(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
