// Stand-in for Firebase Storage's StorageReference: a path in the bucket; putFile copies the file
// there off the calling thread, with its metadata beside it.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public String getPath() { return "/" + path; }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(storage, path.isEmpty() ? child : path + "/" + child);
    }

    /**
     * Unlike Firebase, whose putFile returns an UploadTask that sends the bytes to the bucket,
     * this stub copies the file into a local folder on its own thread, writes only the content
     * type beside it, and resolves with the metadata it was given.
     */
    public Task<StorageMetadata> putFile(Uri uri, StorageMetadata metadata) {
        TaskCompletionSource<StorageMetadata> source = new TaskCompletionSource<>();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String uid = user == null ? null : user.getUid();
        Context context = FirebaseApp.getInstance().getApplicationContext();
        new Thread(() -> {
            if (!storage.mayWrite(uid, path)) {
                source.setException(new StorageException(StorageException.ERROR_NOT_AUTHORIZED, "User does not have permission to access " + getPath()));
                return;
            }
            File target = new File(storage.root(), path);
            try {
                target.getParentFile().mkdirs();
                try (InputStream input = context.getContentResolver().openInputStream(uri);
                     OutputStream output = new FileOutputStream(target)) {
                    if (input == null) throw new java.io.FileNotFoundException(uri.toString());
                    byte[] buffer = new byte[32 * 1024];
                    for (int count; (count = input.read(buffer)) >= 0; ) output.write(buffer, 0, count);
                }
                try (OutputStream output = new FileOutputStream(new File(target.getPath() + ".metadata"))) {
                    output.write(("contentType=" + metadata.getContentType() + "\n").getBytes(StandardCharsets.UTF_8));
                }
                source.setResult(metadata);
            } catch (Exception e) {
                target.delete();
                source.setException(new StorageException(StorageException.ERROR_UNKNOWN, e.toString()));
            }
        }, "storage-upload").start();
        return source.getTask();
    }
}
