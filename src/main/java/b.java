import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The loading and splash screen: shows an image centred and, for loading, a
 * small progress mark that moves over a number of steps.
 */
public class b extends Canvas {
    /** The MIDlet told when the set time is up */
    public CodeSafe a_3;

    private Image image;
    private int markX;
    private int markY;
    private int markColour;
    private int steps;
    private int step;
    private int millis;
    private Timer timer;

    public b(String name) {
        this(name, 0, 0, 0, 0);
    }

    public b(String name, int x, int y, int colour, int steps) {
        try {
            image = Image.createImage(name);
        } catch (Exception e) {
            // The image then stays null and paint draws only the black background.
            e.printStackTrace();
        }
        markX = x;
        markY = y;
        markColour = colour;
        this.steps = steps;
    }

    /** Sets how long the screen shows, in milliseconds. */
    public void a(int millis) {
        this.millis = millis;
    }

    /** Starts the progress mark and the set time. */
    public synchronized void a() {
        timer = new Timer();
        if (steps > 0) {
            timer.schedule(new TimerTask() {
                public void run() {
                    // The step wraps at steps and moves the mark 6 pixels a step: with 4 steps the
                    // mark sits 0, 6, 12 or 18 pixels right of markX.
                    step = (step + 1) % steps;
                    repaint();
                }
            }, 300, 300);
        }
        // A time of 0 or less means the screen never times out; otherwise a_3 must be set before
        // a() is called.
        if (millis > 0) {
            timer.schedule(new TimerTask() {
                public void run() {
                    a_3.onSessionTimeout();
                }
            }, millis);
        }
    }

    /** Stops the screen and frees its image. */
    public synchronized void b() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // With no image, any later paint gives only the black background.
        image = null;
    }

    protected void hideNotify() {
        // Nothing shows the loading screen again once it is gone
        if (steps > 0) {
            // Only the loading screen, which has steps, stops when hidden; the splash keeps its
            // timer so its set time still ends.
            b();
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (image == null) {
            return;
        }
        // Negative when the image is larger than the screen, which centres it and crops both
        // sides.
        int left = (getWidth() - image.getWidth()) / 2;
        int top = (getHeight() - image.getHeight()) / 2;
        g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
        if (steps > 0) {
            g.setColor(markColour);
            g.fillRect(left + markX + step * 6, top + markY, 4, 4);
        }
    }
}
