import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game's canvas on the first start and hands the phone's pause, resume
 * and destroy calls on to it. A pause takes the screen from the canvas, so that it is hidden
 * (sound stopped, pause menu in play) and shown again by resume.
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
        Display.getDisplay(this).setCurrent(new Form(""));
    }

    public final void destroyApp(boolean unconditional)
    {
        GameCanvas.shutdown();
        notifyDestroyed();
    }

    public static GloftRRRA midlet;
    private GameCanvas canvas;
}
