/*
 * Opens the about room through two menu rows and checks that its page, the string key of its first
 * row, advances from 32 after 200 idle frames and then on each key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest extends GameDriver
{
    @Test
    public void aboutShowsItsFourPagesEachForATimeOrUntilAKey() throws Exception
    {
        startInEnglish();
        choose(10);
        choose(20);
        assertEquals(885915654, room().id);
        assertEquals(32, room().keys[0]);
        assertEquals("Tile World. Lead the", MenuList.lines[0].substring(0, 20));
        tick(200);
        assertEquals(33, room().keys[0]);
        press(SELECT);
        assertEquals(34, room().keys[0]);
        press(LEFT);
        assertEquals(35, room().keys[0]);
        press(SELECT);
        tick(4);
        // A key on the last page closes the room, and choosing row 20 again opens it back at page
        // 32.
        assertEquals(-2133983230, room().id);
        choose(20);
        assertEquals(32, room().keys[0]);
    }
}
