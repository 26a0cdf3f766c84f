import java.util.TimerTask;

/**
 * A {@link TimerTask} implementation that performs no operation when executed.
 */
public class NoOpTimerTask extends TimerTask {

  /**
   * Empty implementation of the run method that performs no operation.
   */
  public final void run() {
  }

}
