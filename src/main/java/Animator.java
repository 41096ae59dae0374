/*
 * Builds per-sheet tables of animation records from rows parsed by Game.readRows, and answers
 * frame counts, durations, body and attack boxes, event windows and drawing for Animation and the
 * units. loadAll must run first. It fills the static kindSheet map and returns the sheets indexed
 * by row. Each row's record array is shared by every id that row covers. Lookups go through rec,
 * which sends out-of-range ids to id 0. draw fills the frame's body box in the sheet colour,
 * mirrored by flag bit 0 and lightened while a variant is set.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An animation sheet: frame counts, durations, boxes and events of each animation. The art is
 * a placeholder, so every frame is a box filled in the sheet's colour. The data comes from
 * /sheets.txt (see the comments there): rows 0..99 are sheets, rows 100..399 animations and
 * rows 400 + kind the sheet of each unit kind.
 */
final class Animator {
    /** Animation ids a sheet answers; ids without a row of their own use the sheet default. */
    static final int ANIMS = 256;
    /** Unit kind to sheet index, -1 for no sheet. */
    static int[] kindSheet = new int[0];

    /** Bit 15: the sheet has collision boxes (all of them do). */
    int flags = 1 << 15;
    /** Per-frame record offsets. Placeholder frames have no per-frame offsets, so all are 0. */
    int[] frameStarts = new int[ANIMS];
    /** 0xRRGGBB, or -1 for a sheet that is never drawn. */
    private int colour;
    /** Sheet-wide variant set by setFrame; non-zero draws a lighter shade. */
    private int variant;
    /**
     * One record per animation id: frames, ms per frame, first and last event frame, body box
     * x, y, w, h, attack box x, y, w, h and its first and last active frame. Boxes are relative
     * to the foot point, facing right.
     */
    private int[][] anims = new int[ANIMS][];

    static Animator[] loadAll(int[][] rows) {
        int n = 0;
        // Sheets occupy rows 0..99. n ends one past the highest present row, and absent rows
        // become null sheets.
        for (int i = 0; i < 100 && i < rows.length; i++) {
            if (rows[i] != null) {
                n = i + 1;
            }
        }
        Animator[] sheets = new Animator[n];
        for (int i = 0; i < n; i++) {
            int[] r = rows[i];
            if (r == null) {
                continue;
            }
            Animator s = sheets[i] = new Animator();
            // Sheet row: red, green, blue (a negative red means never drawn), width, height,
            // frames, ms per frame, then optionally an attack box x, y, w, h.
            s.colour = r[0] < 0 ? -1 : (r[0] << 16) | (r[1] << 8) | r[2];
            int[] def = box(r[5], r[6], r[3], r[4]);
            if (r.length >= 11) {
                // A sheet-level attack box gets active frames 0..9999, so it counts on every
                // frame.
                attack(def, r, 7, 0, 9999);
            }
            for (int id = 0; id < ANIMS; id++) {
                // Every id starts out pointing at the same default array, so changing def in place
                // would change all of them.
                s.anims[id] = def;
            }
        }
        for (int i = 100; i < 400 && i < rows.length; i++) {
            int[] r = rows[i];
            if (r == null) {
                continue;
            }
            // Animation row: sheet, first id, last id, id step, frames, ms, first and last event
            // frame, width and height (0 takes the sheet's value), then optionally an attack box
            // and its first and last active frame. r[0] must name a sheet row that exists.
            Animator s = sheets[r[0]];
            int[] sr = rows[r[0]];
            int[] rec = box(r[4], r[5], r[8] != 0 ? r[8] : sr[3], r[9] != 0 ? r[9] : sr[4]);
            rec[2] = r[6];
            rec[3] = r[7];
            if (r.length >= 16) {
                attack(rec, r, 10, r[14], r[15]);
            }
            // A step of 0 or less counts as 1. For example, ids 10..16 with step 3 assign ids 10,
            // 13 and 16.
            for (int id = r[1]; id <= r[2]; id += r[3] > 0 ? r[3] : 1) {
                s.anims[id] = rec;
            }
        }
        kindSheet = new int[100];
        for (int k = 0; k < 100; k++) {
            int i = 400 + k;
            // Kinds 0..99 are read from rows 400..499, and the first value of each row is the
            // sheet index.
            kindSheet[k] = i < rows.length && rows[i] != null ? rows[i][0] : -1;
        }
        return sheets;
    }

    /** A record with no events and no attack box, its body centred on and standing on the foot. */
    private static int[] box(int frames, int ms, int w, int h) {
        // Frames and ms are forced to at least 1 so Animation.advance always terminates. Width 12
        // and height 20 give a body box at x -6, y -20, with the foot at its bottom centre. The -1
        // windows never match a frame of 0 or more.
        return new int[] {frames > 0 ? frames : 1, ms > 0 ? ms : 1, -1, -1, -w / 2, -h, w, h, 0, 0, 0, 0, -1, -1};
    }

    private static void attack(int[] rec, int[] r, int at, int first, int last) {
        System.arraycopy(r, at, rec, 8, 4);
        rec[12] = first;
        rec[13] = last;
    }

    private int[] rec(int animId) {
        // Any id outside 0..ANIMS-1, including the -1 "no animation", falls back to id 0.
        return animId >= 0 && animId < ANIMS ? anims[animId] : anims[0];
    }

    int frames(int animId) {
        return rec(animId)[0];
    }

    int duration(int animId) {
        return rec(animId)[1];
    }

    /** x, y, width, height of box 0 (body) or 1 (attack; zero size off its active frames). */
    void fillBounds(int animId, int frame, int box, int[] out, int facing) {
        int[] r = rec(animId);
        int at = box == 0 ? 4 : 8;
        if (box != 0 && (frame < r[12] || frame > r[13])) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        // Mirroring maps the left edge x to -(x + w). A centred box stays put (x -6, w 12 stays at
        // -6), while x 2, w 10 becomes -12.
        out[0] = (facing & 1) != 0 ? -r[at] - r[at + 2] : r[at];
        out[1] = r[at + 1];
        out[2] = r[at + 2];
        out[3] = r[at + 3];
    }

    int widthAt(int offset) {
        return 0;
    }

    int heightAt(int offset) {
        return 0;
    }

    int eventAt(int animId, int frame) {
        int[] r = rec(animId);
        // Returns 0 inside the row's event window and -1 elsewhere. The default window -1..-1
        // never reports an event.
        return frame >= r[2] && frame <= r[3] ? 0 : -1;
    }

    void setFrame(int variant) {
        this.variant = variant;
    }

    void reset() {
        variant = 0;
    }

    void paint(Graphics g, int animId, int x, int y, int flags, int a, int b) {
        draw(g, animId, 0, x, y, flags, a, b);
    }

    void draw(Graphics g, int animId, int frame, int x, int y, int flags, int a, int b) {
        if (colour < 0 || g == null) {
            return;
        }
        int[] r = rec(animId);
        // The mask keeps each channel's low bit from shifting into its neighbour. Halving every
        // channel and adding 0x80 moves the colour halfway to white: 0x204060 becomes 0x90A0B0.
        g.setColor(variant == 0 ? colour : ((colour & 0xfefefe) >> 1) + 0x808080);
        // Uses the same mirroring as fillBounds, applied to the body box at offsets 4..7.
        g.fillRect(x + ((flags & 1) != 0 ? -r[4] - r[6] : r[4]), y + r[5], r[6], r[7]);
    }

    void draw(Graphics g, int animId, int x, int y, int flags, int a, int b) {
        draw(g, animId, 0, x, y, flags, a, b);
    }

    /** Edges x1, y1, x2, y2 of a box of frame 0, relative to the foot point. */
    void fill(int animId, int box, int[] out, int flags) {
        fillBounds(animId, 0, box, out, flags);
        // Turns width and height into right and bottom edges, so out holds two corners rather than
        // a size.
        out[2] += out[0];
        out[3] += out[1];
    }
}
