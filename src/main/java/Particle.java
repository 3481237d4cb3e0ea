import javax.microedition.lcdui.Graphics;

/**
 * One firework of the celebration (GameCanvas.drawParticles): eight sparks that burst from a
 * point and fall. Positions and speeds are in quarter pixels of the play area.
 */
public final class Particle
{

    public Particle(int colourIndex)
    {
        colour = colours[colourIndex];
    }

    /**
     * A random number from 0 to bound - 1.
     */
    public static int rand(int bound)
    {
        return GameObject.nextRand() % bound;
    }

    /**
     * Bursts at (x, y); a big burst throws the sparks twice as fast.
     */
    public final void spawn(int x, int y, boolean big)
    {
        int speed = big ? 16 : 8;
        for(int i = 0; i < 8; i++)
        {
            posX[i] = x;
            posY[i] = y;
            velX[i] = (directions[i * 2] * speed) / 2;
            velY[i] = (directions[i * 2 + 1] * speed) / 2;
        }

        life = 16;
        idle = false;
    }

    public final void update()
    {
        if(idle)
            return;
        for(int i = 0; i < 8; i++)
        {
            posX[i] += velX[i];
            posY[i] += velY[i];
            velY[i] += 1;
        }

        if(--life <= 0)
            idle = true;
    }

    public final void draw(Graphics g)
    {
        if(idle)
            return;
        g.setColor(colour);
        for(int i = 0; i < 8; i++)
            g.fillRect(posX[i] >> 2, posY[i] >> 2, 2, 2);

    }

    /**
     * The flash animation shown with the sparks.
     */
    public static GameObject flash;
    public static Particle sparks[];
    public static int spawnTimer;
    /**
     * True while the firework is free to burst again.
     */
    public boolean idle = true;
    private int colour;
    private int life;
    private int posX[] = new int[8];
    private int posY[] = new int[8];
    private int velX[] = new int[8];
    private int velY[] = new int[8];
    private static final int colours[] = {
        0xff4040, 0xffff40, 0x40ff40, 0x40c0ff
    };
    private static final int directions[] = {
        2, 0, 1, 1, 0, 2, -1, 1, -2, 0, -1, -1, 0, -2, 1, -1
    };
}
