/*
 * Handles the Decline action of the incoming-call notification: tells the caller through the
 * signalling socket, stops the ringing and removes the notification.
 */
package online.evrania.tetekelly

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "DECLINE_CALL") return
        CallSignal.send(JSONObject().put("type", "reject").put("to", intent.getStringExtra("peer")).put("reason", "declined"))
        CallSignal.stopRinging()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(888)
    }
}
