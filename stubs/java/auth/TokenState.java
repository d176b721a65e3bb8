// Stand-in for an obfuscated library class: whether a token request was cancelled or completed.
package auth;

public class TokenState {
    public boolean cancelled;
    public boolean completed;
}
