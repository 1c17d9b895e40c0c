/*
 * Receives UnifiedPush callbacks: it records each new endpoint locally, registers it with the
 * server, and passes message payloads parsed as JSON to CallSignal.
 */
package online.evrania.tetekelly

import android.content.Context
import org.json.JSONObject
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.MessagingReceiver
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

// UnifiedPush receiver: stores and registers new endpoints and hands incoming messages to CallSignal.
class PushReceiver : MessagingReceiver() {

    override fun onNewEndpoint(context: Context, pushEndpoint: PushEndpoint, instance: String) {
        val endpoint = pushEndpoint.url
        // Blank or unchanged endpoints are ignored, so repeated callbacks do not register again.
        if (endpoint.isBlank() || endpoint == Store.pushEndpoint(context)) return
        Store.setPushEndpoint(context, endpoint)
        Thread { try { Api.registerPushEndpoint(Store.phone(context), endpoint) } catch (e: Exception) { } }.start()
    }

    override fun onMessage(context: Context, message: PushMessage, instance: String) {
        // Payloads that are not valid JSON are dropped without notice.
        val msg = try { JSONObject(String(message.content, Charsets.UTF_8)) } catch (e: Exception) { return }
        CallSignal.handlePush(context, msg)
    }

    override fun onRegistrationFailed(context: Context, reason: FailedReason, instance: String) { }

    override fun onUnregistered(context: Context, instance: String) {
        // Clearing the stored endpoint makes the next endpoint count as changed, so it gets
        // registered.
        Store.setPushEndpoint(context, "")
    }
}
