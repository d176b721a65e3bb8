// Stand-in for ML Kit's MlKitException: a message with its error code.
package com.google.mlkit.common;

public class MlKitException extends Exception {
    private final int errorCode;

    public MlKitException(String message, int code) {
        super(message);
        this.errorCode = code;
    }

    public int getErrorCode() { return errorCode; }
}
