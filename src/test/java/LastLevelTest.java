/*
 * Walks every level along fixed paths and checks that finishing the last, GameData.level 6, ends
 * the game with the score ranked first at level 7.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LastLevelTest extends GameDriver
{
    /**
     * Waits for state 6 after a level. A key then loads level index + 1 with TileMap.state 4, and
     * a failure message names the level that did not finish.
     */
    static void nextLevel(int index)
    {
        tick(3);
        assertEquals("level " + index + " done", 6, state());
        press(SELECT);
        tick(5);
        assertEquals(index + 1, GameData.level);
        assertEquals(4, TileMap.state);
    }

    @Test
    public void everyLevelCanBeFinishedAndTheLastEndsTheGameWithItsScoreRanked() throws Exception
    {
        startInEnglish();
        play(12, 14);
        walkFirstLevel();
        nextLevel(0);
        walk("R18 L1 D2 L16");
        nextLevel(1);
        walk("R6 R1 R1 D1 L13");
        nextLevel(2);
        walk("R21 D2 L19");
        nextLevel(3);
        walk("R2 D1 R8 R12");
        nextLevel(4);
        walk("R9 L4 D2 L1 U2 R10 D6 L2 D1 L6 R10 D2");
        nextLevel(5);
        // Entering level 6 has raised bestLevel to it.
        assertEquals(6, GameData.bestLevel);
        walk("D5 U3 R3 U1 D1 R10 U1 D1 R3 D3 L1");
        EnemySprite creature = GameData.enemies[0];
        // The hero follows the creature into its corridor as it turns back from the gravel
        while (creature.direction != 1 || creature.posX < 14 * 16)
        {
            tick(1);
        }
        // walk stops once the level ends, and the trailing frames let the exit finish before lives
        // are checked.
        walk("L7 D2");
        tick(3);
        assertEquals(3, GameData.lives);
        // The score is taken after the last level's bonuses and must appear unchanged on the end
        // screen and in the top row.
        int score = GameData.score;

        press(SELECT);
        tick(3);
        assertGameEndsRanked("Well done! You have finished every level.", score, 7);
    }
}
