/*
 * Opens the high-score room and checks that the three stored rows start at 1000 on level 1. It
 * then ranks new scores with addScore and reloads them as a next start would.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest extends GameDriver
{
    @Test
    public void highScoresShowTheStoredRowsAndARankedScoreIsKeptForTheNextStart() throws Exception
    {
        startInEnglish();
        choose(10);
        choose(19);
        assertEquals(1657667591, room().id);
        assertEquals(28, room().keys[0]);
        for (int i = 0; i < 3; i++)
        {
            assertEquals(1000, GameData.getHighScore(i));
            assertEquals(1, GameData.getHighScoreLevel(i));
        }

        // addScore returns the rank taken, or -1 when the score beats no row. So 1000, equal to
        // the last row, is dropped, 3000 goes first and 2000 second, pushing the old rows down.
        assertEquals(-1, GameData.addScore(1000, 2));
        assertEquals(0, GameData.addScore(3000, 5));
        assertEquals(1, GameData.addScore(2000, 3));

        // The next start reads the rows back from the record store
        GameData.addScore(0, 0);
        GameData.loadHighScores();
        assertEquals(3000, GameData.getHighScore(0));
        assertEquals(5, GameData.getHighScoreLevel(0));
        assertEquals(2000, GameData.getHighScore(1));
        assertEquals(3, GameData.getHighScoreLevel(1));
        assertEquals(1000, GameData.getHighScore(2));
        // The right soft key closes the room, back to the one it was chosen from.
        press(SOFT_RIGHT);
        tick(4);
        assertEquals(-2133983230, room().id);
    }
}
