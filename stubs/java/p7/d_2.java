// Stand-in for Firebase Installations (obfuscated p7.d_2): d() is getInstance, c() getId.
package p7;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class d_2 {
    private final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);

    public static d_2 d() { return FirebaseApp.getInstance().get(d_2.class, d_2::new); }

    public Task<String> c() { return Tasks.forResult(id); }
}
