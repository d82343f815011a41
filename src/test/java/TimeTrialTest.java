/*
 * Plays one time trial end to end through the game driver: menu choices reach the level picker,
 * whose shown level stays at 5 on RIGHT and falls to 1 after five LEFT presses. It then starts
 * level 0 with the timer at 0, checks that a bonus tile cuts the time, and walks the level to its
 * end. Both a finished level and a game over must lead back to the same level-choice room.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeTrialTest extends GameDriver
{
    static final int PICKER_ROOM = -2133983217, CHOOSE_LEVEL_ROOM = -2133983229;

    @Test
    public void pickerStartsALevelWhoseTimeCountsUpAndWhoseEndsLeadBackToIt() throws Exception
    {
        startInEnglish();
        choose(8);
        choose(13);
        assertEquals(PICKER_ROOM, room().id);
        assertEquals(5, shownLevel());
        press(RIGHT);
        assertEquals(5, shownLevel());
        for (int i = 0; i < 5; i++)
        {
            press(LEFT);
        }
        assertEquals(1, shownLevel());
        choose(30);
        tick(5);
        assertEquals(3, state());
        assertEquals(0, GameData.level);
        assertEquals(0, timer());

        // A bonus tile is dropped on open floor; it takes 10 off the time
        int bonus = 0;
        // Finds the first flat index holding tile 32; row is index / 32, column is index % 32.
        while (TileMap.tileMap[bonus] != 32)
        {
            bonus++;
        }
        // Sleeping over a second makes the timer count at least 1 by the check below.
        Thread.sleep(1100);
        tick(2);
        assertTrue(timer() >= 1);
        set(map(), "timerValue", 50);
        int start = player().posX;
        // Puts the player one 16-pixel cell left of the bonus, so one step RIGHT lands on it;
        // index 70 gives x 80, y 32.
        player().setPosition((bonus % 32 - 1) * 16, bonus / 32 * 16);
        step(RIGHT, 1);
        // 50 minus the bonus's 10.
        assertEquals(40, timer());
        player().setPosition(start, 16);
        tick(2);

        // A drop whose search starts at the last cell stays inside the map
        TileMap.tileMap[1023] = 0;
        for (int i = 0; i < 3; i++)
        {
            set(map(), "spawnCooldown", 0);
            // Holds each tick until the clock modulo 1024 is 1023, the last map index cleared
            // above.
            while (System.currentTimeMillis() % 1024 != 1023)
            {
                Thread.yield();
            }
            tick(1);
        }

        walkFirstLevel();
        assertEquals(7, state());
        assertTrue(GameData.texts[68], GameData.texts[68].startsWith("Level complete!\nTime = "));
        press(SELECT);
        tick(12);
        assertEquals(2, state());
        assertEquals(CHOOSE_LEVEL_ROOM, room().id);

        // Game over in a time trial comes back to the same room
        choose(16);
        assertEquals(PICKER_ROOM, room().id);
        choose(30);
        tick(5);
        for (int lives = 3; lives > 0; lives--)
        {
            // Refilled before each step, since the loop expects each pass to cost one of three
            // lives.
            TileMap.tileMap[32 + 2] = 3;
            step(RIGHT, 1);
            tick(12);
        }
        assertEquals(7, state());
        assertTrue(GameData.texts[68], GameData.texts[68].startsWith("Game over"));
        tick(101);
        tick(12);
        assertEquals(CHOOSE_LEVEL_ROOM, room().id);
    }
}
