import javax.microedition.media.MediaException;

/**
 * Numbered slots of sound effects, each played by its own {@link SoundPlayer}.
 */
public class SoundEffectBank {

    /** Players by slot; a slot whose sound could not be read stays null */
    private SoundPlayer[] players = new SoundPlayer[0];

    /** Whether play makes any sound */
    public boolean enabled;

    /**
     * Switches the sound on or off.
     *
     * @param enabled True plays sounds, false keeps quiet
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Sets how many slots the bank has.
     *
     * @param count Number of slots
     */
    public final void setVoiceCount(int count) {
        players = new SoundPlayer[count];
    }

    /**
     * Loads a sound resource into a slot.
     *
     * @param slot     Slot number
     * @param resource Resource name of the sound
     */
    public final void loadSound(int slot, String resource) {
        byte[] data = ResourceLoader.readResource(resource);
        if (data != null) {
            players[slot] = new SoundPlayer(data, 1);
        }
    }

    /**
     * Prefetches a slot's player so that it starts without delay.
     *
     * @param slot Slot number
     */
    public final void prepare(int slot) {
        if (players[slot] != null && players[slot].player != null) {
            try {
                players[slot].player.prefetch();
            } catch (MediaException e) {
                System.out.println(e.toString());
            }
        }
    }

    /**
     * Plays a slot's sound once from its start, when sound is on.
     *
     * @param slot Slot number
     */
    public final void play(int slot) {
        if (enabled && players[slot] != null) {
            players[slot].restart(1);
        }
    }

    /**
     * Stops every sound that is playing.
     */
    public final void stopAll() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].stop();
            }
        }
    }
}
