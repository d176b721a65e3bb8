/*
 * Validation error that lists missing field names; its cause, if any, must be another
 * MissingFieldsException.
 */
package app.error

class MissingFieldsException(
    val missingFields: List<String>,
    message: String?, cause: MissingFieldsException?
) : ValidationException(message, cause)
