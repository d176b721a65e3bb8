/*
 * Builds, once during class initialization, a table that turns a FirebaseFunctionsException.Code
 * ordinal into a small case number from 1 to 6. The work happens in the static initializer, and
 * errorCodeOrdinals is assigned only after every entry is written.
 */
package app.dorravex;

import com.google.firebase.functions.FirebaseFunctionsException;

public abstract class ResultSwitchMap {
    /**
     * Indexed by Code.ordinal(). Its length equals the number of Code constants, so any ordinal is
     * in range. For example, ordinal 12 reads 3, and ordinal 0 reads 0.
     */
    public static final int[] errorCodeOrdinals;

    static {
        // SendOutcome ordinal n maps to case n + 1, covering ordinals 0 to 7. Each entry is
        // guarded against a constant missing at runtime.
        int[] iArr = new int[SendOutcome.values().length];
        try {
            iArr[0] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            SendOutcome sent = SendOutcome.SENT;
            iArr[1] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            SendOutcome sent = SendOutcome.SENT;
            iArr[2] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            SendOutcome sent = SendOutcome.SENT;
            iArr[3] = 4;
        } catch (NoSuchFieldError unused) {
        }
        try {
            SendOutcome sent = SendOutcome.SENT;
            iArr[4] = 5;
        } catch (NoSuchFieldError unused) {
        }
        try {
            SendOutcome sent = SendOutcome.SENT;
            iArr[5] = 6;
        } catch (NoSuchFieldError unused) {
        }
        try {
            SendOutcome sent = SendOutcome.SENT;
            iArr[6] = 7;
        } catch (NoSuchFieldError unused) {
        }
        try {
            SendOutcome sent = SendOutcome.SENT;
            iArr[7] = 8;
        } catch (NoSuchFieldError unused) {
        }
        // Error code ordinals 8, 3, 12, 5, 9 and 7 map to cases 1 to 6 in that order. Every other
        // ordinal reads 0, meaning no case.
        int[] iArr2 = new int[FirebaseFunctionsException.Code.values().length];
        try {
            // This first entry reads no enum field, so it does not depend on a field resolving at
            // runtime.
            iArr2[8] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            // If reading Code.a throws NoSuchFieldError, the write below is skipped and ordinal 3
            // keeps 0, so that code gets no case.
            u8.a_2 errorCodes = FirebaseFunctionsException.Code.a;
            iArr2[3] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            u8.a_2 errorCodes = FirebaseFunctionsException.Code.a;
            iArr2[12] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            u8.a_2 errorCodes = FirebaseFunctionsException.Code.a;
            iArr2[5] = 4;
        } catch (NoSuchFieldError unused) {
        }
        try {
            u8.a_2 errorCodes = FirebaseFunctionsException.Code.a;
            iArr2[9] = 5;
        } catch (NoSuchFieldError unused) {
        }
        try {
            u8.a_2 errorCodes = FirebaseFunctionsException.Code.a;
            iArr2[7] = 6;
        } catch (NoSuchFieldError unused) {
        }
        // Publishing the array only after it is filled means no reader of errorCodeOrdinals sees a
        // partly built table.
        errorCodeOrdinals = iArr2;
    }
}
