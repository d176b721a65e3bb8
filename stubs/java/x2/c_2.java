// Stand-in for Google DataTransport's TransportBackend (obfuscated x2.c_2): a() decorates an event.
package x2;

import z2.i_2;

public interface c_2 {
    i_2 a(i_2 event);
}
