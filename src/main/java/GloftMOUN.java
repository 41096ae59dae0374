/*
 * MIDlet entry point: the constructor records itself in instance, the first startApp builds and
 * initializes the Game, and every startApp then resumes it. pauseApp forwards to the engine, and
 * destroyApp only sets Game.exitCode to -1, and only once an engine exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMOUN extends MIDlet {

    private static Game engine;
    public static GloftMOUN instance;

    public GloftMOUN() {
        instance = this;
    }

    public final void startApp() {
        if (engine == null) {
            engine = new Game(this, Display.getDisplay(this));
            engine.init();
        }
        engine.resume();
    }

    public final void pauseApp() {
        engine.pause();
    }

    public final void destroyApp(boolean unconditional) {
        if (engine != null) {
            Game.exitCode = -1;
        }
    }
}
