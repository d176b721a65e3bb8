/*
 * Maps a dialog button press to one activity action; only kind 1 looks at which, the index of the
 * tapped list item.
 */
package registration

import android.content.DialogInterface
import pe.dorravex.app.DriverRegistrationActivity

/**
 * The registration screen's dialog buttons, by [kind]: 0 and 5 "Salir" close the screen, 1 is the
 * photo source list (0 camera, 1 gallery), 2 "Elegir de la galería", 3 "Cancelar", 4 "Tomar una foto".
 */
class DialogChoiceListener(val activity: DriverRegistrationActivity, val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Every kind not listed, 0 and 5 included, closes the screen.
        when (kind) {
            1 -> if (which == 0) activity.launchCamera() else activity.launchMediaPicker()
            2 -> activity.launchMediaPicker()
            3 -> activity.clearPendingFileChooser()
            4 -> activity.launchCamera()
            else -> activity.finish()
        }
    }
}
