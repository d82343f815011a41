/*
 * A burst of 24 points stored in 16.16 fixed point relative to the view position. spawn gives each
 * point a random velocity and the burst a 16-tick life, updateCell moves and damps the points
 * while life lasts, and draw plots them as tiny rectangles.
 */
import javax.microedition.lcdui.Graphics;

public class ParticleBurst extends Pacman
{
    private final int count = 24;
	int[] offsetX = new int[count];
    int[] offsetY = new int[count];
    int[] velocityX = new int[count];
    int[] velocityY = new int[count];
    
    int colorR;
    int colorG;
    int colorB;
    
    public int life;

    public ParticleBurst()
    {
		frames = null;
		life = 0;
	}
	
	public void updateCell(TileMap map)
	{
		if (life > 0)
		{
            for (int i=0; i<count; i++)
            {
                offsetX[i] += velocityX[i];
                offsetY[i] += velocityY[i];
                if (velocityX[i] > 0)
                {
                    // Each velocity loses its magnitude shifted right by 18, pulling it toward
                    // zero.
                    velocityX[i] -= (velocityX[i]>>18);
                }
                else
                {
                    velocityX[i] += (-velocityX[i]>>18);
                }
                if (velocityY[i] > 0)
                {
                    velocityY[i] -= (velocityY[i]>>18);
                }
                else
                {
                    velocityY[i] += (-velocityY[i]>>18);
                }
            }
            life--;
        }
	}

	
	public void draw(Graphics g)
	{
		if (life > 0)
		{
        g.setClip(0, 0, TileWorld.screenWidth, TileWorld.screenHeight);
            for (int i=0; i<count; i++)
            {
            // Shifting right by 16 turns fixed point into pixels.
            int x = (offsetX[i]>>16) + view.x;
            int y = (offsetY[i]>>16) + view.y;
            // Blue gets 0 to 15 extra per point; spawn caps blue at 240 so the sum stays within
            // 255.
            g.setColor(colorR, colorG, colorB + (TileWorld.random.nextInt()&15));
            if (x >= 2 && x < 111 && y >= 2 && y < 111)
                g.drawRect(x, y, 1, 1);
        }
	}
	}
	
	private final int randomVelocity()
	{
		// Keeps 19 random bits and sign-extends bit 18, giving -262144 to 262143, just under 4
		// pixels per tick either way.
		int value = TileWorld.random.nextInt()&0x7FFFF;
		if (0 != (value&(1<<18)))
		{
			value |= 0xFFF80000;
		}
		return value;
	}
	
	public void spawn(int red, int green, int blue)
	{
        for (int i=0; i<count; i++)
        {
			velocityX[i] = randomVelocity();
			velocityY[i] = randomVelocity();
            offsetY[i] = offsetX[i] = 0;
        }
		life = 16;
		colorR = red;
		colorG = green;
		colorB = (blue <= 240 ? blue : 240);
	}
}
