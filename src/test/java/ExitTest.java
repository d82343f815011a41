/*
 * Checks the exit row. Row 22 returns to the main menu, while row 21 sets state 5 and clears the
 * engine. About 70 frames later the state is 0, the canvas thread is gone and another MIDlet is
 * current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameDriver
{
    @Test
    public void exitAsksFirstThenShowsItsScreenAndEndsTheMidlet() throws Exception
    {
        startInEnglish();
        choose(11);
        assertEquals(-2133983224, room().id);
        choose(22);
        assertEquals(MAIN_ROOM, room().id);

        choose(11);
        choose(21);
        assertEquals(5, state());
        assertNull(TileWorld.engine);
        tick(60);
        assertEquals(5, state());
        tick(10);
        assertEquals(0, state());
        assertNull(get(TileWorld.gameCanvas, "thread"));
        assertTrue(MIDletBridge.getCurrentMIDlet() != game);
    }
}
