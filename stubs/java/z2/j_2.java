// Stand-in for Google DataTransport's TransportContext (obfuscated z2.j_2): a is the backend name.
package z2;

public class j_2 {
    public final String a;

    public j_2(String backendName) { this.a = backendName; }
}
