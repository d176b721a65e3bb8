/*
 * Delivers a JSON payload from native code to the page in the activity's WebView by calling a
 * global JavaScript function chosen by kind: 0 for phone changes, 1 for recognized plates, any
 * other value for recognized Dni data.
 */
package app.dorravex;

import android.webkit.WebView;

import org.json.JSONObject;

import pe.dorravex.app.DriverRegistrationActivity;

public final class JsEvalRunnable implements Runnable {
    public final int kind;
    public final DriverRegistrationActivity activity;
    public final JSONObject payload;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // Nothing runs once the activity is finishing or destroyed, or when no WebView is
                // set, so a late post is dropped.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    WebView webView = activity.webView;
                    if (webView != null) {
                        // Concatenation uses JSONObject.toString, whose JSON text is a valid
                        // object literal argument. The && guard makes the call a no-op when the
                        // page has not defined the function, and the null callback discards the
                        // result.
                        webView.evaluateJavascript("window.DorravexAndroidPhoneChanged && window.DorravexAndroidPhoneChanged("
                                + payload + ");", null);
                    }
                }
                return;
            case 1:
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    WebView webView = activity.webView;
                    if (webView != null) {
                        webView.evaluateJavascript("window.DorravexAndroidPlateRecognized && window.DorravexAndroidPlateRecognized("
                                + payload + ");", null);
                    }
                }
                return;
            default:
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    WebView webView = activity.webView;
                    if (webView != null) {
                        webView.evaluateJavascript("window.DorravexAndroidDniRecognized && window.DorravexAndroidDniRecognized("
                                + payload + ");", null);
                    }
                }
                return;
        }
    }

    public JsEvalRunnable(DriverRegistrationActivity activity, JSONObject payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }
}
