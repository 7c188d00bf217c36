package preferences

import android.content.Context
import android.content.SharedPreferences

object SharedPreferencesHelper {
    /** The app's default preferences, the file MainActivity also reads. */
    fun getSharedPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
}
