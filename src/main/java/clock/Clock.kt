package clock

/** A handler that ListenerAdapter (kinds 15, 17 and 18) hands a task's result to. */
interface Clock : (Any?) -> Any?
