// Stand-in for AndroidX ComponentActivity, on top of the platform Activity: a Lifecycle that follows
// the activity's callbacks, the OnBackPressedDispatcher, and registerForActivityResult on
// startActivityForResult/startIntentSenderForResult and onActivityResult.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

public class ComponentActivity extends Activity implements LifecycleOwner {
    private static final int FIRST_REQUEST_CODE = 0xA000;

    private final Lifecycle lifecycle = new Lifecycle();
    /** The FullyDrawnReporter that ReportFullyDrawnExecutorImpl reads. */
    public final kotlin.Lazy<FullyDrawnReporter> fullyDrawnReporter = kotlin.LazyKt.lazy(FullyDrawnReporter::new);
    private final OnBackPressedDispatcher onBackPressedDispatcher =
            new OnBackPressedDispatcher(() -> ComponentActivity.super.onBackPressed());
    private final List<Registered<?, ?>> registered = new ArrayList<>();

    /** One contract with its callback, started under its own request code. */
    private static final class Registered<I, O> {
        final ActivityResultContract<I, O> contract;
        final ActivityResultCallback<O> callback;

        Registered(ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
            this.contract = contract;
            this.callback = callback;
        }

        void deliver(int resultCode, Intent data) { callback.onActivityResult(contract.parseResult(resultCode, data)); }
    }

    @Override
    public Lifecycle getLifecycle() { return lifecycle; }

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() { return onBackPressedDispatcher; }

    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        Registered<I, O> entry = new Registered<>(contract, callback);
        // Request codes here count up from a fixed base in registration order, unlike AndroidX,
        // which picks random codes. No check stops registering after STARTED, which AndroidX
        // rejects with an exception.
        int requestCode = FIRST_REQUEST_CODE + registered.size();
        registered.add(entry);
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                if (input instanceof IntentSenderRequest) {
                    IntentSenderRequest request = (IntentSenderRequest) input;
                    try {
                        startIntentSenderForResult(request.getIntentSender(), requestCode, request.getFillInIntent(),
                                request.getFlagsMask(), request.getFlagsValues(), 0);
                    } catch (IntentSender.SendIntentException e) {
                        // Here a failed IntentSender is answered at once with RESULT_CANCELED and
                        // null data; AndroidX posts the cancel with an intent carrying the
                        // exception.
                        entry.deliver(RESULT_CANCELED, null);
                    }
                } else {
                    startActivityForResult(contract.createIntent(ComponentActivity.this, input), requestCode);
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = requestCode - FIRST_REQUEST_CODE;
        if (index >= 0 && index < registered.size()) registered.get(index).deliver(resultCode, data);
        else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() { onBackPressedDispatcher.onBackPressed(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.setCurrentState(Lifecycle.State.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.setCurrentState(Lifecycle.State.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
    }

    @Override
    protected void onPause() {
        lifecycle.setCurrentState(Lifecycle.State.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.setCurrentState(Lifecycle.State.CREATED);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.setCurrentState(Lifecycle.State.DESTROYED);
        super.onDestroy();
    }
}
