/*
 * Thread whose run calls work once and logs any Throwable from it through Logger.log with the
 * thread's description. requestStop only sets a flag under the thread's own lock, which work has
 * to poll through isStopped.
 */
package unnamed;

public class StoppableThread extends Thread {

    private boolean stopped;

    protected void work() {
    }

    protected StoppableThread() {
    }

    protected final boolean isStopped() {
        synchronized (this) {
            return stopped;
        }
    }

    public final void requestStop() {
        synchronized (this) {
            if (!stopped) {
                stopped = true;
            }
        }
    }

    public final void run() {
        try {
            work();
        } catch (Throwable e) {
            Logger.log((byte) 2, 961698125, toString(), e);
        }
    }
}
