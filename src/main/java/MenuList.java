/*
 * One menu page: parallel arrays of keys, values and extras filled by add, a cursor, and a link to
 * the previous page. The cursor moves in half-steps, so the entry index is cursor >> 1. link
 * derives from capacity the vertical alignment that drawValue uses, and wrapText and build turn
 * game strings into lines in static buffers shared by all pages, build using wrapText's line count
 * to assemble the help list.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuList
{
    public int id;

    public MenuList previous;

    /**
     * Entry limit set by the constructor, later overwritten with the wrapped line count by
     * wrapText and with 6 by build.
     */
    public int capacity;

    public int cursor;

    public int count;

    public int align;

    int[] keys;
    int[] values;
    int[] extras;
    
    /**
     * Shared scratch buffer of at most 16 lines; each wrapText call overwrites it.
     */
    static String[] lines = new String[16];
    
    public static String[] items;
	public static int[] itemCodes;
	
	/**
	 * Must keep 31 codes, one for each string build adds after the wrapped text.
	 */
	private static final
	int[] helpTiles =
	{
        0, 1, 2, 34, 21, 22, 14, 3, 10, 11, 4, 12, 13, 60, 61, 62,
        63, 40, 35, 37, 38, 43, 39, 42, 31, 41, 46, 33, 45, 32, 48
    };
    
    MenuList(int id, int size)
    {
        this.id = id;
        previous = null;
        capacity = size;
		cursor = 0;
		count = 0;
        keys = new int[capacity];
        values = new int[capacity];
        extras = new int[capacity];
    }
	
    public void add(int action, int value, int alt)
    {
        // Adds past capacity are silently dropped.
        if (count >= capacity) return;
        this.keys[count] = action;
        values[count] = value;
        extras[count] = alt;
		count++;
    }
	
    // -637534206 marks an empty entry
    public int currentValue()
    {
        // Two cursor steps per entry, so cursor 5 reads entry 2; a stored 0 counts as empty.
        if (cursor >> 1 >= capacity) return -637534206;
        if (0 == values[cursor >> 1]) return -637534206;
        return values[cursor >> 1];
    }
	
    public int currentExtra()
    {
        return extras[cursor >> 1];
    }
	
    /**
     * Takes an entry index directly, not a cursor.
     */
    public int valueAt(int offset)
    {
        if (offset >= values.length) return -637534206;
        if (0 == values[offset]) return -637534206;
        return values[offset];
    }
	
    public void link(MenuList other)
    {
		// align is 4 for one or two entries, 3 for three or four, 1 for six and 2 otherwise;
		// drawValue places its line at 16*align+4, so align 3 gives y 52.
		align = 2;
        switch (capacity)
		{
            case  1:
            case  2:
				align = 4;
				break;
            case  3:
            case  4:
				align = 3;
				break;
            case  6:
				align = 1;
				break;
        }
        
        previous = other;
    }
	
	public void drawValue(Graphics g, Font f, int num)
	{
        boolean allowed_prev = (num > 1);
        // The next arrow appears while num is below the best level reached, or below the total
        // level count once the third sequence in GameView has been entered.
        boolean allowed_next = (num < (GameView.cheat3Entered ?
                GameData.levelCount : GameData.bestLevel));
        int y, x;
        y = 16 * align + 4;
        x = 92;
        
        int w = 112;
        
        g.setFont(f);
        g.setClip(x, y, w, 16);
        g.setColor(0x00000000);
        g.drawString(""+num, x+14-(f.stringWidth(""+num)>>1), y, 0);
        
        g.setColor(0x00252AE9);
        if (allowed_prev)
		{
            g.drawChar('<', x + 0, y, 0);
        }
        if (allowed_next)
		{
            g.drawChar('>', x + 25, y, 0);
        }
	}
	
    public void drawRow(Graphics g, Font f, int row, int action, int value)
    {
        // Rows start three lines down, row 0 at y 52 and row 1 at 68; the value is right-aligned
        // to x 108.
        int y = 16 * (row + 3) + 4;
        int x = 20;
        
        int w = 112;
        
        g.setFont(f);
        g.setClip(0, y, w, 16);
        g.setColor(0x00000000);
        g.drawString(""+row, x, y, 0);
		
        g.setColor(0x00AABED7);
        g.drawString(""+action, x + 14, y, 0);
        g.setColor(0x00000000);
        g.drawString(""+value, 108-f.stringWidth(""+value), y, 0);
    }
	
    /**
     * Greedy wrap of the string named by keys[0]: each pass keeps the last space whose prefix is
     * under 108 pixels wide, a newline ends the line at once, and the text end counts as a space.
     * The break character is dropped. If no break fits, as with a first word wider than 108, the
     * whole rest becomes one line.
     */
    public void wrapText(Font font)
    {
        String text = GameData.getString(keys[0]);
        int rowCount = 0;
        while (text.length() > 0 && rowCount < 16)
        {
            int i = 0;
            int j = 0;
            while (j <= text.length())
            {
                char tmp = (j >= text.length()) ? ' ' : text.charAt(j);
                if (tmp == '\n')
                {
                    i = j;
                    j = text.length();
                }
                else
                {
					if (tmp == ' ' && j > 0)
					{
						if (font.substringWidth(text,0,j) < 108)
						{
							i = j;
						}
						else break;
					}
                }
                j++;
            }
            if (i == 0) i = text.length();
            lines[rowCount]=text.substring(0,i);
            lines[rowCount] = lines[rowCount].trim();
            rowCount++;
            if (i<text.length())
            {
                text = text.substring(i+1,text.length());
                text = text.trim();
            } else text = "";
        }
		
        // capacity now holds the line count, which build relies on.
        capacity = rowCount;
		
        link(previous);
    }
	
    public void build(Font font)
    {
		// keys[0] is 36 only while wrapping, then set to 9.
		keys[0] = 36;
        wrapText(font);
		keys[0] = 9;
		
        MenuList.items = new String[capacity + 31];
        MenuList.itemCodes = new int[capacity + 31];
		
        for (int i = 0; i < capacity; i += 1)
        {
            MenuList.items[i] = lines[i];
            // Wrapped text lines get code -1; the 31 entries after them take strings 37 to 67 and
            // their codes from helpTiles.
            MenuList.itemCodes[i]=-1;
        }
        
        for (int j = 0; j < 31; j++)
        {
            MenuList.items[j + capacity] = GameData.getString(j + 37);
            MenuList.itemCodes[j + capacity]=helpTiles[j];
        }
        
        // The page shows six rows, so link sets align to 1.
        capacity = 6;
        link(previous);
	}
}
