final class Unit implements Layout {
    private static int frameCounter = 0x0;

    public static boolean fastMode = false;

    public static int frameCount = 0x0;
    public int flags;
    public int state;
    public int damage;
    public int hitPoints;
    private static boolean flagO;
    private static boolean flagP;
    private static boolean flagQ;
    private static boolean flagR;
    private static boolean debugA;
    private static boolean debugB;
    public int facing2;
    public static long elapsed;
    // Ring buffer of the player's recent position, animation and facing.
    private static int[][] historyBuffer = new int[100][5];
    private static int historyIndex;
    // Set when a linked kind-6 unit should ignore the next hit it takes.
    private static boolean skipNextHitReaction;
    private static int[] costTable;
    private int attackCooldown;
    public static boolean armed;
    static Unit activeUnit;
    static int costIndex;
    private static Unit lastTarget;
    static int northDist;
    static int sideB;
    static int moveMode;
    static int hideTimer;
    static int stanceB;
    public static boolean atTileCenter;
    static boolean fastMode2;
    static boolean flipped;
    static boolean autoPlay;
    public static byte[] saveData;
    Unit nextInList;
    private Unit prevInList;
    private Unit lastChild;
    int kind;
    int posX;
    int posY;
    int tileX;
    int velX;
    int animCode;
    short[] attributes;
    int[] counters;
    int burstCount;
    long delayMs;
    private int idleTicks;
    int cooldown2;
    Animation animation;
    Animator actionQueue;
    int distToPlayer;
    public static Unit altSprite;
    static Unit player;
    public static int ammo2;
    public Unit blocker;
    private static Unit focusTarget;
    public int[] bounds;
    public int[] hitBox;
    public int[] attackBounds;
    public static short cycle;
    public static short[] freeIds;
    public static short[] damageTable;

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
        historyBuffer[historyIndex][0x3] = Unit.player.animation.animFrame;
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
                != 0xc && animation.animId != 0xd && animation.animId != 0xe && (Unit.moveMode == 0x2 || Unit.moveMode == 0x1
                || TileCollision.isBlockingTile(Unit.moveMode) || Unit.player.blocker != null && posX > Unit.player.blocker.bounds[0x0]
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
        // A kind-0x30 blocker is ignored and falls through to the moveMode test.
        if (Unit.player.blocker != null && Unit.player.blocker.kind != 0x30) {
            // edgeMargin is scaled by zoom and tested against the blocker edge on the side
            // selected by flag 1.
            if (hasFlag(1) && posX < (Unit.player.blocker.bounds[0x0] << 0x8) + Game.scale(Layout.edgeMargin, Game.zoom) || !hasFlag(1)
                    && posX > (Unit.player.blocker.bounds[0x2] << 0x8) - Game.scale(Layout.edgeMargin, Game.zoom)) {
                return true;
            }
            return false;
        }
        if (Unit.moveMode != 0x2 && Unit.moveMode != 0x1 || (!hasFlag(1) || Unit.hideTimer == 0x2 || Unit.hideTimer == 0x1)
                && (hasFlag(1) || Unit.stanceB == 0x2 || Unit.stanceB == 0x1)) {
            return false;
        }
        return true;
    }

    private boolean isBetweenTargets() {
        if (Unit.focusTarget == null || Unit.focusTarget.linkedUnit == null) {
            return false;
        }
        // A nonzero attributes[7] on the focus target disables this check.
        if (Unit.focusTarget.attributes[0x7] != 0x0) {
            return false;
        }
        int min = Math.min(Unit.focusTarget.posX, Unit.focusTarget.linkedUnit.posX);
        int max = Math.max(Unit.focusTarget.posX, Unit.focusTarget.linkedUnit.posX);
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
        if (other == null || Game.busy || other.state == 0x36) {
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
                // Ammo drops by level plus one and is clamped at zero, so level 2 costs 3 per hit.
                Unit.ammo2 -= Game.level + 1;
                if (Unit.ammo2 < 0) {
                    Unit.ammo2 = 0;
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
                    cooldown2 = 0x14;
                } else {
                    cooldown2 = 0x20;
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
                Unit.ammo2 -= Game.level + 1;
                spawn(0x17, 0x27, bounds[0x0] + bounds[0x2] >> 0x1, bounds[0x1] - 0x12, 0x0, 0x0);
                if (Unit.ammo2 < 0) {
                    Unit.ammo2 = 0;
                }
                ActorBehavior.executeOpcode(this, 0x20000, 0x6e, 0x0);
                if (other.kind == 0x0) {
                    setSpeedY(Layout.knockUpSpeed);
                } else {
                    setSpeedY(Layout.altKnockUpSpeed);
                }
                addActionBit(0x100);
                cooldown2 = 0x20;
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
                cooldown2 = speed;
                Game.lastSpeed = speed;
                if (cooldown2 == 0) {
                    cooldown2 = 0x80;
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
            boolean ok = spawnTowards(target.posX, target.posY, range, Game.scale(range, Game.zoom), animId, target);
            if (ok) {
                return;
            }
        } else {
            spawnTowards(counters[0x4], counters[0x5], range, Game.scale(range, Game.zoom), animId, target);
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
            boolean ok = spawnTowards(target.posX, target.posY, range, Game.scale(range, Game.zoom), animId, target);
            if (ok) {
                playAnimation(kindArg, 0x0);
                delayMs = target.attributes[0x7];
                counters[0x3] = 1;
            }
        } else {
            if (counters[0x3] == 1) {
                delayMs -= (long) Game.frameDelta;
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
}
