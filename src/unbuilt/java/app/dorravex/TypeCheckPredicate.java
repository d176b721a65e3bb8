package app.dorravex;

import com.google.firebase.functions.FirebaseFunctionsException;

/**
 * There are two shared instances. kind 0 tests for the storage type, and any other kind tests for
 * FirebaseFunctionsException.
 */
public final class TypeCheckPredicate implements ia.l_2 {
    public static final TypeCheckPredicate storageTaskPredicate = new TypeCheckPredicate(0);
    public static final TypeCheckPredicate fallbackPredicate = new TypeCheckPredicate(1);
    public final int kind;

    @Override // ia.l_2
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return obj instanceof com.google.firebase.storage.e_2;
            default:
                return obj instanceof FirebaseFunctionsException;
        }
    }

    public TypeCheckPredicate(int kind) {
        this.kind = kind;
    }
}
