package app.dorravex

/**
 * A callback the live tracker is given: to reschedule the service, or to ask whether sending may
 * go ahead (true).
 */
typealias SuspendGate = () -> Any?
