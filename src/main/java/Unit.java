/**
 * A game entity. Units are kept in linked lists and advanced once per frame by
 * {@link #updateUnits()}.
 */
final class Unit implements Layout {
    private static Unit cachedUnit;

    /** Pairs of {@code (flag, value)}. */
    public static final int codePairs[] = {1,101, 2,101, 36,101, 6,98, 21,100, 25,103, 30,97, 11,97,
            54,99, 39,40, 52,41, 43,98, 33,102};
    /** Alternate pairs of {@code (flag, value)}; see {@link #codePairs}. */
    public static final int altCodePairs[] = {1,101, 2,100, 8,102, 11,102, 3,150, 29,50, 27,102, 35,150, 38,150, 41,102};

    private static int frameCounter;
    public static boolean fastMode;
    public static int alertLevel;
    public static int frameCount;
    private static int rangeBonus;
    private static int speedBonus;

    public int flags;
    public int state;
    public int attackPower;
    public int damage;
    /** Script table; entries are read relative to {@link #group}. */
    public int[] script;
    public int group;

    /** Trigger value; negative values below -9999 select special trigger conditions. */
    public int hitPoints;
    public int moveCount;
    public static int viewportWidth;

    public static int level2;

    private static int cooldown = 99999;

    /** Key indices sampled by {@link #updateUnits()}. */
    private static int upLeftKey = 7;
    private static int downLeftKey = 13;
    private static int downRightKey = 15;
    private static int upRightKey = 9;
    private static int upKey = 8;
    private static int downKey = 14;
    private static int zeroKey = 6;

    // Sampled by updateUnits: ...Pressed means pressed this frame, ...Held held down (a diagonal
    // is also held as its two arrows). firePressed is Fire released or 5 pressed, fireHeld Fire
    // held or 5 pressed.
    private static boolean upPressed, downPressed, upHeld;
    private static boolean downHeld;
    private static boolean leftHeld, rightHeld;
    private static boolean zeroHeld, zeroPressed;
    private static boolean leftPressed, rightPressed;
    private static boolean upLeftPressed, upRightPressed;
    private static boolean upLeftHeld, upRightHeld;
    private static boolean downLeftHeld, downRightHeld, downLeftPressed, downRightPressed;
    private static boolean firePressed, fireHeld;

    public int facing2;
    public static long elapsed;
    private int prevVelX, prevVelY;

    private static int[][] historyBuffer = new int[100][5];

    private static int historyIndex;

    private static int pendingAction = -1;

    private static boolean debugC = false;

    public static final int defaultPair[] = {30, 40};

    private static int[] costTable = {10, 10};

    private int attackCooldown;
    static int[] zoneTable = new int[]{0, 0, 78, 78, 94, 0, 0, 0, 0};
    private static Unit activeTarget;
    private static Unit hoverOwner;
    private boolean disabled = false;
    private static int spawnCount;

    static int[] levelTable = new int[]{0, 1, 5, 14, 18, 20, 32, 20, 60, 65, 68, 14, 69, 75, 71, 71};
    public static boolean armed = false;
    /** Coins collected; wraps at 100. */
    public static int coins;
    static final int[] teamColors = new int[]{3, 19};

    /** Viewport origin in pixels. */
    static int baseX;

    static int baseX2;

    static Unit activeUnit;
    static Unit playerActor;
    static Unit currentSprite;
    static int costIndex;
    static int phase;
    static int tileCountX;
    static int tileCountY;
    private static int[] baseCosts = new int[4];
    /** Scratch buffer; slots 2 and 3 hold the ring target position. */
    private static int[] hazardCosts = new int[32];
    private static boolean isPaused = false;
    private static Unit lastTarget;
    static int tileTop;
    static int sideB;
    static int lowestRange;
    static int tileBottom;
    static int angleOffset;
    static int tileLeft;
    static int tileRight;
    static int hideTimer;
    static int stanceB;
    static int stanceA;
    static int stanceC;
    public static boolean atTileCenter;
    static boolean skipHandlers;
    static boolean flipped;
    static boolean isFlagged;
    static boolean autoPlay;
    public static byte[] pathGrid;
    public static int[] tileRowA;
    public static int[] tileRowB;
    public static int pathStep, playerHealth, ammo3, bonus, keys;
    public static int[] slotValues = new int[60];
    public static Effects effects;
    Unit nextInList;
    private Unit prevInList;
    static Unit actorListHead;
    private Unit nextInList2;
    private Unit lastChild;
    private static Unit groupRoot;
    int kind;
    int posX;
    int posY;
    int prevWorldX;
    int prevWorldY;
    int tileX;
    int tileY;
    int velX;
    int velY;
    private int accelX;
    private int accelY;
    int offsetX;
    int offsetY;
    int layer;
    short[] attributes;
    int[] counters;
    int spawnX;
    int spawnY;
    int targetX;
    int targetY;
    long delayMs;
    private int frameIndex;
    int frameTime;
    Animation animation;
    Animator actionQueue;
    int anchorX;
    int anchorY;
    public static Unit leader;
    public static Unit escort;
    public static Unit boss;
    static Unit player;
    public static int stanceX, stanceY, stanceZ, stanceW;
    public static int defaultDestCoords;
    public static int defaultDestFreeOrFixed;
    public static int cameraX;
    public static int cameraY;
    public Unit owner;
    private static Unit focusTarget;
    public static Unit selectedUnit;
    public static boolean frozen = false;
    private static boolean locked = false;
    public static Unit cameraTarget;
    private static int[] startFrames = new int[]{-1, 1, 7, 12, 0, 14, 0, 15, -1, 41};
    private static int[] endFrames = new int[]{-1, 2, 8, 13, 0, 31, 32, 16, -1, 42};
    public int[] bounds;
    public int[] attackBounds;
    public int[] boundsFour;
    private boolean visible = true;
    private static int[] tmpRect = new int[4];
    public int speedScale = 1;
    public static short cycle;
    public static short[] freeIds = new short[400];
    public static int saveIndex;
    public static short[] damageTable = new short[10];

    static {
        int[] layoutA = {29, 32, 35, 5, 5};
        int[] layoutB = {29, 32, 35, 5, 5};
    }

    /** True when the tile position lies within the viewport widened by a quarter of its size on each side. */
    private static boolean isOnScreen(int tileX,int tileY) {
        // With Layout.width 240 the margin is 60, so tileX is accepted from baseX - 60 to baseX +
        // 300.
        if (tileX < baseX - (Layout.width >> 2)) return false;
        if (tileX > baseX + Layout.width + (Layout.width >> 2)) return false;
        if (tileY < baseX2 - (Layout.height >> 2)) return false;
        if (tileY > baseX2 + Layout.height + (Layout.height >> 2)) return false;
        return true;
    }

    /**
     * Per-frame update: samples input keys, reorders the group list when needed,
     * positions ring members, then activates, triggers and moves every unit.
     */
    static void updateUnits() {
        // Diagonal keys are reset each frame, but upKey and downKey keep the last chosen key until
        // another one is pressed.
        upLeftKey = 7;
        downLeftKey = 13;
        downRightKey = 15;
        upRightKey = 9;
        // Key 8 takes precedence over key 1.
        if (Game.keyPressed(8)) {
            upKey = 8;
        } else if (Game.keyPressed(1)) {
            upKey = 1;
        }
        if (Game.keyPressed(14)) {
            downKey = 14;
        } else if (Game.keyPressed(2)) {
            downKey = 2;
        }
        upPressed = Game.keyPressed(upKey);
        downPressed = Game.keyPressed(downKey);
        upHeld = Game.keyDown(upKey);
        downHeld = Game.keyDown(downKey);
        zeroHeld = Game.keyDown(zeroKey);
        zeroPressed = Game.keyPressed(zeroKey);
        upLeftPressed = Game.keyPressed(upLeftKey);
        upRightPressed = Game.keyPressed(upRightKey);
        upLeftHeld = Game.keyDown(upLeftKey) || Game.keyDown(3) && Game.keyDown(1);
        upRightHeld = Game.keyDown(upRightKey) || Game.keyDown(4) && Game.keyDown(1);
        leftHeld = Game.keyDown(3) || Game.keyDown(10) || Game.keyPressed(3);
        rightHeld = Game.keyDown(4) || Game.keyDown(12) || Game.keyPressed(4);
        leftPressed = Game.keyPressed(3) || Game.keyPressed(10);
        rightPressed = Game.keyPressed(4) || Game.keyPressed(12);
        firePressed = Game.keyReleased(5) || Game.keyPressed(11);
        fireHeld = Game.keyDown(5) || Game.keyPressed(11);
        downLeftHeld = Game.keyDown(downLeftKey) || Game.keyDown(3) && Game.keyDown(2);
        downRightHeld = Game.keyDown(downRightKey) || Game.keyDown(4) && Game.keyDown(2);
        downLeftPressed = Game.keyPressed(downLeftKey);
        downRightPressed = Game.keyPressed(downRightKey);
        // Walk the group list in rank order.
        if (isSpecialMode()) {
            Unit resched = groupRoot;
            int rank = 0;
            while (resched != null) {
                Unit childHead = resched.lastChild;
                final int depth;
                // A negative rank skips the node but still counts it toward the running rank.
                if ((depth = reposition(resched)) < 0) {
                    resched = resched.nextInList2;
                    rank++;
                    continue;
                }

                // A node deeper than expected sends the walk past its last child, or back to the
                // root when it has none.
                if (depth > rank) {
                    if (childHead != null) {
                        resched = childHead.nextInList2;
                        continue;
                    }
                    resched = groupRoot;
                    continue;
                }

                if (depth <= rank) {
                    resched = resched.nextInList2;
                    rank = depth + 1;
                }

            }
        }

        // Ring parents (kind 52) rotate and pull their four members toward points on a circle.
        for (Unit u = actorListHead; u != null; u = u.nextInList) {
            if (u.hasFlag(4194304)) {
                if (u.kind == 52) {
                    // counters[0] accumulates the rotation speed counters[1] each frame;
                    // counters[2] is the angular spacing between members.
                    u.counters[0] += u.counters[1];

                    // Shift binds looser than addition, so the whole sum is shifted into 8-bit
                    // fixed point; for example attributes[12] = 40 and attributes[17] = 5 give (40
                    // + 30) << 8 = 17920, a radius of 70 pixels.
                    int ang = u.attributes[12] + (u.attributes[17] - 4) * 30 << 8;
                    int step = u.counters[0];

                    for (int ri = 0; ri < 4; ri++) {
                        Unit member;
                        // attributes[8] to attributes[11] hold the ids of the four members.
                        if ((member = getById(u.attributes[ri + 8], false)) != null) {
                            hazardCosts[2] = u.posX +
                                    Game.mulFixed(ang, Game.sin(step * Game.angleUnits / 360));
                            hazardCosts[3] = u.posY +
                                    Game.mulFixed(ang, Game.sin(Game.baseAngle - step * Game.angleUnits / 360));

                            int tx = hazardCosts[2] - member.posX;
                            // The midpoint of bounds[1] and bounds[3] is subtracted, so the
                            // member's vertical centre lands on the ring point.
                            int ty = hazardCosts[3] - member.posY - (member.bounds[1] + member.bounds[3] >> 1);

                            // The step advances only for members that exist, so a missing member
                            // does not leave a gap on the ring.
                            step += u.counters[2];
                            // Dividing by timeScale undoes the mulFixed applied when velocity is
                            // integrated below, so each member reaches its ring point in this
                            // frame; this pass must therefore run before the move loop.
                            member.velX = Game.divFixed(tx, Game.timeScale);
                            member.velY = Game.divFixed(ty, Game.timeScale);
                        }
                    }
                }
            }
        }

        Unit next;
        for (Unit u = actorListHead; u != null; u = next) {
            // The successor is read before u is processed, so the walk does not rely on
            // u.nextInList afterwards.
            next = u.nextInList;
            // Units of the listed kinds are only updated while near the viewport.
            if (u.kind != 8 && u.kind != 16 && (u.kind != 0 || u.attributes[8] == 151)
                    && (u.kind != 20 || Game.gameMode != 1 && Game.gameMode != 2) && u.kind != 6 && u.kind != 44
                    && (u.kind != 41 || u.attributes[10] == 4 || u.attributes[10] == 3 || u.attributes[10] == 14
                    || u.attributes[10] == 7 || u.attributes[10] == 13)
                    && u.kind != 50 && u.kind != 42 && u.kind != 24 && u.kind != 55
                    || isOnScreen(u.tileX, u.tileY)) {
                Unit obj = u;
                // Flag 2048 skips the unit completely; flag 256 forces it active with no distance
                // test.
                if (!obj.hasFlag(2048)) {
                    if (obj.hasFlag(256)) {
                        obj.addFlag(4096);
                    } else {
                        // Activation test: is the unit close enough to the viewport or the player?
                        int dx = obj.tileX - (baseX + Layout.halfWidth);
                        int dy = obj.tileY - (baseX2 + Layout.halfHeight);
                        if (dx < 0) dx = -dx;
                        if (dy < 0) dy = -dy;
                        boolean hit = false;
                        if (obj.hasFlag(64)) {
                            if (obj.bounds != null) {
                                // Widen zero-size bounds to one unit.
                                if (obj.bounds[0] == obj.bounds[2])
                                    obj.bounds[2] = obj.bounds[0] + 1;
                                if (obj.bounds[3] == obj.bounds[1])
                                    obj.bounds[3] = obj.bounds[1] + 1;
                                hit = overlapsOrigin(obj.bounds);
                            }
                        } else if (obj.hasFlag(8)) {
                            hit = overlapsOrigin(obj.boundsFour);
                        } else if (obj.hasFlag(512)) {
                            hit = intersects(obj.boundsFour, player.bounds);
                        } else {
                            // Integer division gives stepped zones; with halfWidth 120 and
                            // speedScale 1, dx 200 and dy 0 activates (1), while dx 250 does not
                            // (2).
                            if (dx / Layout.halfWidth + dy / Layout.halfHeight <= obj.speedScale) {
                                hit = true;
                            }
                            // Kinds 27 and 29 with boundsFour always activate, whatever the
                            // distance.
                            if ((obj.kind == 27 || obj.kind == 29) && obj.boundsFour != null) {
                                hit = true;
                            }
                        }
                        if (hit) {
                            // Just became active.
                            if (!obj.hasFlag(4096)) {
                                Unit a = obj;
                                if (obj.kind == 42) {
                                    a.playAnimation(a.attributes[6], 0);
                                    ActorBehavior.setScript(a, getRow(32), 1);
                                    a.delayMs = 0L;
                                } else if (a.kind == 18) {
                                    a.state = 0;
                                    a.delayMs = a.attributes[19];
                                }
                            }
                            obj.addFlag(4096);
                        } else if (!obj.hasFlag(256)) {
                            // Just became inactive.
                            if (obj.hasFlag(4096)) {
                                Unit a = obj;
                                if (obj.kind == 42) {
                                    a.clearActionBit(2);
                                }
                                // Static references to a unit that goes inactive are dropped.
                                if (activeTarget == a) activeTarget = null;
                                if (hoverOwner == a) hoverOwner = null;
                            }
                            obj.clearFlag(4096);
                        }
                    }

                    // Flag 16 keeps an active unit in place: no script and no movement.
                    if (u.hasFlag(4096) && !u.hasFlag(16)) {
                        // The start-of-frame position is stored before any movement.
                        u.prevWorldX = u.posX;
                        u.prevWorldY = u.posY;

                        boolean open = u.isAnimationDone();
                        // hp keeps the frame-start value; later tests mix it with the current
                        // hitPoints, which applyFrameFlags may already have changed.
                        int hp = u.hitPoints;

                        // do/while(false) lets each break jump straight to movement.
                        do {
                            if (u.group < 0 || u.script == null) {
                                u.updateBehavior(); break;
                            }
                            // Timers with a negative start above -9999 count down one per finished
                            // animation; all other units count up by frameDelta.
                            if (hp < 0 && u.hitPoints > -9999 && u.hitPoints != -10001) {
                                if (open && u.hitPoints > -9999) {
                                    u.moveCount--;
                                }
                            } else {
                                u.moveCount += Game.frameDelta;
                            }

                            if (open && (u.script[u.group + 6] & 0x200) == 0) {
                                ActorBehavior.applyFrameFlags(u, 0);
                            }

                            // Evaluate the trigger condition selected by the script flags and hitPoints.
                            boolean trigger = false;
                            // Flag 0x800 overrides every other condition: fire whenever hitPoints
                            // differs from Game.eventValue.
                            if ((u.script[u.group + 6] & 0x800) != 0) {
                                trigger = u.hitPoints != Game.eventValue;
                            } else if (hp == -10000) {
                                trigger = open;
                            } else if (hp != -10001 && u.hitPoints > -9999) {
                                // A non-negative hp is a frame threshold; with frameDelta 1 and
                                // moveCount starting at 0, hp = 30 fires on the 30th frame.
                                if (hp >= 0) {
                                    if (u.moveCount >= hp) {
                                        trigger = true;
                                        // Flag 0x4000 also requires the current animation to be
                                        // finished.
                                        if ((u.script[u.group + 6] & 0x4000) != 0) trigger = open;
                                    }
                                } else if (u.moveCount <= hp) {
                                    trigger = true;
                                }
                            } else if (u.hitPoints == -10003) {
                                if (isSpecialMode()) {
                                    if (intersects(u.bounds, player.hitBox)) trigger = true;
                                } else if (intersects(u.bounds, player.bounds)) {
                                    trigger = true;
                                }
                            } else if (u.hitPoints == -10004) {
                                if (isSpecialMode()) {
                                    if (!intersects(u.bounds, player.hitBox)) trigger = true;
                                } else if (!intersects(u.bounds, player.bounds)) {
                                    trigger = true;
                                }
                            } else if (u.hitPoints == -10017) {
                                // The && binds tighter than the ||: touching attackBounds always
                                // fires, while touching the body fires only if attackBounds has
                                // nonzero width.
                                if (intersects(u.bounds, player.attackBounds) || intersects(u.bounds, player.bounds)
                                        && player.attackBounds[0] != player.attackBounds[2]) {
                                    trigger = true;
                                }
                            } else if (u.hitPoints == -10009) {
                                if (u.velY >= 0) trigger = true;
                            } else if (u.hitPoints == -10006) {
                                // Fires once the unit is at least one screen height below the
                                // viewport top or 72 pixels above it.
                                if (u.tileY - baseX2 >= Layout.height || u.tileY - baseX2 <= -72) trigger = true;
                            } else if (u.hitPoints == -10018) {
                                if (u.tickTimeout()) trigger = true;
                            } else if (u.hitPoints == -10002) {
                                TileCollision.adjustPosition(u, true);
                                if (u.tryRetreat()) trigger = true;
                            } else if (u.hitPoints == -10019 && u.target != null && u.target.kind == 64 && u.target.state != 1000) {
                                trigger = true;
                            }

                            int entryGroup = u.group;
                            int override;
                            // Bit 1 of the script flags skips updateBehavior.
                            if (((override = u.script[u.group + 6]) & 1) == 0) {
                                u.updateBehavior();
                                // A group change made by updateBehavior ends this frame's script
                                // handling before the trigger action runs.
                                if (entryGroup != u.group) break;
                            }
                            if (!trigger) break;

                            // Bit 4 toggles flag 1 each time the trigger fires.
                            if ((override & 4) != 0) u.setActive(!u.hasFlag(1));
                            int scalar = u.script[u.group + 2];

                            // flags is saved before executeFlagged so the exact-value test uses
                            // the flags the frame started with.
                            int savedKind = u.flags;
                            int probeX = -1, probeY = 0;
                            if ((override & 8) != 0) {
                                probeX = u.attackPower;
                                probeY |= 0x30000000;
                            }
                            if (ActorBehavior.executeFlagged(u, probeX, probeY) && savedKind == 43646976 && (scalar & 1) != 0) {
                                ActorBehavior.applyFlags(u, 0);
                            }
                        } while (false);

                        // Integrate velocity; half speed in the slowed case.
                        if (!u.isTypeOne() && !u.isTypeTwo() || !u.hasActionBit(16777216) || player.hasActionBit(128)) {
                            if (u == escort) {
                                int dR = Game.mulFixed(u.velX, Game.timeScale);
                                // The escort's horizontal step is applied only when state is not 2
                                // and the new posX exceeds (bounds[3] - bounds[1]) << 8.
                                if (u.state != 2 && u.posX + dR > u.bounds[3] - u.bounds[1] << 8)
                                    u.posX += dR;
                            } else {
                                u.posX += Game.mulFixed(u.velX, Game.timeScale);
                            }
                        } else {
                            u.posX += Game.mulFixed(u.velX, Game.timeScale) / 2;
                        }
                        if (!u.isTypeOne() && !u.isTypeTwo() || !u.hasActionBit(16777216) || player.hasActionBit(128)) {
                            u.posY += Game.mulFixed(u.velY, Game.timeScale);
                        } else {
                            u.posY += Game.mulFixed(u.velY, Game.timeScale) / 2;
                        }

                        // Collision response applies only to the player outside state 6 and to
                        // kind 11, and only when flag 4 is set.
                        if (!Game.physicsPaused && u.hasFlag(4) && (u == player && u.state != 6 || u.kind == 11)) {
                            TileCollision.applyCollisions(u);
                        }
                        if (!Game.physicsPaused && u.kind == 2 && !u.hasFlag(4) &&
                                (focusTarget == null || !focusTarget.hasActionBit(2))) {
                            TileCollision.adjustPosition(u, true);
                        }

                        // Keep the unit inside the map.
                        if ((u.isTypeTwo() || u.isTypeOne()) && player.state != 55) {
                            if (u.posX < 0) u.posX = 0;
                            else if (u.posX > Game.mapWidth * 18 << 8) u.posX = Game.mapWidth * 18 << 8;
                            if (u.posY < 0) u.posY = 0;
                            else if (u.posY > Game.mapHeight * 18 << 8) u.posY = Game.mapHeight * 18 << 8;
                        }

                        // Tile coordinates are derived after clamping, so bounds and the next
                        // isOnScreen test use the clamped position.
                        u.tileX = Game.fromFixed(u.posX);
                        u.tileY = Game.fromFixed(u.posY);
                        u.updateBounds();
                        if (u.attackCooldown > 0) u.attackCooldown--;
                    }
                }
            }
        }
    }

    // Per-frame draw pass for the units, plus the helpers that keep units in their two sorted
    // lists and look them up by id.

    // === Static State ===
    /**
     * 99999 marks no countdown pending. It is only advanced inside the kind 2 draw branch.
     */
    /**
     * prevInList and nextInList link the layer-sorted list that starts at actorListHead.
     */
    /**
     * nextInList2 and lastChild link the timeline list that starts at groupRoot. Here lastChild is
     * the previous node.
     */
    // === Core Fields ===
    int animCode;
    int facing;
    int groupId;
    int shakeX;
    int radius;
    int recoveryTicks;

    public static Unit altSprite;
    public Unit target;
    public static boolean lightMode;
    public int[] hitBox;

    static void updateAll() {
        if (Game.state == 12) {
            return;
        } else {
            // The clip is set again for every unit because a kind 41 unit widens it to the full
            // screen after it is drawn.
            for (Unit unit = groupRoot; unit != null; unit = unit.nextInList2) {
                int width = Layout.width;
                int height = Layout.height - 41;
                Game.setClip(Game.graphics, 0, 41, width, height);
                // The timeline list is drawn in its sorted order, so units later in it are painted
                // over earlier ones. A unit is drawn if showAllUnits is set, or its kind is not in
                // the hidden set, or its tile is blocked.
                if (Game.showAllUnits || unit.kind != 8 && unit.kind != 16 && (unit.kind != 0 || unit.attributes[8] == 151) && (unit.kind != 20 || Game.stage != 1 && Game.stage != 2) && unit.kind != 6 && unit.kind != 44 && (unit.kind != 41 || unit.attributes[10] == 4 || unit.attributes[10] == 3 || unit.attributes[10] == 14 || unit.attributes[10] == 7 || unit.attributes[10] == 13) && unit.kind != 50 && unit.kind != 42 && unit.kind != 24 && unit.kind != 55 || isOnScreen(unit.tileX, unit.tileY)) {
                    Unit ld = unit;
                    if (!unit.hasFlag(2048)) {
                        Unit other;
                        int relX;
                        int relY;
                        if (ld.kind == 30) {
                            // The bonuses ramp in steps of 5 between 0 and 20. They rise while
                            // this unit is focused and fall when nothing is focused, so a full
                            // ramp takes four frames: 5, 10, 15, 20.
                            if (focusTarget == null) {
                                if (rangeBonus > 0) {
                                    rangeBonus -= 5;
                                }

                                if (speedBonus > 0) {
                                    speedBonus -= 5;
                                }
                            }

                            if (ld.target != null) {
                                if (ld.attributes[7] == 1) {
                                    if (focusTarget == ld && !ld.hasActionBit(1)) {
                                        int startX = ld.tileX;
                                        int startY = ld.tileY;
                                        int endX = ld.target.tileX;
                                        int endY = ld.target.tileY;
                                        int colorA = 7030815;
                                        int colorB = 10649655;
                                        int colorC = 14993258;
                                        int ey = endY;
                                        int ex = endX;
                                        int sy = startY;
                                        // row 0 holds x coordinates, row 1 the matching y coordinates
                                        int[][] pts;
                                        (pts = new int[2][4])[0][0] = startX;
                                        pts[1][0] = sy;
                                        pts[0][1] = ex;
                                        pts[1][1] = ey;
                                        int max = Math.max(pts[1][0], pts[1][1]);
                                        if (rangeBonus < 20) {
                                            rangeBonus += 5;
                                        }

                                        if (speedBonus < 20) {
                                            speedBonus += 5;
                                        }

                                        if (altSprite.animation.animId == 60) {
                                            pts[0][2] = Game.fromFixed(altSprite.posX);
                                            // This clamp keeps the third point from dropping below
                                            // the lower endpoint before the fixed 40 offset is
                                            // added.
                                            if (Game.fromFixed(altSprite.posY) + rangeBonus > max) {
                                                rangeBonus = max - Game.fromFixed(altSprite.posY);
                                            }

                                            pts[1][2] = Game.fromFixed(altSprite.posY) + rangeBonus + 40;
                                        }

                                        int[] order = Game.sortedIndices(pts[0], 1);

                                        // connect the points in sorted order, skipping unset ones
                                        for (int k = 0; k < 3; ++k) {
                                            if (pts[0][order[k]] != 0) {
                                                UnitRenderer.drawOutline(pts[0][order[k]], pts[1][order[k]], pts[0][order[k + 1]], pts[1][order[k + 1]], colorC, colorB, colorA);
                                            }
                                        }
                                    } else {
                                        UnitRenderer.drawOutline(ld.tileX, ld.tileY, ld.target.tileX, ld.target.tileY, 14993258, 10649655, 7030815);
                                    }
                                }

                                if (ld.target.kind == 54) {
                                    UnitRenderer.drawOutline(ld.tileX, ld.tileY, ld.target.tileX, ld.target.tileY + 10, 16777215, 13158600, 8224125);
                                }
                            }
                        } else if (ld.kind == 20 && ld.attributes[6] > 0 && ld.attributes[9] == 1 && (other = getById(ld.attributes[6], false)) != null) {
                            UnitRenderer.drawOutline(ld.tileX, ld.tileY, other.tileX, other.tileY, 16777215, 16777215, 16777215);
                        }

                        if (ld.animation != null && ld.hasFlag(4096) && !ld.hasFlag(32)) {
                            ld.updateBounds();
                            // the low two bits of the animation flags carry the facing
                            ld.animation.flags &= -4;
                            ld.animation.flags |= ld.facing & 3;
                            Animation anim = ld.animation;
                            // Positions are drawn relative to baseX horizontally and baseX2
                            // vertically.
                            relX = ld.tileX - baseX;
                            relY = ld.tileY - baseX2 + 36;
                            int animX = relX;
                            Animation anim2 = anim;
                            anim.x = animX;
                            anim2.y = relY;
                            ld.animation.sprite.setFrame(0);
                            if (ld.kind == 0) {
                                // The sprite is shared through Game.sprites, so its frame is reset
                                // to 0 after drawing so other units using it start from frame 0.
                                if (ld.counters[0] > 0) {
                                    Game.sprites[ld.attributes[7]].setFrame(ld.counters[0]);
                                    UnitRenderer.update(ld);
                                    Game.sprites[ld.attributes[7]].setFrame(0);
                                } else {
                                    if (ld.attributes[7] == 3 && Game.stage == 15) {
                                        Game.sprites[3].reset();
                                        Game.sprites[3].setFrame(1);
                                    }

                                    if (Game.indicatorsOn() && (ld.attributes[7] == 18 || ld.attributes[7] == 2 || ld.attributes[7] == 1)) {
                                        UnitRenderer.drawIndicator(ld);
                                    }

                                    UnitRenderer.update(ld);
                                }
                            } else if (ld.kind == 1) {
                                if (ld.hasActionBit(128)) {
                                    // The countdown stops while paused. Meanwhile the frame
                                    // alternates with recoveryTicks % 2, so the unit blinks until the
                                    // bit is cleared.
                                    if (ld.recoveryTicks > 0) {
                                        if (!Game.paused) {
                                            --ld.recoveryTicks;
                                        }

                                        ld.animation.sprite.setFrame(ld.recoveryTicks % 2);
                                    } else {
                                        ld.clearActionBit(128);
                                        ld.animation.sprite.setFrame(0);
                                    }
                                } else if (ld.hasActionBit(256) && ld.state != 54) {
                                    if (ld.recoveryTicks > 0) {
                                        if (!Game.paused) {
                                            --ld.recoveryTicks;
                                        }
                                    } else {
                                        ld.clearActionBit(256);
                                    }
                                } else {
                                    ld.animation.sprite.setFrame(0);
                                }

                                // The bonus shifts the sprite only for this draw. It is taken back
                                // off afterwards so the stored position is unchanged.
                                if (ld.animation.animId == 60) {
                                    ld.animation.y += speedBonus;
                                    UnitRenderer.update(ld);
                                    ld.animation.y -= speedBonus;
                                } else {
                                    UnitRenderer.drawIndicator(ld);
                                    if (!lightMode) {
                                        UnitRenderer.update(ld);
                                    }
                                }
                            } else if (ld.kind == 2) {
                                if (ld.hasActionBit(128)) {
                                    if (ld.recoveryTicks > 0) {
                                        if (!Game.paused) {
                                            --ld.recoveryTicks;
                                        }

                                        ld.animation.sprite.setFrame(0);
                                        // The static cooldown uses 99999 as its idle value. A
                                        // negative value counts up by frameMillis, and event 6 fires
                                        // once when it passes zero. For example, -100 with
                                        // frameMillis 40 goes to -60, -20, then 20, which fires the
                                        // event and resets to 99999.
                                        if (cooldown < 0) {
                                            cooldown += Game.frameMillis;
                                        }

                                        if (cooldown > 0 && cooldown != 99999) {
                                            Game.playSound(6);
                                            cooldown = 99999;
                                        }
                                    } else {
                                        ld.clearActionBit(128);
                                        ld.animation.sprite.setFrame(0);
                                    }
                                } else if (ld.hasActionBit(256) && ld.state != 54) {
                                    if (ld.recoveryTicks > 0) {
                                        if (!Game.paused) {
                                            --ld.recoveryTicks;
                                        }
                                    } else {
                                        ld.clearActionBit(256);
                                    }
                                }

                                if (ld.animation.animId == 60) {
                                    ld.animation.y += rangeBonus;
                                    UnitRenderer.update(ld);
                                    ld.animation.y -= rangeBonus;
                                } else {
                                    UnitRenderer.drawIndicator(ld);
                                    UnitRenderer.update(ld);
                                }

                                ld.animation.sprite.setFrame(0);
                            } else if (ld.kind == 36) {
                                if (ld.hasActionBit(256)) {
                                    if (!Game.paused) {
                                        --ld.recoveryTicks;
                                    }

                                    // The unit is drawn on 3 of every 5 counts. Once the count
                                    // goes negative, Java's remainder is zero or negative, so it
                                    // is hidden until the bit is cleared.
                                    if (ld.recoveryTicks % 5 > 1) {
                                        UnitRenderer.update(ld);
                                    }

                                    if (ld.recoveryTicks < 0) {
                                        ld.clearActionBit(256);
                                    }
                                } else {
                                    if (ld.recoveryTicks > 0) {
                                        if (!Game.paused) {
                                            --ld.recoveryTicks;
                                        }
                                    } else {
                                        ld.clearActionBit(128);
                                    }

                                    UnitRenderer.update(ld);
                                }
                            } else if (ld.kind == 6) {
                                if (ld.state != 1016) {
                                    UnitRenderer.drawIndicator(ld);
                                }

                                UnitRenderer.update(ld);
                            } else if (ld.kind == 33) {
                                // Only the listed states draw. Any other state leaves the unit
                                // undrawn this frame.
                                if (ld.state != 1006 && ld.state != 1007 && ld.state != 1008) {
                                    if (ld.state == 1011 || ld.state == 1000 || ld.state == 1004 || ld.state == 1010) {
                                        UnitRenderer.update(ld);
                                    } else if (ld.attributes[9] == 2) {
                                    }
                                } else {
                                    UnitRenderer.update(ld);
                                }
                            } else if (ld.kind != 10) {
                                if (ld.kind == 39) {
                                    if (ld.state != 1002) {
                                        UnitRenderer.update(ld);
                                    }
                                } else if (ld.kind == 41) {
                                    UnitRenderer.update(ld);
                                    int fullW = Layout.width;
                                    int fullH = Layout.height;
                                    // The clip is widened to the full screen after this draw. The
                                    // next unit narrows it again.
                                    Game.setClip(Game.graphics, 0, 0, fullW, fullH);
                                    // lightMode is true only for attribute 10 values 11 or 14,
                                    // intersecting hit boxes, and the player's bottom edge above
                                    // this unit's bottom edge. Kind 1 units drawn later in this
                                    // pass see the new value; those drawn earlier used the
                                    // previous frame's value.
                                    if (ld.attributes[10] != 11 && ld.attributes[10] != 14 || !intersects(ld.hitBox, player.hitBox) || player.hitBox[3] >= ld.hitBox[3]) {
                                        lightMode = false;
                                    } else {
                                        lightMode = true;
                                    }

                                    Unit ld1;
                                    if (ld.hasActionBit(2) && (ld1 = getById(ld.attributes[7], false)) != null) {
                                        short price = ld1.attributes[8];
                                        // delayMs is truncated to int. A zero delay in state 1002
                                        // or 1016 makes alertLevel take the price value instead.
                                        int delay = (int) ld1.delayMs;
                                        Unit found = ld1;
                                        int value = delay;
                                        short priceCopy = price;
                                        frameCount = price;
                                        alertLevel = value;
                                        if (value == 0 && (found.state == 1002 || found.state == 1016)) {
                                            alertLevel = priceCopy;
                                        }
                                    }
                                } else if (ld.kind != 23) {
                                    if (ld.kind == 50) {
                                        // The offset shrinks by 5 per frame and stops at 0; for
                                        // example, 12 goes to 7, then 2, then 0.
                                        if (ld.state == 1001 && ld.counters[4] > 0) {
                                            ld.counters[4] -= 5;
                                            if (ld.counters[4] < 0) {
                                                ld.counters[4] = 0;
                                            }

                                            Animation anim3 = ld.animation;
                                            relX = ld.tileX - baseX;
                                            relY = ld.tileY - baseX2 - ld.counters[4];
                                            int animX2 = relX;
                                            Animation anim4 = anim3;
                                            anim3.x = animX2;
                                            anim4.y = relY;
                                        }

                                        UnitRenderer.update(ld);
                                    } else if (ld.kind == 15) {
                                        if (ld.hasActionBit(6)) {
                                            int px = player.tileX - baseX;
                                            int py = player.bounds[1] - baseX2;
                                            Game.graphics.setColor(14540253);
                                            Game.fillArc(Game.graphics, px, py - 10, 20, 14, 0, 360);
                                            Game.fillArc(Game.graphics, px, py - 40, 46, 30, 0, 360);
                                            if (ld.hasActionBit(2)) {
                                                Game.sprites[8].draw(Game.graphics, 2, 0, px + 26, py - 49, 0, 0, 0);
                                            } else {
                                                Game.sprites[8].draw(Game.graphics, 33, px + 43, py - 9, 0, 0, 0);
                                            }
                                        } else {
                                            UnitRenderer.update(ld);
                                        }
                                    } else {
                                        if (ld.kind == 61 || ld.kind == 57) {
                                            UnitRenderer.drawIndicator(ld);
                                        }

                                        UnitRenderer.update(ld);
                                    }
                                } else {
                                    UnitRenderer.update(ld);
                                }
                            } else {
                                UnitRenderer.update(ld);
                            }

                            // The player's animation is slowed while frameCounter is positive. The
                            // decrement runs only for the player, and the animation advances only
                            // when the new value is a multiple of 4. Starting at 8, it advances at
                            // 4 and at 0, then every frame.
                            if (ld.animation != null && !Game.paused && (frameCounter <= 0 || player != ld || --frameCounter % 4 == 0)) {
                                ld.animation.advance(Game.frameMillis);
                            }

                            // debug overlay: outlines of the unit's boxes
                            if (Game.debugDraw) {
                                // Colors are packed RGB integers: 16777215 is white, 65280 green,
                                // 65535 cyan and 16711680 red.
                                Game.graphics.setColor(16777215);
                                int x;
                                int y;
                                int w;
                                int h;
                                if (ld.bounds != null) {
                                    x = ld.bounds[0] - baseX;
                                    y = ld.bounds[1] - baseX2;
                                    w = ld.bounds[2] - ld.bounds[0];
                                    h = ld.bounds[3] - ld.bounds[1];
                                    Game.drawRect(Game.graphics, x, y, w, h);
                                }

                                Game.graphics.setColor(65280);
                                if (ld.hitBox != null) {
                                    x = ld.hitBox[0] - baseX;
                                    y = ld.hitBox[1] - baseX2;
                                    w = ld.hitBox[2] - ld.hitBox[0];
                                    h = ld.hitBox[3] - ld.hitBox[1];
                                    Game.drawRect(Game.graphics, x, y, w, h);
                                }

                                if (isSpecialMode() && ld.boundsFour != null) {
                                    Game.graphics.setColor(65535);
                                    x = ld.boundsFour[0] - baseX;
                                    y = ld.boundsFour[1] - baseX2;
                                    w = ld.boundsFour[2] - ld.boundsFour[0];
                                    h = ld.boundsFour[3] - ld.boundsFour[1];
                                    Game.drawRect(Game.graphics, x, y, w, h);
                                    int[] inner = new int[4];
                                    // The inner box is inset by a sixth of the size on each side.
                                    // A width of 60 gives dx 10 and an inner width of 40.
                                    int dx = (ld.boundsFour[2] - ld.boundsFour[0]) / 6;
                                    int dy = (ld.boundsFour[3] - ld.boundsFour[1]) / 6;
                                    inner[0] = ld.boundsFour[0] + dx;
                                    inner[1] = ld.boundsFour[1] + dy;
                                    inner[2] = ld.boundsFour[2] - dx;
                                    inner[3] = ld.boundsFour[3] - dy;
                                    int ix = inner[0] - baseX;
                                    int iy = inner[1] - baseX2;
                                    int iw = inner[2] - inner[0];
                                    int ih = inner[3] - inner[1];
                                    Game.drawRect(Game.graphics, ix, iy, iw, ih);
                                }

                                Game.graphics.setColor(16711680);
                                if (ld.attackBounds != null) {
                                    x = ld.attackBounds[0] - baseX;
                                    y = ld.attackBounds[1] - baseX2;
                                    w = ld.attackBounds[2] - ld.attackBounds[0];
                                    h = ld.attackBounds[3] - ld.attackBounds[1];
                                    Game.drawRect(Game.graphics, x, y, w, h);
                                }

                                if (ld.shakeX != 0 && ld.radius != 0) {
                                    Game.graphics.setColor(-1);
                                    x = ld.tileX - baseX - ld.shakeX;
                                    y = ld.tileY - (ld.bounds[3] - ld.bounds[1]) / 2 - baseX2 - ld.shakeX;
                                    int radX = ld.radius;
                                    int radY = ld.radius;
                                    Game.drawArc(Game.graphics, x, y, radX, radY, 0, 360);
                                }

                                if (ld.kind == 6) {
                                    Game.graphics.setColor(0);
                                    x = ld.attributes[2] - baseX - ld.counters[2];
                                    y = ld.tileY - baseX2 - 30;
                                    w = ld.counters[2] << 1;
                                    Game.drawRect(Game.graphics, x, y, w, 30);
                                    Game.graphics.setColor(65535);
                                    x = ld.attributes[7] - baseX;
                                    y = ld.tileY - baseX2 - 30;
                                    w = ld.attributes[8] - ld.attributes[7];
                                    Game.drawRect(Game.graphics, x, y, w, 30);
                                    Game.graphics.setColor(16711680);
                                    if (ld.hasFlag(1)) {
                                        x = ld.tileX - baseX - 60;
                                        y = ld.tileY - baseX2 - 18;
                                        Game.drawRect(Game.graphics, x, y, 60, 18);
                                    } else {
                                        x = ld.tileX - baseX;
                                        y = ld.tileY - baseX2 - 18;
                                        Game.drawRect(Game.graphics, x, y, 60, 18);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    static void clearAll() {
        while (actorListHead != null) {
            // Each destroy unlinks the current head, so these loops end. The first loop also takes
            // its units out of the timeline. The second catches units that are only in the
            // timeline. Ids are not recycled here.
            actorListHead.destroy(false);
        }

        while (groupRoot != null) {
            groupRoot.destroy(false);
        }

    }

    static void insert(Unit unit) {
        insertByLayer(unit);
        insertByTime(unit);
    }

    private static void insertByLayer(Unit unit) {
        Unit prev = null;

        Unit next;
        // The list is sorted by layer, then groupId. Because of >=, a new unit goes after existing
        // units with equal keys.
        for (next = actorListHead; next != null && (unit.layer > next.layer || unit.layer == next.layer && unit.groupId >= next.groupId); next = next.nextInList) {
            prev = next;
        }

        unit.prevInList = prev;
        unit.nextInList = next;
        if (prev == null) {
            actorListHead = unit;
        } else {
            prev.nextInList = unit;
        }

        if (next != null) {
            next.prevInList = unit;
        }

    }

    // returns how many units were passed, counted only in the special mode
    static int insertByTime(Unit unit) {
        Unit prev = null;
        Unit cursor = groupRoot;
        int steps = 0;
        if (isSpecialMode()) {
            while (cursor != null && (unit.animCode > cursor.animCode || unit.animCode == cursor.animCode && unit.posY >= cursor.posY)) {
                prev = cursor;
                cursor = cursor.nextInList2;
                ++steps;
            }
        } else {
            while (cursor != null && (unit.animCode > cursor.animCode || unit.animCode == cursor.animCode && unit.groupId >= cursor.groupId)) {
                prev = cursor;
                cursor = cursor.nextInList2;
            }
        }

        unit.lastChild = prev;
        unit.nextInList2 = cursor;
        if (prev == null) {
            groupRoot = unit;
        } else {
            prev.nextInList2 = unit;
        }

        if (cursor != null) {
            cursor.lastChild = unit;
        }

        return steps;
    }

    static int reposition(Unit unit) {
        if (isSpecialMode()) {
            // Relinking happens only when the unit is out of order with a neighbour. Ties use
            // strict comparisons, so equal keys never move. The return value is the insertByTime
            // step count only when a move happens in special mode; every other path returns -1.
            if (unit.nextInList2 != null && (unit.animCode > unit.nextInList2.animCode || unit.animCode == unit.nextInList2.animCode && unit.posY > unit.nextInList2.posY) || unit.lastChild != null && (unit.animCode < unit.lastChild.animCode || unit.animCode == unit.lastChild.animCode && unit.posY < unit.lastChild.posY)) {
                unit.unlinkFromTimeline();
                return insertByTime(unit);
            }
        } else if (unit.nextInList2 != null && (unit.animCode > unit.nextInList2.animCode || unit.animCode == unit.nextInList2.animCode && unit.groupId > unit.nextInList2.groupId) || unit.lastChild != null && (unit.animCode < unit.lastChild.animCode || unit.animCode == unit.lastChild.animCode && unit.groupId < unit.lastChild.groupId)) {
            unit.unlinkFromTimeline();
            insertByTime(unit);
        }

        return -1;
    }

    private void destroy(boolean recycle) {
        this.unlinkFromList();
        this.unlinkFromTimeline();
        this.addFlag(8192);
        this.target = null;
        // Units carrying flag 16384 give up their template and free the pinnedUnits slot named by
        // their last attribute. Their id is never recycled.
        if (this.hasFlag(16384)) {
            Game.templateById.remove(new Integer(this.groupId));
            Game.unitSlots[this.attributes[this.attributes.length - 1]] = null;
        } else if (recycle) {
            // cycle is the next free slot in freeIds. Each recycled id advances it by one.
            freeIds[cycle++] = (short) this.groupId;
        }

        Game.unitMap.remove(new Integer(this.groupId));
    }

    final void remove() {
        this.destroy(true);
    }

    private void unlinkFromList() {
        // The links are cleared afterwards so a later insert starts from a detached node.
        if (prevInList != null) {
            prevInList.nextInList = this.nextInList;
        } else {
            actorListHead = this.nextInList;
        }

        if (this.nextInList != null) {
            nextInList.prevInList = prevInList;
        }

        nextInList = null;
        prevInList = null;
    }

    private void unlinkFromTimeline() {
        // The links are cleared afterwards so a later insertByTime starts from a detached node.
        if (lastChild != null) {
            lastChild.nextInList2 = nextInList2;
        } else {
            groupRoot = nextInList2;
        }

        if (nextInList2 != null) {
            nextInList2.lastChild = lastChild;
        }

        nextInList2 = null;
        lastChild = null;
    }

    public static Unit getById(int id, boolean allowCreate) {
        Unit unit = null;
        // A unit is created from its template only when allowCreate is set, the template exists,
        // and bits 0x8000 and 8192 of template[4] are not both set. An id of zero or below always
        // returns null.
        short[] template;
        if (id > 0 && (unit = (Unit) Game.unitMap.get(new Integer(id))) == null && allowCreate && (template = (short[]) Game.templateById.get(new Integer(id))) != null && (((template[4] & 0x8000) != 0 && (template[4] & 8192) != 0) ? 1 : 0) == 0) {
            unit = createAndRegister(template);
        }

        return unit;
    }

    public static short[] getTemplate(int id) {
        // An id of zero or below always returns null without a lookup.
        if (id > 0) {
            return (short[]) Game.templateById.get(new Integer(id));
        } else {
            return null;
        }
    }

	public static int level;
	public static int bonusA;
	public static int bonusB;
	public static int bonusC;
	public Unit blocker;
	private static Unit spareUnit;
	static int stepCounter;
	public static boolean globalFlag;
	int burstCount;
	private int idleTicks;
	private boolean marked = false;
	private static int savedSpeed;
	int actionBits;
	int distToPlayer;
	/**
	 * Animation of a spawnChild type 1..9 (kind 10 pickups; type 4 is the kind 16 coin, type 8 a
	 * kind 55). Types 1, 2, 3, 7 and 9 are the pickups handleEvent rewards (7 health, 12 full
	 * health, 14 key, 41 bonus, 15 level); type 5, the coin pouch, is 5; type 6 is 0, which
	 * starts kind 10 in 1007. The same table maps a placed pickup's animation back to its type.
	 */
	private static int[] pickupAnims = {0, 7, 12, 14, 0, 5, 0, 41, 0, 15};
	private static int[] valueTable = pickupAnims;

	static void updateAll(boolean force) {
		if (Game.suspended) {
			return;
		}

		// Culling runs only on phase 2 and revival only on phase 0, each once every four ticks.
		// force skips culling and runs revival alone.
		int phase = Game.tick % 4;
		if (playerActor == null) {
			activeUnit = Unit.getTemplate();
		}

		if (phase != 2 && phase != 0 && !force) {
			return;
		}

		Unit unit = Unit.actorListHead;

		// drop units that have moved out of the visible area; the successor is read first, as
		// clearUpdateFlag unlinks the unit and clears its nextInList
		if (phase == 2 && !force) {
			for (Unit next; unit != null; unit = next) {
				next = unit.nextInList;
				boolean useBounds = true;
				boolean visible = true;
				int marginX = 18;
				int marginY = 18;

				if (unit.kind == 30) {
					marginX = Layout.width << 1;
					marginY = Layout.height;
				} else if (unit.kind == 20) {
					if (unit.boundsFour != null) {
						visible = Unit.containsPoint(player.tileX, player.tileY, unit.boundsFour);
						useBounds = false;
					}
					marginX = Layout.halfWidth;
					marginY = 72;
				} else if (unit.kind == 27 || unit.kind == 29 || unit.kind == 18) {
					if (unit.boundsFour != null) {
						visible = Unit.containsPoint(player.tileX, player.tileY, unit.boundsFour);
						useBounds = false;
					}
				} else if (unit.kind == 47) {
					marginX = Layout.width;
				} else if (unit.kind == 0) {
					if (unit.attributes[8] == 151) {
						marginX = Layout.width;
						marginY = Layout.height;
					}
					if (unit.attributes[7] == 9) {
						marginY = Layout.height << 1;
					}
				} else if (unit.kind == 54) {
					marginY = Layout.halfHeight;
				} else if (unit.kind == 41) {
					marginY = Layout.height;
					marginX = Layout.width;
				}

				// Kinds 1 and 2 are never culled. Kinds 18, 20, 27 and 29 with a boundsFour box
				// are tested by the player's tile against that box instead of by screen margins.
				if (useBounds && unit.kind != 2 && unit.kind != 1) {
					visible = Unit.isWithinBounds(unit.tileX, unit.tileY, marginX, marginY);
					if (Unit.fastMode && unit.kind == 41 && (unit.attributes[10] == 4 || unit.attributes[10] == 3 || unit.attributes[10] == 14)) {
						visible = true;
					}

					if (!visible) {
						unit.clearUpdateFlag();
					}
				} else if (!visible && unit.kind != 2 && unit.kind != 1) {
					unit.clearUpdateFlag();
				}
			}
		}

		// bring slots that have come into the visible area back into the list
		short linkedId = -1;
		if (phase == 0 || force) {
			for (int slot = 0; slot < Game.unitCount; slot++) {
				short[] entry;
				if ((entry = Game.unitSlots[slot]) != null) {
					boolean selected = false;
					int marginX = 0;
					int marginY = 0;
					short x = entry[2];
					short y = entry[3];
					// Kinds 1 and 2, and slots in the template's group, count as visible wherever
					// they are.
					boolean visible = entry[0] == 2 || entry[0] == 1 || entry[1] == Unit.getTemplate().groupId;

					if (!visible) {
						marginX = -72;
						marginY = -90;
						if (entry[0] == 27 || entry[0] == 29 || entry[0] == 18) {
							Unit linked;
							if ((linked = (Unit) Game.unitMap.get(new Integer(entry[1]))) != null && linked.boundsFour != null) {
								visible = Unit.containsPoint(player.tileX, player.tileY, linked.boundsFour);
							} else {
								visible = Unit.isWithinBounds(x, y, marginX, marginY);
							}
						} else {
							if (entry[0] == 20) {
								Unit linked;
								if (entry[10] > -1 && (linked = (Unit) Game.unitMap.get(new Integer(entry[1]))) != null && linked.boundsFour != null) {
									visible = Unit.containsPoint(player.tileX, player.tileY, linked.boundsFour);
								} else {
									marginX = Layout.halfWidth;
									marginY = 72;
									visible = Unit.isWithinBounds(x, y, marginX, marginY);
								}
							} else {
								if (entry[0] == 47) {
									marginX = Layout.width;
								} else if (entry[0] == 48) {
									marginX = Layout.halfWidth;
								} else if (entry[0] == 0) {
									marginX = -72;
									marginY = Layout.height;
									if (entry[8] == 151) {
										marginX = Layout.width;
									}
								} else if (entry[0] == 54) {
									marginY = Layout.halfHeight;
								} else if (entry[0] == 30) {
									marginY = Layout.height;
									marginX = Layout.width;
								} else if (entry[0] == 31) {
									marginY = Layout.height >> 1;
									marginX = Layout.width >> 1;
								} else if (entry[0] == 41) {
									marginY = Layout.height;
									marginX = Layout.width << 1;
								}
								visible = Unit.isWithinBounds(x, y, marginX, marginY);
							}
						}
					}
					if (Unit.fastMode && entry[0] == 41 && (entry[10] == 3 || entry[10] == 14)) {
						visible = true;
					}
					// The 0x3140 mask includes the 0x1000 bit set below, so a slot already in the
					// list is never inserted twice. Its own visibility is ignored when it is the
					// pending linkedId.
					if ((entry[4] & 0x3140) == 0 && ((visible || linkedId == entry[1]))) {
						selected = true;
						// A selected kind 30 or 20 slot pulls in the slot whose id is in entry[6],
						// and a kind 41 slot with entry[10] == 4 pulls in the one in entry[7].
						// Only later slots can be pulled in, because the scan runs forward. A
						// later link overwrites a pending one.
						if (entry[0] == 30 || entry[0] == 20) {
							linkedId = entry[6];
						} else if (entry[0] == 41 && entry[10] == 4) {
							linkedId = entry[7];
						}
					}

					if (selected) {
						entry[4] |= 4096;
						Unit slotUnit;
						if ((slotUnit = (Unit) Game.unitMap.get(new Integer(entry[1]))) != null) {
							Unit.insert(slotUnit);
						}

						if (linkedId == entry[1]) {
							linkedId = -1;
						}
					}
				}
			}
		}
	}

	/**
	 * Margins widen the view by half a screen on each side; a negative margin narrows it. With
	 * baseX 100, width 240, halfWidth 120 and marginX 18, x passes from -38 to 478. y is tested
	 * against baseX2.
	 */
	private static boolean isWithinBounds(int x, int y, int marginX, int marginY) {
		if (x < Unit.baseX - (Layout.halfWidth + marginX)) {
			return false;
		}

		if (x > Unit.baseX + Layout.width + Layout.halfWidth + marginX) {
			return false;
		}

		if (y < Unit.baseX2 - (Layout.halfHeight + marginY)) {
			return false;
		}

		if (y > Unit.baseX2 + Layout.height + Layout.halfHeight + marginY) {
			return false;
		}

		return true;
	}

	private void clearUpdateFlag() {
		if ((kind != 3 || this != playerActor) && kind != 2 && kind != 1 && kind != 44) {
			// Clearing 0x1000 makes the slot eligible again in the phase 0 pass of updateAll.
			// Kinds 1, 2 and 44, and the kind 3 player actor, are never dropped.
			attributes[4] &= ~0x1000;
			unlinkFromList();
			unlinkFromTimeline();
		}
	}

	static int adjustByScale(int conversionFactor) {
		return Game.mulFixed(conversionFactor, Game.timeScale);
	}

	public final int remapOpcode(int action) {
		// This value is passed through unchanged for every kind.
		if (action == -86065491)
			return action;
		if (kind == 6 && state != 1018) {
			if (hasActionBit(1))
				action += 37;
			// For attributes[11] from 2 to 4, these codes gain the same +37 offset as action bit
			// 1, e.g. 9 becomes 46 and 23 becomes 60. An action already shifted by bit 1 matches
			// none of them, so it is never shifted twice.
			if (attributes[11] >= 2 && attributes[11] <= 4)
					if (action == 9) {
						action = 46;
					} else if (action == 12) {
						action = 49;
					} else if (action == 23) {
						action = 60;
					} else if (action == 15) {
						action = 52;
					} else if (action == 18)
						action = 55;
		} else if (kind == 41 && attributes[10] == 7) {
			action += facing2;
		} else if (kind == 26) {
			action = adjustIndex(action, facing2);
		} else if (kind == 10 && state == 1001) {
			// counters[3] is the index that handleEvent stores after looking up the current
			// animation in pickupAnims.
			action = Unit.valueTable[counters[3]];
		}
		return action;
	}

	public static boolean setViewport(int width, int level) {
		if (Unit.viewportWidth == width && Unit.level2 == level) {
			return false;
		}
		Unit.viewportWidth = width;
		Unit.level2 = level;
		return true;
	}

	/**
	 * The parameters flags and state shadow the fields of the same names. In this method, bare
	 * flags and state mean the incoming event, and this.flags means the field. releaseFocus and
	 * applyTransition read the fields instead.
	 */
	public final boolean handleEvent(int flags, int state, int param) {
		// For the player, every 131072 event sets action bit 33554432 when the field flags is
		// 262144 and clears it otherwise.
		if (player == this && !Unit.isSpecialMode() && flags == 131072) {
			if (this.flags == 262144) {
				addActionBit(33554432);
			} else {
				clearActionBit(33554432);
			}
		}
		switch (kind) {
		case 2: {
			if ((flags == 262144 && state == 20 && !Unit.isSpecialMode()) || flags != 131072 || state != 109) {
				break;
			}
			// The speed kept here is restored once by applyTransition when the unit leaves state
			// 101.
			Unit.savedSpeed = velX;
			break;
		}
		case 6: {
			if (state == 1008) {
				spawnChild(attributes[13]);
				break;
			}
			if (state == 1018) {
				destroy(true);
				break;
			}
			if (state == 1017) {
				distToPlayer = 0;
				if (target != null) {
					target.destroy(true);
				}
				target = null;
				break;
			}
			if (flags == 393216 && state == 1003)
				Unit.activeTarget = this;
			break;
		}
		case 55: {
			if (flags == 393216 && state == 1003)
				Unit.activeTarget = this;
			break;
		}
		case 61: {
			if (state == 1037) {
				player.applyAction(1, 0, this);
			} else if (state == 1008) {
				if (Game.isBusy()) {
					// This sleep blocks the calling thread for half a second before the event is
					// sent.
					try {
						Thread.sleep(500L);
					} catch (Exception e) {
						/* empty */
					}
				}
				Game.playSound(10);
				spawnChild(attributes[14]);
			} else if (flags == 393216 && state == 1003) {
				Game.playSound(9);
				Unit.activeTarget = this;
			}
			break;
		}
		case 26: {
			if (state == 1000)
				delayMs = 3000L;
			else if (state == 1008) {
				spawnChild(attributes[10]);
			} else if (flags == 393216 && state == 1003)
				Unit.activeTarget = this;
			break;
		}
		case 41: {
			if (state == 1001 || state == 1015)
				delayMs = attributes[8] & 0xFFFF;
			if (hasFlag(4)) {
				if (state == 1015 || state == 1013 || state == 1007 || state == 1001) {
					animCode = 100;
					reposition(this);
				} else {
					animCode = 101;
					reposition(this);
				}
			}
			break;
		}
		case 8: {
			if (state == 1007 || state == 1010) {
				Unit child;
				if ((child = Unit.getById(attributes[7], false)) != null) {
					child.setFlagsB();
					child.animCode = 100;
					reposition(child);
					if (child.kind == 6)
						child.counters[7] = groupId;
				}
				spawnChild(attributes[8]);
			}
			break;
		}
		case 36: {
			if (state == 202)
				delayMs = 500L;
			else if (state == 0) {
				if (hasFlag(1))
					clearFlag(1);
			} else if (state != 54 && state == 204)
				burstCount = 0;
			break;
		}
		case 38: {
			if (state == 1001) {
				this.tileY = Unit.baseX2;
				posY = this.tileY << 8;
				animCode = 150;
				reposition(this);
			}
			break;
		}
		case 10: {
			if (flags == 0 && state == 1001) {
				idleTicks = 0;
				if (animation.animId == 7) {
					// playerHealth is capped at 5: it only grows while below 5, and code 12 fills it
					// straight to 5. The save animation is created only once.
					if (playerHealth < 5) {
						if (Game.saveAnim == null) {
							Game.saveAnim = new Animation();
							Game.saveAnim.start(Game.sprites[8]);
							Game.saveAnim.start(6, 1);
						}
						if (!Unit.isOutOfHealth())
							playerHealth++;
					}
					Game.playSound(14);
				} else if (animation.animId == 12) {
					if (Game.saveAnim == null && playerHealth < 5) {
						Game.saveAnim = new Animation();
						Game.saveAnim.start(Game.sprites[8]);
						Game.saveAnim.start(6, 1);
					}
					if (!Unit.isOutOfHealth())
						playerHealth = 5;
					Game.playSound(14);
				} else if (animation.animId == 14) {
					delayMs = 50L;
					Game.playSound(7);
					keys++;
				} else if (animation.animId == 41) {
					Game.playSound(14);
					bonusA++;
					bonusB++;
					for (int i = 0; i < 3; i++) {
						if (Game.effectAnims[i] == null) {
							Game.effectAnims[i] = new Animation();
							Game.effectAnims[i].start(Game.sprites[8]);
						}
						// The three icons sit at halfWidth - 45, halfWidth and halfWidth + 45.
						// With bonusA 2, icon 0 loops code 28, icon 1 plays 30 once, and icon 2
						// loops 29.
						int j = Layout.halfWidth;
						if (i == 0) {
							j -= 45;
						} else if (i == 2)
							j += 45;
						Game.effectAnims[i].x = j;
						Game.effectAnims[i].timer = 60;
						if (i < bonusA - 1)
							Game.effectAnims[i].start(28, -1);
						else if (i == bonusA - 1) {
							Game.effectAnims[i].start(30, 1);
						} else {
							Game.effectAnims[i].start(29, -1);
						}
					}
					Game.countdown = 60;
				} else if (animation.animId == 15) {
					Game.playSound(14);
					Unit.level++;
					// level is capped at 99.
					if (Unit.level > 99)
						Unit.level = 99;
					bonusC++;
				}

				animCode = 150;
				reposition(this);

				if (counters[3] <= 0) {
					int i;
					// The search starts at index 1, so pickupAnims[0] is never matched. If nothing
					// matches, counters[3] keeps its value.
					for (i = 1; i < Unit.pickupAnims.length && Unit.pickupAnims[i] != animation.animId; i++) {
						;
					}
					if (i < Unit.pickupAnims.length)
						counters[3] = i;
				}
			} else if (flags == 0 && state == 1008) {
				idleTicks = 0;
				player.applyAction(4, 0, this);
				player.setActive(hasFlag(1));
				Game.playSoundNow(14);
				if (Game.compatMode)
					try {
						Thread.sleep(200L);
					} catch (InterruptedException e) {
						/* empty */
					}
			} else if (flags == 0 && state == 1007) {
				clearFlag(32);
			} else if (flags == 0 && state == 1009) {
				addFlag(32);
			} else if (flags == 0 && state == 1002)
				Game.playSound(14);
			break;
		}
		case 58: {
			if (state != 1001 && state != 1004) {
				if ((state != 1008 && state != 1009) || velX != 0 || velY != 0) {
					break;
				}
				steerTowards(player.posX, player.posY, Layout.homingSpeed, Game.mulFixed(Layout.homingSpeed, Game.timeScale), -1, null);
				break;
			}
			player.applyAction(1, 0, this);
			break;
		}
		case 27: {
			if (state == 1006) {
				delayMs = 1000L;
			} else if (state == 1004) {
				delayMs = 1000L;
			} else if (state == 1003) {
				clearActionBit(2);
			} else if (state == 1022 || state == 1026) {
				delayMs = attributes[13];
			}
			break;
		}
		case 39: {
			if (flags == 0 && state == 1001)
				destroy(true);
			break;
		}
		case 33: {
			if (state == 1008) {
				addFlag(2);
				break;
			}
			if (state == 1001 || state == 1009) {
				counters[0] = 60;
			} else if (state == 1007 || state == 1011)
				clearFlag(2);
			break;
		}
		case 24: {
			if (state == 1001) {
				spawnChild(attributes[7]);
				// The ids recorded here are written to the save by kind 44.
				Unit.freeIds[Unit.cycle++] = (short) groupId;
			}
			break;
		}
		case 31: {
			if (state == 1002)
				Game.playSound(19);
			break;
		}
		case 40: {
			if (state == 1002) {
				Unit child;
				if ((child = Unit.getById(attributes[9], false)) != null) {
					child.setFlagsB();
					child.animCode = 100;
					child.posX = posX;
					child.posY = posY;
					child.velX = velX;
					child.velY = velY;
					reposition(child);
				}
			}
			break;
		}
		case 44: {
			if (state == 1001) {
				int x = tileX;
				int y = tileY;
				// A stored position in attributes[11] and attributes[12] replaces the unit's tile
				// only when either is nonzero.
				if (attributes[11] != 0 || attributes[12] != 0) {
					x = attributes[11];
					y = attributes[12];
				}

				Unit.damageTable[Unit.saveIndex++] = (short) groupId;
				Game.putByte(Game.saveBuffer, 9, (byte) Unit.player.kind);
				Game.putPair(Game.saveBuffer, 10, Unit.player.facing);
				Game.putPair(Game.saveBuffer, 14, Unit.player.actionBits);
				Game.putByte(Game.saveBuffer, 18, (byte) Unit.playerHealth);
				Game.putShort(Game.saveBuffer, 21, (short) Unit.ammo3);
				Game.putShort(Game.saveBuffer, 23, (short) Unit.bonus);
				Game.putShort(Game.saveBuffer, 25, (short) Unit.keys);
				Game.putInt(Game.saveBuffer, 27, Game.level);
				Game.putInt(Game.saveBuffer, 28, Unit.bonusC);
				Game.putInt(Game.saveBuffer, 29, Unit.bonusA);
				Game.putInt(Game.saveBuffer, 30, Unit.bonusB);
				Game.putInt(Game.saveBuffer, 19, Unit.level);
				// Positions are saved as tile << 8, the same fixed-point form posY takes from
				// tileY in case 38.
				Game.putPair(Game.saveBuffer, 32, x << 8);
				Game.putPair(Game.saveBuffer, 36, y << 8);
				Game.putByte(Game.saveBuffer, 40, (byte) Unit.player.facing2);
				// The save holds the cycle count and then all 400 freeIds entries as shorts at a
				// stride of 2, in bytes 44 to 843. Loading must use these same offsets.
				Game.putShort(Game.saveBuffer, 42, Unit.cycle);
				for (int i = 0; i < 400; i++) {
					Game.putShort(Game.saveBuffer, 44 + (i << 1), Unit.freeIds[i]);
				}
				Game.writeSave("Asterix", Game.saveBuffer);

				Game.playSound(14);
			}
			break;
		}
		case 50: {
			if (state == 3002) {
				spawnChild(attributes[7]);
				Unit.lastTarget = null;
			}
			break;
		}
		}
		// Event state 3002 clears the target and destroys the unit, whatever its kind.
		if (state == 3002) {
			target = null;
			destroy(true);
		}
		return true;
	}

	public final boolean releaseFocus() {
		if (kind == 8) {
			if (state == 1007) {
				destroy(true);
			}
		} else if (kind == 6 || kind == 26 || kind == 61) {
			// activeTarget is cleared only if it still points to this unit, so a newer owner is
			// kept.
			if (flags == 393216 && state == 1003 && Unit.activeTarget == this) {
				Unit.activeTarget = null;
			}
		} else if (kind == 55) {
			if (state == 1003) {
				if (Unit.activeTarget == this)
					Unit.activeTarget = null;
			}
		} else if (kind == 41) {
			if (flags == 393216 && state == 1004 && Unit.hoverOwner == this)
				Unit.hoverOwner = null;
		}
		return true;
	}

	public final void applyTransition(int eventFlags, int eventState) {
		if (kind == 2) {
			if (flags == 131072 && state == 101) {
				if ((eventFlags == 131072 && eventState == 109) || hasActionBit(8)) {
					setSpeedY(Layout.sizeZ);
					setSpeedX(Unit.savedSpeed);
				}
				// savedSpeed is consumed on every exit from state 101, even when it was not
				// applied.
				Unit.savedSpeed = 0;
				return;
			}
			// While standing on a kind 27 blocker in state 1029, the unit is carried by the
			// blocker's scaled velocity.
			if (flags == 131072 && state == 105 && blocker != null && blocker.kind == 27 && blocker.state == 1029) {
				ActorBehavior.executeOpcode(this, 65536, 0, 0);
				posX += Game.mulFixed(blocker.velX, Game.timeScale);
				posY += Game.mulFixed(blocker.velY, Game.timeScale);
				return;
			}
		} else if (kind == 41 && state == 1051) {
			setSpeedX(attributes[7] << 8);
			setSpeedY(attributes[8] << 8);
		}
	}

	final void setFlagsA() {
		clearFlag(4096);
		addFlag(2048);
	}

	/**
	 * This sets the same 0x1000 bit in attributes[4] that clearUpdateFlag removes.
	 */
	final void setFlagsB() {
		clearFlag(2048);
		addFlag(4096);
		attributes[4] |= 0x1000;
	}

	/**
	 * Unit flag bits live in facing, not in flags.
	 */
	final boolean hasFlag(int flag) {
		if ((facing & flag) != 0) {
			return true;
		}

		return false;
	}

	final boolean hasActionBit(int bit) {
		if ((actionBits & bit) != 0) {
			return true;
		}

		return false;
	}

	final void addFlag(int flag) {
		facing |= flag;
	}

	final void addActionBit(int bit) {
		actionBits |= bit;
	}

	final void clearFlag(int flag) {
		facing &= ~flag;
	}

	final void clearActionBit(int bit) {
		actionBits &= ~bit;
	}

	final boolean isActive() {
		return hasFlag(1);
	}

	private static boolean isZero(int num) {
		if (num == 0) {
			return true;
		}

		return false;
	}

	final void setActive(boolean active) {
		if (active == hasFlag(1)) {
			return;
		}

		if (active) {
			facing |= 1;
		} else {
			facing &= ~1;
		}

	}

	public final void playAnimation(int code, int flags) {
		int i = -1;
		// Bit 2 plays the animation once; otherwise it loops. Bit 1 restarts an animation that is
		// already current. Bit 0x10 jumps to the last frame.
		if ((flags & 2) != 0) {
			i = 1;
		}
		if (((flags & 1) != 0) && (animation.animId == code)) {
			animation.start(-1, i);
		}
		animation.start(code, i);
		if ((flags & 0x10) != 0) {
			animation.start(animation.frameCount() - 1);
		}
	}

	public final boolean isAnimationDone() {
		if ((animation == null) || (animation.isDone())) {
			return true;
		}

		return false;
	}

	final void setSpeedX(int spd) {
		if (velX != spd) {
			velX = spd;
		}
		// Kinds 1 and 2 riding a kind 29 blocker get its velocity added, except in states 100 and
		// 101.
		if (((kind == 1) || (kind == 2)) && (state != 100) && (state != 101) && (blocker != null) && (blocker.kind == 29)) {
			velX += blocker.velX;
		}
	}

	final void setSpeedY(int spd) {
		if (velY != spd) {
			velY = spd;
		}
		if (((kind == 1) || (kind == 2)) && (state != 100) && (state != 101) && (blocker != null) && (blocker.kind == 29)) {
			velY += blocker.velY;
		}
	}

	/**
	 * The result is clamped to -lim..lim. For example, base 5, step 3, lim 6 moving up gives 8,
	 * clamped to 6.
	 */
	private static int stepValueClamped(int base, int step, int lim, boolean dir) {
		if (dir) {
			if ((base -= step) < -lim) {
				base = -lim;
			}
		} else if ((base += step) > lim) {
			base = lim;
		}
		return base;
	}

	/**
	 * This steps toward zero and stops there instead of crossing it.
	 */
	private static int stepValueToZero(int base, int step, boolean dir) {
		if (dir) {
			if ((base += step) > 0) {
				base = 0;
			}
		} else if ((base -= step) < 0) {
			base = 0;
		}
		return base;
	}

	private static int stepValueDownClamped(int base, int step, int lim, boolean dir) {
		if (dir) {
			if ((base -= step) < -lim) {
				base = -lim;
			}
		} else if ((base += step) > lim) {
			base = lim;
		}
		return base;
	}

	private static int stepValueUpToZero(int base, int step, boolean dir) {
		if (dir) {
			if ((base += step) > 0) {
				base = 0;
			}
		} else if ((base -= step) < 0) {
			base = 0;
		}
		return base;
	}

	private void updateSpeed() {
		// Modes 5 and 6 are 1:1 slopes and modes 11 to 14 are half slopes; vertical speed on a
		// slope is never negative. In mode 6, velX -256 gives velY 256, while in mode 5 it gives
		// -256, clamped to 0.
		if (Unit.tileBottom == 5) {
			setSpeedX(velX);
			setSpeedY(velX);
			if (velY < 0) {
				velY = 0;
			}
		} else if (Unit.tileBottom == 6) {
			setSpeedX(velX);
			setSpeedY(-velX);
			if (velY < 0) {
				velY = 0;
			}
		} else if ((Unit.tileBottom == 11) || (Unit.tileBottom == 12)) {
			setSpeedX(velX);
			setSpeedY(velX >> 1);
			if (velY < 0) {
				velY = 0;
			}
		} else if ((Unit.tileBottom == 14) || (Unit.tileBottom == 13)) {
			setSpeedX(velX);
			setSpeedY(-(velX >> 1));
			if (velY < 0) {
				velY = 0;
			}
		} else {
			setSpeedX(velX);
			setSpeedY(0);
		}
	}

    // A game unit: the per-kind behaviour update and the state fields it reads and writes.

  public static int stageIndex;
  public int health;
  public int maxHealth;
  public int score;
  private static boolean hintShown;
  private static boolean debugDraw;
  public static long lastTick;
  private static boolean bossDefeated;
  public static boolean soundOn;
  private static boolean introDone;
  static int scrollX;
  static int scrollY;
  static int levelIndex;
  static boolean scrolling;
  private Unit nextPlatform;
  private Unit prevPlatform;
  private static Unit platformListHead;
  public static int credits;
  public static int totalCoins;
  private static Unit activeRope;
  private static boolean ropeGrabbed;
  private static int[] spawnTable = pickupAnims;
  public int activeState = 1;
  public static short[] collectedIds;

  private int updateBehavior() {
    // Units with flag 32768 skip the whole update.
    if (hasFlag(32768)) {
      return -99;
    }
    // Kinds 1 and 2 take the enemy update at the end. Every path returns -99.
    if (kind != 1 && kind != 2) {
      if (kind == 6) {
        update();
      }
      else if (kind == 8) {
        if (state == 1004 || state == 1009) {
          if (player.state == 48 && player.target != null) {
            // While the player (state 48) carries a target, that target's touch moves this unit
            // from 1009 to 1010, or from 1004 to 1007.
            if (intersects(bounds, player.target.bounds)) {
              Game.playSound(19);
              ActorBehavior.executeOpcode(this, 0, state == 1009 ? 1010 : 1007, 0);
            }
          }
          else if (bounds[1] < player.bounds[3]) {
            tryAttack(player);
          }
          // The player is pushed only when its vertical distance is within three quarters of this
          // unit's height, taken in whole quarters. A height of 40 allows 30.
          if (!player.hasActionBit(128) && Math.abs(player.tileY - tileY) <= ((bounds[3] - bounds[1]) >> 2) * 3) {
            pushSprite(player);
          }
          resolveCollision(player);
        }
      }
      else if (kind == 3) {
        if (attributes[8] != 0) {
          if (attributes[8] == 1) {
            Unit other = getById(attributes[11], false);
            boolean ride = false;
            if (other != null && other.isTypeOne()) {
              ride = true;
            }
            if (other == null) {
              other = player;
            }
            if (intersects(bounds, other.bounds)) {
              if (ride && other == player) {
                // Bit 1073741824 marks the player as riding. It is set only when the linked unit
                // passed isTypeOne, and it is cleared when the overlap ends.
                other.addActionBit(1073741824);
              }
              // Flag 128 is an inside latch: it is set on the first overlapping frame and cleared
              // on the first frame without overlap. This makes enter and leave actions run once.
              if (!hasFlag(128)) {
                addFlag(128);
              }
              // attributes[12] is a side mask: 1 left, 4 right, 2 top, 8 bottom. The other unit is
              // pushed back only when it crossed that edge during this frame (previous position
              // outside, current inside). A unit that starts inside is never shoved.
              if ((attributes[12] & 1) != 0 && Game.fromFixed(other.posX) < bounds[0] && Game.fromFixed(other.prevWorldX) >= bounds[0]) {
                other.posX = (bounds[0] << 8);
              }
              if ((attributes[12] & 4) != 0 && Game.fromFixed(other.posX) > bounds[2] && Game.fromFixed(other.prevWorldX) <= bounds[2]) {
                other.posX = (bounds[2] << 8);
              }
              if ((attributes[12] & 2) != 0) {
                int[] hb = isSpecialMode() ? other.hitBox : other.bounds;
                // The other unit's top edge is its position minus its box height (hb[1] - hb[3] is
                // negative). It is clamped so that the top edge rests on bounds[1].
                if (Game.fromFixed(other.posY) + hb[1] - hb[3] < bounds[1] && Game.fromFixed(other.prevWorldY) + hb[1] - hb[3] >= bounds[1]) {
                  other.posY = ((bounds[1] - (hb[1] - hb[3])) << 8);
                }
              }
              if ((attributes[12] & 8) != 0 && Game.fromFixed(other.posY) > bounds[3] && Game.fromFixed(other.prevWorldY) <= bounds[3]) {
                other.posY = (bounds[3] << 8);
              }
            }
            else if (hasFlag(128)) {
              clearFlag(128);
              if (other.hasActionBit(1073741824)) {
                other.clearActionBit(1073741824);
              }
            }
          }
          else if (attributes[8] == 2 || attributes[8] == 3) {
            if (intersects(bounds, currentSprite.bounds)) {
              if (!hasFlag(128)) {
                activeUnit = this;
                addFlag(128);
                if (player.hasActionBit(16384)) {
                  addFlag(16777216);
                }
              }
            }
            else if (hasFlag(128)) {
              if (activeUnit == this) {
                activeUnit = playerActor;
              }
              clearFlag(128);
            }
          }
        }
        // An id of -1 means no link. The unit destroys itself once every linked id it has can no
        // longer be found, and hands activeUnit back to playerActor first.
        if ((attributes[8] == 3 || attributes[8] == 1) && (attributes[13] != -1 || attributes[14] != -1)) {
          boolean c1 = true;
          boolean c2 = true;
          if (attributes[13] != -1) {
            c1 = false;
            if (getById(attributes[13], false) == null) c1 = true;
          }
          if (attributes[14] != -1) {
            c2 = false;
            if (getById(attributes[14], false) == null) c2 = true;
          }
          if (c1 && c2) {
            activeUnit = playerActor;
            destroy(true);
          }
        }
      }
      else if (kind == 4) {
        boolean fire = false;
        short mode = attributes[8];
        short action = attributes[9];
        if (mode == 0) {
          if (action == 5) {
            fire = intersects(bounds, player.bounds);
          }
          else {
            Unit other;
            // With no unit for attributes[11], this trigger does nothing this frame rather than
            // fire.
            if ((other = getById(attributes[11], false)) == null) {
              return -99;
            }
            fire = intersects(bounds, other.bounds);
          }
          if (!isSpecialMode() && fire && action == 5) {
            player.addActionBit(2);
          }
        }
        else if (mode == 1) {
          if (getById(attributes[11], false) == null) {
            fire = true;
          }
        }
        else if (mode == 3) {
          // fire is assigned only when the player holds bit 16. That bit is set when a kind 10
          // pickup reaches its HUD target, and a successful overlap consumes it.
          if (player.hasActionBit(16) && (fire = intersects(bounds, player.bounds))) {
            player.clearActionBit(16);
          }
        }
        else if (mode == 2) {
          // Modes 2 and 4 never set fire. They only mirror overlap into player bits, so these
          // triggers are never destroyed here.
          if (intersects(player.bounds, bounds)) {
            player.addActionBit(64);
          }
          else {
            player.clearActionBit(64);
          }
        }
        else if (mode == 4) {
          if (intersects(player.bounds, bounds)) {
            if (!hasFlag(128)) {
              addFlag(128);
              player.addActionBit(4);
            }
          }
          else if (hasFlag(128)) {
            clearFlag(128);
            player.clearActionBit(4);
            ActorBehavior.releaseTarget(player);
          }
        }
        if (fire) {
          // Every firing trigger is destroyed below, so each one acts once. break handled skips
          // the rest of action 1 when its first linked unit is missing, but the destroy still
          // runs.
          handled: {
            if (action == 0) {
              short itemId = attributes[13];
              int slot = Game.indexOfItem(itemId);
              if (slot >= 0) {
                // A negative item state means the item has not started. Otherwise flag 2 is added
                // to the running item instead of starting it twice.
                if (Game.itemStates[slot] < 0) {
                  Game.startItem(slot);
                }
                else {
                  Game.itemFlags[slot] |= 2;
                }
              }
              else {
                Game.addItem(itemId);
              }
            }
            else if (action == 7) {
              if (credits > 0) {
                player.applyAction(4, 0, this);
                player.setActive(hasFlag(1));
              }
            }
            else if (action == 5) {
              player.target = getById(attributes[13], false);
              Game.hudMode = 3;
            }
            else if (action == 1) {
              if (attributes[13] != -1) {
                Unit other = getById(attributes[13], false);
                if (other != null) {
                  other.setFlagsB();
                }
                if (other == null) {
                  break handled;
                }
                other.activeState = 2;
                if (other.kind == 39) {
                  // A kind 39 unit keeps its X but is moved to the player's Y before its opcode
                  // runs. Its delay is reloaded from attributes[7].
                  ActorBehavior.setPosition(other, other.posX, player.posY);
                  other.delayMs = other.attributes[7];
                  if (other.attributes[8] == 2) {
                    ActorBehavior.executeOpcode(other, 0, 1005, 0);
                  }
                  else {
                    ActorBehavior.executeOpcode(other, 0, 1002, 0);
                  }
                }
              }
              if (attributes[14] != -1) {
                Unit other = getById(attributes[14], false);
                if (other != null) {
                  other.setFlagsB();
                }
                if (other != null) {
                  other.activeState = 2;
                }
              }
            }
            else if (action == 2) {
              Unit other;
              if (attributes[13] != -1 && (other = getById(attributes[13], false)) != null) {
                if (other.kind == 39) {
                  other.addActionBit(1);
                }
                else {
                  other.setFlagsA();
                }
              }
              Unit second;
              if (attributes[14] != -1 && (second = getById(attributes[14], false)) != null) {
                second.setFlagsA();
              }
            }
          }
          destroy(true);
        }
      }
      else if (kind == 15) {
        if (hasFlag(16384)) {
          if (animation.animId != 6 && animation.animId != 25) {
            if (state == 1000) {
              if (hasFlag(32)) {
                if (target.state == 1004 && !player.hasActionBit(65536)) {
                  posX = target.posX;
                  // The follower sits 15 pixels above the target's top while the target is in
                  // 1004. Flag 32 marks it as detached until the target returns to 1004.
                  posY = ((target.bounds[1] - 15) << 8);
                  clearFlag(32);
                }
              }
              else if (target.state != 1004 || player.hasActionBit(65536)) {
                addFlag(32);
              }
            }
            else if (hasActionBit(1)) {
              if (target.facing2 == 3) {
                // + binds before <<, so the whole sum is shifted into fixed point. The horizontal
                // offset side depends on whether the target's facing2 is 3.
                ActorBehavior.setPosition(this, target.posX - 7500, target.bounds[1] + distToPlayer + 40 << 8);
              }
              else {
                ActorBehavior.setPosition(this, target.posX + 7000, target.bounds[1] + distToPlayer + 40 << 8);
              }
            }
          }
          else {
            posX = player.posX;
            posY = (player.bounds[1] << 8);
            if (animation.animId == 25) {
              posY = player.posY;
            }
            // On timeout the static escort reference is cleared along with the unit.
            if (tickTimeout()) {
              destroy(true);
              escort = null;
            }
          }
        }
        else if (attributes[7] == 0) {
          if (intersects(bounds, player.bounds)) {
            clearFlag(32);
          }
          else {
            addFlag(32);
          }
          if (attributes[12] != -1 && getById(attributes[12], false) == null) {
            destroy(true);
          }
        }
        else if (attributes[7] == 1 && intersects(bounds, player.bounds)) {
          destroy(true);
        }
      }
      else if (kind == 16) {
        if (state == 1000) {
          // + binds before >> and <<, so this is the player's vertical centre in fixed point:
          // bounds 100 and 140 give 120 << 8 = 30720. 11520 is 45 pixels at 256 per pixel.
          if (approxDistance(posX - player.posX, posY - (player.bounds[1] + player.bounds[3] >> 1 << 8)) < 11520) {
            ActorBehavior.executeOpcode(this, 0, 1004, 0);
          }
        }
        else if (state == 1004) {
          if (Game.stopped) {
            destroy(false);
          }
          else {
            int dx = player.posX - posX;
            int dy = (player.bounds[1] + player.bounds[3] >> 1 << 8) - posY;
            int dist = approxDistance(dx, dy);
            // Direction to the player, normalised by the approximate distance and scaled to
            // coinSpeed, so the homing speed does not depend on how far away the coin is.
            velX = Game.divFixed(Game.mulFixed(Layout.coinSpeed, dx), dist);
            velY = Game.divFixed(Game.mulFixed(Layout.coinSpeed, dy), dist);
            if (intersects(bounds, player.bounds)) {
              ActorBehavior.executeOpcode(this, 0, 1001, 0);
            }
          }
        }
        else if (state == 1001) {
          coins++;
          totalCoins++;
          // Every 100 coins the counter wraps to 0 and raises alertLevel, which stops at 99.
          if (coins >= 100) {
            coins = 0;
            if (++alertLevel > 99) {
              alertLevel = 99;
            }
          }
          destroy(true);
        }
        else if (state == 1003) {
          int dx2 = player.posX - posX;
          int dy2 = (player.bounds[1] + player.bounds[3] >> 1 << 8) - posY;
          int dist2 = approxDistance(dx2, dy2);
          velX = Game.divFixed(Game.mulFixed(Layout.coinSpeed, dx2), dist2);
          velY = Game.divFixed(Game.mulFixed(Layout.coinSpeed, dy2), dist2);
          if (dist2 < Game.mulFixed(Layout.coinSpeed, Game.timeScale)) {
            stop();
            ActorBehavior.executeOpcode(this, 0, 1001, 0);
            // Records this coin's group at slot cycle and advances cycle.
            freeIds[cycle++] = (short) groupId;
          }
          else {
            velX = Game.divFixed(Game.mulFixed(Layout.coinSpeed, dx2), dist2);
            velY = Game.divFixed(Game.mulFixed(Layout.coinSpeed, dy2), dist2);
          }
        }
        else if (state == 1002) {
          velY += Layout.gravity;
          if (velY > Layout.maxFallSpeed) {
            velY = Layout.maxFallSpeed;
          }
          if (velY >= 0) {
            if (posY > counters[2]) {
              // The coin lands when it drops below counters[2]. A fall faster than three gravity
              // steps bounces back at half vertical and half horizontal speed and counts a bounce
              // in counters[1]. A slower one settles on the floor.
              if (velY > Layout.gravity * 3) {
                velY = -velY / 2;
                velX /= 2;
                counters[1]++;
              }
              else {
                velY = 0;
                velX = 0;
                posY = counters[2];
                ActorBehavior.executeOpcode(this, 0, 1000, 0);
                if (isSpecialMode()) {
                  addFlag(4);
                }
              }
            }
            // Homing toward the player starts only after at least two bounces and within 45
            // pixels.
            if (counters[1] >= 2 && approxDistance(posX - player.posX, posY - (player.bounds[1] + player.bounds[3] >> 1 << 8)) < 11520) {
              ActorBehavior.executeOpcode(this, 0, 1004, 0);
            }
          }
        }
      }
      else if (kind == 18) {
        // Action bit 4 parks the spawner. It is set below when a limited run finishes on a spawner
        // that has bit 2.
        if (!hasActionBit(4)) {
          if (state == 0) {
            // In state 0, delayMs counts down as an initial delay. Once it goes negative it is
            // reloaded from attributes[12] and the spawner starts.
            delayMs -= Game.frameMillis;
            if (delayMs < 0L) {
              delayMs = attributes[12];
              state = 1;
            }
          }
          else if (state == 1) {
            // A spawned unit with flag 8192 no longer counts as the live target, which frees the
            // spawner for the next spawn.
            if (target != null && target.hasFlag(8192)) {
              target = null;
            }
            // Flag 16777216 means the limit in attributes[13] was reached (-1 means no limit).
            // Once the last tracked spawn is gone, the spawner either resets its count and parks
            // (bit 2) or destroys itself.
            if (hasFlag(16777216) && target == null) {
              if (hasActionBit(2)) {
                addActionBit(4);
                clearFlag(16777216);
                counters[0] = 0;
              }
              else {
                destroy(true);
              }
            }
            else {
              boolean show = false;
              // Mode 0 spawns on the timer whether or not a spawn is alive. Mode 2 runs the timer
              // only while no target is alive and resets it otherwise. Any other mode spawns at
              // once whenever no target is alive.
              if (attributes[11] == 0) {
                delayMs += Game.frameMillis;
                if (delayMs > attributes[12]) {
                  show = true;
                  delayMs = 0L;
                  counters[0]++;
                  if (counters[0] >= attributes[13] && attributes[13] != -1) {
                    addFlag(16777216);
                  }
                }
              }
              else if (attributes[11] == 2) {
                if (target == null) {
                  delayMs += Game.frameMillis;
                  if (delayMs > attributes[12]) {
                    show = true;
                    delayMs = 0L;
                    counters[0]++;
                    if (counters[0] >= attributes[13] && attributes[13] != -1) {
                      addFlag(16777216);
                    }
                  }
                }
                else {
                  delayMs = 0L;
                }
              }
              else if (target == null) {
                show = true;
                counters[0]++;
                if (counters[0] >= attributes[13] && attributes[13] != -1) {
                  addFlag(16777216);
                }
              }
              if (show) {
                if (attributes[10] == 1) {
                  // Spawns the random count at the right edge of the view, stacked 15 pixels apart
                  // from the player's top. If the count is zero, nothing is spawned. The x stays
                  // inside the margin at which a kind-21 shot bursts (width - 5).
                  int count = Game.randomBetween(0, 5);
                  int rx = baseX + Layout.width - 5;
                  int ry = player.bounds[1];
                  for (int i = 0; i < count; i++) {
                    Unit spawned = spawn(21, 74, rx, ry + i * 15, 0, 10);
                    spawned.setActive(true);
                    ActorBehavior.executeOpcode(spawned, 0, 1000, 0);
                  }
                }
                else if (attributes[10] == 6) {
                  Unit spawned = spawn(50, 114, tileX, tileY, 0, 17);
                  spawned.playAnimation(114, 0);
                  spawned.addFlag(256);
                  ActorBehavior.setScript(spawned, getRow(38), 1);
                  target = spawned;
                }
                else if (attributes[10] == 0) {
                  Unit spawned = spawn(6, 0, tileX, tileY, 0, 17);
                  // The walker patrols 100 pixels either side of the spawn point and starts facing
                  // by whether it spawned right of the player.
                  spawned.attributes[7] = (short) (tileX - 100);
                  spawned.attributes[8] = (short) (tileX + 100);
                  spawned.attributes[9] = 2000;
                  spawned.attributes[10] = 2000;
                  spawned.setActive(spawned.posX > player.posX);
                  spawned.addActionBit(512);
                  spawned.counters[2] = Layout.width;
                  target = spawned;
                  spawned.attributes[11] = attributes[21];
                }
                else if (attributes[10] == 2) {
                  Unit spawned = spawn(29, 0, tileX, tileY, 0, 9);
                  ActorBehavior.setScript(spawned, getRow(21), 0);
                  spawned.setSpeedX(attributes[14] << 8);
                  spawned.setSpeedY(attributes[15] << 8);
                  spawned.addFlag(256);
                }
                else if (attributes[10] == 3) {
                  Unit spawned = spawn(41, 45, tileX, tileY, 0, 13);
                  spawned.animCode = 101;
                  spawned.facing2 = hasActionBit(1) ? 4 : 0;
                  spawned.addFlag(256);
                  spawned.attributes[7] = attributes[14];
                  spawned.attributes[8] = attributes[15];
                  spawned.attributes[10] = 7;
                  spawned.playAnimation(45, 0);
                  ActorBehavior.setScript(spawned, getRow(31), 1);
                  if (!hasActionBit(2)) {
                    target = spawned;
                  }
                }
                else if (attributes[10] == 4) {
                  Unit spawned = spawn(27, attributes[17], tileX, tileY, 0, 17);
                  spawned.addFlag(256);
                  spawned.addActionBit(4096);
                  ActorBehavior.setScript(spawned, getRow(19), 1);
                  spawned.attributes[10] = attributes[20];
                }
                else if (attributes[10] == 5) {
                  Unit spawned = spawn(41, 65, tileX, tileY, 0, 17);
                  spawned.playAnimation(65, 0);
                  spawned.addFlag(256);
                  spawned.addActionBit(4096);
                  ActorBehavior.setScript(spawned, getRow(31), 1);
                  spawned.attributes[13] = attributes[20];
                  spawned.playAnimation(attributes[17], 0);
                  spawned.attributes[10] = 9;
                }
              }
            }
          }
          else {
            clearFlag(128);
          }
        }
      }
      else if (kind == 21) {
        if (state == 1000 || state == 1001) {
          if (intersects(attackBounds, player.bounds)) {
            if (!player.hasActionBit(128) && !player.hasActionBit(256)) {
              player.applyAction(1, 0, this);
            }
            ActorBehavior.executeFlagged(this, -1, 0);
          }
          else if (player.target != null && intersects(attackBounds, player.target.bounds)) {
            ActorBehavior.executeFlagged(this, -1, 0);
          }
          else {
            if (isSpecialMode() && flags == 393216) {
              // Tiles are 18 pixels wide, so tileX 40 falls in tile column 2.
              if (TileCollision.getTileAt(tileX / 18, tileY / 18) == 2) {
                ActorBehavior.executeFlagged(this, -1, 0);
              }
            }
            else if (TileCollision.getTileAt(tileX / 18, tileY / 18) >= 1 && TileCollision.getTileAt(tileX / 18, tileY / 18) != 8
                && TileCollision.getTileAt(tileX / 18, tileY / 18) != 4 || tileX > baseX + Layout.width - 5 || tileX < baseX) {
              ActorBehavior.executeFlagged(this, -1, 0);
            }
            if (state == 1001 && attributes[9] == 1) {
              setSpeedY(velY + Layout.projectileGravity);
            }
          }
        }
      }
      else if (kind == 23) {
        if (animation.isDone()) {
          remove();
        }
      }
      else if (kind == 10) {
        if (state == 1000) {
          if (intersects(bounds, player.bounds)) {
            if (animation.animId == 11) {
              ActorBehavior.executeOpcode(this, 0, 1004, 0);
            }
            else if (animation.animId == 10) {
              ActorBehavior.executeOpcode(this, 0, 1003, 0);
            }
            else if (animation.animId == 1) {
              ActorBehavior.executeOpcode(this, 0, 1002, 0);
            }
            else {
              ActorBehavior.executeOpcode(this, 0, 1001, 0);
            }
          }
        }
        else {
          if (state == 1002) {
            // Flies toward the HUD target. Once within one scaled step of it, the player gets bit
            // 16 and the unit is removed.
            int dx4 = (baseX + Layout.hudTargetX << 8) - posX;
            int dy4 = (baseX2 + 75 << 8) - posY;
            int dist4;
            if ((dist4 = approxDistance(dx4, dy4)) >= adjustByScale(Layout.hudFlySpeed)) {
              velX = Game.divFixed(Game.mulFixed(Layout.hudFlySpeed, dx4), dist4);
              velY = Game.divFixed(Game.mulFixed(Layout.hudFlySpeed, dy4), dist4);
              return -99;
            }
            player.addActionBit(16);
          }
          else {
            if (state == 1007) {
              if (Game.compatMode) {
                cooldown = -1700;
              }
              return -99;
            }
            if (state != 1001 && state != 1008) {
              return -99;
            }
            if (counters[3] != 5) {
              setSpeedY(Layout.riseSpeed);
            }
            setSpeedY(Layout.riseSpeed);
            idleTicks++;
            // With counters[3] == 5, each timeout spawns a homing coin, at most 10 in total, with
            // a 50 ms gap.
            if (counters[3] == 5 && tickTimeout() && counters[2] < 10) {
              delayMs = 50L;
              ActorBehavior.executeOpcode(spawn(16, spawnTable[4], tileX, bounds[1], 0, 0), 0, 1003, 0);
              counters[2]++;
            }
            // Removal waits until more than 10 frames have passed. A counters[3] == 5 pickup also
            // waits until all 10 coins are out.
            if (idleTicks <= 10) {
              return -99;
            }
            // State 1008 returns the unit to its spawn point in attributes[2] and attributes[3]
            // and goes to 1009 instead of being removed.
            if (state == 1008) {
              posX = (attributes[2] << 8);
              posY = (attributes[3] << 8);
              ActorBehavior.executeOpcode(this, 0, 1009, 0);
              return -99;
            }
            if (counters[3] == 5 && counters[2] < 10) {
              return -99;
            }
          }
          remove();
        }
      }
      else if (kind == 26) {
        if (isSpecialMode()) {
          flags = 393216;
          TileCollision.applyGravity(this);
          // In special mode, states 1000, 1001, 1003, 1007, 1008 and 1032 walk. 1031 falls, and
          // 1005 waits for its timeout to switch to 1032.
          if (state != 1000 && state != 1001 && state != 1003 && state != 1007 && state != 1008 && state != 1032) {
            if (state == 1031) {
              updateFalling();
            }
            else if (state == 1005 && tickTimeout()) {
              ActorBehavior.executeOpcode(this, 0, 1032, 0);
            }
          }
          else {
            update();
          }
          if (state == 1000 || state == 1001 || state == 1005) {
            tryAttack(player);
          }
          if (state != 1007 && state != 1008) {
            pushSprite(player);
          }
          if (state == 1002 || state == 1006) {
            applySteer(Layout.walkSpeed, facing2);
            updateFalling();
          }
        }
        else if (state == 1011 || state == 1008) {
          int[] bx = new int[4];
          // Extends the player's box down by half of this frame's fall in pixels, so a fast fall
          // still lands on the top instead of passing through between frames.
          int dy5 = Game.fromFixed(adjustByScale(player.velY)) >> 1;
          bx[0] = player.bounds[0];
          bx[1] = player.bounds[1] + dy5;
          bx[2] = player.bounds[2];
          bx[3] = player.bounds[3] + dy5;
          // A stomp counts only while the player is falling (velY > 0) with its centre X strictly
          // between the left and right edges.
          if (intersects(bounds, bx) && player.velY > 0 && player.tileX > bounds[0] && player.tileX < bounds[2]) {
            ActorBehavior.executeFlagged(this, -1, 0);
            // + binds before >>, so this is the horizontal centre (bounds[0] + bounds[2]) / 2. The
            // player is snapped to it, one pixel below the top edge.
            player.tileX = bounds[0] + bounds[2] >> 1;
            player.tileY = bounds[1] + 1;
            ActorBehavior.setPosition(player, player.tileX << 8, player.tileY << 8);
            ActorBehavior.executeOpcode(player, 131072, 109, 0);
            Game.playSound(11);
          }
        }
      }
      else if (kind == 0) {
        if (attributes[13] == 1) {
          int[] area = new int[4];
          // The watched area is offset from this unit's position by attributes[9] and
          // attributes[10] and sized by attributes[11] and attributes[12].
          area[0] = attributes[9] + tileX;
          area[1] = attributes[10] + tileY;
          area[2] = area[0] + attributes[11];
          area[3] = area[1] + attributes[12];
          if (intersects(area, player.bounds)) {
            if (!hasFlag(128)) {
              addFlag(128);
              playAnimation(attributes[14], 2);
            }
          }
          else {
            clearFlag(128);
          }
          if (isAnimationDone() && animation.animId == attributes[14]) {
            playAnimation(attributes[6], 0);
          }
        }
        else if (attributes[13] == 2) {
          tryCapture(player);
          // Only the first overlapping kind 6 unit with flag 4096 is switched to 1027 per frame.
          // Units already in 1027 are skipped so the opcode does not restart.
          for (Unit other = actorListHead; other != null; other = other.nextInList) {
            if (other.hasFlag(4096) && other.kind == 6 && other.state != 1027 && intersects(other.bounds, bounds)) {
              ActorBehavior.executeOpcode(other, 0, 1027, 0);
              return -99;
            }
          }
          return -99;
        }
      }
      else if (kind == 27) {
        // Every case but 1001, 1004 and 1006 returns here. Only those three reach the shared
        // timeout check after the switch.
        switch (state) {
        case 1000:
        case 1003:
          if ((actionBits & 2) == 0) {
            ObjectInteraction.tryEnterVehicle(this, 1);
            return -99;
          }
          if (tickTimeout()) {
            delayMs = 1000L;
            ActorBehavior.executeFlagged(this, -1, 0);
          }
          return -99;
        case 1001:
        case 1004:
          ObjectInteraction.tryEnterVehicle(this, 0);
          break;
        case 1002:
          if (isAnimationDone()) {
            if (player.blocker == this) {
              player.blocker = null;
            }
            remove();
          }
          return -99;
        case 1006:
          break;
        case 1016:
        case 1017:
        case 1018:
        case 1019:
        case 1021:
          if (attributes[11] >= 0) {
            updateTimedAction();
          }
          updateBounds();
          // tickTimeout is only evaluated when tryEnterVehicle returns true. attributes[11] == -1
          // marks a timed action that has not started; setting it to 0 lets updateTimedAction run
          // from the next frame.
          if (ObjectInteraction.tryEnterVehicle(this, 0) && tickTimeout() && attributes[11] == -1) {
            attributes[11] = 0;
          }
          if (hasActionBit(4096) && attributes[10] <= 0) {
            ActorBehavior.executeOpcode(this, 0, 1028, 0);
          }
          if (state == 1021 && player.blocker != this && player.tileY > bounds[1]) {
            pushSprite(player);
          }
          return -99;
        case 1020: {
          if (attributes[11] == 0) {
            ActorBehavior.executeOpcode(this, 0, 1021, 0);
          }
          else if (ObjectInteraction.tryEnterVehicle(this, 0) && attributes[11] == -1) {
            attributes[11] = 0;
            ActorBehavior.executeOpcode(this, 0, 1021, 0);
          }
          Unit linked = getById(attributes[17], false);
          if (linked != null && linked.state == 1005) {
            attributes[11] = 0;
          }
          return -99;
        }
        case 1022:
        case 1026:
          ObjectInteraction.tryEnterVehicle(this, 0);
          if (tickTimeout()) {
            ActorBehavior.executeFlagged(this, -1, 0);
          }
          // falls through to the blocker release below
        case 1023:
        case 1024:
        case 1025:
          // The blocker reference is dropped only once the player no longer overlaps. The player
          // must also have moved below this unit's position, left its horizontal span, or have
          // flags other than 65536.
          if (player.blocker != null && player.blocker == this && !intersects(player.bounds, bounds)
              && (player.tileY >= tileY || player.tileX < bounds[0] || player.tileX > bounds[2] || player.flags != 65536)) {
            player.blocker = null;
          }
          return -99;
        case 1027: {
          // counters[9] holds the swing angle in degrees and is scaled to lookup-table units by
          // angleUnits / 360. The lookup values carry 8 fraction bits, hence the >> 8 after
          // multiplying by the radius in attributes[15]. The pivot is (counters[6], counters[7]).
          int cosV = Game.cosLookup(counters[9] * Game.angleUnits / 360);
          int angle = counters[9] * Game.angleUnits / 360;
          int sinV = Game.cosLookup(Game.baseAngle - angle);
          tileX = counters[6] + (attributes[15] * cosV >> 8);
          tileY = counters[7] - (attributes[15] * sinV >> 8);
          // The speed is set to 16 times this frame's displacement only for the tryEnterVehicle
          // call below, so a rider can take on the platform's motion. It is zeroed again before
          // returning, so the platform never moves by velocity.
          setSpeedX(16 * ((tileX << 8) - posX));
          setSpeedY(16 * ((tileY << 8) - posY));
          posX = (tileX << 8);
          posY = (tileY << 8);
          if (tickTimeout()) {
            if (counters[8] == 0) {
              counters[9] -= 5;
              // The angle swings around -90 by attributes[14] degrees, 5 degrees per tick every 30
              // ms. With attributes[14] = 30 it falls to below -120, is clamped to -120 and turns
              // back. It then rises until above -60, is clamped to -60 and turns again.
              if (Math.abs(counters[9] + 90) > attributes[14]) {
                counters[9] = -attributes[14] - 90;
                counters[8] = 1;
              }
            }
            else if (counters[8] == 1) {
              counters[9] += 5;
              if (90 - Math.abs(counters[9]) > attributes[14]) {
                counters[9] = attributes[14] - 90;
                counters[8] = 0;
              }
            }
            delayMs = 30L;
          }
          ObjectInteraction.tryEnterVehicle(this, 0);
          setSpeedX(0);
          setSpeedY(0);
          return -99;
        }
        case 1028:
          if (isAnimationDone() && player.blocker == this) {
            player.blocker = null;
          }
          return -99;
        case 1029:
          ObjectInteraction.tryEnterVehicle(this, 0);
          return -99;
        case 1030: {
          Unit linked = getById(attributes[17], false);
          if (linked != null && linked.state == 1005) {
            ActorBehavior.executeOpcode(this, 0, 1031, 0);
          }
          return -99;
        }
        case 1031:
        case 1032:
        case 1033:
          ObjectInteraction.tryEnterVehicle(this, 0);
          return -99;
        default:
          return -99;
        }
        if (tickTimeout()) {
          ActorBehavior.executeFlagged(this, -1, 0);
        }
      }
      else if (kind == 30) {
        if (attributes[7] != 2 && attributes[7] != 3) {
          followTarget();
        }
        else if (attributes[6] != -1) {
          if (target == null) {
            target = getById(attributes[6], false);
          }
          if (target != null) {
            // the rope runs from this unit to its target
            int[] line = new int[4];
            line[0] = tileX;
            line[1] = tileY;
            line[2] = target.tileX;
            line[3] = target.tileY;
            // The rope is a segment from this unit to its target. It is grabbed only when the tile
            // just under the player's feet has a value of 1 or less.
            if (!isOutOfHealth() && touchesEdge(line, player.bounds) && TileCollision.getTileAt(player.tileX / 18, (player.bounds[3] + 1) / 18) <= 1) {
              if (player.flags == 131072 && (player.isFacing(this) && player.velX != 0 || player.velX == 0) && player.bounds[1] > line[1]) {
                player.stop();
                player.posX = posX;
                if (attributes[7] == 2) {
                  ActorBehavior.executeOpcode(player, 196608, 27, 0);
                }
                else {
                  ActorBehavior.executeOpcode(player, 196608, 32, 0);
                }
                activeRope = this;
              }
              else if (player.state == 34) {
                if (player.bounds[1] <= line[1]) {
                  player.stop();
                  // Climbing off the top puts the player's feet one body height below the rope's
                  // upper end.
                  player.tileY = tileY + (player.bounds[3] - player.bounds[1]);
                  player.posY = player.tileY << 8;
                  ActorBehavior.executeOpcode(player, 196608, 36, 0);
                }
              }
              else if (player.bounds[1] < line[1] && canGrab() && player.flags == 65536) {
                ActorBehavior.executeOpcode(player, 196608, 37, 0);
                // Places the player one pixel beside the rope on the side it came from and faces
                // it toward the rope.
                if (player.tileX > tileX) {
                  player.tileX = tileX + 1;
                }
                else {
                  player.tileX = tileX - 1;
                }
                activeRope = this;
                player.posX = player.tileX << 8;
                player.setActive(player.tileX > tileX);
              }
            }
            else if (activeRope == this) {
              ActorBehavior.executeOpcode(player, 131072, 103, 0);
              activeRope = null;
              if (attributes[7] == 2) {
                setFlagsA();
              }
            }
          }
        }
      }
      else if (kind == 29) {
        processAi();
      }
      else if (kind == 31) {
        // This unit updates only when flag 4 matches the current mode.
        if (hasFlag(4) == isSpecialMode()) {
          if (state == 1001) {
            if (!player.hasActionBit(128) && player.tileY >= bounds[1] + bounds[3] >> 1) {
              pushSprite(player);
            }
            resolveCollision(player);
            tryCapture(player);
            if (!player.hasActionBit(128) || !tryAttack(player)) {
              for (Unit platform = platformListHead; platform != null; platform = platform.nextPlatform) {}
            }
          }
          else if (state == 1002 && isAnimationDone()) {
            destroy(true);
          }
        }
      }
      else if (kind == 24) {
        if (state == 1000) {
          pushSprite(player);
        }
      }
      else if (kind == 35) {
        handleTransport();
      }
      else if (kind == 38) {
        ObjectInteraction.handleEvent(this);
      }
      else if (kind == 39) {
        updateCharge();
      }
      else if (kind == 40) {
        if (state != 1003) {
          TileCollision.adjustPosition(this, true);
        }
        if (state == 1003) {
          if (intersects(bounds, player.bounds)) {
            ActorBehavior.executeOpcode(this, 0, 1002, 0);
          }
        }
        else if (state == 1000 && collides(this, player)) {
          ActorBehavior.executeOpcode(this, 0, 1001, 0);
        }
      }
      else if (kind == 91) {
        updateMinion();
      }
      else if (kind == 41) {
        if (attributes[10] == 7) {
          updateTrap();
        }
        else if (attributes[10] == 11) {
          ActorBehavior.updateTargeting(this);
        }
        else {
          processState();
        }
      }
      else if (kind == 42) {
        updateTimeout();
      }
      else if (kind == 47) {
        updateTrigger();
      }
      else if (kind == 48) {
        updateZone();
      }
      else if (kind == 54) {
        updateSwitch();
      }
      else if (kind == 50) {
        ObjectInteraction.checkSpecialTouch(this);
      }
      else if (kind == 51) {
        updateTimedAction();
        if (!player.hasActionBit(128)) {
          pushSprite(player);
        }
      }
      else if (kind == 49) {
        if (attributes[6] == 53) {
          // distToPlayer is used as this unit's rotation angle in degrees. Adding 360 keeps the %
          // result non-negative for steps down to -360, e.g. 10 + (-20) + 360 = 350 % 360 = 350.
          distToPlayer = (distToPlayer + attributes[7] + 360) % 360;
          int cosV = Game.cosLookup(distToPlayer * Game.angleUnits / 360);
          int angle = distToPlayer * Game.angleUnits / 360;
          int sinV = Game.cosLookup(Game.baseAngle - angle);
          // Packs cosine into the high 16 bits and sine into the low 16 bits. Masking keeps a
          // negative sine from spilling into the cosine half. For example, cos 256 and sin 0 give
          // 0x01000000.
          facing2 = (cosV & 0xffff) << 16 | sinV & 0xffff;
          int startX = this.tileX;
          int startY = this.tileY;
          // The reach is attributes[8] segments of 12 pixels plus a 28-pixel tip, along the
          // current angle. With attributes[8] = 3 and cos = 256, endX is tileX + 64.
          int endX = this.tileX + attributes[8] * (cosV * 12 >> 8) + (cosV * 28 >> 8);
          int endY = this.tileY + attributes[8] * (sinV * 12 >> 8) + (sinV * 28 >> 8);
          if (attackBounds == null) {
            attackBounds = new int[4];
          }
          // With flag 4 set, the whole segment's box is tested and then refined by the exact line
          // test below. Otherwise only an 18 by 18 box around the tip is tested.
          if (hasFlag(4)) {
            attackBounds[0] = startX < endX ? startX : endX;
            attackBounds[1] = startY < endY ? startY : endY;
            attackBounds[2] = startX > endX ? startX : endX;
            attackBounds[3] = startY > endY ? startY : endY;
          }
          else {
            attackBounds[0] = endX - 9;
            attackBounds[1] = endY - 9;
            attackBounds[2] = endX + 9;
            attackBounds[3] = endY + 9;
          }
          if (intersects(attackBounds, player.hitBox) && (!hasFlag(4) || Game.lineIntersectsRect(startX, startY, endX, endY, player.bounds[0], player.bounds[1],
              player.bounds[2] - player.bounds[0], player.bounds[3] - player.bounds[1]) != 0)) {
            tryCapture(player);
          }
        }
        else {
          int direction = animation.frame;
          // Directions 5 to 15 use code 150 and the rest use 80. The unit is repositioned only
          // when the code changes.
          int code = direction >= 5 && direction <= 15 ? 150 : 80;
          if (code != animCode) {
            animCode = code;
            reposition(this);
          }
          tryCapture(player);
        }
      }
      else if (kind == 52) {
        if (attributes[7] != 1) {
          if (counters[1] > 0) {
            velX = 0;
            velY = 0;
          }
          else if (counters[1] >= 0) {
            velX = 0;
            setSpeedY(0);
          }
        }
      }
      else if (kind == 55) {
        ObjectInteraction.postUpdate(this);
      }
      else if (kind == 57) {
        ActorBehavior.updateFollower(this);
      }
      else if (kind != 58) {
        if (kind == 61) {
          updateState();
        }
        else if (kind == 44 && isSpecialMode()) {
          collideWith(player);
        }
      }
    }
    else {
      updateEntity();
    }
    return -99;
  }

  public static int sharedCount;
  public int subState;
  public int variant;
  public int amount;
  public static int k;
  static Unit focusUnit;
  public static boolean readyFlag;
  static boolean activeFlag;
  static boolean modeFlag;
  public static byte[] rawBytes;
  private int accumX;
  private int accumY;
  short[] shortValues;
  public static short sharedShort;
  
  static int[] getRow(int rowIndex) {
    return Game.scriptRows[rowIndex];
  }
  
  /**
   * Besides the static flags this also clears the game's input state, so both must be reset
   * together.
   */
  public static void resetFlags() {
    upPressed = false;
    downPressed = false;
    upHeld = false;
    downHeld = false;
    zeroHeld = false;
    zeroPressed = false;
    upLeftPressed = false;
    upRightPressed = false;
    upLeftHeld = false;
    upRightHeld = false;
    leftHeld = false;
    rightHeld = false;
    leftPressed = false;
    rightPressed = false;
    firePressed = false;
    fireHeld = false;
    downLeftHeld = false;
    downRightHeld = false;
    downLeftPressed = false;
    downRightPressed = false;
    Game.resetInputs();
  }
  
  private boolean shouldTurnLeft()
  {
    if (!isFree()) {
      return false;
    }
    boolean facingLeft = hasFlag(1);
    return ((leftHeld) && (facingLeft)) || ((rightHeld) && (!facingLeft));
  }
  
  private boolean shouldTurnRight()
  {
    if (!isFree()) {
      return false;
    }
    boolean facingLeft = hasFlag(1);
    return ((leftHeld) && (!facingLeft)) || ((rightHeld) && (facingLeft));
  }
  
  private static boolean anyDownInput()
  {
    return (downPressed) || (downHeld) || (downLeftPressed) || (downLeftHeld) || (downRightPressed) || (downRightHeld);
  }
  
  /**
   * Any blocker rules this out. Otherwise one of the four boundary values must be exactly 10.
   */
  private boolean isNearTarget()
  {
    if (blocker != null) {
      return false;
    }
    return (tileLeft == 10) || (tileRight == 10) || (tileTop == 10) || (tileBottom == 10);
  }
  
  private void resetState()
  {
    ActorBehavior.setMode(this, 458752, 100);
    queueAction(57, facing2, 32);
    stop();
    idleTicks = 0;
  }
  
  private boolean updateMovement()
  {
    // Requested direction from the input flags, checked in priority order
    int k = -1;
    if (upRightPressed) {
      k = 5;
    } else if (upRightHeld) {
      k = 5;
    } else if (downRightPressed) {
      k = 7;
    } else if (downRightHeld) {
      k = 7;
    } else if (upLeftPressed) {
      k = 4;
    } else if (upLeftHeld) {
      k = 4;
    } else if (downLeftPressed) {
      k = 6;
    } else if (downLeftHeld) {
      k = 6;
    } else if (downPressed) {
      k = 1;
    } else if (downHeld) {
      k = 1;
    } else if (upPressed) {
      k = 0;
    } else if (upHeld) {
      k = 0;
    } else if (leftPressed) {
      k = 2;
    } else if (leftHeld) {
      k = 2;
    } else if (rightPressed) {
      k = 3;
    } else if (rightHeld) {
      k = 3;
    }
    boolean ridingKind29 = (player.blocker != null) && (player.blocker.kind == 29);
    // While the player's blocker is of kind 29, diagonal requests are dropped and treated as no
    // input.
    if ((ridingKind29) && ((k == 5) || (k == 4) || (k == 7) || (k == 6))) {
      k = -1;
    }
    boolean mayReset = (blocker == null) && (!player.hasActionBit(65536));
    // At a 9 boundary while already facing it, asking to move the same way resets the state
    // instead of moving.
    if ((mayReset) && (
      ((tileLeft == 9) && (facing2 == 2)) || ((tileRight == 9) && (facing2 == 3)) || ((tileTop == 9) && (facing2 == 0)) || ((tileBottom == 9) && (facing2 == 1)))) {
      if (facing2 == k)
      {
        resetState();
        return false;
      }
    }
    if (isActionAt(22))
    {
      // Halves toward zero each frame, e.g. 5 becomes 3 and -5 becomes -2. A speed of 1 stays at 1
      // until the animation ends and both speeds are zeroed.
      if (Math.abs(velX) > 0) {
        velX -= (velX >> 1);
      }
      if (Math.abs(velY) > 0) {
        velY -= (velY >> 1);
      }
      if (isAnimationDone())
      {
        queueAction(2, facing2, 0);
        velX = (this.velY = 0);
      }
      return false;
    }
    int m = 0;
    if (k == -1)
    {
      if (blocker == null) {
        // With no input, speed still heading into a 9 or 10 boundary turns the unit to face it and
        // brakes. Once both speeds reach zero it switches to action 22.
        if ((velX < 0) && ((tileLeft == 10) || (tileLeft == 9)))
        {
          facing2 = 2;
          m = 1;
        }
        else if ((velX > 0) && ((tileRight == 10) || (tileRight == 9)))
        {
          facing2 = 3;
          m = 1;
        }
        else if ((velY < 0) && ((tileTop == 10) || (tileTop == 9)))
        {
          facing2 = 0;
          m = 1;
        }
        else if ((velY > 0) && ((tileBottom == 10) || (tileBottom == 9)))
        {
          facing2 = 1;
          m = 1;
        }
      }
      if (m != 0)
      {
        if (!isActionAt(2))
        {
          queueAction(2, facing2, 2);
          addActionBit(1048576);
        }
        velX = stepValueUpToZero(velX, sizeO, hasFlag(1));
        velY = stepValueUpToZero(velY, sizeO, facing2 == 0);
        if ((velX == 0) && (velY == 0))
        {
          if (!isActionAt(22))
          {
            queueAction(22, facing2, 2);
            idleTicks = 0;
          }
          setTurnState(facing2, facing2);
        }
        return true;
      }
      stop();
      if (isTrapCode())
      {
        stop();
        return true;
      }
      // After more than 10 ticks the idle action 22 is queued only if neither 2 nor 22 is already
      // playing, so it is not restarted each frame.
      if ((idleTicks > 10) && (!hasActionBit(65536)))
      {
        if ((!isActionAt(2)) && (!isActionAt(22)))
        {
          queueAction(22, facing2, 2);
          idleTicks = 0;
        }
      }
      else
      {
        queueAction(2, facing2, 0);
        ActorBehavior.setMode(this, 393216, 0);
        setSpeedX(0);
        setSpeedY(0);
        setTurnState(facing2, facing2);
        idleTicks = 0;
      }
    }
    else
    {
      int i = 0;
      delayMs = 0L;
      idleTicks += 1;
      int j = facing2;
      int n = 1;
      if (k <= 3)
      {
        if (isTypeOne()) {
          counters[3] = k;
        }
      }
      else if (k == 4) {
        n = ((j == 0) || (j == 2) ? 0 : 1);
      } else if (k == 5) {
        n = ((j == 0) || (j == 3) ? 0 : 1);
      } else if (k == 6) {
        n = ((j == 1) || (j == 2) ? 0 : 1);
      } else if (k == 7) {
        n = ((j == 1) || (j == 3) ? 0 : 1);
      }
      if (n != 0)
      {
        queueAction(8, k, 0);
        if (k != facing2)
        {
          setTurnState(k, facing2);
          int keepX = 0;
          // Reversing onto the opposite direction keeps half of the current speed
          int reversing = (((k == 2) && (j == 3)) || ((k == 3) && (j == 2)) || ((k == 0) && (j == 1)) || ((k == 1) && (j == 0))) ? 1 : 0;
          if (reversing != 0) {
            keepX = Math.abs(velX) >> 1;
          }
          int keepY = 0;
          if (reversing != 0) {
            keepY = Math.abs(velY) >> 1;
          }
          accumX += (hasFlag(1) ? -keepX : keepX);
          accumY += (k == 0 ? -keepY : keepY);
        }
        facing2 = k;
        if (isNearTarget())
        {
          if ((facing2 == 2) || (facing2 == 3))
          {
            accumX = stepValueUpToZero(accumX, sizeO, hasFlag(1));
            i = accumX;
          }
          else
          {
            accumY = stepValueToZero(accumY, sizeO, facing2 == 0);
            i = accumY;
          }
          // i is forced to zero or below, so the steer below never exceeds sizeN.
          if (i > 0) {
            i = -i;
          }
        }
      }
      else
      {
        queueAction(8, facing2, 0);
      }
      if (isNearTarget())
      {
        velX = stepValueUpToZero(velX, sizeO, hasFlag(1));
        if (velY != 0) {
          velY = stepValueToZero(velY, sizeO, velY < 0);
        }
      }
      if (!isNearTarget()) {
        applySteer(sizeM, k);
      } else {
        applySteer(sizeN + i, k);
      }
    }
    return true;
  }
  
  /**
   * When |dx| equals |dy| the vertical direction wins, so (3, -3) gives 0.
   */
  static int compareDirection(int dx, int dy)
  {
    if (Math.abs(dx) > Math.abs(dy)) {
      return dx < 0 ? 2 : 3;
    }
    return dy < 0 ? 0 : 1;
  }
  
  /**
   * Applies the same +1 and +2 offsets for directions 1 and 0 as queueAction, but only when flag 4
   * is set.
   */
  private int adjustIndex(int animId, int direction)
  {
    if (hasFlag(4)) {
      if (direction == 1) {
        return animId + 1;
      }
      if (direction == 0) {
        return animId + 2;
      }
    }
    return animId;
  }
  
  /**
   * Directions 2, 4 and 6 set flag 1 and directions 3, 5 and 7 clear it, all playing the id
   * unchanged. Direction 1 plays id+1 and 0 plays id+2, which is why isActionAt treats ids p to
   * p+2 as one action. Any other direction plays nothing.
   */
  final void queueAction(int animId, int direction, int playFlags)
  {
    // Under action bit 65536 the ids 2, 8 and 41 are replaced, picking the variant by bit 262144,
    // before the direction offset is added.
    if (hasActionBit(65536)) {
      if (animId == 2) {
        animId = hasActionBit(262144) ? 69 : 133;
      } else if (animId == 8) {
        animId = hasActionBit(262144) ? 72 : 134;
      } else if (animId == 41) {
        animId = hasActionBit(262144) ? 78 : 136;
      }
    }
    if ((direction == 2) || (direction == 4) || (direction == 6))
    {
      playAnimation(animId, playFlags);
      addFlag(1);
    }
    else if ((direction == 3) || (direction == 5) || (direction == 7))
    {
      playAnimation(animId, playFlags);
      clearFlag(1);
    }
    else if (direction == 1)
    {
      playAnimation(animId + 1, playFlags);
      // With velX of zero the active state is left as it was.
      if (velX < 0) {
        setActive(true);
      } else if (velX > 0) {
        setActive(false);
      }
    }
    else if (direction == 0)
    {
      playAnimation(animId + 2, playFlags);
      if (velX < 0) {
        setActive(true);
      } else if (velX > 0) {
        setActive(false);
      }
    }
  }
  
  /**
   * Matches the base id and its two direction variants, so p covers p, p+1 and p+2.
   */
  private boolean isActionAt(int baseId)
  {
    int i = animation.animId;
    if ((i >= baseId) && (i <= baseId + 2)) {
      return true;
    }
    return false;
  }
  
  /**
   * Directions 0 to 3 are axis moves (0 is negative y, 1 positive y, 2 negative x, 3 positive x,
   * matching compareDirection). Directions 4 to 7 scale x by 7/10 with integer division toward
   * zero, so 15 gives -10 for direction 4.
   */
  final void applySteer(int speed, int direction)
  {
    if (direction == 2)
    {
      setSpeedX(-speed);
      if (!isNearTarget()) {
        setSpeedY(0);
      }
    }
    else if (direction == 3)
    {
      setSpeedX(speed);
      if (!isNearTarget()) {
        setSpeedY(0);
      }
    }
    else if (direction == 1)
    {
      if (!isNearTarget()) {
        setSpeedX(0);
      }
      setSpeedY(speed);
    }
    else if (direction == 0)
    {
      if (!isNearTarget()) {
        setSpeedX(0);
      }
      setSpeedY(-speed);
    }
    else if (direction == 4)
    {
      setSpeedX(-speed * 7 / 10);
      setSpeedY(velX);
    }
    else if (direction == 6)
    {
      setSpeedX(-speed * 7 / 10);
      setSpeedY(-velX);
    }
    else if (direction == 5)
    {
      setSpeedX(speed * 7 / 10);
      setSpeedY(-velX);
    }
    else if (direction == 7)
    {
      setSpeedX(speed * 7 / 10);
      setSpeedY(velX);
    }
  }
  
  private boolean isRaft()
  {
    if (kind == 29) {
      return true;
    }
    return false;
  }
  
  /**
   * Stops and returns true once the target is closer than stopDist; steerAway uses "at or within"
   * instead. Otherwise it sets a speed whose components follow the dx, dy split of speed and
   * returns false.
   */
  private boolean steerTowards(int destX, int destY, int speed, int stopDist, int animId, Unit lookAt)
  {
    int dx = destX - posX;
    int dy = destY - posY;
    int dist = approxDistance(dx, dy);
    if (dist < stopDist)
    {
      stop();
      return true;
    }
    if (hasFlag(4))
    {
      if (!isRaft())
      {
        int dir = facing2;
        if (lookAt != null) {
          dir = compareDirection(lookAt.posX - posX, lookAt.posY - posY);
        }
        if (dir != facing2) {
          facing2 = dir;
        }
      }
    }
    if (animId != -1)
    {
      if ((hasFlag(4)) && (!isRaft())) {
        queueAction(animId, facing2, 0);
      } else {
        playAnimation(animId, 0);
      }
    }
    setSpeedX(Game.divFixed(Game.mulFixed(speed, dx), dist));
    setSpeedY(Game.divFixed(Game.mulFixed(speed, dy), dist));
    return false;
  }
  
  /**
   * Only nonzero components are updated, so an axis already lined up keeps whatever speed it had.
   */
  private boolean steerAway(int destX, int destY, int speed, int stopDist)
  {
    int dx = destX - posX;
    int dy = destY - posY;
    int dist = approxDistance(dx, dy);
    if (dist <= stopDist)
    {
      stop();
      return true;
    }
    setActive(dx < 0);
    if (dx != 0) {
      setSpeedX(Game.divFixed(Game.mulFixed(speed, dx), dist));
    }
    if (dy != 0) {
      setSpeedY(Game.divFixed(Game.mulFixed(speed, dy), dist));
    }
    return false;
  }
  
  public final void stop()
  {
    setSpeedX(0);
    setSpeedY(0);
  }
  
  /**
   * The accumulators are always cleared. They are preset to plus or minus sizeM only on an actual
   * turn while isNearTarget holds.
   */
  private void setTurnState(int newDir, int oldDir)
  {
    accumY = (accumX = 0);
    if (newDir == oldDir) {
      return;
    }
    if (isNearTarget())
    {
      accumX = (hasFlag(1) ? -sizeM : sizeM);
      accumY = (newDir == 0 ? -sizeM : sizeM);
    }
  }
  
  private boolean isTrapCode()
  {
    if ((animation.animId == 44) || (animation.animId == 45) || (animation.animId == 87)) {
      return true;
    }
    return false;
  }
  
  /**
   * delayMs grows by frameMillis while the base idle animation runs. Past 4000 ms it plays 87 for
   * the player in position, or else 44 or 45 with even odds, then restarts the count.
   */
  private void tickTimer()
  {
    if (((isSpecialMode()) && (isActionAt(2))) || ((!isSpecialMode()) && (animation.animId == 2)))
    {
      if (delayMs > 4000L)
      {
        if ((isInPosition()) && (player == this) && (!isSpecialMode())) {
          playAnimation(87, 2);
        } else if (Game.randomBetween(0, 100) < 50) {
          playAnimation(44, 2);
        } else {
          playAnimation(45, 2);
        }
        delayMs = 0L;
      }
      else
      {
        delayMs += Game.frameMillis;
      }
    }
    // When one of those idle animations finishes, playback returns to id 2.
    if ((isAnimationDone()) && (isTrapCode())) {
      if (isSpecialMode()) {
        queueAction(2, facing2, 0);
      } else {
        playAnimation(2, 0);
      }
    }
  }
  
  private void resetSpeed()
  {
    ActorBehavior.setMode(this, 393216, 0);
  }

    /**
     * One actor in a linked list (nextInList). Many fields are static and shared by every Unit,
     * including pendingAction, lastTarget, finished, escort, player and the direction flags, so one
     * unit's writes are seen by all.
     */


  private static Unit previousUnit;
  public static int globalCount;
  public static int globalIndex;
  private static int[] lookupTable;
  static boolean fastMode2;
  public static byte[] dataBytes;
  public static Unit defaultSprite;
  public static Unit guard;
  private static boolean finished;
  private boolean active = true;

  /**
   * Per-tick update. It runs the debug move, then the wall check, then dispatch on flags and state,
   * then shared blocker handling. Modes are multiples of 65536; for example, 393216 = 6 × 65536.
   */
  private void updateEntity() {
    // The player's position is recorded every frame; mode 327680 state 209 follows it.
    if (player == this)
      recordState();
    // Move by fixed steps while Game.debugMove is set, skipping the normal update.
    if (Game.debugMove) {
      velY = 0;
      velX = 0;
      if (!Game.keyDown(3) && !Game.keyDown(10)) {
        if (!Game.keyDown(4) && !Game.keyDown(12)) {
          if (!Game.keyDown(1) && !Game.keyDown(8)) {
            if (Game.keyDown(2) || Game.keyDown(14))
              posY += 5120;
          } else
            posY -= 5120;
        } else
          posX += 5120;
      } else
        posX -= 5120;
      activeUnit.addFlag(16777216);
      return;
    }
    int blocked = 0;
    // Tile indices come from integer division. For example, tileX 40 gives column 2.
    int column = player.tileX / 18;
    int row = player.tileY / 18;
    if (isSpecialMode()) {
      // Top-down, one tile of type 2 next to the unit in the direction of travel blocks it. Side
      // view needs three stacked type-2 tiles (rows row, row-1, row-2) on the side the unit is
      // moving toward.
      if (player.velX < 0 && TileCollision.getTileAt(column - 1, row) == 2 || player.velX > 0 && TileCollision.getTileAt(column + 1, row) == 2 || player.velY < 0 && TileCollision.getTileAt(column, row - 1) == 2 || player.velY > 0 && TileCollision.getTileAt(column, row + 1) == 2)
        blocked = 1;
    } else if (player.velX < 0 && TileCollision.getTileAt(column - 1, row) == 2 && TileCollision.getTileAt(column - 1, row - 1) == 2 && TileCollision.getTileAt(column - 1, row - 2) == 2 || player.velX > 0 && TileCollision.getTileAt(column + 1, row) == 2 && TileCollision.getTileAt(column + 1, row - 1) == 2 && TileCollision.getTileAt(column + 1, row - 2) == 2)
      blocked = 1;
    if (blocked != 0) {
      setSpeedX(0);
      // Top-down, the unit bounces by negating last tick's velocity. This depends on prevVelX and
      // prevVelY being written only after this check.
      if (isSpecialMode()) {
        setSpeedX(-prevVelX);
        setSpeedY(-prevVelY);
      }
    }
    // Stored after the wall check so the next tick's bounce reverses this tick's velocity.
    prevVelX = velX;
    prevVelY = velY;
    if (Game.hudMode == 3 && player == this) {
      if (!isSpecialMode()) {
        if (flags == 65536 && target != null) {
          setActive(target.posX < posX);
          playAnimation(8, 0);
          moveTowards(Layout.WALK_SPEED, target.posX, target.posY);
          updateSpeed();
          return;
        }
      } else if (target != null && target.kind == 20) {
        moveTowards(Layout.WALK_SPEED, target.posX, target.posY);
        facing2 = compareDirection(target.posX - posX, target.posY - posY);
        queueAction(8, facing2, 0);
        return;
      }
    }
    // While bit 16384 is set, flag 16777216 is added to activeUnit once tickCount passes 15. Bits
    // 16384 and 2 are cleared when Game.timer reaches 0.
    if (hasActionBit(16384)) {
      if (Game.tickCount > 15)
        activeUnit.addFlag(16777216);
      if (Game.timer == 0) {
        clearActionBit(16384);
        clearActionBit(2);
      }
    }
    // Label for the flags and state dispatch. Every "break l1" jumps past the whole block to the
    // shared handling at the hasFlag(4) check. The plain "break" used by switch cases 39 and 40
    // lands on the stop() after the switch instead.
    l1:
    {
      if (flags == 393216) {
        if (player == this && state != 6)
          TileCollision.adjustToBounds(this);
        if (finished) {
          queueAction(2, facing2, 0);
          shutdown();
          stop();
          return;
        }
        switch (state) {
          case 0:
            player.clearActionBit(2);
            // Out of health: starts state 54, which then waits in checkTimeout(). The time is kept
            // in the static elapsed.
            if (isOutOfHealth()) {
              elapsed = System.currentTimeMillis();
              stop();
              ActorBehavior.setMode(this, 393216, 54);
              playAnimation(96, 2);
              return;
            }
            if (!isFree())
              return;
            checkLoot();
            tickTimer();
            if (tileBottom == 5 && velY > 0) {
              queueAction(22, facing2, 2);
              return;
            }
            if (updateMovement()) {
              if (hasActionBit(65536)) {
                if (firePressed && state != 40) {
                  clearActionBit(65536);
                  stop();
                  ActorBehavior.setMode(this, 393216, 40);
                  queueAction(!hasActionBit(262144) ? 135 : 75, facing2, 2);
                }
              } else {
                if (firePressed && state != 2) {
                  if (activeTarget != null)
                    facing2 = compareDirection(activeTarget.posX - this.posX, activeTarget.posY - this.posY);
                  if (guard == null || !guard.hasActionBit(1)) {
                    if (!Game.isReady())
                      Game.reset();
                    if (armed)
                      Game.playSound(17);
                    else
                      Game.playSoundNow(16);
                  }
                  stop();
                  ActorBehavior.setMode(this, 393216, 2);
                  if (!armed)
                    queueAction(29, facing2, 2);
                  else {
                    if (hoverOwner != null)
                      facing2 = compareDirection(hoverOwner.posX - this.posX, hoverOwner.posY - this.posY);
                    // Facing values other than 0 to 3 queue nothing here.
                    if (facing2 == 0)
                      queueAction(93, facing2, 2);
                    else if (facing2 == 1)
                      queueAction(93, facing2, 2);
                    else if (facing2 == 3)
                      queueAction(93, facing2, 2);
                    else if (facing2 == 2)
                      queueAction(93, facing2, 2);
                  }
                }
                if (firePressed && hasActionBit(268435456) && target != null) {
                  playAnimation(50, -10000);
                  ActorBehavior.setMode(this, 393216, 47);
                  target.delayMs = 2000L;
                }
                if (firePressed && hasActionBit(536870912) && target != null) {
                  ActorBehavior.releaseTarget(target);
                  facing2 = target.facing2;
                  queueAction(48, facing2, 0);
                  ActorBehavior.setMode(this, 393216, 48);
                  target.state = 1003;
                }
                if ((anyDownInput() || firePressed) && hasActionBit(64) && isSpecialMode()) {
                  Game.triggerDrop();
                  stop();
                  // The shift binds looser than the subtraction, so the whole bounds height is
                  // converted to fixed point. For example, a height of 30 adds 7680.
                  posY += bounds[3] - bounds[1] << 8;
                  ActorBehavior.executeOpcode(this, 131072, 103, 0);
                  addActionBit(512);
                }
                if (escort == null && isTypeOne() && tileBottom == 4) {
                  if (!hasActionBit(131072) && !hasActionBit(1073741824))
                    ActorBehavior.releaseTarget(this);
                  else if (hasActionBit(131072)) {
                    if (defaultSprite.bounds[1] - baseX2 < Layout.height / 4)
                      attachTo(defaultSprite, 20, 0, 1);
                    else
                      attachTo(defaultSprite, 19, 0, 1);
                  } else
                    attachTo(defaultSprite, 21, 0, 1);
                  if (zeroPressed && Game.stage > 2 && (hasActionBit(131072) || hasActionBit(1073741824))) {
                    ActorBehavior.releaseTarget(this);
                    if (!isSpecialMode()) {
                      ActorBehavior.setMode(altSprite, 393216, 0);
                      altSprite.queueAction(2, facing2, 0);
                      // player and currentSprite are switched together. After this, player is no
                      // longer this unit, so the player == this checks elsewhere stop applying to
                      // it.
                      player = altSprite;
                      currentSprite = altSprite;
                    } else {
                      ActorBehavior.setMode(defaultSprite, 393216, 0);
                      defaultSprite.queueAction(2, facing2, 0);
                      player = defaultSprite;
                      currentSprite = defaultSprite;
                    }
                    // A non-null escort stops this swap from running again on later ticks (see the
                    // escort == null tests).
                    escort = spawn(15, 6, player.tileX, player.bounds[1], 0, 0);
                    escort.setTimeout(5000);
                  }
                }
              }
            }
            break l1;
          case 2:
          case 3:
          case 4:
            if (isAnimationDone()) {
              // pendingAction is static and -1 means none. It is cleared right after use so the
              // queued action runs once.
              if (pendingAction != -1 && hasActionBit(32768)) {
                queueAction(pendingAction, facing2, 2);
                pendingAction = -1;
              } else
                ActorBehavior.setMode(this, 393216, 0);
              clearActionBit(32768);
            }
            break l1;
          case 5:
            player.addActionBit(2);
            player.stop();
            if (!isActionAt(41)) {
              Game.playSound(15);
              queueAction(41, facing2, 2);
            }
            if (isAnimationDone())
              ActorBehavior.setMode(this, 393216, 0);
            break l1;
          case 8:
            if (isAnimationDone())
              ActorBehavior.setMode(this, 393216, 0);
            break l1;
          case 19:
            if (tileBottom != 5) {
              ActorBehavior.setMode(this, 393216, 0);
              queueAction(2, facing2, 0);
            }
            break l1;
          case 21:
            checkTimeout();
            break l1;
          case 29:
            if (!isActionAt(136) && !isActionAt(78)) {
              if (!hasActionBit(262144))
                queueAction(136, facing2, 2);
              else
                queueAction(78, facing2, 2);
            }
            if (isAnimationDone())
              ActorBehavior.setMode(this, 393216, 0);
            break l1;
          case 39:
            break;
          case 40:
            // The spawn happens only while the shared lastTarget is null, so at most one exists at
            // a time.
            if (attackBounds[0] != attackBounds[2] && lastTarget == null) {
              lastTarget = spawn(50, !hasActionBit(262144) ? 106 : 107, attackBounds[0], bounds[3], 0, 0);
              lastTarget.stop();
              ActorBehavior.setMode(lastTarget, 0, !hasActionBit(262144) ? 1001 : 1004);
              lastTarget.counters[3] = bounds[3];
              if (facing2 == 2 || facing2 == 4 || facing2 == 6) {
                lastTarget.facing2 = 2;
                lastTarget.addFlag(1);
                lastTarget.counters[4] = bounds[3] - attackBounds[1];
              } else if (facing2 == 3 || facing2 == 5 || facing2 == 7) {
                lastTarget.facing2 = 3;
                lastTarget.clearFlag(1);
                lastTarget.counters[4] = bounds[3] - attackBounds[1];
              } else if (facing2 == 1) {
                lastTarget.facing2 = 1;
                lastTarget.tileY = attackBounds[1];
                lastTarget.counters[2] = bounds[0];
              } else if (facing2 == 0) {
                lastTarget.facing2 = 0;
                lastTarget.tileY = attackBounds[1];
                lastTarget.counters[2] = bounds[0];
              }
              // The fixed-point position is rebuilt from tile coordinates. For example, tileY 100
              // gives posY 25600.
              lastTarget.posX = lastTarget.tileX << 8;
              lastTarget.posY = lastTarget.tileY << 8;
              lastTarget.playAnimation(!hasActionBit(262144) ? 106 : 107, 0);
              lastTarget.addFlag(4);
              lastTarget.animCode = 101;
              // The held attribute moves to the spawned unit, and the player's slot is set to -1.
              lastTarget.attributes[7] = player.attributes[7];
              player.attributes[7] = -1;
              lastTarget.updateBounds();
              clearActionBit(262144);
            }
            break;
          case 47:
            if (isTypeTwo() && firePressed)
              target.delayMs += 1000L;
            break l1;
          case 48:
            if (!firePressed && target != null) {
              if (!hasActionBit(32)) {
                if (tileBottom == 5 && velY > 0) {
                  facing2 = 1;
                  ActorBehavior.executeOpcode(this, 393216, 19, 0);
                  return;
                }
                int facing;
                // The unit stops unless the push flag matching its axis is set: leftHeld or
                // rightHeld for facing 2 or 3, upHeld or downHeld for facing 0 or 1. Any
                // other facing always takes the stop branch.
                if (((facing = facing2) != 3 && facing != 2 || !leftHeld && !rightHeld)
                    && (facing != 0 && facing != 1 || !upHeld && !downHeld)) {
                  queueAction(93, facing2, 0);
                  setSpeedX(0);
                  setSpeedY(0);
                } else {
                  if (leftHeld && (facing == 2 || facing == 3)) {
                    setSpeedX(-Layout.PUSH_SPEED);
                    setSpeedY(0);
                  } else if (rightHeld && (facing == 2 || facing == 3)) {
                    setSpeedX(Layout.PUSH_SPEED);
                    setSpeedY(0);
                  } else if (upHeld && (facing == 0 || facing == 1)) {
                    setSpeedX(0);
                    setSpeedY(-Layout.PUSH_SPEED);
                  } else if (downHeld && (facing == 0 || facing == 1)) {
                    setSpeedX(0);
                    setSpeedY(Layout.PUSH_SPEED);
                  }
                  int nextAction;
                  // Action 18 is used when velocity points along the facing: +x for 2, -x for 3,
                  // +y for 0, -y for 1. Any other case, including zero speed, uses 48.
                  if (facing == 2 && velX > 0 || facing == 3 && velX < 0 || facing == 0 && velY > 0 || facing == 1 && velY < 0)
                    nextAction = 18;
                  else
                    nextAction = 48;
                  // The action is queued only when the animation differs, so a running one is not
                  // restarted every tick.
                  if (adjustIndex(nextAction, facing) != animation.animId)
                    queueAction(nextAction, facing, 0);
                }
                // The target copies this unit's velocity so both move together.
                target.velX = velX;
                target.velY = velY;
              }
            } else {
              queueAction(2, facing2, 0);
              ActorBehavior.setMode(this, 393216, 0);
              if (target != null) {
                target.state = 1000;
              }
              target = null;
            }
            clearActionBit(32);
            break l1;
          case 51:
            if (isAnimationDone()) {
              ActorBehavior.setMode(this, 393216, 52);
              queueAction(100, facing2, 0);
            }
            break l1;
          case 52:
            if (!fireHeld) {
              ActorBehavior.setMode(this, 393216, 53);
              queueAction(103, facing2, 2);
            }
            break l1;
          case 53:
            if (isAnimationDone())
              ActorBehavior.setMode(this, 393216, 0);
            break l1;
          case 54:
            checkTimeout();
            break l1;
          default:
            break l1;
        }
        // Only reached by states 39 and 40, through their plain break. When the animation ends it
        // resets the player, not this unit, to state 0.
        stop();
        if (isAnimationDone()) {
          ActorBehavior.setMode(player, 393216, 0);
          target = null;
        }
      } else if (flags == 524288) {
        if (state == 15) {
          tickTimer();
          if (player.hasFlag(4) && Layout.SWITCH_TIMER < 0) {
            ActorBehavior.computePath(this, player.tileX, player.tileY, player);
            // The count is tested before it is decremented, so pathStep 2 allows three passes (2, 1,
            // 0) and ends at -1.
            if (pathStep >= 0) {
              pathStep--;
              ActorBehavior.stepPath(this);
              ActorBehavior.setMode(this, 524288, 14);
            }
          } else if (!isTrapCode())
            queueAction(2, facing2, 0);
        } else if (state == 14) {
          if (ActorBehavior.stepPath(this)) {
            stop();
            if (!player.hasFlag(4)) {
              posY += bounds[3] - bounds[1] << 8;
              ActorBehavior.executeOpcode(this, 131072, 103, 0);
            } else
              ActorBehavior.setMode(this, 524288, 15);
          }
        } else if (state == 16) {
          // Mirrors the player's animation. The frame falls back to 0 when the player's frame is
          // past this animation's length.
          animation.start(player.animation.animId, 1);
          if (player.animation.frame >= animation.frameCount())
            animation.setFrame(0);
          else
            animation.setFrame(player.animation.frame);
          setActive(player.isActive());
          if (steerAway(player.posX, player.posY, Layout.FOLLOW_SPEED, adjustByScale(Layout.FOLLOW_SPEED)))
            ActorBehavior.setMode(this, 524288, 17);
        } else if (state == 17) {
          animation.start(player.animation.animId, 1);
          if (player.animation.frame >= animation.frameCount())
            animation.setFrame(0);
          else
            animation.setFrame(player.animation.frame);
          posX = player.posX;
          posY = player.posY + adjustByScale(Layout.STEP);
          setActive(player.isActive());
        } else if (state == 50) {
          if (Layout.SWITCH_TIMER >= 0 && escort == null) {
            attachTo(altSprite, 0, 0, 1);
            if (zeroPressed) {
              ActorBehavior.releaseTarget(this);
              altSprite.stop();
              if (!isSpecialMode()) {
                ActorBehavior.setMode(altSprite, 393216, 0);
                player = altSprite;
                currentSprite = altSprite;
              } else {
                ActorBehavior.setMode(defaultSprite, 393216, 0);
                player = defaultSprite;
                currentSprite = defaultSprite;
              }
              escort = spawn(15, 6, player.tileX, player.bounds[1], 0, 0);
              escort.setTimeout(5000);
            }
          }
          if (Layout.SWITCH_TIMER < 0)
            ActorBehavior.releaseTarget(this);
        } else if (state == 49) {
          if (player.state != 48) {
            queueAction(2, facing2, 0);
            ActorBehavior.setMode(this, 524288, 15);
          } else {
            if (animation.animId != player.animation.animId)
              playAnimation(player.animation.animId, 0);
            if (facing2 == 0 || facing2 == 1)
              posY = player.posY;
            else
              posX = player.posX;
          }
        }
      } else if (flags == 458752) {
        if (state == 100) {
          idleTicks = 6;
          if (idleTicks > 5 && idleTicks <= 20) {
            ActorBehavior.setMode(this, 458752, 101);
            queueAction(54, facing2, 2);
            int kick = Game.stage != 2 ? Layout.THROW_SPEED : Layout.THROW_SPEED_FAST;
            if (facing2 == 2 || facing2 == 3) {
              if (player.blocker != null && player.blocker.hasActionBit(32))
                kick /= 4;
              // isActive() means facing lower x (compare setActive(target.posX < posX)), so the
              // active kick is negative.
              setSpeedX(!isActive() ? kick : (-kick));
            } else
              setSpeedY(!isZero(facing2) ? kick : (-kick));
          } else
            resetSpeed();
          idleTicks = 0;
        } else if (state == 101) {
          if (animation.frame > 1 && player.animation.sprite.eventAt(player.animation.animId, player.animation.frame) >= 0) {
            stop();
            if (TileCollision.isBlockedBelow(this) || tileLeft == 2 && facing2 == 2 || tileRight == 2 && facing2 == 3) {
              elapsed = System.currentTimeMillis();
              ActorBehavior.setMode(this, 393216, 21);
              queueAction(125, facing2, 2);
              stop();
              break l1;
            }
          }
          if (isAnimationDone()) {
            if (!TileCollision.isBlockedBelow(this))
              ActorBehavior.setMode(this, 393216, 0);
            stop();
          }
        }
      }
    }
    // Units with flag 4 skip all of the movement below. Their blocker is dropped once the hitbox
    // stops overlapping it or the flags leaves 393216.
    if (hasFlag(4)) {
      if (blocker != null && (!intersects(hitBox, blocker.bounds) || flags != 393216))
        blocker = null;
      return;
    }
    if (isOutOfHealth())
      addActionBit(2);
    // Skipped in state 107, or while focusTarget has bit 2.
    if (state != 107 && (focusTarget == null || !focusTarget.hasActionBit(2)))
      TileCollision.adjustPosition(this, true);
    if (flags == 65536) {
      if (finished) {
        playAnimation(2, 0);
        shutdown();
        stop();
        return;
      }
      if (state == 0) {
        if (isOutOfHealth()) {
          elapsed = System.currentTimeMillis();
          stop();
          ActorBehavior.setMode(this, 65536, 54);
          playAnimation(96, 2);
          return;
        }
        if (tileBottom != 5 && tileBottom != 6)
          tickTimer();
        if (!isFree())
          return;
        if (tryFinish())
          return;
        if (tryDodge())
          return;
        if (anyDownInput() && (blocker == null || blocker.kind != 11)) {
          if (downLeftPressed || downLeftHeld)
            setActive(true);
          else if (downRightPressed || downRightHeld)
            setActive(false);
          ActorBehavior.executeOpcode(this, 65536, 23, 0);
          return;
        }
        tryNotify();
        if (shouldTurnLeft())
          ActorBehavior.executeOpcode(this, 65536, 1, 0);
        else if (shouldTurnRight())
          setActive(!isActive());
        // State is checked again because the opcode call above may have changed it. Speed is
        // zeroed only if the unit is still in state 0.
        if (state == 0) {
          setSpeedX(0);
          setSpeedY(0);
        }
        if (hasActionBit(128))
          ;
      } else if (state == 54 || state == 55) {
        checkTimeout();
        if (state == 55 && angleOffset == 2) {
          stop();
          ActorBehavior.setMode(this, 65536, 54);
          playAnimation(96, 2);
        }
      } else if (state == 1 || state == 12 || state == 13) {
        if (tryFinish())
          return;
        if (tryDodge())
          return;
        // In state 13 with horizontal speed, the acceleration block is skipped this tick.
        if (state != 13 || velX == 0) {
          int maxSpeed = Layout.WALK_SPEED;
          if (hasActionBit(128))
            maxSpeed = Layout.SLOW_MAX_SPEED;
          // On tileBottom 5 while active, or 6 while inactive, speed is capped to the slope maximum
          // with its sign set by facing.
          if (tileBottom == 5 && isActive() || tileBottom == 6 && !isActive()) {
            maxSpeed = Layout.SLOPE_MAX_SPEED;
            if (Math.abs(velX) > maxSpeed)
              setSpeedX(!isActive() ? maxSpeed : -maxSpeed);
          }
          if (shouldTurnLeft()) {
            int accel = Layout.WALK_ACCEL;
            if (hasActionBit(128))
              accel = Layout.SLOW_ACCEL;
            velX = stepValueDownClamped(velX, accel, maxSpeed, isActive());
            if (hasActionBit(128))
              playAnimation(84, 0);
            else
              playAnimation(8, 0);
          } else if (shouldTurnRight()) {
            velX = -velX;
            setActive(!isActive());
          } else if (Math.abs(velX) >= maxSpeed)
            ActorBehavior.executeOpcode(this, 65536, 13, 0);
          else
            ActorBehavior.executeOpcode(this, 65536, 0, 0);
        }
        tryNotify();
        tryRetreat();
      } else if (state == 24) {
        if (isOutOfHealth()) {
          ActorBehavior.executeOpcode(this, 65536, 0, 0);
          return;
        }
        if (downLeftPressed || downLeftHeld)
          setActive(true);
        else if (downRightPressed || downRightHeld)
          setActive(false);
        if (!anyDownInput())
          ActorBehavior.executeOpcode(this, 65536, 25, 0);
        tryNotify();
      } else if (state == 2 || state == 3 || state == 4) {
        if (isAnimationDone()) {
          if (pendingAction != -1 && hasActionBit(32768)) {
            pendingAction = -1;
            ActorBehavior.executeFlagged(this, damage, 0);
          } else
            ActorBehavior.executeOpcode(this, 65536, 0, 0);
          clearActionBit(32768);
        }
        tryNotify();
      } else if (state == 9) {
        if (TileCollision.getTileAt(tileX / 18, (tileY + 1) / 18) <= 0) {
          posX -= adjustByScale(velX);
          setSpeedX(0);
          target.setSpeedX(0);
        }
      } else if (state == 42) {
        if (!fireHeld)
          ActorBehavior.executeOpcode(this, 65536, 43, 0);
      } else if (state == 43) {
        if (tryDodge()) {
          addActionBit(524288);
          return;
        }
        if (TileCollision.isTargetBlocked(this) && !hasActionBit(128)) {
          ActorBehavior.executeOpcode(this, 65536, 46, 0);
          return;
        }
        if (shouldTurnRight())
          ActorBehavior.executeOpcode(this, 65536, 44, 0);
        else
          velX = stepValueDownClamped(velX, Layout.SLOW_ACCEL, Layout.SLOW_MAX_SPEED, isActive());
        if (tryNotify())
          addActionBit(524288);
      }
      if (firePressed && state != 18 && state != 2 && state != 3 && state != 4 && state != 43 && state != 41 && state != 46 && state != 44 && state != 20 && state != 47 && state != 55 && state != 54) {
        resolveCollisions();
        if (!Game.isReady())
          Game.reset();
        Game.playSoundNow(13);
        if (Game.compatMode)
          try {
            Thread.sleep(200L);
          } catch (InterruptedException ignored) {
          }
        ActorBehavior.executeOpcode(this, 65536, 2, 0);
      }
      if (hasActionBit(8388608))
        velY = Layout.BOOST_SPEED;
      if (hasActionBit(16777216)) {
        if (tileBottom == 9)
          clearActionBit(16777216);
        else if (!hasActionBit(128))
          velY = Layout.HOVER_SPEED;
      }
    } else if (flags == 131072) {
      if (tryFinish())
        return;
      if (tileBottom == 5 || tileBottom == 6) {
        ActorBehavior.executeOpcode(this, 65536, 1, 0);
        setSpeedX(0);
        velX = 0;
        return;
      }
      if (state == 109) {
        if (isOutOfHealth()) {
          elapsed = System.currentTimeMillis();
          stop();
          ActorBehavior.setMode(this, 65536, 54);
          playAnimation(96, 2);
          return;
        }
      } else if (state == 101 || state == 110 || state == 45 || state == 102 || state == 103) {
        int accelStep;
        if (kind == 2)
          accelStep = Layout.LIGHT_GRAVITY;
        else
          accelStep = Layout.GRAVITY;
        // Only the low 16 bits are compared. For example, 0x1006D & 0xffff = 0x6D = 109.
        if ((attackPower & 0xffff) == 109 || hasActionBit(8))
          accelStep = Layout.HEAVY_GRAVITY;
        // Heavy gravity replaces the earlier choice when any of upHeld, upLeftHeld, upRightHeld or
        // zeroHeld is set.
        if (isFree() && state != 110 && state != 45) {
          if (upHeld || upLeftHeld || upRightHeld || zeroHeld)
            accelStep = Layout.HEAVY_GRAVITY;
          velY += accelStep;
          int turn = !isActive() ? (-Layout.AIR_DRAG) : Layout.AIR_DRAG;
          if (isFree() && !hasActionBit(4096)) {
            if (shouldTurnLeft() || upLeftHeld && isActive() || upRightHeld && !isActive()) {
              if (Math.abs(velX) < Layout.AIR_MIN_SPEED)
                velX = !isActive() ? Layout.AIR_MIN_SPEED : (-Layout.AIR_MIN_SPEED);
              turn = !isActive() ? (-Layout.AIR_ACCEL) : Layout.AIR_ACCEL;
            } else if (shouldTurnRight() || upLeftHeld && !isActive() || upRightHeld && isActive()) {
              setActive(!isActive());
              setSpeedX(0);
            }
          }
          // If the speed now points against the facing (positive while active, negative while
          // inactive), it is set to zero instead of letting the added turn reverse it.
          if (state == 102 || state == 103) {
            setSpeedX(velX + turn);
            if (!isActive() || velX <= 0) {
              if (isActive() || velX >= 0)
                ;
              else
                setSpeedX(0);
            } else
              setSpeedX(0);
          }
        } else
          velY += accelStep;
        // Fall speed is capped after gravity is added, whichever branch added it.
        if (velY > Layout.MAX_FALL_SPEED)
          velY = Layout.MAX_FALL_SPEED;
        if (tryRetreat()) {
          if (hasActionBit(512)) {
            clearActionBit(512);
            switchTo(altSprite);
          }
          if (hasActionBit(524288)) {
            clearActionBit(524288);
            ActorBehavior.executeOpcode(this, 65536, 43, 536870912);
          } else {
            if (hasActionBit(8))
              clearActionBit(8);
            if (player == this) {
              if (shouldTurnLeft())
                ActorBehavior.executeOpcode(this, 65536, 1, 536870912);
              else
                ActorBehavior.executeOpcode(this, 131072, 105, 0);
            }
          }
        }
      } else if (state == 105) {
        if (tryDodge())
          return;
        if (leftPressed || rightPressed || shouldTurnLeft()) {
          ActorBehavior.executeOpcode(this, 65536, 1, 0);
        } else if (firePressed) {
          if (!Game.isReady())
            Game.reset();
          Game.playSoundNow(13);
          if (Game.compatMode)
            try {
              Thread.sleep(200L);
            } catch (InterruptedException ignored) {
            }
          ActorBehavior.executeOpcode(this, 65536, 2, 0);
          resolveCollisions();
        }
      } else if (state == 106) {
        if (isAnimationDone()) {
          // Re-centers on the bounds. For example, edges 10 and 30 give tileX 20 and posX 5120.
          tileX = bounds[0] + bounds[2] >> 1;
          tileY = bounds[3];
          ActorBehavior.setPosition(this, tileX << 8, tileY << 8);
        }
      }
    } else if (flags == 196608) {
      if (state == 0) {
        if (tryDodge()) {
          posY += bounds[3] - bounds[1] << 8;
          return;
        }
        if (anyDownInput()) {
          posY += bounds[3] - bounds[1] << 8;
          ActorBehavior.executeOpcode(this, 131072, 102, 0);
          return;
        }
        if (shouldTurnLeft())
          ActorBehavior.executeOpcode(this, 196608, 1, 0);
        else if (shouldTurnRight())
          setActive(!isActive());
      } else if (state == 1) {
        if (tryDodge()) {
          posY += bounds[3] - bounds[1] << 8;
          return;
        }
        if (shouldTurnLeft())
          velX = isActive() ? -Layout.CLIMB_SPEED : Layout.CLIMB_SPEED;
        else
          ActorBehavior.executeOpcode(this, 196608, 0, 0);
      } else if (state == 26) {
        if (tryDodge()) {
          posY += bounds[3] - bounds[1] << 8;
          return;
        }
        if (tryRetreat() && (focusTarget == null || !focusTarget.hasActionBit(2))) {
          posY += bounds[3] - bounds[1] << 8;
          ActorBehavior.executeOpcode(this, 65536, 0, 0);
          return;
        }
      } else if (state == 27 || state == 33) {
        if (tryDodge())
          return;
        if (leftPressed || leftHeld)
          setActive(false);
        else if (rightPressed || rightHeld)
          setActive(true);
        if (state == 33) {
          if (upPressed || upHeld)
            ActorBehavior.executeOpcode(this, 196608, 34, 0);
          else if (downPressed || downHeld)
            ActorBehavior.executeOpcode(this, 196608, 35, 0);
        }
        if (state != 33) {
          velY += Layout.CLIMB_GRAVITY;
          if (velY > Layout.MAX_FALL_SPEED)
            velY = Layout.MAX_FALL_SPEED;
        }
      } else if (state == 32) {
        if (tryDodge())
          return;
      } else if ((state == 34 || state == 35) && !upPressed && !upHeld && !downPressed && !downHeld)
        ActorBehavior.executeOpcode(this, 196608, 33, 0);
    } else if (flags == 262144) {
      if (state == 20) {
        if (tileTop != 4 && tileTop != 2 && (upLeftPressed || upRightPressed) && tryDodge())
          return;
        if (upPressed || upHeld) {
          playAnimation(47, 0);
          if (tileTop == 8)
            setSpeedY(-Layout.VERTICAL_SPEED);
          else if (tileTop == 4 || tileTop == 2) {
            ActorBehavior.executeOpcode(this, 262144, 36, 0);
            addActionBit(Integer.MIN_VALUE);
          }
        } else if (downPressed || downHeld) {
          playAnimation(47, 0);
          if (tileBottom >= 1 && angleOffset != 8)
            ActorBehavior.executeOpcode(this, 131072, 103, 0);
          else
            setSpeedY(Layout.VERTICAL_SPEED);
        } else {
          playAnimation(46, 0);
          stop();
        }
      }
    } else if (flags == 327680) {
      // Set when this unit starts animation 131 together with the player. It is held until it
      // overlaps the player while the player is in flags 65536 (or flags 131072, state 105) without
      // bit 8.
      if (hasActionBit(67108864)) {
        if (animation.animId == 131) {
          if (isAnimationDone())
            playAnimation(2, 0);
        } else {
          stop();
          if (animation.animId != 2)
            playAnimation(2, 0);
          if (intersects(bounds, player.bounds) && (player.flags == 65536 || player.flags == 131072 && player.state == 105) && !player.hasActionBit(8))
            clearActionBit(67108864);
        }
        return;
      }
      if (state == 200) {
        tickTimer();
        if (player.animation.animId == 52)
          playAnimation(52, 0);
        else if (player.animation.animId == 62 || player.animation.animId == 64)
          playAnimation(62, 0);
        else
          playAnimation(2, 0);
        if (Math.abs(posX - getForwardX()) > adjustByScale(Layout.STEP) && !isInPosition() && !TileCollision.isTargetBlocked(this) && !isBetweenTargets()) {
          ActorBehavior.setMode(this, 327680, 201);
          if (animation.animId == 62)
            playAnimation(64, 0);
          else
            playAnimation(5, 0);
        } else
          setActive(!player.isActive());
        if (player.hasActionBit(8388608))
          velY = Layout.BOOST_SPEED;
        if (hasActionBit(16777216)) {
          if (tileBottom >= 0)
            clearActionBit(16777216);
          else if (!player.hasActionBit(128))
            velY = Layout.HOVER_SPEED;
        }
        if (player.hasActionBit(4)) {
          ActorBehavior.invokeAction(player, player, 0);
          if (zeroPressed && animation.animId != 131) {
            ActorBehavior.releaseTarget(player);
            ActorBehavior.executeOpcode(player, 131072, 100, 0);
            player.addActionBit(8);
            setActive(player.isActive());
            ActorBehavior.setPosition(this, player.posX, player.posY);
            playAnimation(131, 2);
            addActionBit(67108864);
          }
        }
      } else {
        boolean reached;
        if (state == 201) {

          setActive(getForwardX() < posX);

          if (isInPosition() || TileCollision.isTargetBlocked(this) || isBetweenTargets())
            reached = true;
          else
            reached = steerAway(getForwardX(), posY, Layout.STEP, adjustByScale(Layout.STEP));

          if (reached) {
            stop();
            ActorBehavior.setMode(this, 327680, 200);
            if (animation.animId == 64)
              playAnimation(62, 0);
            else
              playAnimation(2, 0);
          }
          if (0 > Layout.BASE_OFFSET + 2560);

        } else if (state == 209) {
          if (steerAway(getHistoryX(), getHistoryY(), Layout.STEP, adjustByScale(Layout.STEP))) {
            ActorBehavior.setPosition(this, getHistoryX(), getHistoryY());
            if (animation.animId != 64 && animation.animId != 62)
              playAnimation(2, 0);
            else
              playAnimation(62, 0);
            // A negative index is tested as index + 100. For example, -94 gives 6 and switches,
            // while -96 gives 4 and does not.
            if (historyIndex < 0) {
              if (historyIndex + 100 > 5)
                ActorBehavior.setMode(this, 327680, 208);
            } else if (historyIndex > 5)
              ActorBehavior.setMode(this, 327680, 208);
          }
          if (canEnter()) {
            if (player.flags == 196608)
              playAnimation(62, 0);
            else
              playAnimation(2, 0);
          }
        } else if (state == 208) {
          if (canEnter()) {
            if (player.flags == 196608)
              playAnimation(62, 0);
            else
              playAnimation(2, 0);
          }
        } else if (state == 202) {
          playAnimation(12, 2);
          setActive(player.posX < posX);
          if (steerAway(player.posX, player.posY, Layout.FOLLOW_SPEED, adjustByScale(Layout.FOLLOW_SPEED)));
        } else if (state == 203) {
          animation.start(player.animation.animId, 1);
          if (player.animation.frame >= animation.frameCount())
            animation.setFrame(0);
          else
            animation.setFrame(player.animation.frame);
          posX = player.posX;
          posY = player.posY;
          setActive(player.isActive());
          if (player.flags == 131072);
        } else if (state == 204) {
          if (player.blocker != null) {
            // Target x is half this unit's width beyond the blocker's edge on the player's facing
            // side. For example, width 20 and blocker right edge 200 give (200 + 10) << 8 = 53760.
            int half = bounds[2] - bounds[0] >> 1;
            int targetX;
            if (player.isActive())
              targetX = player.blocker.bounds[2] + half << 8;
            else
              targetX = player.blocker.bounds[0] - half << 8;
            if (!atTileCenter)
              posY = player.blocker.posY;
            // Snaps to the target once within twice the scaled step, so it does not overshoot back
            // and forth.
            if (Math.abs(targetX - posX) < adjustByScale(Layout.STEP) << 1) {
              posX = targetX;
              stop();
              setActive(player.isActive());
              if (player.blocker.state == 1000)
                playAnimation(2, 2);
              else {
                posX = targetX;
                setActive(player.isActive());
                if (TileCollision.isSolidTile(tileBottom) && isActive() || TileCollision.isSlopeTile(tileBottom) && !isActive() || tileBottom < 1)
                  playAnimation(5, 0);
                else
                  playAnimation(48, 0);
              }
            } else {
              steerAway(targetX, player.blocker.posY, Layout.STEP, adjustByScale(Layout.STEP));
              playAnimation(5, 0);
            }
          } else {
            stop();
            playAnimation(2, 0);
          }
        }
      }
    }

    // Applies only to units of the player's kind. tileBottom 9 enters state 55 once and stamps the
    // shared elapsed.
    if (kind == player.kind) {
      if (tileBottom == 9 && state != 55 && state != 54) {
        elapsed = System.currentTimeMillis();
        ActorBehavior.setMode(this, 65536, 55);
      } else if (tileTop != 3
          && (!fastMode2 || TileCollision.getTileAt(bounds[0] / 18 - 1, bounds[1] / 18) != 3 && TileCollision.getTileAt(bounds[0] / 18 - 1, bounds[3] / 18) != 3)
          && (!flipped || TileCollision.getTileAt(bounds[2] / 18 + 1, bounds[1] / 18) != 3 && TileCollision.getTileAt(bounds[2] / 18 + 1, bounds[3] / 18) != 3)
          || hasActionBit(128) || hasActionBit(256)) {
        if (tileBottom == 3)
          applyAction(5, 0, this);
      } else
        applyAction(1, 0, this);
    }
    // A blocker is kept while it is kind 27 in states 1022 to 1025, even without overlap.
    if (blocker != null && !intersects(bounds, blocker.bounds) && (tileY >= blocker.tileY || tileX < blocker.bounds[0] || tileX > blocker.bounds[2] || flags != 65536 && (flags != 131072 || state != 105)) && (blocker.kind != 27 || blocker.state < 1022 || blocker.state > 1025))
      blocker = null;
    // Independently of overlap, the blocker is dropped once tileX leaves its horizontal span.
    if (blocker != null && (tileX < blocker.bounds[0] || tileX > blocker.bounds[2]))
      blocker = null;
  }


    // Ring buffer of the player's recent position, animation and facing.
    // Set when a linked kind-6 unit should ignore the next hit it takes.
    private static boolean skipNextHitReaction;

    private static void checkTimeout() {
        // The 3000 ms test must come before the 2000 ms test, since any delay over 3000 ms also
        // exceeds 2000 ms. The screen is always marked dirty, whichever branch runs.
        if (System.currentTimeMillis() - elapsed > 0xbb8L) {
            Game.mode = 0x2;
        } else if (System.currentTimeMillis() - elapsed > 0x7d0L) {
            Game.onTimeout();
        } else {
            Game.setScreen(1);
        }
        Game.dirty = true;
    }

    private boolean tryNotify() {
        // Standing at a tile centre or against a blocker only zeroes vertical speed and reports no
        // notification.
        if (atTileCenter || blocker != null) {
            setSpeedY(0x0);
            return false;
        }
        ActorBehavior.executeOpcode(this, 0x20000, 0x66, 0x0);
        return true;
    }

    private static void recordState() {
        historyBuffer[historyIndex][0x0] = Unit.player.posX;
        historyBuffer[historyIndex][0x1] = Unit.player.posY;
        historyBuffer[historyIndex][0x2] = Unit.player.animation.animId;
        historyBuffer[historyIndex][0x3] = Unit.player.animation.frame;
        historyBuffer[historyIndex][0x4] = Unit.player.hasFlag(1) ? 1 : 0x0;
        // Wraps at 100, so the oldest entry is overwritten once the buffer fills.
        historyIndex++;
        if (historyIndex >= 100) {
            historyIndex = 0x0;
        }
    }

    private static int getHistoryX() {
        // Always reads slot 0, which is rewritten once every 100 recordings.
        return historyBuffer[0x0][0x0];
    }

    private static int getHistoryY() {
        return historyBuffer[0x0][0x1];
    }

    private static int getForwardX() {
        // Flag 1 picks the sign: set adds forwardOffset, clear subtracts it.
        return Unit.player.posX + (Unit.player.hasFlag(1) ? Layout.forwardOffset : -Layout.forwardOffset);
    }

    private boolean canEnter() {
        // Blocker bounds are shifted left by 8 to match posX's scale, so a bounds edge of 10
        // compares against 2560.
        int inside = Unit.player.flags == 0x10000 && Unit.player.state != 0x8 && animation.animId != 0x3c && animation.animId
                != 0xc && animation.animId != 0xd && animation.animId != 0xe && (Unit.tileBottom == 0x2 || Unit.tileBottom == 0x1
                || TileCollision.isBlockingTile(Unit.tileBottom) || Unit.player.blocker != null && posX > Unit.player.blocker.bounds[0x0]
                << 0x8 && posX < Unit.player.blocker.bounds[0x2] << 0x8) ? 1 : 0x0;
        int sideways = Unit.player.flags == 0x30000 && (Unit.player.state == 0x0 || Unit.player.state == 0x1) ? 1 : 0x0;
        // Enterable only when the player is still and forwardOffset is not negative. Either the
        // inside test passed, or the sideways stance holds at the same posY.
        if (inside == 0 && (sideways == 0 || posY != Unit.player.posY) || Layout.forwardOffset < 0 || Unit.player.velX != 0 || Unit.player.velY
                != 0) {
            return false;
        }
        return true;
    }

    private boolean isInPosition() {
        // A kind-0x30 blocker is ignored and falls through to the tileBottom test.
        if (Unit.player.blocker != null && Unit.player.blocker.kind != 0x30) {
            // edgeMargin is scaled by zoom and tested against the blocker edge on the side
            // selected by flag 1.
            if (hasFlag(1) && posX < (Unit.player.blocker.bounds[0x0] << 0x8) + Game.mulFixed(Layout.edgeMargin, Game.timeScale) || !hasFlag(1)
                    && posX > (Unit.player.blocker.bounds[0x2] << 0x8) - Game.mulFixed(Layout.edgeMargin, Game.timeScale)) {
                return true;
            }
            return false;
        }
        if (Unit.tileBottom != 0x2 && Unit.tileBottom != 0x1 || (!hasFlag(1) || Unit.hideTimer == 0x2 || Unit.hideTimer == 0x1)
                && (hasFlag(1) || Unit.stanceB == 0x2 || Unit.stanceB == 0x1)) {
            return false;
        }
        return true;
    }

    private boolean isBetweenTargets() {
        if (Unit.focusTarget == null || Unit.focusTarget.target == null) {
            return false;
        }
        // A nonzero attributes[7] on the focus target disables this check.
        if (Unit.focusTarget.attributes[0x7] != 0x0) {
            return false;
        }
        int min = Math.min(Unit.focusTarget.posX, Unit.focusTarget.target.posX);
        int max = Math.max(Unit.focusTarget.posX, Unit.focusTarget.target.posX);
        // True when this unit is outside the pair on the side it faces: before the smaller x with
        // flag 1 set, or past the larger x with flag 1 clear.
        if (posX < min && hasFlag(1) || posX > max && !hasFlag(1)) {
            return true;
        }
        return false;
    }

    private boolean isFree() {
        // Free only when neither action bit 2 nor the top bit 0x80000000 is set.
        if (!hasActionBit(0x2) && !hasActionBit(0x80000000)) {
            return true;
        }
        return false;
    }

    final boolean tryAttack(Unit other) {
        // An attack needs a target, an expired cooldown and a positive distToPlayer; anything else
        // returns false with no side effects.
        if (other != null && attackCooldown <= 0x0 && distToPlayer > 0) {
            if (kind == 0x6) {
                // A kind-6 unit refuses while the unit named by counters[7] sits in state 0x3ef.
                Unit found = getById(counters[0x7], false);
                if (found != null && found.state == 0x3ef) {
                    return false;
                }
            }
            Unit peer = other;
            int canHit;
            // Only type-one or type-two peers can be hit, and only during the listed animations or
            // while holding action bit 0x80.
            if (peer.isTypeTwo() || peer.isTypeOne()) {
                int anim;
                if ((anim = peer.animation.animId) == 0x1d || anim == 0x20 || anim == 0x23 || anim == 0x1e || anim == 0x21 || anim == 0x24 || anim == 0x1f || anim == 0x22 || anim == 0x25 || anim == 0x67 || anim == 0x68 || anim == 0x69) {
                    canHit = 1;
                } else if (peer.hasActionBit(0x80)) {
                    canHit = 1;
                } else {
                    canHit = 0x0;
                }
            } else {
                canHit = 0x0;
            }
            if (canHit == 0) {
                return false;
            }
            int strike = 0x0;
            int isSpecial = 0x0;
            int captured = 0x0;
            // The else branch runs only when the target is kind 1, 2 or 0x24, holds bit 0x80, has
            // non-empty bounds and overlaps this unit. That case counts as a strike, flagged
            // 0x80000 and repositioned.
            if (other.kind != 0x2 && other.kind != 0x1 && other.kind != 0x24 || !other.hasActionBit(0x80)
                    || other.bounds[0x0] == other.bounds[0x2] || !intersects(bounds, other.bounds)) {
                // For facings 2 and 3 the target's hitBox must overlap vertically; for facings 0
                // and 1 its tileX must lie within this hitBox horizontally.
                if (Unit.lastTarget != null && intersects(bounds, Unit.lastTarget.bounds) && (Unit.lastTarget.facing2 != 0x2 && Unit.lastTarget.facing2
                        != 0x3 || Unit.lastTarget.hitBox[0x3] >= hitBox[0x1] && Unit.lastTarget.hitBox[0x1] <= hitBox[0x3])
                        && (Unit.lastTarget.facing2 != 0x0 && Unit.lastTarget.facing2 != 0x1 || Unit.lastTarget.tileX >= hitBox[0x0]
                        && Unit.lastTarget.tileX <= hitBox[0x2])) {
                    Game.playSound(0x13);
                    captured = 1;
                    ActorBehavior.executeOpcode(Unit.lastTarget, 0x0, Unit.lastTarget.state == 0x3e9 ? 0x3ea : 0x3ed, 0x0);
                } else if (other.attackBounds[0x0] != other.attackBounds[0x2] && intersects(bounds,
                        other.attackBounds) && other.attackBounds[0x2] - other.attackBounds[0x0] > 1) {
                    if (kind == 0x6 && state == 0x40e && isAhead(Unit.player)) {
                        return false;
                    }
                    if (other.kind == 0x1 && other.animation.animId == adjustIndex(0x67, other.facing2)) {
                        isSpecial = 1;
                    } else {
                        if (kind == 0x1a && state >= 0x3e8 && state <= 0x3e9) {
                            ActorBehavior.executeOpcode(this, 0x0, 0x3ea, 0x0);
                            return false;
                        }
                        strike = 1;
                    }
                    // Bit 0x8000 set on the target here is cleared again only on the finishing
                    // path further down, once distToPlayer reaches zero or less.
                    if (other.kind != 0x24 && (other.state == 0x2 || other.state == 0x3)) {
                        other.addActionBit(0x8000);
                    }
                    if (kind == 0x6 || kind == 0x22 || kind == 0x2b || kind == 0x2e || kind == 0x37 || kind == 0x3d || kind == 0x1a || kind
                            == 0x40) {
                        if (other.kind == 0x24) {
                            Unit.frameCounter = 0x6;
                        } else {
                            Unit.frameCounter = 0x4;
                        }
                    }
                    if (kind == 0x8 || kind == 0x32) {
                        Game.playSound(0x13);
                    }
                }
            } else {
                strike = 1;
                addFlag(0x80000);
                animCode = 0x96;
                reposition(this);
            }
            if (strike == 0 && captured == 0 && isSpecial == 0) {
                return false;
            }
            stop();
            // distToPlayer works as this unit's remaining health here. Example with
            // costTable[level] = 5 and distToPlayer = 20: a special hit leaves 5, a capture leaves
            // 10 and a plain strike leaves 15. Targets holding action bit 0x80, and the listed
            // kinds, drop it straight to zero.
            if (other.hasActionBit(0x80) || kind == 0x6 && attributes[0xb] == 0x2 || kind == 0x2b || kind == 0x29 || kind == 0x32) {
                distToPlayer = 0x0;
            } else if (isSpecial != 0) {
                distToPlayer -= Unit.costTable[Game.level] * 0x3;
            } else if (captured != 0) {
                distToPlayer -= Unit.costTable[Game.level] << 0x1;
            } else {
                distToPlayer -= Unit.costTable[Game.level];
            }
            // scored is 1 for a special hit, otherwise it carries the capture result.
            int scored = isSpecial != 0 ? 1 : captured;
            if (distToPlayer > 0x0) {
                // Six ticks must pass before tryAttack accepts another hit.
                attackCooldown = 0x6;
                if (kind == 0x6) {
                    // The flag is consumed once, and the health already deducted above stays
                    // deducted even though no reaction is played.
                    if (skipNextHitReaction) {
                        skipNextHitReaction = false;
                        return false;
                    }
                    if (isSpecialMode()) {
                        if (other.animation.animId != other.adjustIndex(0x23, other.facing2) && scored == 0) {
                            ActorBehavior.setMode(this, 0x60000, 0x3ed);
                            queueAction(0x9, facing2, 0x2);
                        } else if (attributes[0xb] != -1) {
                            ActorBehavior.setMode(this, 0x60000, 0x409);
                            facing2 = compareDirection(Unit.player.posX - posX, Unit.player.posY - posY);
                            queueAction(0x17, facing2, 0x2);
                            applySteer(Layout.steerSpeed, facing2);
                        } else {
                            // With attributes[0xb] at -1 the double cost is refunded, so a plain
                            // strike in special mode raises distToPlayer by one cost on net.
                            distToPlayer += Unit.costTable[Game.level] << 0x1;
                        }
                    } else if (other.animation.animId == 0x20) {
                        ActorBehavior.executeOpcode(this, 0x0, 0x3ee, 0x0);
                    } else {
                        ActorBehavior.executeOpcode(this, 0x0, 0x3ed, 0x0);
                    }
                } else if (kind == 0x3d) {
                    if (other.animation.animId != other.adjustIndex(0x23, other.facing2) && scored == 0) {
                        ActorBehavior.setMode(this, 0x60000, 0x3ed);
                        queueAction(0x9, facing2, 0x2);
                    } else {
                        ActorBehavior.setMode(this, 0x60000, 0x409);
                        facing2 = compareDirection(Unit.player.posX - posX, Unit.player.posY - posY);
                        queueAction(0x28, facing2, 0x2);
                        applySteer(Layout.steerSpeed, facing2);
                    }
                } else if (kind == 0x22) {
                    ActorBehavior.executeOpcode(this, 0x0, 0x3fc, 0x0);
                } else if (kind == 0x37) {
                    ActorBehavior.setMode(this, 0x60000, 0x3ec);
                } else if (kind == 0x1a) {
                    if (scored != 0) {
                        facing2 = compareDirection(Unit.player.posX - posX, Unit.player.posY - posY);
                        ActorBehavior.executeOpcode(this, 0x0, 0x407, 0x0);
                        delayMs = 0xbb8L;
                        applySteer(Layout.steerSpeed, facing2);
                    } else {
                        ActorBehavior.executeOpcode(this, 0x0, 0x3ee, 0x0);
                    }
                } else {
                    ActorBehavior.executeOpcode(this, 0x0, 0xbb8, 0x0);
                }
            } else {
                if (kind == 0x6) {
                    if (isSpecialMode()) {
                        if (state == 0x3f8) {
                            ActorBehavior.setMode(this, 0x60000, 0x3f9);
                            playAnimation(0x55, 0x2);
                        } else {
                            burstCount = 0x64;
                            animCode = 0x66;
                            idleTicks = 0x0;
                            ActorBehavior.setMode(this, 0x60000, 0x3ef);
                            facing2 = compareDirection(Unit.player.posX - posX, Unit.player.posY - posY);
                            queueAction(0x17, facing2, 0x2);
                            applySteer(Layout.steerSpeed, facing2);
                        }
                    } else {
                        if (state == 0x3f8) {
                            ActorBehavior.executeOpcode(this, 0x0, 0x3f9, 0x0);
                        } else {
                            if (attributes[0xb] == 0x2) {
                                ActorBehavior.executeOpcode(this, 0x0, 0x417, 0x0);
                            } else {
                                ActorBehavior.executeOpcode(this, 0x0, 0x3ef, 0x0);
                            }
                        }
                    }
                } else if (kind == 0x3d) {
                    burstCount = 0x64;
                    animCode = 0x66;
                    idleTicks = 0x0;
                    ActorBehavior.setMode(this, 0x60000, 0x3ef);
                    facing2 = compareDirection(Unit.player.posX - posX, Unit.player.posY - posY);
                    queueAction(0x28, facing2, 0x2);
                    applySteer(Layout.steerSpeed, facing2);
                } else if (kind == 0x8) {
                    if ((isSpecialMode() && other.facing2 != 0x0 && other.facing2 != 0x1) || !isSpecialMode()) {
                        setActive(Unit.player.hasFlag(1));
                    }
                    if (state == 0x3f1) {
                        ActorBehavior.executeOpcode(this, 0x0, 0x3f2, 0x0);
                    } else {
                        ActorBehavior.executeOpcode(this, 0x0, 0x3ef, 0x0);
                    }
                    // A kind-8 unit finished while linked to a kind-6 unit makes that unit ignore
                    // its own next hit reaction.
                    if (attributes[0x7] != -1) {
                        Unit blocked = getById(attributes[0x7], false);
                        if (blocked != null && blocked.kind == 0x6) {
                            skipNextHitReaction = true;
                        }
                    }
                } else if (kind == 0x22) {
                    ActorBehavior.executeOpcode(this, 0x0, 0x3fe, 0x0);
                } else if (kind == 0x1f && state == 0x3e9) {
                    ActorBehavior.executeOpcode(this, 0x0, 0x3ea, 0x0);
                } else if (kind == 0x32) {
                    ActorBehavior.executeOpcode(this, 0x0, state != 0x3ec && state != 0x3eb ? 0x3ea : 0x3ed, 0x0);
                } else if (kind == 0x37) {
                    ActorBehavior.setMode(this, 0x60000, 0x3ed);
                } else if (kind == 0x1a) {
                    if (hasFlag(0x4)) {
                        burstCount = 0x64;
                        animCode = 0x66;
                        idleTicks = 0x0;
                        ActorBehavior.setMode(this, 0x60000, 0x3ef);
                        facing2 = compareDirection(Unit.player.posX - posX, Unit.player.posY - posY);
                        queueAction(0x3, facing2, 0x2);
                        applySteer(Layout.steerSpeed, facing2);
                    } else {
                        ActorBehavior.executeOpcode(this, 0x0, 0x3ef, 0x0);
                    }
                } else if (kind == 0x3b) {
                    ActorBehavior.executeOpcode(this, 0x0, 0x3ed, 0x0);
                } else if (kind == 0x40) {
                    ActorBehavior.executeOpcode(this, 0x0, 0x3ee, 0x0);
                } else {
                    ActorBehavior.executeOpcode(this, 0x0, 0xbb9, 0x0);
                }
                other.clearActionBit(0x8000);
            }
            return true;
        }
        return false;
    }

    final boolean tryCapture(Unit other) {
        // Null targets, a busy game and targets in state 0x36 are never captured.
        if (other == null || Game.busyCount != 0 || other.state == 0x36) {
            return false;
        }
        if (kind == 0x0 || kind == 0x1f) {
            if (intersects(other.bounds, bounds)) {
                if (!other.hasActionBit(0x80) && !other.hasActionBit(0x100)) {
                    other.applyAction(0x5, 0x0, this);
                    return true;
                }
            }
            return false;
        }
        if (kind == 0x17 || kind == 0x25 || kind == 0x27) {
            if (intersects(other.bounds, bounds) && !other.hasActionBit(0x80) && !other.hasActionBit(0x100)) {
                other.applyAction(0x1, 0x0, this);
                return true;
            }
        } else {
            if (kind == 0x35) {
                // Kind 0x35 tests the target's hitBox rather than its bounds.
                if (intersects(other.hitBox, bounds) && !other.hasActionBit(0x80) && !other.hasActionBit(0x100)) {
                    other.applyAction(0x1, 0x0, this);
                    return true;
                }
            } else {
                if (attackBounds[0x0] != attackBounds[0x2] && intersects(other.bounds, attackBounds)) {
                    if (kind == 0x6 && (state == 0x3fe || state == 0x402)) {
                        // Kind 6 in states 0x3fe or 0x402 runs this even when the capture is then
                        // rejected below.
                        ActorBehavior.executeFlagged(this, -0x1, 0x0);
                    }
                    if (other.hasActionBit(0x80) || other.hasActionBit(0x100)) {
                        return false;
                    }
                    // Kinds 0x2a and 0x33 in special mode also need the target's hitBox inside the
                    // attack bounds.
                    if (!(kind == 0x2a || kind == 0x33) || intersects(other.hitBox, attackBounds) || !isSpecialMode()) {
                        other.applyAction(0x1, 0x0, this);
                        if (intersects(Unit.player.bounds, bounds)) {
                            stop();
                        }
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    private void applyAction(int code, int param, Unit other) {
        if (code == 0) {
            Unit.altSprite.addActionBit(0x2);
        } else {
            if (code == 1) {
                if (!canAct()) {
                    return;
                }
                // Spawns at the horizontal centre of bounds, 0x12 above the top edge.
                spawn(0x17, 0x27, bounds[0x0] + bounds[0x2] >> 0x1, bounds[0x1] - 0x12, 0x0, 0x0);
                // Health drops by level plus one and is clamped at zero, so level 2 costs 3 per hit.
                Unit.playerHealth -= Game.level + 1;
                if (Unit.playerHealth < 0) {
                    Unit.playerHealth = 0;
                }
                int opcode = 0x5;
                // Action bit 0x10000 swaps the reaction opcode from 5 to 0x1d.
                if (hasActionBit(0x10000)) {
                    opcode = 0x1d;
                }
                if (hasFlag(4)) {
                    ActorBehavior.setMode(this, 0x60000, opcode);
                    facing2 = compareDirection(other.posX - Unit.player.posX, other.posY - Unit.player.posY);
                } else {
                    if (flags == 0x30000) {
                        ActorBehavior.executeOpcode(this, 0x30000, opcode, 0x0);
                    } else {
                        if (flags == 0x20000) {
                            ActorBehavior.executeOpcode(this, 0x20000, opcode, 0x0);
                        } else {
                            ActorBehavior.executeOpcode(this, 0x10000, opcode, 0x0);
                        }
                    }
                    Unit peer = other;
                    Unit me = this;
                    // Facing is set from which side the attacker's tile lies on; equal tiles leave
                    // it unchanged.
                    if (peer.tileX > me.tileX) {
                        me.setActive(false);
                    } else {
                        if (peer.tileX < me.tileX) {
                            me.setActive(true);
                        }
                    }
                    // Horizontal speed keeps its magnitude and takes its sign from flag 1.
                    if (hasFlag(0x1)) {
                        setSpeedX(Math.abs(velX));
                    } else {
                        setSpeedX(-Math.abs(velX));
                    }
                }
                // Bit 0x100 makes canAct refuse further hits for kinds 1, 2 and 0x24 until it is
                // cleared.
                addActionBit(0x100);
                if (other.kind == 0x6) {
                    recoveryTicks = 0x14;
                } else {
                    recoveryTicks = 0x20;
                }
                if (kind == 0x2) {
                    if (!Game.isReady()) {
                        Game.reset();
                    }
                    Game.playSound(0xc);
                }
            } else if (code == 0x5) {
                if (!canAct()) {
                    return;
                }
                Unit.playerHealth -= Game.level + 1;
                spawn(0x17, 0x27, bounds[0x0] + bounds[0x2] >> 0x1, bounds[0x1] - 0x12, 0x0, 0x0);
                if (Unit.playerHealth < 0) {
                    Unit.playerHealth = 0;
                }
                ActorBehavior.executeOpcode(this, 0x20000, 0x6e, 0x0);
                if (other.kind == 0x0) {
                    setSpeedY(Layout.knockUpSpeed);
                } else {
                    setSpeedY(Layout.altKnockUpSpeed);
                }
                addActionBit(0x100);
                recoveryTicks = 0x20;
                if (kind == 0x2) {
                    Game.playSound(0xc);
                }
            } else if (code == 0x4) {
                if (hasFlag(0x4)) {
                    stop();
                    ActorBehavior.setMode(this, 0x60000, 0x8);
                    playAnimation(0x1c, 0x2);
                } else {
                    ActorBehavior.executeOpcode(this, 0x10000, 0x8, 0x0);
                }
                playAnimation(0x1c, 0x2);
                // Recovery time is attributes[7] times 16, so 3 gives 48. A zero value falls back
                // to 0x80.
                int speed = other.attributes[0x7] << 0x4;
                recoveryTicks = speed;
                Game.lastSpeed = speed;
                if (recoveryTicks == 0) {
                    recoveryTicks = 0x80;
                    Game.lastSpeed = 0x80;
                }
                // Bit 0x80 replaces 0x100 here, and canAct still blocks both.
                addActionBit(0x80);
                clearActionBit(0x100);
                idleTicks = 0x0;
            }
        }
    }

    private boolean canAct() {
        // Kinds other than 1, 2 and 0x24 can always act. Those three need neither bit 0x80 nor
        // 0x100 and an animation outside 0x29 to 0x2b.
        if (kind != 0x2 && kind != 0x1 && kind != 0x24
                || !hasActionBit(0x80) && !hasActionBit(0x100) && animation.animId != 0x29 && animation.animId != 0x2a
                && animation.animId != 0x2b) {
            return true;
        }
        return false;
    }

    private void attackNearest(boolean useTarget) {
        short slot = -0x1;
        int animId = -0x1;
        // Only kind 0x29 reads a slot; for other kinds it stays -1.
        if (kind == 0x29) {
            slot = attributes[0xd];
            animId = animation.animId;
        }
        Unit target = getById(slot, false);
        if (target == null) {
            return;
        }
        // Range is attributes[8] shifted left by 8, so 4 gives 1024; zero or negative uses
        // defaultRange.
        int range = target.attributes[0x8] << 0x8;
        if (range <= 0) {
            range = Layout.defaultRange;
        }
        // With useTarget the spawn aims at the target's position, otherwise at counters[4] and
        // counters[5].
        if (useTarget) {
            boolean ok = steerTowards(target.posX, target.posY, range, Game.mulFixed(range, Game.timeScale), animId, target);
            if (ok) {
                return;
            }
        } else {
            steerTowards(counters[0x4], counters[0x5], range, Game.mulFixed(range, Game.timeScale), animId, target);
        }
    }

    private void updateTimedAction() {
        short slot = -0x1;
        int animId = 0x3;
        int kindArg = 0x0;
        if (kind == 0x6) {
            slot = attributes[0xc];
        } else {
            if (kind == 0x1b) {
                slot = attributes[0xa];
                // Example: state 0x3fa gives animation 0xb + 2 = 0xd.
                kindArg = animId = 0xb + (state - 0x3f8);
            } else {
                if (kind == 0x33) {
                    slot = attributes[0x7];
                    kindArg = animId = animation.animId;
                } else {
                    if (kind == 0x29) {
                        slot = attributes[0xd];
                        kindArg = animId = animation.animId;
                    } else if (kind == 0x1d) {
                        slot = attributes[0x7];
                        kindArg = animId = animation.animId;
                    } else if (kind == 0x3d) {
                        slot = attributes[0xf];
                        kindArg = animId = animation.animId;
                    }
                }
            }
        }
        // Slot 0 and negative slots are both treated as no target.
        if (slot <= 0x0) {
            return;
        }
        Unit target = getById(slot, false);
        if (target == null) {
            return;
        }
        int range = target.attributes[0x8] << 0x8;
        if (range <= 0) {
            range = Layout.defaultRange;
        }
        // counters[3] is the phase: 0 moves toward the waypoint, 1 waits out the target's
        // attributes[7] as delayMs.
        if (counters[0x3] == 0) {
            boolean ok = steerTowards(target.posX, target.posY, range, Game.mulFixed(range, Game.timeScale), animId, target);
            if (ok) {
                playAnimation(kindArg, 0x0);
                delayMs = target.attributes[0x7];
                counters[0x3] = 1;
            }
        } else {
            if (counters[0x3] == 1) {
                delayMs -= Game.frameMillis;
                if (delayMs <= 0x0) {
                    short next;
                    // The phase returns to 0 only when the next waypoint exists. Otherwise it
                    // stays at 1 and delayMs keeps counting below zero.
                    if (getById(next = target.attributes[0x6], false) != null) {
                        counters[0x3] = 0;
                    }
                    if (kind == 0x6) {
                        attributes[0xc] = next;
                    } else {
                        if (kind == 0x1b) {
                            attributes[0xa] = next;
                        } else if (kind == 0x33) {
                            attributes[0x7] = next;
                        } else {
                            if (kind == 0x38) {
                                attributes[0xa] = next;
                            } else if (kind == 0x29) {
                                attributes[0xd] = next;
                            } else if (kind == 0x1d) {
                                attributes[0x7] = next;
                            } else if (kind == 0x3d) {
                                attributes[0xf] = next;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One game actor; update() runs a per-frame state machine keyed by state (values from 1000 up) and
     * by flags, kind and attributes[11]. Actors are chained through nextInList, starting from the
     * static actorListHead.
     */

    public static boolean paused;
    public static int instanceCount;
    private static boolean highlighted;
    private static boolean hidden;
    private static int[] tmpValues;
    private boolean dirty = false;
    public static boolean ready;
    private static boolean busy;
    public static boolean started;
    public static byte[] buffer;

    /**
     * Three paths: a mismatch freeze, the special-mode path (flags exactly 0x060000), and a
     * dispatch on attributes[11] (0/1/7/8, 2, 4). Early returns also skip the pushSprite at the
     * end.
     */
    private void update() {
        // When flag 0x04 disagrees with isSpecialMode() the unit only halts this frame. State 1022
        // is exempt from stop() and keeps its velocity.
        if (hasFlag(0x04) != isSpecialMode()) {
            if (this.state != 1022) {
                stop();
            }

            return;
        }

        // If special mode is on but flags are not exactly 0x060000, control falls through to the
        // attributes[11] dispatch below.
        if (isSpecialMode() && this.flags == 0x060000) {
            // Kind 26 and attributes[11] == 0 take the patrol branch and attributes[11] == 1 the
            // shooter branch. Any other value skips both but still reaches the 1005/1007/1008
            // handling below.
            if (this.kind != 26 && attributes[11] != 0) {
                if (attributes[11] == 1) {
                    if (this.state == 1000) {
                        if (tickTimeout()) {
                            this.delayMs = 0;
                            ActorBehavior.setMode(this, 0x060000, 1004);

                            queueAction(35, this.facing2, 2);
                        }
                    } else if (this.state == 1004) {
                        // A non-empty attack box (left != right) allows a spawn. target acts as a
                        // latch, so only one hitbox spawns per attack animation until it is reset
                        // to null when the animation ends.
                        if (this.attackBounds[0] != this.attackBounds[2]) {
                            if (target == null) {
                                Unit hitbox;

                                if (this.attributes[16] == 62) {
                                    // The two spawns differ only in their second argument, chosen
                                    // by attributes[16].
                                    hitbox = spawn(21, 4170, this.attackBounds[0], this.attackBounds[1], 0, 10);
                                } else {
                                    hitbox = spawn(21, 74, this.attackBounds[0], this.attackBounds[1], 0, 10);
                                }
                                target = hitbox;

                                // The hitbox copies flag 0x01 and facing2 before its animation is
                                // created, so it starts in the parent's direction.
                                hitbox.setActive(hasFlag(0x01));

                                hitbox.facing2 = this.facing2;

                                ActorBehavior.setMode(hitbox, 0x060000, 1000);

                                hitbox.queueAction(74, hitbox.facing2, 0);
                            }
                        }

                        if (isAnimationDone()) {
                            target = null;
                            ActorBehavior.setMode(this, 0x060000, 1000);

                            queueAction(0, this.facing2, 2);

                            this.delayMs = 2000;
                        }
                    }
                }
            } else {
                // Collisions are resolved before the state logic, so the checks below see the
                // corrected position.
                TileCollision.applyCollisions(this);

                if (this.state == 1000) {
                    stop();

                    this.facing2 = compareDirection(player.posX - this.posX, player.posY - this.posY);
                    if (tickTimeout()) {
                        ActorBehavior.setMode(this, 0x060000, 1001);

                        planPatrol();
                    }
                } else if (this.state == 1002) {
                    stop();

                    if (isAnimationDone()) {
                        ActorBehavior.setMode(this, 0x060000, 1000);

                        this.facing2 = compareDirection(player.posX - this.posX, player.posY - this.posY);
                        if (this.kind == 61) {
                            queueAction(3, this.facing2, 0);

                            this.delayMs = Game.randomBetween(500, 1000);
                        } else {
                            queueAction(3, this.facing2, 0);

                            this.delayMs = Game.randomBetween(500, 1000);
                        }
                    }
                } else if (this.state == 1001) {
                    planAttack();
                } else if (this.state == 1003) {
                    Game.playSound(9);

                    stop();

                    tryCapture(player);

                    if (isAnimationDone()) {
                        ActorBehavior.setMode(this, 0x060000, 1000);

                        this.facing2 = compareDirection(player.posX - this.posX, player.posY - this.posY);
                        if (this.kind == 61) {
                            queueAction(0, this.facing2, 0);

                            if (hasActionBit(512)) {
                                this.delayMs = Game.randomBetween(500, 1000);
                            } else {
                                this.delayMs = Game.randomBetween(1000, 1500);
                            }
                        } else if (this.kind == 6) {
                            queueAction(0, this.facing2, 0);

                            if (hasActionBit(512)) {
                                this.delayMs = Game.randomBetween(500, 1000);
                            } else {
                                this.delayMs = Game.randomBetween(1000, 1500);
                            }
                        } else if (this.kind == 26) {
                            queueAction(2, this.facing2, 0);

                            if (hasActionBit(512)) {
                                this.delayMs = Game.randomBetween(500, 1000);
                            } else {
                                this.delayMs = Game.randomBetween(1000, 1500);
                            }
                        }

                        addActionBit(0x10);
                    }
                } else if (this.state == 1028) {
                    if (isAnimationDone()) {
                        int anim = Game.randomBetween(0, 100) < 50 ? 1029 : 1030;

                        ActorBehavior.setMode(this, 0x060000, anim);
                        playAnimation(anim == 1029 ? 114 : 115, 2);

                        this.animCode = 98;

                        reposition(this);
                    }
                } else if (this.state == 1029 || this.state == 1030) {
                    if (isAnimationDone()) {
                        ActorBehavior.setMode(this, 0x060000, 1002);

                        // attributes[2] and [3] are compared directly with tileX at 448, so they
                        // share tileX units. Shifting left by 8 converts them to posX units; for
                        // example, 10 becomes 2560.
                        this.facing2 = compareDirection((attributes[2] << 8) - this.posX,
                                (attributes[3] << 8) - this.posY);
                        queueAction(32, this.facing2, 0);

                        // 0x200 is the same bit as 512 tested elsewhere; it marks the unit as
                        // engaged with the player.
                        addActionBit(0x200);
                    }
                } else if (this.state == 1033 || this.state == 1031 || this.state == 1032) {
                    Unit npc = this;

                    if (this.state == 1033) {
                        npc.yieldToBlocker();

                        if (npc.isAnimationDone()) {
                            ActorBehavior.setMode(npc, 0x060000, 1031);

                            if (npc.kind == 61) {
                                npc.queueAction(43, npc.facing2, 2);
                            } else {
                                npc.queueAction(117, npc.facing2, 2);
                            }
                        }
                    } else if (npc.state == 1031) {
                        npc.stop();

                        if (npc.isAnimationDone()) {
                            ActorBehavior.setMode(npc, 0x060000, 1032);

                            if (npc.kind == 61) {
                                npc.queueAction(26, npc.facing2, 2);
                            } else if (npc.kind == 6) {
                                npc.queueAction(120, npc.facing2, 2);
                            } else if (npc.kind == 26) {
                                npc.queueAction(7, npc.facing2, 2);
                            }
                        }
                    } else if (npc.state == 1032) {
                        npc.stop();

                        if (npc.isAnimationDone()) {
                            ActorBehavior.setMode(npc, 0x060000, 1000);

                            if (npc.kind == 61) {
                                npc.queueAction(0, npc.facing2, 0);

                                if (npc.hasActionBit(512)) {
                                    npc.delayMs = Game.randomBetween(500, 1000);
                                } else {
                                    npc.delayMs = Game.randomBetween(1000, 1500);
                                }
                            } else if (npc.kind == 6) {
                                npc.queueAction(0, npc.facing2, 0);

                                if (npc.hasActionBit(512)) {
                                    npc.delayMs = Game.randomBetween(500, 1000);
                                } else {
                                    npc.delayMs = Game.randomBetween(1000, 1500);
                                }
                            } else if (npc.kind == 26) {
                                npc.queueAction(2, npc.facing2, 0);

                                if (npc.hasActionBit(512)) {
                                    npc.delayMs = Game.randomBetween(500, 1000);
                                } else {
                                    npc.delayMs = Game.randomBetween(1000, 1500);
                                }
                            }
                        }
                    }
                }

                // This runs after the state switch, so a unit that just entered 1000 or 1001 can
                // be moved to 1002 in the same frame.
                if (this.state == 1000 || this.state == 1001) {
                    if (clearsPath(player) && !hasActionBit(512)) {
                        // Kind 26 still gets bit 512 set but keeps its current state and
                        // animation.
                        if (this.kind != 26) {
                            ActorBehavior.setMode(this, 0x060000, 1002);

                            this.facing2 = compareDirection(player.posX - this.posX, player.posY - this.posY);
                            if (this.kind == 61) {
                                this.queueAction(37, this.facing2, 2);
                            } else {
                                this.queueAction(32, this.facing2, 2);
                            }
                        }

                        addActionBit(0x200);
                    } else if (!clearsPath(player) && hasActionBit(512)) {
                        ActorBehavior.setMode(this, 0x060000, 1000);

                        clearActionBit(512);

                        if (this.kind == 61) {
                            queueAction(0, this.facing2, 0);

                            this.delayMs = Game.randomBetween(1000, 1500);
                        } else if (this.kind == 6) {
                            queueAction(0, this.facing2, 0);

                            this.delayMs = Game.randomBetween(1000, 1500);
                        } else if (this.kind == 26) {
                            queueAction(2, this.facing2, 0);

                            this.delayMs = Game.randomBetween(1000, 1500);
                        }
                    }
                }
            }

            // Shared by both special-mode sub-branches and by attributes[11] values that matched
            // neither.
            if (this.state == 1005) {
                applySteer(Layout.STEER_SPEED, this.facing2);

                if (isAnimationDone()) {
                    ActorBehavior.setMode(this, 0x060000, 1000);

                    queueAction(0, this.facing2, 2);

                    this.delayMs = 2000;

                    stop();
                }
            } else if (this.state == 1007) {
                // idleTicks is post-incremented and never reset here. For the first 8 frames
                // burstCount rises by 25 (up to +200); after that it falls by 25 per frame.
                if (this.idleTicks++ < 8) {
                    this.burstCount += 25;
                } else {
                    this.burstCount -= 25;
                    if (this.burstCount <= 100) {
                        this.animCode = 98;

                        reposition(this);
                    }
                }

                // Once the floor is reached, each frame drops 100 to 75, which calls reposition,
                // then clamps back to 100. reposition therefore runs every frame from then on.
                if (this.burstCount < 100) {
                    this.burstCount = 100;
                }

                // Only for vertical motion. A kind-41 actor whose attributes[10] is in
                // {3,8,11,14,15} and which overlaps hitBox stops the unit if compareDirection
                // gives 0 while velY < 0, or 1 while velY > 0. The first match ends the scan.
                if (this.velY != 0) {
                    Unit child = actorListHead;

                    while (child != null) {
                        if (child.hasFlag(0x1000) && child.kind == 41 && (child.attributes[10] == 3
                                || child.attributes[10] == 8 || child.attributes[10] == 11
                                || child.attributes[10] == 14 || child.attributes[10] == 15)) {
                            if (intersects(child.bounds, this.hitBox)) {
                                if ((compareDirection(child.posX - this.posX,
                                        child.posY - this.posY) == 0 && this.velY < 0)
                                        || (compareDirection(child.posX - this.posX,
                                        child.posY - this.posY) == 1 && this.velY > 0)) {
                                    stop();
                                    break;
                                }
                            }
                        }

                        child = child.nextInList;
                    }
                }

                if (isAnimationDone()) {
                    stop();

                    // burstCount is reset before entering 1008, so the next 1007 growth starts
                    // from zero.
                    this.burstCount = 0;
                    this.animCode = 98;

                    if (this.kind == 61) {
                        ActorBehavior.setMode(this, 0x060000, 1008);
                        queueAction(15, this.facing2, 2);
                    } else if (this.kind == 6) {
                        ActorBehavior.setMode(this, 0x060000, 1008);
                        queueAction(18, this.facing2, 2);
                    } else if (this.kind == 26) {
                        ActorBehavior.setMode(this, 0x060000, 1008);
                        queueAction(4, this.facing2, 2);
                    }
                }

                // Runs every frame of 1007, so no velocity set during this state carries into the
                // next frame.
                stop();
            } else if (this.state == 1008) {
                if (isAnimationDone()) {
                    destroy(true);
                }
            }

            // Kind 26 never attacks or pushes the player on this path.
            if (this.kind != 26) {
                tryAttack(player);

                if (this.state != 1007 && this.state != 1008 && this.state != 1016
                        && this.state != 1017 && this.state != 1005 && this.state != 1006) {
                    pushSprite(player);
                }
            }

            // Special mode always ends here, skipping the shared pushSprite at the end of the
            // method.
            return;
        }

        if (attributes[11] == 0 || attributes[11] == 1 || attributes[11] == 7 || attributes[11] == 8) {
            TileCollision.adjustPosition(this, true);

            if (this.state == 1000) {
                // Types 1 and 8 never walk; while engaged they only face the player and fire when
                // the timer expires.
                if (attributes[11] == 1 || attributes[11] == 8) {
                    if (hasActionBit(512)) {
                        // A player at the same x counts as "not right", giving setActive(true),
                        // the same result as the <= test at 414.
                        if (player.posX > this.posX) {
                            setActive(false);
                        } else {
                            setActive(true);
                        }

                        if (tickTimeout()) {
                            if (attributes[11] == 8) {
                                ActorBehavior.executeOpcode(this, 0, 1042, 0);

                                Game.playSound(8);
                            } else if (hasActionBit(1) && scoreTarget(player) != 4) {
                                ActorBehavior.executeOpcode(this, 0, 1004, 0);
                            } else {
                                ActorBehavior.executeOpcode(this, 0, 1003, 0);
                            }
                        }
                    }
                } else if (tickTimeout()) {
                    if (hasActionBit(512)) {
                        if (scoreTarget(player) == 4) {
                            if (attributes[11] == 7) {
                                ActorBehavior.executeOpcode(this, 0, 1037, 0);
                            } else {
                                ActorBehavior.executeOpcode(this, 0, 1003, 0);
                            }
                        } else {
                            //player left, look left - right, look right
                            if (player.posX <= this.posX) {
                                setActive(true);
                            } else {
                                setActive(false);
                            }

                            // Engagement range in tileX units: 30, or 60 for type 7.
                            int range = 30;
                            if (attributes[11] == 7) range = 60;

                            if (hasActionBit(1)) {
                                ActorBehavior.executeOpcode(this, 0, 1004, 0);
                            } else {
                                // This is the exact negation of the test at 501 (dy > 18 && dx <
                                // range) that sends a walking unit back to 1000.
                                if (Math.abs(player.tileY - this.tileY) <= 18 || Math.abs(player.tileX - this.tileX) >= range) {
                                    // Type 7 within 60 gets the opposite sign from every other
                                    // case.
                                    if (attributes[11] == 7 && Math.abs(player.tileX - this.tileX) < 60) {
                                        setSpeedX(hasFlag(0x01) ? Layout.WALK_SPEED : -Layout.WALK_SPEED);
                                    } else {
                                        setSpeedX(hasFlag(0x01) ? -Layout.WALK_SPEED : Layout.WALK_SPEED);
                                    }

                                    // Ledge probe. cx is the current cell, y is the cell just
                                    // below bounds[3], and x is two cells ahead in the direction
                                    // of velX. velX is read after setSpeedX, so the probe looks in
                                    // the new direction.
                                    int cx = Game.fromFixed(this.posX) / 18;

                                    int y = (this.bounds[3] + 1) / 18;

                                    int x = this.velX > 0 ? cx + 2 : cx - 2;

                                    if (TileCollision.getTileAt(cx, y) == 2 && TileCollision.getTileAt(x, y) == -1) {
                                        stop();
                                    } else {
                                        ActorBehavior.executeOpcode(this, 0, 1001, 0);
                                    }
                                }
                            }
                        }
                    } else {
                        // Home check: a zero-width patrol range (attributes[7] == [8]) and within
                        // one frame's walk, mulFixed(WALK_SPEED, timeScale), of attributes[2]. At
                        // home the unit only turns toward the player.
                        if (attributes[7] == attributes[8] && Math.abs(this.tileX - attributes[2]) < Game.fromFixed(Game.mulFixed(Layout.WALK_SPEED, Game.timeScale))) {
                            if (player.posX <= this.posX) {
                                setActive(true);
                            } else {
                                setActive(false);
                            }
                        } else {
                            // The static fastMode2 and flipped flags can block the turn here,
                            // depending on flag 0x01.
                            if (this.tileX > attributes[7] && (!hasFlag(0x01) || !fastMode2)) {
                                if (this.tileX >= attributes[8] || (!hasFlag(0x01) && flipped)) {
                                    setActive(true);
                                }
                            } else {
                                setActive(false);
                            }

                            ActorBehavior.executeOpcode(this, 0, 1001, 0);
                        }
                    }
                }
            } else if (this.state == 1001) {
                if (hasActionBit(512)) {
                    if (scoreTarget(player) == 4) {
                        if (attributes[11] == 7) {
                            ActorBehavior.executeOpcode(this, 0, 1037, 0);
                        } else {
                            Game.playSound(9);

                            ActorBehavior.executeOpcode(this, 0, 1003, 0);
                        }
                    } else {
                        if (player.posX <= this.posX) {
                            setActive(true);
                        } else {
                            setActive(false);
                        }

                        if (attributes[11] == 7 && Math.abs(player.tileX - this.tileX) < 60) {
                            if (!hasFlag(0x01)) {
                                // Only the sign changes; the current speed magnitude is kept.
                                setSpeedX(-Math.abs(this.velX));
                            } else {
                                setSpeedX(Math.abs(this.velX));
                            }
                        } else {
                            if (hasFlag(0x01)) {
                                setSpeedX(-Math.abs(this.velX));
                            } else {
                                setSpeedX(Math.abs(this.velX));
                            }
                        }

                        int range = 30;
                        if (attributes[11] == 7) range = 60;

                        if (Math.abs(player.tileY - this.tileY) > 18 && Math.abs(player.tileX - this.tileX) < range) {
                            ActorBehavior.executeOpcode(this, 0, 1000, 0);
                        }
                    }
                } else {
                    // At the end of the patrol range, the pause is taken from attributes[9] or
                    // [10] according to flag 0x01.
                    if (isBlockedBetween(attributes[7], attributes[8])) {
                        delayMs = hasFlag(0x01) ? attributes[9] : attributes[10];

                        ActorBehavior.executeOpcode(this, 0, 1000, 0);
                    }
                }

                updateSpeed();
            } else if (this.state == 1027) {
                // The whole list is scanned with no early exit. The unit stays in 1027 while any
                // flagged kind-0 actor with attributes[13] == 2 overlaps its bounds.
                boolean canFallthrough = false;

                Unit child = actorListHead;

                while (child != null) {
                    if (child.hasFlag(0x1000) && child.kind == 0 && child.attributes[13] == 2) {
                        if (intersects(child.bounds, this.bounds)) {
                            canFallthrough = true;
                        }
                    }

                    child = child.nextInList;
                }

                if (!canFallthrough) {
                    ActorBehavior.executeFlagged(this, -1, 0);
                }
            } else if (this.state == 1003) {
                Game.playSound(9);

                // Horizontal motion stops only while the unit overlaps the player. delayMs is
                // reset to 1000 on every frame of 1003.
                if (intersects(player.bounds, this.bounds)) {
                    this.velX = 0;
                }

                tryCapture(player);

                delayMs = 1000;
            } else if (this.state == 1004 || this.state == 1042) {
                delayMs = 1000;

                if (this.attackBounds[0] != this.attackBounds[2]) {
                    // + binds tighter than >>, so this is the box midpoint (a0 + a2) >> 1; for
                    // example, 40 and 60 give 50. The special-mode spawn at 77 uses the corner
                    // instead.
                    int ox = this.attackBounds[0] + this.attackBounds[2] >> 1;
                    int oy = this.attackBounds[1] + this.attackBounds[3] >> 1;

                    Unit hitbox;

                    if (this.attributes[16] == 62) {
                        hitbox = spawn(21, 4170, ox, oy, 0, 10);
                    } else {
                        hitbox = spawn(21, 74, ox, oy, 0, 10);
                    }

                    hitbox.setActive(hasFlag(0x01));

                    if (this.state == 1042) {
                        ActorBehavior.executeOpcode(hitbox, 0, 1001, 0);
                    } else {
                        ActorBehavior.executeOpcode(hitbox, 0, 1000, 0);
                    }
                }
            } else if (this.state == 1009) {
                // Growth and destruction need burstCount to be non-zero first; at zero the unit
                // just waits.
                if (burstCount != 0) {
                    burstCount += 30;
                    if (isAnimationDone()) {
                        destroy(true);
                    }
                }
            } else if (this.state == 1010) {
                // An egg spawns on every update whose frame is 10 or 11. spawnChild runs once,
                // guarded by counters[4].
                if (this.animation.frame >= 10 && this.animation.frame <= 11) {
                    Unit eggA = spawn(16, 0, this.tileX, this.tileY - 80, 0, 0);

                    eggA.counters[2] = posY;
                    eggA.animCode = 100;

                    reposition(eggA);

                    // The sign comes from the player's flag 0x01, not this unit's.
                    eggA.velX = (player.hasFlag(0x01) ? -1 : 1) * Game.randomBetween(Layout.LAUNCH_SPEED_X_MIN, Layout.LAUNCH_SPEED_X_MAX);
                    eggA.velY = -Game.randomBetween(Layout.LAUNCH_SPEED_Y_MIN, Layout.LAUNCH_SPEED_Y_MAX);

                    eggA.addFlag(0x80000);

                    ActorBehavior.setMode(eggA, 0, 1002);

                    if (this.counters[4] == 0) {
                        spawnChild(attributes[13]);

                        this.counters[4] = 1;
                    }
                }

                if (this.animation.frame >= 16) {
                    setSpeedX(hasFlag(0x01) ? -Layout.WALK_SPEED << 1 : Layout.WALK_SPEED << 1);
                }

                // The unit is removed once tileX leaves the window [baseX, baseX + VIEW_WIDTH].
                if (this.tileX < baseX || this.tileX > baseX + Layout.VIEW_WIDTH) {
                    destroy(true);
                }
            } else if (this.state == 1028 || this.state == 1034) {
                if (isAnimationDone()) {
                    int value = 0;

                    if (Game.randomBetween(0, 100) < 50) {
                        value = 1029;
                    } else {
                        value = 1030;
                    }

                    // For 1034 a second random draw replaces the first.
                    if (this.state == 1034) {
                        value = Game.randomBetween(0, 100) < 50 ? 1035 : 1036;
                    }

                    ActorBehavior.executeOpcode(this, 0, value, 0);

                    this.animCode = 98;

                    reposition(this);
                }
            } else if (this.state == 1038) {
                int px = hasFlag(0x01) ? Layout.SLIDE_ACCEL : -Layout.SLIDE_ACCEL;

                this.velX += px;

                tryCapture(player);

                int cx = Game.fromFixed(this.posX) / 18;

                int y = (this.bounds[3] + 1) / 18;

                int x = this.velX > 0 ? cx + 2 : cx - 2;

                // < 1 matches both 0 and -1, whereas the ledge tests elsewhere match exactly -1 or
                // 0.
                if (TileCollision.getTileAt(cx, y) == 2 && TileCollision.getTileAt(x, y) < 1) {
                    stop();

                    ActorBehavior.executeOpcode(this, 0, 1039, 0);

                    this.delayMs = 1000;
                } else {
                    if (TileCollision.getTileAt(cx, y) == 0) {
                        this.velY += Layout.SLIDE_ACCEL;
                    }

                    // The slide ends when speed falls below one acceleration step, when the range
                    // attributes[2] ± counters[2] is blocked, or at a ledge. It then has a 50/50
                    // chance of going to 1000 or pausing in 1039.
                    if (Math.abs(this.velX) < Layout.SLIDE_ACCEL || isBlockedBetween(attributes[2] - counters[2], attributes[2] + counters[2]) || (TileCollision.getTileAt(cx, y) == 2 && TileCollision.getTileAt(x, y) == -1)) {
                        setSpeedX(0);

                        if (Game.randomBetween(0, 100) < 50) {
                            ActorBehavior.executeOpcode(this, 0, 1000, 0);
                        } else {
                            ActorBehavior.executeOpcode(this, 0, 1039, 0);

                            this.delayMs = 1000;
                        }

                        updateSpeed();
                    } else {
                        // tileRight is checked when moving right and tileLeft when moving left;
                        // either equal to 2 ends the slide in 1040.
                        if ((this.velX > 0 && tileRight == 2) || (this.velX < 0 && tileLeft == 2)) {
                            ActorBehavior.executeOpcode(this, 0, 1040, 0);

                            this.delayMs = 1000;
                        } else {
                            Unit child = actorListHead;

                            while (child != null) {
                                if (child.hasFlag(0x1000) && child.kind == 41 && child.state == 1009) {
                                    if (intersects(this.bounds, child.bounds)) {
                                        ActorBehavior.executeOpcode(this, 0, 1040, 0);

                                        this.delayMs = 1000;

                                        setSpeedX(0);
                                        break;
                                    }
                                }

                                child = child.nextInList;
                            }
                        }
                    }
                }
            } else if (this.state == 1039 || this.state == 1041) {
                if (tickTimeout()) {
                    ActorBehavior.executeOpcode(this, 0, 1000, 0);

                    this.delayMs = 1000;
                }
            }

            // Covers 1000, 1001 and any lower state. Bit 1024 keeps bit 512 set without switching
            // to 1002.
            if (this.state <= 1001) {
                if (tryOvertake(player) && !hasActionBit(512)) {
                    addActionBit(512);

                    if (!hasActionBit(1024)) {
                        ActorBehavior.executeOpcode(this, 0, 1002, 0);
                    }
                } else if (!tryOvertake(player) && hasActionBit(512)) {
                    ActorBehavior.executeOpcode(this, 0, 1000, 0);

                    this.delayMs = 1000;

                    clearActionBit(512);
                }
            }

            if (this.state != 1007 && this.state != 1005 && this.state != 1006 && this.state != 1008) {
                tryAttack(player);
            }

            // Uses tileX / 18 for the cell, whereas the probes at 433 and 628 use fromFixed(posX)
            // / 18.
            if (!isSpecialMode()) {
                int cx = this.tileX / 18;
                int y = this.tileY / 18;

                int x = this.velX > 0 ? cx + 2 : cx - 2;
                // This ledge test stops on tile 0 ahead, not -1 as at 439.
                if (TileCollision.getTileAt(cx, y) == 2 && TileCollision.getTileAt(x, y) == 0) {
                    stop();
                } else {
                    if (attributes[11] == 7 || attributes[11] == 0) {
                        // dirty latches a fall. It is set when the cell below is also empty,
                        // zeroes horizontal speed while set, and is cleared only when tile 2 is
                        // found under y + 1.
                        if (TileCollision.getTileAt(cx, y) == 0 || this.dirty) {
                            setSpeedY(Layout.FALL_SPEED);

                            if (!this.dirty && TileCollision.getTileAt(cx, y + 1) == 0) {
                                this.dirty = true;
                            }

                            if (this.dirty) {
                                setSpeedX(0);
                            }
                        }
                    }
                }

                if (this.dirty && TileCollision.getTileAt(cx, y + 1) == 2) {
                    this.dirty = false;
                }

                int dist = Math.abs(player.tileX - this.tileX);

                if (this.state <= 1001) {
                    if (dist < 150 && attributes[11] == 7) {
                        ActorBehavior.executeOpcode(this, 0, 1037, 0);
                    }
                }
            }
        } else if (attributes[11] == 2) {
            // Computed once and used by both 1011 and 1014.
            int dx = Math.abs(player.tileX - this.tileX);
            int dy = Math.abs(player.tileY - this.tileY);

            if (this.state == 1011) {
                if (player.tileX > this.tileX) {
                    setActive(false);
                } else if (player.tileX < this.tileX) {
                    setActive(true);
                }

                // Enter 1014 when dx <= 110 and the player is within 18 vertically or above
                // (smaller tileY). The return skips the delay reset, tryAttack and pushSprite.
                if (dx <= 110 && (dy < 18 || player.tileY < this.tileY)) {
                    ActorBehavior.executeOpcode(this, 0, 1014, 0);
                    return;
                }

                if (tickTimeout()) {
                    // Fires only when the player is below and no earlier projectile is still
                    // latched in target.
                    if (player.tileY > this.tileY && target == null) {
                        ActorBehavior.executeOpcode(this, 0, 1012, 0);
                    }
                }
            } else if (this.state == 1012 || this.state == 1013) {
                if (this.attackBounds[0] != this.attackBounds[2]) {
                    if (target == null) {
                        Game.playSound(18);

                        target = spawn(63, 84, this.attackBounds[0], this.attackBounds[1], 0, 17);

                        target.attributes[11] = 2;

                        ActorBehavior.executeOpcode(target, 0, 1016, 0);

                        target.setActive(hasFlag(0x01));

                        if (this.state == 1013) {
                            int vx = Game.randomBetween(Layout.THROW_SPEED_MIN, Layout.THROW_SPEED_MAX);

                            target.setSpeedX(hasFlag(0x01) ? -vx : vx);
                            target.animation.start(99, 1);
                        }
                    }
                }

                if (isAnimationDone()) {
                    target = null;
                }
            } else if (this.state == 1014) {
                if (player.tileX > this.tileX) {
                    setActive(false);
                } else if (player.tileX < this.tileX) {
                    setActive(true);
                }

                // This exit test is not the negation of 756. At dy == 18 with the player below,
                // the unit neither enters nor leaves 1014. The exit also waits for the last
                // animation frame.
                if (dx > 110 || (dy > 18 && player.tileY > this.tileY)) {
                    if (this.animation.frame >= this.animation.frameCount() - 1) {
                        ActorBehavior.executeFlagged(this, -1, 0);
                    }
                }
            } else if (this.state == 1016) {
                int vy = this.velY;
                int min = Layout.FALL_ACCEL;
                int mx = Layout.MAX_FALL_SPEED;

                // A speed already beyond MAX_FALL_SPEED is left as is; otherwise it steps by
                // FALL_ACCEL toward the cap.
                this.velY = Math.abs(vy) > mx ? vy : stepValueClamped(vy, min, mx, false);

                if (this.velX != 0) {
                    this.velX = stepValueUpToZero(this.velX, Layout.AIR_DRAG, hasFlag(0x01));
                }

                boolean done = false;

                if (tryCapture(player)) {
                    done = true;
                } else {
                    // tile half a movement step below the current position
                    int cx = this.tileX / 18;
                    // The frame's movement is halved before fromFixed and added to tileY, then
                    // converted to a cell row.
                    int y = (this.tileY + Game.fromFixed(Game.mulFixed(this.velY, Game.timeScale) >> 1)) / 18;

                    // Equivalent to a tile value of 2 or more; tile 1 does not end the fall.
                    if (TileCollision.getTileAt(cx, y) >= 1 && TileCollision.getTileAt(cx, y) != 1) {
                        done = true;
                    }
                }

                if (done) {
                    ActorBehavior.executeFlagged(this, -1, 0);
                }
            } else if (this.state == 1019) {
                tryCapture(player);

                if (tickTimeout()) {
                    ActorBehavior.executeFlagged(this, -1, 0);
                }
            }

            // delayMs is held at 3000 on every frame spent in a state other than 1011 and 1019.
            if (this.state != 1011 && this.state != 1019) this.delayMs = 3000;
            if (this.state != 1007 && this.state != 1005 && this.state != 1006 && this.state != 1008) {
                tryAttack(player);
            }
        } else if (attributes[11] == 4) {
            if (this.state == 1020) {
                // Bounds are refreshed first so attackBounds reflects this frame.
                updateBounds();

                if (this.attackBounds[0] != this.attackBounds[2]) {
                    if (target == null) {
                        target = spawn(6, 95, this.attackBounds[0], this.attackBounds[1], 0, 17);

                        target.attributes[11] = 4;

                        target.setActive(hasFlag(0x01));

                        ActorBehavior.executeOpcode(target, 0, 1022, 0);

                        target.speedScale = 2;
                    }
                }

                // Frame 0 clears the latch, allowing one spawn per animation loop.
                if (this.animation.frame == 0) {
                    target = null;
                }

                tryAttack(player);
            } else if (this.state == 1022) {
                TileCollision.adjustPosition(this, true);

                updateSpeed();

                // A capture ends the frame at once, skipping the later checks.
                if (tryCapture(player)) return;

                if (TileCollision.isTargetBlocked(this)) {
                    ActorBehavior.executeFlagged(this, -1, 0);
                    return;
                }

                if (!hasFlag(0x1000)) {
                    destroy(true);
                }

                if (!tryRetreat()) {
                    ActorBehavior.executeOpcode(this, 0, 1026, 0);
                }
            } else if (this.state == 1026) {
                if (tryCapture(player)) return;

                // Unlike 823, tile 1 also ends this state.
                if (TileCollision.getTileAt(tileX / 18, tileY / 18) >= 1) {
                    ActorBehavior.executeFlagged(this, -1, 0);
                }
            } else if (this.state == 1005 || this.state == 1006) {
                if (isAnimationDone()) {
                    ActorBehavior.executeOpcode(this, 0, 1020, 0);
                }

                tryAttack(player);
            }
        }

        // Skipped in the listed states, when the player has action bit 128, and on every path that
        // returned early above.
        if (this.state != 1007 && this.state != 1008 && this.state != 1019 && this.state != 1038
                && !player.hasActionBit(128)) {
            pushSprite(player);
        }
    }


private static int[] scratchBox = new int[4];

    final void planPatrol() {
        // patrol area shrunk by a sixth on every side
        int[] inner = new int[4];
        // Integer division: a width of 120 gives a margin of 20, so inner spans 20 tiles in from
        // each side. Widths under 6 give a margin of 0 and inner equals boundsFour.
        int marginX = (boundsFour[2] - boundsFour[0]) / 6;
        int marginY = (boundsFour[3] - boundsFour[1]) / 6;
        inner[0] = boundsFour[0] + marginX;
        inner[1] = boundsFour[1] + marginY;
        inner[2] = boundsFour[2] - marginX;
        inner[3] = boundsFour[3] - marginY;
        // With bit 512 set the unit only has to be inside boundsFour. With it clear it must be
        // inside the shrunken inner rectangle. Failing the test skips planning and only resets the
        // delay.
        if ((containsPoint(tileX, tileY, boundsFour) || !hasActionBit(512)) && (containsPoint(tileX, tileY, inner) || hasActionBit(512))) {
            if (hasActionBit(512)) {
                int direction = compareDirection(player.posX - posX, player.posY - posY);
                if (distToPlayer <= costTable[Game.level] && kind != 26 && kind != 55 || hasActionBit(16)) {
                    // The facing is the opposite of the player's direction: 0↔1 and 2↔3. The
                    // matching branch below then picks a random point on that edge (0 top, 1
                    // bottom, 2 left, 3 right of boundsFour).
                    if (direction == 0) {
                        facing2 = 1;
                    } else if (direction == 1) {
                        facing2 = 0;
                    } else if (direction == 2) {
                        facing2 = 3;
                    } else {
                        facing2 = 2;
                    }

                    if (facing2 == 0) {
                        counters[8] = Game.randomBetween(boundsFour[0], boundsFour[2] + 1);
                        counters[9] = boundsFour[1];
                    } else if (facing2 == 1) {
                        counters[8] = Game.randomBetween(boundsFour[0], boundsFour[2] + 1);
                        counters[9] = boundsFour[3];
                    } else if (facing2 == 2) {
                        counters[8] = boundsFour[0];
                        counters[9] = Game.randomBetween(boundsFour[1], boundsFour[3] + 1);
                    } else {
                        counters[8] = boundsFour[2];
                        counters[9] = Game.randomBetween(boundsFour[1], boundsFour[3] + 1);
                    }
                } else {
                    int dx = tileX - player.tileX;
                    int dy = tileY - player.tileY;
                    // One of the four offsets around the player is excluded, depending on the
                    // quadrant the unit is in. dx or dy equal to 0 falls to the last case. Each
                    // loop re-rolls only while the one excluded value comes up, so it ends on any
                    // of the other three.
                    int side = Game.randomBetween(0, 4);
                    if (dx > 0 && dy < 0) {
                        while(side == 2) {
                            side = Game.randomBetween(0, 4);
                        }
                    } else if (dx < 0 && dy < 0) {
                        while(side == 3) {
                            side = Game.randomBetween(0, 4);
                        }
                    } else if (dx < 0 && dy > 0) {
                        while(side == 0) {
                            side = Game.randomBetween(0, 4);
                        }
                    } else {
                        while(side == 1) {
                            side = Game.randomBetween(0, 4);
                        }
                    }

                    if (side == 0) {
                        counters[8] = 0;
                        counters[9] = -35;
                    } else if (side == 1) {
                        counters[8] = -35;
                        counters[9] = 0;
                    } else if (side == 2) {
                        counters[8] = 0;
                        counters[9] = 35;
                    } else {
                        counters[8] = 35;
                        counters[9] = 0;
                    }

                    // Tile coordinates are shifted left by 8 to compare with posX/posY, which are
                    // in 1/256-tile units.
                    facing2 = compareDirection((player.tileX + counters[8] << 8) - posX, (player.tileY + counters[9] << 8) - posY);
                }

                // Only kinds 6, 61, 26 and 55 get a new delay. Any other kind keeps its previous
                // delayMs.
                if (kind == 6) {
                    delayMs = Game.randomBetween(1000, 1500);
                } else if (kind == 61) {
                    delayMs = Game.randomBetween(1000, 1500);
                } else if (kind == 26) {
                    delayMs = Game.randomBetween(1000, 1500);
                } else if (kind == 55) {
                    delayMs = Game.randomBetween(1000, 1500);
                }
            } else {
                facing2 = Game.randomBetween(0, 4);
                if (kind == 6) {
                    delayMs = Game.randomBetween(500, 1000);
                } else if (kind == 61) {
                    delayMs = Game.randomBetween(500, 1000);
                } else if (kind == 26) {
                    delayMs = Game.randomBetween(500, 1000);
                } else if (kind == 55) {
                    delayMs = Game.randomBetween(500, 1000);
                }

                if (facing2 == 0) {
                    counters[8] = Game.randomBetween(inner[0], inner[2] + 1);
                    counters[9] = inner[1];
                } else if (facing2 == 1) {
                    counters[8] = Game.randomBetween(inner[0], inner[2] + 1);
                    counters[9] = inner[3];
                } else if (facing2 == 2) {
                    counters[8] = inner[0];
                    counters[9] = Game.randomBetween(inner[1], inner[3] + 1);
                } else {
                    counters[8] = inner[2];
                    counters[9] = Game.randomBetween(inner[1], inner[3] + 1);
                }
            }

        } else {
            if (kind == 6) {
                delayMs = Game.randomBetween(500, 1000);
            } else if (kind == 61) {
                delayMs = Game.randomBetween(500, 1000);
            } else if (kind == 26) {
                delayMs = Game.randomBetween(500, 1000);
            } else if (kind == 55) {
                delayMs = Game.randomBetween(500, 1000);
            }

            clearActionBit(16);
        }
    }

    final void planAttack() {
        int moveAction = 0;
        int steerMode = 3;
        int speed = Layout.speedNormal;
        int attackAction = 86;
        // Kind 55 keeps the default move action and steer mode. attackAction -1 for kinds 26 and
        // 55 is never queued, because the attack branch excludes those kinds.
        if (kind == 61) {
            moveAction = 0;
            steerMode = 3;
            speed = Layout.speedKind61;
            attackAction = 0;
        } else if (kind == 26) {
            moveAction = 2;
            steerMode = 5;
            speed = Layout.speedKind26;
            attackAction = -1;
        } else if (kind == 55) {
            speed = Layout.speedKind55;
            attackAction = -1;
        }

        // patrol area shrunk by a sixth on every side
        int[] inner = new int[4];
        int marginX = (boundsFour[2] - boundsFour[0]) / 6;
        int marginY = (boundsFour[3] - boundsFour[1]) / 6;
        inner[0] = boundsFour[0] + marginX;
        inner[1] = boundsFour[1] + marginY;
        inner[2] = boundsFour[2] - marginX;
        inner[3] = boundsFour[3] - marginY;
        if ((containsPoint(tileX, tileY, boundsFour) || !hasActionBit(512)) && (containsPoint(tileX, tileY, inner) || hasActionBit(512))) {
            if (hasActionBit(512) && (kind != 6 && kind != 61 || distToPlayer > costTable[Game.level]) && !hasActionBit(16)) {
                // On this path counters[8]/[9] are offsets from the player's tile (set to ±35 in
                // planPatrol). On the else path below they are absolute tile coordinates of a
                // point on the patrol rectangle.
                int targetX = player.tileX + counters[8];
                int targetY = player.tileY + counters[9];
                facing2 = compareDirection((targetX << 8) - posX, (targetY << 8) - posY);
                if (!hasActionBit(512)) {
                    ActorBehavior.setMode(this, 393216, 1000);
                    queueAction(moveAction, facing2, 0);
                    if (hasActionBit(512)) {
                        delayMs = Game.randomBetween(500, 1000);
                    } else {
                        delayMs = Game.randomBetween(1000, 1500);
                    }
                    return;
                }

                if (!containsPoint(targetX, targetY, boundsFour)) {
                    ActorBehavior.setMode(this, 393216, 1000);
                    queueAction(moveAction, facing2, 0);
                    delayMs = Game.randomBetween(500, 1000);
                    return;
                }

                // 8960 is 35 << 8, the same 35-tile offset placed in counters[8]/[9] during
                // planning, measured here in position units. Being that close to the player counts
                // as arrival even if steerTowards has not finished.
                if (approxDistance(player.posX - posX, player.posY - posY) < 8960 || steerTowards(targetX << 8, targetY << 8, speed, Game.mulFixed(speed, Game.timeScale), steerMode, null)) {
                    facing2 = compareDirection(player.posX - posX, player.posY - posY);
                    stop();
                    if (activeTarget == null) {
                        ActorBehavior.setMode(this, 393216, 1003);
                        queueAction(6, facing2, 2);
                        return;
                    }

                    ActorBehavior.setMode(this, 393216, 1000);
                    queueAction(moveAction, facing2, 0);
                    delayMs = Game.randomBetween(500, 1000);
                }

            } else {
                if ((kind == 6 || kind == 61) && distToPlayer <= costTable[Game.level]) {
                    // Kinds 6 and 61 move at double speed while the player is within range.
                    speed <<= 1;
                }

                int goalX = counters[8] << 8;
                int goalY = counters[9] << 8;
                // Bit 16 marks a committed edge-point move. On arrival or when blocked the unit
                // re-plans and the bit is cleared.
                if (hasActionBit(16) && (steerTowards(goalX, goalY, speed, Game.mulFixed(speed, Game.timeScale), steerMode, player) || isBlocked())) {
                    ActorBehavior.setMode(this, 393216, 1000);
                    queueAction(moveAction, facing2, 0);
                    if (hasActionBit(512)) {
                        delayMs = Game.randomBetween(500, 1000);
                    } else {
                        delayMs = Game.randomBetween(1000, 1500);
                    }

                    clearActionBit(16);
                } else {
                    if (steerTowards(goalX, goalY, speed, Game.mulFixed(speed, Game.timeScale), steerMode, null) && hasActionBit(512) && distToPlayer <= costTable[Game.level] && kind != 26 && kind != 55) {
                        ActorBehavior.setMode(this, 393216, 1000);
                        facing2 = compareDirection(player.posX - posX, player.posY - posY);
                        queueAction(attackAction, facing2, 0);
                        // The tile where the attack starts is stored. attributes[2] is later read
                        // as the anchor X in clearsPath.
                        attributes[2] = (short)tileX;
                        attributes[3] = (short)tileY;
                        return;
                    }

                    if (isBlocked()) {
                        ActorBehavior.setMode(this, 393216, 1000);
                        queueAction(moveAction, facing2, 0);
                        if (hasActionBit(512)) {
                            delayMs = Game.randomBetween(500, 1000);
                        } else {
                            delayMs = Game.randomBetween(1000, 1500);
                        }
                    } else if (intersects(player.hitBox, hitBox) && (player.tileX <= tileX && velX < 0 || player.tileX > tileX && velX > 0 || player.tileY <= tileY && velY < 0 || player.tileY > tileY && velY > 0)) {
                        stop();
                        ActorBehavior.setMode(this, 393216, 1000);
                        queueAction(moveAction, facing2, 0);
                        delayMs = Game.randomBetween(500, 1000);
                    }
                }

            }
        } else {
            // + binds tighter than >>, so this is the midpoint tile shifted into position units.
            // For example, bounds 10 and 30 give tile 20 and 5120.
            int centerX = boundsFour[0] + boundsFour[2] >> 1 << 8;
            int centerY = boundsFour[1] + boundsFour[3] >> 1 << 8;
            facing2 = compareDirection(centerX - posX, centerY - posY);
            // Keep steering toward the centre while not blocked, not arrived, and the predicted
            // next position (position plus scaled velocity) is still outside the allowed
            // rectangle. Otherwise re-plan.
            if (!isBlocked() && !steerTowards(centerX, centerY, speed, Game.mulFixed(speed, Game.timeScale), steerMode, null) && (!containsPoint(Game.fromFixed(posX + Game.mulFixed(velX, Game.timeScale)), Game.fromFixed(posY + Game.mulFixed(velY, Game.timeScale)), boundsFour) || !hasActionBit(512)) && (!containsPoint(Game.fromFixed(posX + Game.mulFixed(velX, Game.timeScale)), Game.fromFixed(posY + Game.mulFixed(velY, Game.timeScale)), inner) || hasActionBit(512))) {
                return;
            }

            ActorBehavior.setMode(this, 393216, 1000);
            queueAction(moveAction, facing2, 0);
            delayMs = Game.randomBetween(500, 1000);
        }

    }

    private void yieldToBlocker() {
        // Only vertical movement is checked. Travel stops at the first matching kind-41 unit that
        // overlaps hitBox in the direction of travel.
        if (velY != 0) {
            for(Unit unit = actorListHead; unit != null; unit = unit.nextInList) {
                if (unit.hasFlag(4096) && unit.kind == 41 && (unit.state == 1000 || unit.state == 1006 || unit.state == 1011 || unit.state == 1014) && intersects(unit.bounds, hitBox) && (compareDirection(unit.posX - posX, unit.posY - posY) == 0 && velY < 0 || compareDirection(unit.posX - posX, unit.posY - posY) == 1 && velY > 0)) {
                    stop();
                    break;
                }
            }

        }
    }

    private boolean tryOvertake(Unit other) {
        // Returns true whenever the other unit is in the cleared area or overlapping. The facing
        // is only flipped when it is not ahead.
        if (clearsPath(other) || intersects(other.bounds, bounds) && (kind != 6 || attributes[11] != 7)) {
            if (!isAhead(other)) {
                setActive(!hasFlag(1));
            }

            return true;
        } else {
            return false;
        }
    }

    private boolean clearsPath(Unit other) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        if (kind != 6 && kind != 61) {
            if (kind == 26) {
                if (isSpecialMode()) {
                    return !hasBounds() ? true : containsPoint(other.hitBox[0] + other.hitBox[2] >> 1, other.hitBox[1] + other.hitBox[3] >> 1, boundsFour);
                } else {
                    return false;
                }
            }
        } else {
            if (isSpecialMode()) {
                return !hasBounds() ? true : containsPoint(other.hitBox[0] + other.hitBox[2] >> 1, other.hitBox[1] + other.hitBox[3] >> 1, boundsFour);
            }

            left = -counters[2];
            right = counters[2];
            if (hasActionBit(512)) {
                top = -540;
            } else {
                top = -54;
            }

            if (attributes[11] == 8) {
                bottom = 216;
            } else {
                bottom = 54;
            }

            // Reject when the vertical gap is larger than the band height. For example, 54 - (-54)
            // = 108 tiles without bit 512 or attribute 8.
            if (Math.abs(tileY - other.tileY) > bottom - top) {
                return false;
            } else if (hasBounds()) {
                int otherCenterX = other.bounds[0] + other.bounds[2] >> 1;
                int otherY = other.tileY;
                int centerY = bounds[1] + bounds[3] >> 1;
                int[] area;
                (area = new int[4])[0] = boundsFour[0];
                area[2] = boundsFour[2];
                area[1] = centerY + top;
                area[3] = centerY + bottom;
                return containsPoint(otherCenterX, otherY, area);
            }
        }

        // area around the anchor point, mirrored when facing the other way
        int otherCenterX = other.bounds[0] + other.bounds[2] >> 1;
        int otherY = other.tileY;
        short anchorX = attributes[2];
        int centerY = bounds[1] + bounds[3] >> 1;
        int minOffset;
        int maxOffset;
        // With flag 1 set, the horizontal offsets are negated and swapped so the box mirrors
        // around anchorX.
        if (!hasFlag(1)) {
            minOffset = left;
            maxOffset = right;
        } else {
            minOffset = -right;
            maxOffset = -left;
        }

        int[] area;
        (area = new int[4])[0] = anchorX + minOffset;
        area[1] = centerY + top;
        area[2] = anchorX + maxOffset;
        area[3] = centerY + bottom;
        return containsPoint(otherCenterX, otherY, area);
    }

    private int scoreTarget(Unit other) {
        int dx = Math.abs(other.tileX - tileX);
        int dy = Math.abs(other.tileY - tileY);
        // Scores are 4 for overlapping or in strike range, 1 for nearby, and 0 otherwise. dx and
        // dy are absolute values, so they are never negative.
        if (intersects(other.bounds, bounds) && (kind != 6 || attributes[11] != 7)) {
            return 4;
        } else if (!isAhead(other)) {
            return 0;
        } else {
            if (kind == 6) {
                int minRange = 0;
                int maxRange = 60;
                if (attributes[11] == 7) {
                    // For attribute 7, the near range opens only once the unit has moved past its
                    // anchor (attributes[2] ± counters[2]) in its direction of travel, or the
                    // matching directional counter is 2.
                    if (hasFlag(1) && velX > 0 && (tileX >= attributes[2] + counters[2] || tileRight == 2) || !hasFlag(1) && velX < 0 && (tileX <= attributes[2] - counters[2] || tileLeft == 2)) {
                        minRange = 0;
                    } else {
                        minRange = 60;
                    }

                    maxRange = 75;
                }

                if (hasBounds()) {
                    if (other.tileX >= boundsFour[0] && other.tileX <= boundsFour[2] && other.tileY >= boundsFour[1] && other.tileY <= boundsFour[3]) {
                        if (dx >= minRange && dx <= maxRange && dy <= 18) {
                            return 4;
                        } else {
                            return 1;
                        }
                    } else {
                        return 0;
                    }
                } else if (dy >= -54 && dy <= 54) {
                    if (dx >= minRange && dx <= maxRange && (dy <= 18 || attributes[11] == 7 && TileCollision.isBlockingTile(tileBottom) || TileCollision.isBlockingTile(TileCollision.getTileAt(player.tileX / 18, (player.bounds[3] + 1) / 18)))) {
                        return 4;
                    } else {
                        return dx <= counters[2] ? 1 : 0;
                    }
                } else {
                    return 0;
                }
            } else {
                return kind == 26 && dy >= -54 && dy <= 54 && dx <= 60 && dy <= 10 ? 4 : 0;
            }
        }
    }

    boolean isAhead(Unit other) {
        int result = 0;
        int ownX = tileX;
        // With flag 1 set, a lower tileX counts as ahead. With it clear, an equal or higher tileX
        // does.
        if (other.tileX < ownX == hasFlag(1)) {
            result = 1;
        }

        return result != 0;
    }

    private boolean isBehind(Unit other) {
        int result = 0;
        // True when this unit lies on the side that isAhead would treat as ahead for other. An
        // equal tileX always gives false here.
        if (other.hasFlag(1) && tileX < other.tileX || !other.hasFlag(1) && tileX > other.tileX) {
            result = 1;
        }

        return result != 0;
    }

    private boolean isBlockedBetween(int leftLimit, int rightLimit) {
        boolean result = false;
        if (TileCollision.isTargetBlocked(this)) {
            result = true;
        } else if (tileX <= leftLimit && hasFlag(1) || tileX >= rightLimit && !hasFlag(1)) {
            result = true;
        }

        return result;
    }

    private boolean tryDodge() {
        if (!isFree()) {
            return false;
        } else {
            // -65536 marks "no action chosen". upLeftPressed takes precedence over upRightPressed.
            int action = -65536;
            // Horizontal speed is captured before setActive and the opcode run. It is restored
            // afterwards only for a selected unit or one already faster than speedThreshold.
            int savedVelX = velX;
            if (upLeftPressed || upRightPressed || upPressed && state != 33 && state != 32) {
                if (upLeftPressed) {
                    setActive(true);
                } else if (upRightPressed) {
                    setActive(false);
                }

                action = 101;
            }

            if (action != -65536) {
                ActorBehavior.executeOpcode(this, 131072, 101, 0);
                if (upPressed || Math.abs(savedVelX) > Layout.speedThreshold) {
                    setSpeedX(savedVelX);
                }

                return true;
            } else {
                return false;
            }
        }
    }

    private boolean tryRetreat() {
        // A unit with negative velY is never stopped here. Otherwise vertical speed is zeroed when
        // at a tile centre or when another unit blocks.
        if (velY < 0) {
            return false;
        } else {
            boolean stopped = false;
            if (atTileCenter || blocker != null) {
                setSpeedY(0);
                stopped = true;
            }

            return stopped;
        }
    }

    private boolean tryFinish() {
        boolean finished = false;
        // Integer.MIN_VALUE is bit 31, which vetoes finishing entirely.
        if (hasActionBit(Integer.MIN_VALUE)) {
            return false;
        } else {
            // flags must equal the value exactly, so any other set flag prevents finishing.
            if (tileTop == 8 && flags == 65536 && (upPressed || upHeld)) {
                finished = true;
            } else if (angleOffset == 8 && flags == 131072 && (velY > 0 && hasActionBit(33554432) || !hasActionBit(33554432)) && !hasActionBit(512)) {
                finished = true;
            }

            if (finished) {
                ActorBehavior.executeOpcode(this, 262144, 20, 0);
            }

            return finished;
        }
    }

    /**
     * Returns false on every path. Its only effect is the 1-in-chance reset of delayMs for
     * type-one units not blocked by kind 29.
     */
    private boolean checkLoot() {
        if (Game.paused) {
            return false;
        } else if (isTypeOne() && !hasActionBit(65536) && (blocker == null || blocker.kind != 29)) {
            if (Game.rollChance(5)) {
                delayMs = 0L;
            }

            return false;
        } else {
            return false;
        }
    }

    private static boolean isOutOfHealth() {
        return playerHealth <= 0;
    }

    private boolean isTargetReady(boolean requireFlag) {
        if (kind == 41 && (!requireFlag || hasFlag(2)) && state == 1009) {
            return true;
        }
        return false;
    }

    private boolean hasReadySibling() {
        // Siblings are kind-41 units in state 1009 or 1010 with flag 4096 whose attributes[7]
        // equals this groupId. This unit itself is excluded.
        for(Unit unit = groupRoot; unit != null; unit = unit.nextInList2) {
            if (unit.hasFlag(4096) && unit != this && unit.kind == 41 && (unit.state == 1009 || unit.state == 1010) && unit.attributes[7] == groupId) {
                return true;
            }
        }

        return false;
    }

    /**
     * With resetDelays, every sibling's delay is reloaded from attributes[14] and the result is
     * always true. Without it, the result is false as soon as any sibling still has a delay
     * pending.
     */
    private boolean allowsRelease(boolean resetDelays) {
        for(Unit unit = groupRoot; unit != null; unit = unit.nextInList2) {
            if (unit.hasFlag(4096) && unit != this && unit.kind == 41 && (unit.state == 1009 || unit.state == 1010) && unit.attributes[7] == groupId) {
                if (resetDelays) {
                    unit.delayMs = unit.attributes[14];
                } else if (unit.delayMs > 0L) {
                    return false;
                }
            }
        }

        return true;
    }


    private static Unit active2;

    public static long timeStamp;

    public static boolean urgentPromptActive;

    public static byte[] byteData;
    /**
     * posX/posY are fixed point with 256 steps per pixel (tileX 40 gives posX 10240), and
     * tileX/tileY are pixels. Code that moves one must resync the other.
     */

    /**
     * Half the vertical extent of a box laid out as [left, top, right, bottom]. The shift binds
     * after the subtraction, so top 10 and bottom 30 give 10.
     */
    private static int halfHeight(int[] nA) {
        return nA[3] - nA[1] >> 1;
    }

    // Returns true once the target point is reached.
    private boolean moveTowards(int speed, int targetX, int targetY) {
        int distToTarget;
        if ((distToTarget = approxDistance(this.posX - targetX, this.posY - targetY)) < speed / 15 / 2) {
            int n3 = targetX - this.posX;
            int n4 = targetY - this.posY;
            this.velX = Game.divFixed(n3, Game.timeScale);
            this.setSpeedY(Game.divFixed(n4, Game.timeScale));
            return true;
        }
        if (distToTarget < speed / 15) {
            this.steerToward(speed / 2, targetX - this.posX, targetY - this.posY);
        } else {
            this.steerToward(speed, targetX - this.posX, targetY - this.posY);
        }
        return false;
    }

    /**
     * velX takes the sine of the angle, and velY takes the sine of a quarter turn minus the angle,
     * which is its cosine.
     */
    private void steerToward(int n, int n2, int n3) {
        int angle = Game.angleOf(n2, n3);
        this.velX = Game.mulFixed(n, Game.sin(angle));
        this.setSpeedY(Game.mulFixed(n, Game.sin(Game.baseAngle - angle)));
    }

    /**
     * The actor is built once and then cached, so Game.nextUnitId is used up only on the first call.
     */
    static Unit getTemplate() {
        if (Unit.playerActor == null) {
            final short[] array = new short[15];
            array[0] = 3;
            array[1] = Game.nextUnitId++;
            array[4] = 32;
            Unit.playerActor = createAndRegister(array);
        }
        return Unit.playerActor;
    }

    static void setCamera(final int x, final int y) {
        Unit.baseX = x;
        Unit.baseX2 = y;
        Animation.setOrigin(Unit.baseX, Unit.baseX2);
    }

    /**
     * n is halved and clamped to [-n2, n2]. For example, 50 with a limit of 10 gives 10, and -7
     * gives -3 because of truncation toward zero.
     */
    static int clampStep(final int n, final int n2) {
        int n3 = n / 2;
        if (n3 > n2) {
            n3 = n2;
        } else if (n3 < -n2) {
            n3 = -n2;
        }
        return n3;
    }

    /**
     * Returns true on every call once the delay reaches 0, including a delay that was already 0.
     */
    final boolean tickTimeout() {
        this.delayMs -= Game.frameMillis;
        if (this.delayMs < 0L) {
            this.delayMs = 0L;
        }
        if (this.delayMs == 0L) {
            return true;
        }
        return false;
    }

    final void setTimeout(final int n) {
        this.delayMs = n;
    }

    /**
     * The sum is truncated to int on return, while delayMs keeps the full long value.
     */
    private int addTimeout(final int n) {
        this.delayMs += n;
        return (int) this.delayMs;
    }

    private void processAi() {
        if (this.state == 1002) {
            Unit next = null;
            for (Unit group = Unit.groupRoot; group != null; group = group.nextInList2) {
                // Bounds are refreshed before the test, so the first overlapping match in list
                // order is taken. Units already in 1003 are skipped so they are not hit twice.
                if (group.hasFlag(4096) && group != this && group.kind == 29 && group.state != 1003) {
                    group.updateBounds();
                    if (intersects(group.bounds, this.bounds)) {
                        next = group;
                        break;
                    }
                }
            }
            final Unit n5 = next;
            if (n5 != null) {
                ActorBehavior.executeOpcode(n5, 0, 1003, 0);
                n5.stop();
                // If the removed unit was holding the player, the hold is dropped and action bit
                // 8192 is set on the player.
                if (n5 == Unit.player.blocker) {
                    Unit.player.blocker = null;
                    Unit.player.addActionBit(8192);
                }
            }
        } else if (this.state == 1003) {
            if (this.isAnimationDone()) {
                this.destroy(true);
            }
        } else if ((this.state == 1000 || this.state == 1004 || this.state == 1005) && (Unit.player.blocker != this || Unit.player.flags == 393216)) {
            if (this.state == 1005) {
                final Unit n6;
                if ((n6 = getById(this.attributes[9], false)) == null) {
                    return;
                }
                final Unit n7;
                if ((n7 = getById(this.attributes[7], false)) == null) {
                    return;
                }
                if (n6.hasActionBit(1024)) {
                    final Unit n8 = getById(n7.attributes[6], false);
                    if (n8 == null) {
                        return;
                    }
                    int i;
                    // The speed is attributes[8] shifted into fixed point, so 3 becomes 768. Zero
                    // or negative values fall back to Layout.nodeSpeed.
                    if ((i = n8.attributes[8] << 8) <= 0) {
                        i = Layout.nodeSpeed;
                    }
                    this.steerTowards(n8.posX, n8.posY, i, Game.mulFixed(i, Game.timeScale), this.animation.animId, n8);
                } else {
                    int j;
                    if ((j = n7.attributes[8] << 8) <= 0) {
                        j = Layout.nodeSpeed;
                    }
                    this.steerTowards(n7.posX, n7.posY, j, Game.mulFixed(j, Game.timeScale), this.animation.animId, n7);
                }
            } else {
                this.updateTimedAction();
            }
            if (Unit.player.blocker == this) {
                int l = 0;
                final int n9 = this.bounds[0];
                final int n10 = this.bounds[1];
                final int n11 = this.bounds[2];
                final int n12 = this.bounds[3];
                // The player is kept within 9 pixels of the left and right edges, or between top+9
                // and bottom+4. A position that was clamped resets the state and resyncs
                // posX/posY.
                if (Unit.player.facing2 == 2 || Unit.player.facing2 == 3) {
                    if (Unit.player.velX != 0) {
                        if (Unit.player.tileX > n11 + 9) {
                            Unit.player.tileX = n11 + 9;
                            l = 1;
                        } else if (Unit.player.tileX < n9 - 9) {
                            Unit.player.tileX = n9 - 9;
                            l = 1;
                        }
                    }
                } else if (Unit.player.velY != 0) {
                    if (Unit.player.tileY > n12 + 4) {
                        Unit.player.tileY = n12 + 4;
                        l = 1;
                    } else if (Unit.player.tileY < n10 + 9) {
                        Unit.player.tileY = n10 + 9;
                        l = 1;
                    }
                }
                if (l != 0) {
                    Unit.player.resetState();
                    Unit.player.posY = Unit.player.tileY << 8;
                    Unit.player.posX = Unit.player.tileX << 8;
                }
            } else {
                final Unit player;
                if (Unit.player.blocker == null && ((player = Unit.player).animation.animId == 54 || player.animation.animId == 55 || player.animation.animId == 56) && Unit.player.animation.sprite.eventAt(Unit.player.animation.animId, Unit.player.animation.frame) >= 0) {
                    Unit.player.updateBounds();
                    final int n13 = Unit.player.hitBox[0];
                    final int n14 = Unit.player.hitBox[1] - 2;
                    final int n15 = Unit.player.hitBox[2];
                    final int n16 = Unit.player.hitBox[3];
                    // A hit counts only in the last five frames of the strike animation. With 12
                    // frames that is frames 7 to 11.
                    final int l = (Unit.player.animation.frame >= Unit.player.animation.frameCount() - 5) ? 1 : 0;
                    // baseCosts is reused as a scratch box on every call, so its contents hold
                    // only until the next call. The top edge is raised by 2 pixels compared with
                    // the player's hitBox.
                    Unit.baseCosts[0] = n13;
                    Unit.baseCosts[1] = n14;
                    Unit.baseCosts[2] = n15;
                    Unit.baseCosts[3] = n16;
                    if (intersects(Unit.baseCosts, this.bounds) && l != 0) {
                        if (this.state == 1000) {
                            ActorBehavior.executeOpcode(this, 0, 1001, 0);
                        }
                        ActorBehavior.setMode(Unit.player, 393216, 0);
                        // Once blocker is set, later frames take the clamping branch above instead
                        // of hit detection.
                        Unit.player.blocker = this;
                        Unit.tileLeft = 4;
                        Unit.tileRight = 4;
                        Unit.tileTop = 4;
                        Unit.tileBottom = 4;
                        Unit.player.stop();
                    }
                }
            }
        }
    }

    private void processState() {
        if (isSpecialMode() && hasFlag(4)) {
            switch (state) {
                case 1015: {
                    // 99999 marks the cooldown as idle. A negative value counts up by frame time,
                    // and the first positive value fires event 6 once and restores 99999. From
                    // -1700 at 50 ms per frame that takes 35 frames, because 34 frames only reach
                    // 0.
                    if (Unit.cooldown < 0) {
                        Unit.cooldown += Game.frameMillis;
                    }
                    if (Unit.cooldown > 0 && Unit.cooldown != 99999) {
                        Game.playSound(6);
                        Unit.cooldown = 99999;
                    }
                    // tickTimeout keeps returning true after expiry, so this is checked again
                    // every frame until the unit leaves 1015.
                    if (this.tickTimeout() && this.attributes[10] == 14) {
                        if (Unit.player.state == 48 && Unit.player.target != null) {
                            this.target = Unit.player.target;
                        }
                        if (this.target != null && intersects(this.bounds, this.target.bounds)) {
                            break;
                        }
                        Game.playSound(17);
                        ActorBehavior.executeOpcode(this, 0, 1017, 0);
                        break;
                    }
                    break;
                }
                case 1004: {
                    if (intersects(this.bounds, Unit.player.bounds)) {
                        // The first overlapping unit keeps hoverOwner until it stops overlapping.
                        if (Unit.hoverOwner == null) {
                            Unit.hoverOwner = this;
                        }
                        Unit.armed = true;
                        ActorBehavior.invokeAction(this, this, 1);
                    } else {
                        Unit.hoverOwner = null;
                        Unit.armed = false;
                        ActorBehavior.releaseTarget(this);
                    }
                    if (intersects(this.bounds, Unit.player.bounds) && Unit.firePressed) {
                        Game.playSoundNow(17);
                        if (Game.compatMode) {
                            try {
                                // This blocks the calling thread for 200 ms after the sound is
                                // started.
                                Thread.sleep(200L);
                            } catch (InterruptedException ex) {
                            }
                        }
                        ActorBehavior.executeOpcode(this, 0, 1005, 0);
                        final Unit id;
                        if ((id = getById(this.attributes[7], false)) != null) {
                            if (id.attributes[10] == 14) {
                                if (Game.compatMode) {
                                    Unit.cooldown = -1700;
                                }
                                ActorBehavior.executeOpcode(id, 0, 1016, 0);
                            } else {
                                ActorBehavior.executeOpcode(id, 0, 1002, 0);
                            }
                            // These bits and flags are set on both units here and cleared together
                            // in case 1005 once the linked unit reaches 1003 or 1017.
                            this.addActionBit(2);
                            Unit.fastMode = true;
                            this.addFlag(256);
                            id.addFlag(256);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 1005: {
                    Unit.armed = false;
                    ActorBehavior.releaseTarget(this);
                    final Unit id2;
                    if ((id2 = getById(this.attributes[7], false)) != null && (id2.state == 1003 || id2.state == 1017)) {
                        ActorBehavior.executeOpcode(this, 0, 1004, 0);
                        this.clearActionBit(2);
                        UnitRenderer.reset();
                        this.clearFlag(256);
                        id2.clearFlag(256);
                        break;
                    }
                    break;
                }
                case 1011: {
                    if (Unit.player.state == 47) {
                        this.delayMs -= Game.frameMillis;
                        if (this.delayMs < 0L) {
                            this.delayMs = 0L;
                        } else if (this.delayMs > 10000L) {
                            this.playAnimation(77, 2);
                            ActorBehavior.setMode(this, 0, 1012);
                            ActorBehavior.releaseTarget(this);
                            this.delayMs = 0L;
                            Unit.player.target = null;
                            Unit.player.addActionBit(2);
                        }
                        // When the over-10000 branch above runs it zeroes delayMs, so this check
                        // also fires in that same frame and the player is released at once.
                        if (this.delayMs == 0L) {
                            Unit.player.playAnimation(44, -10001);
                            ActorBehavior.setMode(Unit.player, 393216, 0);
                            Unit.player.clearActionBit(268435456);
                        }
                    } else if (this.collideWith(Unit.player)) {
                        // The return also skips notifyLinked and the trailing collision call
                        // below.
                        if (Math.abs(this.tileX - Unit.player.tileX) > 20) {
                            return;
                        }
                        if (!isSpecialMode()) {
                            if (Unit.player.isTypeTwo()) {
                                this.attachTo(this, 1, -9, 1);
                                Unit.player.target = this;
                                Unit.player.addActionBit(268435456);
                            }
                        } else if (Unit.player.isTypeOne()) {
                            this.attachTo(this, 1, -9, 1);
                            Unit.player.target = this;
                            Unit.player.addActionBit(268435456);
                        }
                    } else {
                        ActorBehavior.releaseTarget(this);
                        Unit.player.clearActionBit(268435456);
                        if (Unit.player.target == this) {
                            Unit.player.target = null;
                        }
                    }
                    this.notifyLinked();
                    return;
                }
                case 1012: {
                    if (this.isAnimationDone()) {
                        Unit.player.clearActionBit(2);
                    }
                    break;
                }
                case 1014: {
                    this.collideWith(Unit.player);
                    ActorBehavior.resolveContact(this);
                    this.notifyLinked();
                    if (this.attributes[10] == 15 && intersects(Unit.player.hitBox, this.hitBox) && Unit.player.hasActionBit(16)) {
                        ActorBehavior.executeOpcode(this, 0, 1016, 0);
                        Unit.player.clearActionBit(16);
                        break;
                    }
                    break;
                }
                case 1006: {
                    this.collideWith(Unit.player);
                    if (this.attributes[10] == 8) {
                        if (intersects(Unit.player.hitBox, this.hitBox)) {
                            // Action bit 16 is consumed by the contact. Without it the unit
                            // attaches to the player and skips releaseTarget.
                            if (!Unit.player.hasActionBit(16)) {
                                this.attachTo(Unit.player, -1, -1, 4);
                                this.notifyLinked();
                                break;
                            }
                            Game.playSound(17);
                            ActorBehavior.executeOpcode(this, 0, 1008, 0);
                            Unit.player.clearActionBit(16);
                        }
                        ActorBehavior.releaseTarget(this);
                    }
                    this.notifyLinked();
                    break;
                }
                case 1001: {
                    if (this.tickTimeout() && this.attributes[10] == 3) {
                        ActorBehavior.executeOpcode(this, 0, 1003, 0);
                        break;
                    }
                    break;
                }
                case 1000: {
                    this.notifyLinked();
                    break;
                }
            }
            // This tests the state after the switch, so a unit moved by an opcode above into a
            // state past 1005 is not collided this frame. The 1011 case returns early and never
            // gets here.
            if (this.state <= 1005) {
                this.collideWith(Unit.player);
            }
        } else if (this.state == 1054) {
            this.updateTimedAction();
            if (intersects(this.bounds, Unit.player.bounds)) {
                Unit.player.applyAction(1, 0, this);
            }
            if (this.hasActionBit(4096) && this.attributes[13] <= 0) {
                ActorBehavior.executeOpcode(this, 0, 1055, 0);
            }
        } else if (this.state == 1004) {
            if (intersects(this.bounds, Unit.player.bounds) && Unit.firePressed) {
                if (!this.hasReadySibling()) {
                    ActorBehavior.executeOpcode(this, 0, 1005, 0);
                } else if (this.allowsRelease(false)) {
                    ActorBehavior.executeOpcode(this, 0, 1005, 0);
                    this.addActionBit(2);
                    // The release delay comes from attributes[8], and case 1005 waits for it
                    // before switching back.
                    this.delayMs = this.attributes[8];
                }
            }
        } else if (this.state == 1005) {
            if (this.hasReadySibling() && this.tickTimeout() == true) {
                // The call is made for its effect, and its result is ignored here.
                this.allowsRelease(true);
                ActorBehavior.executeOpcode(this, 0, 1004, 0);
                this.clearActionBit(2);
            }
            final int slot = Game.indexOfItem(this.attributes[15]);
            // The entry is activated only if it exists and both its 0x4 and 0x1 flags are clear.
            if (slot >= 0 && (Game.itemFlags[slot] & 0x4) == 0x0 && (Game.itemFlags[slot] & 0x1) == 0x0) {
                Game.startItem(slot);
            }
        } else if (this.state == 1009 || this.state == 1010) {
            if (this.attributes[7] == -1) {
                if (this.tickTimeout()) {
                    this.updateTimedAction();
                }
            } else {
                final Unit id3;
                if ((id3 = getById(this.attributes[7], false)) == null) {
                    // A missing linked unit ends the whole update, so no push, collision or carry
                    // happens this frame.
                    return;
                }
                if (id3.hasActionBit(2)) {
                    this.attackNearest(true);
                } else if (this.tickTimeout()) {
                    if (this.attributes[16] == 0) {
                        this.attackNearest(false);
                    } else {
                        this.stop();
                    }
                }
            }
            // `!A && B || C` groups as `(!A && B) || C`, so a player whose tileY is past the top
            // edge plus half its own height is pushed even when action bit 256 is set or flag 2 is
            // clear.
            if (!Unit.player.hasActionBit(256) && this.hasFlag(2) || Unit.player.tileY > this.bounds[1] + halfHeight(Unit.player.bounds)) {
                this.pushSprite(Unit.player);
                if (this.state == 1010 && intersects(Unit.player.bounds, this.bounds) && Math.abs(Unit.player.tileY - this.tileY) < this.bounds[3] - this.bounds[1]) {
                    final Unit id4;
                    if ((id4 = getById(this.attributes[15], false)) != null && intersects(Unit.player.bounds, id4.bounds) && Math.abs(Unit.player.tileY - id4.tileY) < id4.bounds[3] - id4.bounds[1]) {
                        Unit.player.applyAction(1, 0, this);
                    }
                }
            }
            this.resolveCollision(Unit.player);
            // A player standing on this unit moves with it by one tick of its velocity, and the
            // pixel position is then recomputed.
            if (Unit.player.blocker != null && Unit.player.blocker == this) {
                final Unit player2 = Unit.player;
                player2.posX += Game.mulFixed(this.velX, Game.timeScale);
                final Unit player3 = Unit.player;
                player3.posY += Game.mulFixed(this.velY, Game.timeScale);
                Unit.player.tileY = Game.fromFixed(Unit.player.posY);
                Unit.player.tileX = Game.fromFixed(Unit.player.posX);
            }
        }
    }

    private void resolveCollision(final Unit unit) {
        // Landing is checked only for an unblocked unit above a line and strictly inside the
        // horizontal span. The line is top plus half the unit's height when the target is ready,
        // and the vertical midpoint otherwise.
        if (unit.blocker == null && unit.tileY < (this.isTargetReady(false) ? (this.bounds[1] + halfHeight(unit.bounds)) : (this.bounds[1] + this.bounds[3] >> 1)) && intersects(unit.bounds, this.bounds) && unit.tileX > this.bounds[0] && unit.tileX < this.bounds[2]) {
            if (unit.state >= 100 && unit.state <= 105 && (unit.tileX < this.bounds[0] || unit.tileX > this.bounds[2])) {
                if (unit.tileX <= this.tileX && unit.velX > 0) {
                    unit.tileX = this.tileX - (unit.bounds[2] - unit.bounds[0]) / 2 - (this.bounds[2] - this.bounds[0]) / 2;
                    if (unit.velY > 0) {
                        unit.setSpeedX(0);
                    }
                } else if (unit.tileX > this.tileX && unit.velX < 0) {
                    unit.tileX = this.tileX + (unit.bounds[2] - unit.bounds[0]) / 2 + (this.bounds[2] - this.bounds[0]) / 2;
                    if (unit.velY > 0) {
                        unit.setSpeedX(0);
                    }
                }
                unit.posX = unit.tileX << 8;
            } else {
                if (unit.flags == 65536 || unit.flags == 131072) {
                    unit.blocker = this;
                    unit.tileY = this.bounds[1];
                    if (!this.isTargetReady(false)) {
                        unit.stop();
                    }
                    unit.posY = unit.tileY << 8;
                }
            }
        }
    }

    final void pushSprite(final Unit unit) {
        if (unit.state == 54) {
            return;
        }
        // The vertical tolerance is this unit's height, or 18 in special mode, or the pushed
        // unit's own height for kind 27 in state 1021.
        int tolerance = this.bounds[3] - this.bounds[1];
        if (isSpecialMode()) {
            tolerance = 18;
        }
        if (this.kind == 27 && this.state == 1021) {
            tolerance = unit.bounds[3] - unit.bounds[1];
        }
        if (intersects(unit.bounds, this.bounds) && (this.kind == 51 || Math.abs(this.isTargetReady(true) ? unit.bounds[1] : (unit.tileY - this.tileY)) < tolerance)) {
            if (this.kind == 41 && this.state == 1010 && unit.tileY > this.tileY && unit.velY < 0) {
                unit.tileY = this.tileY + tolerance;
                unit.posX = unit.tileX << 8;
                unit.posY = unit.tileY << 8;
                unit.updateBounds();
                return;
            }
            if (unit.tileX <= this.tileX && (unit.velX > 0 || this.velX < 0)) {
                // Tiles are read on the 18-pixel grid, at the row just below the unit's bottom
                // edge and in the column to its left.
                final int a = TileCollision.getTileAt(unit.tileX / 18, (unit.bounds[3] + 1) / 18);
                final int a2 = TileCollision.getTileAt(unit.tileX / 18 - 1, (unit.bounds[3] + 1) / 18);
                if (a == 13 || a == 14 || (a == 2 && a2 == 14)) {
                    unit.tileY += Math.abs(this.bounds[0] - unit.bounds[2] + 1) >> 1;
                    unit.setSpeedY(1);
                } else if (a == 6) {
                    unit.tileY += Math.abs(this.bounds[0] - unit.bounds[2] + 1);
                    unit.setSpeedY(1);
                }
                // The unit's right edge ends one pixel past this unit's left edge. For example,
                // left 100 with the unit at 95 and its right edge at 103 gives tileX 93.
                unit.tileX = this.bounds[0] - (unit.bounds[2] - unit.tileX) + 1;
                // Kind 11, and kind 8 carrying a unit with flags 131072 in state 100 or 101, keep
                // the unit's horizontal speed.
                if ((this.kind != 8 || unit.flags != 131072 || unit.state < 100 || unit.state > 101) && this.kind != 11) {
                    unit.setSpeedX(0);
                }
            } else if (unit.tileX > this.tileX && (unit.velX < 0 || this.velX > 0)) {
                final int a3 = TileCollision.getTileAt(unit.tileX / 18, (unit.bounds[3] + 1) / 18);
                final int a4 = TileCollision.getTileAt(unit.tileX / 18 - 1, (unit.bounds[3] + 1) / 18);
                if (a3 == 12 || a3 == 11 || (a3 == 2 && a4 == 11)) {
                    unit.tileY += Math.abs(this.bounds[2] - unit.bounds[0] - 1) >> 1;
                    unit.setSpeedY(1);
                } else if (a3 == 5) {
                    unit.tileY += Math.abs(this.bounds[2] - unit.bounds[0] - 1);
                    unit.setSpeedY(1);
                }
                unit.tileX = this.bounds[2] + (unit.tileX - unit.bounds[0]) - 1;
                if ((this.kind != 8 || unit.flags != 131072 || unit.state < 100 || unit.state > 101) && this.kind != 11) {
                    unit.setSpeedX(0);
                }
            } else if (this.isTargetReady(true)) {
                if (unit.tileY > this.tileY && unit.velY < 0) {
                    unit.tileY = this.tileY + (this.bounds[3] - this.bounds[1]) + (halfHeight(unit.bounds) << 1);
                    unit.setSpeedY(0);
                } else if (this.velY > 0 && unit.tileY > this.tileY && unit.velY == 0) {
                    unit.applyAction(1, 0, this);
                }
            }
            unit.posX = unit.tileX << 8;
            unit.posY = unit.tileY << 8;
            unit.updateBounds();
            if (unit.flags == 65536 && unit.state == 43) {
                ActorBehavior.executeOpcode(unit, 131072, 45, 0);
                if (this.kind == 26 && this.state >= 1000 && this.state <= 1003) {
                    ActorBehavior.executeOpcode(this, 0, 1031, 0);
                    // After switching to 1031 the unit waits 3000 ms.
                    this.delayMs = 3000L;
                }
            }
            if (!isSpecialMode()) {
                return;
            }
            if (unit.tileY <= this.tileY && unit.velY > 0) {
                unit.tileY = this.tileY - tolerance;
            } else if (unit.tileY > this.tileY && unit.velY < 0) {
                unit.tileY = this.tileY + tolerance;
            }
            unit.posY = unit.tileY << 8;
        }
    }

    final boolean collideWith(final Unit unit) {
        if (unit.state == 54) {
            return false;
        }
        boolean b = false;
        final int n = unit.hitBox[3] - unit.hitBox[1];
        final int n2 = this.hitBox[0];
        final int n3 = this.hitBox[1];
        final int n4 = this.hitBox[2];
        final int n5 = this.hitBox[3];
        if (intersects(unit.hitBox, this.hitBox)) {
            // Boxes that only share an edge, with the unit moving along that edge, count as no
            // contact. This keeps a unit sliding along a face from being pushed sideways.
            if (overlapsSprite(this.hitBox, unit)) {
                return false;
            }
            int n6 = 0;
            if (unit.tileX < n2 && unit.tileY < n5 + n && (unit.velX > 0 || this.velX < 0)) {
                n6 = 1;
                unit.tileX = n2 - (unit.hitBox[2] - unit.hitBox[0]) / 2;
            } else if (unit.tileX > n4 && unit.tileY < n5 + n && (unit.velX < 0 || this.velX > 0)) {
                unit.tileX = n4 + (unit.hitBox[2] - unit.hitBox[0]) / 2;
                n6 = 1;
            }
            if (n6 != 0) {
                unit.posX = unit.tileX << 8;
                unit.updateBounds();
            }
        }
        // The hit boxes are tested again because the horizontal pass may have moved the unit and
        // refreshed its bounds. Any overlap here returns true and resyncs posY, even when tileY
        // did not change.
        if (intersects(unit.hitBox, this.hitBox)) {
            if (overlapsSprite(this.hitBox, unit)) {
                return false;
            }
            // tileY minus one tick of velY, converted to pixels, estimates last frame's position.
            // A top landing needs that estimate above this.tileY, which stops a unit already
            // inside from being snapped to the top.
            if (unit.tileY > n3 && unit.tileY - Game.mulFixed(Game.fromFixed(unit.velY), Game.timeScale) < this.tileY && unit.tileX < n4 && unit.tileX > n2 && (unit.velY > 0 || this.velY < 0)) {
                unit.tileY = n3;
            } else if (unit.tileY < n5 + n && unit.tileY - Game.mulFixed(Game.fromFixed(unit.velY), Game.timeScale) > this.tileY && unit.hitBox[0] < n4 && unit.hitBox[2] > n2 && (unit.velY < 0 || this.velY > 0)) {
                if (this.kind == 57 && Unit.player.hasActionBit(536870912)) {
                    final int n7 = this.bounds[1] + this.bounds[3] >> 1;
                    final int n8 = Unit.player.bounds[0] + Unit.player.bounds[2] >> 1;
                    final int n9;
                    // For kind 57 the push is applied only when the player's vertical centre is
                    // more than 15 pixels from this unit's centre, or when the player's horizontal
                    // centre is within its span.
                    if ((n9 = Unit.player.hitBox[1] + Unit.player.hitBox[3] >> 1) > n7 - 15 && n9 < n7 + 15) {
                        if (n8 <= this.bounds[2] && n8 >= this.bounds[0]) {
                            unit.tileY = n5 + n;
                        }
                    } else {
                        unit.tileY = n5 + n;
                    }
                } else {
                    if (this.kind == 41) {
                        Unit.player.stop();
                        Unit.player.velY = 0;
                        Unit.player.clearActionBit(536870912);
                        unit.tileY = n5 + n;
                    }
                    // This tests the player's state even when the unit being collided is a
                    // different unit.
                    if (Unit.player.state != 48) {
                        unit.tileY = n5 + n;
                    }
                }
            }
            unit.posY = unit.tileY << 8;
            b = true;
        }
        return b;
    }

    private static boolean overlapsSprite(final int[] a, final Unit unit) {
        if ((a[0] == unit.hitBox[2] && unit.velY != 0) || (a[2] == unit.hitBox[0] && unit.velY != 0) || (a[1] == unit.hitBox[3] && unit.velX != 0) || (a[3] == unit.hitBox[1] && unit.velX != 0)) {
            return true;
        }
        return false;
    }

    private static void shutdown() {
        // This does nothing while Game.busyCount is nonzero. Otherwise the level is reset before
        // the active unit is destroyed, and the player is reset before the state changes to 5.
        if (Game.busyCount == 0) {
            Game.resetLevel();
            if (Unit.active2 != null) {
                Unit.active2.destroy(true);
            }
            Unit.active2 = null;
            Unit.finished = false;
            Unit.flagged = false;
            ActorBehavior.executeOpcode(Unit.player, 65536, 0, 0);
            Game.changeState(5);
        }
    }

    public static int[] pathStart;
    public static int[] pathGoal;
    public static int pathCostX;
    public static int pathCostY;
    public static int pathTurnCost;
    public static int pathDirs;

    public static Unit fallbackSprite;
    public static int overrideOp, overrideState;
    /** Path cells, two ints (column, row) each, goal first. */
    public static int[] pathCells = new int[600];
    /** Health of a new enemy, by difficulty. */
    static int[] distTable = defaultPair;
    /** Kind 41's animation by attributes[10]. */
    static int[] groupIds = levelTable;
    /** Kind 6's animation by attributes[11]. */
    static int[] templateIds = zoneTable;
    /** The kind 48 zone the unit stands in. */
    Unit currentZone;
    /** Box that keeps a unit from entering state 1003 while the player is inside it. */
    int[] pushBox;
    private static boolean flagged;

    private static int[] childAnims = pickupAnims;

    private boolean boundsPending;
    {
        boundsPending = true;
    }
    public static short idCounter;


    private void followTarget() {
        if (attributes[6] == -1) {
            return;
        }
        if (target == null) {
            target = getById(attributes[6], false);
        }
        if (target == null) {
            return;
        }
        // 196608 is 1<<16 | 1<<17. The ride held in focusTarget is released once the player's
        // flags differ from exactly that pair.
        if (player.flags != 196608 && focusTarget == this) {
            focusTarget = null;
        }
        // set when the player is outside the span between this and its target
        int reversed = 0;
        if (
                (posX < target.posX && (player.posX < posX || player.posX > target.posX))
                        || (posX > target.posX && (player.posX > posX || player.posX < target.posX))) {
            reversed = 1;
        }

        if (focusTarget == this) {
            if (reversed != 0) {
                // Leaving the span while riding drops the player by its own box height. The height
                // is shifted into position units, so a 30 px box moves posY by 30<<8.
                player.posY += (player.bounds[3] - player.bounds[1]) << 8;
                ActorBehavior.executeOpcode(player, 1 << 17, 101, 0);
                focusTarget = null;
            }
        } else if (!isOutOfHealth() && reversed == 0 && touchesEdge(new int[]{tileX, tileY, target.tileX, target.tileY + (tileY == target.tileY ? 3 : 0)}, player.bounds)) {
            // The player only snaps on when its flags are exactly 1<<17, the tile one row below
            // its own (18 px tiles) is below 1, and its state is 102 or 103.
            if (player.flags == 1 << 17 && TileCollision.getTileAt(player.tileX / 18, (player.tileY / 18) + 1) < 1 && (player.state == 102 || player.state == 103)) {
                int adjustedLeft = posX;
                int adjustedTop = posY;
                int adjustedRight = target.posX;
                int adjustedBottom = target.posY;
                int adjustedLeft2 = player.posX;

                int nextY;
                // This is the line's height at the player's x, by linear interpolation between
                // this unit and its target. For ends at (0,0) and (100,50), a player at x 40 gives
                // 20. nextX and nextY both receive this value, and a flat line skips the division.
                int nextX = ((nextY = (adjustedTop == adjustedBottom) ? adjustedBottom : Game.divFixed(Game.mulFixed(adjustedLeft2 - adjustedLeft, adjustedBottom - adjustedTop), adjustedRight - adjustedLeft) + adjustedTop));
                // The snap happens only when the gap from the line to the player's bounds top, in
                // position units, is under twice the player's vertical speed scaled by
                // Game.timeScale.
                if (nextX - (player.bounds[1] << 8) < (Game.mulFixed(player.velY, Game.timeScale) << 1)) {
                    player.posY = nextX;
                    // attributes[7] chooses between plain standing (opcode 0) and sliding along
                    // the line (opcode 26).
                    if (attributes[7] == 0) {
                        ActorBehavior.executeOpcode(player, 1 << 16 | 1 << 17, 0, 0);
                    } else {
                        ActorBehavior.executeOpcode(player, 1 << 16 | 1 << 17, 26, 0);
                        nextY = Game.mulFixed(Math.abs(posY - target.posY), slideSpeed);
                        // Vertical speed is |dy| * slideSpeed / |dx|, so the slide follows the
                        // line's slope while horizontal speed stays at slideSpeed.
                        player.velY = Game.divFixed(nextY, Math.abs(posX - target.posX));
                        // The sign of dx*dy gives the slope direction. A negative product slides
                        // the player with velX = -slideSpeed and setActive(true).
                        if (Game.mulFixed(posX - target.posX, posY - target.posY) < 0) {
                            player.setActive(true);
                            player.velX = -slideSpeed;
                        } else {
                            player.setActive(false);
                            player.velX = slideSpeed;
                        }
                    }
                    focusTarget = this;
                }
            }
        }

    }

    /**
     * attributes[10] holds the partner unit's id, and -1 disables the transport. Flag 128 marks an
     * engaged transport, so Game.onStateChanged runs once per entry.
     */
    private void handleTransport() {
        if (attributes[10] == -1) {
            return;
        }
        Unit partner;
        if ((partner = getById(attributes[10], false)) == null) {
            return;
        }
        // The static isPaused keeps the transport engaged after the boxes stop overlapping, until
        // the jump completes.
        if (!intersects(bounds, player.bounds) && !isPaused) {
            clearFlag(128);
        } else {
            if (!isSpecialMode()) {
                player.velX = 0;
            } else {
                isPaused = true;
            }
            player.addActionBit(2);
            if (player.flags == (1 << 16) || player.flags == (1 << 17 | 1 << 18)) {
                if (!hasFlag(128)) {
                    addFlag(128);
                    Game.onStateChanged();
                }
                player.stop();
                if (player.flags == (1 << 17 | 1 << 18)) {
                    ActorBehavior.setMode(player, 1 << 17 | 1 << 18, 0);
                    player.queueAction(2, player.facing2, 0);
                } else {
                    ActorBehavior.executeOpcode(player, 1 << 16, 0, 0);
                }
                // The player is only moved to the partner when Game.mode is 1. It then takes the
                // partner's flag 1 through setActive.
                if (Game.mode == 1) {
                    ActorBehavior.setPosition(player, partner.posX, partner.posY);
                    if (isSpecialMode()) {
                        if (!isSpecialMode()) {
                            player = altSprite;
                            ActorBehavior.setMode(player, 1 << 17 | 1 << 18, 0);
                            altSprite.clearActionBit(1 << 17);
                            altSprite.clearActionBit(1 << 30);
                        } else {
                            player = defaultSprite;
                            ActorBehavior.setMode(player, 1 << 17 | 1 << 18, 0);
                            defaultSprite.clearActionBit(1 << 17);
                            defaultSprite.clearActionBit(1 << 30);
                        }
                    }
                    player.setActive(partner.hasFlag(1 << 0));
                    player.addActionBit(1 << 14);
                    player.updateBounds();
                    isPaused = false;
                    Game.playSound(10);
                }
            }
        }
    }

    private static boolean collides(Unit first, Unit second) {
        int[] bounds = first.bounds;
        int x = first.tileX;
        // Each unit is reduced to a point at tileX and tileY minus half its box height. Two units
        // collide when the points are closer than the sum of their shakeX radii. With dx 3 and dy
        // 4 the distance is 5, so the radii must sum above 5.
        int top = first.tileY - ((bounds[3] - bounds[1]) >> 1);
        int[] bounds1 = second.bounds;
        int x1 = second.tileX;
        int top1 = second.tileY - ((bounds1[3] - bounds1[1]) >> 1);
        int dx = Math.abs(x - x1);
        int dy = Math.abs(top - top1);
        if (Game.sqrt(dx * dx + dy * dy) < first.shakeX + second.shakeX) {
            return true;
        }
        return false;
    }


    private boolean isFacing(Unit other) {

        // This is a boolean equality. It is true when the other unit is to the right and flag 1 is
        // set, or not to the right and flag 1 is clear.
        if (other.tileX > this.tileX == this.hasFlag(1)) {
            return true;
        }
        return false;
    }

    private void updateCharge() {
        if (state == 1002) {
            if (target == null) {
                // The marker unit is created once and cached in target. Its y is baseX2 + height
                // when attributes[8] is 1, otherwise baseX2 + 100.
                target = spawn(15, 7, tileX, attributes[8] == 1 ? (baseX2 + height) : (baseX2 + 100), 0, 0);
                target.animCode = 150;
                reposition(target);
            }
            if (tickTimeout()) {
                ActorBehavior.executeOpcode(this, 0, attributes[8] == 1 ? (1004) : (1003), 0);
                // When attributes[8] is 0, the unit lands 70 px above the marker (70<<8 in
                // position units).
                ActorBehavior.setPosition(this, target.posX, target.posY - (attributes[8] == 0 ? 70 << 8 : 0));
                target.destroy(true);
                target = null;
                return;
            }
        } else if (state == 1004 || state == 1003) {

            if (attributes[9] != (0)) {
                // A nonzero attributes[9] fixes the vertical speed at attributes[9]*256*16, so 2
                // gives -8192. Player action bit 1<<7 flips its sign.
                velY = -((attributes[9] << 8) * 16);
                if (player.hasActionBit(1 << 7)) {
                    velY = -velY;
                }
            } else {
                velY = stepValueClamped(velY, riseStep, riseLimit, attributes[8] == 1);
            }
            if (intersects(bounds, player.bounds)) {
                tryCapture(fallbackSprite);
            }
            // The unit is removed once it leaves the band baseX2..baseX2+height by more than 70
            // px.
            if (bounds[1] < baseX2 - 70 ||
                    bounds[3] > baseX2 + height + 70) {
                destroy(true);
            }
        }
    }


    /**
     * Timed cycle: 1001 goes to 1002 after attributes[15], 1002 goes to 1003 when the animation
     * ends, and 1003 goes to 1000 after the limit. A negative attributes[13] or action bit 1<<2
     * stops the cycle. Player capture is tried in every state except 1003.
     */
    private void updateTimeout() {
        if (state != 1003) {

            tryCapture(player);
        }
        if (attributes[13] >= 0 && !hasActionBit(1 << 2)) {
            if (state == (1003)) {
                short limit = attributes[14];
                // The first pass through 1003 waits attributes[13]. Action bit 1<<1 is set on
                // expiry, so later passes wait attributes[14].
                if (!hasActionBit(1 << 1)) {
                    limit = attributes[13];
                }
                if (addTimeout(Game.frameMillis) >= limit) {
                    delayMs = 0;
                    addActionBit(1 << 1);
                    ActorBehavior.executeOpcode(this, 0, 1000, 0);
                }
            } else if (state == 1001) {
                if (addTimeout(Game.frameMillis) >= attributes[15]) {
                    delayMs = 0;
                    ActorBehavior.executeOpcode(this, 0, 1002, 0);
                }
            } else if (state == 1002) {
                if (isAnimationDone()) {
                    ActorBehavior.executeOpcode(this, 0, 1003, 0);
                }
            }
        }


    }

    private void updateTrap() {
        if (state == 1051) {
            // The tile under the box centre uses 18 px tiles. A box spanning x 36..72 has centre
            // 54, which is column 3. Tile value 2, or the player's hitBox inside attackBounds,
            // springs the trap.
            if (TileCollision.getTileAt(((bounds[0] + bounds[2]) >> 1) / 18, ((bounds[1] + bounds[3]) >> 1) / 18) == 2 ||
                    intersects(attackBounds, player.hitBox)) {
                ActorBehavior.executeOpcode(this, 0, 1052, 0);
                if (intersects(attackBounds, player.hitBox)) {
                    player.applyAction(1, 0, this);
                }
            } else {
                // The whole actor list is walked. The trap also springs on any kind-57 unit with
                // flag 1<<12 whose box overlaps it, and one match is enough.
                for (Unit entry = actorListHead; entry != null; entry = entry.nextInList) {
                    if (entry.hasFlag(1 << 12) && entry.kind == 57) {
                        if (intersects(bounds, entry.bounds)) {
                            ActorBehavior.executeOpcode(this, 0, 1052, 0);
                            break;

                        }
                    }
                }
            }
        }
    }



    private void updateZone() {
        if (intersects(bounds, player.bounds)) {
            // Entering needs the player's tileX strictly between the zone's left and right edges,
            // not just overlapping boxes. Flag 128 makes entry fire once until the player leaves.
            if (player.tileX > bounds[0] && player.tileX < bounds[2]) {
                if (!hasFlag(128)) {
                    player.currentZone = this;
                    player.addActionBit(0x800000);
                    addFlag(128);
                }
                return;
            }
        }
        if (hasFlag(128)) {
            clearFlag(128);
            player.clearActionBit(0x800000);
        }
        if (player.currentZone == this) {
            player.currentZone = null;
        }
    }

    /** Kind 91: nothing else in the code reads or creates this kind, so there is nothing to do. */
    private void updateMinion() {
    }

    /**
     * Kind 26 in the top-down mode: 1031 stands until its timeout and then goes to 1032; 1002 and
     * 1006 slide until their animation ends, then the next script entry plays.
     */
    private void updateFalling() {
        if (state == 1031) {
            stop();
            if (tickTimeout()) {
                ActorBehavior.executeOpcode(this, 0, 1032, 0);
            }
        } else if (isAnimationDone()) {
            stop();
            ActorBehavior.executeFlagged(this, -1, 0);
        }
    }

    /** Up pressed or held, as for a ladder. */
    private static boolean canGrab() {
        return upPressed || upHeld;
    }

    /** No op/state pair is overridden. */
    static boolean hasOverride(int op, int state) {
        return false;
    }

    /** True when the probes of applyCollisions found a wall in the direction of travel. */
    private boolean isBlocked() {
        return velX < 0 && tileLeft == 2 || velX > 0 && tileRight == 2 || velY < 0 && tileTop == 2 || velY > 0 && tileBottom == 2;
    }

    private void updateTrigger() {
        if (hasFlag(1 << 13)) {
            return;
        }
        if (intersects(bounds, player.bounds)) {
            if (player.tileX > bounds[0] && player.tileX < bounds[2]) {
                // flagged is static and shared by every trigger, so after one message fires no
                // other trigger shows one until shutdown clears flagged at the stage end.
                if (!flagged) {
                    Unit sprite = getById(attributes[8], true);
                    short spriteId = attributes[7];
                    Game.showMessage(sprite.tileX, sprite.tileY - 13, spriteId);
                    active2 = this;
                    flagged = true;
                    // The message ends the stage: the player's update sees finished and calls
                    // shutdown, which destroys this trigger once Game.busyCount is 0.
                    finished = true;
                }
            }
        }

    }


    final void notifyLinked() {

        if (lastTarget != null && intersects(bounds, lastTarget.hitBox)) {
            if (lastTarget.facing2 == compareDirection(posX - player.posX, posY - player.posY)) {
                if (lastTarget.tileX >= hitBox[0] && lastTarget.tileX <= hitBox[2]) {
                    ActorBehavior.executeOpcode(lastTarget, 0, 1002, 0);
                }
            }
        }
    }

    private void updateSwitch() {
        int changed = 0;
        Unit linked;
        if ((linked = getById(attributes[9], false)) == null ||
                linked.bounds == null) {
            return;
        }
        int[] area;
        (area = new int[4])[0] = tileX;
        area[1] = tileY;
        area[2] = area[0] + attributes[7];
        area[3] = area[1] + attributes[8];
        if (intersects(area, linked.bounds)) {
            if (!hasFlag(128)) {
                addFlag(128);
                // attributes[6] chooses the edge that fires: 0 fires on entry, 1 on exit. Flag 128
                // holds the current inside state.
                if (attributes[6] == 0) {
                    changed = 1;
                }
            }
        } else if (hasFlag(128)) {
            clearFlag(128);
            if (attributes[6] == 1) {
                changed = 1;
            }
        }
        if (changed != 0) {
            // An event id in attributes[10] takes precedence over an item id in attributes[11].
            // When both are negative, only the use count changes.
            if (attributes[10] >= 0) {
                Game.playSound(attributes[10]);
            } else if (attributes[11] >= 0) {
                Game.activateItem(attributes[11]);
            }
            // 0xFFFFFFFF is the int -1, and a short -1 widens to it, so -1 means unlimited uses.
            // Otherwise the count drops by one per firing and the switch is removed at zero.
            if (attributes[12] != 0xFFFFFFFF) {
                attributes[12]--;
                if (attributes[12] == 0) {
                    destroy(true);

                }

            }
        }
    }


    /**
     * Scans tiles from..to inclusive along one row or column, and returns -1 when from > to.
     * Values 2 and 9 always block. Value 5 blocks only a kind-57 unit moving up (velY < 0).
     */
    final int scanTiles(boolean vertical, int fixed, int from, int to) {

        for (int pos = from; pos <= to; pos++) {
            int tile;
            if (vertical) {
                tile = TileCollision.getTileAt(fixed, pos);
            } else {
                tile = TileCollision.getTileAt(pos, fixed);
            }
            if (tile == 2 || tile == 9 || (kind == 57 && tile == 5 && velY < 0)) {
                return 2;
            }
        }
        return -1;
    }



    /**
     * guard is one static unit shared by all callers. It is spawned on first use and then
     * repositioned 7000 position units to one side of the anchor, depending on whether
     * anchor.facing2 is 3.
     */
    public final void attachTo(Unit anchor, int slot, int offsetY, int extra) {
        if (guard != null) {
            if (guard.tileY != anchor.bounds[1]) {
                guard.attributes[2] = (short) anchor.tileX;
                guard.attributes[3] = (short) anchor.tileY;
            }
        }

        // A guard already bound (facing2 >= 0) ignores later calls with a slot of 0 or more. Only
        // its stored position in attributes[2] and [3] is refreshed.
        if (guard != null && guard.facing2 >= 0 && slot >= 0) {
            return;
        }

        if (guard == null) {
            guard = spawn(15, slot, anchor.tileX, anchor.bounds[1], 0, 0);
        }
        if (guard.hasFlag((1 << 11))) {
            guard.playAnimation(slot, 0);
        }
        if (anchor.facing2 == (3)) {
            ActorBehavior.setPosition(guard, anchor.posX - 7000, (anchor.bounds[1] + offsetY + 40) << 8);
        } else {
            ActorBehavior.setPosition(guard, anchor.posX + 7000, (anchor.bounds[1] + offsetY + 40) << 8);
        }

        guard.addActionBit(extra);
        guard.target = anchor;
        // The guard's facing2 takes this unit's groupId, which is what the early return above
        // checks next time.
        guard.facing2 = groupId;
        guard.distToPlayer = offsetY;
        guard.clearFlag((1 << 11));
    }

    public static void initStatics() {
        playerHealth = 5;
        keys = 0;
        bonus = 0;
        bonusC = 0;
        bonusB = 0;
        activeUnit = getTemplate();
        activeUnit.addFlag(1<<24);
        Unit.phase = 0;
        costIndex = 0;
        pathGrid = new byte[300];
        pathStart = new int[2];
        pathGoal = new int[2];
        // -1 marks an empty pending slot.
        pathStart[0] = -1;
        pathStart[1] = -1;
        pathGoal[0] = -1;
        pathGoal[1] = -1;
        pathCostX = 10;
        pathCostY = 10;
        pathTurnCost = 5;
        pathDirs = 8;
        pathStep = -1;
        effects = new Effects();
        activeTarget = null;
        hoverOwner = null;
        lastTarget = null;
        escort = null;
        guard = null;
        UnitRenderer.reset();
        idCounter = 0;
        focusTarget = null;
    }

    public static boolean isSpecialMode() {
        if (Game.playerMode == 1) {
            return true;
        }
        return false;
    }

    public final boolean isTypeOne() {
        if (kind == (1)) {
            return true;
        }
        return false;
    }

    public final boolean isTypeTwo() {
        if (kind == (2)) {
            return true;
        }
        return false;
    }


    public static void resetTeams() {
        if (!isSpecialMode()) {
            altSprite.animCode = (101);
            reposition(altSprite);
            defaultSprite.animCode = (100);
            reposition(defaultSprite);

            altSprite.clearFlag(4);
            defaultSprite.clearFlag(4);


        } else {
            altSprite.animCode = (101);
            reposition(altSprite);
            defaultSprite.animCode = (101);
            reposition(defaultSprite);

            altSprite.addFlag(4);
            defaultSprite.addFlag(4);
            ActorBehavior.setMode(player, 1 << 17 | 1 << 18, 0);

        }
    }

    public static void switchTo(Unit next) {
        // Any unit other than altSprite selects defaultSprite. The new player takes the old
        // player's position.
        if (next == altSprite) {
            ActorBehavior.setPosition(altSprite, player.posX, player.posY);
            player = altSprite;
            currentSprite = altSprite;

        } else {
            ActorBehavior.setPosition(defaultSprite, player.posX, player.posY);
            player = defaultSprite;
            currentSprite = defaultSprite;
        }
        player.layer = 100;
        Unit current;
        // The list is ordered by layer, then groupId. Raising the player to layer 100 only forces
        // an unlink and reinsert when a neighbour is now out of order.
        if ((current = player).nextInList != null && (current.layer > current.nextInList.layer || current.layer == current.nextInList.layer && current.groupId > current.nextInList.groupId)
                || current.prevInList != null && (current.layer < current.prevInList.layer || current.layer == current.prevInList.layer && current.groupId < current.prevInList.groupId)) {
            current.unlinkFromList();
            insertByLayer(current);
        }
        player.stop();
        if (isSpecialMode()) {
            ActorBehavior.setMode(player, 1 << 17 | 1 << 18, 0);
            player.addFlag(4);
        } else {
            ActorBehavior.executeOpcode(player, 1 << 16, 0, 0);

            player.clearFlag(4);
            player.animCode = 101;
            reposition(player);

        }
        // The escort is spawned only once and starts with a 5000 ms delay.
        if (escort == null) {
            escort = spawn(15, 6, player.tileX, player.bounds[1], 0, 0);
            escort.addFlag(2048);
            escort.delayMs = 5000;
        }


    }

    public static Unit create(short[] data) {
        Unit unit;
        ActorBehavior.setupActor(unit = new Unit(), data);
        return unit;
    }

    private static Unit createAndRegister(short[] data) {
        Unit unit;
        ActorBehavior.setupActor(unit = new Unit(), data);
        insert(unit);
        return unit;
    }

    public static Unit createFromTemplate(short[] template, int kind, int primary, int x, int y, int extra) {
        // The copy has one extra trailing slot, which stores its own index in Game.unitSlots.
        // Templates need at least 7 entries because slots 0-4 and 6 are overwritten.
        short[] copy = new short[template.length + 1];
        System.arraycopy(template, 0, copy, 0, template.length);
        copy[0] = (short) kind;
        copy[1] = Game.nextUnitId++;
        copy[6] = (short) primary;
        copy[2] = (short) x;
        copy[3] = (short) y;
        copy[4] = 20480;
        copy[copy.length - 1] = (short) Game.unitCount;
        Game.unitSlots[Game.unitCount++] = copy;
        Game.templateById.put(new Integer(copy[1]), copy);
        return createAndRegister(copy);
    }

    public static Unit spawn(int kind, int primary, int x, int y, int extra, int size) {
        short[] data = new short[Math.max(8, size)];
        // Kind 63 is stored in slot 16 and spawned as kind 6, so it needs a size of at least 17.
        if (kind == 63) {
            data[16] = (short) kind;
            kind = 6;
        }
        data[5] = 0;
        return createFromTemplate(data, kind, primary, x, y, 0);
    }


    private Unit spawnChild(int type) {
        Unit child;
        int x = tileX;
        int y = tileY - 18;
        // Children appear one 18 px tile above this unit, except type 5, which appears at the same
        // height. In special mode the kind-10 path uses tileY + 1 instead.
        if (type == 5) {
            y = tileY;
        }
        // Types 1, 2, 3, 5, 6, 7 and 9 become kind 10, type 4 becomes kind 16, type 8 becomes kind
        // 55, and any other type returns null.
        if (type != (1) && type != (2) && type != (3) && type != (6) && type != (9) && type != (5) && type != (7)) {
            if (type == (4)) {
                ActorBehavior.setMode(child = spawn(16, childAnims[type], x, y, 0, 0), 0, 1002);
                child.counters[2] = posY;
                if (isSpecialMode()) {
                    child.addFlag(4);

                    child.animCode = 101;
                }
                return child;
            }
            if (type == (8)) {
                ActorBehavior.setMode(child = spawn(55, childAnims[type], x, y, 0, 0), 0, 1000);
                child.addFlag(4);

                child.distToPlayer = 20;
                child.facing2 = (3);
                child.animCode = 101;
                return child;
            }
            return null;
        }
        if (isSpecialMode()) {
            y = tileY + 1;
        }
        child = spawn(10, childAnims[type], x, y, 0, 0);
        if (type == (6)) {
            ActorBehavior.executeOpcode(child, 0, 1007, 0);
        } else {
            ActorBehavior.setScript(child, getRow(3), 0);
        }
        child.counters[3] = type;
        if (isSpecialMode()) {
            child.addFlag(4);

            child.animCode = 101;
        }
        return child;
    }


    public final void updateBounds() {

        // boundsPending starts true. Fixed-box kinds clear it after one fill, so their boxes are
        // never refreshed by this method again. Animated kinds leave it set and recompute on every
        // call.
        if (!boundsPending) {
            return;
        }
        if (bounds == null) {
            bounds = new int[4];
        }
        if (hitBox == null) {
            hitBox = new int[4];
        }
        // Kind 15 boxes sit at tile-relative offsets attributes[8..9], with size from
        // attributes[10..11]. Flag 1<<14 sends kind 15 to the animated path instead.
        if (kind == (15) && !hasFlag(1 << 14)) {
            bounds[0] = tileX + attributes[8];
            bounds[1] = tileY + attributes[9];
            bounds[2] = bounds[0] + attributes[10];
            bounds[3] = bounds[1] + attributes[11];
            boundsPending = false;
            return;
        }
        if (kind == (4)) {
            bounds[0] = attributes[2];
            bounds[1] = attributes[3];
            bounds[2] = bounds[0] + attributes[6];
            bounds[3] = bounds[1] + attributes[7];
            boundsPending = false;
            return;
        }
        if (kind == (9)) {
            bounds[0] = attributes[2];
            bounds[1] = attributes[3];
            bounds[2] = bounds[0] + attributes[6];
            bounds[3] = bounds[1] + attributes[7];
            boundsPending = false;
            return;
        }
        if (kind == (18) || kind == (35)) {
            bounds[0] = tileX + attributes[6];
            bounds[1] = tileY + attributes[7];
            bounds[2] = bounds[0] + attributes[8];
            bounds[3] = bounds[1] + attributes[9];
            boundsPending = false;
            return;
        }
        if (kind == (44)) {
            Game.sprites[5].fill(19, 0, hitBox, 0);
            bounds[0] = tileX + attributes[7];
            bounds[1] = tileY + attributes[8];
            bounds[2] = bounds[0] + attributes[9];
            bounds[3] = bounds[1] + attributes[10];
            hitBox[0] += tileX;
            hitBox[1] += tileY;
            hitBox[2] += tileX;
            hitBox[3] += tileY - (hitBox[3] - hitBox[1]) >> (1);
            boundsPending = false;
            return;
        }
        if (kind == (3)) {
            bounds[0] = attributes[2];
            bounds[1] = attributes[3];
            bounds[2] = bounds[0] + attributes[6];
            bounds[3] = bounds[1] + attributes[7];
            boundsPending = false;
            return;
        }
        // Animated boxes need a queue, an animation and a valid frame. Otherwise the previous
        // values are kept.
        if (actionQueue == null || animation == null || animation.animId == -1) {
            return;
        }
        if (attackBounds == null) {
            attackBounds = new int[4];
        }
        int frame = animation.animId;
        int step = animation.frame;

        if ((actionQueue.flags & (1 << 15)) != 0) {
            actionQueue.fillBounds(frame, step, 0, bounds, facing);
            actionQueue.fillBounds(frame, step, 1, attackBounds, facing);
        }
        // fillBounds produces x, y, width and height. This frame's per-step offset is then added,
        // and flag 1 mirrors it horizontally. Adding the origin to the width and height turns them
        // into right and bottom edges.
        int offset = actionQueue.frameStarts[frame] + step;

        int offsetX;
        if (hasFlag(1)) {

            offsetX = -actionQueue.widthAt(offset);
        } else {
            offsetX = actionQueue.widthAt(offset);

        }
        int offsetY = actionQueue.heightAt(offset);
        bounds[0] += offsetX;
        bounds[1] += offsetY;
        tileX = Game.fromFixed(posX);
        tileY = Game.fromFixed(posY);
        bounds[0] += tileX;
        bounds[1] += tileY;
        bounds[2] += bounds[0];
        bounds[3] += bounds[1];

        if (hitBox != null) {

            if (kind == (1)) {
                // Kind 1 hitBox is 5 px wider on each side and covers the bottom quarter of the
                // box. A box from y 100 to 140 is 40 high, so the hitBox starts at 130.
                hitBox[0] = bounds[0] - 5;
                hitBox[1] = bounds[3] - (bounds[3] - bounds[1] >> (2));
                hitBox[2] = bounds[2] + 5;
                hitBox[3] = bounds[3];

            } else {
                hitBox[0] = bounds[0];
                // Kind 41 with attributes[10] equal to 4 uses the lower half, kind 57 uses the
                // full height, and all others use the bottom quarter.
                if (kind == (41) && attributes[10] == (4)) {
                    hitBox[1] = bounds[1] + (bounds[3] - bounds[1] >> (1));
                } else if (kind == (57)) {
                    hitBox[1] = bounds[1];
                } else {
                    hitBox[1] = bounds[3] - (bounds[3] - bounds[1] >> (2));
                }
                hitBox[2] = bounds[2];
                hitBox[3] = bounds[3];
            }
        }
        attackBounds[0] += offsetX;
        attackBounds[1] += offsetY;
        attackBounds[0] += tileX;
        attackBounds[1] += tileY;
        attackBounds[2] += attackBounds[0];
        attackBounds[3] += attackBounds[1];

    }


    public static final int FACING_UP = 0;
    public static final int FACING_DOWN = 1;

    public static final int STATE_BEGIN = 1000;

    public static final int STATE_BIRDHOUSE_OPEN = 1044;
    public static final int STATE_BIRDHOUSE_OPEN2 = 1043;
    public static final int STATE_BIRD_FLY = 1036;
    public static final int STATE_CLOUD = 1034;
    public static final int STATE_CLOUD2 = 1041;
    public static final int STATE_FLOWER = 1035;
    public static final int STATE_FLOWER2 = 1042;

    public static final int STATE_BIRDHOUSE_RELEASE = 1038;
    public static final int STATE_BIRD_ATTACK = 1039;
    public static final int STATE_BIRD_HIT_PLAYER = 1040;

    public static final int TYPE_BAD = 20;
    public static final int TYPE_SWITCH = 33;
    public static final int TYPE_ADRENALINE = 34;
    public static final int TYPE_DOOR = 41;
    public static final int TYPE_WEATHER = 42;
    public static final int TYPE_BLUESMOKE = 49;

    public final void computeBounds()
    {
        int animIndex = -1;
        if (kind == TYPE_WEATHER)
        {
            animIndex = Game.boundsIndexOf(attributes[16]);
        }
        else if (kind == TYPE_DOOR)
        {
            animIndex = Game.boundsIndexOf(attributes[12]);
        }
        else if (kind == 6)
        {
            animIndex = Game.boundsIndexOf(attributes[15]);
        }
        else if (kind == TYPE_SWITCH)
        {
            animIndex = Game.boundsIndexOf(attributes[8]);
        }
        else if (kind == 18)
        {
            animIndex = Game.boundsIndexOf(attributes[16]);
        }
        else if (kind == 0)
        {
            animIndex = Game.boundsIndexOf(attributes[15]);
        }
        else if (kind == Unit.TYPE_BLUESMOKE)
        {
            animIndex = Game.boundsIndexOf(attributes[10]);
        }
        else if (kind == 27)
        {
            animIndex = Game.boundsIndexOf(attributes[16]);
        }
        else if (kind == 55)
        {
            animIndex = Game.boundsIndexOf(attributes[7]);
        }
        else if (kind == 29)
        {
            animIndex = Game.boundsIndexOf(attributes[8]);
        }
        else if (kind == 58)
        {
            animIndex = Game.boundsIndexOf(attributes[7]);
        }
        else if (kind == 59)
        {
            animIndex = Game.boundsIndexOf(attributes[7]);
        }
        else if (kind == 61)
        {
            animIndex = Game.boundsIndexOf(attributes[7]);
        }
        else if (kind == 26)
        {
            animIndex = Game.boundsIndexOf(attributes[9]);
        }
        else if (kind == 51)
        {
            animIndex = Game.boundsIndexOf(attributes[8]);
        }
        else if (kind == 53)
        {
            animIndex = Game.boundsIndexOf(attributes[7]);
        }
        else if (kind == 57)
        {
            animIndex = Game.boundsIndexOf(attributes[9]);
        }
        else if (kind == TYPE_BAD)
        {
            animIndex = Game.boundsIndexOf(attributes[10]);
        }
        // Kind 55 and the flag-4 kinds fall back to a square around the tile only when the lookup
        // gives a negative index. Kinds matching no branch leave boundsFour as it was, possibly
        // null.
        if (animIndex >= 0)
        {
            // Allocated once and then overwritten in place, so every holder of this array sees
            // later updates.
            if (boundsFour == null)
            {
                boundsFour = new int[4];
            }
            // the table holds four coordinates per entry
            boundsFour[0] = Game.boundsTable[animIndex << 2];
            boundsFour[1] = Game.boundsTable[(animIndex << 2) + 1];
            boundsFour[2] = Game.boundsTable[(animIndex << 2) + 2];
            boundsFour[3] = Game.boundsTable[(animIndex << 2) + 3];
        }
        else if (((kind == 6 && attributes[11] == 0) || (kind == 61 && attributes[12] == 2) || (kind == 26)) && hasFlag(4))
        {
            if (boundsFour == null)
            {
                boundsFour = new int[4];
            }
            // This is a square of 180 units centred on the tile position, so tileX 200 gives x
            // from 110 to 290.
            boundsFour[0] = tileX - 90;
            boundsFour[1] = tileY - 90;
            boundsFour[2] = tileX + 90;
            boundsFour[3] = tileY + 90;
        }
        else if (kind == 55)
        {
            if (boundsFour == null)
            {
                boundsFour = new int[4];
            }
            boundsFour[0] = tileX - 90;
            boundsFour[1] = tileY - 90;
            boundsFour[2] = tileX + 90;
            boundsFour[3] = tileY + 90;
        }
    }

    private boolean hasBounds()
    {
        if (boundsFour != null)
        {
            // Never reset to null here, so this stays true once computeBounds has filled it.
            return true;
        }
        return false;
    }

    public final void stepAnimation()
    {
        boolean wasFlagged = hasFlag(1);
        setActive(false);
        animation.start(29, 1);
        int frameCount = animation.frameCount();
        // Stops at the first frame whose box entries 0 and 2 differ. If none does, scratchBox
        // keeps the last frame's box. Flag 1 is cleared during the queries and restored
        // afterwards.
        for (int frame = 0; frame < frameCount; frame++)
        {
            actionQueue.fillBounds(29, frame, 1, scratchBox, facing);
            if (scratchBox[0] != scratchBox[2])
            {
                break;
            }
        }
        setActive(wasFlagged);
    }

    // Tests the unit's box on the facing side and then mirrored against blocking units;
    // a hit of the mirrored box flips the unit's flag 1.
    private void resolveCollisions()
    {
        // Reads scratchBox as the last frame-box query left it, so the frame box must be fetched
        // before this runs.
        int collided = 0;
        int[] box = new int[4];
        if (!hasFlag(1))
        {
            box[0] = scratchBox[0];
        }
        else
        {
            // Mirrors the box about tileX. Offset 10 and width 20 span tileX+10 to tileX+30 on the
            // facing side and tileX-30 to tileX-10 mirrored. Entry 2 is a width here and becomes
            // the right edge below.
            box[0] = -scratchBox[0] - scratchBox[2];
        }
        box[1] = scratchBox[1];
        box[2] = scratchBox[2];
        box[3] = scratchBox[3];
        box[0] += tileX;
        box[1] += tileY;
        box[2] += box[0];
        box[3] += box[1];
        for (Unit other = actorListHead; other != null; other = other.nextInList)
        {
            boolean hasBlockFlag = other.hasFlag(4096) || other.hasFlag(256) ? true : false;
            if (hasBlockFlag && (other.kind == 6 || (other.kind == Unit.TYPE_ADRENALINE && other.state != 1021)) && (other.isBehind(player) || isFacing(player)))
            {
                // A zero-width box, where left equals right, never counts as a hit.
                if ((box[0] != box[2]) && (intersects(box, other.bounds)))
                {
                    collided = 1;
                    break;
                }
            }
        }
        if (hasFlag(1))
        {
            box[0] = scratchBox[0];
        }
        else
        {
            box[0] = -scratchBox[0] - scratchBox[2];
        }
        box[1] = scratchBox[1];
        box[2] = scratchBox[2];
        box[3] = scratchBox[3];
        box[0] += tileX;
        box[1] += tileY;
        box[2] += box[0];
        box[3] += box[1];
        // This pass runs only if the first found no hit. It swaps the two box sides, and unlike
        // the first pass it skips others that are behind the player while this unit faces the
        // player.
        for (Unit other = actorListHead; other != null && collided == 0; other = other.nextInList)
        {
            boolean hasBlockFlag = other.hasFlag(4096) || other.hasFlag(256) ? true : false;
            if (!hasBlockFlag) continue;
            if ((other.kind != 6) && !(other.kind == Unit.TYPE_ADRENALINE && other.state != 1021)) continue;
            if (other.isBehind(player) && isFacing(player)) continue;
            if ((box[0] != box[2]) && (intersects(box, other.bounds)))
            {
                setActive(!hasFlag(1));
                return;
            }
        }
    }

    static boolean intersects(int[] first, int[] second)
    {
        if (first != null && second != null)
        {
            try
            {
                if (first[0] > second[2])
                {
                    return false;
                }
                if (first[2] < second[0])
                {
                    return false;
                }
                if (first[1] > second[3])
                {
                    return false;
                }
                if (first[3] < second[1])
                {
                    return false;
                }
                // A box whose two corners coincide is a single point and never intersects. Edges
                // are inclusive, so boxes that only touch do intersect. Arrays shorter than four
                // entries fall into the catch and give false.
                if (first[0] == first[2] && first[1] == first[3])
                {
                    return false;
                }
                if (second[0] == second[2] && second[1] == second[3])
                {
                    return false;
                }
                return true;
            }
            catch (Exception ex)
            {
                return false;
            }
        }
        return false;
    }

    static boolean containsPoint(int x, int y, int[] box)
    {
        if (box == null)
        {
            return false;
        }
        // Edges are inclusive, and a null box contains nothing.
        if (x < box[0])
        {
            return false;
        }
        if (x > box[2])
        {
            return false;
        }
        if (y < box[1])
        {
            return false;
        }
        if (y > box[3])
        {
            return false;
        }
        return true;
    }

    static boolean overlapsOrigin(int[] box)
    {
        if (box == null)
        {
            return false;
        }
        int[] origin = new int[4];
        // The view rectangle starts at baseX, baseX2 and spans Layout.width by Layout.height.
        origin[0] = baseX;
        origin[1] = baseX2;
        origin[2] = origin[0] + Layout.width;
        origin[3] = origin[1] + Layout.height;
        return intersects(origin, box);
    }

    // Tests each of the four edges of the second box against the first one.
    private static boolean touchesEdge(int[] box, int[] edge)
    {
        // The segments are the left, right, top and bottom edges of the second box, taken as x1,
        // y1, x2, y2, and a result of 1 counts as a hit.
        if (Game.segmentHitsRect(box[0], box[1], box[2], box[3], edge[0], edge[1], edge[0], edge[3]) == 1)
        {
            return true;
        }
        if (Game.segmentHitsRect(box[0], box[1], box[2], box[3], edge[2], edge[1], edge[2], edge[3]) == 1)
        {
            return true;
        }
        if (Game.segmentHitsRect(box[0], box[1], box[2], box[3], edge[0], edge[1], edge[2], edge[1]) == 1)
        {
            return true;
        }
        if (Game.segmentHitsRect(box[0], box[1], box[2], box[3], edge[0], edge[3], edge[2], edge[3]) == 1)
        {
            return true;
        }
        return false;
    }

    // Shift-based approximation of the vector length; never returns 0.
    public static int approxDistance(int dx, int dy)
    {
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int minAbs = Math.min(absX, absY);
        // This adds max plus 5/16 of min. For 3,4 it gives 7-1-0+0 = 6, and for 100,100 it gives
        // 200-50-25+6 = 131. Math.abs of Integer.MIN_VALUE stays negative.
        if ((((absX + absY) - (minAbs >> 1)) - (minAbs >> 2) + (minAbs >> 4)) == 0)
        {
            return 1;
        }
        return (((absX + absY) - (minAbs >> 1)) - (minAbs >> 2) + (minAbs >> 4));
    }

    public static int sign(int value)
    {
        if (value == 0)
        {
            return 0;
        }
        if (value < 0)
        {
            return -1;
        }
        return 1;
    }

    public static void invalidateSave()
    {
        // Marks byte 27 with -1 before storing the whole buffer under the "Asterix" record.
        Game.putByte(Game.saveBuffer, 27, -1);
        Game.writeSave("Asterix", Game.saveBuffer);
    }

    // Restores the player and the counters from the save buffer.
    public static void loadSpriteData()
    {
        // Byte 9 picks the player object, with 2 selecting altSprite, and is also stored as its
        // kind.
        if (Game.getByte(Game.saveBuffer, 9) == 2)
        {
            currentSprite = altSprite;
            player = altSprite;
        }
        else
        {
            currentSprite = defaultSprite;
            player = defaultSprite;
        }

        player.kind = Game.getByte(Game.saveBuffer, 9);
        player.facing = Game.getInt(Game.saveBuffer, 10);
        player.actionBits = Game.getInt(Game.saveBuffer, 14);
        playerHealth = Game.getByte(Game.saveBuffer, 18);
        // Bytes 19, 20 and 27 are not read here; byte 27 is the one loadAsterix writes.
        ammo3 = Game.getShort(Game.saveBuffer, 21);
        bonus = Game.getShort(Game.saveBuffer, 23);
        keys = Game.getShort(Game.saveBuffer, 25);
        bonusC = Game.getByte(Game.saveBuffer, 28);
        bonusA = Game.getByte(Game.saveBuffer, 29);
        bonusB = Game.getByte(Game.saveBuffer, 30);
        player.posX = Game.getInt(Game.saveBuffer, 32);
        player.posY = Game.getInt(Game.saveBuffer, 36);
        player.facing2 = Game.getByte(Game.saveBuffer, 40);
        cycle = Game.getShort(Game.saveBuffer, 42);
        // Ids start at byte 44, two bytes each, so 400 entries end at byte 843. The buffer needs
        // 844 bytes and freeIds at least 400 slots.
        for (int i = 0; i < 400; i++)
        {
            freeIds[i] = Game.getShort(Game.saveBuffer, 44 + (i << 1));
        }
        // Tile coordinates come from the restored positions, and bounds are updated after them so
        // they use the new tile.
        player.tileX = Game.fromFixed(player.posX);
        player.tileY = Game.fromFixed(player.posY);
        player.updateBounds();
    }

    private void updateState()
    {
        if (state != STATE_BIRD_FLY && attributes[12] != 0 && attributes[12] != 1)
        {
            if (attributes[12] == 2)
            {
                attributes[11] = 0;
                update();
                // Rewritten to 2 after update(), so the unit stays in this mode whatever update()
                // did to it.
                attributes[12] = 2;
            }
            else
            {
                if (state == STATE_BEGIN)
                {
                    if (tickTimeout())
                    {
                        ActorBehavior.setMode(this, 393216, STATE_BIRDHOUSE_RELEASE);
                        queueAction(18,facing2, 2);
                    }
                }
                else if (state == STATE_BIRDHOUSE_RELEASE)
                {
                    // Spawns one kind-61 unit at the attack box origin, only while the attack box
                    // has width and no target is held. It starts in STATE_BIRD_ATTACK with
                    // mode 3 and this unit's facing.
                    if((attackBounds[0] != attackBounds[2]) && (target == null))
                    {
                        target = spawn(61, 24, attackBounds[0], attackBounds[1], 0, 13);
                        target.facing2 = facing2;
                        target.state = STATE_BIRD_ATTACK;
                        target.attributes[12] = 3;
                    }
                    if(isAnimationDone())
                    {
                        // Clearing target lets the next cycle spawn again, and the wait before the
                        // next timeout comes from attributes[8].
                        target = null;
                        ActorBehavior.setMode(this, 393216, STATE_BEGIN);
                        queueAction(0, facing2, 2);
                        delayMs = attributes[8];
                    }
                }
                else if (state == STATE_BIRD_ATTACK)
                {
                    // facing2 0 moves toward negative Y, 1 toward positive Y, 2 toward negative X,
                    // and any other value toward positive X, all at sizeBk.
                    if (facing2 == FACING_UP || facing2 == FACING_DOWN)
                    {
                        setSpeedX(0);
                        setSpeedY((facing2 == FACING_UP ? -sizeBk : sizeBk));
                    }
                    else
                    {
                        setSpeedX((facing2 == 2 ? -sizeBk : sizeBk));
                        setSpeedY(0);
                    }
                    if (tryCapture(player))
                    {
                        ActorBehavior.setMode(this, 393216, STATE_BIRD_HIT_PLAYER);
                        playAnimation(25, 2);
                    }
                }
                else if (state == STATE_BIRD_HIT_PLAYER)
                {
                    stop();
                    if (isAnimationDone())
                    {
                        destroy(true);
                    }
                }

                // Runs after every state step outside mode 2. Once the centre of the player's hit
                // box falls inside boundsFour, the unit switches to mode 2 and back to
                // STATE_BEGIN; hitBox 10,20,30,40 gives the centre 20,30. A null boundsFour never
                // matches.
                if (containsPoint((player.hitBox[0] + player.hitBox[2]) >> 1, (player.hitBox[1] + player.hitBox[3]) >> 1, boundsFour))
                {
                    attributes[12] = 2;
                    ActorBehavior.setMode(this, 393216, STATE_BEGIN);
                    queueAction(0, facing2, 2);
                }
            }
        }
        else
        {
            if (state != STATE_BIRD_FLY)
            {
                // Flying birds skip the timed action step.
                updateTimedAction();
            }
            if (state == STATE_BIRDHOUSE_OPEN || state == STATE_BIRDHOUSE_OPEN2)
            {
                // Counting idleTicks from 0, ticks 5 to 9 raise burstCount by 25 each, from 100 to
                // 225. From tick 10 it falls by 25 and reaches 100 at tick 14, which sets animCode
                // 98 and repositions. The clamp below keeps it at 100, so every later tick
                // repositions again.
                if (idleTicks >= 5)
                {
                    if (idleTicks < 10)
                    {
                        burstCount+=25;
                    }
                    else
                    {
                        burstCount-=25;
                        if (burstCount <= 100)
                        {
                            animCode = 98;
                            reposition(this);
                        }
                    }
                }

                if (burstCount < 100)
                {
                    burstCount = 100;
                }
                idleTicks++;
            }
            else if (state == STATE_CLOUD || state == STATE_CLOUD2)
            {
                // Clouds open on contact with the player's body or attack box, while flowers below
                // open only on body contact.
                if (intersects(bounds, player.bounds) || intersects(bounds, player.attackBounds))
                {
                    ActorBehavior.executeOpcode(this, 0, (state == STATE_CLOUD ? STATE_BIRDHOUSE_OPEN2 : STATE_BIRDHOUSE_OPEN), 0);
                    burstCount = 100;
                }
            }
            else if (state == STATE_FLOWER || state == STATE_FLOWER2)
            {
                if (intersects(bounds, player.bounds))
                {
                    // STATE_FLOWER opens to STATE_BIRDHOUSE_OPEN2 and STATE_FLOWER2 to
                    // STATE_BIRDHOUSE_OPEN.
                    ActorBehavior.executeOpcode(this, 0, (state == STATE_FLOWER ? STATE_BIRDHOUSE_OPEN2: STATE_BIRDHOUSE_OPEN), 0);
                    burstCount = 100;
                }
            }
            else if (state == STATE_BIRD_FLY)
            {
                // gone once it has left the visible area
                if (
                    ((tileY - baseX2 >= Layout.height) ||
                    ((tileY - baseX2) <= -72)) ||
                    ((tileX - baseX >= Layout.width) ||
                            ((tileX - baseX) <= -18)))
                {
                    // The margins are uneven: the bird is removed 72 above or 18 left of the view,
                    // but as soon as it reaches the bottom or right edge.
                    destroy(true);
                }
            }
        }
    }

}
