/*
 * Starts a new arcade game, walks the first level to its exit and checks the level-complete text's
 * bonus sums, then that a key loads the next level. Along the walk, keyCount falls from 4 to 0 as
 * items are taken.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArcadeTest extends GameDriver
{
    @Test
    public void newGamePlaysTheFirstLevelToItsExitAndScoresIt() throws Exception
    {
        startInEnglish();
        play(12, 14);
        assertEquals(3, state());
        assertEquals(4, TileMap.state);
        assertEquals(0, GameData.level);
        assertEquals(3, GameData.lives);
        assertEquals(0, GameData.score);
        assertEquals(4, player().keyCount);
        // The first level starts with a timer of 60 and keyCount 4.
        assertEquals(60, timer());

        step(RIGHT, 4);
        assertEquals(2, player().keyCount);
        step(DOWN, 1);
        step(LEFT, 4);
        step(DOWN, 1);
        step(RIGHT, 3);
        assertEquals(0, player().keyCount);
        step(DOWN, 2);
        // The extra frames let the last step finish, so the state can switch to 6.
        tick(3);

        assertEquals(6, state());
        int left = timer();
        String status = GameData.texts[68];
        assertTrue(status, status.startsWith("Level complete!"));
        // The time bonus is ten per timer unit left: with 40 left it is 400, and adding the 500
        // level bonus gives a total of 900. That total is also the score, since the score started
        // at 0.
        assertTrue(status, status.contains("Time bonus = " + left * 10));
        assertTrue(status, status.contains("Level bonus = 500"));
        assertTrue(status, status.contains("Total = " + (left * 10 + 500)));
        assertTrue(status, status.contains("Score = " + (left * 10 + 500)));

        press(SELECT);
        tick(5);
        assertEquals(1, GameData.level);
        assertEquals(3, state());
        assertEquals(4, TileMap.state);
        // Once the next level loads, keyCount is reset to its collectablesNeeded.
        assertEquals(GameData.collectablesNeeded, player().keyCount);
    }
}
