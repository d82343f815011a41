/*
 * Splash canvas with two uses. create starts a thread that slides a bar image into place, moving
 * progress left 4 pixels every 80 ms while shown, then calls the owner's showSplash, pads that to
 * at least one second and calls startApp. createWithText builds a still variant with no thread,
 * marked by progress set to Integer.MIN_VALUE. paint picks a drawing stage from progress.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

class SplashScreen extends FullCanvas implements Runnable
{
    private static final Font font = Font.getFont(
	    Font.FACE_PROPORTIONAL,
	    Font.STYLE_PLAIN,
	    Font.SIZE_SMALL);
		
    private GameApp owner;
    
    private int progress;
    
    /**
     * Screen size and centre are read once, when the canvas is built.
     */
    private int screenWidth  = getWidth();
	
    private int screenHeight = getHeight();
	
    private int centerX = screenWidth>>1;
	
    private int centerY = screenHeight>>1;
	
    private int barLeft;
	
    private int barRight;
	
    private int barHeight;
	
    private int barTop;
    
    private Image logo;
	
    private Image bar;
    
    private String line1;
    
    private String line2;
	
    public static Canvas create(GameApp go)
    {
        SplashScreen ss = new SplashScreen(go,null,null);
        new Thread(ss).start();
        return ss;
    }
    
    public static Canvas createWithText(String txt1, String txt2)
    {
        SplashScreen ss = new SplashScreen(null,txt1,txt2);
        // Sentinel that makes paint draw the whole bar and the extra text line; no thread runs for
        // this variant.
        ss.progress = Integer.MIN_VALUE;
        return ss;
    }
    
    private SplashScreen(GameApp go, String txt1, String txt2)
    {
        progress = screenWidth;
        try
		{
            logo = Image.createImage("/mf0");
            bar = Image.createImage("/mf1");
        }
		catch (Exception e)
		{
        }
		
        // The top 17 pixels of the image form the bar strip; the rest, barHeight, is revealed
        // below it in a later stage.
        barHeight = bar.getHeight() - 17;
		
        barTop = centerY - 8;
		
        barLeft = centerX - (bar.getWidth()>>1);
		
        barRight = barLeft + bar.getWidth() - 8;
        
        line1 = txt1;
        line2 = txt2;        
        owner = go;
    }
	
    public void run()
    {
        progress = screenWidth;
        repaint();
        // With a 128-pixel width, progress goes from 128 down to -68 in 49 steps, about four
        // seconds of visible time; paint may also jump it by centerX.
        while (progress >= -centerX)
        {
            try
			{
                Thread.sleep(80);
            }
			catch (InterruptedException e){}
			
            if (isShown())
            {
                // Only the bar area is redrawn each step.
                repaint(0, barTop, screenWidth, barHeight+17);
                progress-=4;
            }
        }
        
        long msStart = System.currentTimeMillis();
        owner.showSplash();
        long msElapsed = System.currentTimeMillis() - msStart;
        
        // showSplash plus this sleep take at least one second.
        if (msElapsed < 1000)
        {
            try
			{
                Thread.sleep(1000-msElapsed);
            }
            catch (InterruptedException e){}
        }
        
        try
		{
            owner.startApp();
        }
        catch (MIDletStateChangeException e){}
    }
	
    public void paint(Graphics g)
    {
        g.setColor(0x00000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        g.drawImage(logo, centerX, centerY, Graphics.HCENTER|Graphics.VCENTER);
        if (line1 != null)
        {
            int lineFromBottom = screenHeight - (centerY>>2);
            g.setColor(0x00FFFFFF);
            g.setFont(font);
            g.drawString(line1, centerX-8, lineFromBottom-14, Graphics.BOTTOM|Graphics.HCENTER);
            g.drawString(line2, centerX+8, lineFromBottom, Graphics.BOTTOM|Graphics.HCENTER);
            if (progress == Integer.MIN_VALUE)
            {
                g.drawString("\u00a92004 Sample Studio Co", centerX, centerY>>2, Graphics.HCENTER|Graphics.TOP);
            }
        }

        g.setClip(0, barTop, screenWidth, 17);
        // First stage: the part of the bar right of progress+17 is drawn in place and the bar's
        // first 19 pixels are drawn at progress as a sliding head, so the strip between barLeft
        // and progress is not drawn from the bar.
        if (progress >= barLeft)
        {
            g.clipRect(progress + 17, barTop, barRight - (progress + 17), 17);
            g.drawImage(bar, centerX, barTop, Graphics.HCENTER|Graphics.TOP);
            g.setClip(0, barTop, screenWidth, 17);
            g.clipRect(progress, barTop, 19, 17);
            g.drawImage(bar, progress, barTop, Graphics.LEFT|Graphics.TOP);
        }
        else if (progress == Integer.MIN_VALUE)
        {
            g.drawImage(bar, centerX, barTop, Graphics.HCENTER|Graphics.TOP);
        }
        else if (barLeft - progress < centerX)
        {
            g.drawImage(bar, centerX, barTop, Graphics.HCENTER|Graphics.TOP);
            if (barHeight == 0)
            {
                // With no area below the strip, progress jumps past this stage.
                progress -= centerX;
                return;
            }
            g.setColor(0x00FFFFFF);
            int progress2 = barLeft - progress;
            g.setClip(centerX - progress2, barTop + 17, 1 + (progress2<<1), barHeight);
            g.fillRect(centerX - progress2, barTop + 17, 1, barHeight);
            g.fillRect(centerX + progress2, barTop + 17, 1, barHeight);
            g.drawImage(bar, centerX, barTop, Graphics.HCENTER|Graphics.TOP);
        }
        else
        {
            // Final stage draws the whole image.
            g.setClip(0, barTop, screenWidth, 17 + barHeight);
            g.drawImage(bar, centerX, barTop, Graphics.HCENTER|Graphics.TOP);
        }
    }
}
