/*
 * Runs the application as a state machine held in the static state field: 8 shows a splash image,
 * 1 loads images one per tick, 2 runs the board screen, 3 runs the tile map, 4 shows the stats
 * screen, 6 and 7 show the dying and winning screens, and 5 shows an exit screen and then quits.
 * update() moves between states using the results of BoardScreen.update() and TileMap.step(), and
 * paint() hands drawing to the screen for the current state. The constructor reads the level count
 * and the saved records before any screen exists. startApp() shows the splash canvas until
 * showSplash() has run, then builds the game canvas and records its size.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TileWorld extends MIDlet implements GameApp
{
    /**
     * Kept statically so the static showAlert can reach the Display.
     */
    private static MIDlet midlet;
    private Display display;

    //
    // UI elements
    //

    private boolean showingSplash = true;
    private Canvas splashCanvas = null;
    public static GameView gameCanvas;
    /**
     * Created once on the first switch into state 3 and reused through initGame() afterwards;
     * BoardScreen is handled the same way.
     */
    private static TileMap gameScreen;
    public static BoardScreen engine;

    //
    // Resources
    //

    public static Random random = new Random();
    private static Image splashImage;

    //
    // Internal flags
    //

    public static int screenWidth;
    public static int screenHeight;
    private boolean canvasCreated = false;

    //
    // Game state machine
    //

    private static int state = 0;               // current state of game
    private int stateTimer;                     // time in current state

    public static String appVersion;


    //
    // Initialise program
    //

    public TileWorld()
    {
        midlet = this;

        display = Display.getDisplay(this);

        TileMap.tileMap = new byte[32 * 32];
        TileMap.packedBytes = new int[256];
        // Level 0 is read without its level data (levelData false). This sets levelCount, which
        // GameData.init() then uses to size the best-times table.
        GameData.loadLevel(0, false, getClass());
        // Initialise game resources
        GameData.init();
        GameData.loadSound();

        // Get version string
        String ver = getAppProperty("MIDlet-Version");
        // Falls back to a built-in string when the application property is absent.
        if (ver == null)
        {
            ver = "(0.1.04)";
        }
        appVersion = ver;
    }

    //
    // Application control
    //

    public void startApp() throws MIDletStateChangeException
    {
        if (showingSplash)
        {
            // Show splash screen
            if (splashCanvas == null)
            {
                // The splash canvas is built once and reused if the application is restarted while
                // still on the splash.
                splashCanvas = SplashScreen.create(this);
            }

            display.setCurrent(splashCanvas);
        }
        else
        {
            // Create main canvas
            if (!canvasCreated)
            {
                gameCanvas = new GameView(this);

                // Width and height are taken from the first canvas only; later startApp() calls
                // reuse them.
                screenWidth = gameCanvas.getWidth();
                screenHeight =  gameCanvas.getHeight();
                canvasCreated = true;
            }
            else
            {
                if (null != gameCanvas)
                {
                    // On a restart after pauseApp() the existing canvas is told it is shown again
                    // instead of being rebuilt.
                    gameCanvas.showNotify();
                }
            }

            display.setCurrent(gameCanvas);
            // The splash canvas is no longer needed once the game canvas is current.
            splashCanvas = null;
        }
    }

    //
    // Show splash screen
    //

    public void showSplash()
    {
        // Load game resources
        GameData.initResources(getClass());

        // Load splash
        try
        {
            splashImage = Image.createImage("/epyx.png");
        }
        catch (Exception err)
        {
        }

        // Switch to splash mode
        stateTimer = 0;
        state = 8;
        // The next startApp() builds the game canvas instead of showing the splash again.
        showingSplash = false;
    }

    //
    // Pause application
    //

    protected void pauseApp()
    {
        if (null != gameCanvas)
        {
            gameCanvas.hideNotify();
        }
    }

    //
    // Quit application
    //

    protected void destroyApp(boolean unc)
    {
        if (null != gameCanvas)
        {
            gameCanvas.release();
        }
    }

    //
    // Close program
    //

    public void stopApp()
    {
        destroyApp(false);
        notifyDestroyed();
    }

    //
    // Update application state
    //

    public void update()
    {
        switch (state)
        {
            // loadNextImage() returns 0 after each image, so loading spreads one image per tick
            // until it returns 1.
            case 1:
                // Loading images
                if (GameData.loadNextImage() > 0)
                {
                    // Prepare game screen
                    splashCanvas = null;
                    splashImage = null;
					
                    if (null == engine)
                    {
                        engine = new BoardScreen(this);
                    }
                    else
                    {
                        engine.reset();
                    }
                    
                    // Switch to images & board screen
                    state = 2;
                    TileMap.sound.playMusic(0);
                }
                break;

            case 2:
                // Playing level
                int ret = engine.update();
                // A positive result starts or restarts the tile map; a negative result leaves for
                // the exit screen. Music stops in both cases.
                if (ret != 0)
                {
                    if (ret > 0)
                    {
                        if (null == gameScreen)
                        {
                            gameScreen = new TileMap();
                        }
                        else
                        {
                            gameScreen.initGame();
                        }
                        
                        state = 3;

                        // The board screen's images are released whenever the tile map takes over.
                        engine.releaseImages();
                    }
                    else
                    {
                        state = 5;

                        engine.releaseImages();
                        engine = null;

                        // Free the tile image before showing the exit screen
                        GameData.images[1] = null;

                        // Dropping the engine and the tile image first lets this collection free
                        // their memory before the exit screen is built.
                        System.gc();

                        display.setCurrent(SplashScreen.createWithText("publisher.example/", "chipschallenge"));

                        stateTimer = 0;
                        // The sound option is saved on the way out, while the exit screen shows.
                        GameData.saveSound();
                    }
                    TileMap.sound.stopMusic();
                }
                break;

            case 3:
                // Finishing tile map
                switch (gameScreen.step())
                {
                    case 1:
                        state = 2;
                        gameScreen.unloadImages();
                        GameView.clearKeyState();
                        
                        engine.reset();
                        TileMap.sound.playMusic(0);
                        break;
                        
                    case 2:
                        if (GameData.gameMode == 1)
                        {
                            // The game mode picks which message the stats screen shows.
                            // pauseGame() makes the same choice.
                            BoardScreen.startRoomId = -2133983222;
                        }
                        else
                        {
                            BoardScreen.startRoomId = -1865547767;
                        }
                        
                        state = 4;
                        gameScreen.pauseGame();
                        GameView.clearKeyState();
                        
                        engine.reset();
                        TileMap.sound.playMusic(0);
                        break;
                        
                    case 3:
                        // Show stuff about dying
                        BoardScreen.startRoomId = 399376400;
                        
                        state = 6;
                        gameScreen.unloadImages();
                        GameView.clearKeyState();

                        engine.reset();
                        stateTimer = 0;
                        break;
                        
                    case 4:
                    {
                        // engine.reset() reads startRoomId, so the message in force is saved here
                        // and put back after the reset.
                        int savedMessage = BoardScreen.startRoomId;
                        
                        state = 7;
                        gameScreen.unloadImages();
                        GameView.clearKeyState();

                        // Reset with a temporary message, then restore the previous one
                        BoardScreen.startRoomId = 399376400;
                        engine.reset();
                        
                        BoardScreen.startRoomId = savedMessage;
                        
                        stateTimer = 0;
                        break;
                    }

                    default:
                        break;
                }
                break;
                    
            case 4:
                // Changing level (stats)
                switch (engine.update())
                {
                    case 2:
                        state = 3;
                        // Both results resume the map, each passing its own value to resumeGame.
                        gameScreen.resumeGame(13);
                        engine.releaseImages();
                        break;
                        
                    case 3:
                        state = 3;
                        gameScreen.resumeGame(2);
                        engine.releaseImages();
                        break;

                    case 4:
                        GameView.clearKeyState();

                        // The board images were released when the map took over, so they are
                        // reloaded before returning to state 2.
                        engine.loadImages();
                        
                        state = 2;
                        gameScreen.unloadImages();
                        // Clearing the result keeps the next update() in state 2 from acting on
                        // the stale value.
                        engine.result = 0;
                        TileMap.sound.playMusic(0);
                        break;
                }
                break;

            case 5:
                //
                // Show website a while, then quit
                //
                ++stateTimer;
                // The exit screen stays up for 80 ticks and no key skips it. state is set to 0
                // after stopApp() so later ticks do nothing.
                if (stateTimer > 80)
                {
                    stopApp();
                    state = 0;
                }
                break;
                
            case 6:
                //
                // Show stuff about dying
                //
                ++stateTimer;
                // The dying screen ends after 100 ticks or at any key press.
                if (stateTimer > 100 || GameView.getKeyState() != 0)
                {
                    state = 3;
                    engine.releaseImages();
                    // Each path back to state 3 sets TileMap.state, so the map resumes in a
                    // state that fits the screen just left.
                    GameData.texts[68] = " ";
                    TileMap.state = 6;
                }
                break;
                
            case 7:
                // Show stuff about winning
                ++stateTimer;
                if (stateTimer > 100 || 0 != GameView.getKeyState())
                {
                    state = 3;
                    engine.releaseImages();
                    TileMap.state = 8;
                }
                break;
                    
            case 8:
                //
                // Show splash
                //
                ++stateTimer;
                // The splash ends after 80 ticks or at any key press, and then image loading
                // starts.
                if (stateTimer > 80 || 0 != GameView.getKeyState())
                {
                    // Reset stateTimer
                    stateTimer = 0;
                    state = 1;
                }
                break;
        }
    }

    //
    // Paint screen
    //

    public void paint(Graphics g)
    {

        switch (state)
        {
            case 1:
                GameData.drawLoading(g);
                break;

            case 2:
            case 4:
            case 6:
            case 7:
                engine.paint(g);
                break;

            case 3:
                gameScreen.paint(g);
                break;

            case 8:
                // Show splash image
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // Centre the splash image
                int xx = (screenWidth - splashImage.getWidth()) >> 1;
                int yy = (screenHeight - splashImage.getHeight()) >> 1;

                g.drawImage(splashImage, xx, yy, Graphics.TOP|Graphics.LEFT);
                break;
        }
    }

    public static void showAlert(String text)
    {
        Alert a = new Alert(text);
        // The alert shows over the display, which returns to the game canvas when the alert is
        // dismissed.
        Display.getDisplay(midlet).setCurrent(a, gameCanvas);
    }

    //
    // Pause game
    //

    public static void pauseGame()
    {
        // Only the tile-map state can pause; in other states only the key state is cleared.
        if (state == 3)
        {
            if (GameData.gameMode == 1)
            {
                BoardScreen.startRoomId = -2133983222;
            }
            else
            {
                BoardScreen.startRoomId = -1865547767;
            }
            state = 4;
            
            gameScreen.pauseGame();
            engine.reset();
        }
        
        GameView.clearKeyState();
    }
    
    //
    // Resume game
    //

    public static void resumeGame()
    {
        // Music restarts only in the states that show the board screen; the tile map and loading
        // states stay silent here.
        switch (state)
        {
            case 2:
            case 4:
            case 6:
            case 7:
                TileMap.sound.playMusic(0);
                break;
            default:
                break;
        }
    }
}
