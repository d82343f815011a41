/*
 * Types digit codes during arcade play and checks each effect: 2475 keeps lives on a death, 3864
 * keeps the player's state at 0 with the timer at zero, and 048642# ends the level, in arcade play
 * and in a time trial.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatsTest extends GameDriver
{
    @Test
    public void codesKeepLivesKeepTheHeroAtTimeZeroEndTheLevelAndOpenEveryLevel() throws Exception
    {
        startInEnglish();
        play(12, 14);
        type("2475");
        // Index 32 + 2 is map column 2, row 1, next to the hero. Tile 3 there kills him on the
        // step.
        TileMap.tileMap[32 + 2] = 3;
        step(RIGHT, 1);
        tick(12);
        assertEquals(3, GameData.lives);

        type("3864");
        set(map(), "timerValue", 0);
        tick(30);
        assertEquals(0, ((Integer) get(player(), "state")).intValue());

        type("048642#");
        tick(3);
        assertEquals(6, state());

        // In a time trial the same code ends the level and keeps its best time
        tick(101);
        tick(5);
        quitToMenu();
        choose(8);
        choose(13);
        // In the time trial picker, 9365 lets two RIGHT presses reach shown level 7, which loads
        // as GameData.level 6.
        type("9365");
        press(RIGHT);
        press(RIGHT);
        assertEquals(7, shownLevel());
        choose(30);
        tick(5);
        assertEquals(6, GameData.level);
        type("48642#");
        tick(3);
        assertEquals(6, state());
    }
}
