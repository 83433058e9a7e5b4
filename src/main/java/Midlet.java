/*
 * Runs one GameCanvas on its own thread. The first startApp creates and starts it, later calls
 * resume it, and pauseApp pauses it. destroyApp stops it before reporting destruction.
 */
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    private GameCanvas worker;
    private Thread thread;

    public void old_init() {
    }

    @Override
    public void startApp() {
        if (thread == null) {
            worker = new GameCanvas(this);
            thread = new Thread(worker);
            thread.start();
        } else {
            worker.resume();
        }
    }

    @Override
    public void pauseApp() {
        if (thread != null) {
            worker.pause();
        }
    }

    @Override
    public void destroyApp(boolean unconditional) {
        if (thread != null) {
            try {
                worker.stopRunning();
				// Polls every 200 ms until the worker stops, so notifyDestroyed comes only after
				// its loop ends.
				while (worker.isRunning())
					Thread.sleep(200);
                thread = null;
                worker = null;
                notifyDestroyed();
            } catch (Exception exception) {
            }
        }
    }
}
