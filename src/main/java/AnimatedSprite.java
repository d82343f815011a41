import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite whose frames sit side by side in one horizontal sheet.
 */
public class AnimatedSprite
{
    public Image image;

    public int frameWidth, frameHeight;         // Size of one frame
    public int frame, frameDelay = 1;           // Current frame index and delay
    public int startFrame, endFrame;            // Starting and ending frames of animation
    public int frameCount;                      // Total number of animation frames

    public int x, y;                            // Position in containing screen
    public boolean visible;                     // Whether the sprite should be drawn or not

    /**
     * This counter starts at 0, so the first advanceFrame() call moves the frame at once.
     */
    private int delayCounter;                   // internal used variable to step animation

    //
    // Constructor
    //

    public AnimatedSprite(Image spriteSheet, int numFrames)
    {
        setImage(spriteSheet, numFrames);
        visible = false;
    }

    //
    // Set sprite sheet bitmap containing animation frames
    //

    public void setImage(Image sheet, int numFrames)
    {
        // Setting the same sheet again is ignored, so calling this every draw keeps the current
        // frame.
        if (image != sheet)
        {
            image = sheet;

            // Reset animation counters
            frame = 0;
            frameCount = numFrames;

            // Play the full frame range
            startFrame = 0;
            endFrame = numFrames;

            if (image != null)
            {
                // Initialise sprite
                frameWidth = image.getWidth() / numFrames;
                frameHeight = image.getHeight();
            }
        }
    }

    //
    // Set the frame range to play
    //

    public void setFrameRange(int first, int count)
    {
        // The starting frame MUST be less than the total number of frames
        if (first < frameCount)
        {
            // The end of the range MUST NOT exceed the total number of frames
            if ((first + count) <= frameCount)
            {
                startFrame = first;
                endFrame = first + count;

                // The current frame is moved into the new range only if it lies outside it.
                if (frame < startFrame || frame >= endFrame)
                {
                    frame = startFrame;
                }
            }
        }
    }

    //
    // Draw sprite
    //

    public void drawClipped(Graphics g)
    {
        if (!visible)
        {
            return;
        }

        if ((x > TileWorld.screenWidth) || (x + frameWidth) < 0 ||
            (y > TileWorld.screenHeight) || (y + frameHeight) < 0)
        {
            // Sprite is off-screen; don't draw it
            return;
        }

        // The clip covers one frame. The whole sheet is then drawn shifted left by frame *
        // frameWidth, so only that frame shows. For frame 3 at 16 pixels wide the sheet is drawn
        // at x - 48.
        g.setClip(x, y, frameWidth, frameHeight);

        g.drawImage(
            image,
            x - (frame * frameWidth),
            y,
            Graphics.TOP|Graphics.LEFT
        );
    }
    
    public void draw(Graphics g)
    {
        if (!visible)
        {
            return;
        }

        if ((x > TileWorld.screenWidth) || (x + frameWidth) < 0 ||
            (y > TileWorld.screenHeight) || (y + frameHeight) < 0)
        {
            // Sprite is off-screen; don't draw it
            return;
        }

        // Clip at borders
        int clipX = x;
        int clipY = y;
        int clipW = frameWidth;
        int clipH = frameHeight;
        
        if (x < 2)
        {
            // Start past the edge of the maze
            clipW -= 2 - x;
            clipX = 2;
        }
        else if ((x + frameWidth) > 112)
        {
            // Finish at the edge of the maze
            clipW = 112 - x;
        }

        if (y < 2)
        {
            // Top of sprite is off the map
            clipH -= 2 - y;
            clipY = 2;
        }
        else if ((y + frameHeight) > 112)
        {
            // Bottom of sprite is off the map
            clipH = 112 - y;
        }

        g.setClip(clipX, clipY, clipW, clipH);

        g.drawImage(
            image,
            x - (frame * frameWidth),
            y,
            Graphics.TOP|Graphics.LEFT
        );
    }

    //
    // Move sprite; it becomes visible once it has an image
    //

    public void setPosition(int nx, int ny)
    {
        x = nx;
        y = ny;
        // A sprite with no image stays hidden even after it is moved.
        visible = (image != null);
    }

    //
    // Animate sprite
    //

    public void advanceFrame()
    {
        // The frame changes once every frameDelay calls and wraps from endFrame back to
        // startFrame.
        if (--delayCounter <= 0)
        {
            delayCounter = frameDelay;
            if (++frame >= endFrame)
            {
                frame = startFrame;
            }
        }
    }
};
