/**
 * A {@link Runnable} implementation that performs no operation when executed.
 */
public class NoOpRunnable implements Runnable {

    /**
     * Empty implementation of the run method that performs no operation.
     */
    public final void run() {
    }
}
