/**
 * Interface for listening to sound player state changes.
 * Implementations of this interface can receive notifications when a {@link SoundPlayer} changes state.
 */
public interface PlayerStateListener {
  /**
   * Called when the player state changes.
   *
   * @param player The SoundPlayer whose state changed
   * @param state  The new state of the player
   */
  public void onPlayerStateChanged(SoundPlayer player, int state);
}
