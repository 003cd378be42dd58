import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable
{
    private Image splash;
    private Heli game;
    private boolean waiting;

    /**
     * If the image fails to load, the exception is swallowed and splash stays null.
     */
    public SplashCanvas(Heli game) {
        this.game = game;
        splash = null;
        waiting = true;
        try {
            splash = Image.createImage("22.png");
        } catch(Exception ex) { }
    }

    public void paint(Graphics gfx) {
        gfx.drawImage(splash, 0, 0, 0);
    }

    /**
     * Leaves the splash after 3 seconds unless the key already did. Clearing waiting first makes
     * the later trigger do nothing.
     */
    public void run() {
        try {
            Thread.sleep(3000L);
        } catch(Exception ex) { }

        // The key's check and clear hold the same lock, so only one of the two leaves the splash.
        synchronized (this) {
            if (waiting) {
                waiting = false;
                game.returnToMenu();
            }
        }
    }

    public synchronized void keyPressed(int keyCode) {
        if (waiting && keyCode == -4) { // key code -4 skips the splash
            waiting = false;
            game.returnToMenu();
        }
    }
}
