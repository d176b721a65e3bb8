/*
 * Pairs a ProximityEvent with a ProximityState; toString labels it Result.
 */
package app.dorravex

data class EventStateResult(val event: ProximityEvent, val state: ProximityState) {
    override fun toString(): String = "Result(event=$event, state=$state)"
}
