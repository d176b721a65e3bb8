package timing

/**
 * The clock the live tracker is given: milliseconds of elapsed realtime.
 */
typealias ElapsedRealtimeClock = () -> Long
