import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class InterruptionTest extends GameDriver
{
    @Test
    public void pausingTheMidletInPlayBringsUpThePauseMenuWithSoundOff() throws Exception
    {
        startInEnglish();
        play(12, 14);
        step(RIGHT, 1);

        // As MicroEmulator's window does when it is iconified, then brought back; its own calls
        // to the canvas come on its event thread
        MIDletBridge.getMIDletAccess(game).pauseApp();
        // The sleep lets the event thread's calls land. Pausing opens the pause menu and turns
        // sound off.
        Thread.sleep(500);
        assertTrue(GameView.paused);
        assertFalse(SoundManager.soundEnabled);
        assertEquals(4, state());
        assertEquals(-1865547767, room().id);

        // Starting again keeps the pause menu and sound off. Only resume returns to play, with the
        // hero still at column 2.
        MIDletBridge.getMIDletAccess(game).startApp();
        Thread.sleep(500);
        tick(12);
        assertEquals(4, state());
        assertEquals(-1865547767, room().id);
        assertFalse(SoundManager.soundEnabled);
        choose(23);
        tick(3);
        assertEquals(3, state());
        assertEquals(2, player().posX / 16);
    }
}
