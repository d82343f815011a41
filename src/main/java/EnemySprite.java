/*
 * Moves and draws one enemy on the tile map. Each tick updateCell runs the base update, then
 * tryAction handles the tile under the enemy and, unless that says to stay, chooseAction picks a
 * direction that movement follows for a few ticks while animTimer counts down. Images come from a
 * static per-type cache shared by every instance, filled lazily by render and emptied by
 * clearCache. state, animTimer, direction, lastCol/lastRow and stuck carry the behaviour from one
 * tick to the next.
 */
import javax.microedition.lcdui.Image;

public class EnemySprite extends Pacman
{
    /**
     * Second value passed to view.setImage, indexed by the enemy type, which ranges 1 to 9.
     */
    private byte[] frameCounts =
            {1, 1,  1,   1,   1,   1,   2,   4,   4,   4};

    /**
     * One slot per enemy type 1 to 9, each holding four direction images once render has loaded
     * them; the constructor never allocates slot 0.
     */
    private static Image[][] frameImages = new Image[10][];
    
    /**
     * Set when chooseAction found no open direction and cleared on any successful choice; only
     * turnIfStuck reads it.
     */
    private boolean stuck;
    
    // packed file-name characters for each sprite type's images
    private static final int[] packedNames =  {
        0,
        1717924727,
        1660944384,
        1677721600,
        1701147511,
        1717924727,
        1734701943,
        1778384896,
        1778384896,
        1778384896
    };

    public EnemySprite(int imageNo)
    {        
        type = imageNo;
        // A null slot 1 is taken to mean the cache is unallocated, so the first enemy built
        // allocates four empty image slots for every type.
        if (null == frameImages[1])
        {
            for (int i=1; i<10; i++)
            {
                frameImages[i] = new Image[4];
            }
        }
        dirShift = 20;
    }

    public void render()
    {
        frames = frameImages[type];
        // A null first frame means this type's images are not loaded yet, so loading happens once
        // per type.
        if (null == frames[0])
        {        	
            char[] imageToken = new char[7];
            "/xn.png".getChars(0, imageToken.length, imageToken, 0);
            int packedToken = packedNames[type];
            try
            {
                // The top byte of the packed value replaces the second path character to load
                // frame 0, and frames 1 and 2 start as aliases of it.
                imageToken[1] = (char)(packedToken>>24);
                frames[0] = Image.createImage(new String(imageToken));
                frames[1] = frames[0];
                frames[2] = frames[0];
                // Each of the three lower bytes, when nonzero, replaces the third path character
                // and loads frames 1, 2 and 3 in turn; a zero byte keeps the alias. Frame 3 copies
                // frame 1 before its own byte is read, so a value whose two low bytes are zero
                // gives frames 0 and 2 one image and frames 1 and 3 another.
                imageToken[2] = (char)((packedToken>>16) & 0xFF);
                if (imageToken[2] != 0)
                    frames[1] = Image.createImage(
                            new String(imageToken));
                frames[3] = frames[1];
                imageToken[2] = (char)((packedToken>>8) & 0xFF);
                if (imageToken[2] != 0)
                    frames[2] = Image.createImage(
                            new String(imageToken));
                imageToken[2] = (char)((packedToken) & 0xFF);
                if (imageToken[2] != 0)
                    frames[3] = Image.createImage(
                            new String(imageToken));
            }
            catch (Exception _ee)
            {
                // The alert shows the path that failed; if frame 0 itself failed it stays null and
                // the next render tries again.
                TileWorld.showAlert(
                        "Error : " + new String(imageToken));
            }
        }
		
        view.setImage(frames[frameIndex[direction]],
                frameCounts[type]);
        // Takes the two-bit field of 4096 at bit 2*type, plus one: for type 6 the shift is 12, the
        // field is 1 and the delay is 2; every other type from 1 to 9 gets a field of 0 and a
        // delay of 1.
        view.frameDelay = 1+((4096
                >>(type+type))&3);
    }
    
    public void clearCache()
    {
        for (int i=0; i<10; i++)
        {
            frameImages[i] = null;
        }
    }

    /**
     * Handles the cell the enemy stands on and returns true when it must not move this tick, in
     * which case updateCell skips chooseAction and motion.
     */
    private boolean tryAction(TileMap map)
    {
        int moveTile = map.getTile(col, row);
        if (moveTile != 41)
        {
            stopped = false;
        }
        boolean result=false;
        // lastCol and lastRow hold the last cell that was handled, so the same cell is not
        // acted on twice while the sprite stays in it.
        if (col == lastCol && row == lastRow)
            return result;
        // Cell actions fire only once the sprite sits exactly on the cell.
        if (!isAligned())
        {
            return result;
        }
        if (moveTile >= 64)
        {
            return result;
        }
        int newTileMask = wallMasks[moveTile];   	
        // If bit 0x8000 is clear the cell is remembered; if it is set lastCol becomes -1, so
        // the cell's action can run again.
        if (0 == (newTileMask & 0x8000))
        {
            lastCol = col;
            lastRow = row;
        }
        else
        {
            lastCol = -1;
        }
        // Bits 0x1f00 make a direction-forcing tile, acted on only between steps. With bit 0x1000
        // the direction is 1, 2, 4 or 8 from the clock's low two bits; otherwise bits 8 to 11 give
        // it, so a mask of 0x0400 forces direction 4. A blocked forced direction makes the enemy
        // wait; an open one starts a two-tick step.
        if (0 != (newTileMask & 0x1f00)
                && animTimer == 0)
        {
            if (0 != (newTileMask & 0x1000))
            {
                direction = (1 << (System.currentTimeMillis()&3));
            }
            else
            {
                direction = (newTileMask >> 8) & 15;
            }
            this.forcedDir = direction;
            if (!canMove(map, direction))
            {
                result = true;
            }
            else
            {
                animTimer = 2;
            }
            return result;
        }
        this.forcedDir=0;
        // Bit 0x0080 tiles start a slide and take their direction from the tile, reversing if that
        // way is blocked; the result stays false, so updateCell goes on to chooseAction and
        // motion.
        if (0 != (newTileMask & 0x0080))
        {
            startSlide(false);
            changeDirection(moveTile);
            if (!canMove(map, direction))
            {
                direction = getReverseDir();
            }
            return result;
        }
        if (state == 6)
        {
            state = 0;
			animTimer = 0;
        }
        // Type 2 enemies pass over tile 4 with no action.
        if (type == 2 && moveTile == 4)
        {
            return result;
        }
		// Tile 3 splashes and stays; 43 stays unless the player or a block is on the button; 42
		// explodes, clears the tile to 0 and stays; 40 makes every stuck type-4 enemy reverse; 35
		// swaps special tiles; 41 stays or not as warpToPortal says.
		switch (moveTile)
        {
        case 3:
            splash();
            result = true;
			break;
        case 43:
            result = !map.isPlayerOnButton(col,row)
                    && !map.isBlockOnButton(col,row);
			break;
        case 42:
            explode();
            map.setTile(col, row, 0);
            result = true;
			break;
        case 40:
            for (int i=0; i< GameData.enemyCount; i++)
            {
                GameData.enemies[i].turnIfStuck();
            }
            TileMap.sound.playSound(6);
			break;
        case 35:
            map.swapSpecialTiles();
            TileMap.sound.playSound(6);
			break;
        case 41:
			result =warpToPortal();
			break;
        }
        return result;
    }

    public void updateCell(TileMap map)
    {
        
        // Marks are cleared before the base update and set again only on the paths that reach
        // markCells.
        clearMarks();
        
        super.updateCell(map);
        int lastPosX = posX;
        int lastPosY = posY;

        // While the map's respawnTimer is nonzero, only the base update runs.
        if (TileMap.respawnTimer != 0) return;

        frames = frameImages[type];
        view.setImage(frames[frameIndex[direction]],
                frameCounts[type]);

        // State 7 keeps the sprite hidden and counts animTimer down, so with animTimer 3 it
        // becomes state 1 on the third tick; state 1 stays hidden and is not left here; state 6
        // sets animTimer to 2 and carries on.
        switch (state)
        {
        case 7:
            view.image = null;
            if (--animTimer<1)
            {
                state = 1;
            }
            return;
        case 6:
            animTimer = 2;
            break;
        case 1:
            view.image = null;
            animTimer = 1;
            return;
        }

        if (tryAction(map))
        {
            markCells();
            return;
        }

        chooseAction(map);
        // chooseAction may have changed direction, so the image is chosen again.
        view.setImage(frames[frameIndex[direction]],
                frameCounts[type]);

        int charOffset = getSpeed();

        // Moves charOffset pixels per tick while animTimer runs; only y is clamped, to 0 through
        // 496, the top of row 31.
        if (animTimer > 0)
        {
            animTimer--;
            switch (direction)
            {
            case 1:
                posX -= charOffset;
                lastPosX = posX;
                break;
            case 2: 
                posX += charOffset;
                lastPosX = posX + 16 - 4;
                break;
            case 4:  
                posY -= charOffset;
                if (posY<0) posY=0;
                lastPosY = posY;
                break;
            case 8:  
                posY += charOffset;
                if (posY>31*16) posY=31*16;
                lastPosY = posY+16-4;
                break;
            }
        }
       
        // The animation advances only when the position actually changed from prevPosX and
        // prevPosY.
        if (posX!=prevPosX || posY!=prevPosY)
        {
            view.advanceFrame();
        }

        // A step that ends between cells gets one more tick, so the enemy keeps moving until
        // aligned; state 6 is excluded.
        if (state != 6 && animTimer == 0)
        {
            if (!isAligned()) animTimer++;
        }

        markCells();
    }

    /**
     * Runs only when idle. Builds up to four candidate directions for the enemy type and takes the
     * first one canMove allows, starting a four-tick step; unused slots stay 0 and end the search.
     * Type 4 and any unlisted type try only the current direction.
     */
    private void chooseAction(TileMap map)
    {
        if (animTimer>0 || state != 0) return;

        int btmp;
        int[] newDirs = new int[4];
        int dirCount = 0;
        newDirs[ dirCount ] = direction;
        // Type 2 tries straight, right, left, back; 3 straight, back; 5 straight, left, right,
        // back; 7 straight, then one of left, back or right. Types 1 and 9 overwrite slot 0,
        // trying left, straight, right, back and right, straight, left, back.
        switch (type)
        {
			case 7:
                   newDirs[++dirCount] =
                           pickRandom(getTurnLeftDir(), getReverseDir(),
                                      getTurnRightDir());
                   break;
            case 2:
                newDirs[++dirCount] =getTurnRightDir();
                newDirs[++dirCount] =getTurnLeftDir();
                newDirs[++dirCount] =getReverseDir();
                break;
            case 3:
                   newDirs[++dirCount] =
                           getReverseDir();
            break;

			case 8:
				// Type 8 tries a single random direction taken from the clock.
				newDirs[0] = 1<<(System.currentTimeMillis()&3);
				break;

			case 6:
				// Type 6 gets two directions packed in the low two nibbles of the map's answer; a
				// zero nibble ends the list early.
				btmp = map.computeDirection(col, row);
				newDirs[0] = btmp & 15;
				newDirs[1] = (btmp>>4) & 15;
				break;
            case 5:
                   newDirs[++dirCount] =
                           getTurnLeftDir();
                   newDirs[++dirCount] =
                           getTurnRightDir();
				newDirs[++dirCount] =(
                        getReverseDir());
				break;
            case 1:
                newDirs[dirCount++] = getTurnLeftDir();
                newDirs[dirCount++] = direction;
                newDirs[dirCount++] = getTurnRightDir();
                newDirs[dirCount] = getReverseDir();
                break;
            case 9:
                newDirs[dirCount++] =
                                          getTurnRightDir();
				newDirs[dirCount++] = direction;
                newDirs[dirCount++] =getTurnLeftDir();
                newDirs[dirCount] =getReverseDir();
				break;

        }
        for (int i = 0; i < 4; i++)
        {
            if (newDirs[i] == 0) break;
            if (canMove(map, newDirs[i]))
            {
                direction = newDirs[i];
                stuck = false;
                animTimer = 4;
                return;
            }
        }
        stuck = true;
        return;
    }
	
	public void turnIfStuck()
	{
		// Reverses only type-4 enemies whose last choice failed, which frees them because they
		// otherwise try only straight ahead.
		if (type == 4 && stuck)
		{
			direction = getReverseDir();
		}
	}

    /**
     * Picks by the clock's low seven bits: the value is halved while its low two bits are 3, then
     * 0, 1 or 2 selects one, two or three. For 127 the halving reaches 1 and returns two; for 126
     * the low bits are 2 and it returns three. The loop ends because zero has low bits 0.
     */
    private int pickRandom(int one, int two, int three)
    {
        int i;
        for (i=(int)(System.currentTimeMillis()&127); ((i&3)>2); i>>=1) ;
        return ((i&3)<2?((i&3)<1?one:two):three);
    }
}
