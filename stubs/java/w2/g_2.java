// Stand-in for Google DataTransport's TransportScheduleCallback (obfuscated w2.g_2).
package w2;

public interface g_2 {
    void c(Exception error);
}
