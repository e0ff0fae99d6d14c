/*
 * Turns PHONE_STATE broadcasts into CallCard.onState calls, mapping the string EXTRA_STATE onto
 * the TelephonyManager CALL_STATE constants and passing along the incoming number.
 */
package ai.fendetro.lumen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

/**
 * Call-state fallback via the deprecated PHONE_STATE broadcast. The incoming
 * number is only present when the system provides it; the de-dup state in
 * [CallCard] keeps the card single when other signals fire for the same call.
 */
class CallReceiver : BroadcastReceiver() {
    @Suppress("DEPRECATION")
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        // A missing or unrecognised state string drops the broadcast.
        val state = when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
            TelephonyManager.EXTRA_STATE_RINGING -> TelephonyManager.CALL_STATE_RINGING
            TelephonyManager.EXTRA_STATE_OFFHOOK -> TelephonyManager.CALL_STATE_OFFHOOK
            TelephonyManager.EXTRA_STATE_IDLE -> TelephonyManager.CALL_STATE_IDLE
            else -> return
        }
        // Null when the system omits it; onState then records the state without firing a card.
        val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        CallCard.onState(ctx, state, number)
    }
}
