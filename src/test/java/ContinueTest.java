/*
 * Loses a life on the second level, saves from the pause menu, then checks that a new game starts
 * at level 0 while the continue row restores the saved level, lives and score.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest extends GameDriver
{
    @Test
    public void continueStartsTheSavedLevelWithTheSavedLivesAndScore() throws Exception
    {
        startInEnglish();
        play(12, 14);
        walkFirstLevel();
        press(SELECT);
        tick(5);
        // Tile 3 right of the hero's start kills him on the next step, leaving 2 lives.
        TileMap.tileMap[32 + 2] = 3;
        step(RIGHT, 1);
        tick(12);
        int score = GameData.score;
        assertEquals(2, GameData.lives);

        pause();
        choose(25);
        choose(26);
        assertEquals(-2133983215, room().id);
        choose(27);
        tick(5);
        assertEquals(MAIN_ROOM, room().id);

        play(12, 14);
        assertEquals(0, GameData.level);
        quitToMenu();

        play(12, 15);
        assertEquals(3, state());
        assertEquals(1, GameData.level);
        assertEquals(2, GameData.lives);
        assertEquals(score, GameData.score);
        // The restored level starts fresh, with the full timer of 150 and keyCount 3.
        assertEquals(150, timer());
        assertEquals(3, player().keyCount);
    }
}
