/*
 * Checks stage file 2's moving platforms, rope, zip line, lever, crusher, cannon, flyer, fire bar,
 * updraft, shot spawner, flower, bird house, ring and goal by placing the player near each one and
 * running frames. go snaps the view with updateCamera(true) before running four frames. until and
 * first read unit states and the actor list with a frame limit, so a failing test ends instead of
 * looping.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Stage 2 (side view, number 4): each group of kinds does its job when the player meets it. */
public class Stage2Test {
    /** Puts the player at x, y, snaps the view there and lets its units come in. */
    private static void go(int x, int y) {
        Play.put(Unit.player, x, y);
        Game.updateCamera(true);
        Play.frames(4);
    }

    /** Runs up to n frames until the unit is in state s; true if it got there. */
    private static boolean until(Unit u, int s, int n) {
        for (int i = 0; i < n && u.state != s; i++) {
            Play.frames(1);
        }
        // Returns false rather than failing, so the caller decides what to assert.
        return u.state == s;
    }

    /** The first unit of the kind in the actor list, or null. */
    private static Unit first(int kind) {
        for (Unit u = Unit.actorListHead; u != null; u = u.nextInList) {
            if (u.kind == kind) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void theCrumblingPlatformFallsAndThePathPlatformCarries() {
        Play.stage(2);
        go(200, 170);
        Play.frames(4);
        // Dropped at y 170, the player lands on the crumbling platform at 180 rather than on the
        // floor at 216.
        assertEquals(180, Unit.player.tileY);
        Play.frames(40);
        assertNull(Play.unit(11));
        // After 40 frames unit 11 is gone and the player stands on the floor within one pixel.
        assertEquals(216, Unit.player.tileY, 1);
        go(455, 190);
        Play.frames(80);
        // After 80 frames the path platform, unit 15, has carried the player up: the player is at
        // 90 and the platform's tileY is 100, each within 2 px.
        assertEquals(90, Unit.player.tileY, 2);
        assertEquals(100, Play.unit(15).tileY, 2);
    }

    @Test
    public void theRopeIsClimbedAndTheZipLineSlidesThePlayerDown() {
        Play.stage(2);
        go(560, 150);
        // 196608 is 65536 + 131072, so bits 16 and 17 are both set on the rope, and again on the
        // zip line.
        assertEquals(196608, Unit.player.flags);
        int y = Unit.player.tileY;
        Play.hold(1, 40);
        // Key 1 moves the player up: tileY falls by more than 20 in 40 frames.
        assertTrue(Unit.player.tileY < y - 20);
        go(600, 90);
        Play.hold(4, 16);
        assertEquals(196608, Unit.player.flags);
        // The zip line carries the player right and down: past x 640 and below y 100 after 16
        // frames, then past 760 after 30 more.
        assertTrue(Unit.player.tileX > 640 && Unit.player.tileY > 100);
        Play.frames(30);
        assertTrue(Unit.player.tileX > 760);
    }

    @Test
    public void theLeverLiftsItsPlatformWithThePlayerToTheLedge() {
        Play.stage(2);
        Unit lever = Play.unit(23), platform = Play.unit(24);
        go(893, 216);
        Play.hold(11, 1);
        // Key 11 puts lever 23 into state 1005.
        assertEquals(1005, lever.state);
        Play.frames(80);
        assertEquals(144, platform.tileY);
        // The player ends 18 px above the platform's tileY of 144 and stays at 126 while walking
        // right past x 940 onto the ledge.
        assertEquals(126, Unit.player.tileY, 1);
        Play.hold(4, 15);
        assertEquals(126, Unit.player.tileY, 1);
        assertTrue(Unit.player.tileX > 940);
    }

    @Test
    public void theCrusherFallsWhenThePlayerEntersItsBoxAndHurts() {
        Play.stage(2);
        Unit crusher = Play.unit(27);
        go(1050, 216);
        // Entering the crusher's box puts it straight into state 1001; it then drops below y 150
        // and costs one health.
        assertEquals(1001, crusher.state);
        Play.untilHurt(5, 60);
        assertEquals(4, Unit.playerHealth);
        assertTrue(crusher.tileY > 150);
    }

    @Test
    public void theCannonFiresAndHurts() {
        Play.stage(2);
        Unit cannon = Play.unit(13);
        go(130, 216);
        assertTrue(until(cannon, 1002, 80));
        assertTrue(until(cannon, 1003, 10));
        // Standing at x 160 after state 1003 does not hurt at once; the hit comes two frames after
        // the cannon is back in state 1000.
        go(160, 216);
        assertEquals(5, Unit.playerHealth);
        assertTrue(until(cannon, 1000, 60));
        Play.frames(2);
        assertEquals(4, Unit.playerHealth);
    }

    @Test
    public void theFlyerAndTheFireBarHurt() {
        Play.stage(2);
        Unit flyer = Play.unit(35);
        go(1420, 216);
        Play.frames(30);
        assertTrue(flyer.tileX < 1440);
        assertEquals(4, Unit.playerHealth);
        // Reloading the stage brings health back to 5 before the fire bar part.
        Play.stage(2);
        go(1190, 216);
        Play.untilHurt(5, 80);
        assertEquals(4, Unit.playerHealth);
    }

    @Test
    public void theUpdraftPushesThePlayerUpToTheLedgeWithTheCoinPouch() {
        Play.stage(2);
        go(1360, 216);
        // The updraft acts at once: velY is already negative after go's four frames.
        assertTrue(Unit.player.velY < 0);
        Play.frames(6);
        assertTrue(Unit.player.tileY < 180);
        int coins = Unit.coins;
        go(1300, 216);
        Play.hold(4, 30);
        // Walking from x 1300 ends on the ledge at 162, and 10 more walking frames plus 20 waiting
        // ones collect the pouch's 10 coins.
        assertEquals(162, Unit.player.tileY, 1);
        Play.hold(4, 10);
        Play.frames(20);
        assertEquals(coins + 10, Unit.coins);
    }

    @Test
    public void theSpawnerSendsShotsThatHurt() {
        Play.stage(2);
        go(380, 216);
        Unit shot = null;
        for (int i = 0; i < 500 && shot == null; i++) {
            Play.frames(1);
            shot = first(21);
        }
        assertNotNull(shot);
        // A negative velX means the shot flies toward smaller x.
        assertTrue(shot.velX < 0);
        Play.untilHurt(5, 40);
        assertEquals(4, Unit.playerHealth);
    }

    @Test
    public void theFlowerOpensAndGivesHealthAndTheBirdHouseReleasesABird() {
        Play.stage(2);
        Unit flower = Play.unit(10);
        Unit.playerHealth = 2;
        go(80, 216);
        Play.hold(4, 12);
        // Either of two states is accepted for the flower after it opens.
        assertTrue(flower.state == 1008 || flower.state == 1036);
        assertEquals(3, Unit.playerHealth);
        go(520, 90);
        Unit bird = null;
        for (int i = 0; i < 100 && bird == null; i++) {
            Play.frames(1);
            for (Unit u = Unit.actorListHead; u != null; u = u.nextInList) {
                // The whole list is scanned every frame, so the last matching bird is kept, not
                // the first.
                bird = u.kind == 61 && u.state == Unit.STATE_BIRD_ATTACK ? u : bird;
            }
        }
        assertNotNull(bird);
        int x = bird.tileX;
        Play.frames(10);
        assertTrue(bird.tileX < x);
    }

    @Test
    public void theRingTurnsItsPlatformsAroundIt() {
        Play.stage(2);
        Unit ring = Play.unit(29), member = Play.unit(31);
        go(1230, 216);
        int x = member.tileX, y = member.tileY;
        Play.frames(10);
        assertTrue(member.tileX != x || member.tileY != y);
        int dx = member.tileX - ring.tileX, dy = member.tileY - ring.tileY;
        // The distance from ring to member, computed in doubles, must be 50 within 6.
        assertEquals(50, Math.sqrt(dx * dx + dy * dy), 6);
    }

    @Test
    public void theGoalShowsItsMessageAndEndsTheStage() {
        Play.stage(2);
        go(1455, 216);
        Unit.playerHealth = 5;
        Play.hold(4, 10);
        // The stage index is still 2 right after reaching the goal; 70 frames later stage 3 is
        // loaded.
        assertEquals(2, Game.stageIndex);
        Play.frames(70);
        assertEquals(3, Game.stageIndex);
    }
}
