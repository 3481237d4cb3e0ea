import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game's canvas on the first start and hands the phone's pause, resume
 * and destroy calls on to it.
 */
public final class GloftRRRA extends MIDlet
{

    public GloftRRRA()
    {
        midlet = this;
    }

    protected final void startApp()
    {
        if(canvas == null)
            canvas = new GameCanvas();
        else
            canvas.resume();
    }

    protected final void pauseApp()
    {
        GameCanvas.pause();
    }

    public final void destroyApp(boolean flag)
    {
        GameCanvas.shutdown();
        notifyDestroyed();
    }

    public static GloftRRRA midlet;
    private GameCanvas canvas;
}
