/*
 * Checks that each death costs one life and returns the hero to the last gem taken. It also checks
 * that a timer of zero kills and resets the timer to 150, and that losing the last life ends the
 * game with the score ranked at level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LivesTest extends GameDriver
{
    @Test
    public void eachDeathCostsALifeAndTheLastEndsTheGameWithARankedScore() throws Exception
    {
        startInEnglish();
        play(12, 14);
        walkFirstLevel();
        press(SELECT);
        tick(5);
        int score = GameData.score;
        assertTrue(score > 1000);

        // Second level: key, door, then the gem at (5, 1) sets the place to come back to
        step(RIGHT, 4);
        assertEquals(2, player().keyCount);
        // The hero stands at (5,1) after four steps, so tile 3 at (4,1) kills him on the step
        // back.
        TileMap.tileMap[32 + 4] = 3;
        step(LEFT, 1);
        tick(12);
        assertEquals(2, GameData.lives);
        assertEquals(5 * 16, player().posX);
        assertEquals(16, player().posY);

        set(map(), "timerValue", 0);
        tick(12);
        assertEquals(1, GameData.lives);
        // The life lost to the timer restarts the level timer at 150.
        assertEquals(150, timer());

        TileMap.tileMap[32 + 6] = 3;
        TileMap.tileMap[32 + 7] = 0;
        step(RIGHT, 1);
        tick(12);
        // No score was gained on the second level, so the ranked score equals the one after the
        // first.
        assertGameEndsRanked("Game over", score, 1);
    }
}
