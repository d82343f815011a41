import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game through its own start in MicroEmulator's headless launcher, then stops the
 * game thread and runs its loop (update, then paint) a frame at a time, so tests step it exactly.
 * Keys go in through the game canvas with the codes MicroEmulator sends.
 */
public class GameDriver
{
    /**
     * Negative codes, so they never clash with the character codes that type sends for digits and
     * '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static final int MAIN_ROOM = -2133983232, LANGUAGE_ROOM = -1865547758;

    static TileWorld game;
    static Graphics screen;

    static void start() throws Exception
    {
        // The launcher reads target/tileworld.jad, so the build must have written it first.
        Headless.main(new String[] {"--quiet", "--usesystemclassloader", "--propertiesjad", "target/tileworld.jad", "TileWorld"});
        // Polls every 20 ms for up to 30 s until the engine exists and the loop is in state 2, the
        // menu.
        long end = System.currentTimeMillis() + 30000;
        while (TileWorld.engine == null || state() != 2)
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("the game did not reach its menu");
            }
            Thread.sleep(20);
        }
        // With the game thread stopped, only tick moves the game. The sleep lets a frame already
        // running finish.
        TileWorld.gameCanvas.stop();
        Thread.sleep(200);
        game = (TileWorld) MIDletBridge.getCurrentMIDlet();
        // An off-screen 128 by 128 image for paint to draw on.
        screen = Image.createImage(128, 128).getGraphics();
        // Twelve frames let the first room settle before the first key.
        tick(12);
    }

    /** Starts the game, and picks English in the language room that a first start opens. */
    static void startInEnglish() throws Exception
    {
        start();
        choose(75);
    }

    /** Play, then the mode's row (arcade or time trial), then the row that starts the level. */
    static void play(int mode, int start)
    {
        choose(8);
        choose(mode);
        choose(start);
        tick(5);
    }

    /** The right soft key in play, then the frames in which the pause menu takes no keys. */
    static void pause()
    {
        press(SOFT_RIGHT);
        tick(10);
    }

    /** From play: the pause menu's quit, then quit without saving, back to the main menu. */
    static void quitToMenu()
    {
        pause();
        choose(25);
        choose(25);
        tick(5);
    }

    /** The level that the time trial's picker shows. */
    static int shownLevel()
    {
        // Only the low byte holds the level, so the mask keeps the result in 0 to 255.
        return ((Integer) get(TileWorld.engine, "pickedLevel")).intValue() & 0xff;
    }

    /** The end of a game: its text and score, the score ranked first, then a key back to the menu. */
    static void assertGameEndsRanked(String heading, int score, int level)
    {
        assertEquals(7, state());
        String text = GameData.texts[68];
        assertTrue(text, text.startsWith(heading));
        assertTrue(text, text.contains("Score = " + score));
        assertEquals(score, GameData.getHighScore(0));
        assertEquals(level, GameData.getHighScoreLevel(0));

        press(SELECT);
        tick(12);
        assertEquals(2, state());
        assertEquals(MAIN_ROOM, room().id);
    }

    /** Walks the first level from its start through its gems and gate to the exit. */
    static void walkFirstLevel()
    {
        step(RIGHT, 4);
        step(DOWN, 1);
        step(LEFT, 4);
        step(DOWN, 1);
        step(RIGHT, 3);
        step(DOWN, 2);
        tick(3);
    }

    static void tick(int frames)
    {
        for (int i = 0; i < frames; i++)
        {
            game.update();
            game.paint(screen);
        }
    }

    static void press(int key)
    {
        TileWorld.gameCanvas.keyPressed(key);
        tick(1);
        TileWorld.gameCanvas.keyReleased(key);
        // The key is held one frame, then four more frames pass, so the room has taken it before
        // the next press.
        tick(4);
    }

    /** Moves the cursor of the current room to the row showing the string, and selects it. */
    static void choose(int text)
    {
        // Throws ArrayIndexOutOfBoundsException if no row of the room shows the text.
        MenuList room = room();
        int row = 0;
        while (room.keys[row] != text)
        {
            row++;
        }
        // cursor holds twice the row, so one DOWN moves it from 0 to 2. Shifting right by one
        // gives the row.
        while ((room.cursor >> 1) > row)
        {
            press(UP);
        }
        while ((room.cursor >> 1) < row)
        {
            press(DOWN);
        }
        press(SELECT);
        // Twelve frames after SELECT let the next room open.
        tick(12);
    }

    static void type(String keys)
    {
        for (int i = 0; i < keys.length(); i++)
        {
            press(keys.charAt(i));
        }
    }

    /** One step of the player: the key is held for one frame, then the step runs out. */
    static void step(int key, int count)
    {
        for (int i = 0; i < count; i++)
        {
            TileWorld.gameCanvas.keyPressed(key);
            tick(1);
            TileWorld.gameCanvas.keyReleased(key);
            // Ends once the hero has stood still on a tile boundary for two frames in a row, or
            // after 60 frames. State 6 counts as moving.
            for (int n = 0, still = 0; n < 60 && still < 2; n++)
            {
                tick(1);
                boolean moving = player().animTimer != 0 || player().posX % 16 != 0 || player().posY % 16 != 0
                        || ((Integer) get(player(), "state")).intValue() == 6;
                still = moving ? 0 : still + 1;
            }
        }
    }

    /** Steps along a path such as "R4 D1": a direction and a count of steps; stops when the level ends. */
    static void walk(String path)
    {
        for (String leg : path.split(" "))
        {
            // U, D, L and R give -1 to -4, the same as UP, DOWN, LEFT and RIGHT. Any other letter
            // gives 0.
            int key = -1 - "UDLR".indexOf(leg.charAt(0));
            // Stops as soon as TileMap.state leaves 4, so no step is taken after the exit.
            for (int i = Integer.parseInt(leg.substring(1)); i > 0 && TileMap.state == 4; i--)
            {
                step(key, 1);
            }
        }
    }

    static int state()
    {
        return ((Integer) get(TileWorld.class, "state")).intValue();
    }

    static MenuList room()
    {
        return (MenuList) get(TileWorld.engine, "currentRoom");
    }

    static TileMap map()
    {
        return (TileMap) get(TileWorld.class, "gameScreen");
    }

    static Player player()
    {
        return (Player) get(map(), "player");
    }

    static int timer()
    {
        return ((Integer) get(map(), "timerValue")).intValue();
    }

    static int cell(int col, int row)
    {
        return map().getTile(col, row);
    }

    /** A field the game keeps to itself: owner is the object, or the class for a static. */
    static Field field(Object owner, String name)
    {
        // Walks up through the superclasses, so inherited fields are found too. For a static field
        // the owner is the class, and get reads it with null.
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        for (; type != null; type = type.getSuperclass())
        {
            try
            {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new AssertionError("no field " + name);
    }

    static Object get(Object owner, String name)
    {
        try
        {
            return field(owner, name).get(owner instanceof Class ? null : owner);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, int value) throws Exception
    {
        // setInt only fits int fields.
        field(owner, name).setInt(owner instanceof Class ? null : owner, value);
    }
}
