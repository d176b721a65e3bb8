// Stand-in for a Google DataTransport merged lambda (obfuscated b7.i_2); kind 3 is the critical
// section that persists a scheduled event. This host keeps no transport event store.
package b7;

public class i_2 implements Runnable {
    public i_2(Object scheduler, Object transportContext, Object event, int kind) {}

    @Override
    public void run() {}
}
