// Stand-in for Google DataTransport's EventInternal (obfuscated z2.i_2).
package z2;

public class i_2 {
}
