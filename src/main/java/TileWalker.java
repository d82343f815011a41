/**
 * Walker sprite that moves across the tile map and reacts to the tile it stands on.
 */
public class TileWalker extends Pacman
{
    /** Whether the walker is currently active on the map. */
    public boolean active;

    /**
     * Creates an inactive walker.
     */
    public TileWalker()
    {
        super();
        this.reset();
    }

    /**
     * Clears the walker down to its inactive idle state.
     */
    public void reset()
    {
        this.frames = null;
        this.active = false;
        this.state = 0;
        this.view.visible = false;
        // New walkers start with dirShift 24.
        this.dirShift = 24;
        return;
    }

    /**
     * Processes the tile under the walker when it is aligned to the grid.
     *
     * @return true when the walker should not move this tick
     */
    public boolean applyTileEffect( TileMap map )
    {
        int col;
        int row;
        int cell;
        int wallMask;
        int dir;

        // Tile effects apply only when the walker is exactly aligned to the 16 px grid.
        if( ( 0 == this.posX % 16 ) && ( 0 == this.posY % 16 ) ) {
            col = this.posX / 16;
            row = this.posY / 16;
            cell = map.getTile( col, row );

            // Cells 64 and above have no wall mask entry and never stop the walker.
            if( cell >= 64 ) {
                return false;
            }

            wallMask = this.wallMasks[cell];
            // Bits 8-12 force a direction, but only when no move is in progress. Bit 0x1000 picks
            // a direction from the low 2 bits of the clock, giving 1, 2, 4 or 8.
            if( 0 != ( wallMask & 0x00001f00 ) && 0 == this.animTimer ) {
                if( 0 != ( wallMask & 0x00001000 ) ) {
                    dir = 1 << ( System.currentTimeMillis() & 0x3 );

                } else {
                    dir = ( wallMask >> 8 ) & 0xf;
                }

                this.direction = dir;
                this.forcedDir = dir;
                if( canMove( map, dir ) ) {
                    // When the forced direction is open, the walker moves for two ticks. Otherwise
                    // it waits.
                    this.animTimer = 2;
                    return false;
                }
                return true;
            }

            // Bit 0x80 slides the walker and turns it by the cell. If the new direction is blocked,
            // it turns back instead.
            if( 0 != ( wallMask & 0x00000080 ) ) {
                startSlide( false );
                changeDirection( cell );
                if( !canMove( map, this.direction ) ) {
                    this.direction = getReverseDir();
                }
                return false;
            }

            if( this.state == 6 ) {
                this.state = 0;
                this.animTimer = 0;
            }

            switch( cell ) {
                case 43:
                    return true;

                case 3:
                    map.setTile( this.posX / 16, this.posY / 16, 11 );
                    this.active = false;
                    clearMarks();
                    splash();
                    return true;

                case 41:
                    return warpToPortal();

                case 42:
                    explode();
                    this.animTimer = 0;
                    this.active = false;
                    map.setTile( this.posX / 16, this.posY / 16, 0 );
                    clearMarks();
                    return true;

                default:
                    // Bits 24-27 of the mask list the directions that are blocked on this cell.
                    return 0 != ( ( this.wallMasks[cell] >> 24 ) & this.direction & 0xf );
            }
        }
        return false;
    }

    /**
     * Checks whether the walker is kept out of the target tile.
     *
     * @return true when the tile is taken or walled on the side the walker comes from
     */
    public boolean canEnter( TileMap map, int px, int py )
    {
        int cell;
        int dir;

        // Entry is checked only from a grid-aligned previous position.
        if( 0 != ( ( this.prevPosX % 16 ) | ( this.prevPosY % 16 ) ) ) {
            return false;
        }

        // The map is 32 cells wide, so the flag index is row*32 + col.
        if ( 0 != TileMap.getPackedByte( ( py / 16 )*32 + px / 16 ) ) {
            return true;
        }

        cell = map.getTile( px / 16, py / 16 );
        if( cell >= 64 ) {
            return true;
        }

        dir = getReverseDir();
        return 0 != ( ( this.wallMasks[cell] >> 24 ) & dir & 0xf );
    }

    /**
     * Per-tick update: applies the tile effect and moves the walker while active.
     */
    public void updateCell( TileMap map )
    {
        int speed;

        // An inactive walker drops its image each tick so that nothing is drawn.
        if( !this.active ) {
            this.view.image = null;
            return ;
        }

        this.view.setImage( GameData.images[2], 5 );
        this.view.frame = 0;

        clearMarks();
        super.updateCell( map );

        if( ( this.state == 0 ) || ( this.state == 6 ) ) {
            if( applyTileEffect( map ) ) {
                // A walker that the tile put out of play keeps no marks.
                if( this.active ) {
                    markCells();
                }
                return;
            }

            if( this.animTimer > 0 ) {
                this.animTimer--;
                speed = this.getSpeed();
                switch( this.direction ) {
                case 0x01:
                    this.posX -= speed;
                    break;
                case 0x02:
                    this.posX += speed;
                    break;
                case 0x04:
                    this.posY -= speed;
                    // The clamps keep the walker between y = 0 and y = 496, the top of cell row
                    // 31.
                    if( this.posY < 0 ) {
                        this.posY = 0;
                    }
                    break;
                case 0x08:
                    this.posY += speed;
                    if( this.posY > 496 ) {
                        this.posY = 496;
                    }
                    break;
                }
            }

            markCells();
        }
        return;
    }

}
