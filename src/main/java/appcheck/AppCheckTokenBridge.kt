package appcheck

import pe.dorravex.app.DriverRegistrationActivity

/**
 * The owner side of the registration page's native bridge: the screen it serves and the App Check
 * token the screen was opened with. Bridge tasks reach the screen through [activity].
 */
class AppCheckTokenBridge(val activity: DriverRegistrationActivity, val appCheckToken: String)
