/*
 * Holds the game's shared static state and loads its resources: localised strings from text.bin,
 * level maps with their pair and trap tables from the packed level file "m", images one per call,
 * and saved settings and records. Every saved value goes through readRecords and writeRecords.
 * These keep each named group as a block framed by its id in one record store and pass values
 * through the shared records array, so each load or save method fills or reads that array right
 * around the call. init() must run after loadLevel has set levelCount, because it sizes the
 * best-times table from it. The item counters feed drawCounts, which draws eight icons in a column
 * and clears the dirty flag.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//
// Game resource manager
//

public class GameData
{
    //
    // Resources
    //
    
    static final String resourcePaths[] =
    {
        "/l.png",                   // title logo
        "/tiles.png",
        "/mb.png",
        "/a.png",
    };
    
    /**
     * Sized to resourcePaths by initResources and filled in order by loadNextImage; a slot whose
     * image failed to load stays null.
     */
    public static Image[] images;      // loaded images
    
    public static int language;                // id of language to use
    
    //
    // Level data
    //
    
    public static TileWalker[] blocks = new TileWalker[6];
    /**
     * Pair with tileOffsetX: both hold 64 pixel offsets into a sheet of 16-pixel cells, built once
     * by init().
     */
    public static int bonus;

    public static EnemySprite[] enemies = new EnemySprite[20];
    public static int enemyCount;
    public static ParticleBurst[] bursts = new ParticleBurst[2];
    public static int timer;
    public static Pacman[] actors = new Pacman[29];
    public static int actorCount;
    public static int[] tileOffsetX;     
    public static int[] tileOffsetY;     
    
    /**
     * Guards init() so that the offset tables, the records and the counters are built only once.
     */
    private static boolean initialized = false;
    
    //
    // Text data
    //
    
    public static String[] texts;
    
    //
    // Game states
    //
    
    public static int gameMode;                 // 0 arcade, 1 time trial
    
    /**
     * Level, lives and score are the values that loadArcSave and saveArcSave move to and from the
     * record store.
     */
    public static int level;
    public static int lives = 3;
    public static int score;
    
    /**
     * Set by loadLevel from the level file header, even when only the header is read.
     */
    public static int levelCount;               // total number of levels
    public static int bestLevel;                // best level reached by player
    
    //
    // Records
    //

    private static String[] records;

    /**
     * Three high-score slots, best first, each pairing a score with the level reached; bestTimes
     * has one entry per level, and 999 means no time recorded.
     */
    private static int[] highScoreValues = new int[3];
    private static int[] highScoreLevels = new int[3];
    private static int[] bestTimes;

    //
    // Tile pairs of the current level
    //

    public static byte pairCount;

    /**
     * Parallel arrays of length pairCount, filled by loadLevel from consecutive byte pairs of the
     * level record.
     */
    public static byte[] pairTiles;
    public static byte[] pairValues;

    public static int timeLimit;
    public static int collectablesNeeded;

    //
    // Trap links of the current level: each trap and the button that frees it
    //

    public static byte linkCount;

    /**
     * Parallel arrays of length linkCount; entry i pairs the button at (buttonCols[i],
     * buttonRows[i]) with the trap at (trapCols[i], trapRows[i]).
     */
    public static byte[] buttonCols;
    public static byte[] buttonRows;
    public static byte[] trapCols;
    public static byte[] trapRows;
    
    //
    // Counters for item pickups in a level
    //

    public static boolean dirty;

    /**
     * Eight item counters, indexed 0 to 7, which also select the icon frames drawn by drawCounts.
     */
    private static int[] counts;
    private static AnimatedSprite countSprite;
    
    //
    // Level loading flags
    //
    
    public static int loadingStage = 0;
    /**
     * Number of entries of resourcePaths processed so far, whether loaded or failed; drawLoading
     * turns it into the progress bar width.
     */
    public static int loadedImageCount = 0;
    
    //
    // Initialise
    //
    
    public static void init()
    {
        // The whole body runs once; later calls do nothing.
        if (!initialized)
        {
            // Create animation lookup tables
            tileOffsetX = new int[64];
            tileOffsetY = new int[64];
            for (int i = 0; i < 64; ++i)
            {
                // Frame i sits in row i & 7 and column i >> 3 of a grid of 16-pixel cells. For
                // example, i = 10 gives x 16 and y 32.
                tileOffsetY[i] = (i & 7) << 4;
                tileOffsetX[i] = (i >> 3) << 4;
            }
            
            // The last four entries use the column to the left
            tileOffsetX[60] -= 16;
            // For example, entry 60 has column 7 and x 112 before the shift and x 96 after it.
            tileOffsetX[61] -= 16;
            tileOffsetX[62] -= 16;
            tileOffsetX[63] -= 16;
            
            // Fetch record data
            loadBestLevel();
            // The record loads come before the bestTimes allocation, and levelCount must already
            // be set when that allocation runs.
            loadHighScores();
            
            bestTimes = new int[levelCount];
            loadBestTimes(bestTimes, levelCount);
            
	        // Items collected in a level
            counts = new int[8];
            resetCounts();
            
            // The icon image may not be ready yet. drawCounts passes TileMap.iconImage again
            // before each draw, and setImage only resets the sprite when it gets a different image
            // object.
            countSprite = new AnimatedSprite(TileMap.iconImage, 16);
            
            initialized = true;
        }
    }
    
    //
    // Get text item from localisation table
    //
    
    public static String getString(int id)
    {
        // Prevent out of range access
        if (id >= texts.length)
        {
            // An id past the table gives an empty string instead of an exception.
            return "";
        }
        
        // Special case for 'Sound: On/Off' string
        if (id == 17)
        {
            // The same id gives string 17 while sound is on and string 18 while it is off.
            id = SoundManager.soundEnabled ? 17 : 18;
        }
        
        return texts[id];
    }
    
    //
    // Load text for given language
    //
    
    public static void loadText(Class gameClass)
    {
        // Only three header bytes are used: byte 0 is the number of languages, and bytes 1 and 2
        // are the little-endian length of the whole file.
        byte[] header = new byte[12];
        InputStream input = null;
        
        try
        {
            input = gameClass.getResourceAsStream("text.bin");
            DataInputStream dis = new DataInputStream(input);
            
            if (null == dis)
            {
                return;
            }

            dis.read(header, 0, 3);
            
            // Read length
            short length = readShort(header, 1);
            // The buffer covers the whole file, and the payload is read in at offset 3, so every
            // offset below is a file offset. The first three bytes of data stay zero.
            byte[] data = new byte[length];
            
            // Read payload
            dis.readFully(data, 3, length - 3);
            
            //
            // Parse data
            //
            
            int n;
            
            // Read index for this language
            
            int language = GameData.language;
	        if (language == 0 || language > header[0])
            {
                // Language 0 means no choice has been saved; ids above the count in header byte 0
                // fall back to the first language too.
                language = 1;               // Fall back to the first language
            }
            // Block offsets form a table of two-byte entries starting at offset 3, one per
            // language from 1 upward; language 2 reads its offset at 5.
            int blockId = (language << 1) + 1;
            n = readShort(data, blockId);

            // Read number of strings
            short stringCount = readShort(data, n + 6);
            // Inside a language block the string count sits at offset 6 and the strings start at
            // offset 8.
            texts = new String[stringCount];
            
            // Read strings
            int strAddr = n + 8;                    // start of block, plus header
            n = 0;
            
            // Parsing stops at the string count or at the end of the buffer; entries not reached
            // stay null.
            while (strAddr < length && n < stringCount)
            {
                // Read length
                int len = data[strAddr++] & 255;
                if (len >= 128)
                {
                    // A first byte with the top bit set adds a second byte: 0x81 0x02 gives (1 <<
                    // 8) + 2 = 258 bytes.
                    len = ((len & 127) << 8) + (data[strAddr++] & 255);
                }
                
                // Create string
                texts[n++] = new String(data, strAddr, len);
                strAddr += len;
            }
        }
        catch (Exception err)
        {
            // A read or parse error is printed and swallowed, so texts may be left null or partly
            // filled.
            System.out.println(err.toString());
        }
        finally
        {
            try
            {
                if (null != input)
                {
                    input.close();
                }
            }
            catch (Exception err)
            {
            }
        }
    }
    
    //
    // Score parsing
    //
    
    private static int parseIntOrDefault(String str, int def)
    {
        // Empty stored values (see readRecords) make Integer.valueOf throw, so they also produce
        // the default.
        int n;
        
        if (null == str)
        {
            n = def;
        }
        else
        {
            try
            {
                n = Integer.valueOf(str);
            }
            catch (NumberFormatException err)
            {
                n = def;
            }
        }
        
        return n;
    }
    
    //
    // Save/load arcade state
    //
    
    public static void loadArcSave()
    {
        // Load arcade state values from record store
        readRecords(3, "ArcSave");

        // Parse loaded values
        level = parseIntOrDefault(records[0], 0);
        // With no save yet, the arcade state comes back as level 0, 3 lives and score 0.
        lives = parseIntOrDefault(records[1], 3);
        score = parseIntOrDefault(records[2], 0);
    }

    public static void saveArcSave()
    {
        // Write arcade state to record store
        records = new String[3];
        records[0] = level + "";
        records[1] = lives + "";
        records[2] = score + "";

        writeRecords(3, "ArcSave");
    }

    //
    // Read/save best level
    // 
    
    public static void loadBestLevel()
    {
        // Load best level reached
        readRecords(1, "BestLevel");

        // A missing or lower stored value is raised to 5.
        bestLevel = parseIntOrDefault(records[0], 5);
        
        if (bestLevel < 5)
        {
            bestLevel = 5;
        }
    }

    public static void saveBestLevel()
    {
        // Write best level reached
        records = new String[1];
        records[0] = "" + bestLevel;

        writeRecords(1, "BestLevel");
    }

    //
    // Read/write high scores
    //
    
    public static void loadHighScores()
    {
        // Load high scores
        readRecords(6, "HighScores");

        // Records are stored in pairs of score then level; empty slots default to a score of 1000
        // at level 1.
        int n = 0;
        for (int i = 0; i < 3; ++i)
        {
            highScoreValues[i] = parseIntOrDefault(records[n++], 1000);
            highScoreLevels[i] = parseIntOrDefault(records[n++], 1);
        }
    }

    public static void saveHighScores()
    {
        // Write high scores
        records = new String[6];

        int n = 0;
        for (int i = 0; i < 3; ++i)
        {
            records[n++] = "" + highScoreValues[i];
            records[n++] = "" + highScoreLevels[i];
        }

        writeRecords(6, "HighScores");
    }

    //
    // Read/save best times
    //
    
    public static void loadBestTimes(int[] output, int levelCount)
    {
        // Load best times
        readRecords(levelCount, "BestTimes");

        for (int i = 0; i < levelCount; ++i)
        {
            if (i < records.length)
            {
                // Levels with no stored time get 999, which any real time under 999 beats in
                // updateBestTime.
                output[i] = parseIntOrDefault(records[i], 999);
            }
            else
            {
                output[i] = 999;
            }
        }
    }

    public static void saveBestTimes(int[] bestTimes, int levels)
    {
        // Write best times
        records = new String[levels];

        for (int i = 0; i < levels; ++i)
        {
            records[i] = "" + bestTimes[i];
        }

        writeRecords(levels, "BestTimes");
    }

    //
    // Read/write sound options
    //

    public static void loadSound()
    {
        readRecords(1, "Sound");

        // The stored "1" or "0" maps to on or off; an empty value parses to the default 1, so
        // sound starts on.
        if (0 < records.length)
        {
            // Parse option field
            SoundManager.soundEnabled = (0 != parseIntOrDefault(records[0], 1));
        }
        else
        {
            SoundManager.soundEnabled = true;
        }
    }

    public static void saveSound()
    {
        records = new String[1];
        if (SoundManager.soundEnabled)
        {
            records[0] = "1";
        }
        else
        {
            records[0] = "0";
        }
        writeRecords(1, "Sound");
    }
    
    //
    // Read/write language option
    //
    
    public static void loadLanguage()
    {
        readRecords(1, "Language");
        
        if (0 < records.length)
        {
            // Parse option field
            language = parseIntOrDefault(records[0], 0);

            // With no language saved yet, the menu opens on the language room
            if (0 == language)
            {
                BoardScreen.startRoomId = -1865547758;
            }
        }
        else
        {
            language = 1;
        }
    }
    
    public static void saveLanguage()
    {
        records = new String[1];
        records[0] = "" + language;
        writeRecords(1, "Language");
    }
    
    //
    // Read values from record store
    //
    
    public static void readRecords(int numRecords, String id)
    {
        // The whole store is read into memory and closed before the search, so this method writes
        // nothing.
        SaveStore saveStore = new SaveStore("Tile World");
        saveStore.openStore();

        // Read all records
        String[] allRecords = saveStore.readAllRecords();
        saveStore.closeStore();

        // Find this record type
        int recordIndex;

        // Finds the first record equal to id; the group's values are the numRecords records after
        // it. The closing id is not checked here.
        for (recordIndex = 0; recordIndex < allRecords.length && !allRecords[recordIndex].equals(id); ++recordIndex)
        {
        }

        // Copy all records, filling unused ones
        records = new String[numRecords];
        // Values past the end of the store, or a group that is absent, become empty strings, which
        // parseIntOrDefault turns into defaults.
        if (recordIndex < allRecords.length)
        {
            for (int r = 0; r < numRecords; ++r)
            {
                if ((recordIndex + r + 1) < allRecords.length)
                {
                    records[r] = allRecords[recordIndex + r + 1];
                }
                else
                {
                    records[r] = "";
                }
            }
        }
        else
        {
            for (int r = 0; r < numRecords; ++r)
            {
                records[r] = "";
            }
        }
    }

    //
    // Write values to record store
    //
    
    public static void writeRecords(int numRecords, String id)
    {
        // A group is stored as its id, its values, then the id again. For example, BestLevel takes
        // three records: "BestLevel", "7", "BestLevel".
        SaveStore saveStore = new SaveStore("Tile World");
        saveStore.openStore();

        // Read existing records
        String[] allRecords = saveStore.readAllRecords();

        // Locate record of this type
        int recordIndex;

        for (recordIndex = 0; recordIndex < allRecords.length && !allRecords[recordIndex].equals(id); ++recordIndex)
        {
        }

        int next = recordIndex + numRecords + 1;             // must hold the closing id, else the block is treated as missing
        if (recordIndex < allRecords.length)
        {
            if (next < allRecords.length)
            {
                // An opening id without the matching closing id at the expected position is
                // treated as no block, and the group is written afresh.
                if (!allRecords[next].equals(id))
                {
                    recordIndex = allRecords.length;    // not found
                }
            }
            else
            {
                recordIndex = allRecords.length;        // not found
            }
        }

        // Records are replaced in memory, and then the store is deleted and every record is
        // written back in order, so the positions of all blocks are kept.
        if (recordIndex < allRecords.length)
        {
            // Found record, so, replace it
            for (int r = 0; r < numRecords; ++r)
            {
                if ((recordIndex + r + 1) < allRecords.length)
                {
                    allRecords[recordIndex + r + 1] = records[r];
                }
            }

            // Write all records back to the store
            saveStore.closeStore();
            saveStore.deleteStore();

            saveStore.openStore();
            for (int r = 0; r < allRecords.length; ++r)
            {
                saveStore.writeRecord(allRecords[r]);
            }
        }
        else
        {
            // Didn't find record, so, write it afresh
            saveStore.writeRecord(id);
            for (int r = 0; r < numRecords; ++r)
            {
                saveStore.writeRecord(records[r]);
            }
            // The closing id lets a later writeRecords confirm that the block holds exactly
            // numRecords values.
            saveStore.writeRecord(id);
        }

        // Both branches leave the store open until here.
        saveStore.closeStore();
    }

    //
    // High scores
    //

    public static int getHighScoreLevel(int index)
    {
        // Valid indexes are 0 to 2, best first; any index of 3 or more gives 0.
        if (index < 3)
        {
            return highScoreLevels[index];
        }
        return 0;
    }

    public static int getHighScore(int index)
    {
        if (index < 3)
        {
            return highScoreValues[index];
        }
        return 0;
    }

    private static int findScoreSlot(int score)
    {
        // Picks the first slot whose score is strictly lower. With 5000, 3000 and 1000 stored, a
        // new 3000 gets slot 2, and a new 1000 gets no slot (-1).
        int slot = -1;
        for (int i = 0; i < 3 && slot < 0; ++i)
        {
            if (highScoreValues[i] < score)
            {
                slot = i;
                break;
            }
        }

        return slot;
    }

    private static void insertScore(int slot, int score, int levelReached)
    {
        // Shifts the lower entries down one place from the bottom up; the old third entry is
        // dropped.
        for (int i = 2; i > slot; --i)
        {
            highScoreValues[i] = highScoreValues[i - 1];
            highScoreLevels[i] = highScoreLevels[i - 1];
        }

        // Record score
        highScoreValues[slot] = score;
        highScoreLevels[slot] = levelReached;

        // Save to record store
        saveHighScores();
    }

    // Returns index into best scores
    public static int addScore(int score, int levelReached)
    {
        // Returns -1 when the score doesn't beat any stored score, and nothing is saved in that
        // case.
        int slot = findScoreSlot(score);
        if (slot >= 0)
        {
            insertScore(slot, score, levelReached);
        }
        return slot;
    }

    //
    // Update best times
    //

    public static void updateBestTime(int time, int levelNumber)
    {
        // Best time
        if (time < bestTimes[levelNumber])
        {
            // Update (and write out)
            bestTimes[levelNumber] = time;
            // A lower time counts as better, and the whole best-times table is rewritten to the
            // store.
            saveBestTimes(bestTimes, levelCount);
        }
    }

    //
    // Read level details from data stream
    //
    
    public static boolean loadLevel(int levelNumber, boolean levelData, Class gameClass)
    {
        // Read header
        byte[] header = new byte[8];

        try
        {
            // The level file starts with its 2-byte total size, then the level count at offset 2,
            // then a table of 2-byte level offsets.
            InputStream input = gameClass.getResourceAsStream("m");
            DataInputStream stream = new DataInputStream(input);

            if (null == stream)
            {
                return false;
            }

            try
            {
                // Read one or more levels at start of file
                stream.read(header, 0, 2);
                short size = readShort(header, 0);
                // As in loadText, data covers the whole file and is read in at offset 2, so
                // offsets in the file index data directly.
                byte[] data = new byte[size];

                if (null == data)
                {
                    return false;
                }

                stream.readFully(data, 2, size - 2);
                
                // Get level 'count'
                levelCount = readShort(data, 2);
                // levelCount is already updated when this returns false, so a header-only call
                // still yields the count.
                if (levelNumber >= levelCount)
                {
                    return false;
                }
                
                // Read this level data?
                if (levelData)
                {
                    // Level n's record offset sits at 4 + 2n; for example, level 3 reads its
                    // offset at 10.
                    int index = (levelNumber << 1) + 4;
                    index = readShort(data, index);

                    timeLimit = readShort(data, index);
                    collectablesNeeded = readShort(data, index + 2);

                    // A level record holds the time limit and collectables needed, a 2-byte map
                    // length at +4, and the map data at +6.
                    index += 6;

                    // Map tile data
                    decodeMap(data, index);

                    // Skip map data
                    index += readShort(data, index - 2);

                    // Tile pairs
                    pairCount = data[index++];

                    // After the map come the pair count and that many (tile, value) byte pairs,
                    // then the link count and four bytes per link.
                    pairTiles = new byte[pairCount];
                    pairValues = new byte[pairCount];
                    for (int i = 0; i < pairCount; ++i)
                    {
                        pairTiles[i] = data[index++];
                        pairValues[i] = data[index++];
                    }

                    // Trap links
                    linkCount = data[index++];
                    
                    buttonCols = new byte[linkCount];
                    buttonRows = new byte[linkCount];
                    trapCols = new byte[linkCount];
                    trapRows = new byte[linkCount];
                    
                    for (int i = 0; i < linkCount; ++i)
                    {
                        buttonCols[i] = data[index++];
                        buttonRows[i] = data[index++];
                        trapCols[i] = data[index++];
                        trapRows[i] = data[index++];
                    }
                }

                // True means the level exists; with levelData false only levelCount has changed.
                return true;
            }
            catch (Exception exc)
            {
            }
            finally
            {
                // Closing in finally also covers the early returns inside this try; exceptions
                // from the inner block are swallowed and give false.
                stream.close();
            }

            return false;
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }

        return false;
    }
    
    private static short readShort(byte[] data, int index)
    {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234. The result is cast to short, so values
        // above 32767 come out negative.
        return (short)((data[index] & 255) + ((data[index + 1] & 255) << 8));
    }

    /**
     * Run-length decoding into the 32 x 32 TileMap.tileMap. A byte below 192 is one tile. A byte
     * from 192 to 254 repeats the next byte (n & 63) + 2 times, so 0xC3 0x05 places tile 5 five
     * times. 255 followed by a count byte c below 255 repeats the byte after it c + 64 times. 255
     * 255 is followed by a little-endian 16-bit count and then the tile.
     */
    private static void decodeMap(byte[] data, int index)
    {
        int dataIndex = index;
        int mapIndex = 0;
            
        while (mapIndex < 32 * 32)
        {
            int n = data[dataIndex++] & 255;
            // long run?
            if (n == 255)
            {
                n = data[dataIndex++] & 255;
                // place long run
                if (n == 255)
                {
                    n = (data[dataIndex++] & 255) | ((data[dataIndex++] & 255) << 8);
                    int value = data[dataIndex++] & 255;
                    while (n-- > 0)
                    {
                        TileMap.tileMap[mapIndex++] = (byte)value;
                    }
                }
                // place short run
                else
                {
                    int value = data[dataIndex++] & 255;
                    n = (n & 255) + 64;
                    
                    while (n-- > 0)
                    {
                        TileMap.tileMap[mapIndex++] = (byte)value;
                    }
                }
            }
            // place medium run
            else if (n >= 192)
            {
                int value = data[dataIndex++] & 255;
                n = (n & 63) + 2;
                
                while (n-- > 0)
                {
                    TileMap.tileMap[mapIndex++] = (byte)value;
                }
            }
            // place single tile
            else
            {
                TileMap.tileMap[mapIndex++] = (byte)n;
            }
        }
    }
    
    //
    // Item counting
    //
    
    public static void incrementCount(int num)
    {
        // Indexes of 8 or more are ignored; any change marks the counters dirty for redrawing.
        if (num < 8)
        {
            ++counts[num];
            dirty = true;
        }
    }
    
    public static void decrementCount(int num)
    {
        if (num < 8)
        {
            // A counter never drops below zero, and a decrement that changes nothing leaves dirty
            // unchanged.
            if (counts[num] > 0)
            {
                --counts[num];
                dirty = true;
            }
        }
    }
    
    public static void resetCounts()
    {
        for (int i = 0; i < 8; ++i)
        {
            counts[i] = 0;
        }
        
        dirty = true;
    }
    
    public static void clearCounts()
    {
        // Only counters 4 to 7 are cleared; counters 0 to 3 keep their values, unlike resetCounts.
        counts[7] = counts[6] = counts[5] = counts[4] = 0;
        dirty = true;
    }
    
    public static boolean hasCount(int num)
    {
        if (num < 8)
        {
            // Returns false for indexes of 8 or more.
            return counts[num] > 0;
        }
        
        return false;
    }
    
    public static void drawCounts(Graphics g)
    {
        // Clearing dirty here tells callers that the counters on screen are now current.
        dirty = false;
        
        // Setup sprite
        countSprite.setImage(TileMap.iconImage, 16);
        
        // Icons are stacked 13 pixels apart from y = 6 at x = 115, so the eighth icon is at y =
        // 97.
        int yPos = 6;
        
        for (int i = 0; i < 8; ++i)
        {
            countSprite.frame = i;
            drawCount(g, yPos, counts[i]);
            yPos += 13;
        }
    }
    
    private static void drawCount(Graphics g, int yPos, int num)
    {
        // setPosition also makes the sprite visible, because it has an image.
        countSprite.setPosition(115, yPos);
        
        if (num > 0)
        {
            // Frames 0 to 7 show each item empty, and frames 8 to 15 show it held; a count of 3 in
            // slot 2 draws frame 10.
            countSprite.frame += 8;
        }
        countSprite.drawClipped(g);
    }
    
    //
    // Resource loading
    //
    
    public static void initResources(Class appClass)
    {
        // Allocating the array before loading starts lets drawLoading check images[0] safely on
        // every frame.
        images = new Image[resourcePaths.length];
        
        // Language and strings load only on the first call, so later calls keep the current texts.
        if (null == texts)
        {
            // Load language settings
            loadLanguage();
            
            // Load localised strings for given language
            loadText(appClass);
        }
        
        // A value above zero makes drawLoading start drawing.
        ++loadingStage;
    }
    
    public static void drawLoading(Graphics g)
    {
        if (loadingStage <= 0)
        {
            return;
        }
        
        // Clear screen
        g.setColor(0xc9, 0xe4, 0xed);
        g.fillRect(0, 0, TileWorld.screenWidth, TileWorld.screenHeight);
        
        // Draw loading text
        g.setColor(0);
        g.setFont(BoardScreen.font);
        
        // Centres string 72 horizontally and draws it 26 pixels above the bottom edge.
        int x = (TileWorld.screenWidth - BoardScreen.font.stringWidth(GameData.getString(72))) >> 1;
        g.drawString(GameData.getString(72), x, TileWorld.screenHeight - 26, 0);
        
        if (null != images[0])
        {
            // Draw logo bitmap if we've got it loaded already
            g.drawImage(images[0], (2 + 14), 2, Graphics.TOP|Graphics.LEFT);
        }

        // Draw version
        g.drawString(TileWorld.appVersion, 74 + 14, 48, 0);
        
        //
        // Draw loading progress
        //
        int progress = TileWorld.screenWidth * (loadedImageCount * 100) / resourcePaths.length / 100;
        // Progress is loaded / total of the screen width; with width 128 and 2 of 4 images loaded
        // it is 128 * 200 / 4 / 100 = 64. The green part of the bar colour grows with the bar.
        g.setColor(220, (progress + 25) & 0xff, 0);
        g.fillRect(0, TileWorld.screenHeight - 6, progress, 6);
    }
    
    public static int loadNextImage()
    {
        // Returns 1 once every path has been tried, and 0 after each attempt, so callers load one
        // image per call.
        if (loadedImageCount >= resourcePaths.length)
        {
            return 1;
        }
        
        // Load next image
        try
        {
            images[loadedImageCount] = Image.createImage(resourcePaths[loadedImageCount]);
        }
        catch (Exception err)
        {
            // A failure shows an alert and leaves the slot null. The counter below still advances,
            // so loading goes on with the next image.
            TileWorld.showAlert("Error - " + resourcePaths[loadedImageCount]);
        }
        
        ++loadedImageCount;
        return 0;
    }
}
