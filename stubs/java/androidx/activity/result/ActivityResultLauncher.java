// Stand-in for AndroidX ActivityResultLauncher: starts the contract's request.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
