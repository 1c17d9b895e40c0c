/*
 * Receives UnifiedPush callbacks: it registers each new endpoint with the server, records it
 * locally once the server has it, and passes message payloads parsed as JSON to CallSignal.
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
        // Blank endpoints and the one the server already has are ignored, so repeated callbacks do
        // not register again; one that failed to register is tried again on the next callback.
        if (endpoint.isBlank() || endpoint == Store.pushEndpoint(context)) return
        Thread { try { Api.registerPushEndpoint(Store.phone(context), endpoint); Store.setPushEndpoint(context, endpoint) } catch (e: Exception) { } }.start()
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
