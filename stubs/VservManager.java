/*
 * Stand-in for the Vserv advert SDK, which cannot be had here. It shows no
 * advert: at the start it hands straight on to the MIDlet's main
 * application, and at the end it ends the MIDlet.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
    /** Set once the main application has been started */
    public static boolean startMainApp;

    private MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        startMainApp = true;
        ((CodeSafe) midlet).constructorMainApp();
        ((CodeSafe) midlet).startMainApp();
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
