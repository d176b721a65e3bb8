package app.common

/**
 * A decision about sending a sample live: SendAfterDelay, or DoNotSend.
 */
abstract class SendAction
