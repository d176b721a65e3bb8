package app.common

/**
 * A decision about sending a sample live: SendAfterDelay, or SendNoDelay (do not send).
 */
abstract class SendAction
