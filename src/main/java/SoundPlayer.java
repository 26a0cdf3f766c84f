import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Class that represents and controls one individual sound entity, which can be a tone or sound file.
 */
public class SoundPlayer implements PlayerListener {

    /**
     * Player that is currently active.
     */
    public static Player activePlayer;

    /**
     * The media player instance.
     */
    public Player player;

    /**
     * The sound data as a byte array.
     */
    public byte[] soundData = null;

    /**
     * Current state of the player.
     * 0=started, 1=stopped, 3=closed
     */
    public int playerState = 3;

    /**
     * Number of times to loop the sound; -1 loops indefinitely.
     */
    public int loopCount = 1;
    /**
     * Tone-related fields.
     */
    public int toneNote;
    public int toneDuration;

    /**
     * Optional listener for state changes.
     */
    public PlayerStateListener stateListener;

    /**
     * Constructor that creates a sound player with the given sound data.
     *
     * @param data     The sound data as a byte array
     * @param loopType The looping type for the sound
     */
    public SoundPlayer(byte[] data, int loopType) {
        /*
         * Note frequencies for tone generation.
         * The first element of each pair is the frequency in Hz, and the second is the MIDI note number.
         */
        int[][] tonearr =
                {
                        {28, 21},
                        {31, 23},
                        {33, 24},
                        {37, 26},
                        {41, 28},
                        {44, 29},
                        {49, 31},
                        {55, 33},
                        {62, 35},
                        {65, 36},
                        {73, 38},
                        {82, 40},
                        {87, 41},
                        {98, 43},
                        {110, 45},
                        {123, 47},
                        {131, 48},
                        {147, 50},
                        {165, 52},
                        {175, 53},
                        {196, 55},
                        {220, 57},
                        {247, 59},
                        {262, 60},
                        {294, 62},
                        {330, 64},
                        {349, 65},
                        {392, 67},
                        {440, 69},
                        {494, 71},
                        {523, 72},
                        {587, 74},
                        {659, 76},
                        {698, 77},
                        {784, 79},
                        {880, 81},
                        {988, 83},
                        {1047, 84},
                        {1175, 86},
                        {1319, 88},
                        {1397, 89},
                        {1568, 91},
                        {1760, 93},
                        {1976, 95},
                        {2093, 96},
                        {2349, 98},
                        {2637, 100},
                        {2793, 101},
                        {3136, 103},
                        {3520, 105},
                        {3951, 107},
                        {4186, 108},
                };
        // A zero tone note makes play use the media player rather than Manager.playTone.
        toneNote = 0;
        loadData(data, loopType);
    }

    /**
     * Creates a new Player with the current sound data.
     */
    private final void createPlayer() {
        // Failures are only printed. If creation throws, player stays null, and play tries to
        // create it again.
        try {
            String mimeType = ResourceLoader.detectMimeType(soundData);
            ByteArrayInputStream bais = new ByteArrayInputStream(soundData);
            player = Manager.createPlayer(bais, mimeType);
            player.addPlayerListener(this);
            player.realize();
            // Starts at one play; play sets the real count from loopCount.
            player.setLoopCount(1);
            bais.close();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Loads sound data into the player.
     *
     * @param data     The sound data as a byte array
     * @param loopType The looping type for the sound: the number of plays, 0 loops indefinitely
     * @throws IllegalArgumentException Declared but not thrown here
     */
    public final void loadData(byte[] data, int loopType) throws IllegalArgumentException {
        soundData = data;
        loopCount = loopType == 0 ? -1 : loopType;
        // The player is built right away, so play's null check only matters after a failed
        // creation.
        this.createPlayer();
        playerState = 1;
    }

    /**
     * Restarts playback from the beginning with the specified loop count.
     *
     * @param loops Number of times to loop (0 loops indefinitely)
     * @throws IllegalArgumentException Declared but not thrown here
     */
    public final synchronized void restart(int loops) throws IllegalArgumentException {
        try {
            // Rewinds only when not already at the start, so a fresh player is left untouched.
            if (player != null && player.getMediaTime() != 0L) {
                player.setMediaTime(0L);
            }
        } catch (MediaException me) {
            System.out.println(me.toString());
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        // 0 becomes -1, which Player.setLoopCount takes as loop forever; restart(3), for example,
        // plays three times.
        loopCount = loops == 0 ? -1 : loops;

        play();
    }

    /**
     * Plays the sound based on its current state.
     * Handles both tone playback and media playback.
     */
    public final synchronized void play() {
        try {
            if (toneNote != 0) {
                // Volume 100 is the highest value playTone accepts.
                Manager.playTone(toneNote, toneDuration, 100);
            }
            else {
                //create player on first play
                if (player == null) {
                    createPlayer();
                }

                //close out the previously loaded player if it's not this one
                if (activePlayer != null && activePlayer != player) {
                    // The previously active player is stopped and deallocated unless already
                    // closed, before this one is prefetched.
                    if (activePlayer.getState() != Player.CLOSED) {
                        activePlayer.stop();
                        activePlayer.deallocate();
                    }

                    player.prefetch();
                }

                //set the loop count unless the player is already started
                if (player.getState() != Player.STARTED && player.getState() != Player.CLOSED) {
                    player.setLoopCount(loopCount);
                }

                if (player.getState() != Player.CLOSED) {
                    player.start();
                }

                // activePlayer is static, so only the most recent player across all instances is
                // tracked.
                activePlayer = player;
                playerState = 0;
            }
        } catch (MediaException me) {
            System.out.println(me.toString());
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Stops sound playback.
     */
    public final synchronized void stop() {
        try {
            // Closed players are left alone, and playerState changes only when stop is actually
            // called.
            if (toneNote == 0 && player != null && player.getState() != Player.CLOSED) {
                player.stop();
                playerState = 1;
            }

            //don't do anything with tones
        } catch (MediaException me) {
            System.out.println(me.toString());
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Releases the player resources.
     */
    public final void release() {
        try {
            if (toneNote == 0 && player != null && player.getState() != Player.CLOSED) {
                player.stop();
            }
        } catch (MediaException me) {
            System.out.println(me.toString());
        }

        try {
            // With a null player this throws NullPointerException, which is caught, so playerState
            // still ends at 3.
            player.deallocate();
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        playerState = 3;
    }

    /**
     * Handles player state updates from the PlayerListener.
     *
     * @param player The Player that sent the event
     * @param event  The event type
     * @param eventData Additional event data
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        // Events other than these four leave playerState unchanged but still notify the listener
        // with the current value.
        if (event == PlayerListener.STARTED) {
            playerState = 0;
        } else if (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA) {
            playerState = 1;
        }
        else if (event == PlayerListener.CLOSED) {
            playerState = 3;
        }

        if (stateListener != null) {
            stateListener.onPlayerStateChanged(this, playerState);
        }

    }
}
