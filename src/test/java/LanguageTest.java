/*
 * Starts without a saved language and picks row 76. It checks that the strings switch to German
 * and language becomes 2, and that loadLanguage reads the choice back, making the main menu the
 * start room.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest extends GameDriver
{
    @Test
    public void aFirstStartAsksForTheLanguageAndTheChoiceHolds() throws Exception
    {
        start();
        assertEquals(LANGUAGE_ROOM, room().id);
        for (int i = 0; i < 5; i++)
        {
            assertEquals(75 + i, room().keys[i]);
        }
        choose(76);
        assertEquals(MAIN_ROOM, room().id);
        assertEquals(2, GameData.language);
        // String 8 is the Play row and 17 the sound row, both now read in the chosen language.
        assertEquals("Spielen", GameData.getString(8));
        choose(10);
        assertEquals("Ton: an", GameData.getString(17));

        // The next start reads the choice back and opens on the main menu
        GameData.language = 0;
        GameData.loadLanguage();
        assertEquals(2, GameData.language);
        assertEquals(MAIN_ROOM, BoardScreen.startRoomId);
    }
}
