// Stand-in for a Firebase merged failure listener (obfuscated com.google.firebase.storage.i_2):
// kind 1 fails a TaskCompletionSource.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.TaskCompletionSource;

public class i_2 implements OnFailureListener {
    public i_2(int kind, TaskCompletionSource<?> source) {}

    @Override
    public void onFailure(Exception error) {}
}
