/*
 * Opens help and checks its list: text lines first, then 31 tile rows carrying codes such as 0 for
 * Floor and 48 for Thin wall, with -1 on text lines. Holding DOWN or UP scrolls the cursor, and
 * the frames of the two arrow sprites change with the cursor's place.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest extends GameDriver
{
    /**
     * Reads the frame of the engine's arrow sprite field by name. In these checks, frame 6 marks
     * the arrow whose end of the list is reached.
     */
    static int arrow(String panel)
    {
        return ((AnimatedSprite) get(TileWorld.engine, panel)).frame;
    }

    @Test
    public void helpListsTheTextThenTheTilesAndScrollsWithArrowsWhileMoreLiesThatWay() throws Exception
    {
        startInEnglish();
        choose(9);
        assertEquals(852361221, room().id);
        // The last 31 items are the tile rows, so lines is the count of text lines before them.
        int lines = MenuList.items.length - 31;
        assertEquals(GameData.getString(36).substring(0, 10), MenuList.items[0].substring(0, 10));
        assertEquals("Floor", MenuList.items[lines]);
        assertEquals(0, MenuList.itemCodes[lines]);
        assertEquals("Thin wall", MenuList.items[lines + 30]);
        assertEquals(48, MenuList.itemCodes[lines + 30]);
        assertEquals(-1, MenuList.itemCodes[0]);

        assertEquals(6, arrow("upArrow"));
        assertEquals(5, arrow("downArrow"));
        TileWorld.gameCanvas.keyPressed(DOWN);
        // DOWN is held for as many frames as there are items, which is enough to reach the
        // cursor's stop at items.length - 5.
        tick(MenuList.items.length);
        TileWorld.gameCanvas.keyReleased(DOWN);
        tick(1);
        assertEquals(MenuList.items.length - 5, ((Integer) get(TileWorld.engine, "cursorIndex")).intValue());
        assertEquals(4, arrow("upArrow"));
        assertEquals(6, arrow("downArrow"));
        TileWorld.gameCanvas.keyPressed(UP);
        // Three frames of UP move the cursor back three rows, one per frame, to items.length - 8.
        tick(3);
        TileWorld.gameCanvas.keyReleased(UP);
        tick(1);
        assertEquals(MenuList.items.length - 8, ((Integer) get(TileWorld.engine, "cursorIndex")).intValue());
        assertEquals(5, arrow("downArrow"));

        press(SOFT_RIGHT);
        tick(4);
        assertEquals(MAIN_ROOM, room().id);
    }
}
