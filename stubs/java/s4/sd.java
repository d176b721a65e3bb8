// Stand-in for ML Kit's scanner log event (obfuscated s4.sd) around its details.
package s4;

public final class sd {
    public final v7.x_2 a;

    public sd(v7.x_2 details) { this.a = details; }
}
