/*
 * Base class for a grid-walking sprite on a 32×32 map of 16-pixel cells, with direction kept as a
 * bit value (1, 2, 4, 8). Pixel position drives everything: updateCell derives col, row and cell
 * and saves a restore point; canMove and isOpenDir test walls with wallMasks shifted by dirShift;
 * changeDirection turns on corner tiles. markCells and clearMarks write and erase pelletMark in
 * TileMap's packed bytes, and canMove treats any nonzero packed byte as blocked. explode and
 * splash take the default state 0 to state 7 and borrow one of two shared GameData bursts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Pacman {

    /**
     * Pixel coordinates in map space; col, row and cell below are only refreshed from these by
     * updateCell.
     */
    public int posX;
    public int posY;

    public int direction;
    public int col;
    public int row;
    public int cell;
    public byte animTimer;
    public int prevPosX;
    public int prevPosY;
    public int type;
    /**
     * Bit offset that picks which 4-bit group of a wallMasks entry applies to this object.
     */
    protected int dirShift;
    
    protected AnimatedSprite view;
    protected Image[] frames;
    protected int state;
    protected int forcedDir;
    protected int lastCol;
    protected boolean stopped;
    protected int lastRow;
    /**
     * Value this object writes into TileMap's packed bytes to claim cells; clearMarks only erases
     * cells still holding it.
     */
    protected byte pelletMark;
    
    // 各方向对应的帧序号
    protected int[] frameIndex = {2, 3, 1, 2, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    // 每种地块的墙体掩码
    protected int[] wallMasks = {
        0, 267386895, 267395072, 32, 15728704, 267386911, 71335940, 17858561, 142639112, 35684354, 
        267386895, 267386896, 128, 34816, 73728, 8192, 204800, 139264, 33792, 33280, 33024, 
        267386896, 267468815, 267403279, 267599887, 267534351, 89161861, 106987654, 178290826, 
        160465033, 267386880, 267386880, 15736832, 267386896, 267386896, 16, 16, 267386895, 0, 
        16, 16, 16, 16, 32768, 267386880, 15728640, 267419664, 16, 178290698, 267386895, 4096, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 267722752, 267657216, 267788288, 267853824
    };
    
    // 方向查表，按方向位（1 左、2 右、4 上、8 下）索引
    protected byte[] reverseDir = {0, 2, 1, 0, 8, 10, 9, 0, 4, 6, 5, 0, 0, 0, 0, 0};
    /**
     * Like reverseDir, each table has 16 entries, so any direction masked with 15 indexes it
     * safely; combined bits such as 5 also map to a value.
     */
    protected byte[] turnLeftDir = {0, 8, 4, 0, 1, 9, 5, 0, 2, 10, 6, 0, 0, 0, 0, 0};
    protected byte[] turnRightDir = {0, 4, 8, 0, 2, 6, 10, 0, 1, 5, 9, 0, 0, 0, 0, 0};

    public Pacman()
    {
        this.animTimer = 0;
        this.direction = 0;
        this.posY = 0;
        this.posX = 0;
        // Starts with no image; frames may stay null, which changeDirection checks before swapping
        // images.
        this.view = new AnimatedSprite(null, 0);
        this.lastRow = 0;
        this.lastCol = 0;
    }
    
    // 复原到上一个有效位置
    protected void restorePosition()
    {
        this.posX = this.prevPosX;
        this.posY = this.prevPosY;
        this.animTimer = 0;
    }
    
    // 调整视图偏移
    public void adjustView(int offsetX, int offsetY)
    {
        // Converts map coordinates to screen coordinates by subtracting the camera offset.
        this.view.setPosition(this.posX - offsetX, this.posY - offsetY);
    }
    
    // 绘制
    public void draw(Graphics graphics)
    {
        this.view.draw(graphics);
    }
    
    // 获取相反方向
    protected int getReverseDir()
    {
        return this.reverseDir[this.direction & 15];
    }
    
    // 获取左转方向
    protected int getTurnLeftDir()
    {
        return this.turnLeftDir[this.direction & 15];
    }
    
    // 获取右转方向
    protected int getTurnRightDir()
    {
        return this.turnRightDir[this.direction & 15];
    }

    // 更新单元格位置
    public void updateCell(TileMap map)
    {
        // Example: posX 40, posY 70 gives col 2, row 4 and cell 4*32+2 = 130; the position is also
        // saved so restorePosition can return here.
        this.col = this.posX / 16;
        this.row = this.posY / 16;
        this.cell = this.row * 32 + this.col;
        this.prevPosX = this.posX;
        this.prevPosY = this.posY;
    }
    
    // 检查是否在单元格中心
    protected boolean isAligned()
    {
        // True only when both coordinates sit on a 16-pixel boundary, i.e. the sprite is not
        // between two cells.
        return 0 == this.posY % 16 && 0 == this.posX % 16;
    }
    
    // 传送门逻辑
    protected boolean warpToPortal()
    {
        // A warp sets stopped, so a second warp cannot happen until something clears it.
        if(this.stopped)
        {
            return false;
        }
        else
        {
            int tile = this.cell;

            // Walks backwards through all 1024 cells, wrapping from -1 to 1023, so the object's
            // own cell is examined last.
            for(int i = 0; i < 1024; ++i)
            {
                if(--tile < 0)
                {
                    tile += 1024;
                }

                if(TileMap.tileMap[tile] == 41)
                {
                    int nextTile;
                    switch(this.direction)
                    {
                        case 1:
                            nextTile = tile - 1;
                            break;
                        case 2:
                            nextTile = tile + 1;
                            break;
                        case 4:
                            nextTile = tile - 32;
                            break;
                        // Any direction other than 1, 2 or 4 is forced to 8 and falls through to
                        // the downward neighbour.
                        default:
                            this.direction = 8;
                        case 8:
                            nextTile = tile + 32;
                    }

                    byte nextType = TileMap.tileMap[nextTile];
                    // A tile with value 41 is used only if the cell beyond it in the travel
                    // direction has a type below 64 and no wall bit for the current direction.
                    if(nextType < 64 && this.isOpenDir(this.wallMasks[nextType]))
                    {
                        // Snaps to the pixel corner of the found tile, e.g. tile 100 gives posX
                        // 4*16 = 64, posY 3*16 = 48, and clears any forced direction.
                        this.posX = tile % 32 * 16;
                        this.posY = tile / 32 * 16;
                        this.animTimer = 4;
                        this.stopped = true;
                        this.forcedDir = 0;
                        return true;
                    }
                }
            }

            return false;
        }
    }
    
    // 标记所占单元格
    public void markCells()
    {
        // Claims the cell under the top-left corner without overwriting another object's nonzero
        // mark.
        int index = this.posX / 16 + this.posY / 16 * 32;
        if(TileMap.getPackedByte(index) == 0)
        {
            TileMap.setPackedByte(index, this.pelletMark);
        }

        // A sprite between cells also claims the right neighbour if horizontally offset, otherwise
        // the cell below if vertically offset; when aligned, the same cell is just checked again.
        if(0 != this.posX % 16)
        {
            ++index;
        }
        else if(0 != this.posY % 16)
        {
            index += 32;
        }

        if(TileMap.getPackedByte(index) == 0)
        {
            TileMap.setPackedByte(index, this.pelletMark);
        }
    }
    
    // 清除所占单元格的标记
    public void clearMarks()
    {
        // Uses cell from the last updateCell, so it should run before position changes are folded
        // into cell; the three checks cover every cell markCells can claim from that cell.
        if(TileMap.getPackedByte(this.cell) == this.pelletMark)
        {
            TileMap.setPackedByte(this.cell, (byte)0);
        }

        if(TileMap.getPackedByte(this.cell + 32) == this.pelletMark)
        {
            TileMap.setPackedByte(this.cell + 32, (byte)0);
        }

        if(TileMap.getPackedByte(this.cell + 1) == this.pelletMark)
        {
            TileMap.setPackedByte(this.cell + 1, (byte)0);
        }
    }
    
    // 切换到状态 6
    protected boolean startSlide(boolean blocked)
    {
        // Returns false if already sliding or blocked, so the slide is not restarted.
        if(6 != this.state && !blocked)
        {
            this.state = 6;
            this.animTimer = 4;
            return true;
        }
        else
        {
            return false;
        }
    }
    
    // 改变方向
    protected void changeDirection(int tileType)
    {
        switch(tileType)
        {
            // Tiles 26 to 29 are corners that redirect travel, e.g. tile 26 turns left-moving (1)
            // into down (8) and up-moving (4) into right (2); other directions pass through
            // unchanged.
            case 26:
                if(1 == this.direction)
                {
                    this.direction = 8;
                }
                else if(4 == this.direction)
                {
                    this.direction = 2;
                }
                break;
            case 27:
                if(2 == this.direction)
                {
                    this.direction = 8;
                }
                else if(4 == this.direction)
                {
                    this.direction = 1;
                }
                break;
            case 28:
                if(2 == this.direction)
                {
                    this.direction = 4;
                }
                else if(8 == this.direction)
                {
                    this.direction = 1;
                }
                break;
            case 29:
                if(1 == this.direction)
                {
                    this.direction = 4;
                }
                else if(8 == this.direction)
                {
                    this.direction = 2;
                }
        }

        this.animTimer = 2;
        if(null != this.frames)
        {
            // frameIndex is indexed by the direction value itself, so direction 8 picks frame 2.
            this.view.setImage(this.frames[this.frameIndex[this.direction]], this.view.frameCount);
        }

    }
    
    // 获取速度
    public int getSpeed()
    {
        int speed = 4;
        if(this.state == 6 || this.forcedDir != 0)
        {
            // Sliding (state 6) or a forced direction doubles the value from 4 to 8.
            speed <<= 1;
        }

        return speed;
    }
    
    // 在金色爆炸中消失
    public void explode()
    {
        // Only an object in state 0 can be destroyed, so repeat hits during state 7 are ignored.
        if(0 == this.state)
        {
            this.state = 7;
            this.animTimer = 8;

            // Takes the first of the two shared bursts whose life is below 1; if both are active
            // the state still changes but no burst appears.
            for(int i = 0; i < 2; ++i)
            {
                if(GameData.bursts[i].life < 1)
                {
                    // Adding 8 centres the burst on the 16-pixel sprite.
                    GameData.bursts[i].posX = this.posX + 8;
                    GameData.bursts[i].posY = this.posY + 8;
                    GameData.bursts[i].spawn(250, 190, 70);
                    break;
                }
            }
        }
    }
    
    // 在蓝色水花中消失
    public void splash()
    {
        if(0 == this.state)
        {
            this.state = 7;
            this.animTimer = 8;

            for(int i = 0; i < 2; ++i)
            {
                if(GameData.bursts[i].life < 1)
                {
                    GameData.bursts[i].posX = this.posX + 8;
                    GameData.bursts[i].posY = this.posY + 8;
                    GameData.bursts[i].spawn(25, 19, 250);
                    break;
                }
            }
        }
    }
    
    // 检查是否可以移动
    protected boolean canMove(TileMap map, int dir)
    {
        // Starts from the cell set by the last updateCell, so that call must precede this one.
        int tileCol = this.col;
        int tileRow = this.row;
        int tileType = map.getTile(tileCol, tileRow);
        if(tileType >= 64)
        {
            return false;
        }
        else
        {
            int mask = this.wallMasks[tileType];
            // For enemy type 2, tile 4 is passable whatever its mask. Otherwise the current
            // tile must have no wall bit for dir within the 4-bit group chosen by dirShift.
            if(this.type == 2 && tileType == 4 || 0 == (mask >> this.dirShift & 15 & dir))
            {
                switch(dir)
                {
                    case 1:
                        --tileCol;
                        break;
                    case 2:
                        ++tileCol;
                        break;
                    case 4:
                        --tileRow;
                        break;
                    case 8:
                        ++tileRow;
                }

                // A nonzero packed byte in the target cell, such as another object's pelletMark,
                // blocks movement before its walls are even checked.
                if(TileMap.getPackedByte(tileRow * 32 + tileCol) != 0)
                {
                    return false;
                }
                else
                {
                    int nextType = map.getTile(tileCol, tileRow);
                    if(nextType >= 64)
                    {
                        return false;
                    }
                    else if(this.type == 2 && nextType == 4)
                    {
                        return true;
                    }
                    else
                    {
                        // Entry into the neighbour is tested against reverseDir[dir], so moving
                        // right (2) checks the neighbour's left bit (1), and moving down (8)
                        // checks its up bit (4).
                        return 0 == (this.wallMasks[nextType] >> this.dirShift & 15 & this.reverseDir[dir & 15]);
                    }
                }
            }
            else
            {
                return false;
            }
        }
    }
    
    // 检查当前方向在掩码中是否畅通
    protected boolean isOpenDir(int mask)
    {
        // Tests the current direction rather than a given one, against the 4-bit group selected by
        // dirShift.
        return 0 == (mask >> this.dirShift & this.direction & 15);
    }
}
