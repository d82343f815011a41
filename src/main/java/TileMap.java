/*
 * Runs one level of a tile game on a 32 by 32 map of 16-pixel cells, seen through a 112-pixel
 * view. Progress is held in the static field state. A host calls step once per frame to advance
 * runStateMachine and read a result code, and calls paint to draw what the current state needs.
 * Map bytes go through getTile and setTile, which resolve negative bytes through GameData's lookup
 * tables. A second per-cell byte grid is packed four to an int. Starting a level loads the map,
 * places the camera and player, spawns enemies from marker bytes and fills GameData.actors, which
 * both updateGame and paint walk.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    /**
     * Row-major 32 by 32 map indexed row * 32 + col. Bytes 64..99 mark enemy starts until
     * spawnEnemies clears them, and negative bytes index GameData's pair tables.
     */
    public static byte[] tileMap;
    /**
     * Per-cell bytes packed four to an int, accessed here through getPackedByte and setPackedByte;
     * startLevel zeroes cells 0..1023.
     */
    public static int[] packedBytes;
    /**
     * Frame counter incremented by step; computeDirection tests its bit of value 4, and updateGame
     * resets it to 0 when the level ends.
     */
    private int updateCount;
    /**
     * Set to 60 after a life is lost and to 0 at level start, then counted down once per
     * updateGame call.
     */
    public static int respawnTimer;
    /**
     * Shared images loaded by loadImages and dropped by unloadImages; spriteImage is passed to
     * hudRenderer.
     */
    public static Image iconImage;
    public static Image spriteImage;
    private AnimatedSprite hudRenderer;
    /**
     * Phase read by step, runStateMachine and paint. 4 runs updateGame, 5 scores a cleared level,
     * 6 advances the level, 7, 9 and 10 build an end message, pauseGame sets 12, and 13 forces a
     * full status-bar redraw.
     */
    public static int state;
    /**
     * Value that step returns; runStateMachine clears it to 0 at the start of each call.
     */
    private int nextResult = 0;
    /**
     * Top-left pixel of the view inside the 512-pixel map, kept in 0..400.
     */
    private int cameraX;
    private int cameraY;
    private Player player;
    /**
     * Raised when the timer field must be repainted; drawStatus lowers it after painting.
     */
    private boolean needsRedraw = false;
    private boolean resetPending = false;
    private boolean needsStatusRedraw = false;
    /**
     * Key count last painted. Setting it to -1 makes the next comparison differ for any
     * non-negative keyCount.
     */
    private int lastShownCount;
    public static SoundManager sound = new SoundManager();
    /**
     * 0 counts timerValue down to 0, 1 counts it up to 999, and 2 holds it at 0; beginCountdown
     * picks the mode.
     */
    private byte countMode = 0;
    /**
     * Number shown in the timer field. Its meaning follows countMode, and the level bonus and the
     * end message read it.
     */
    private int timerValue;
    /**
     * Clock time in milliseconds at which tickCounter next changes timerValue.
     */
    private long nextTickTime;
    private int savedTimer;
    /**
     * Each int holds four codes, lowest byte first; spawnEnemies takes byte (code & 3) of word (code
     * >> 2), so 9 words cover map bytes 64 to 99.
     */
    private static final int[] enemyCodes = new int[]{562106689, 578949698, 595792707, 612635716, 629478725, 646321734, 663164743, 680007752, 696850761};
    /**
     * Updates left until placeRandomTile tries again. It starts at 0, so the first time-trial
     * update already tries.
     */
    private int spawnCooldown;

    /**
     * hudRenderer is built after loadImages so it receives the loaded spriteImage; initGame first
     * creates the player.
     */
    TileMap() {
        this.initGame();
        this.loadImages();
        this.hudRenderer = new AnimatedSprite(spriteImage, 3);
    }

    /**
     * The state check runs after the machine, so on the frame that enters state 4 a key state of
     * 1024 already makes step return 2.
     */
    public int step() {
        ++this.updateCount;
        this.runStateMachine();
        if (state == 4 && GameView.getKeyState() == 1024) {
            this.nextResult = 2;
        }

        return this.nextResult;
    }

    // Pads the number with leading zeros to three digits.
    private String formatNumber(int value) {
        String text;
        // For example, 7 becomes "07" and then "007", while 1234 is returned unchanged.
        for(text = "" + value; text.length() < 3; text = "0" + text) {
        }

        return text;
    }

    /**
     * Paints at most one field per call, in the order timer, key count, lives, so a lower
     * field waits for a later frame.
     */
    private void drawStatus(Graphics graphics) {
        // The counts are redrawn whenever GameData.dirty is set, before the clip is narrowed to
        // the status bar.
        if (GameData.dirty) {
            GameData.drawCounts(graphics);
        }

        // All status drawing is clipped to the 10-pixel bar at y 116. Each field is a 22 by 8 box,
        // cleared before its digits are drawn.
        graphics.setClip(0, 116, TileWorld.screenWidth, 10);
        graphics.setColor(39, 101, 62);
        graphics.setFont(BoardScreen.font);
        if (this.needsRedraw) {
            graphics.fillRect(105, 117, 22, 8);
            graphics.setColor(255, 255, 255);
            graphics.drawString(this.formatNumber(this.timerValue), 105, 117, 0);
            this.needsRedraw = false;
        } else if (this.player.keyCount != this.lastShownCount) {
            this.lastShownCount = this.player.keyCount;
            graphics.fillRect(62, 117, 22, 8);
            graphics.setColor(255, 255, 255);
            graphics.drawString(this.formatNumber(this.lastShownCount), 62, 117, 0);
        } else if (this.needsStatusRedraw) {
            graphics.fillRect(15, 117, 22, 8);
            graphics.setColor(4, 160, 0);
            graphics.drawString(this.formatNumber(GameData.lives), 15, 117, 0);
            this.needsStatusRedraw = false;
        }

    }

    /**
     * Paints the strip, the icons from hudRenderer frames 1, 0 and 2, and then the numbers. Each
     * flag is raised just before a drawStatus call, and a field those calls do not reach stays
     * flagged for a later frame.
     */
    private void drawLevelIntro(Graphics graphics) {
        GameData.drawCounts(graphics);
        graphics.setColor(39, 101, 62);
        graphics.setClip(0, 0, TileWorld.screenWidth, TileWorld.screenHeight);
        graphics.fillRect(0, 116, TileWorld.screenWidth, 10);
        this.hudRenderer.setPosition(3, 116);
        this.hudRenderer.frame = 1;
        this.hudRenderer.drawClipped(graphics);
        this.hudRenderer.setPosition(47, 116);
        this.hudRenderer.frame = 0;
        this.hudRenderer.drawClipped(graphics);
        this.hudRenderer.setPosition(92, 116);
        this.hudRenderer.frame = 2;
        this.hudRenderer.drawClipped(graphics);
        this.needsRedraw = true;
        this.drawStatus(graphics);
        this.needsStatusRedraw = true;
        this.drawStatus(graphics);
        this.lastShownCount = -1;
        this.drawStatus(graphics);
    }

    /**
     * State 1 makes the next step move to state 2, and the step after that loads the level.
     */
    public void initGame() {
        state = 1;
        this.player = new Player();
    }

    private void updateGame() {
        // With cheat 4 entered, that exact key state sends the game straight to state 5 as if the
        // level were cleared.
        if (GameView.cheat4Entered && GameView.keyState == 4194304) {
            state = 5;
            this.updateCount = 0;
        } else {
            this.placeRandomTile();
            if (respawnTimer > 0) {
                --respawnTimer;
            }

            // Only the single-key codes 1, 2, 4 and 8 turn the player, and a non-zero animTimer
            // blocks them.
            if (0 == this.player.animTimer && (GameView.keyState == 1 || GameView.keyState == 2 || GameView.keyState == 4 || GameView.keyState == 8)) {
                this.player.setFacing(GameView.keyState);
            }

            int i;
            // Actors update before the camera moves, so the camera follows the player's new
            // position in the same frame.
            for(i = 0; i < GameData.actorCount; ++i) {
                if (null != GameData.actors[i]) {
                    GameData.actors[i].updateCell(this);
                }
            }

            // The camera scrolls once the player leaves the centre of the 112-pixel view.
            int margin = 48;
            // offset is the player's position inside the view, and 0..112 counts as on screen.
            int offset = this.player.posY - this.cameraY;
            // Inside the view the camera drifts by the player's speed toward keeping the player 48
            // pixels in. For example, with cameraY 100 and posY 130 the offset is 30, below 48, so
            // cameraY drops by the speed. A player outside the view makes the camera jump to 48
            // pixels before the player, then clamp.
            if (offset <= 112 && offset >= 0) {
                if (offset < margin) {
                    this.cameraY -= this.player.getSpeed();
                    if (this.cameraY < 0) {
                        this.cameraY = 0;
                    }
                } else if (offset > margin) {
                    this.cameraY += this.player.getSpeed();
                    // 400 is 512 - 112, the same bound that clampCamera uses.
                    if (this.cameraY > 400) {
                        this.cameraY = 400;
                    }
                }
            } else {
                // Both axes are recentred, so the horizontal test below normally finds the player
                // inside the view.
                this.cameraX = this.player.posX - margin;
                this.cameraY = this.player.posY - margin;
                this.clampCamera();
            }

            offset = this.player.posX - this.cameraX;
            if (offset <= 112 && offset >= 0) {
                if (offset < margin) {
                    this.cameraX -= this.player.getSpeed();
                    if (this.cameraX < 0) {
                        this.cameraX = 0;
                    }
                } else if (offset > margin) {
                    this.cameraX += this.player.getSpeed();
                    if (this.cameraX > 400) {
                        this.cameraX = 400;
                    }
                }
            } else {
                this.cameraX = this.player.posX - margin;
                this.cameraY = this.player.posY - margin;
                this.clampCamera();
            }

            // Actors receive the camera only after both axes are settled, so every actor draws
            // with the same offset.
            for(i = 0; i < GameData.actorCount; ++i) {
                if (null != GameData.actors[i]) {
                    GameData.actors[i].adjustView(this.cameraX, this.cameraY);
                }
            }

            // Each time the player reaches state 1, lives drops by one unless cheat 1 is
            // entered, and below 1 the game goes to state 10.
            if (this.player.state == 1) {
                sound.playSound(5);
                if (!GameView.cheat1Entered) {
                    --GameData.lives;
                }

                if (GameData.lives < 1) {
                    state = 10;
                } else {
                    // After a lost life the player resets and the countdown restarts from the
                    // level's time limit.
                    this.player.reset();
                    this.beginCountdown(GameData.timeLimit);
                    respawnTimer = 60;
                    this.needsStatusRedraw = true;
                    this.needsRedraw = true;
                }
            } else if (this.player.state == 3) {
                if (GameData.gameMode == 1) {
                    state = 9;
                } else {
                    state = 5;
                }

                this.updateCount = 0;
            }

            this.tickCounter();
            // When the countdown has reached 0 in countdown mode and cheat 2 is not entered,
            // stopIfBlocked is called each frame. Otherwise each collected gem takes 10 off
            // timerValue, floored at 0; for example, 35 with 2 gems becomes 15.
            if (!GameView.cheat2Entered && this.timerValue == 0 && this.countMode == 0) {
                this.player.stopIfBlocked();
            } else if (this.player.gemCount > 0) {
                this.timerValue -= this.player.gemCount * 10;
                if (this.timerValue < 0) {
                    this.timerValue = 0;
                }

                this.player.gemCount = 0;
            }

        }
    }

    /**
     * Moves state on by one step per call. The codes set here are returned by step: 3 after a
     * cleared level, 4 when the game ends, and 1 in state 8.
     */
    void runStateMachine() {
        this.nextResult = 0;
        switch(state) {
            case 1:
                state = 2;
                return;
            case 2:
                // startLevel runs even if loading fails, and state 3 is the frame on which paint
                // draws the full status bar.
                this.startLevel();
                state = 3;
                break;
            case 3:
                state = 4;
                break;
            case 4:
                this.updateGame();
                break;
            case 5:
                int i;
                // Each enemy's cache is cleared before its slot is emptied, because the reference
                // is gone afterwards.
                for(i = 0; i < GameData.enemyCount; ++i) {
                    GameData.enemies[i].clearCache();
                }

                GameData.enemyCount = 0;

                // 20 is the cap used by spawnEnemies, and 29 is 6 + 20 + 1 + 2, the largest
                // actorCount.
                for(i = 0; i < 20; ++i) {
                    GameData.enemies[i] = null;
                }

                GameData.actorCount = 0;

                for(i = 0; i < 29; ++i) {
                    GameData.actors[i] = null;
                }

                // The bonus is ten per timer unit plus 500 per level counted from 1. For example,
                // timerValue 42 on level index 2 adds 420 + 1500 = 1920.
                GameData.loadingStage = this.timerValue * 10;
                GameData.loadedImageCount = (GameData.level + 1) * 500;
                GameData.score += GameData.loadingStage + GameData.loadedImageCount;
                this.updateStatusText(1, true);
                this.nextResult = 3;
                if (GameData.gameMode == 1) {
                    // In time trial the counted-up timer is recorded as the level's time.
                    GameData.updateBestTime(this.timerValue, GameData.level);
                }
                break;
            case 6:
                // bestLevel is saved only when the level index passes it.
                if (++GameData.level >= GameData.levelCount) {
                    state = 7;
                } else {
                    if (GameData.level > GameData.bestLevel) {
                        GameData.bestLevel = GameData.level;
                        GameData.saveBestLevel();
                    }

                    state = 2;
                }
                break;
            case 7:
                this.updateStatusText(2, false);
                this.nextResult = 4;
                // Outside time trial the score is recorded with the level reached; in time trial
                // the timer is recorded instead.
                if (GameData.gameMode != 1) {
                    GameData.addScore(GameData.score, GameData.level);
                } else {
                    GameData.updateBestTime(this.timerValue, GameData.level);
                }
                break;
            case 8:
                this.nextResult = 1;
                break;
            case 9:
                this.updateStatusText(1, false);
                this.nextResult = 4;
                BoardScreen.startRoomId = -2133983229;
                break;
            case 10:
                this.updateStatusText(3, false);
                this.nextResult = 4;
                if (GameData.gameMode == 1) {
                    BoardScreen.startRoomId = -2133983229;
                } else {
                    GameData.addScore(GameData.score, GameData.level);
                }
                break;
            // Every status field is marked for repaint so that the paint for state 13 redraws the
            // whole bar before play continues in state 4.
            case 13:
                this.needsRedraw = true;
                this.resetPending = true;
                this.needsStatusRedraw = true;
                this.lastShownCount = -1;
                state = 4;
        }

    }

    /**
     * Toggles tiles 37 and 38 into each other, since 37 ^ 3 = 38 and 38 ^ 3 = 37. Only rows and
     * columns 1..31 are visited, and through setTile a negative byte becomes its pairValues entry
     * instead.
     */
    public void swapSpecialTiles() {
        for(int row = 31; row > 0; --row) {
            for(int col = 31; col > 0; --col) {
                int tile = this.getTile(col, row);
                if (tile == 37 || tile == 38) {
                    this.setTile(col, row, tile ^ 3);
                }
            }
        }

    }

    // Negative map bytes refer to entries of the lookup tables; cells outside the map count as 1.
    public int getTile(int col, int row) {
        // (col | row) >= 0 rejects a negative coordinate in one test, because the OR of two ints
        // has its sign bit set if either input has.
        if ((col | row) >= 0 && col < 32 && row < 32) {
            byte raw = tileMap[row * 32 + col];
            if (raw >= 0) {
                return raw;
            } else {
                // masked is 0..127; for example, raw -63 gives 65 and reads pairValues[1], and raw
                // -100 gives 28 and reads pairTiles[28].
                byte masked = (byte)(raw & 127);
                return masked > 64 ? GameData.pairValues[masked & 63] : GameData.pairTiles[masked];
            }
        } else {
            return 1;
        }
    }

    /**
     * A cell holding a negative byte is replaced by its pairValues entry and the tile argument is
     * ignored; coordinates off the map do nothing.
     */
    public void setTile(int col, int row, int tile) {
        if ((col | row) >= 0 && col < 32 && row < 32) {
            int index = row * 32 + col;
            if (tileMap[index] < 0) {
                // & 63 keeps the low six bits, so byte -63 maps to pairValues[1], the same entry
                // getTile reads for it.
                tileMap[index] = GameData.pairValues[tileMap[index] & 63];
            } else {
                tileMap[index] = (byte)tile;
            }

        }
    }

    /**
     * Order matters: findStartTile sets the camera that the player and spawned sprites copy, and
     * listActors reads the enemyCount set by spawnEnemies.
     */
    private void startLevel() {
        // If loadLevel fails, nothing here is set up, but runStateMachine still moves on to state
        // 3.
        if (GameData.loadLevel(GameData.level, true, this.getClass())) {
            this.beginCountdown(GameData.timeLimit);
            this.findStartTile();
            this.player.loadImages();
            // The player's keyCount starts at the number of collectables the level needs.
            this.player.keyCount = GameData.collectablesNeeded;
            this.player.adjustView(this.cameraX, this.cameraY);
            this.loadImages();
            this.spawnEnemies();
            this.listActors();

            for(int i = 0; i < 1024; ++i) {
                setPackedByte(i, (byte)0);
            }

            respawnTimer = 0;
        }
    }

    /**
     * Scans row by row for the first tile in 108..111, places the camera three cells up and left
     * of it, puts the player there and clears the cell. For example, col 10 and row 2 give cameraX
     * 112 and cameraY -16, which is clamped to 0. With no such tile, the camera and player keep
     * their previous values.
     */
    private void findStartTile() {
        for(int row = 0; row < 32; ++row) {
            for(int col = 0; col < 32; ++col) {
                int tile = this.getTile(col, row);
                if (tile >= 108 && tile <= 111) {
                    this.cameraX = (col - 3) * 16;
                    this.cameraY = (row - 3) * 16;
                    this.clampCamera();
                    this.player.setPosition(col * 16, row * 16);
                    this.setTile(col, row, 0);
                    return;
                }
            }
        }

    }

    /**
     * Keeps the 112-pixel view inside the 512-pixel map (32 cells of 16), so both coordinates stay
     * in 0..400.
     */
    private void clampCamera() {
        int maxCamera = 512 - 112;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        } else if (this.cameraX > maxCamera) {
            this.cameraX = maxCamera;
        }

        if (this.cameraY < 0) {
            this.cameraY = 0;
        } else if (this.cameraY > maxCamera) {
            this.cameraY = maxCamera;
        }

    }

    /**
     * Time trial counts up from 0, a start of 0 holds the timer at 0, and any other start counts
     * down from that value. The first tick comes one second later.
     */
    private void beginCountdown(int start) {
        this.countMode = 0;
        this.timerValue = start;
        if (GameData.gameMode == 1) {
            this.countMode = 1;
            this.timerValue = 0;
        } else if (start == 0) {
            this.countMode = 2;
            this.timerValue = 0;
        }

        this.nextTickTime = System.currentTimeMillis() + 1000L;
    }

    private void tickCounter() {
        // Ticks are 1000 ms apart while player.cooldown is non-zero and 10 ms apart when it is 0.
        // nextTickTime advances from its old value rather than from now, so missed ticks are
        // caught up one per frame.
        if (state == 4 && System.currentTimeMillis() >= this.nextTickTime) {
            if (0 == this.player.cooldown) {
                this.nextTickTime += 10L;
            } else {
                this.nextTickTime += 1000L;
            }

            switch(this.countMode) {
                case 0:
                    if (this.timerValue > 0) {
                        --this.timerValue;
                    }
                    break;
                case 1:
                    if (this.timerValue < 999) {
                        ++this.timerValue;
                    }
                    break;
                case 2:
                    this.timerValue = 0;
            }

            // The timer field is repainted after every tick, even if the value did not change.
            this.needsRedraw = true;
        }

    }

    /**
     * runStateMachine has no case for state 12, so it does nothing while paused, and paint shows
     * the default message.
     */
    public void pauseGame() {
        this.savedTimer = this.timerValue;
        state = 12;
        this.unloadImages();
    }

    /**
     * The tick clock restarts one second from now, so time spent paused is not counted.
     */
    public void resumeGame(int newState) {
        sound.stopMusic();
        this.nextTickTime = System.currentTimeMillis() + 1000L;
        this.timerValue = this.savedTimer;
        state = newState;
        this.loadImages();
    }

    // Map bytes 64..99 mark enemy start cells; their type and first direction come from enemyCodes.
    private void spawnEnemies() {
        // Two passes: the first counts marker cells to set enemyCount, capped at 20, and the
        // second fills enemies from index count - 1 down to 0, so later cells get lower indices.
        // Markers past the 20th get no enemy.
        int count = 0;

        for(int i = 0; i < 1024; ++i) {
            if (tileMap[i] >= 64 && tileMap[i] < 100) {
                ++count;
            }
        }

        if (count > 20) {
            count = 20;
        }

        GameData.enemyCount = count;

        for(int cell = 0; cell < 1024; ++cell) {
            if (tileMap[cell] >= 64 && tileMap[cell] < 100) {
                --count;
                if (count >= 0) {
                    // For example, map byte 70 gives 6, which reads word 1 at shift 16. The low
                    // nibble of the result is the enemy type and the next nibble is the direction.
                    int packed = tileMap[cell] - 64;
                    packed = enemyCodes[packed >> 2] >> ((packed & 3) << 3);
                    GameData.enemies[count] = new EnemySprite(packed & 15);
                    GameData.enemies[count].posX = cell % 32 * 16;
                    GameData.enemies[count].posY = cell / 32 * 16;
                    GameData.enemies[count].direction = packed >> 4 & 15;
                    // An enemy's mark is its index with bit 64 set, while TileWalkers use their
                    // slot with bit 128.
                    GameData.enemies[count].pelletMark = (byte)(count | 64);
                    GameData.enemies[count].render();
                    GameData.enemies[count].adjustView(this.cameraX, this.cameraY);
                }

                // Every marker cell, spawned or not, is cleared so it is not read as an enemy
                // again.
                this.setTile(cell % 32, cell / 32, 0);
            }
        }

    }

    /**
     * actors holds 6 TileWalkers, the enemies, the player and 2 ParticleBursts, in that order,
     * which is also the draw order. The objects are reused and reset for each level.
     */
    private void listActors() {
        // Six blocks plus the enemies plus two bursts plus the player; with 20 enemies this is 29,
        // the number of slots cleared in state 5.
        GameData.actorCount = 6 + GameData.enemyCount + 2 + 1;

        int slot;
        for(slot = 0; slot < 6; ++slot) {
            if (null == GameData.blocks[slot]) {
                GameData.blocks[slot] = new TileWalker();
                GameData.blocks[slot].pelletMark = (byte)(slot | 128);
            }

            GameData.blocks[slot].reset();
            GameData.actors[slot] = GameData.blocks[slot];
        }

        slot = 6;

        int i;
        for(i = 0; i < GameData.enemyCount; ++i) {
            GameData.actors[slot++] = GameData.enemies[i];
        }

        GameData.actors[slot++] = this.player;

        for(i = 0; i < 2; ++i) {
            if (null == GameData.bursts[i]) {
                GameData.bursts[i] = new ParticleBurst();
            }

            GameData.bursts[i].life = 0;
            GameData.actors[slot++] = GameData.bursts[i];
        }

    }

    /**
     * Finds the first link whose trap is at (x, y) and reports whether the player stands on that
     * link's button. Later links at the same trap are not checked, unlike in isBlockOnButton.
     */
    public boolean isPlayerOnButton(int x, int y) {
        for(int i = 0; i < GameData.linkCount; ++i) {
            if (x == GameData.trapCols[i] && y == GameData.trapRows[i]) {
                return this.player.col == GameData.buttonCols[i] && this.player.row == GameData.buttonRows[i];
            }
        }

        return false;
    }

    /**
     * Every trigger at (x, y) is checked against the 6 TileWalkers that listActors creates.
     */
    public boolean isBlockOnButton(int x, int y) {
        for(int i = 0; i < GameData.linkCount; ++i) {
            if (x == GameData.trapCols[i] && y == GameData.trapRows[i]) {
                for(int j = 0; j < 6; ++j) {
                    if (GameData.blocks[j].active && GameData.blocks[j].col == GameData.buttonCols[i] && GameData.blocks[j].row == GameData.buttonRows[i]) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    // Returns the direction towards the player: the main axis in the low nibble, the other in the high nibble.
    public int computeDirection(int col, int row) {
        if (0 == (this.updateCount & 4)) {
            return 0;
        } else {
            int dx = this.player.col - col;
            int dy = this.player.row - row;
            int xDir = 0;
            if (dx < 0) {
                dx = -dx;
                xDir = 1;
            } else if (dx > 0) {
                xDir = 2;
            }

            int yDir = 0;
            if (dy < 0) {
                dy = -dy;
                yDir = 4;
            } else if (dy > 0) {
                yDir = 8;
            }

            if (dx > dy) {
                return yDir << 4 | xDir;
            } else {
                return xDir << 4 | yDir;
            }
        }
    }

    /**
     * Builds the end message in GameData.texts[68]: the message text, three optional bonus lines,
     * and then the timer in time trial or the score otherwise.
     */
    private void updateStatusText(int messageId, boolean withBonus) {
        String text = GameData.getString(messageId);
        if (withBonus) {
            text += "\n" + GameData.getString(4) + " = " + GameData.loadingStage;
            text += "\n" + GameData.getString(5) + " = " + GameData.loadedImageCount;
            text += "\n" + GameData.getString(6) + " = " + (GameData.loadingStage + GameData.loadedImageCount);
        }

        text += "\n";
        if (GameData.gameMode == 1) {
            text += GameData.getString(31) + " = " + this.timerValue;
        } else {
            text += GameData.getString(7) + " = " + GameData.score;
        }

        GameData.texts[68] = text;
    }

    // Periodically drops tile 32 on a free cell, searching down from a random cell and then upwards.
    private void placeRandomTile() {
        // Runs only in the time trial, and then again after 288..415 frames.
        if (GameData.gameMode == 1) {
            if (--this.spawnCooldown < 0) {
                this.spawnCooldown = (int)((System.currentTimeMillis() & 127L) + 288L);
                // The start stays below 1023, the last cell, which has no right neighbour.
                int cell = (int)(System.currentTimeMillis() % 1023L);
                int found = 0;

                while(found == 0) {
                    // The downward search stops at cell 32, which keeps cell - 32 inside the map.
                    if (cell <= 32) {
                        found = 2;
                        break;
                    }

                    // A cell qualifies when it is not the player's cell, it and its left and right
                    // neighbours hold map byte 0, and the packed grid is 0 at it and its four
                    // neighbours.
                    if (cell != this.player.cell && tileMap[cell] == 0 && tileMap[cell + 1] == 0 && tileMap[cell - 1] == 0 && getPackedByte(cell) == 0 && getPackedByte(cell + 1) == 0 && getPackedByte(cell - 1) == 0 && getPackedByte(cell + 32) == 0 && getPackedByte(cell - 32) == 0) {
                        tileMap[cell] = 32;
                        found = 1;
                    }

                    --cell;
                }

                // With nothing found downward, the search resumes upward from where it stopped and
                // gives up at cell 992, the start of the last row.
                if (found != 1) {
                    int placed = 0;

                    while(placed == 0) {
                        if (cell >= 992) {
                            placed = 2;
                            return;
                        }

                        if (cell != this.player.cell && tileMap[cell] == 0 && tileMap[cell + 1] == 0 && tileMap[cell - 1] == 0 && getPackedByte(cell) == 0 && getPackedByte(cell + 1) == 0 && getPackedByte(cell - 1) == 0 && getPackedByte(cell + 32) == 0 && getPackedByte(cell - 32) == 0) {
                            tileMap[cell] = 32;
                            placed = 1;
                        }

                        ++cell;
                    }
                }
            }

        }
    }

    /**
     * Each image is loaded only while its field is null, so repeated calls reuse it. Any exception
     * is swallowed, and fields not yet loaded stay null.
     */
    public void loadImages() {
        try {
            if (null == spriteImage) {
                spriteImage = Image.createImage("/sb");
            }

            if (null == iconImage) {
                iconImage = Image.createImage("/i");
            }
        } catch (Exception e) {
        }

    }

    public void unloadImages() {
        spriteImage = null;
        iconImage = null;
    }

    // Four bytes are packed into each int of packedBytes.
    public static byte getPackedByte(int index) {
        // For example, index 6 is word 1 at shift 16. A word past the end of the array reads as 0.
        int word = index >> 2;
        if (word >= packedBytes.length) {
            return 0;
        } else {
            int shift = (index & 3) << 3;
            return (byte)(packedBytes[word] >> shift & 255);
        }
    }

    public static void setPackedByte(int index, byte value) {
        int word = index >> 2;
        int shift = (index & 3) << 3;
        // value & 255 stops a negative byte's sign bits from spilling into the other three bytes
        // before the mask clears the target's 8 bits.
        int bits = (255 & value) << shift;
        int mask = 255 << shift;
        int packed = packedBytes[word];
        packed = packed & ~mask | bits;
        if (word < packedBytes.length) {
            packedBytes[word] = packed;
        }

    }

    /**
     * State 3 resets counts and draws the full bar. State 4 draws the map, then the actors in list
     * order, then one status field. State 13 blanks the screen before drawing the bar, and any
     * other state shows message 73 near the bottom.
     */
    public void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, TileWorld.screenWidth, TileWorld.screenHeight);
        switch(state) {
            case 3:
                GameData.resetCounts();
                this.drawLevelIntro(graphics);
                return;
            case 4:
                this.drawBackground(graphics);

                for(int i = 0; i < GameData.actorCount; ++i) {
                    if (null != GameData.actors[i]) {
                        GameData.actors[i].draw(graphics);
                    }
                }

                this.drawStatus(graphics);
                return;
            case 13:
                graphics.fillRect(0, 0, TileWorld.screenWidth, TileWorld.screenHeight);
                GameData.dirty = true;
                this.drawLevelIntro(graphics);
                return;
            default:
                graphics.fillRect(0, 0, TileWorld.screenWidth, TileWorld.screenHeight);
                graphics.setColor(255, 255, 255);
                graphics.setFont(BoardScreen.font);
                // The subtraction binds before >> 1, so x is half the leftover width and centres
                // the text.
                int x = TileWorld.screenWidth - BoardScreen.font.stringWidth(GameData.getString(73)) >> 1;
                graphics.drawString(GameData.getString(73), x, TileWorld.screenHeight - 26, 0);
        }
    }

    /**
     * Draws 8 by 8 cells from the cell under the camera, shifted by the camera's remainder within
     * a cell. For example, cameraX 37 gives firstCol 2 and a first x of -5, so 112 pixels plus a
     * partial cell are covered.
     */
    private void drawBackground(Graphics graphics) {
        int tileSize = 16;
        graphics.setColor(201, 228, 237);
        int firstCol = this.cameraX / 16;
        int firstRow = this.cameraY / 16;
        int y = -(this.cameraY % 16);
        int viewSize = 112;

        for(int row = 0; row <= 7; ++row) {
            int x = -(this.cameraX % 16);
            int clipHeight = viewSize - y;
            // The last row and column are cut at 112, and clip starts below 2 are raised to 2,
            // leaving the top and left two pixels unpainted.
            if (clipHeight > tileSize) {
                clipHeight = tileSize;
            }

            int clipY = y;
            if (y < 2) {
                clipY = 2;
            }

            for(int col = 0; col <= 7; ++col) {
                int tile = this.getTile(col + firstCol, row + firstRow);
                int clipWidth = viewSize - x;
                if (clipWidth > tileSize) {
                    clipWidth = tileSize;
                }

                int clipX = x;
                if (x < 2) {
                    clipX = 2;
                }

                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                if (tile < 127) {
                    // The tile sheet is shifted by the tile's offsets so that only this tile falls
                    // inside the clip.
                    graphics.drawImage(GameData.images[1], x - GameData.tileOffsetX[tile], y - GameData.tileOffsetY[tile], Graphics.TOP | Graphics.LEFT);
                } else {
                    // Tiles of 127 and above get a plain fill in the colour set before the loops
                    // instead of a piece of the tile sheet.
                    graphics.fillRect(clipX, clipY, tileSize, tileSize);
                }

                x += tileSize;
            }

            y += tileSize;
        }

    }
}
