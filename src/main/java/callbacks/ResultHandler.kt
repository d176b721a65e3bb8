package callbacks

/** A handler that ListenerAdapter (kinds 15, 17 and 18) hands a task's result to. */
interface ResultHandler : (Any?) -> Any?
