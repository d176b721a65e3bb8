package androidx.fragment.app

import androidx.activity.OnBackPressedCallback
import pe.dorravex.app.DriverRegistrationActivity

/**
 * Back on the registration screen: the page goes back while it has history, otherwise the screen
 * closes (the caller gets "cancelled").
 */
class d0_2(val activity: DriverRegistrationActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (activity.webView.canGoBack()) activity.webView.goBack() else activity.finish()
    }
}
