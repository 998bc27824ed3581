/*
 * Checks SoundManager's slots and current-sound tracking, both directly and through RaceCanvas's
 * race loop, with a host started once for the class. SoundManager's state is static and shared by
 * every test, so each test calls releaseAll first to start from empty slots.
 */
package app.race;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Needs a sound device; on a machine without one, ALSA's null device serves (see .ci/run). */
public class SoundTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    /**
     * Reflection is needed because players is private and static, and get(null) reads the static
     * field. id is a slot number as returned by loadSound.
     */
    private static Player player(int id) throws Exception {
        Field field = SoundManager.class.getDeclaredField("players");
        field.setAccessible(true);
        return ((Player[]) field.get(null))[id];
    }

    @Test
    public void soundsLoadIntoSlotsInOrderAndTheTwelfthIsTheLast() {
        SoundManager.getInstance().releaseAll();
        assertEquals(0, SoundManager.loadSound("/title.mid"));
        assertEquals(1, SoundManager.loadSound("/tone.wav"));
        // Refused loads still use up a slot: after the failures for a non-sound resource and a
        // missing file, the next success lands in slot 4, not 2.
        assertEquals(-1, SoundManager.loadSound("/strings.txt"));
        assertEquals(-1, SoundManager.loadSound("/missing.wav"));
        // Slots 4 to 11 fill up, giving twelve slots (0 to 11), so both further loads are refused.
        for (int slot = 4; slot < 12; slot++) assertEquals(slot, SoundManager.loadSound("/crash.mid"));
        assertEquals(-1, SoundManager.loadSound("/crash.mid"));
        assertEquals(-1, SoundManager.loadSound("/crash.mid"));
        // Releasing frees every slot, however many loads were refused.
        SoundManager.getInstance().releaseAll();
        assertEquals(0, SoundManager.loadSound("/crash.mid"));
    }

    @Test
    public void playingOneSoundStopsTheOneBefore() throws Exception {
        SoundManager.getInstance().releaseAll();
        int title = SoundManager.loadSound("/title.mid"), finish = SoundManager.loadSound("/finish.mid");
        SoundManager.getInstance().play(title);
        assertEquals(title, SoundManager.getPlaying());
        SoundManager.getInstance().play(finish);
        assertEquals(finish, SoundManager.getPlaying());
        // The first Player must have left STARTED once the second one began.
        assertNotEquals(Player.STARTED, player(title).getState());
        SoundManager.stopSound(finish);
        assertEquals(-1, SoundManager.getPlaying());
    }

    @Test
    public void theRaceStartsItsSoundsAtTheStartACrashAndTheFinish() throws Exception {
        SoundManager.getInstance().releaseAll();
        RaceCanvas.load();
        RaceCanvas.startRace(0);
        while (RaceCanvas.phase == 1) RaceCanvas.raceTick();
        assertEquals(RaceCanvas.sounds[1], SoundManager.getPlaying());
        Model player = RaceCanvas.racers[0];
        while (player.segment != 1) RaceCanvas.raceTick();
        // Key mask 2 is held until the player's state reaches 5, the state the test pairs with the
        // crash sound sounds[3].
        RaceCanvas.keyMask = 2;
        while (player.state != 5) RaceCanvas.raceTick();
        RaceCanvas.keyMask = 0;
        assertEquals(RaceCanvas.sounds[3], SoundManager.getPlaying());
        while (RaceCanvas.phase == 2) RaceCanvas.raceTick();
        assertEquals(RaceCanvas.sounds[2], SoundManager.getPlaying());
    }

    @Test
    public void aSoundThatPlayedToItsEndPlaysAgain() throws Exception {
        SoundManager.getInstance().releaseAll();
        RaceCanvas.load();
        RaceCanvas.playSound(1);
        // Waits until nothing is playing, so the sound ran to its end rather than being stopped.
        Host.await(() -> SoundManager.getPlaying() == -1);
        RaceCanvas.playSound(1);
        assertEquals(RaceCanvas.sounds[1], SoundManager.getPlaying());
    }
}
