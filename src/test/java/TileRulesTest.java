/*
 * Checks tile rules in play by overwriting the running first level with small boards and walking
 * the hero across them. One game serves the whole class, and each test resets lives and the timer
 * first. board puts the first board row at map row 1 and its first character at map column 1.
 * Tests then compare the hero's cell, lives, counts and cells against each rule.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tile rules, met in play: each case lays a small board over the running first level, with the
 * hero at P, and walks it.
 */
public class TileRulesTest extends GameDriver
{
    /**
     * A character's index in KEYS picks the tile at the same index of TILES. For example, 'K' at
     * index 9 gives tile 15 and '*' gives tile 2. A character missing from KEYS, with 'P' handled
     * separately, gives index -1 and throws.
     */
    static final String KEYS = " #*~^bdivKEX=t$xoO_p@&qQzZ";
    static final int[] TILES = {0, 1, 2, 3, 4, 10, 11, 12, 13, 15, 23, 21, 34, 33, 32, 42, 35, 37, 38, 39, 41, 43, 60, 61, 62, 63};

    /**
     * Runs once for the class, so every test shares one game, and boards replace the first level's
     * cells.
     */
    @BeforeClass
    public static void newGame() throws Exception
    {
        startInEnglish();
        play(12, 14);
    }

    @Before
    public void lives() throws Exception
    {
        GameData.lives = 3;
        set(map(), "timerValue", 60);
    }

    /**
     * The map is 32 cells wide, with cell (col, row) at row * 32 + col. Board row r and column c
     * land at (c + 1, r + 1), so tile 1 surrounds any board.
     */
    static void board(String... rows)
    {
        java.util.Arrays.fill(TileMap.tileMap, (byte) 1);
        // packedBytes, the six blocks, the counts and the link count are cleared too, so nothing
        // from the level or an earlier board remains.
        java.util.Arrays.fill(TileMap.packedBytes, 0);
        for (int i = 0; i < 6; i++)
        {
            GameData.blocks[i].reset();
        }
        GameData.resetCounts();
        GameData.linkCount = 0;
        // keyCount is rebuilt below, one for each '*' cell.
        player().keyCount = 0;
        for (int r = 0; r < rows.length; r++)
        {
            for (int c = 0; c < rows[r].length(); c++)
            {
                char ch = rows[r].charAt(c);
                if (ch == 'P')
                {
                    // The hero's position is in pixels, 16 per cell, so 'P' at board column 0 puts
                    // him at posX 16, map column 1. His cell is then laid as floor.
                    player().setPosition((c + 1) * 16, (r + 1) * 16);
                    player().reset();
                    ch = ' ';
                }
                int tile = TILES[KEYS.indexOf(ch)];
                TileMap.tileMap[(r + 1) * 32 + c + 1] = (byte) tile;
                if (tile == 2)
                {
                    player().keyCount++;
                }
            }
        }
        // Two frames run before the test walks, so the game has taken in the new cells.
        tick(2);
    }

    static void assertAt(int col, int row)
    {
        // Cells are compared in map coordinates, pixel position divided by 16.
        assertEquals("column", col, player().posX / 16);
        assertEquals("row", row, player().posY / 16);
    }

    static void assertDies(int key)
    {
        int lives = GameData.lives;
        step(key, 1);
        // The 12 frames after the step let the death be counted before lives are compared.
        tick(12);
        assertEquals(lives - 1, GameData.lives);
    }

    @Test
    public void keysOpenTheirDoorsTheGateWaitsForEveryGemAndTheThiefTakesBoots() throws Exception
    {
        // With no 'K' taken, 'E' stops the hero at (1,1).
        board("PE ");
        step(RIGHT, 1);
        assertAt(1, 1);

        // Taking 'K' sets count 0, and entering 'E' at (3,1) turns it to floor and clears that
        // count. The '*' then brings keyCount to 0, and the '=' at (5,1) lets him in and becomes
        // floor.
        board("PKE*= ");
        step(RIGHT, 1);
        assertTrue(GameData.hasCount(0));
        step(RIGHT, 1);
        assertAt(3, 1);
        assertFalse(GameData.hasCount(0));
        assertEquals(0, cell(3, 1));
        step(RIGHT, 1);
        assertEquals(0, player().keyCount);
        step(RIGHT, 1);
        assertAt(5, 1);
        assertEquals(0, cell(5, 1));

        // With a '*' still on the board, '=' keeps the hero at (1,1).
        board("P=*");
        step(RIGHT, 1);
        assertAt(1, 1);

        // Walking over 'K' and 'Q' onto 't' leaves count 0 set but count 4 not set.
        board("PKQt");
        step(RIGHT, 3);
        assertTrue(GameData.hasCount(0));
        assertFalse(GameData.hasCount(4));
    }

    @Test
    public void waterAndFireKillUnlessTheirBootsAreWorn() throws Exception
    {
        // Stepping onto '~' or onto '^' without boots costs a life.
        board("P~");
        assertDies(RIGHT);
        board("P^");
        assertDies(RIGHT);

        int lives = GameData.lives;
        // Walking over 'q' before '~' and 'Q' before '^' lets the hero cross both to (6,1) with no
        // life lost.
        board("Pq~Q^ ");
        step(RIGHT, 5);
        assertAt(6, 1);
        assertEquals(lives, GameData.lives);
    }

    @Test
    public void theBombKillsWhoeverEntersAndIsGone() throws Exception
    {
        board("Px ");
        assertDies(RIGHT);
        // After the death the 'x' cell is floor.
        assertEquals(0, cell(2, 1));
    }

    @Test
    public void blocksMoveAheadStopAtWallsAndFillWater() throws Exception
    {
        board("Pb  ");
        step(RIGHT, 1);
        // Pushing 'b' turns its cell to floor and makes blocks[0] active at column 3, with the
        // hero behind it at column 2.
        assertAt(2, 1);
        assertEquals(0, cell(2, 1));
        assertTrue(GameData.blocks[0].active);
        assertEquals(3, GameData.blocks[0].posX / 16);

        board("Pb");
        step(RIGHT, 1);
        // With tile 1 past the block the push fails, so the hero stays and the cell keeps tile 10.
        assertAt(1, 1);
        assertEquals(10, cell(2, 1));

        board("Pb~ ");
        step(RIGHT, 1);
        // The block pushed onto '~' turns that cell to tile 11. The hero then walks over it, it
        // becomes floor, and no life is lost.
        assertEquals(11, cell(3, 1));
        step(RIGHT, 2);
        assertEquals(0, cell(3, 1));
        assertEquals(3, GameData.lives);

        // A block that slides into water on its own leaves its cell free for the hero
        board("Pbi~  ");
        step(RIGHT, 1);
        tick(20);
        // The block slides across 'i' into '~' at (4,1), which becomes tile 11 until the hero
        // crosses it.
        assertEquals(11, cell(4, 1));
        step(RIGHT, 2);
        tick(20);
        assertEquals(0, cell(4, 1));
    }

    /**
     * Links one button at (3,2) to one trap at (4,1). The four arrays are indexed by link, and
     * linkCount says how many entries are used.
     */
    static void trapLink()
    {
        GameData.linkCount = 1;
        GameData.buttonCols = new byte[] {3};
        GameData.buttonRows = new byte[] {2};
        GameData.trapCols = new byte[] {4};
        GameData.trapRows = new byte[] {1};
    }

    @Test
    public void theTrapHoldsTheHeroUntilABlockStandsOnItsButton() throws Exception
    {
        board("P  & ", " bp  ");
        trapLink();
        step(RIGHT, 5);
        // With nothing on 'p', the '&' at (4,1) holds the hero, so five steps end there.
        assertAt(4, 1);

        board("P  & ", " bp  ");
        trapLink();
        // He moves down to (1,2) and pushes 'b' from (2,2) onto 'p' at (3,2). With the block on
        // the button, he goes back up and passes the trap to (5,1).
        step(DOWN, 1);
        step(RIGHT, 1);
        assertEquals(3, GameData.blocks[0].posX / 16);
        step(UP, 1);
        step(RIGHT, 3);
        assertAt(5, 1);
    }

    @Test
    public void theTeleportSendsTheHeroToTheOneBeforeIt() throws Exception
    {
        board("P@", "##", " @  ");
        // The hero enters the '@' at (2,1) and comes out on row 3, at or past column 2, beyond the
        // other '@'.
        step(RIGHT, 1);
        tick(8);
        assertEquals(3, player().posY / 16);
        assertTrue(player().posX >= 2 * 16);
    }

    @Test
    public void theToggleButtonSwapsToggleWallsAndFloors() throws Exception
    {
        board("PoO_");
        step(RIGHT, 1);
        // Stepping on 'o' swaps tiles 37 and 38. The hero can now enter (3,1), but the 37 at (4,1)
        // stops him.
        assertEquals(38, cell(3, 1));
        assertEquals(37, cell(4, 1));
        step(RIGHT, 1);
        assertAt(3, 1);
        step(RIGHT, 1);
        assertAt(3, 1);
    }

    @Test
    public void iceSlidesAndForceFloorsPushUnlessTheirBootsAreWorn() throws Exception
    {
        board("Piii  ");
        // From (2,1) the ice carries the hero on to the first floor cell, (5,1).
        step(RIGHT, 1);
        tick(20);
        assertAt(5, 1);

        board("Pziii ");
        // After 'z' at (2,1), the hero steps onto the ice at (3,1) and stays there.
        step(RIGHT, 2);
        tick(20);
        assertAt(3, 1);

        board("Pv ", "# #", "# #");
        // The 'v' cell moves the hero down the open column to row 2 or below, staying in column 2.
        step(RIGHT, 1);
        tick(20);
        assertEquals(2, player().col);
        assertTrue(player().posY >= 2 * 16);

        board("PZv ", "## #", "## #");
        step(RIGHT, 2);
        tick(20);
        // With 'Z' taken, the 'v' cell holds him at (3,1) and the next step reaches (4,1).
        assertAt(3, 1);
        step(RIGHT, 1);
        assertAt(4, 1);
    }

    @Test
    public void theBonusTakesTenOffTheTimer() throws Exception
    {
        board("P$ ");
        step(RIGHT, 1);
        tick(2);
        // '$' takes 10 off the timer of 60 set before each test, leaving 50, and its cell becomes
        // floor.
        assertEquals(50, timer());
        assertEquals(0, cell(2, 1));
    }
}
