/*
 * Full-screen canvas that runs the game loop on its own thread and turns key events into bits of
 * the static keyState. Each pass of run updates the world, repaints synchronously, counts frames
 * per second and waits so a pass lasts at least 50 ms. stop ends the loop by clearing thread,
 * which the loop checks every pass. keyPressed also feeds each key to four digit-sequence matchers
 * whose static flags other classes read, and hideNotify and showNotify pause and resume the world.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameView extends FullCanvas implements Runnable
{
    /**
     * run keeps looping only while this still refers to the thread it runs on, so setting it to
     * null or starting a new thread makes the old loop exit after its current pass.
     */
    private volatile Thread thread = null;
    private TileWorld world;

    /**
     * Bits 1, 2, 4 and 8 are left, right, up and down; the higher bits are the extra keys set in
     * keyPressed.
     */
    public static int keyState = 0;

    public static boolean paused;

    long lastFrameTime = 0;
    int fps;
    int frameCount;
    public int frames;
  
    private final String cheatCode1 = "2475";
    private final String cheatCode2 = "3864";
    private final String cheatCode3 = "9365";
    private final String cheatCode4 = "48642";
  
    private int cheatProgress1 = 0;
    private int cheatProgress2 = 0;
    private int cheatProgress3 = 0;
    private int cheatProgress4 = 0;

    
    public static boolean cheat1Entered;
    
    public static boolean cheat2Entered;
    
    public static boolean cheat3Entered;
    
    public static boolean cheat4Entered;

    GameView(TileWorld tworld)
    {
        world = tworld;
        start();
    }

    public void paint(Graphics g)
    {
        world.paint(g);       
    }

    public static int getKeyState()
    {
        return keyState;
    }

    public static void clearKeyState()
    {
        keyState = 0;
    }

    private int mapKey(int keyCode)
    {
        // These raw codes are returned unchanged so the switches can tell them apart; every other
        // key becomes a game action such as Canvas.UP, whose small values do not collide with the
        // digit key codes.
        switch(keyCode)
        {
            case  Canvas.KEY_NUM1:
            case  Canvas.KEY_NUM3:
            case  Canvas.KEY_NUM7:
            case  Canvas.KEY_NUM9:
            case  Canvas.KEY_NUM5:
            case  Canvas.KEY_POUND:
            case  -6:
            case  -7:
            case  -5:
                return keyCode;				
        }
        return getGameAction(keyCode);
        
    }

    protected void keyPressed(int keyCode)
    {
        checkCheat(keyCode);
        
        switch (mapKey(keyCode))
        {
            // A direction press clears the other direction bits, so only the latest direction is
            // held: holding right and pressing up leaves just 4.
            case  Canvas.UP:      keyState &= ~0x000B; keyState |= 4; break;
            case  Canvas.RIGHT:   keyState &= ~0x000D; keyState |= 2; break;
            case  Canvas.LEFT:    keyState &= ~0x000E; keyState |= 1; break;
            case  Canvas.DOWN:    keyState &= ~0x0007; keyState |= 8; break;
            case  Canvas.KEY_NUM5:keyState |= 0x020000; break;
			case  Canvas.KEY_NUM1:keyState |= 0x002000; break;
			case  Canvas.KEY_NUM3:keyState |= 0x008000; break;
            case Canvas.KEY_NUM7: keyState |= 0x080000; break;
			case Canvas.KEY_NUM9: keyState |= 0x200000; break;
			case Canvas.KEY_POUND:keyState |= 0x400000; break;
			case  -7:             keyState |= 0x000400; break;
			case  -6:             keyState |= 0x000200; break;
            case  -5:             keyState |= 0x000800; break;
        } 
    }

    protected void keyReleased(int keyCode)
    {
        switch( mapKey(keyCode) )
        {
            // Releasing either key of an axis clears both of that axis's bits.
            case  Canvas.UP:      keyState &= ~0x0004; keyState &= ~0x0008;  break;
            case  Canvas.RIGHT:   keyState &= ~0x0002; keyState &= ~0x0001;  break;
            case  Canvas.LEFT:    keyState &= ~0x0001; keyState &= ~0x0002; break;
            case  Canvas.DOWN:    keyState &= ~0x0008; keyState &= ~0x0004;  break;
			case  Canvas.KEY_NUM5:keyState &= ~0x020000; break;
			case  Canvas.KEY_NUM1:keyState &= ~0x002000; break;
			case  Canvas.KEY_NUM3:keyState &= ~0x008000; break;
			case Canvas.KEY_NUM7: keyState &= ~0x080000; break;
			case Canvas.KEY_NUM9: keyState &= ~0x200000; break;
			case Canvas.KEY_POUND:keyState &= ~0x400000; break;
            case  -7:             keyState &= ~0x000400; break;
            case  -6:             keyState &= ~0x000200; break;
            case  -5:             keyState &= ~0x000800; break;
        }  
    }


    public void release()
    {
        stop();
        System.gc();
    }

    public synchronized void start()
    {
        thread = new Thread(this);
        thread.start();
    }
    
    public synchronized void stop()
    {   
        thread = null;
    }
    
    public void run()
    {
        Thread thisThread = Thread.currentThread();
        try
        {
            while (thisThread == thread)
            {
                long startTime = System.currentTimeMillis();

                world.update();

                repaint();
                serviceRepaints();

                long timeNow = System.currentTimeMillis();

                // fps holds the frames counted in the last window of at least one second.
                if (timeNow - lastFrameTime >= 1000)
                {
                    lastFrameTime = timeNow;
                    fps = frameCount;
                    frameCount = 0;
                }
                else frameCount++;

                frames++;

                // keep each frame at least 50 ms long
                long speedMillis = timeNow - startTime;
                // Waits on this object's monitor for the rest of the 50 ms, so a 20 ms pass waits
                // 30 ms; a slower pass only yields.
                if (speedMillis < 50)
                {
                    synchronized (this)
                    {
                        wait(50-speedMillis);
                    }
                }
                else
                {
                    Thread.yield();
                }
            }
        }
        catch(InterruptedException _e){}
    } 
    
    /**
     * Each matcher moves on when the key equals its next expected character, since digit key codes
     * equal the digits' character codes; any other key resets it to 0 without counting as a first
     * character. A full match sets the flag for good and restarts the matcher.
     */
    private void checkCheat(int key)
    {
        if (cheatCode1.charAt(cheatProgress1) == key)
            ++cheatProgress1;
        else
            cheatProgress1 = 0;
        if (cheatProgress1 > 3)
        {
            cheat1Entered = true;
            cheatProgress1 = 0;
        }
      
        if (cheatCode2.charAt(cheatProgress2) == key)
            ++cheatProgress2;
        else
            cheatProgress2 = 0;
        if (cheatProgress2 > 3)
        {
            cheat2Entered = true;
            cheatProgress2 = 0;
        }
      
        if (cheatCode3.charAt(cheatProgress3) == key)
            ++cheatProgress3;
        else
            cheatProgress3 = 0;
        if (cheatProgress3 > 3)
        {
            cheat3Entered = true;
            cheatProgress3 = 0;
        }
                              
        if (cheatCode4.charAt(cheatProgress4) == key)
            ++cheatProgress4;
        else
            cheatProgress4 = 0;
        // The fourth sequence has five characters, hence the higher limit.
        if (cheatProgress4 > 4)
        {
            cheat4Entered = true;
            cheatProgress4 = 0;
        }
    }
  
     
    /**
     * Sound is switched off before pausing, and the synchronous repaint draws the paused screen
     * before the music stops.
     */
    protected void hideNotify()
    {
        paused = true;
        TileMap.sound.soundEnabled = false;
        TileWorld.pauseGame();  
        repaint();
        serviceRepaints();
        TileMap.sound.stopMusic();
    }
  

    protected void showNotify()
    {
        paused = false;        
        TileWorld.resumeGame();
        
    }
}
