/*
 * Walks the player through stage file 1 and checks what each kind of unit does on contact: coins
 * and pickups, the companion and boost spot, breakable objects, the walker, spikes, shots, a
 * backing-off unit, triggers, an area switch, the checkpoint, the transport and the goal. The
 * player is placed straight onto the floor at y 216 with Play.put. Key 4 walks toward larger x and
 * key 5 attacks. Each test reloads the stage because all game state is static.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Stage 1 (side view): each group of kinds does its job when the player meets it. */
public class Stage1Test {
    /** Attacks (fire acts on release) n times at most, until unit id is gone or in state s or later. */
    private static void attack(int id, int s, int n) {
        // Because of i == 0 the first attack always runs, even when the unit is already at state s
        // or past it; a call with s 0 therefore attacks exactly once.
        for (int i = 0; i < n && Play.unit(id) != null && (i == 0 || Play.unit(id).state < s); i++) {
            Play.hold(5, 1);
            // Eight frames after each release give the hit time to land before the state is
            // checked again.
            Play.frames(8);
        }
    }

    /** Puts the player at x on the floor and waits until the view and its units have caught up. */
    private static void go(int x) {
        Play.put(Unit.player, x, 216);
        Play.frames(30);
    }

    /** The first kind-21 shot in the actor list, or null. */
    private static Unit shot() {
        for (Unit u = Unit.actorListHead; u != null; u = u.nextInList) {
            if (u.kind == 21) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void coinsCountAsThePlayerWalksOverThem() {
        Play.stage(1);
        int coins = Unit.coins;
        go(130);
        Play.hold(4, 20);
        // Three coins lie within 20 walking frames of x 130, and units 10 and 12 are among them.
        assertEquals(coins + 3, Unit.coins);
        assertNull(Play.unit(10));
        assertNull(Play.unit(12));
    }

    @Test
    public void pickupsRaiseKeysBonusLevelAndHealth() {
        Play.stage(1);
        int keys = Unit.keys, bonus = Unit.bonusA, level = Unit.level;
        go(275);
        Play.hold(4, 20);
        assertEquals(keys + 1, Unit.keys);
        assertEquals(bonus + 1, Unit.bonusA);
        assertEquals(level + 1, Unit.level);
        Unit.playerHealth = 2;
        go(660);
        Play.hold(4, 4);
        // The first health pickup adds one point within 4 frames; 10 more frames bring health to
        // 5.
        assertEquals(3, Unit.playerHealth);
        Play.hold(4, 10);
        assertEquals(5, Unit.playerHealth);
    }

    @Test
    public void theCompanionFollowsAndKeyZeroOnTheBoostSpotThrowsThePlayerUp() {
        Play.stage(1);
        Unit companion = Play.unit(2);
        assertSame(Play.unit(1), Unit.player);
        Play.hold(6, 1);
        // Key 6 sets player flag 65536 (bit 16); the same key on the boost spot later gives 131072
        // (bit 17).
        assertEquals(65536, Unit.player.flags);
        Play.hold(4, 6);
        Play.frames(20);
        // The companion has moved past x 60 and stays less than 40 px behind the player.
        assertTrue(companion.tileX > 60 && Unit.player.tileX - companion.tileX < 40);
        Play.hold(6, 1);
        assertEquals(131072, Unit.player.flags);
        Play.frames(3);
        // tileY falls as the player rises: below 200 within three frames, and back on the floor
        // within one pixel after 20 more.
        assertTrue(Unit.player.tileY < 200);
        Play.frames(20);
        assertEquals(216, Unit.player.tileY, 1);
    }

    @Test
    public void attacksBreakTheCrateTheWallAndThePotWhichDropTheirThings() {
        Play.stage(1);
        int coins = Unit.coins;
        go(374);
        // Crate 30 is hit until it reaches state 1007 or vanishes, and its coin is collected
        // during the next 10 frames.
        attack(30, 1007, 3);
        assertNull(Play.unit(30));
        Play.frames(10);
        assertEquals(coins + 1, Unit.coins);
        go(425);
        attack(31, 1001, 3);
        assertNull(Play.unit(31));
        go(965);
        attack(60, 1002, 3);
        assertNull(Play.unit(60));
        Play.frames(20);
        // Two coins in total: the crate's and one more from the objects broken later.
        assertEquals(coins + 2, Unit.coins);
    }

    @Test
    public void theWalkerHurtsThePlayerAndAttacksKillItAndItDropsCoinsAndRunsOff() {
        Play.stage(1);
        Unit walker = Play.unit(40);
        go(470);
        // distToPlayer is read here as the walker's health: it must drop after one attack and
        // reach 0 or less once it is beaten.
        int hp = Unit.playerHealth, health = walker.distToPlayer;
        Game.pressKey(4, true);
        // Holding key 4 walks into the walker until the first hit lands, for at most 60 frames.
        Play.untilHurt(hp, 60);
        Game.pressKey(4, false);
        assertEquals(hp - 1, Unit.playerHealth);
        attack(40, 0, 1);
        assertTrue(walker.distToPlayer < health);
        attack(40, 1007, 6);
        assertTrue(walker.distToPlayer <= 0);
        assertTrue(walker.state >= 1007);
        int x = Unit.player.tileX;
        Play.frames(60);
        // Over the 60 frames after the kill the player's x changes by no more than 4 px.
        assertEquals(x, Unit.player.tileX, 4);
        int coins = Unit.coins;
        Play.hold(4, 40);
        // Walking on for 40 frames collects the coins the walker dropped.
        assertTrue(Unit.coins > coins);
    }

    @Test
    public void theSpikesKnockThePlayerUpAndHurt() {
        Play.stage(1);
        go(600);
        int hp = Unit.playerHealth;
        Play.hold(4, 15);
        assertEquals(hp - 1, Unit.playerHealth);
        // The player ends left of 630 although it was walking right, so the spikes pushed it back.
        assertTrue(Unit.player.tileX < 630);
    }

    @Test
    public void theShootersShotFliesAtThePlayerAndHurts() {
        Play.stage(1);
        go(1000);
        int hp = Unit.playerHealth;
        for (int i = 0; i < 120 && shot() == null; i++) {
            Play.frames(1);
        }
        Unit shot = shot();
        assertNotNull(shot);
        int x = shot.tileX;
        Play.frames(3);
        // Moving more than 10 px toward smaller x in three frames shows that the shot flies toward
        // the player at x 1000.
        assertTrue(shot.tileX < x - 10);
        Play.untilHurt(hp, 20);
        assertEquals(hp - 1, Unit.playerHealth);
    }

    @Test
    public void aTypeSevenUnitBackingOffStrikesCloseOnlyOncePastItsAnchor() {
        // Shooter 62 (anchor 1110, range 180) engaged by the player, made type 7 and backing left.
        for (int x : new int[] {1110, 925}) {
            Play.stage(1);
            go(1140);
            Play.frames(30);
            Unit unit = Play.unit(62);
            // Waits until the unit is in state 1000, so the values forced below start from that
            // state.
            for (int i = 0; i < 60 && unit.state != 1000; i++) {
                Play.frames(1);
            }
            Play.put(unit, x, 216);
            Play.put(Unit.player, x + 30, 216);
            Game.updateCamera(true);
            // attributes[11] = 7 makes this the type-7 unit of the test, and a velX of minus
            // WALK_SPEED makes it back off to the left.
            unit.attributes[11] = 7;
            unit.velX = -Layout.WALK_SPEED;
            unit.delayMs = 0;
            Play.frames(1);
            // The cutoff is anchor minus range, 1110 - 180 = 930: at x 1110 the unit is still
            // inside and enters state 1004, while at 925 it is past the cutoff and enters 1037.
            assertEquals(x > 1110 - 180 ? 1004 : 1037, unit.state);
        }
    }

    @Test
    public void triggersStartTheirItemAndWakeTheirUnit() {
        Play.stage(1);
        int slot = Game.indexOfItem((short) 7), events = Game.eventValue;
        Unit sleeper = Play.unit(53);
        assertTrue(Game.itemStates[slot] < 0);
        // Flag 2048 marks the sleeping unit 53, and it clears only after the second trigger, unit
        // 52, has been used.
        assertTrue(sleeper.hasFlag(2048));
        go(765);
        Play.hold(4, 6);
        assertTrue(Game.itemStates[slot] >= 0);
        assertEquals(events + 1, Game.eventValue);
        // The first trigger, unit 51, is removed once it has fired and started item 7.
        assertNull(Play.unit(51));
        assertTrue(sleeper.hasFlag(2048));
        Play.hold(4, 14);
        assertNull(Play.unit(52));
        assertFalse(sleeper.hasFlag(2048));
        int x = sleeper.tileX;
        Play.frames(40);
        assertTrue(sleeper.tileX != x);
    }

    @Test
    public void theAreaSwitchStartsItsItemWhenThePlayerEnters() {
        Play.stage(1);
        int slot = Game.indexOfItem((short) 8), events = Game.eventValue;
        go(1000);
        Play.hold(4, 8);
        assertTrue(Game.itemStates[slot] >= 0);
        assertEquals(events + 1, Game.eventValue);
    }

    @Test
    public void theCheckpointWritesTheSaveAndTheStageRestartsThere() {
        Play.stage(1);
        Unit.playerHealth = 3;
        Unit.keys = 2;
        go(720);
        Play.hold(4, 6);
        // Byte 27 no longer holds -1, which marks the save as valid.
        assertTrue(Game.saveBuffer[27] != -1);
        // Offsets 0, 9 and 18 hold the stage index, the keys and the health set above.
        assertEquals(1, Game.saveBuffer[0]);
        assertEquals(2, Game.saveBuffer[9]);
        assertEquals(3, Game.saveBuffer[18]);
        assertEquals(2, Game.getShort(Game.saveBuffer, 25));
        // Positions are stored as fixed-point ints: 740 << 8 = 189440 at offset 32 and 216 << 8 =
        // 55296 at offset 36.
        assertEquals(740 << 8, Game.getInt(Game.saveBuffer, 32));
        assertEquals(216 << 8, Game.getInt(Game.saveBuffer, 36));
        Play.start();
        assertEquals(1, Game.stageIndex);
        assertEquals(740, Unit.player.tileX);
        assertEquals(3, Unit.playerHealth);
        assertEquals(1002, Play.unit(50).state);
        // Clears the save so that later tests, which share the static state, do not start from
        // this checkpoint.
        Unit.invalidateSave();
    }

    @Test
    public void theTransportMovesThePlayerToItsPartnerBeyondTheWall() {
        Play.stage(1);
        go(1140);
        Play.hold(4, 6);
        Play.frames(40);
        // After the move the player's x equals that of the partner unit 71.
        assertEquals(Play.unit(71).tileX, Unit.player.tileX);
    }

    @Test
    public void theGoalShowsItsMessageThenEndsTheStage() {
        Play.stage(1);
        go(1280);
        Play.hold(4, 6);
        Play.frames(30);
        assertEquals(1, Game.stageIndex);
        // busyCount is 1 while the message shows; the stage index changes only after it ends, 40
        // frames later.
        assertEquals(1, Game.busyCount);
        Play.frames(40);
        assertEquals(2, Game.stageIndex);
    }
}
