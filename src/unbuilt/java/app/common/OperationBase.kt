/*
 * Abstract base built from a fragment operation; subclasses override canRun.
 */
package app.common

import androidx.fragment.app.SpecialEffectsController

abstract class OperationBase(operation: SpecialEffectsController.Operation) {
    open fun canRun(): Boolean {
        throw NullPointerException()
    }
}
