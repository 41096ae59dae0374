import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** Test helper: starts the game as Game.init does, with an empty record store, and runs frames. */
final class Play {
    static void start() {
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Play.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        return m.getName().equals("getRecordStoreManager") ? rms : null;
                    }
                }));
        Game.resetInputs();
        Game.start();
    }

    /** Starts, then loads stage file index as the stage flow does. */
    static void stage(int index) {
        start();
        Game.saveBuffer[27] = -1;
        Game.loadStage(index);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Game.frameMillis = Game.FRAME_MS;
            Game.step();
        }
    }

    /** Holds key index for n frames, then releases it. */
    static void hold(int key, int n) {
        Game.pressKey(key, true);
        frames(n);
        Game.pressKey(key, false);
        frames(1);
    }

    static Unit unit(int id) {
        return Unit.getById(id, false);
    }

    /** Puts the player at pixel x, y (its foot point). */
    static void put(Unit u, int x, int y) {
        ActorBehavior.setPosition(u, x << 8, y << 8);
        u.updateBounds();
    }
}
