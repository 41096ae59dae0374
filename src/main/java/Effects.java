/**
 * Grid path-finder for the top-down mode: Dijkstra over (cell, heading) states on the 15 x 20
 * grid of 18-px cells that starts at the camera cell (Unit.baseX / 18, Unit.baseX2 / 18).
 */
final class Effects {
    static final int COLS = 15;
    static final int ROWS = 20;
    /**
     * Eight headings per cell give 15 * 20 * 8 = 2400 states, small enough to store as shorts in
     * prev, heap and pos.
     */
    private static final int STATES = COLS * ROWS * 8;
    // Headings use the facing2 codes (see Unit.compareDirection and queueAction): 0 up, 1 down,
    // 2 left, 3 right, 4 up-left, 5 up-right, 6 down-left, 7 down-right.
    private static final int[] DX = {0, 0, -1, 1, -1, 1, -1, 1};
    private static final int[] DY = {-1, 1, 0, 0, -1, -1, 1, 1};

    /**
     * Row-major COLS x ROWS, where nonzero means blocked. The caller's array is kept by reference,
     * so changes to it affect later searches.
     */
    private byte[] grid;
    // costX, costY = cost of a step in x, in y; turnCost = extra cost of a step off the heading;
    // dirs = headings tried (4 straight, 8 adds diagonals costing (costX + costY) * 7 / 10).
    private int costX, costY, turnCost, dirs;
    // State = cell * 8 + heading; cell = row * 15 + col.
    private final int[] dist = new int[STATES];
    private final short[] prev = new short[STATES];
    private final short[] heap = new short[STATES];
    private final short[] pos = new short[STATES]; // heap index + 1, 0 when not queued
    private int heapSize;
    private final short[] path = new short[COLS * ROWS]; // cells, goal first, start last
    /**
     * -1 means the last search found no path or was rejected.
     */
    private int length = -1;

    /** Fills cells from the tile map under the camera (1 = blocked) and keeps the costs. */
    void setGrid(byte[] cells, int costX, int costY, int turnCost, int dirs) {
        // The camera's pixel offset becomes the top-left cell of the grid. cells must hold at
        // least COLS * ROWS entries.
        int left = Unit.baseX / 18;
        int top = Unit.baseX2 / 18;
        for (int i = 0; i < COLS * ROWS; i++) {
            // Type 2 is a wall and -2 is outside the map; every other type is walkable.
            int t = TileCollision.getTileAt(left + i % COLS, top + i / COLS);
            cells[i] = (byte) (t == 2 || t == -2 ? 1 : 0);
        }
        useGrid(cells, costX, costY, turnCost, dirs);
    }

    /** Uses an already filled grid (nonzero = blocked); setGrid without the tile map. */
    void useGrid(byte[] cells, int costX, int costY, int turnCost, int dirs) {
        grid = cells;
        this.costX = costX;
        this.costY = costY;
        this.turnCost = turnCost;
        // Values above 8 are capped. Headings 0..3 are the straight ones, so dirs 4 searches
        // without diagonals.
        this.dirs = dirs > 8 ? 8 : dirs;
    }

    void findPath(int startCol, int startRow, int facing, int goalCol, int goalRow) {
        // Cleared first, so a rejected or failed search never leaves the previous path readable.
        length = -1;
        if (grid == null || !inside(startCol, startRow) || !inside(goalCol, goalRow)) {
            return;
        }
        // Only dist and pos need resetting. prev is read only along chains of states reached in
        // this search.
        for (int s = 0; s < STATES; s++) {
            dist[s] = Integer.MAX_VALUE;
            pos[s] = 0;
        }
        heapSize = 0;
        int start = startRow * COLS + startCol;
        int goal = goalRow * COLS + goalCol;
        // The facing is only the initial heading; without a valid one no first move is a turn.
        for (int h = 0; h < 8; h++) {
            // Facing 3 seeds only start * 8 + 3. An out-of-range facing seeds all eight start
            // headings at cost 0.
            if (facing < 0 || facing > 7 || h == facing) {
                relax(start * 8 + h, 0, -1);
            }
        }
        // Costs of 10 and 10 give a diagonal step of 14, close to 10 times the square root of 2.
        int diag = (costX + costY) * 7 / 10;
        while (heapSize > 0) {
            int s = pop();
            int cell = s >> 3;
            // The heap pops states in order of dist and step costs are non-negative. The first
            // goal state popped is therefore the cheapest over every arrival heading.
            if (cell == goal) {
                // Back-track from the goal, so index 0 is the goal and the last is the start.
                length = 0;
                // Seed states have prev -1, which ends the walk back.
                for (; s >= 0; s = prev[s]) {
                    path[length++] = (short) (s >> 3);
                }
                return;
            }
            int col = cell % COLS;
            int row = cell / COLS;
            for (int h = 0; h < dirs; h++) {
                int nc = col + DX[h];
                int nr = row + DY[h];
                // A diagonal step may not cut the corner of a blocked cell.
                if (!open(nc, nr) || (h >= 4 && (!open(nc, row) || !open(col, nr)))) {
                    continue;
                }
                // Headings 0 and 1 move vertically and cost costY; headings 2 and 3 move
                // horizontally and cost costX.
                int cost = h < 2 ? costY : (h < 4 ? costX : diag);
                if (h != (s & 7)) {
                    cost += turnCost;
                }
                relax((nr * COLS + nc) * 8 + h, dist[s] + cost, s);
            }
        }
    }

    int pathLength() {
        return length;
    }

    /**
     * Valid for 0 <= i < pathLength(). The result is a grid column, counted from the camera's left
     * cell rather than the map's.
     */
    int stepX(int i) {
        return path[i] % COLS;
    }

    int stepY(int i) {
        return path[i] / COLS;
    }

    private static boolean inside(int col, int row) {
        return col >= 0 && col < COLS && row >= 0 && row < ROWS;
    }

    private boolean open(int col, int row) {
        return inside(col, row) && grid[row * COLS + col] == 0;
    }

    private void relax(int s, int d, int from) {
        // Only a strictly shorter distance updates a state, so among equal-cost routes the first
        // predecessor found is kept.
        if (d >= dist[s]) {
            return;
        }
        dist[s] = d;
        prev[s] = (short) from;
        // pos stores heap index + 1 so that 0 can mean not queued. A state already in the heap is
        // moved, not added twice.
        if (pos[s] == 0) {
            heap[heapSize++] = (short) s;
            pos[s] = (short) heapSize;
        }
        // Sift up.
        int i = pos[s] - 1;
        // A relaxed distance only ever shrinks, so the entry can only need to move toward the
        // root.
        while (i > 0) {
            int p = (i - 1) >> 1;
            int q = heap[p];
            if (dist[q] <= d) {
                break;
            }
            heap[i] = (short) q;
            pos[q] = (short) (i + 1);
            i = p;
        }
        heap[i] = (short) s;
        pos[s] = (short) (i + 1);
    }

    private int pop() {
        // Requires heapSize > 0. Clearing pos marks the state as not queued. With non-negative
        // costs its dist is final, so relax will not improve it again.
        int top = heap[0];
        pos[top] = 0;
        int s = heap[--heapSize];
        if (heapSize > 0) {
            // Sift the last entry down from the root.
            int i = 0;
            int c;
            while ((c = 2 * i + 1) < heapSize) {
                // Follows the smaller child, so the parent stays no larger than both children.
                if (c + 1 < heapSize && dist[heap[c + 1]] < dist[heap[c]]) {
                    c++;
                }
                if (dist[heap[c]] >= dist[s]) {
                    break;
                }
                heap[i] = heap[c];
                pos[heap[i]] = (short) (i + 1);
                i = c;
            }
            heap[i] = (short) s;
            pos[s] = (short) (i + 1);
        }
        return top;
    }
}
