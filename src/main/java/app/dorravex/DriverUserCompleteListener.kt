package app.dorravex

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import org.json.JSONObject
import pe.dorravex.app.DriverRegistrationActivity

/**
 * The phone is linked and the user reloaded: the request gets {ok, verified, automatic} and the page
 * hears of the change, as for a user who already had a phone.
 */
internal class DriverUserCompleteListener(
    private val automatic: Boolean,
    private val activity: DriverRegistrationActivity,
    private val requestId: String,
) : OnCompleteListener<Void?> {
    override fun onComplete(task: Task<Void?>) {
        activity.postResultToWeb(requestId, JSONObject().put("ok", true).put("verified", true).put("automatic", automatic))
        activity.runOnUiThread(JsEvalRunnable(activity, JSONObject().put("verified", true).put("automatic", automatic), 0))
    }
}
