/** Plays one animation of a sheet for a unit or a HUD icon. */
final class Animation {
    /** Tile layers of the loaded map, cells[row * layerWidth + col]; Game's stage loader fills them. */
    static byte[][] layers = new byte[1][];
    static int layerWidth;
    /** View origin in world pixels. */
    static int originX, originY;

    /**
     * -1 means no animation: isDone reports true, and advance and restart do nothing.
     */
    int animId = -1;
    int frame;
    /** Screen position of the foot point. */
    int x, y;
    /** Low two bits: facing (bit 0 mirrors horizontally). */
    int flags;
    /** HUD icon lifetime, kept by Game. */
    int timer;
    Animator sprite;
    /** Plays left: -1 (or 0) forever, otherwise this many times. */
    private int loops;
    private int elapsed;
    private boolean done;

    Animation() {
    }

    Animation(Animator sheet, int x, int y) {
        sprite = sheet;
        this.x = x;
        this.y = y;
    }

    /** Tile index at (col, row) of a map layer, 255 for an empty or missing cell. */
    static int getLayerValue(int layer, int col, int row) {
        byte[] cells = layers[layer];
        int i = row * layerWidth + col;
        // The column test matters because the flat index would otherwise wrap. With width 10, col
        // 10 on row 2 gives i = 30, which is really row 3, col 0.
        if (cells == null || col < 0 || col >= layerWidth || i < 0 || i >= cells.length) {
            return 255;
        }
        return cells[i] & 0xff;
    }

    static void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    void start(Animator sheet) {
        sprite = sheet;
    }

    /** Starts an animation from frame 0 unless it is already the current one. */
    void start(int id, int loops) {
        // Asking again for the current id keeps its frame and loop count. Callers can therefore
        // request their animation every frame without pinning it to frame 0.
        if (id == animId) {
            return;
        }
        animId = id;
        this.loops = loops;
        frame = elapsed = 0;
        done = false;
    }

    /** Jumps to a frame of the current animation. */
    void start(int frame) {
        setFrame(frame);
    }

    void setFrame(int frame) {
        int last = frameCount() - 1;
        // Clamps into 0..frameCount()-1. Without a sheet frameCount is 1, so the frame is always
        // 0.
        this.frame = frame < 0 ? 0 : frame > last ? last : frame;
        elapsed = 0;
    }

    int frameCount() {
        return sprite == null ? 1 : sprite.frames(animId);
    }

    boolean isDone() {
        return animId < 0 || done;
    }

    void advance(int ms) {
        if (sprite == null || animId < 0 || done) {
            return;
        }
        int count = sprite.frames(animId);
        int d = sprite.duration(animId);
        // Consumes whole frame durations, so one call can step several frames. With 50 ms frames,
        // 120 ms moves two frames and leaves elapsed at 20. Animator keeps durations at least 1,
        // so the loop always ends.
        for (elapsed += ms; elapsed >= d; elapsed -= d) {
            if (++frame >= count) {
                // A loops value of 0 or less is never decremented, so the animation wraps forever.
                // With loops 2 and 4 frames, it wraps to 0 once and then stops on frame 3 with
                // done set.
                if (loops > 0 && --loops == 0) {
                    frame = count - 1;
                    elapsed = 0;
                    done = true;
                    return;
                }
                frame = 0;
            }
        }
    }

    /** Draws the current frame at (x, y) with Game.graphics. */
    void restart() {
        if (sprite != null && animId >= 0) {
            sprite.draw(Game.graphics, animId, frame, x, y, flags, 0, 0);
        }
    }
}
