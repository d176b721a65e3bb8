package app.dorravex

/** A handler that ListenerAdapter (kinds 1, 9 and 14) hands a task's result to. */
interface ResultCallback : (Any?) -> Any?
