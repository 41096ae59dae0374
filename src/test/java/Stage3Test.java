/*
 * Tests for stage 3 that load the stage before each test and then drive it frame by frame. Each
 * test places the player with goTo, holds keys through Play, and then checks unit states, flags,
 * action bits and the global counters. The player field is read from Unit.player after every load,
 * both in load and again wherever a test reloads the stage. That way it always points at the unit
 * the latest load set up. The x and y helpers turn tile cells into pixel centres, and strike,
 * pushUp and action bundle key sequences that several tests share.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Stage file 3 (number 5): the top-down stage. Tiles are 18 px; col/row below are tile cells. */
public class Stage3Test {
    private Unit player;

    @Before
    public void load() {
        Play.stage(3);
        // Read only after Play.stage, because the load sets up the player unit this field must
        // track.
        player = Unit.player;
    }

    private static int x(int col) {
        // Centre pixel of a cell: column 3 gives 3 * 18 + 9 = 63.
        return col * 18 + 9;
    }

    private static int y(int row) {
        return row * 18 + 9;
    }

    /** Puts the player there and moves the view with it, as the stage would have. */
    private void goTo(int px, int py) {
        Play.put(player, px, py);
        Game.updateCamera(true);
    }

    /** Presses the action key (key 5 on the phone) once the walk has settled. */
    private static void action() {
        Play.frames(6);
        Play.hold(11, 1);
    }

    private static boolean wall(int col, int row) {
        // A cell counts as wall when its tile value is 2, which is what the follower must never
        // stand on.
        return TileCollision.getTileAt(col, row) == 2;
    }

    @Test
    public void topDownHeroesAndFollowerWalksRoundTheStub() {
        Unit follower = Play.unit(1);
        assertEquals(1, player.kind);
        assertEquals(393216, player.flags);
        assertEquals(2, follower.kind);
        assertEquals(524288, follower.flags);
        // The stub (column 3, rows 0-7) stands between the follower (column 1) and the player
        // (column 5): the path goes round its foot, never through a wall cell.
        boolean roundTheFoot = false;
        for (int i = 0; i < 60; i++) {
            Play.frames(1);
            // Pixel position divided by 18 gives the cell, so tileX 63 is column 3.
            int col = follower.tileX / 18;
            int row = follower.tileY / 18;
            assertFalse(wall(col, row));
            // Becomes true on any frame the follower is in column 3 below row 7, which proves it
            // passed under the stub's lower end.
            roundTheFoot |= col == 3 && row > 7;
        }
        assertTrue(roundTheFoot);
        assertEquals(15, follower.state);
        // After the walk the follower must be in a cell next to the player, or the same cell, on
        // both axes.
        assertTrue(Math.abs(follower.tileX / 18 - player.tileX / 18) <= 1);
        assertTrue(Math.abs(follower.tileY / 18 - player.tileY / 18) <= 1);
    }

    @Test
    public void switchOpensTheDoor() {
        Unit door = Play.unit(11);
        goTo(x(6), y(4));
        Play.hold(4, 20);
        // Before the switch the door stays in state 1000 and the walk right stops short of column
        // 7, below pixel 126.
        assertEquals(1000, door.state);
        assertTrue(player.tileX < 7 * 18);
        // Walk down onto the switch (column 5, row 7) and press action.
        goTo(x(5), y(5));
        Play.hold(2, 8);
        action();
        Play.frames(5);
        assertEquals(1003, door.state);
        goTo(x(6), y(4));
        Play.hold(4, 20);
        // Once the door reaches 1003 the same walk gets past column 8, beyond pixel 144.
        assertTrue(player.tileX > 8 * 18);
    }

    @Test
    public void pickupsCountAndTheKeyOpensTheGate() {
        int coins = Unit.coins;
        int keys = Unit.keys;
        goTo(x(4), y(9));
        Play.hold(2, 12);
        // The walk down crosses three coins, so the count must rise by exactly three from its
        // value at the start.
        assertEquals(coins + 3, Unit.coins);
        goTo(x(12), y(5));
        Play.hold(1, 8);
        assertEquals(keys + 1, Unit.keys);
        assertFalse(player.hasActionBit(16));
        // The key (kind 10, anim 1) flies to the HUD and gives the player bit 16.
        goTo(x(10), y(5));
        Play.hold(1, 8);
        // The 40 extra frames give the key's flight to the HUD time to finish, since bit 16 is
        // checked only afterwards.
        Play.frames(40);
        assertTrue(player.hasActionBit(16));
        Unit gate = Play.unit(12);
        assertEquals(1006, gate.state);
        goTo(x(12), y(26));
        Play.hold(4, 40);
        // Either gate state is accepted after the walk through.
        assertTrue(gate.state == 1008 || gate.state == 1009);
        // Passing the gate clears the player's bit 16 again, and the player ends up past column
        // 15.
        assertFalse(player.hasActionBit(16));
        assertTrue(player.tileX > 15 * 18);
    }

    /** Walks up under the block, grabs it with action and pushes it up three tiles. */
    private void pushUp(Unit block) {
        // Starts 30 px below the block so that holding key 1 walks up into it before action is
        // pressed.
        goTo(block.tileX, block.tileY + 30);
        Play.hold(1, 8);
        action();
        // State 48 shows the grab took hold; without it the 50 frames below would only walk the
        // player.
        assertEquals(48, player.state);
        Play.hold(1, 50);
        Play.frames(5);
    }

    @Test
    public void pushedBlocksFillTheRingAndOpenTheLock() {
        Unit lock = Play.unit(13);
        Unit block = Play.unit(50);
        Unit spot = Play.unit(53);
        int startY = block.tileY;
        pushUp(block);
        assertEquals(spot.tileY, block.tileY);
        assertTrue(block.tileY < startY);
        assertTrue(spot.hasActionBit(1024));
        // One filled spot is not enough: the lock stays at 1000 until the second block fills spot
        // 54.
        assertEquals(1000, lock.state);
        pushUp(Play.unit(52));
        assertTrue(Play.unit(54).hasActionBit(1024));
        Play.frames(5);
        assertEquals(1003, lock.state);
    }

    @Test
    public void blockPushedUpAlongTheRingLockStopsLevelWithItsFoot() {
        // Block 52 pushed up column 20 slides along ring lock 13 (column 21): the lock resolves
        // the held block against itself, and the player stays against the block.
        Unit lock = Play.unit(13);
        Unit block = Play.unit(52);
        Play.put(block, x(20), y(7));
        pushUp(block);
        // The block's top edge settles on the lock's hitBox[3], and the player's hitBox[1] sits on
        // the block's tileY.
        assertEquals(lock.hitBox[3], block.tileY);
        assertEquals(block.tileY, player.hitBox[1]);
    }

    /** Stands right of the unit facing it, strikes once and returns its health after. */
    private int strike(Unit enemy) {
        // Stands 24 px to the right; key 3 is held for one frame to face the unit before key 11
        // strikes.
        goTo(enemy.tileX + 24, enemy.tileY);
        Play.hold(3, 1);
        Play.frames(2);
        Play.hold(11, 1);
        Play.frames(5);
        return enemy.distToPlayer;
    }

    @Test
    public void topDownWalkersAreHurtByAttacks() {
        int[] ids = {40, 42, 43};
        for (int i = 0; i < ids.length; i++) {
            // Each walker gets a fresh stage, so health lost in earlier rounds cannot affect the
            // next one.
            Play.stage(3);
            player = Unit.player;
            Unit walker = Play.unit(ids[i]);
            int health = walker.distToPlayer;
            assertTrue(strike(walker) < health);
        }
        // Kind 26 is only knocked back by a plain strike (state 1002).
        Play.stage(3);
        player = Unit.player;
        Unit kind26 = Play.unit(41);
        goTo(kind26.tileX + 24, kind26.tileY);
        Play.hold(3, 1);
        Play.frames(2);
        Play.hold(11, 1);
        boolean knocked = false;
        // The state is sampled on each of five frames because a single check could miss a brief
        // 1002.
        for (int i = 0; i < 5; i++) {
            Play.frames(1);
            knocked |= kind26.state == 1002;
        }
        assertTrue(knocked);
    }

    @Test
    public void birdHouseBirdAndSpawnerShotHurtThePlayer() {
        // Birds fly left along row 17 from the house at column 25.
        goTo(x(22), y(17));
        int health = Unit.playerHealth;
        Play.untilHurt(health, 120);
        assertTrue(Unit.playerHealth < health);
        // Trap shots fly left along row 16 from the spawner at column 20.
        Play.stage(3);
        player = Unit.player;
        goTo(x(16), y(16) + 4);
        health = Unit.playerHealth;
        Play.untilHurt(health, 120);
        assertTrue(Unit.playerHealth < health);
    }

    @Test
    public void birdHouseKeepsSendingBirdsPastTheStagesFirst256Spawns() {
        // Above the house's row every bird misses the player, and each one keeps its table slot.
        goTo(474, 150);
        int health = Unit.playerHealth;
        // Target is 257 units beyond the current count, so it is reached only if spawning goes
        // past 256 new units.
        int spawns = Game.unitCount + 257;
        for (int i = 0; i < 20000 && Game.unitCount < spawns; i++) {
            // Health is restored every frame so a stray hit cannot stop the run, and the
            // 20000-frame cap ends the loop if spawning stalls.
            Unit.playerHealth = health;
            Play.frames(1);
        }
        assertEquals(spawns, Game.unitCount);
    }

    @Test
    public void theKickBoardsTheRaftWhichCarriesThePlayerToItsNextNode() {
        Unit raft = Play.unit(80);
        // Walking down into the river (row 13) kicks the player across the water onto the raft.
        goTo(x(4), y(11) + 9);
        Play.hold(2, 10);
        assertEquals(458752, player.flags);
        Play.frames(6);
        assertSame(raft, player.blocker);
        // The player's offset from the raft is recorded, and it must hold within 1 px once the
        // raft reaches node 82's row within 2 px.
        int dy = player.tileY - raft.tileY;
        Play.frames(50);
        assertEquals(Play.unit(82).tileY, raft.tileY, 2);
        assertEquals(raft.tileY + dy, player.tileY, 1);
        assertEquals(0, player.state);
    }

    @Test
    public void aRaftSteeringByASwitchStopsAtANodeWhoseNextUnitIsMissing() {
        // The stage gives raft 80 attributes[9] -1, so its setup never enters 1005. Here spot 53
        // is its switch, it enters 1005 as setup would, and node 81 names a next id no unit has.
        Unit raft = Play.unit(80);
        raft.attributes[9] = 53;
        // Calls opcode 1005 directly, so the raft switches state with spot 53 as its switch.
        ActorBehavior.executeOpcode(raft, 0, 1005, 0);
        Play.unit(81).attributes[6] = 999;
        // Pushing block 50 onto spot 53 gives the spot bit 1024; the raft updates meanwhile.
        pushUp(Play.unit(50));
        assertTrue(Play.unit(53).hasActionBit(1024));
        // After the stop the raft is still linked and remains in 1005.
        assertTrue(Play.linked(raft));
        assertEquals(1005, raft.state);
        assertEquals(318, raft.tileY);
    }

    @Test
    public void goalEndsTheStage() {
        assertNotNull(Play.unit(70));
        goTo(x(24), y(26));
        // Stops as soon as stageIndex changes, and gives up after 120 frames if it never does.
        for (int i = 0; i < 120 && Game.stageIndex == 3; i++) {
            Play.frames(1);
        }
        assertEquals(1, Game.stageIndex);
    }
}
