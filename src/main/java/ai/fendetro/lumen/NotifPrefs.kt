/*
 * Stores two feature switches as booleans in the "lumen" preferences. Both read as true until set,
 * and the setters save through apply.
 */
package ai.fendetro.lumen

import android.content.Context

// Per-feature notification settings.
object NotifPrefs {
    private fun prefs(c: Context) = c.getSharedPreferences("lumen", Context.MODE_PRIVATE)
    fun otpCopy(c: Context) = prefs(c).getBoolean("otpCopy", true)
    fun setOtpCopy(c: Context, v: Boolean) { prefs(c).edit().putBoolean("otpCopy", v).apply() }
    fun callCard(c: Context) = prefs(c).getBoolean("callCard", true)
    fun setCallCard(c: Context, v: Boolean) { prefs(c).edit().putBoolean("callCard", v).apply() }
}
