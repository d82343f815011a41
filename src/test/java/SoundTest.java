/*
 * Checks the sound row: each choice flips soundEnabled, the row's text and whether the music
 * plays. Leaving through the exit row then saves the setting, which loadSound reads back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest extends GameDriver
{
    static boolean musicPlays()
    {
        // Reads the playing flag inside SoundManager's music field by reflection.
        return ((Boolean) get(get(SoundManager.class, "music"), "playing")).booleanValue();
    }

    @Test
    public void theSoundRowSwitchesTheMusicAndTheChoiceIsSavedOnExit() throws Exception
    {
        startInEnglish();
        assertTrue(musicPlays());
        choose(10);
        assertEquals(17, room().keys[0]);
        assertEquals("Sound: on", GameData.getString(17));
        choose(17);
        assertFalse(SoundManager.soundEnabled);
        assertEquals("Sound: off", GameData.getString(17));
        assertFalse(musicPlays());
        choose(17);
        assertTrue(musicPlays());
        // A third choice leaves sound off, the value the exit must save.
        choose(17);

        press(SOFT_RIGHT);
        tick(4);
        choose(11);
        choose(21);
        // soundEnabled is set true first, so the false after loadSound comes from the save.
        SoundManager.soundEnabled = true;
        GameData.loadSound();
        assertFalse(SoundManager.soundEnabled);
    }
}
