/*
 * Checks the path search in Effects on a 15-column, 20-row byte grid where 1 marks a blocked cell.
 * useGrid installs the grid, findPath searches it, and pathLength, stepX and stepY read the
 * result. A found path lists the goal at index 0 and the start at the last index. A goal with no
 * route gives length -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EffectsTest {
    /**
     * Cells are indexed as row * 15 + column, so 300 bytes give 20 rows.
     */
    private static byte[] wallGrid() {
        // Column 7 is a wall in rows 0..15; the only way across is through rows 16..19.
        byte[] cells = new byte[300];
        for (int row = 0; row <= 15; row++) {
            cells[row * 15 + 7] = 1;
        }
        return cells;
    }

    @Test
    public void pathGoesAroundWallFromLastIndexToGoal() {
        byte[] cells = wallGrid();
        Effects e = new Effects();
        e.useGrid(cells, 10, 10, 5, 8);
        e.findPath(2, 5, 3, 12, 5);
        int n = e.pathLength();
        // A straight run from x 2 to x 12 would be 11 cells, so a longer path shows it had to bend
        // around the wall.
        assertTrue(n > 11);
        assertEquals(2, e.stepX(n - 1));
        assertEquals(5, e.stepY(n - 1));
        assertEquals(12, e.stepX(0));
        assertEquals(5, e.stepY(0));
        boolean crossedBelow = false;
        for (int i = 0; i < n; i++) {
            assertEquals(0, cells[e.stepY(i) * 15 + e.stepX(i)]);
            if (e.stepX(i) == 7) {
                // Only the last visit to column 7 decides the flag, and it must lie in rows 16 to
                // 19, the wall's gap.
                crossedBelow = e.stepY(i) >= 16;
            }
            if (i > 0) {
                int dx = Math.abs(e.stepX(i) - e.stepX(i - 1));
                int dy = Math.abs(e.stepY(i) - e.stepY(i - 1));
                // Consecutive steps differ by at most one in each axis and are never equal, so
                // diagonal moves count as single steps.
                assertTrue(dx <= 1 && dy <= 1 && dx + dy > 0);
            }
        }
        assertTrue(crossedBelow);
    }

    @Test
    public void walledOffGoalHasNoPath() {
        byte[] cells = wallGrid();
        for (int col = 11; col <= 13; col++) {
            for (int row = 4; row <= 6; row++) {
                // Walls the 3-by-3 block around the goal (12, 5) except the goal itself, so no
                // neighbour can enter it.
                cells[row * 15 + col] = (byte) (col == 12 && row == 5 ? 0 : 1);
            }
        }
        Effects e = new Effects();
        e.useGrid(cells, 10, 10, 5, 8);
        e.findPath(2, 5, 3, 12, 5);
        assertEquals(-1, e.pathLength());
    }
}
