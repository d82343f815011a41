/*
 * Pauses play and works through the pause menu's rows. Resume keeps the timer and keyCount,
 * restart resets the level, and row 17 switches sound off. Row 80 saves level, lives and score to
 * the arcade save, and quit asks before returning to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PauseMenuTest extends GameDriver
{
    static final int PAUSE_ROOM = -1865547767;

    @Test
    public void pauseMenuResumesRestartsTogglesSoundSavesAndQuits() throws Exception
    {
        startInEnglish();
        play(12, 14);
        step(RIGHT, 2);
        assertEquals(3, player().keyCount);
        int time = timer();

        pause();
        assertEquals(4, state());
        assertEquals(PAUSE_ROOM, room().id);
        // A real-time wait while paused, after which resume must give back the same timer value.
        Thread.sleep(1500);
        choose(23);
        tick(3);
        assertEquals(3, state());
        assertEquals(4, TileMap.state);
        assertEquals(time, timer());
        assertEquals(3, player().keyCount);

        pause();
        choose(24);
        tick(5);
        assertEquals(3, state());
        // Restart puts the hero back at (1,1) with keyCount 4, and restores the item at (3,1) that
        // the first two steps took.
        assertEquals(4, player().keyCount);
        assertEquals(16, player().posX);
        assertEquals(2, cell(3, 1));

        pause();
        choose(17);
        assertFalse(SoundManager.soundEnabled);
        assertEquals("Sound: off", GameData.getString(17));

        GameData.lives = 2;
        GameData.score = 1234;
        choose(80);
        assertEquals(-2133983213, room().id);
        assertEquals(27, room().keys[0]);
        // Lives is zeroed first, so loadArcSave must read the 2 back from the save.
        GameData.lives = 0;
        GameData.loadArcSave();
        assertEquals(0, GameData.level);
        assertEquals(2, GameData.lives);
        assertEquals(1234, GameData.score);
        choose(27);
        assertEquals(PAUSE_ROOM, room().id);

        choose(25);
        // Quit opens a room with rows 26, 25 and 22. Row 22 returns to the pause menu, and 25 then
        // quits without saving.
        assertEquals(-2133983219, room().id);
        assertEquals(26, room().keys[0]);
        assertEquals(25, room().keys[1]);
        assertEquals(22, room().keys[2]);
        choose(22);
        assertEquals(PAUSE_ROOM, room().id);
        choose(25);
        choose(25);
        tick(5);
        assertEquals(2, state());
        assertEquals(MAIN_ROOM, room().id);
    }
}
