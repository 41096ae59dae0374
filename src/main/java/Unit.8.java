/**
 * One game actor; update() runs a per-frame state machine keyed by state (values from 1000 up) and
 * by flags, kind and attributes[11]. Actors are chained through nextInList, starting from the
 * static actorListHead.
 */
final class Unit implements Layout {
    public static boolean paused;
    public static int instanceCount;
    public int flags;
    public int state;
    public int hitPoints;
    public int moveCount;
    private static boolean locked;
    private static boolean frozen;
    private static boolean highlighted;
    private static boolean hidden;
    public int facing2;
    private static int[] tmpValues;
    private boolean dirty = false;
    public static boolean ready;
    static int baseX;
    static Unit activeUnit;
    private static boolean busy;
    static int eastDist;
    static int pageCounter;
    public static boolean started;
    static boolean fastMode2;
    static boolean flipped;
    public static byte[] buffer;
    Unit nextInList;
    private Unit owner;
    static Unit actorListHead;
    int kind;
    int posX;
    int posY;
    int tileX;
    int tileY;
    int velX;
    int velY;
    int animCode;
    short[] attributes;
    int[] counters;
    int burstCount;
    long delayMs;
    private int idleTicks;
    Animation animation;
    Sprite sprite;
    static Unit player;
    public Unit target;
    public int[] bounds;
    public int[] hitBox;
    public int[] attackBounds;
    public int speedScale = 1;
    public static short cycle;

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

                            createAnimation(35, this.facing2, 2);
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

                                // The hitbox copies flag 0x01 and facing2 before its animation is
                                // created, so it starts in the parent's direction.
                                hitbox.setActive(hasFlag(0x01));

                                hitbox.facing2 = this.facing2;

                                ActorBehavior.setMode(hitbox, 0x060000, 1000);

                                hitbox.createAnimation(74, hitbox.facing2, 0);
                            }
                        }

                        if (isAnimationDone()) {
                            target = null;
                            ActorBehavior.setMode(this, 0x060000, 1000);

                            createAnimation(0, this.facing2, 2);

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
                            createAnimation(3, this.facing2, 0);

                            this.delayMs = Game.randomInt(500, 1000);
                        } else {
                            createAnimation(3, this.facing2, 0);

                            this.delayMs = Game.randomInt(500, 1000);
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
                            createAnimation(0, this.facing2, 0);

                            if (hasActionBit(512)) {
                                this.delayMs = Game.randomInt(500, 1000);
                            } else {
                                this.delayMs = Game.randomInt(1000, 1500);
                            }
                        } else if (this.kind == 6) {
                            createAnimation(0, this.facing2, 0);

                            if (hasActionBit(512)) {
                                this.delayMs = Game.randomInt(500, 1000);
                            } else {
                                this.delayMs = Game.randomInt(1000, 1500);
                            }
                        } else if (this.kind == 26) {
                            createAnimation(2, this.facing2, 0);

                            if (hasActionBit(512)) {
                                this.delayMs = Game.randomInt(500, 1000);
                            } else {
                                this.delayMs = Game.randomInt(1000, 1500);
                            }
                        }

                        addActionBit(0x10);
                    }
                } else if (this.state == 1028) {
                    if (isAnimationDone()) {
                        int anim = Game.randomInt(0, 100) < 50 ? 1029 : 1030;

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
                        createAnimation(32, this.facing2, 0);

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
                                npc.createAnimation(43, npc.facing2, 2);
                            } else {
                                npc.createAnimation(117, npc.facing2, 2);
                            }
                        }
                    } else if (npc.state == 1031) {
                        npc.stop();

                        if (npc.isAnimationDone()) {
                            ActorBehavior.setMode(npc, 0x060000, 1032);

                            if (npc.kind == 61) {
                                npc.createAnimation(26, npc.facing2, 2);
                            } else if (npc.kind == 6) {
                                npc.createAnimation(120, npc.facing2, 2);
                            } else if (npc.kind == 26) {
                                npc.createAnimation(7, npc.facing2, 2);
                            }
                        }
                    } else if (npc.state == 1032) {
                        npc.stop();

                        if (npc.isAnimationDone()) {
                            ActorBehavior.setMode(npc, 0x060000, 1000);

                            if (npc.kind == 61) {
                                npc.createAnimation(0, npc.facing2, 0);

                                if (npc.hasActionBit(512)) {
                                    npc.delayMs = Game.randomInt(500, 1000);
                                } else {
                                    npc.delayMs = Game.randomInt(1000, 1500);
                                }
                            } else if (npc.kind == 6) {
                                npc.createAnimation(0, npc.facing2, 0);

                                if (npc.hasActionBit(512)) {
                                    npc.delayMs = Game.randomInt(500, 1000);
                                } else {
                                    npc.delayMs = Game.randomInt(1000, 1500);
                                }
                            } else if (npc.kind == 26) {
                                npc.createAnimation(2, npc.facing2, 0);

                                if (npc.hasActionBit(512)) {
                                    npc.delayMs = Game.randomInt(500, 1000);
                                } else {
                                    npc.delayMs = Game.randomInt(1000, 1500);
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
                                this.createAnimation(37, this.facing2, 2);
                            } else {
                                this.createAnimation(32, this.facing2, 2);
                            }
                        }

                        addActionBit(0x200);
                    } else if (!clearsPath(player) && hasActionBit(512)) {
                        ActorBehavior.setMode(this, 0x060000, 1000);

                        clearActionBit(512);

                        if (this.kind == 61) {
                            createAnimation(0, this.facing2, 0);

                            this.delayMs = Game.randomInt(1000, 1500);
                        } else if (this.kind == 6) {
                            createAnimation(0, this.facing2, 0);

                            this.delayMs = Game.randomInt(1000, 1500);
                        } else if (this.kind == 26) {
                            createAnimation(2, this.facing2, 0);

                            this.delayMs = Game.randomInt(1000, 1500);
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

                    createAnimation(0, this.facing2, 2);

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
                        createAnimation(15, this.facing2, 2);
                    } else if (this.kind == 6) {
                        ActorBehavior.setMode(this, 0x060000, 1008);
                        createAnimation(18, this.facing2, 2);
                    } else if (this.kind == 26) {
                        ActorBehavior.setMode(this, 0x060000, 1008);
                        createAnimation(4, this.facing2, 2);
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
                        // one frame's walk, fixedMul(WALK_SPEED, frameDelta), of attributes[2]. At
                        // home the unit only turns toward the player.
                        if (attributes[7] == attributes[8] && Math.abs(this.tileX - attributes[2]) < Game.fromFixed(Game.fixedMul(Layout.WALK_SPEED, Game.frameDelta))) {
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

                    eggA.animCode = 100;

                    reposition(eggA);

                    // The sign comes from the player's flag 0x01, not this unit's.
                    eggA.velX = (player.hasFlag(0x01) ? -1 : 1) * Game.randomInt(Layout.LAUNCH_SPEED_X_MIN, Layout.LAUNCH_SPEED_X_MAX);
                    eggA.velY = -Game.randomInt(Layout.LAUNCH_SPEED_Y_MIN, Layout.LAUNCH_SPEED_Y_MAX);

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

                    if (Game.randomInt(0, 100) < 50) {
                        value = 1029;
                    } else {
                        value = 1030;
                    }

                    // For 1034 a second random draw replaces the first.
                    if (this.state == 1034) {
                        value = Game.randomInt(0, 100) < 50 ? 1035 : 1036;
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

                        if (Game.randomInt(0, 100) < 50) {
                            ActorBehavior.executeOpcode(this, 0, 1000, 0);
                        } else {
                            ActorBehavior.executeOpcode(this, 0, 1039, 0);

                            this.delayMs = 1000;
                        }

                        updateSpeed();
                    } else {
                        // pageCounter is checked when moving right and eastDist when moving left;
                        // either equal to 2 ends the slide in 1040.
                        if ((this.velX > 0 && pageCounter == 2) || (this.velX < 0 && eastDist == 2)) {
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
                            int vx = Game.randomInt(Layout.THROW_SPEED_MIN, Layout.THROW_SPEED_MAX);

                            target.setSpeedX(hasFlag(0x01) ? -vx : vx);
                            target.animation.play(99, 1);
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
                    int y = (this.tileY + Game.fromFixed(Game.fixedMul(this.velY, Game.frameDelta) >> 1)) / 18;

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

}
