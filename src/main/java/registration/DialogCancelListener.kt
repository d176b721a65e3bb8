/*
 * Turns a dismissed dialog into a cleared pending chooser so the page's file input is not left
 * waiting; [kind] does not change what happens.
 */
package registration

import android.content.DialogInterface
import pe.dorravex.app.DriverRegistrationActivity

/** A file source dialog dismissed without a choice (every [kind]): the page's file input gets nothing. */
class DialogCancelListener(val activity: DriverRegistrationActivity, val kind: Int) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        activity.clearPendingFileChooser()
    }
}
