/**
 * Test helper: starts the MIDlet once in MicroEmulator's headless host (memory record store,
 * program.jad's properties), stops its frame thread, and then runs frames itself, so each test
 * steps the game in order.
 */
final class Play {
    static {
        // Loads the MIDlet through the system class loader, so the Game and Unit statics read by
        // the tests are those of the running MIDlet.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GloftMOUN", "--propertiesjad", "program.jad"});
        // Waits until at least one frame has run and the URL task has left state 1, so start-up is
        // over.
        while (Game.tick == 0 || Game.urlSupportState == 1) {
            pause(20);
        }
        // Pausing stops the MIDlet's own frame loop, and the wait of four frame periods lets it
        // finish, so from here on only the tests call Game.frame.
        GloftMOUN.instance.pauseApp();
        pause(4 * Game.FRAME_MS);
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Starts as Game.init does: from a valid checkpoint, else stage 1. */
    static void start() {
        Game.resetInputs();
        Game.start();
    }

    /** Starts stage file index afresh, as the stage flow does. */
    static void stage(int index) {
        Game.resetInputs();
        // Byte 27 set to -1 marks the checkpoint invalid, so the stage loads fresh instead of
        // resuming an earlier test's save.
        Game.saveBuffer[27] = -1;
        Game.stageIndex = 0;
        Game.loadStage(index);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Every frame is given exactly FRAME_MS of elapsed time, so movement per frame does
            // not depend on how fast the test runs.
            Game.frameMillis = Game.FRAME_MS;
            Game.frame();
        }
    }

    /** Runs up to n frames until the player's health drops below health. */
    static void untilHurt(int health, int n) {
        // Stops on the first frame where health differs from the value given; if all n frames pass
        // first, the caller's assert fails.
        for (int i = 0; i < n && Unit.playerHealth == health; i++) {
            frames(1);
        }
    }

    /** Holds key index for n frames, then releases it. */
    static void hold(int key, int n) {
        Game.pressKey(key, true);
        frames(n);
        Game.pressKey(key, false);
        // The extra frame after release lets the game register the release.
        frames(1);
    }

    /** Runs frames for at least ms of real time, for the code's wall-clock waits. */
    static void wait(int ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
            // Each frame is followed by a FRAME_MS sleep, so ms of real time runs about ms /
            // FRAME_MS frames.
            frames(1);
            pause(Game.FRAME_MS);
        }
    }

    /** True while the unit is linked in the actor list that the frames update. */
    static boolean linked(Unit u) {
        for (Unit v = Unit.actorListHead; v != null; v = v.nextInList) {
            if (v == u) {
                return true;
            }
        }
        return false;
    }

    static Unit unit(int id) {
        return Unit.getById(id, false);
    }

    /** Puts the unit at pixel x, y (its foot point). */
    static void put(Unit u, int x, int y) {
        // Positions are 8-bit fixed point, so pixel 120 becomes 120 << 8 = 30720; updateBounds
        // refreshes bounds so the next frame does not use the old box.
        ActorBehavior.setPosition(u, x << 8, y << 8);
        u.updateBounds();
    }
}
