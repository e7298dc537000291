/*
 * Builds the game screen and its menu once, then shows it on every start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game screen once, readies its purchase menu and shows it.
 */
public class GameMidlet extends MIDlet
{
    public static GameMidlet instance;
    public static Display display;
    public static GameCanvas canvas;

    protected void startApp()
    {
        // startApp also runs on resume from pause; this check keeps the canvas, and with it the
        // game's state, from being rebuilt.
        if(instance == null)
        {
            instance = this;
            display = Display.getDisplay(this);
            canvas = new GameCanvas();
            canvas.purchaseMenu.initialize();
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

}
