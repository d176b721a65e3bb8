package app.dorravex

import androidx.activity.OnBackPressedCallback
import pe.dorravex.app.DriverRegistrationActivity

/**
 * Back on the registration screen: the page goes back while it has history, otherwise the screen
 * closes (the caller gets "cancelled").
 */
class RegistrationBackCallback(val activity: DriverRegistrationActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (activity.webView.canGoBack()) activity.webView.goBack() else activity.finish()
    }
}
