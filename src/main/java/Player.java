/*
 * Runs the player sprite on a 32-column grid of 16-pixel cells, one frame per updateCell call.
 * updateCell first checks nearby blocks and enemies for collisions, then lets handleTile react
 * once to the tile under the player, then applies a queued forced move or steps the player by its
 * speed in the facing direction. Walking into a block cell makes tryPush claim one of six block
 * slots; pushBlock then keeps that block at a fixed offset ahead of the player until releaseBlock
 * writes its mark back into the packed grid. restorePosition undoes a step and drops any push, and
 * reset returns to the point set by setPosition or by tile 2.
 */
import javax.microedition.lcdui.Image;

public class Player extends Pacman {
    /**
     * Stored on every updateCell call so tryPush and pushBlock can reach the grid without taking
     * it as a parameter.
     */
    TileMap map;
    public int keyCount;
    public int gemCount;
    /**
     * Where reset puts the player. setPosition sets it, and collecting tile 2 moves it to that
     * cell's corner.
     */
    private int resetX;
    private int resetY;
    public Image manImage;
    public Image pushImage;
    /**
     * The block being pushed, or null. While it is set, updateCell moves the block with the player
     * instead of checking the cell ahead.
     */
    private TileWalker pushedBlock;
    /**
     * Block position relative to the player, capped at 16 so the block sits one cell ahead.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Set to 4 whenever handleTile gets past the tile-43 check, and counted down only while
     * standing on 43.
     */
    public int cooldown;
    private boolean moved = false;

    /**
     * Images load only once, and a failed load leaves them null with the exception dropped. Every
     * call still resets the player to state 0, facing direction 8, with four walking frames
     * starting at frame 8.
     */
    public void loadImages() {
        if (null == manImage) {
            try {
                manImage = Image.createImage("/man");
                pushImage = Image.createImage("/push");
            } catch (Exception exc) {
            }
        }
        state = 0;
        animTimer = 0;
        direction = 8;
        view.setImage(manImage, 16);
        view.setFrameRange(8, 4);
        view.frameDelay = 2;
    }

    /**
     * Returns true when this frame's movement should stop (a wall ahead, a hazard, a warp or a
     * held button) and false to let updateCell carry on.
     */
    private boolean handleTile(TileMap mp) {
        int idx;
        int flags;
        int tile = mp.getTile(col, row);
        if (tile != 41) stopped = false;
        // lastCol and lastRow hold the last cell handled; returning here stops one cell
        // being handled twice while the player stays in it.
        if (col == lastCol && row == lastRow) 
            return false;
        // Tiles act only when the player sits exactly on a cell.
        if (!isAligned()) {
            return false;
        }
        if (tile >= 64) 
            return false;
        // Mask layout as used here: low 4 bits are blocked directions, 0x80 slides, 0x1f00
        // redirects, 0x2000 collects, 0x4000 is a gated cell, 0x8000 allows repeats, bits 16-18 a
        // counter index and bits 24+ block pushing.
        flags = wallMasks[tile];
        // Without 0x8000 the cell is remembered, so it fires once. With it, lastCol becomes -1, so
        // the same cell fires again on every aligned frame.
        if (0 == (flags & 0x8000)) {
            lastCol = col;
            lastRow = row;
        } else {
            lastCol = -1;
        }
        // A gated cell is cleared and lowers the counter named in bits 16-18.
        if (0 != (flags & 0x4000)) {
            mp.setTile(col, row, 0);
            GameData.decrementCount(flags >> 16 & 7);
            TileMap.sound.playSound(3);
            return false;
        }
        if (0 != (flags & 0x1f00)) {
            if (state == 6) {
                state = 0;
                animTimer = 0;
            }
            // Redirects apply only while counter 7 is empty. Otherwise the tile falls through and
            // is handled as an ordinary one below.
            if (!GameData.hasCount(7)) {
                // A queued turn that is neither straight on nor straight back is dropped while the
                // player is moving.
                if (forcedDir != 0 && animTimer > 0 && forcedDir != direction && forcedDir != getReverseDir()) {
                    forcedDir = 0;
                    return false;
                }
                // bit 0x1000 picks a random direction, otherwise the tile dictates it
                if (0 != (flags & 0x1000)) {
                    // The low two bits of the clock pick 1, 2, 4 or 8. For example, a time ending
                    // in binary 10 gives 1<<2 = 4.
                    forcedDir = 1 << (System.currentTimeMillis() & 3L);
                } else {
                    forcedDir = flags >> 8 & 0xf;
                }
                return false;
            }
        }
        // A queued direction takes over once the player reaches an aligned cell.
        if (forcedDir != 0) {
            direction = forcedDir;
            forcedDir = 0;
        }
        // A sliding tile starts a slide. Without counter 6, the player instead turns as the tile
        // dictates and the walking frames are redrawn, which ends handling of this cell.
        if (0 != (flags & 0x80)) {
            startSlide(GameData.hasCount(6));
            if (!GameData.hasCount(6)) {
                frames = null;
                changeDirection(tile);
                view.setImage(manImage, 16);
                view.setFrameRange(frameIndex[direction] << 2, 4);
                return false;
            }
        } else 
            if (state == 6) {
                state = 0;
                animTimer = 0;
            }
        // Collected tiles are cleared. Tile 2 lowers keyCount and makes the cell corner the new
        // reset point, tile 32 adds a gem, and the rest raise the counter from bits 16-18.
        if (0 != (flags & 0x2000)) {
            mp.setTile(col, row, 0);
            if (tile == 2) {
                if (keyCount > 0) {
                    keyCount--;
                }
                TileMap.sound.playSound(0);
                // Snaps to the cell corner. For example, posX 37 gives 37 - 5 = 32.
                resetX = posX - posX % 16;
                resetY = posY - posY % 16;
            } else if (tile == 32) {
                TileMap.sound.playSound(1);
                gemCount++;
            } else {
                TileMap.sound.playSound(1);
                GameData.incrementCount(flags >> 16 & 7);
            }
            return false;
        }
        if (tile == 43) {
            if (cooldown > 0) {
                cooldown--;
            }
            // Cell 43 holds the player until a block stands on its linked button; the cooldown
            // counts down only while standing on it.
            return !mp.isBlockOnButton(col, row);
        }
        // Any tile other than 43 that gets this far refills the cooldown.
        cooldown = 4;
        // A wall bit that matches the facing direction stops the player, and a mid-step position
        // is rolled back.
        if (0 != (flags & direction & 0xf)) {
            if (0 != animTimer) {
                restorePosition();
            }
            return true;
        }
        switch (tile) {
            // Tiles 3 and 4 kill the player unless counter 5 or counter 4, respectively, is set.
            case 3: 
                if (!GameData.hasCount(5)) {
                    splash();
                    return true;
                }
                break;
            case 4: 
                if (!GameData.hasCount(4)) {
                    explode();
                    return true;
                }
                break;
            case 11: 
            case 30: 
            case 34:
                TileMap.sound.playSound(3);
                mp.setTile(col, row, 0);
                break;
            case 21: 
                // State 3 is one of the states in which updateCell hides the sprite and returns
                // early.
                state = 3;
                TileMap.sound.playSound(4);
                return true;
            case 33: 
                GameData.clearCounts();
                break;
            case 35: 
                mp.swapSpecialTiles();
                TileMap.sound.playSound(6);
                break;
            case 39: 
                TileMap.sound.playSound(6);
                break;
            case 40: 
                // Every stuck enemy of type 4 turns back at once.
                for (idx = 0; idx < GameData.enemyCount; ++idx) 
                    GameData.enemies[idx].turnIfStuck();
                TileMap.sound.playSound(6);
                break;
            case 41: 
                if (warpToPortal()) {
                    TileMap.sound.playSound(2);
                    return true;
                }
                break;
            case 42: 
                explode();
                mp.setTile(col, row, 0);
                break;
            case 46: 
                mp.setTile(col, row, 1);
                break;
        }
        return false;
    }

    /**
     * Checks the cell at pixel px,py that the player's leading edge is entering. It either allows
     * the step, starts a push, or rolls back with restorePosition.
     */
    private void handleCellAt(TileMap mp, int px, int py) {
        int tile = mp.getTile(px / 16, py / 16);
        if (tile >= 64) 
            return;
        int flags = wallMasks[tile];
        switch (tile) {
            case 10: 
                // A resting block tile (10) becomes a moving block in a free slot, because a mark
                // of 0 makes tryPush search the slots, and its tile is then cleared.
                if (tryPush(px, py, 0)) {
                    mp.setTile(px / 16, py / 16, 0);
                    return;
                }
                break;
            case 31: 
            // Tiles 31 and 44 turn into tile 1 and refuse the step.
            case 44: 
                mp.setTile(px / 16, py / 16, 1);
                restorePosition();
                return;
            case 34: 
                // Tile 34 blocks only while keyCount is above zero.
                if (keyCount > 0) {
                    restorePosition();
                }
                return;
        }
        if (0 != (flags & 0x4000)) {
            // A gated cell can be entered only while its counter is set.
            if (!GameData.hasCount(flags >> 16 & 7)) {
                restorePosition();
            }
            return;
        }
        // The side facing the player, given by getReverseDir, is tested against the wall bits.
        if (0 != (flags & getReverseDir() & 0xf)) {
            restorePosition();
            return;
        }
        // The packed index is row*32+col. For example, px 40 and py 70 give 4*32+2 = 130.
        byte mark = TileMap.getPackedByte(py / 16 * 32 + px / 16);
        // Bit 0x80 means a block stands in the cell, and the low 7 bits give its slot.
        if (0 != (mark & 0x80)) 
            if (!tryPush(px, py, mark)) {
                restorePosition();
            }
    }

    /**
     * After the step is undone, the single push frame for the facing direction is shown and any
     * held block is let go.
     */
    protected void restorePosition() {
        super.restorePosition();
        view.setImage(pushImage, 4);
        view.setFrameRange(frameIndex[direction], 1);
        releaseBlock();
    }

    /**
     * The order of steps matters: collisions first, then the state gates, tile effects, a queued
     * move and finally the normal step.
     */
    public void updateCell(TileMap mp) {
        map = mp;
        super.updateCell(mp);
        // cx,cy follow the leading edge. They use the left or top side for moves toward 0, and the
        // far side minus 4 for moves away from it.
        int cx = posX;
        int cy = posY;
        
        scanNeighbours();
        switch (state) {
            case 1: 
            case 3: 
                view.image = null;
                return;
            case 6: 
                animTimer = 2;
                break;
            case 7: 
                view.image = null;
                --animTimer;
                if (animTimer < 1) {
                    state = 1;
                }
                return;
        }
        view.setImage(manImage, 16);
        view.setFrameRange(frameIndex[direction] << 2, 4);
        if (handleTile(mp)) {
            releaseBlock();
            moved = false;
            return;
        }
        moved = false;
        if (applyQueuedMove(mp)) {
            pushBlock();
            return;
        }
        int speed = getSpeed();
        if (animTimer > 0) {
            animTimer--;
            switch (direction) {
                case 1: 
                    posX -= speed;
                    cx = posX;
                    break;
                case 2: 
                    posX += speed;
                    // For example, posX 30 moving right gives cx 42, which is column 2.
                    cx = (posX + 16) - 4;
                    break;
                case 4: 
                    posY -= speed;
                    if (posY < 0) {
                        posY = 0;
                    }
                    cy = posY;
                    break;
                case 8: 
                    posY += speed;
                    // 496 is 31*16, the top of the last of 32 rows.
                    if (posY > 496) {
                        posY = 496;
                    }
                    cy = (posY + 16) - 4;
                    break;
            }
            // With a held block, the leading edge moves by the block offset so that the cell in
            // front of the block is tested.
            if (pushBlock()) {
                cx += offsetX;
                cy += offsetY;
            }
        } else {
            releaseBlock();
        }
        // The sprite animates only on frames where the position changed.
        if (posX != prevPosX || posY != prevPosY) {
            view.advanceFrame();
        }
        if (col != cx / 16 || row != cy / 16) {
            if (null != pushedBlock) {
                // If the pushed block is kept out of the cell in front of it, both are rolled back
                // and the push ends; otherwise the block follows the player at the fixed offset.
                if (pushedBlock.canEnter(mp, cx, cy)) {
                    pushedBlock.posX = pushedBlock.prevPosX;
                    pushedBlock.posY = pushedBlock.prevPosY;
                    restorePosition();
                } else {
                    pushedBlock.posX = posX + offsetX;
                    pushedBlock.posY = posY + offsetY;
                    pushedBlock.markCells();
                }
            } else {
                handleCellAt(mp, cx, cy);
            }
        }
        // State 6 holds a still frame and turns the player around when its timer runs out.
        if (state == 6) {
            view.frame = view.startFrame;
            if (animTimer == 0) {
                direction = getReverseDir();
            }
        }
        // A player left between cells with no timer gets one more step, so it always ends on a
        // cell.
        if (state != 6 && animTimer == 0 && !isAligned()) {
            animTimer++;
        }
    }

    /**
     * Moves one speed step in forcedDir. The facing changes only when animTimer is 0. Returns true
     * whenever a direction is queued, so updateCell pushes the block and skips its normal step.
     */
    private boolean applyQueuedMove(TileMap mp) {
        int cx = posX;
        int cy = posY;
        switch (forcedDir) {
            case 0: 
                return false;
            case 1: 
                posX -= getSpeed();
                cx = posX;
                break;
            case 2: 
                posX += getSpeed();
                cx = (posX + 16) - getSpeed();
                break;
            case 4: 
                posY -= getSpeed();
                if (posY < 0) {
                    posY = 0;
                }
                cy = posY;
                break;
            case 8: 
                posY += getSpeed();
                if (posY > 496) {
                    posY = 496;
                }
                cy = (posY + 16) - getSpeed();
                break;
        }
        if (col != cx / 16 || row != cy / 16) {
            handleCellAt(mp, cx, cy);
        }
        if (0 == animTimer) {
            direction = forcedDir;
        } else {
            animTimer--;
        }
        return true;
    }

    public void setPosition(int px, int py) {
        posX = px;
        posY = py;
        resetX = px;
        resetY = py;
    }

    /**
     * Turning lets go of any block, and each call grants 4 timer steps of movement.
     */
    public void setFacing(int dir) {
        if (dir != this.direction) {
            releaseBlock();
        }
        this.direction = dir;
        animTimer = 4;
        moved = true;
    }

    /**
     * Claims a block slot and places the block one cell ahead in dir. Returns false when the cell
     * beyond is out of range, walled on the entering side or already marked, or when no slot is
     * free.
     */
    private boolean tryPush(int px, int py, int mark) {
        int dir = forcedDir != 0 ? forcedDir : direction;
        // A block already in the grid (mark non-zero) cannot leave tile 43, or a tile whose bits
        // 24 and up block this direction.
        if (mark != 0) {
            int tile = map.getTile(px / 16, py / 16);
            if (tile >= 64 || tile == 43) {
                return false;
            }
            if ((wallMasks[tile] >> 24 & dir) != 0) {
                return false;
            }
        }
        switch (dir) {
            case 1: 
                px -= 16;
                break;
            case 2: 
                px += 16;
                break;
            case 4: 
                py -= 16;
                break;
            case 8: 
                py += 16;
                break;
        }
        int cell = map.getTile(px / 16, py / 16);
        if (cell >= 64) 
            return false;
        // The target cell's push-block bits are tested against the reversed direction from
        // reverseDir.
        if ((wallMasks[cell] >> 24 & reverseDir[dir & 0xf]) != 0) {
            return false;
        }
        // Any block or enemy mark in the cell beyond stops the push.
        if (0 != TileMap.getPackedByte(py / 16 * 32 + px / 16)) 
            return false;
        int idx;
        if (0 != (mark & 0x80)) {
            idx = mark & 0x7f;
        } else {
            idx = 0;
            // Takes the first inactive of the six slots. If all six are active, the push is
            // refused.
            for (; idx < 6 && GameData.blocks[idx].active; ++idx) ;
        }
        if (idx >= 6) {
            return false;
        }
        pushedBlock = GameData.blocks[idx];
        pushedBlock.active = true;
        pushedBlock.stopped = false;
        pushedBlock.clearMarks();
        // For example, posX 100 moving right gives a leading edge of 112 and px 128, so the offset
        // is 28, capped to 16. Moving left gives px 84 and an offset of -16, which is left as it
        // is.
        offsetX = px - posX;
        offsetY = py - posY;
        if (offsetX > 16) {
            offsetX = 16;
        }
        if (offsetY > 16) {
            offsetY = 16;
        }
        pushedBlock.state = 0;
        pushedBlock.animTimer = 0;
        pushedBlock.direction = dir;
        pushedBlock.posX = posX + offsetX;
        pushedBlock.posY = posY + offsetY;
        pushedBlock.updateCell(map);
        return true;
    }

    /**
     * Writes the block's pelletMark into the packed cell under its top-left corner, but only if
     * the block is still active, so the grid sees it again, then forgets the block.
     */
    private void releaseBlock() {
        if (pushedBlock != null) {
            int idx = pushedBlock.posX / 16 + pushedBlock.posY / 16 * 32;
            if (pushedBlock.active) {
                TileMap.setPackedByte(idx, pushedBlock.pelletMark);
            }
            pushedBlock = null;
        }
    }

    /**
     * Looks in the packed cell at index for a moving block or an enemy whose box overlaps the
     * player. A hit explodes both.
     */
    private void interactAt(int index) {
        // 1024 is the 32x32 cell count.
        if (index >= 1024 || index < 0) return;
        byte mark = TileMap.getPackedByte(index);
        // Bit 0x80 marks a block and 0x40 an enemy; a negative byte means bit 0x80 is set, and the
        // low 6 bits give the slot.
        if (0 == (mark & 0xc0)) {
            return;
        }
        Pacman entity;
        int inset;
        // Blocks that are not moving are ignored.
        if (mark < 0) {
            entity = GameData.blocks[mark & 0x3f];
            if (entity.animTimer == 0) {
                return;
            }
            inset = 0;
        } else {
            entity = GameData.enemies[mark & 0x3f];
            // Enemies use a 4-pixel inset on each side, so their 16-pixel boxes must overlap by more
            // than 8 pixels; blocks only need to touch.
            inset = 4;
        }
        // For example, with the player at posX 0, an enemy at 9 fails the overlap test because 13
        // > 12, while one at 8 passes because 12 is not greater than 12.
        if (posX + inset > entity.posX + 16 - inset) {
            return;
        }
        if (entity.posX + inset > posX + 16 - inset) {
            return;
        }
        if (posY + inset > entity.posY + 16 - inset) {
            return;
        }
        if (entity.posY + inset > posY + 16 - inset) {
            return;
        }
        explode();
        entity.explode();
    }

    /**
     * Checks the player's own packed cell and its eight neighbours, but only in state 0 and while
     * the respawn timer is zero.
     */
    private void scanNeighbours() {
        if (state != 0 || TileMap.respawnTimer != 0) {
            return;
        }
        interactAt(cell);
        interactAt(cell + 1);
        interactAt(cell - 1);
        interactAt(cell + 32);
        interactAt(cell - 32);
        interactAt(cell + 32 + 1);
        interactAt(cell + 32 - 1);
        interactAt(cell - 32 + 1);
        interactAt(cell - 32 - 1);
    }

    /**
     * Updates the held block, then pins it at the player's offset and facing. If the block's tile
     * effect reports true, the player is rolled back. Returns true whenever a block is held.
     */
    private boolean pushBlock() {
        if (null != pushedBlock) {
            view.setImage(pushImage, 4);
            view.setFrameRange(frameIndex[direction], 1);
            pushedBlock.updateCell(map);
            pushedBlock.clearMarks();
            pushedBlock.posX = posX + offsetX;
            pushedBlock.posY = posY + offsetY;
            pushedBlock.direction = direction;
            if (pushedBlock.applyTileEffect(map)) {
                prevPosX = posX;
                prevPosY = posY;
                restorePosition();
            }
            return true;
        }
        return false;
    }

    public void stopIfBlocked() {
        // explode runs when the player is aligned or pushing nothing, so it is skipped only
        // mid-step with a block.
        if (isAligned() || null == pushedBlock) {
            explode();
        }
    }

    /**
     * Returns to the last reset point in state 0, facing direction 8.
     */
    public void reset() {
        posX = resetX;
        posY = resetY;
        state = 0;
        animTimer = 0;
        direction = 8;
    }
}
