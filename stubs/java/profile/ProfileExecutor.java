// Stand-in for AndroidX ProfileInstaller's merged executor lambdas (profile.ProfileExecutor): kind 0
// runs each task on the calling thread.
package profile;

import java.util.concurrent.Executor;

public final class ProfileExecutor implements Executor {
    private final int kind;

    public ProfileExecutor(int kind) { this.kind = kind; }

    @Override
    public void execute(Runnable command) { command.run(); }
}
