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
    private static int typeA = 7;
    private static int typeB = 13;
    private static int typeC = 15;
    private static int typeD = 9;
    private static int typeE = 8;
    private static int typeF = 14;
    private static int typeG = 6;

    private static boolean isSelected, isHidden, clickable;
    private static boolean downBlocked;
    private static boolean chaseUp, chaseDown;
    private static boolean flagO, flagP;
    private static boolean flagQ, flagR;
    private static boolean dirty2, flagT;
    private static boolean flagU, flagV;
    private static boolean flagW, flagX, flagY, flagZ;
    private static boolean debugA, debugB;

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
    static int northDist;
    static int sideB;
    static int lowestRange;
    static int moveMode;
    static int angleOffset;
    static int eastDist;
    static int pageCounter;
    static int hideTimer;
    static int stanceB;
    static int stanceA;
    static int stanceC;
    public static boolean atTileCenter;
    static boolean skipHandlers;
    static boolean flipped;
    static boolean isFlagged;
    static boolean autoPlay;
    public static byte[] saveData;
    public static int[] tileRowA;
    public static int[] tileRowB;
    public static int ammo, ammo2, ammo3, bonus, keys;
    public static int[] slotValues = new int[60];
    public static Assets assets;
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
    Attachment attachment;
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
    public Unit link;
    public Unit owner;
    private static Unit focusTarget;
    public static Unit selectedUnit;
    public static boolean frozen = false;
    private static boolean locked = false;
    public static Unit cameraTarget;
    private static int[] startFrames = new int[]{-1, 1, 7, 12, 0, 14, 0, 15, -1, 41};
    private static int[] endFrames = new int[]{-1, 2, 8, 13, 0, 31, 32, 16, -1, 42};
    public int[] bounds;
    public int[] altBounds;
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
        // typeA to typeD are reset every frame, but typeE and typeF keep the last chosen key until
        // another one is pressed.
        typeA = 7;
        typeB = 13;
        typeC = 15;
        typeD = 9;
        // Key 8 takes precedence over key 1.
        if (Game.keyPressed(8)) {
            typeE = 8;
        } else if (Game.keyPressed(1)) {
            typeE = 1;
        }
        if (Game.keyPressed(14)) {
            typeF = 14;
        } else if (Game.keyPressed(2)) {
            typeF = 2;
        }
        isSelected = Game.keyPressed(typeE);
        isHidden = Game.keyPressed(typeF);
        clickable = Game.keyDown(typeE);
        downBlocked = Game.keyDown(typeF);
        flagO = Game.keyDown(typeG);
        flagP = Game.keyPressed(typeG);
        dirty2 = Game.keyPressed(typeA);
        flagT = Game.keyPressed(typeD);
        flagU = Game.keyDown(typeA) || Game.keyDown(3) && Game.keyDown(1);
        flagV = Game.keyDown(typeD) || Game.keyDown(4) && Game.keyDown(1);
        chaseUp = Game.keyDown(3) || Game.keyDown(10) || Game.keyPressed(3);
        chaseDown = Game.keyDown(4) || Game.keyDown(12) || Game.keyPressed(4);
        flagQ = Game.keyPressed(3) || Game.keyPressed(10);
        flagR = Game.keyPressed(4) || Game.keyPressed(12);
        debugA = Game.keyReleased(5) || Game.keyPressed(11);
        debugB = Game.keyDown(5) || Game.keyPressed(11);
        flagW = Game.keyDown(typeB) || Game.keyDown(3) && Game.keyDown(2);
        flagX = Game.keyDown(typeC) || Game.keyDown(4) && Game.keyDown(2);
        flagY = Game.keyPressed(typeB);
        flagZ = Game.keyPressed(typeC);
        // Walk the group list in rank order.
        if (isSpecialMode()) {
            Unit resched = groupRoot;
            int rank = 0;
            while (resched != null) {
                Unit childHead = resched.lastChild;
                final int depth;
                // A negative rank skips the node but still counts it toward the running rank.
                if ((depth = measureRank(resched)) < 0) {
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

                if (depth < rank) {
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
                                    Game.fixedMul(ang, Game.sin(step * Game.fullAngle / 360));
                            hazardCosts[3] = u.posY +
                                    Game.fixedMul(ang, Game.sin(Game.quarterAngle - step * Game.fullAngle / 360));

                            int tx = hazardCosts[2] - member.posX;
                            // The midpoint of bounds[1] and bounds[3] is subtracted, so the
                            // member's vertical centre lands on the ring point.
                            int ty = hazardCosts[3] - member.posY - (member.bounds[1] + member.bounds[3] >> 1);

                            // The step advances only for members that exist, so a missing member
                            // does not leave a gap on the ring.
                            step += u.counters[2];
                            // Dividing by timeScale undoes the fixedMul applied when velocity is
                            // integrated below, so each member reaches its ring point in this
                            // frame; this pass must therefore run before the move loop.
                            member.velX = Game.fixedDiv(tx, Game.timeScale);
                            member.velY = Game.fixedDiv(ty, Game.timeScale);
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
                                    Behavior.setPosition(a, Table.values[32], 1);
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
                                Behavior.applyFrameFlags(u, 0);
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
                                    if (intersects(u.bounds, player.altBounds)) trigger = true;
                                } else if (intersects(u.bounds, player.bounds)) {
                                    trigger = true;
                                }
                            } else if (u.hitPoints == -10004) {
                                if (isSpecialMode()) {
                                    if (!intersects(u.bounds, player.altBounds)) trigger = true;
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
                                Physics.adjustPosition(u, true);
                                if (u.tryRetreat()) trigger = true;
                            } else if (u.hitPoints == -10019 && u.link != null && u.link.kind == 64 && u.link.state != 1000) {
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
                            if (Behavior.executeFlagged(u, probeX, probeY) && savedKind == 43646976 && (scalar & 1) != 0) {
                                Behavior.applyFlags(u, 0);
                            }
                        } while (false);

                        // Integrate velocity; half speed in the slowed case.
                        if (!u.isTypeOne() && !u.isTypeTwo() || !u.hasActionBit(16777216) || player.hasActionBit(128)) {
                            if (u == escort) {
                                int dR = Game.fixedMul(u.velX, Game.timeScale);
                                // The escort's horizontal step is applied only when state is not 2
                                // and the new posX exceeds (bounds[3] - bounds[1]) << 8.
                                if (u.state != 2 && u.posX + dR > u.bounds[3] - u.bounds[1] << 8)
                                    u.posX += dR;
                            } else {
                                u.posX += Game.fixedMul(u.velX, Game.timeScale);
                            }
                        } else {
                            u.posX += Game.fixedMul(u.velX, Game.timeScale) / 2;
                        }
                        if (!u.isTypeOne() && !u.isTypeTwo() || !u.hasActionBit(16777216) || player.hasActionBit(128)) {
                            u.posY += Game.fixedMul(u.velY, Game.timeScale);
                        } else {
                            u.posY += Game.fixedMul(u.velY, Game.timeScale) / 2;
                        }

                        // Collision response applies only to the player outside state 6 and to
                        // kind 11, and only when flag 4 is set.
                        if (!Game.physicsPaused && u.hasFlag(4) && (u == player && u.state != 6 || u.kind == 11)) {
                            Physics.applyCollisions(u);
                        }
                        if (!Game.physicsPaused && u.kind == 2 && !u.hasFlag(4) &&
                                (focusTarget == null || !focusTarget.hasActionBit(2))) {
                            Physics.adjustPosition(u, true);
                        }

                        // Keep the unit inside the map.
                        if ((u.isTypeTwo() || u.isTypeOne()) && player.state != 55) {
                            if (u.posX < 0) u.posX = 0;
                            else if (u.posX > Game.mapWidth << 8) u.posX = Game.mapWidth << 8;
                            if (u.posY < 0) u.posY = 0;
                            else if (u.posY > Game.mapHeight << 8) u.posY = Game.mapHeight << 8;
                        }

                        // Tile coordinates are derived after clamping, so bounds and the next
                        // isOnScreen test use the clamped position.
                        u.tileX = Game.toPixels(u.posX);
                        u.tileY = Game.toPixels(u.posY);
                        u.updateBounds();
                        if (u.attackCooldown > 0) u.attackCooldown--;
                    }
                }
            }
        }
    }
}
