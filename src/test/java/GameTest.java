/*
 * Steps the engine through whole frames with the Play helper. It checks stage loading, unit
 * spawning and culling, input edges, the camera clamp, restart after failing, checkpoint save and
 * load, item activation, the URL wait state and the fixed-point math helpers. Every test first
 * calls Play.stage, because Game and Unit keep their state in static fields that the previous test
 * leaves behind.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The engine's jobs, through the MIDlet's own start and the stage in src/test/resources. */
public class GameTest {
    @Test
    public void aStageLoadsIntoTheRegistriesAndUnits() {
        Play.stage(9);
        // File index 9 loads a stage whose number is 3, so the index and the number are separate
        // values.
        assertEquals(3, Game.stage);
        assertEquals(60, Game.mapWidth);
        for (int id = 1; id <= 6; id++) {
            // Each template id from 1 to 6 must be the same object through templateById and
            // through unitSlots at id - 1.
            assertSame(Game.templateById.get(new Integer(id)), Game.unitSlots[id - 1]);
            assertEquals(id, Unit.getById(id, true).groupId);
        }
        assertTrue(Game.nextUnitId > 6);
        assertSame(Play.unit(1), Unit.player);
        assertEquals(100, Play.unit(3).tileX);
        assertEquals(180, Play.unit(3).tileY);
    }

    @Test
    public void aKind36HeroSpawnsItsEscortWhereItStands() {
        Play.stage(9);
        Unit hero = Unit.spawn(36, 0, 200, 100, 0, 0);
        assertSame(hero, Unit.player);
        assertEquals(200, Unit.escort.tileX);
        assertEquals(100, Unit.escort.tileY);
    }

    @Test
    public void unitsOutOfViewAreTakenOutAndComeBack() {
        Play.stage(9);
        Play.frames(4);
        // Four frames after loading, unit 6 is outside the view and not in the actor list; moving
        // the player to x 800 and running 60 frames links it again.
        assertFalse(Play.linked(Play.unit(6)));
        Play.put(Unit.player, 800, 180);
        Play.frames(60);
        assertTrue(Play.linked(Play.unit(6)));
    }

    @Test
    public void aWalkingPlayerStopsAtAWallAndTakesTheCoinOnTheWay() {
        Play.stage(9);
        int coins = Unit.coins;
        // Key 4 moves the player toward larger x, as the tileX check shows.
        Play.hold(4, 80);
        assertEquals(coins + 1, Unit.coins);
        assertNull(Play.unit(3));
        assertTrue(Unit.player.tileX > 200);
        // With 18-pixel tiles, bounds[2] must stay at or below pixel 252, the start of tile column
        // 14.
        assertTrue(Unit.player.bounds[2] <= 14 * 18);
    }

    @Test
    public void aScriptedUnitPlaysItsRowInOrder() {
        Play.stage(9);
        int[] seen = new int[8];
        int n = 0;
        for (int f = 0; f < 120 && n < seen.length; f++) {
            int state = Play.unit(5).state;
            // A state is recorded only when it differs from the previous entry, so seen holds the
            // sequence of changes, not one entry per frame.
            if (n == 0 || seen[n - 1] != state) {
                seen[n++] = state;
            }
            Play.frames(1);
        }
        assertArrayEquals(new int[] {1003, 1000, 1001, 1002, 1003}, new int[] {seen[0], seen[1], seen[2], seen[3], seen[4]});
    }

    @Test
    public void keysAreHeldAndPressedOrReleasedForOneFrame() {
        Play.stage(9);
        Game.pressKey(5, true);
        // pressKey only records the key: keyPressed turns true on the next frame and false one
        // frame later, while keyDown stays true until release.
        Play.frames(1);
        assertTrue(Game.keyPressed(5) && Game.keyDown(5));
        Play.frames(1);
        assertFalse(Game.keyPressed(5));
        assertTrue(Game.keyDown(5));
        Game.pressKey(5, false);
        Play.frames(1);
        assertTrue(Game.keyReleased(5) && !Game.keyDown(5));
        Play.frames(1);
        assertFalse(Game.keyReleased(5));
    }

    @Test
    public void theCameraFollowsThePlayerInsideTheMap() {
        Play.stage(9);
        Play.put(Unit.player, 1070, 180);
        Play.frames(80);
        // 60 tiles of 18 pixels make 1080, so baseX stops at 1080 - Layout.width although the
        // player stands further right.
        assertEquals(60 * 18 - Layout.width, Unit.baseX);
        assertEquals(0, Unit.baseX2);
    }

    @Test
    public void theStageRestartsAfterTheFailWait() {
        Play.stage(9);
        // The checkpoint is cleared first so the restart uses the stage's own start at x 40 and
        // not a save left by another test.
        Unit.invalidateSave();
        Play.put(Unit.player, 120, 180);
        Unit.playerHealth = 0;
        Play.frames(5);
        assertEquals(1, Game.screen);
        // The restart waits on wall-clock time, which is why Play.wait is used here rather than a
        // count of frames.
        Play.wait(3300);
        assertEquals(5, Unit.playerHealth);
        assertEquals(40, Unit.player.tileX);
    }

    @Test
    public void aCheckpointIsSavedAndTheGameContinuesFromIt() {
        Play.stage(9);
        Unit.keys = 2;
        Unit.bonus = 3;
        Unit.playerHealth = 4;
        Play.hold(4, 40);
        // Byte 27 of saveBuffer is -1 while no checkpoint is stored; 40 walking frames from the
        // start reach one.
        assertTrue(Game.getByte(Game.saveBuffer, 27) != -1);
        // Keys and health are changed after the save, so the later asserts show that start
        // restores the saved values.
        Unit.keys = 0;
        Unit.playerHealth = 1;
        Play.start();
        assertEquals(9, Game.stageIndex);
        assertEquals(2, Unit.keys);
        assertEquals(3, Unit.bonus);
        assertEquals(4, Unit.playerHealth);
        assertEquals(160, Unit.player.tileX);
        // Unit 3 was collected before the save and stays removed after loading it.
        assertNull(Unit.getById(3, true));
    }

    @Test
    public void anInvalidCheckpointStartsTheFirstStage() {
        Play.stage(9);
        Play.hold(4, 40);
        Unit.invalidateSave();
        Play.start();
        assertEquals(1, Game.stageIndex);
    }

    @Test
    public void itemsStartOnceAndRestartWhenAsked() {
        Play.stage(9);
        int slot = Game.indexOfItem((short) 7);
        // A negative itemStates entry marks an item that is listed but not running.
        assertTrue(slot >= 0 && Game.itemStates[slot] < 0);
        int value = Game.eventValue;
        Game.activateItem((short) 7);
        assertEquals(value + 1, Game.eventValue);
        // A second activation while the item is running does not raise eventValue again.
        Game.activateItem((short) 7);
        assertEquals(value + 1, Game.eventValue);
        Play.frames(5);
        assertEquals(value + 2, Game.eventValue);
        Play.frames(5);
        // Ten frames after activation the item has finished: its state is back to -1 and its flag
        // is 4.
        assertEquals(-1, Game.itemStates[slot]);
        assertEquals(4, Game.itemFlags[slot]);
        Game.activateItem((short) 8);
        // Activating an item that is not yet listed adds it to the list.
        assertTrue(Game.indexOfItem((short) 8) >= 0);
    }

    @Test
    public void theUrlTaskHandsOnTheUrlAndEndsInStateMinusOne() {
        Play.stage(9);
        // State 1 holds the game: key 4 is down for five frames, yet posX does not move until the
        // task has run.
        Game.urlSupportState = 1;
        int x = Unit.player.posX;
        Game.pressKey(4, true);
        Play.frames(5);
        assertEquals(x, Unit.player.posX);
        new UrlSupportTask().run();
        Play.frames(5);
        Game.pressKey(4, false);
        assertEquals(-1, Game.urlSupportState);
        assertTrue(Unit.player.posX > x);
    }

    @Test
    public void mathUsesOneSineTableAndLongProducts() {
        // Sine is scaled so that 1.0 is 256, and degrees wrap: 450 gives the same as 90.
        assertEquals(256, Game.sin(90));
        assertEquals(256, Game.sin(450));
        assertEquals(-256, Game.sin(-90));
        assertEquals(256, Game.cosLookup(0));
        // Angles are measured from +y toward +x: (0, 10) is 0, (10, 0) is 90 and (-10, 0) is 270.
        assertEquals(0, Game.angleOf(0, 10));
        assertEquals(90, Game.angleOf(10, 0));
        assertEquals(270, Game.angleOf(-10, 0));
        // 49152 * 61440 = 3019898880, which is above Integer.MAX_VALUE; divided by 256 it gives
        // 11796480, so the product must not be taken in an int.
        assertEquals(11796480, Game.mulFixed(49152, 61440));
        assertEquals(5, Game.sqrt(25));
        // Values 0, 30, 10, 0 give indices 0, 3, 2, 1: ordered by rising value, with the two zeros
        // kept in index order.
        assertArrayEquals(new int[] {0, 3, 2, 1}, Game.sortedIndices(new int[] {0, 30, 10, 0}, 1));
        // The first segment lies at y 5 from x -5 to 15 and crosses the box 0..10; the second runs
        // from y 12 to 20, entirely above it.
        assertEquals(1, Game.segmentHitsRect(0, 0, 10, 10, -5, 5, 15, 5));
        assertEquals(0, Game.segmentHitsRect(0, 0, 10, 10, -5, 12, 15, 20));
        // lineIntersectsRect takes the line first and the box last; the vertical line x = 5 from y
        // -5 to 15 passes through the box.
        assertTrue(Game.lineIntersectsRect(5, -5, 5, 15, 0, 0, 10, 10) != 0);
    }
}
