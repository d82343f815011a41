/*
 * Runs the tick-driven menu screen. buildRooms unpacks the layout table into MenuList rooms. Each
 * update reads GameView.keyState, steps a small state machine over the current room and may call
 * runAction, which pushes or leaves rooms or sets result codes for the caller. refreshSlots turns
 * the current room and its cursor into the per-row slotFlags and slotLabels, and paint draws only
 * from those arrays and the sprites that layoutPanels places. The cursor moves in half-steps, so
 * the highlighted row is cursor >> 1, and reset needs the rooms already built because it looks up
 * the start room.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen: owns the menu tree and draws the current room (its slot
 * rows plus the menu panels).
 */
public class BoardScreen
{
    TileWorld game;

    /**
     * After reset, update returns 0 for this many ticks and ignores keys, so input is dropped for
     * the first 10 ticks.
     */
    private int delayTicks;

    // Render flags and labels for the 10 slot rows.
    private static int[] slotFlags;
    /**
     * Text for rows whose flags carry bit 0x08000000 or that come from the scroll list. Both
     * arrays are static, so every instance writes the same rows.
     */
    private static  String[] slotLabels;
    /**
     * Filled once by buildRooms. It has 21 slots, which findRoom scans in full.
     */
    private MenuList[] rooms;
    private MenuList currentRoom;

    /**
     * 0 idle, 1 and 2 moving the cursor down or up, 3 a one-tick pause after a room change, 4
     * waiting for a key to leave, 5 re-entering the current room, 6 level picker, 10 paged text,
     * 11 scrolling list. Any other value resets to 0.
     */
    private int state;
    /**
     * The state taken once a cursor move or room change has finished. Zero sends the machine back
     * to idle.
     */
    private int nextState;
    /**
     * Counts ticks spent in the current state. State 10 uses it to turn the page after 200 ticks.
     */
    private int stateTicks;

    private AnimatedSprite headerPanel;
    private AnimatedSprite selectIcon;
    private AnimatedSprite backIcon;
    private AnimatedSprite upArrow;
    private AnimatedSprite downArrow;

    /**
     * Index of the first item shown by the scrolling list room. It stays between 0 and
     * items.length - 5.
     */
    private int cursorIndex;

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Returned by update on every tick. Runtime actions set it directly, and only the start delay
     * clears it back to 0.
     */
    public int result;
    /**
     * Set by actions that start or change the game. update reports it once on the following tick,
     * after refreshSlots, and then clears it.
     */
    public int pendingResult;

    /**
     * Level shown by the level picker, counting from 1. Bit 0x8000 may ride on top until paint
     * masks it off.
     */
    private int pickedLevel;

    /**
     * reset enters this room and then restores the default id, so a changed value applies to the
     * next reset only.
     */
    public static int startRoomId = -2133983232;

    private final int[] layout = {
        // Room packing: roomId, entry count, then three ints per entry; 13565951 ends the list.
        -2133983232,
        4,
        8,
        -637534207,
        -2133983231,
        9,
        -637534205,
        0,
        10,
        -637534207,
        -2133983230,
        11,
        -637534207,
        -2133983224,
        -2133983231,
        2,
        12,
        -637534207,
        -2133983228,
        13,
        -637534193,
        0,
        -2133983228,
        2,
        14,
        -637534202,
        0,
        15,
        -637534201,
        0,
        852361221,
        6,
        9,
        -626371158,
        0,
        29,
        -637534208,
        0,
        29,
        -637534208,
        0,
        29,
        -637534208,
        0,
        29,
        -637534208,
        0,
        29,
        -637534208,
        0,
        -2133983230,
        3,
        17,
        -637534200,
        0,
        19,
        -637534207,
        1657667591,
        20,
        -637534191,
        0,
        885915654,
        1,
        32,
        -637534208,
        0,
        -2133983224,
        2,
        21,
        -637534203,
        0,
        22,
        -637534206,
        0,
        -1865547767,
        5,
        23,
        -637534199,
        0,
        24,
        -637534198,
        0,
        17,
        -637534200,
        0,
        80,
        -637534189,
        0,
        25,
        -637534207,
        -2133983219,
        -2133983219,
        3,
        26,
        -637534197,
        0,
        25,
        -637534192,
        0,
        22,
        -637534206,
        0,
        -2133983215,
        1,
        27,
        -637534192,
        0,
        -2133983213,
        1,
        27,
        -637534206,
        0,
        -2133983222,
        3,
        23,
        -637534199,
        0,
        24,
        -637534198,
        0,
        25,
        -637534207,
        -2133983218,
        -2133983218,
        2,
        21,
        -637534192,
        0,
        22,
        -637534206,
        0,
        1657667591,
        4,
        28,
        -626371158,
        0,
        29,
        -637534208,
        0,
        29,
        -637534208,
        0,
        29,
        -637534208,
        0,
        -2133983217,
        2,
        30,
        -637534195,
        0,
        22,
        -637534206,
        0,
        -2133983229,
        1,
        16,
        -637534193,
        0,
        399376400,
        1,
        68,
        -637534208,
        0,
        -1865547758,
        5,
        75,
        -637534190,
        1,
        76,
        -637534190,
        2,
        77,
        -637534190,
        3,
        78,
        -637534190,
        4,
        79,
        -637534190,
        5,
        13565951
    };

    /**
     * @param game the owning game
     */
    BoardScreen( TileWorld game )
    {
        this.result = 0;
        this.pendingResult = 0;
        this.cursorIndex = 0;
        this.game = game;
        this.slotFlags = new int[10];
        this.slotLabels = new String[10];
        // Sprites are built with the current shared images and frame counts 1 and 7. loadImages
        // reattaches the same images with the same counts.
        this.headerPanel = new AnimatedSprite( GameData.images[0], 1 );
        this.selectIcon = new AnimatedSprite( GameData.images[3], 7 );
        this.backIcon = new AnimatedSprite( GameData.images[3], 7 );
        this.upArrow = new AnimatedSprite( GameData.images[3], 7 );
        this.downArrow = new AnimatedSprite( GameData.images[3], 7 );

        // Must run before reset, because reset calls enterRoom, which searches the rooms array.
        buildRooms();
        reset();
    }

    /**
     * Re-opens the screen on the configured start room and reloads assets.
     */
    public void reset()
    {
        this.result = 0;
        this.pendingResult = 0;
        // Opens a 10-tick window in which update ignores input.
        this.delayTicks = 10;

        // Images are only reloaded after releaseImages has dropped them.
        if( null == GameData.images[0] ) {
            loadImages();
        }

        this.state = 0;
        this.nextState = 0;
        // An unknown id falls back to rooms[0] inside enterRoom.
        enterRoom( this.startRoomId );
        this.startRoomId = -2133983232;
        layoutPanels();
    }

    /**
     * Loads the menu panel images and assigns them to their sprites.
     */
    public void loadImages()
    {
        try {
            // Both shared slots are loaded together, keyed on slot 0 alone. The sprites are
            // rebound in either case.
            if( null == GameData.images[0] ) {
                GameData.images[0] = Image.createImage( "/l.png" );
                GameData.images[3] = Image.createImage( "/a.png" );
            }

            this.headerPanel.setImage( GameData.images[0], 1 );
            this.selectIcon.setImage( GameData.images[3], 7 );
            this.backIcon.setImage( GameData.images[3], 7 );
            this.upArrow.setImage( GameData.images[3], 7 );
            this.downArrow.setImage( GameData.images[3], 7 );
        } catch( Exception e ) {
        }
    }

    /**
     * Drops the menu panel images and detaches them from their sprites.
     */
    public void releaseImages()
    {
        // Dropping both shared slots makes the next reset reload them through loadImages.
        GameData.images[0] = null;
        GameData.images[3] = null;
        this.headerPanel.setImage( null, 0 );
        this.selectIcon.setImage( null, 0 );
        this.backIcon.setImage( null, 0 );
        this.upArrow.setImage( null, 0 );
        this.downArrow.setImage( null, 0 );
    }

    /**
     * Advances the menu state machine one tick and returns the current result code.
     */
    public int update()
    {
        this.stateTicks++;

        // During the delay, any result set earlier is wiped as well, so nothing leaks out of the
        // previous session.
        if( 0 < this.delayTicks ) {
            this.delayTicks--;
            this.result = this.pendingResult = 0;
            return this.result;
        }

        // Slots are rebuilt before the pending result is reported, so the row state reflects the
        // last action.
        refreshSlots();
        if( this.pendingResult > 0 ) {
            this.result = this.pendingResult;
            this.pendingResult = 0;
            return this.result;
        }

        // Each case consumes at most one key code per tick. Cursor moves span two ticks, because
        // states 1 and 2 step the cursor by one until it is even again.
        switch( this.state ) {
        case 0:
            switch( GameView.keyState ) {
            case 4:
                // Moving up needs a cursor above 0. For example, from cursor 4 (row 2), state 2
                // steps to 3 and then to 2, which is row 1, and returns to nextState.
                if( 0 < this.currentRoom.cursor ) {
                    this.state = 2;
                    this.stateTicks = 0;
                }
                break;
            case 8:
                // Allows moving down only while not on the last row. With capacity 4, a cursor of
                // 6 (row 3) is the furthest point.
                if( ( this.currentRoom.cursor >> 1 ) < this.currentRoom.capacity - 1) {
                    this.state = 1;
                    this.stateTicks = 0;
                }
                break;
            case 512:
            case 2048:
            // Key state is cleared before acting, so one press does not trigger the action again
            // on the next tick.
            case 131072:
                GameView.clearKeyState();
                runAction();
                this.stateTicks = 0;
                break;
            case 1024:
                // Key 1024 goes back. exitRoom clears the key state itself.
                exitRoom();
                this.stateTicks = 0;
                break;
            }
            break;

        case 1:
            // Odd cursor values are half-way frames, drawn by refreshSlots with a different arrow
            // icon.
            this.currentRoom.cursor++;
            if( 0 == ( this.currentRoom.cursor & 0x1 ) ) {
                this.state = this.nextState;
                this.nextState = 0;
                this.stateTicks = 0;
            }
            break;

        case 2:
            this.currentRoom.cursor--;
            if( 0 == ( this.currentRoom.cursor & 0x1 ) ) {
                this.state = this.nextState;
                this.nextState = 0;
                this.stateTicks = 0;
            }
            break;

        case 3:
            // Lasts one tick after pushRoom or exitRoom. It restores the icon frames that
            // runAction or exitRoom changed.
            this.state = this.nextState;
            this.nextState = 0;
            this.selectIcon.frame = 0;
            this.backIcon.frame = 1;
            this.stateTicks = 0;
            break;

        case 4:
            // Rooms whose id has bit 0x40000000 set wait here until one of these three keys is
            // pressed, then leave.
            if( ( 512 == GameView.keyState )
                    || ( 1024 == GameView.keyState )
                    || ( 2048 == GameView.keyState ) ) {
                exitRoom();
                this.stateTicks = 0;
            }
            break;

        case 5:
            // Re-entering clears the room's back link. A room reached by pushRoom(start room)
            // therefore does not lead back to the room it came from.
            enterRoom( this.currentRoom.id );
            this.state = 0;
            break;

        case 6:
            switch( GameView.keyState ) {
            case 1:
                // The level number ranges from 1 to maxPos. Bit 0x8000 is set on each change, and
                // paint masks pickedLevel to its low 8 bits.
                if( ( 0 == this.currentRoom.cursor ) && ( this.pickedLevel > 0x1 ) ) {
                    GameView.clearKeyState();
                    this.pickedLevel--;
                    this.pickedLevel = 0x8000 | this.pickedLevel;
                }
                break;
            case 2:
                // The upper bound is levelCount when cheat3Entered is set, and bestLevel
                // otherwise.
                int maxPos = GameView.cheat3Entered ? GameData.levelCount : GameData.bestLevel;
                if( ( 0 == this.currentRoom.cursor ) && ( this.pickedLevel < maxPos ) ) {
                    GameView.clearKeyState();
                    this.pickedLevel++;
                    this.pickedLevel = 0x8000 | this.pickedLevel;
                }
                break;
            case 4:
                // In the picker, cursor moves return to state 6 rather than to idle.
                if( this.currentRoom.cursor > 0 ) {
                    this.nextState = 6;
                    this.state = 2;
                }
                break;
            case 8:
                if( ( this.currentRoom.cursor >> 1 ) < this.currentRoom.capacity - 1) {
                    this.nextState = 6;
                    this.state = 1;
                }
                break;
            case 512:
            case 2048:
                GameView.clearKeyState();
                runAction();
                break;
            case 1024:
                exitRoom();
                break;
            }
            break;

        case 10:
            // A page turns after 200 ticks or on any key. keys[0] walks up to 0x23, and each step
            // rewraps and redraws the text; reaching 0x23 restores 0x20 and leaves the room.
            // Starting at 0x20, that gives four pages.
            if( ( this.stateTicks > 200 ) || ( 0 != GameView.getKeyState() ) ) {
                GameView.clearKeyState();
                this.stateTicks = 0;
                // Leaving resets the key to its first value, so the text opens on its first page
                // next time.
                if( 0x23 == this.currentRoom.keys[0] ) {
                    this.currentRoom.keys[0] = 0x20;
                    exitRoom();
                } else {
                    this.currentRoom.keys[0]++;
                    this.currentRoom.wrapText( this.font );
                    refreshSlots();
                }
            }
            break;

        case 11:
            // Bit 0x400 goes back, bit 8 scrolls forward and bit 4 scrolls back, in that order of
            // priority.
            if( 0 != ( GameView.getKeyState() & 0x400 ) ) {
                exitRoom();

            } else if( 0 != ( GameView.getKeyState() & 8 ) ) {
                // Five items are visible. With 8 items, cursorIndex runs from 0 to 3, and at 3 the
                // list shows items 3 to 7.
                if( this.cursorIndex < this.currentRoom.items.length - 5 ) {
                    this.cursorIndex++;
                }

            } else if( ( 0 != ( GameView.getKeyState() & 4 ) )
                       && ( this.cursorIndex > 0 ) ) {
                this.cursorIndex--;
            }
            break;

        default:
            this.state = 0;
            this.stateTicks = 0;
            break;
        }

        layoutPanels();
        return this.result;
    }

    /**
     * Draws the current room: its slot rows (the icon list for room 852361221),
     * any room-specific value widget and the menu frame.
     */
    public void paint( Graphics g )
    {
        // The scrolling list room uses its own row painter, which can draw tile icons.
        if( this.currentRoom.id == 852361221 ) {
            paintSlotsWithIcons( g );
        } else {
            paintSlots( g );
        }

        if( this.currentRoom.id == -2133983217 ) {
            // Strips the 0x8000 change marker before the value is drawn, so the picker shows only
            // the low 8 bits.
            this.pickedLevel = 0xff & this.pickedLevel;
            this.currentRoom.drawValue( g, this.font, this.pickedLevel );
        }

        paintFrame( g );
        return;
    }

    /**
     * Draws the menu frame: header strip, left column, bottom strip and the
     * panel sprites.
     */
    private void paintFrame( Graphics g )
    {
        // Id bit 0x10000000 removes the 48-pixel header strip. The same bit lets refreshSlots use
        // the top three 16-pixel rows.
        if( 0 == ( this.currentRoom.id & 0x10000000 ) ) {
            g.setClip( 0, 0, TileWorld.screenWidth, 48 );
            g.setColor( 0xc9e4ed );
            g.fillRect( 0, 0, TileWorld.screenWidth, 48 );
            paintGrid( g );
            this.headerPanel.drawClipped( g );
        }

        // Each strip is cleared and gridded inside its own clip, so the grid lines stay within the
        // strip.
        g.setClip( 0, 0, 16, TileWorld.screenHeight );
        g.setColor( 0xc9e4ed );
        g.fillRect( 0, 0, 16, TileWorld.screenHeight );
        paintGrid( g );

        // Bottom strip from y = 112 to 128. The select and back icons sit on it at y = 114.
        g.setClip( 0, 112, TileWorld.screenWidth, 16 );
        g.setColor( 0xc9e4ed );
        g.fillRect( 0, 112, TileWorld.screenWidth, 16 );
        paintGrid( g );

        this.selectIcon.drawClipped( g );
        this.backIcon.drawClipped( g );
        this.upArrow.drawClipped( g );
        this.downArrow.drawClipped( g );
        return;
    }

    /**
     * Draws the light blue grid lines covering the menu panel area.
     */
    private void paintGrid( Graphics g )
    {
        // The light lines lie at x and y = 0, 16, ..., 144. The darker lines lie at 15, 31, ...,
        // 159, so each 16-pixel cell gets a light top-left edge and a dark bottom-right edge. The
        // caller's clip limits what appears.
        g.setColor( 0xbed8e1 );

        int x;
        x = 0;
        for( int i = 0; i < 10; i++ ) {
            g.drawLine( x, 0, x, TileWorld.screenHeight );
            x += 16;
        }

        int y;
        y = 0;
        for( int i = 0; i < 10; i++ ) {
            g.drawLine( 0, y, TileWorld.screenWidth, y );
            y += 16;
        }

        g.setColor( 0x9eb8cb );

        x = 15;
        y = 15;
        for( int i = 0; i < 10; i++ ) {
            g.drawLine( x, 0, x, TileWorld.screenHeight );
            x += 16;
        }

        for( int i = 0; i < 10; i++ ) {
            g.drawLine( 0, y, TileWorld.screenWidth, y );
            y += 16;
        }
    }

    /**
     * Draws the generic text-oriented slot layout used by most rooms.
     */
    private void paintSlots( Graphics g )
    {
        int x;
        int y;
        int i;
        int j;

        x = 16;
        y = 0;
        // Only rows 0 to 6 are drawn here, each 16 pixels tall, starting at x = 16 to the right of
        // the left column.
        for( i = 0; i < 7; i++ ) {
            x = 16;

            // A non-zero value in bits 16-17 picks one of three 16-pixel columns of images[2] as
            // the arrow icon, and pushes the text 16 pixels right. For example, j = 2 draws the
            // image shifted 32 pixels left, so its third column shows.
            j = ( slotFlags[i] >> 16 ) & 0x3;
            if( j > 0 ) {
                g.setClip( x, y, 16, 16 );
                g.drawImage( GameData.images[2], x - j*0x10, y, Graphics.TOP | Graphics.LEFT );
                x += 16;
            }

            // A set top bit leaves the row untouched. Flags of 0 paint an empty gridded row, and
            // other values paint a grey row, or orange when bit 0x40000000 marks the highlight.
            if( 0 == ( slotFlags[i] & 0x80000000 ) ) {
                g.setClip( x, y, 112, 16 );
                if( slotFlags[i] != 0 ) {
                    if( 0 == ( slotFlags[i] & 0x40000000 ) ) {
                        g.setColor( 0x8695a9 );
                    } else {
                        g.setColor( 0xfdaa3e );
                    }

                    g.fillRect( x, y, 112, 16 );
                    g.setColor( 0x000000 );
                    g.setFont( this.font );
                    String s;
                    // Without bit 0x08000000, the low 15 bits of the flags are a string key for
                    // GameData.getString.
                    if( 0 != ( slotFlags[i] & 0x08000000 ) ) {
                        s = this.slotLabels[i];
                    } else {
                        s = GameData.getString( slotFlags[i] & 0x7fff );
                    }
                    // Id bit 0x20000000 centres the text in the 112-pixel row. x + 56 minus half
                    // the text width puts its middle at the row centre.
                    if( 0 != ( this.currentRoom.id & 0x20000000 ) ) {
                        g.drawString( s, x + 0x38 - ( this.font.stringWidth( s ) >> 1 ), y + 4, 0 );
                    } else {
                        g.drawString( s, x + 4, y + 4, 0 );
                    }
                } else {
                    g.setColor( 0xc9e4ed );
                    g.fillRect( x, y, 112, 16 );
                    paintGrid( g );
                }
            }
            y += 16;
        }

        // Rows 1 to 3 show the three high score entries as level and score pairs.
        if( this.currentRoom.id == 1657667591 ) {
            int s1, s2;

            s1 = GameData.getHighScoreLevel( 0 );
            s2 = GameData.getHighScore( 0 );
            currentRoom.drawRow( g, this.font, 1, s1, s2 );

            s1 = GameData.getHighScoreLevel( 1 );
            s2 = GameData.getHighScore( 1 );
            currentRoom.drawRow( g, this.font, 2, s1, s2 );

            s1 = GameData.getHighScoreLevel( 2 );
            s2 = GameData.getHighScore( 2 );
            currentRoom.drawRow( g, this.font, 3, s1, s2 );
        }
        return;
    }

    /**
     * Draws the slot layout with optional tile icons, used by the item list room.
     */
    private void paintSlotsWithIcons( Graphics g )
    {
        int x;
        int y;
        int i;
        int j;

        x = 16;
        y = 0;

        for( i = 0; i < 10; i++ ) {
            x = 16;
            // Bit 0x10000000 marks an icon row. The six bits at 16 index tileOffsetX and
            // tileOffsetY, which pick the tile shown from images[1].
            if( 0 != ( slotFlags[i] & 0x10000000 ) ) {
                j = ( slotFlags[i] >> 16 ) & 0x3f;
                g.setClip( x, y, 16, 16 );
                g.drawImage( GameData.images[1], x - GameData.tileOffsetX[j], y - GameData.tileOffsetY[j], Graphics.TOP | Graphics.LEFT );
                x += 16;
            }

            if( 0 == ( slotFlags[i] & 0x80000000 ) ) {
                g.setClip( x, y, 112, 16 );
                if( slotFlags[i] != 0 ) {
                    if( 0 == ( slotFlags[i] & 0x40000000 ) ) {
                        g.setColor( 0x8695a9 );
                    } else {
                        g.setColor( 0xfdaa3e );
                    }

                    g.fillRect( x, y, 112, 16 );
                    g.setColor( 0x000000 );
                    g.setFont( this.font );

                    String s;
                    s = this.slotLabels[i];
                    if( null != s ) {
                        // Rows with an icon are left-aligned after it. Rows without one, such as
                        // the header row, are centred.
                        if( 0 == ( slotFlags[i] & 0x10000000 ) ) {
                            g.drawString( s, x + 0x38 - ( this.font.stringWidth( s ) >> 1 ), y + 4, 0 );
                        } else {
                            g.drawString( s, x + 4, y + 4, 0 );
                        }
                    }
                } else {
                    g.setColor( 0xc9e4ed );
                    g.fillRect( x, y, 112, 16 );
                    paintGrid( g );
                }
            }
            y += 16;
        }
        return;
    }

    /**
     * Decodes the packed {@link #layout} array into {@link MenuList} rooms.
     */
    private void buildRooms()
    {
        int p;
        int i, j;

        // Parsing stops at the end marker or once 21 rooms are filled, whichever comes first.
        this.rooms = new MenuList[21];

        p = 0;
        for( i = 0; this.layout[p] != 13565951; ) {
            if( i >= 21 ) {
                break;
            }
            // Each room takes 2 + 3 × count ints. The first room, with 4 entries, uses 14 ints,
            // which puts the next room id at index 14. An entry such as (8, -637534207,
            // -2133983231) carries a room id as its third int.
            this.rooms[i] = new MenuList( this.layout[p], this.layout[p+1] );
            p += 2;

            // The three ints of each entry are passed to MenuList.add in table order.
            for( j = 0; j < this.rooms[i].capacity; j++ ) {
                this.rooms[i].add( this.layout[p], this.layout[p+1], this.layout[p+2] );
                p += 3;
            }
            i++;
        }
        return;
    }

    /**
     * Looks up a room by id, returning null when the id is unknown.
     */
    private MenuList findRoom( int id )
    {
        int i;

        // A linear scan, so duplicate ids resolve to the first room built.
        for( i = 0; i < 21; i++ ) {
            if( this.rooms[i].id == id ) {
                return this.rooms[i];
            }
        }
        return null;
    }

    /**
     * Clears the back-navigation chain and makes the given room current.
     */
    private void enterRoom( int id )
    {
        this.currentRoom = findRoom( id );
        if( null == this.currentRoom ) {
            // An unknown id falls back to the first room in the table.
            this.currentRoom = this.rooms[0];
        }
        // A null link marks this room as a root. exitRoom then takes the id-specific branch
        // instead of popping.
        this.currentRoom.link( null );
        this.selectIcon.frame = 0;
        this.backIcon.frame = 1;
        this.stateTicks = 0;
        // Rooms with id bit 0x4000000 show wrapped lines instead of string keys, so the text is
        // wrapped before slots are built.
        if( 0 != ( this.currentRoom.id & 0x4000000 ) ) {
            this.currentRoom.wrapText( this.font );
        }
        refreshSlots();
    }

    /**
     * Navigates into a child room, linking it to the current room so {@link #exitRoom()} can return to it.
     */
    private void pushRoom( int id )
    {
        MenuList room;

        room = findRoom( id );
        // An unknown id leaves the current room in place, but stateTicks is still reset.
        if( null != room ) {
            room.link( this.currentRoom );
            this.currentRoom = room;
            this.state = 3;
            // This overwrites nextState only for rooms with bit 0x40000000 set. Callers that set
            // nextState after pushRoom override it, and those that set it before risk losing it.
            if( 0 != ( this.currentRoom.id & 0x40000000 ) ) {
                this.nextState = 4;
            }
        }
        this.stateTicks = 0;
    }

    /**
     * Fills the slot rows with the visible part of the item list.
     */
    private void fillSlotsFromRoom()
    {
        int i, j;

        // The list starts at the room's align row. That row holds the highlighted title from
        // string 9, and up to capacity - 1 items follow.
        j = this.currentRoom.align;
        this.slotFlags[j] = 0x40000000;
        this.slotLabels[j] = GameData.getString( 9 );
        j++;
        // Bit 0x20000000 only keeps the flags non-zero, so the row is drawn. For example, item
        // code 5 yields 0x20000000 | 0x50000 | 0x10000000.
        for( i = 0; i < this.currentRoom.capacity - 1; i++ ) {
            this.slotFlags[j] = 0x20000000;
            this.slotLabels[j] = this.currentRoom.items[ i + this.cursorIndex ];
            // A negative item code means the row has no icon.
            if( this.currentRoom.itemCodes[ i + this.cursorIndex ] >= 0 ) {
                this.slotFlags[j] |= ( this.currentRoom.itemCodes[ i + this.cursorIndex ] << 0x10 ) | 0x10000000;
            }
            j++;
        }
        return;
    }

    /**
     * Rebuilds the per-slot render flags for the current room and cursor position.
     */
    private void refreshSlots()
    {
        // Recompute which slots to render based on current room and cursor.
        int i, j, k;

        // The cursor is read once here. Rows are numbered from align, and the row under the cursor
        // is k >> 1.
        k = this.currentRoom.cursor;

        // Clear all slot flags.
        for( i = 0; i < 10; i++ ) {
            this.slotFlags[i] = 0;
        }

        if( this.currentRoom.id == 852361221 ) {
            fillSlotsFromRoom();

        } else {
            // Leave the top three rows undrawn when the header is shown.
            if( 0 == ( this.currentRoom.id & 0x10000000 ) ) {
                // Rows behind the 48-pixel header get the top bit, which makes the row painters
                // skip them.
                this.slotFlags[2] = this.slotFlags[1] = this.slotFlags[0] = -0x80000000;
            }

            j = this.currentRoom.align;
            for( i = 0; i < this.currentRoom.capacity; i++ ) {
                // In rooms with id bit 0x80000000, each row gets an arrow icon. An even cursor
                // highlights its row with icon 1, and an odd cursor gives icon 2 to both rows it
                // lies between. For example, cursor 3 marks rows 1 and 2 with icon 2, and the
                // other rows get icon 3.
                if( 0 != ( this.currentRoom.id & 0x80000000 ) ) {
                    // Bits 16-17 select the arrow icon drawn before the row.
                    if( (k >> 1 ) == i ) {
                        if( 0 == ( k & 0x1 ) ) {
                            this.slotFlags[j] = 0x40000000 | 0x00010000;
                        } else {
                            this.slotFlags[j] = 0x00020000;
                        }
                    } else if( ( ( k >> 1 ) == i - 1 ) && ( 0 != ( k & 0x1 ) ) ) {
                        this.slotFlags[j] = 0x00020000;
                    } else {
                        this.slotFlags[j] = 0x00030000;
                    }
                } else {
                    // Other rooms highlight, with no icon, the entries whose action code is
                    // -626371158.
                    if( this.currentRoom.valueAt( i ) == -626371158 ) {
                        this.slotFlags[j] |= 0x40000000;
                    }
                }

                // The label comes either from the wrapped lines, with bit 0x08000000 set, or from
                // the entry key OR-ed into the low bits.
                if( 0 != ( this.currentRoom.id & 0x4000000 ) ) {
                    this.slotLabels[j] = this.currentRoom.lines[i];
                    this.slotFlags[j] |= 0x8000000;
                } else {
                    this.slotFlags[j] |= this.currentRoom.keys[i];
                }
                j++;
            }
        }
        return;
    }

    /**
     * Executes the action bound to the highlighted row of the current room.
     */
    private void runAction()
    {
        // Dispatches on the action code of the highlighted entry. Cases that return early skip the
        // selectIcon frame change at the end.
        switch( this.currentRoom.currentValue() ) {
        case -637534207:
            pushRoom( this.currentRoom.currentExtra() );
            break;

        case -637534206:
            exitRoom();
            return;

        // After the list room is entered and built, nextState 11 follows the one-tick pause of
        // state 3.
        case -637534205:
            pushRoom( 852361221 );
            this.currentRoom.build( this.font );
            this.nextState = 11;
            break;

        case -637534203:
            this.result = -1;
            break;

        case -637534202:
            GameData.gameMode = 0;
            GameData.level = 0;
            GameData.lives = 3;
            GameData.score = 0;
            // The result is reported on the next tick, through pendingResult.
            this.pendingResult = 1;
            break;

        case -637534201:
            GameData.gameMode = 0;
            GameData.loadArcSave();
            this.pendingResult = 1;
            break;

        case -637534200:
            // Toggling sound also starts or stops music track 0 at once.
            SoundManager.soundEnabled = !SoundManager.soundEnabled;
            if( SoundManager.soundEnabled ) {
                TileMap.sound.playMusic(0);
            } else {
                TileMap.sound.stopMusic();
            }
            return;

        case -637534199:
            this.pendingResult = 2;
            break;

        case -637534198:
            this.pendingResult = 3;
            break;

        case -637534197:
            GameData.saveArcSave();
            pushRoom( -2133983215 );
            break;

        // Falls through into the next case. It sets result 4, then also heads back to the start
        // room, and pushRoom replaces state 0 with state 3.
        case -637534192:
            this.state = 0;
            this.result = 4;

        case -637534196:
            this.nextState = 5;
            pushRoom( -2133983232 );
            return;

        case -637534195:
            GameData.gameMode = 1;
            GameData.lives = 3;
            // pickedLevel counts from 1, so level is set one lower.
            GameData.level = this.pickedLevel - 0x1;
            this.pendingResult = 1;
            break;


        case -637534193:
            // The picker opens at the best level reached, with the change marker set, before the
            // room is pushed.
            this.pickedLevel = 0x8000 + GameData.bestLevel;
            this.nextState = 6;
            pushRoom( -2133983217 );
            break;

        case -637534191:
            this.nextState = 10;
            pushRoom( 885915654 );
            this.currentRoom.wrapText( this.font );
            break;

        case -637534190:
            // The entry's extra value, from 1 to 5 in the table, selects the language. The text is
            // saved and reloaded before leaving the room.
            GameData.language = this.currentRoom.currentExtra();
            GameData.saveLanguage();
            GameData.loadText( this.getClass() );
            exitRoom();
            break;

        case -637534189:
            GameData.saveArcSave();
            pushRoom( -2133983213 );
            break;
        }
        // The select icon switches to frame 2 after an action. State 3 restores frame 0.
        this.selectIcon.frame = 2;
        return;
    }

    /**
     * Returns to the linked previous room; without one, reacts according to the room id.
     */
    private void exitRoom()
    {
        MenuList m;

        // Clearing keys first stops the back press from acting again in the room returned to.
        GameView.clearKeyState();
        m = this.currentRoom.previous;
        if( null == m ) {
            // No previous room is linked.
            switch( this.currentRoom.id ) {
            case -2133983232:
                // On the start room, back moves the cursor to 6, which is row 3, the last of its
                // four entries.
                this.currentRoom.cursor = 6;
                break;
            case -2133983222:
                this.result = 2;
                break;
            case -1865547767:
                this.result = 2;
                break;
            case 399376400:
                break;
            default:
                // Other root rooms push the start room and then re-enter it through state 5, which
                // clears the back link.
                this.nextState = 5;
                pushRoom( -2133983232 );
                break;
            }

        } else {
            // Popping keeps the previous room's own cursor. The back icon shows frame 3 until
            // state 3 resets it.
            this.currentRoom = m;
            this.state = 3;
            this.backIcon.frame = 3;
        }
        return;
    }

    /**
     * Updates panel positions/frames according to the active room flags and
     * the current menu state.
     */
    private void layoutPanels()
    {
        int y1, y2;

        this.headerPanel.setPosition( 0x10, 2 );

        // Id bits 0x2000000 and 0x1000000 move the select and back icons from y = 114 to y = -32,
        // above the visible area.
        if( 0 == ( this.currentRoom.id & 0x2000000 ) ) {
            y1 = 114;
        } else {
            y1 = -32;
        }

        if( 0 == ( this.currentRoom.id & 0x1000000 ) ) {
            y2 = 114;
        } else {
            y2 = -32;
        }

        this.selectIcon.setPosition( 1, y1 );
        this.backIcon.setPosition( 111, y2 );
        // Frame 6 is the arrows' default. Only the scroll list state switches them to frames 4 and
        // 5, using the same bounds as the scrolling in update.
        this.upArrow.frame = this.downArrow.frame = 6;

        if( this.state == 11 ) {
            if( this.cursorIndex > 0 ) {
                this.upArrow.frame = 4;
                this.upArrow.setPosition( 4, 50 );
            }

            if( this.cursorIndex < this.currentRoom.items.length - 5 ) {
                this.downArrow.frame = 5;
                this.downArrow.setPosition( 4, 66 );
            }
        }
        return;
    }
}
