/*
 * Starts without a saved language and checks the version, then English strings after row 75. It
 * checks that DOWN and UP move the cursor and that two submenus open and close with the right soft
 * key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameDriver
{
    @Test
    public void startsThroughLanguageIntoTheMainMenuWhoseRoomsOpenAndClose() throws Exception
    {
        start();
        assertEquals("1.0.0", TileWorld.appVersion);
        assertEquals(LANGUAGE_ROOM, room().id);
        choose(75);
        assertEquals(MAIN_ROOM, room().id);
        assertEquals("Play", GameData.getString(8));

        press(DOWN);
        // The cursor moves by 2 per row, which is why choose compares cursor >> 1 with the row
        // index.
        assertEquals(2, room().cursor);
        press(UP);
        assertEquals(0, room().cursor);

        choose(8);
        assertEquals(-2133983231, room().id);
        press(SOFT_RIGHT);
        tick(4);
        assertEquals(MAIN_ROOM, room().id);
        choose(10);
        assertEquals(-2133983230, room().id);
        press(SOFT_RIGHT);
        tick(4);
        assertEquals(MAIN_ROOM, room().id);
    }
}
