/*
 * Runs the whole engine as static state driven by a single thread. run times each loop and calls
 * frame, which runs step for the logic and render for drawing into an off-screen image that the
 * canvas paint copies. step consumes the key bits latched by the canvas callbacks. It hands stage
 * changes and checkpoint restarts to loadStage, and otherwise updates units, timers, items and the
 * camera. loadStage parses a stage text into the map, rectangles, items and unit templates that
 * Unit reads back through static fields, restoring the record-store checkpoint held in saveBuffer.
 * Fixed-point and angle helpers, tone cues and HUD messages used by the units also live here.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet's engine: a full-screen canvas run by its own thread. Everything the units read is
 * static; the MIDlet builds one Game, calls init once and resume or pause as the host asks.
 */
final class Game implements Runnable {
    static MIDlet midlet;
    static int exitCode;
    /**
     * While this is 1, step pauses all game logic. Drawing still happens.
     */
    static int urlSupportState;

    /** One logic frame lasts at least this long; longer frames are clamped to MAX_FRAME_MS. */
    static final int FRAME_MS = 50, MAX_FRAME_MS = 100;
    /** Milliseconds of this frame, and the same time as an 8.8 share of a second. */
    static int frameMillis = FRAME_MS, timeScale = FRAME_MS * 256 / 1000;
    /** Frames added to a script entry's counter per logic frame. */
    static int frameDelta = 1;
    static int tick, countdown, lastSpeed;

    static int state, mode, gameMode, playerMode, hudMode, stage, level;
    /** The transport transition: ticks since it started, and ticks until it ends. */
    static int tickCount, timer;
    static int busyCount, screen;
    static boolean paused, physicsPaused, suspended, stopped, dirty;
    static boolean debugDraw, showAllUnits, debugMove, indicators;

    // Stage data.
    static Hashtable unitMap = new Hashtable(), templateById = new Hashtable();
    /**
     * Stage templates by slot. A null slot is a unit the restored checkpoint removed.
     */
    static short[][] unitSlots;
    static int unitCount;
    static short nextUnitId;
    static Animator[] sprites;
    static int[][] scriptRows;
    static int[] boundsTable, tileTypes;
    private static short[] rectIds;
    static int mapWidth, mapHeight;
    static Animation saveAnim;
    static Animation[] effectAnims = new Animation[3];
    /** The stage file being played, 1 for stage1.txt. */
    static int stageIndex;

    // Items: stage events keyed by id. A negative state means not started, otherwise the
    // milliseconds it has run. Flag 1 runs, 2 restarts it when it ends, 4 marks it done.
    static short[] itemIds = new short[16];
    static int[] itemStates = new int[16], itemFlags = new int[16], itemLengths = new int[16];
    static int itemCount;
    /** Bumped whenever an item starts; script entries with flag 0x800 wait for a change. */
    static int eventValue;

    /**
     * Offsets read in this class: 0 is the stage file, 19 is Unit.level, 27 is level or -1 for no
     * checkpoint, 42 is the count of removed unit ids, and the ids follow as shorts from 44. That
     * leaves room for (844 - 44) / 2 = 400 ids.
     */
    static byte[] saveBuffer = new byte[844];

    static Graphics graphics;
    /**
     * messageId -1 means no message is shown.
     */
    private static int messageId = -1, messageX, messageY, messageMs;

    /**
     * One bit per key index. keysHeld follows the device. keysDown and keysUp are this frame's
     * edges, copied from the pending masks at the start of step.
     */
    private static int keysHeld, keysDown, keysUp, pendingDown, pendingUp;

    static boolean compatMode;
    private static boolean soundReady;
    private static long soundUntil;
    private static int pendingCue = -1;

    static final int angleUnits = 360, baseAngle = 90, turnTotal = 180, angleScale = 360;
    /** Ring turn speeds in tenths of a degree per frame, by a ring's attributes[14]. */
    static int[] angleTable = {0, 10, 20, 30, 40, 60, 80, 120};
    private static int[] sines = new int[angleUnits];
    private static Random random = new Random();

    static Display display;
    /** The frame thread; pause clears it, so an old thread ends its loop. */
    private static Thread thread;
    private static Image buffer;
    private static Canvas view;

    static {
        for (int i = 0; i < angleUnits; i++) {
            // Rounded to the nearest unit. sin 30 is 0.5, which gives 128.5 and floors to 128. sin
            // 90 gives 256.
            sines[i] = (int) Math.floor(Math.sin(i * Math.PI / 180) * 256 + 0.5);
        }
    }

    Game(MIDlet m, Display d) {
        midlet = m;
        display = d;
        view = new Canvas() {
            protected void paint(Graphics g) {
                if (buffer != null) {
                    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }

            protected void keyPressed(int code) {
                pressKey(keyIndex(this, code), true);
            }

            protected void keyReleased(int code) {
                pressKey(keyIndex(this, code), false);
            }
        };
        view.setFullScreenMode(true);
        // The off-screen image is sized once, from Layout, when the Game is built.
        buffer = Image.createImage(Layout.width, Layout.height);
    }

    void init() {
        // The app property turns on URL support. The logic stays paused while urlSupportState is
        // 1.
        if (midlet.getAppProperty("URL-SUPPORT") != null) {
            urlSupportState = 1;
            new Thread(new UrlSupportTask()).start();
        }
        start();
    }

    /** Loads the sheets and scripts, then continues from a valid checkpoint or starts stage 1. */
    static void start() {
        sprites = Animator.loadAll(readRows("/sheets.txt"));
        scriptRows = readRows("/scripts.txt");
        // The short-circuit tries the checkpoint's stage only when a record was read and byte 27
        // is not -1. On any failure byte 27 is set to -1 so that loadStage(1) starts fresh instead
        // of restoring.
        if (!readSave() || getByte(saveBuffer, 27) == -1 || !loadStage(saveBuffer[0])) {
            saveBuffer[27] = -1;
            loadStage(1);
        }
    }

    void resume() {
        display.setCurrent(view);
        // thread acts as an ownership token. A new thread starts only when none is recorded, and a
        // running loop exits once thread no longer names it.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    void pause() {
        // The running loop ends after its current frame. Keys are cleared so none stays held
        // across the pause.
        thread = null;
        resetInputs();
    }

    public void run() {
        long last = System.currentTimeMillis();
        // The loop also ends when applyUrlSupport sets exitCode to -1, and then the MIDlet is
        // destroyed.
        while (thread == Thread.currentThread() && exitCode != -1) {
            long now = System.currentTimeMillis();
            // Measured frame time is kept between 1 and MAX_FRAME_MS, so a 300 ms stall counts as
            // 100 ms and units do not jump far.
            frameMillis = (int) Math.min(Math.max(now - last, 1), MAX_FRAME_MS);
            last = now;
            frame();
            view.repaint();
            view.serviceRepaints();
            // Sleeps for the rest of FRAME_MS, but at least 1 ms. A frame whose work took 30 ms
            // sleeps 20 ms.
            long wait = FRAME_MS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        if (exitCode == -1) {
            midlet.notifyDestroyed();
        }
    }

    /** One logic frame and its drawing, which also advances the animations. */
    static void frame() {
        step();
        render(buffer.getGraphics());
    }

    /** One logic frame. */
    static void step() {
        timeScale = frameMillis * 256 / 1000;
        tick++;
        // Latching here means a press is seen by exactly one step, even when several key events
        // arrive between frames.
        keysDown = pendingDown;
        keysUp = pendingUp;
        pendingDown = pendingUp = 0;
        // The early return skips all logic, but frame still calls render afterwards.
        paused = urlSupportState == 1;
        if (paused) {
            return;
        }
        if (state == 5) {
            // The stage has ended: the next one loads, and after the last the first again.
            if (!loadStage(stageIndex + 1)) {
                Unit.invalidateSave();
                loadStage(1);
            }
            return;
        }
        if (mode == 2) {
            // The fail wait is over: the stage restarts from its last checkpoint.
            mode = 0;
            screen = 0;
            // The checkpoint is kept only if a record is readable and belongs to this stage.
            // Otherwise byte 27 is set to -1, so loadStage starts the stage fresh.
            if (!readSave() || saveBuffer[0] != stageIndex) {
                saveBuffer[27] = -1;
            }
            loadStage(stageIndex);
            return;
        }
        // The camera is updated last so it follows the player's position from this frame.
        Unit.updateUnits();
        Unit.updateAll(false);
        updateTimers();
        updateCamera(false);
    }

    private static void updateTimers() {
        if (timer > 0) {
            // timer counts the 30 transition ticks down while tickCount counts them up, so mode is
            // 1 on exactly one frame of the transition.
            tickCount++;
            // The player is moved on the one frame that mode is 1.
            mode = tickCount == 10 ? 1 : 0;
            timer--;
        }
        // The stage end waits for the transition and for a message to finish.
        busyCount = timer > 0 || messageId >= 0 ? 1 : 0;
        if (countdown > 0) {
            countdown--;
        }
        for (int i = 0; i < 3; i++) {
            // When countdown is 0 every HUD icon is dropped at once. Otherwise each loses one from
            // its timer and is dropped at 0. The short-circuit means icon timers only tick while
            // countdown runs.
            if (effectAnims[i] != null && (countdown == 0 || --effectAnims[i].timer <= 0)) {
                effectAnims[i] = null;
            }
        }
        if (saveAnim != null && saveAnim.isDone()) {
            saveAnim = null;
        }
        // The message closes once its 3000 ms have been used up, measured in real frame time.
        if (messageId >= 0 && (messageMs -= frameMillis) <= 0) {
            messageId = -1;
        }
        updateItems();
        // playSound overwrites pendingCue, so only the last cue queued in a frame is played.
        if (pendingCue >= 0) {
            tone(pendingCue);
            pendingCue = -1;
        }
    }

    /** The view follows the player, eased by clampStep, and stays inside the map. */
    static void updateCamera(boolean snap) {
        Unit p = Unit.player;
        if (p == null) {
            return;
        }
        // Bit 24 on the active unit asks for an immediate jump. It is cleared so the jump happens
        // once.
        if (Unit.activeUnit != null && Unit.activeUnit.hasFlag(1 << 24)) {
            Unit.activeUnit.clearFlag(1 << 24);
            snap = true;
        }
        // Centres the player in a view 41 px shorter than the screen, then keeps the view inside
        // the map. A 40-cell (720 px) map on a 240 px wide screen limits x to 0..480.
        int x = clamp(p.tileX - Layout.halfWidth, mapWidth * 18 - Layout.width);
        int y = clamp(p.tileY - (Layout.height - 41) / 2, mapHeight * 18 - (Layout.height - 41));
        if (!snap) {
            x = Unit.baseX + ease(x - Unit.baseX);
            y = Unit.baseX2 + ease(y - Unit.baseX2);
        }
        Unit.setCamera(x, y);
    }

    /** Half the way, at most 24 px a frame; the last pixel too. */
    private static int ease(int d) {
        int step = Unit.clampStep(d, 24);
        return step == 0 ? d : step;
    }

    private static int clamp(int v, int max) {
        // When the map is smaller than the view, max is negative and the view pins to 0.
        return v > max ? Math.max(max, 0) : Math.max(v, 0);
    }

    // ---- stage data ----

    /**
     * Loads stageN.txt (see README): unloads the units, fills the registries, builds the player
     * and the stage's units, and restores the checkpoint in saveBuffer when byte 27 is not -1.
     */
    static boolean loadStage(int index) {
        String text = readText("/stage" + index + ".txt");
        if (text == null) {
            return false;
        }
        Unit.clearAll();
        unitMap.clear();
        templateById.clear();
        itemCount = 0;
        // Decided before parsing: the checkpoint applies only to the stage whose index is stored
        // in byte 0.
        boolean restore = getByte(saveBuffer, 27) != -1 && saveBuffer[0] == index;
        int rects = 0, units = 0, line = 0;
        short[][] templates = new short[256][];
        int[] bounds = new int[256];
        short[] ids = new short[64];
        gameMode = playerMode = hudMode = 0;
        stage = index;
        nextUnitId = 1;
        for (int at = 0; at < text.length(); line++) {
            int end = text.indexOf('\n', at);
            if (end < 0) {
                end = text.length();
            }
            String row = text.substring(at, end).trim();
            at = end + 1;
            // Each row's numbers are parsed after skipping its keyword. Rows starting with any
            // other word are ignored.
            int[] v = ints(row, 1);
            if (row.startsWith("number")) {
                stage = v[0];
            } else if (row.startsWith("playerMode")) {
                playerMode = v[0];
            } else if (row.startsWith("gameMode")) {
                gameMode = v[0];
            } else if (row.startsWith("types")) {
                tileTypes = v;
            } else if (row.startsWith("map")) {
                mapWidth = v[0];
                mapHeight = v[1];
                // The map block is the next mapHeight lines, one char per cell. '.' and padding
                // for short lines store 255, and other chars are base-36 digits. An invalid char
                // gives -1, which the byte cast also stores as 255.
                byte[] cells = new byte[mapWidth * mapHeight];
                for (int r = 0; r < mapHeight; r++) {
                    end = text.indexOf('\n', at);
                    String cellRow = text.substring(at, end < 0 ? text.length() : end).trim();
                    at = end < 0 ? text.length() : end + 1;
                    for (int c = 0; c < mapWidth; c++) {
                        char ch = c < cellRow.length() ? cellRow.charAt(c) : '.';
                        cells[r * mapWidth + c] = (byte) (ch == '.' ? 255 : Character.digit(ch, 36));
                    }
                }
                Animation.layers[0] = cells;
                Animation.layerWidth = mapWidth;
            } else if (row.startsWith("rect")) {
                // Four values per rectangle are stored at index * 4. The ids array and the
                // 256-entry table fit 64 rectangles.
                ids[rects] = (short) v[0];
                System.arraycopy(v, 1, bounds, rects++ << 2, 4);
            } else if (row.startsWith("item")) {
                // A new item starts not started, with no flags. The arrays limit a stage to 16
                // items.
                itemIds[itemCount] = (short) v[0];
                itemLengths[itemCount] = v[1];
                itemStates[itemCount] = -1;
                itemFlags[itemCount++] = 0;
            } else if (row.startsWith("unit")) {
                // Templates are padded to at least 20 shorts so fixed attribute offsets can be
                // read. t[1] is the unit id, and nextUnitId ends one past the largest id.
                short[] t = new short[Math.max(v.length, 20)];
                for (int i = 0; i < v.length; i++) {
                    t[i] = (short) v[i];
                }
                templates[units++] = t;
                if (t[1] >= nextUnitId) {
                    nextUnitId = (short) (t[1] + 1);
                }
            }
        }
        rectIds = ids;
        boundsTable = bounds;
        unitSlots = new short[Short.MAX_VALUE][];
        unitCount = units;
        for (int i = 0; i < units; i++) {
            unitSlots[i] = templates[i];
            // A repeated unit id keeps the later template in templateById, though both stay in
            // their slots.
            templateById.put(new Integer(templates[i][1]), templates[i]);
        }
        if (restore) {
            // Objects taken or destroyed before the checkpoint stay gone.
            for (int i = getShort(saveBuffer, 42) - 1; i >= 0; i--) {
                Integer id = new Integer(getShort(saveBuffer, 44 + (i << 1)));
                for (int s = 0; s < units; s++) {
                    if (unitSlots[s] == templateById.get(id)) {
                        unitSlots[s] = null;
                    }
                }
                templateById.remove(id);
            }
        }
        if (index != stageIndex) {
            // Checkpoint ids are the stage's own, so another stage starts with none used.
            Unit.damageTable = new short[10];
            Unit.saveIndex = 0;
        }
        stageIndex = index;
        // All flow state restarts at zero, so no transition, fail wait or message survives a load.
        state = mode = screen = timer = tickCount = countdown = eventValue = 0;
        messageId = -1;
        saveAnim = null;
        effectAnims = new Animation[3];
        Unit.cycle = 0;
        Unit.initStatics();
        // Builds the stage's units from the templates still present, after the statics are reset.
        for (int i = 0; i < units; i++) {
            if (unitSlots[i] != null) {
                Unit.getById(unitSlots[i][1], true);
            }
        }
        Unit.resetTeams();
        Unit.resetFlags();
        if (restore) {
            // Restored only after the units exist, so the saved data has units to apply to.
            Unit.loadSpriteData();
            Unit.level = getByte(saveBuffer, 19);
            level = getByte(saveBuffer, 27);
        }
        // The camera snaps to the player so a new stage does not start with the view easing in.
        updateCamera(true);
        Unit.updateAll(true);
        return true;
    }

    /** The unit kind's sheet in sprites, or -1 for a unit without one. */
    static int findTemplateIndex(short[] attrs) {
        return attrs[0] >= 0 && attrs[0] < Animator.kindSheet.length ? Animator.kindSheet[attrs[0]] : -1;
    }

    /** The entry of a rectangle id in boundsTable, or -1. */
    static int boundsIndexOf(short id) {
        for (int i = 0; i < rectIds.length; i++) {
            // Id 0 never matches, so 0 works as "no rectangle".
            if (rectIds[i] == id && id != 0) {
                return i;
            }
        }
        return -1;
    }

    static String readText(String name) {
        try {
            InputStream in = Game.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            StringBuffer sb = new StringBuffer();
            // Each byte becomes one char, so files are read as single-byte text; a multi-byte
            // character turns into several chars.
            for (int c; (c = in.read()) >= 0;) {
                sb.append((char) c);
            }
            in.close();
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Rows of ints, one a line as "index value value ..."; # starts a comment line. */
    static int[][] readRows(String name) {
        String text = readText(name);
        int[][] rows = new int[1][];
        for (int at = 0; text != null && at < text.length();) {
            int end = text.indexOf('\n', at);
            if (end < 0) {
                end = text.length();
            }
            String row = text.substring(at, end).trim();
            at = end + 1;
            if (row.length() == 0 || row.charAt(0) == '#') {
                continue;
            }
            int[] v = ints(row, 0);
            // Rows are indexed by their first number. The array grows to that index + 8, gaps stay
            // null, and a repeated index replaces the earlier row. "400 3" sets rows[400] = {3}.
            if (v[0] >= rows.length) {
                int[][] grown = new int[v[0] + 8][];
                System.arraycopy(rows, 0, grown, 0, rows.length);
                rows = grown;
            }
            rows[v[0]] = new int[v.length - 1];
            System.arraycopy(v, 1, rows[v[0]], 0, v.length - 1);
        }
        return rows;
    }

    /** The whitespace separated ints of a line, after its first skip words. */
    private static int[] ints(String row, int skip) {
        // row.length() / 2 + 1 is enough room, since every number needs at least one char plus a
        // separator.
        int[] v = new int[row.length() / 2 + 1];
        int n = 0;
        for (int at = 0; at < row.length();) {
            while (at < row.length() && row.charAt(at) <= ' ') {
                at++;
            }
            int end = at;
            while (end < row.length() && row.charAt(end) > ' ') {
                end++;
            }
            // skip counts down only on tokens, so skip 1 drops the keyword. A token that is not a
            // number is dropped by undoing n++. "map 40 30" with skip 1 gives {40, 30}.
            if (end > at && skip-- <= 0) {
                try {
                    v[n++] = Integer.parseInt(row.substring(at, end));
                } catch (NumberFormatException e) {
                    n--;
                }
            }
            at = end;
        }
        int[] out = new int[n];
        System.arraycopy(v, 0, out, 0, n);
        return out;
    }

    // ---- flow ----

    /** A transport was entered: the transition runs and moves the player when mode is 1. */
    static void onStateChanged() {
        // Ignored while a transition runs, so a second entry does not restart it. render darkens
        // the view while timer is above 20, which is the first ten ticks.
        if (timer == 0) {
            tickCount = 0;
            timer = 30;
        }
    }

    /** A pushed lead unit snapped into its ring slot; the next frame redraws it anyway. */
    static void onPlayerDone() {
    }

    /** The first two seconds of the fail wait. */
    static void setScreen(int s) {
        screen = s;
    }

    /** The third second of the fail wait: the screen goes dark. */
    static void onTimeout() {
        screen = 2;
    }

    /** The stage end's first step: the checkpoint is spent. */
    static void resetLevel() {
        Unit.invalidateSave();
    }

    static void changeState(int s) {
        state = s;
    }

    // ---- input ----

    /** The key index the code queries for a device key, 0 for none. */
    private static int keyIndex(Canvas c, int code) {
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            // Digit keys map to indices 6..15 and game actions to 1..5, so every key fits one bit
            // of an int mask. Unmapped keys land on bit 0.
            return 6 + code - Canvas.KEY_NUM0;
        }
        int action = 0;
        try {
            // Codes that are not valid key codes throw here and are treated as no action.
            action = c.getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 3;
            case Canvas.RIGHT:
                return 4;
            case Canvas.FIRE:
                return 5;
        }
        return 0;
    }

    static boolean keyDown(int key) {
        return (keysHeld & 1 << key) != 0;
    }

    static boolean keyPressed(int key) {
        return (keysDown & 1 << key) != 0;
    }

    static boolean keyReleased(int key) {
        return (keysUp & 1 << key) != 0;
    }

    static void resetInputs() {
        keysHeld = keysDown = keysUp = pendingDown = pendingUp = 0;
    }

    /** A key event: held from now on, and pressed or released for the next frame. */
    static void pressKey(int key, boolean down) {
        if (down) {
            keysHeld |= 1 << key;
            pendingDown |= 1 << key;
        } else {
            // Release clears the held bit at once but leaves pendingDown set. A press and release
            // inside one frame still shows as pressed in the next step.
            keysHeld &= ~(1 << key);
            pendingUp |= 1 << key;
        }
    }

    // ---- save ----

    static void putByte(byte[] b, int off, int v) {
        b[off] = (byte) v;
    }

    /** One byte: the offsets written with it overlap and are read back with getByte. */
    static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
    }

    static void putShort(byte[] b, int off, int v) {
        // Big-endian: the high byte comes first.
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    static void putPair(byte[] b, int off, int v) {
        putShort(b, off, v >> 16);
        putShort(b, off + 2, v);
    }

    static int getByte(byte[] b, int off) {
        return b[off];
    }

    static short getShort(byte[] b, int off) {
        // The high byte sign-extends and the low byte is masked, so bytes 0xFF 0xFE read back as
        // -2.
        return (short) ((b[off] << 8) | (b[off + 1] & 0xff));
    }

    static int getInt(byte[] b, int off) {
        // Two shorts, high first. Bytes 00 01 00 02 read as 0x00010002.
        return (getShort(b, off) << 16) | (getShort(b, off + 2) & 0xffff);
    }

    /** Stores the buffer as the record store's one record; byte 0 keeps the stage file. */
    static void writeSave(String name, byte[] data) {
        // Writes the current stage into byte 0 so that later reads can compare it with stageIndex.
        data[0] = (byte) stageIndex;
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // Record ids start at 1, so after the first add the record is always rewritten as
            // record 1.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Reads the record of the MIDlet's one record store into saveBuffer. */
    static boolean readSave() {
        try {
            // Opens whichever record store is listed first. With no stores the list is null and
            // there is no checkpoint.
            String[] names = RecordStore.listRecordStores();
            if (names == null) {
                return false;
            }
            RecordStore rs = RecordStore.openRecordStore(names[0], false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            // A record shorter than the buffer is rejected. Bytes beyond the buffer's length are
            // dropped.
            if (data.length >= saveBuffer.length) {
                System.arraycopy(data, 0, saveBuffer, 0, saveBuffer.length);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    // ---- sound: a short tone per cue, since the sound files are missing ----

    static boolean isReady() {
        return soundReady;
    }

    static void reset() {
        soundReady = true;
    }

    /** Queues a cue; it plays at the end of the frame. */
    static void playSound(int id) {
        pendingCue = id;
    }

    static void playSoundNow(int id) {
        tone(id);
    }

    static boolean isBusy() {
        return System.currentTimeMillis() < soundUntil;
    }

    /** The cue before the player drops through a floor. */
    static void triggerDrop() {
        playSound(5);
    }

    private static void tone(int id) {
        soundReady = true;
        // isBusy reports true for the 120 ms the tone lasts.
        soundUntil = System.currentTimeMillis() + 120;
        try {
            // MIDI note 60 + id, for 120 ms, at volume 60.
            Manager.playTone(60 + id, 120, 60);
        } catch (Throwable e) {
            // A device without sound plays nothing.
        }
    }

    // ---- items ----

    static int indexOfItem(short id) {
        for (int i = 0; i < itemCount; i++) {
            if (itemIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    static void startItem(int slot) {
        itemStates[slot] = 0;
        // Sets run (1) and clears restart (2), while keeping done (4) from an earlier run.
        itemFlags[slot] = itemFlags[slot] & ~2 | 1;
        eventValue++;
    }

    /** An item no stage lists runs for one frame. */
    static void addItem(short id) {
        if (itemCount < itemIds.length) {
            itemIds[itemCount] = id;
            // Length 0 means the next updateItems ends it, since a frame always adds at least 1
            // ms.
            itemLengths[itemCount] = 0;
            itemFlags[itemCount] = 0;
            startItem(itemCount++);
        }
    }

    /** Starts the item, or asks a running one to run again. */
    static void activateItem(short id) {
        int slot = indexOfItem(id);
        if (slot < 0) {
            addItem(id);
        } else if (itemStates[slot] < 0) {
            startItem(slot);
        } else {
            // The restart is applied when the run ends, so calling this repeatedly during one run
            // restarts it only once.
            itemFlags[slot] |= 2;
        }
    }

    static void updateItems() {
        for (int i = 0; i < itemCount; i++) {
            // Length 500 with 50 ms frames ends on the tenth update. With flag 2 set it runs again
            // from 0 and the flag is cleared; otherwise it returns to not started and is marked
            // done.
            if (itemStates[i] >= 0 && (itemStates[i] += frameMillis) >= itemLengths[i]) {
                if ((itemFlags[i] & 2) != 0) {
                    startItem(i);
                } else {
                    itemStates[i] = -1;
                    itemFlags[i] = itemFlags[i] & ~1 | 4;
                }
            }
        }
    }

    // ---- messages ----

    /** Shows message id in the message box for three seconds, pointing at world x, y. */
    static void showMessage(int x, int y, short id) {
        messageId = id;
        messageX = x;
        messageY = y;
        messageMs = 3000;
        // Busy from now on, so a stage end asked for later in this same frame waits too.
        busyCount = 1;
    }

    // ---- URL support ----

    static void applyUrlSupport(String url) {
        try {
            // true means the MIDlet has to exit before the platform handles the request. exitCode
            // -1 ends run, which then destroys the MIDlet.
            if (midlet.platformRequest(url)) {
                exitCode = -1;
            }
        } catch (Exception e) {
        }
    }

    // ---- math ----

    static int mulFixed(int a, int b) {
        // 8.8 product computed in long to avoid overflow. 384 (1.5) times 512 (2.0) gives 768
        // (3.0).
        return (int) ((long) a * b >> 8);
    }

    static int divFixed(int a, int b) {
        // Division by zero returns 0 instead of throwing.
        return b == 0 ? 0 : (int) (((long) a << 8) / b);
    }

    static int fromFixed(int v) {
        // The arithmetic shift floors, so -1 (about -0.004) gives -1, not 0.
        return v >> 8;
    }

    static int randomBetween(int lo, int hi) {
        // >>> 1 makes the random value non-negative before %. The result is in lo..hi-1, and hi <=
        // lo just returns lo.
        return hi > lo ? lo + (random.nextInt() >>> 1) % (hi - lo) : lo;
    }

    /** True one time in n. */
    static boolean rollChance(int n) {
        // n of 1 or less is always true. rollChance(4) is true when 0 comes up from 0..3.
        return randomBetween(0, n) == 0;
    }

    /** Sine of an angle in degrees, with 256 for 1.0. */
    static int sin(int a) {
        a %= angleUnits;
        // Java's % keeps the sign, so -30 becomes -30 and is then moved to 330.
        return sines[a < 0 ? a + angleUnits : a];
    }

    static int cosLookup(int a) {
        // cos a = sin(90 - a), so cosLookup(0) is 256.
        return sin(baseAngle - a);
    }

    /** The angle whose sine is dx and cosine dy, in degrees. */
    static int angleOf(int dx, int dy) {
        int best = 0;
        long bestCross = Long.MAX_VALUE;
        for (int a = 0; a < angleUnits; a++) {
            // Tries every degree. cross is smallest when (sin, cos) is parallel to (dx, dy), and
            // the positive dot product rejects the opposite direction. dx 0, dy 5 gives 0, and dx
            // 5, dy 0 gives 90. With both at 0 nothing passes and the result is 0.
            long cross = Math.abs((long) dx * cosLookup(a) - (long) dy * sines[a]);
            if (cross < bestCross && (long) dx * sines[a] + (long) dy * cosLookup(a) > 0) {
                bestCross = cross;
                best = a;
            }
        }
        return best;
    }

    static int computeAngle(short speed, int[] table) {
        // Clamps speed into the table's range, so negative speeds use entry 0 and large ones the
        // last entry.
        return table[Math.max(0, Math.min(speed, table.length - 1))];
    }

    static int sqrt(int v) {
        return (int) Math.sqrt(v);
    }

    /** The indices of values in ascending order for mode 1, descending otherwise. */
    static int[] sortedIndices(int[] values, int mode) {
        int[] order = new int[values.length];
        for (int i = 0; i < order.length; i++) {
            int j = i;
            // Insertion sort over indices; strict comparisons keep equal values in their original
            // order. {5, 2, 8} gives {1, 0, 2} ascending and {2, 0, 1} descending.
            for (; j > 0 && (mode == 1 ? values[order[j - 1]] > values[i] : values[order[j - 1]] < values[i]); j--) {
                order[j] = order[j - 1];
            }
            order[j] = i;
        }
        return order;
    }

    /** 1 when the segment (sx1, sy1)-(sx2, sy2) meets the rectangle with corners rx1..ry2. */
    static int segmentHitsRect(int rx1, int ry1, int rx2, int ry2, int sx1, int sy1, int sx2, int sy2) {
        // Clips the segment's parameter t, held in 16.16 from 0 to 1, against each side of the
        // rectangle. Corners may come in any order. The segment hits when some t is left.
        long t0 = 0, t1 = 1 << 16;
        int dx = sx2 - sx1, dy = sy2 - sy1;
        int[] p = {-dx, dx, -dy, dy};
        int[] q = {sx1 - Math.min(rx1, rx2), Math.max(rx1, rx2) - sx1, sy1 - Math.min(ry1, ry2), Math.max(ry1, ry2) - sy1};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                // A segment parallel to a side and outside it can never meet the rectangle.
                if (q[i] < 0) {
                    return 0;
                }
            } else {
                long t = ((long) q[i] << 16) / p[i];
                // p < 0 marks where the segment enters, which raises t0. p > 0 marks where it
                // leaves, which lowers t1.
                if (p[i] < 0 && t > t0) {
                    t0 = t;
                } else if (p[i] > 0 && t < t1) {
                    t1 = t;
                }
            }
        }
        return t0 <= t1 ? 1 : 0;
    }

    static int lineIntersectsRect(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh) {
        // Turns origin and size into the two corners segmentHitsRect expects.
        return segmentHitsRect(rx, ry, rx + rw, ry + rh, x1, y1, x2, y2);
    }

    // ---- drawing ----

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
        g.fillArc(x, y, w, h, start, arc);
    }

    static void drawArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
        g.drawArc(x, y, w, h, start, arc);
    }

    static boolean indicatorsOn() {
        return indicators;
    }

    /** Tile colours by collision type: empty, floor, wall, ... ramps. */
    private static final int[] TILE_COLORS = {0x000000, 0x806040, 0x8080a0, 0x000000, 0x40a040, 0xa08040,
        0xa08040, 0x000000, 0x4060c0, 0xc04040, 0x000000, 0xa08040, 0xa08040, 0xa08040, 0xa08040};

    static void render(Graphics g) {
        // Animation.restart draws through Game.graphics, so it is set before anything can draw.
        graphics = g;
        g.setClip(0, 0, Layout.width, Layout.height);
        g.setColor(0x203040);
        g.fillRect(0, 0, Layout.width, Layout.height);
        if (tileTypes != null) {
            // Covers only the cells overlapping the view. Tiles are shifted by the camera and
            // drawn 36 px down, and types of 0 or less leave the background showing.
            for (int r = Unit.baseX2 / 18; r <= (Unit.baseX2 + Layout.height) / 18 && r < mapHeight; r++) {
                for (int c = Unit.baseX / 18; c <= (Unit.baseX + Layout.width) / 18 && c < mapWidth; c++) {
                    int type = TileCollision.getTileAt(c, r);
                    if (type > 0) {
                        // Wraps types past the table's end instead of indexing out of range.
                        g.setColor(TILE_COLORS[type % TILE_COLORS.length]);
                        g.fillRect(c * 18 - Unit.baseX, r * 18 - Unit.baseX2 + 36, 18, 18);
                    }
                }
            }
        }
        Unit.updateAll();
        // The clip is reset after the unit pass so the overlays cover the whole screen.
        g.setClip(0, 0, Layout.width, Layout.height);
        // Blanks the play area below the HUD during the fail screens and the first ten ticks of a
        // transition.
        if (screen != 0 || timer > 20) {
            g.setColor(screen == 1 ? 0x600000 : 0);
            g.fillRect(0, 41, Layout.width, Layout.height - 41);
        }
        g.setColor(0);
        g.fillRect(0, 0, Layout.width, 41);
        for (int i = 0; i < 5; i++) {
            // Five squares, lit up to Unit.playerHealth.
            g.setColor(i < Unit.playerHealth ? 0xe03030 : 0x402020);
            g.fillRect(4 + i * 12, 4, 10, 10);
        }
        g.setColor(0xffffff);
        g.drawString("K" + Unit.keys + " B" + Unit.bonusA + " C" + Unit.coins, 4, 18, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 3; i++) {
            if (effectAnims[i] != null) {
                effectAnims[i].y = 36;
                // HUD animations advance here in render, not in step, so they keep playing while
                // the logic is paused.
                effectAnims[i].advance(frameMillis);
                effectAnims[i].restart();
            }
        }
        if (saveAnim != null) {
            saveAnim.x = Layout.width - 20;
            saveAnim.y = 36;
            saveAnim.advance(frameMillis);
            saveAnim.restart();
        }
        if (messageId >= 0) {
            g.setColor(0xffffff);
            // The pointer runs from the message box to the message's world point, converted with
            // the camera and the same 36 px offset as the tiles.
            g.drawLine(Layout.halfWidth, Layout.boxTop, messageX - Unit.baseX, messageY - Unit.baseX2 + 36);
            g.fillRect(Layout.boxX, Layout.boxTop, Layout.boxWidth, Layout.boxHeight);
            g.setColor(0);
            g.drawString("#" + messageId, Layout.halfWidth, Layout.boxTop + 10, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
