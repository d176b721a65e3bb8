/*
 * Maps a Firebase sign-in exception to an AuthError and gives Spanish user messages by string
 * code. mapToAuthError collects the exception and its causes, then tests categories in a fixed
 * priority: network, rate limiting, existing account, disabled user, invalid credentials, and
 * OTHER last. The first category found anywhere in the chain wins.
 */
package app.common

import app.dorravex.AuthError
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException

object AuthErrorMapper {
    fun mapToAuthError(e: Exception): AuthError {
        // The error itself followed by its chain of causes
        val chain = generateSequence<Throwable>(e) { it.cause }.distinct().toList()

        if (chain.any { it is FirebaseNetworkException }) {
            return AuthError.NETWORK
        }

        // Rate limiting matches either its own exception type or an auth exception carrying that
        // error code. A network exception elsewhere in the chain still yields NETWORK, because
        // that check runs first.
        val isTooManyRequests = chain.any { t ->
            when (t) {
                is FirebaseTooManyRequestsException -> true
                is FirebaseAuthException -> t.errorCode == "ERROR_TOO_MANY_REQUESTS"
                else -> false
            }
        }
        if (isTooManyRequests) return AuthError.TOO_MANY_REQUESTS

        if (chain.any { it is FirebaseAuthUserCollisionException }) {
            return AuthError.ACCOUNT_EXISTS
        }

        // This check must stay before the broader invalid-user test below. Otherwise an
        // invalid-user exception with ERROR_USER_DISABLED would map to INVALID_CREDENTIAL.
        val isDisabled = chain.any { t ->
            t is FirebaseAuthInvalidUserException && t.errorCode == "ERROR_USER_DISABLED"
        }
        if (isDisabled) return AuthError.DISABLED

        val isInvalid = chain.any { t ->
            t is FirebaseAuthInvalidCredentialsException ||
                t is FirebaseAuthInvalidUserException
        }
        if (isInvalid) return AuthError.INVALID_CREDENTIAL

        return AuthError.OTHER
    }

    /**
     * Codes not listed here, such as "DISABLED", fall through to the generic sign-in failure
     * message.
     */
    fun getErrorMessage(code: String): String = when (code) {
        "INVALID_CREDENTIAL" -> "El correo o la contraseña no coinciden."
        "TOO_MANY_REQUESTS" ->
            "Hiciste muchos intentos seguidos. Espera unos minutos y vuelve a intentarlo."
        "ACCOUNT_DISABLED" ->
            "Esta cuenta está desactivada. Escríbenos por WhatsApp y lo revisamos."
        "NETWORK_UNAVAILABLE" ->
            "No hay conexión a Internet. Revisa tus datos o el wifi y vuelve a intentarlo."
        "ACCOUNT_ALREADY_EXISTS" ->
            "Este correo ya tiene una cuenta Velora. Ingresa con tu contraseña o usa Google."
        "ACCOUNT_CREATION_FAILED" -> "No fue posible crear la cuenta."
        else -> "No fue posible iniciar sesión."
    }
}
