/*
 * Loads short sounds into a fixed table of twelve media players and plays one at a time. loadSound
 * hands out slots in call order and returns the slot index, play stops whatever getPlaying reports
 * and starts the requested slot, and releaseAll closes the slots handed out and resets the
 * counter. All state is static, but only the private constructor allocates the table, so
 * getInstance must run before any static method is used.
 */
package app.race;

import java.io.ByteArrayInputStream;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {

    private static final int MAX_PLAYERS = 12;
    /**
     * Level set on each player at load time; later changes reach only sounds loaded afterwards.
     */
    public static int volume;
    /**
     * Slot of the last started sound, or -1; cleared by stopSound and lazily by getPlaying.
     */
    private static int currentId;
    /**
     * Index of the last slot handed out; starts at -1 so the first load takes slot 0.
     */
    private static int loadedCount;
    public static int defaultVolume = 100;
    private static Player[] players;

    private static SoundManager instance;

    private SoundManager() {
        players = new Player[MAX_PLAYERS];
        currentId = -1;
        loadedCount = -1;
        volume = defaultVolume;
    }

    public static SoundManager getInstance() {
        if (instance == null)
            instance = new SoundManager();
        return instance;
    }

    public final void play(int index) {
        startPlayer(index);
    }

    private void startPlayer(int index) {
        if (index < 0 || index >= MAX_PLAYERS) {
            MemoryLog.logMemory("ERR playing SoundID " + index);
            return;
        }

        if (getPlaying() != -1) {
            stopSound(currentId);
        }

        boolean playing = false;
        int attempts = 0;

        // Tries start up to five times; if all five throw, no sound is current.
        while (!playing && attempts < 5) {

            try {
                players[index].start();
                currentId = index;
                playing = true;
            } catch (MediaException exception) {
                exception.printStackTrace();
                attempts++;
            }
        }

        return;
    }

    public static int getPlaying() {
        // Only a started player counts: a sound that has finished on its own is cleared here, so
        // callers see -1.
        if (currentId != -1 && players[currentId].getState() != Player.STARTED)
            currentId = -1;
        return currentId;
    }

    public static void stopSound(int index) {
        if (index < 0 || index >= MAX_PLAYERS) {
            MemoryLog.logMemory("ERR stoping SoundID " + index);
            return;
        }

        // Retries stop until it returns without an exception, then clears currentId whichever slot
        // was current.
        for (boolean stopped = false; !stopped;)
            try {
                players[index].stop();
                stopped = true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }

        currentId = -1;
        return;
    }

    public static int loadSound(String path) {

        // Counted before any check, so a null path, an unsupported extension or a failed load
        // still uses up a slot index: loading a.mid, null, then b.wav returns 0, -1 and 2.
        loadedCount++;

        if (path == null) {
            return -1;
        }

        if (loadedCount >= MAX_PLAYERS) {
            MemoryLog.logMemory("ERR: too many sounds loaded");
            return -1;
        }

        // Everything from the last dot, lower-cased, so "Hit.WAV" is accepted as .wav.
        String extension = path.substring(path.lastIndexOf('.')).toLowerCase();

        if (extension.equals(".wav") || extension.equals(".amr") ||
                extension.equals(".mid")) {

            byte sound[] = ResourceLoader.getInstance().loadResource(path);

            if (sound == null) {
                MemoryLog.logMemory("ERR: " + path + " not found");
                return -1;
            } else {
                Player player = null;
                try {
                    ByteArrayInputStream stream = new ByteArrayInputStream(
                            sound);

                    // MIDI is sent as "audio/midi" and WAV as "audio/x-wav"; AMR uses its
                    // extension, "audio/amr".
                    String format = extension.equals(".mid") ? "audio/midi"
                            : extension.equals(".wav") ? "audio/x-wav" : "audio/" + extension.substring(1);
                    player = javax.microedition.media.Manager
                            .createPlayer(stream, format);

                    if (player == null) {
                        MemoryLog.logMemory("ERR loading :" + path);
                    }

                    player.realize();
                    player.prefetch();

                    VolumeControl volume = (VolumeControl) player
                            .getControl("VolumeControl");
                    if (volume != null) {
                        volume.setLevel(SoundManager.volume);
                    }

                    // The slot equals the counter at entry, so the returned id is the index play
                    // expects.
                    players[loadedCount] = player;
                    return loadedCount;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    // A player that failed to realize, prefetch or take its slot is closed.
                    if (player != null) {
                        player.close();
                    }
                    return -1;
                }
            }
        } else {
            return -1;
        }
    }

    public final void releaseAll() {
        // Closes slots 0 through loadedCount inclusive, which covers every slot handed out since
        // the last reset; a refused load leaves loadedCount past the last slot.
        for (int i = 0; i <= loadedCount && i < MAX_PLAYERS; i++) {
            closePlayer(i);
        }

        // Resetting to -1 lets the next loadSound reuse slot 0.
        loadedCount = -1;
    }

    private static void closePlayer(int index) {
        if (players[index] != null) {
            players[index].close();
        }
    }
}
