// Stand-in for an obfuscated library result callback.
package results;

public interface ResultCallback {
    void onResult(Object result);
}
