// Stand-in for an obfuscated library suspend block (the refresh that RefreshController launches).
package sync;

public class RefreshBlock {
    public RefreshBlock(Object controller, Object continuation, int kind) {}
}
