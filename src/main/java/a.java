import java.util.Timer;
import java.util.TimerTask;

/**
 * The session timer: logs the user out when the MIDlet's timeoutMillis pass
 * with no command.
 */
public class a {
    private CodeSafe midlet;
    private Timer timer;

    public a(CodeSafe midlet) {
        this.midlet = midlet;
    }

    /** Starts counting from zero. */
    public synchronized void a() {
        // Cancels any pending logout first, so at most one is ever scheduled; a cancelled Timer
        // cannot schedule again, hence the new one.
        b();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                // Runs on the timer's own thread, not the event thread.
                midlet.onLogout();
            }
        }, midlet.timeoutMillis);
    }

    /** Stops counting. */
    public synchronized void b() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /** Called on every command: starts the count again from zero. */
    public void c() {
        a();
    }
}
