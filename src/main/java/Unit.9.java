final class Unit implements Layout {
public static int frameCount;
public int flags;
public int state;
public int damage;
public int group;
public int hitPoints;
public int moveCount;
private static boolean isSelected;
private static boolean isHidden;
private static boolean clickable;
private static boolean dirty2;
private static boolean flagT;
public int facing2;
private static int[] costTable;
private static Unit activeTarget;
static Unit activeUnit;
static int costIndex;
private static int[] baseCosts;
private static int[] hazardCosts;
private static boolean isPaused;
static int northDist;
static int lowestRange;
static int moveMode;
static int angleOffset;
static int eastDist;
static int pageCounter;
static int hideTimer;
public static boolean atTileCenter;
static boolean flipped;
Unit nextInList;
private Unit prevInList;
static Unit actorListHead;
private Unit nextInList2;
private static Unit groupRoot;
int kind;
int posX;
int posY;
int tileX;
int tileY;
int velX;
int velY;
short[] attributes;
int[] counters;
int groupId;
long delayMs;
Animation animation;
Animator actionQueue;
int distToPlayer;
static Unit player;
public static int ammo2;
public Unit blocker;
public int[] bounds;
public int[] hitBox;
public int[] boundsFour;
private static int[] scratchBox;
public static short cycle;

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
                if (distToPlayer <= costTable[Game.rangeIndex] && kind != 26 && kind != 55 || hasActionBit(16)) {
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
            if (hasActionBit(512) && (kind != 6 && kind != 61 || distToPlayer > costTable[Game.rangeIndex]) && !hasActionBit(16)) {
                // On this path counters[8]/[9] are offsets from the player's tile (set to ±35 in
                // planPatrol). On the else path below they are absolute tile coordinates of a
                // point on the patrol rectangle.
                int targetX = player.tileX + counters[8];
                int targetY = player.tileY + counters[9];
                facing2 = compareDirection((targetX << 8) - posX, (targetY << 8) - posY);
                if (!hasActionBit(512)) {
                    Engine.executeOpcodeSafe(this, 393216, 1000);
                    queueAction(moveAction, facing2, 0);
                    if (hasActionBit(512)) {
                        delayMs = Game.randomBetween(500, 1000);
                    } else {
                        delayMs = Game.randomBetween(1000, 1500);
                    }
                    return;
                }

                if (!containsPoint(targetX, targetY, boundsFour)) {
                    Engine.executeOpcodeSafe(this, 393216, 1000);
                    queueAction(moveAction, facing2, 0);
                    delayMs = Game.randomBetween(500, 1000);
                    return;
                }

                // 8960 is 35 << 8, the same 35-tile offset placed in counters[8]/[9] during
                // planning, measured here in position units. Being that close to the player counts
                // as arrival even if steerTowards has not finished.
                if (distance(player.posX - posX, player.posY - posY) < 8960 || steerTowards(targetX << 8, targetY << 8, speed, Game.scale(speed, Game.zoom), steerMode, (Unit)null)) {
                    facing2 = compareDirection(player.posX - posX, player.posY - posY);
                    stop();
                    if (activeTarget == null) {
                        Engine.executeOpcodeSafe(this, 393216, 1003);
                        queueAction(6, facing2, 2);
                        return;
                    }

                    Engine.executeOpcodeSafe(this, 393216, 1000);
                    queueAction(moveAction, facing2, 0);
                    delayMs = Game.randomBetween(500, 1000);
                }

            } else {
                if ((kind == 6 || kind == 61) && distToPlayer <= costTable[Game.rangeIndex]) {
                    // Kinds 6 and 61 move at double speed while the player is within range.
                    speed <<= 1;
                }

                int goalX = counters[8] << 8;
                int goalY = counters[9] << 8;
                // Bit 16 marks a committed edge-point move. On arrival or when blocked the unit
                // re-plans and the bit is cleared.
                if (hasActionBit(16) && (steerTowards(goalX, goalY, speed, Game.scale(speed, Game.zoom), steerMode, player) || isBlocked())) {
                    Engine.executeOpcodeSafe(this, 393216, 1000);
                    queueAction(moveAction, facing2, 0);
                    if (hasActionBit(512)) {
                        delayMs = Game.randomBetween(500, 1000);
                    } else {
                        delayMs = Game.randomBetween(1000, 1500);
                    }

                    clearActionBit(16);
                } else {
                    if (steerTowards(goalX, goalY, speed, Game.scale(speed, Game.zoom), steerMode, (Unit)null) && hasActionBit(512) && distToPlayer <= costTable[Game.rangeIndex] && kind != 26 && kind != 55) {
                        Engine.executeOpcodeSafe(this, 393216, 1000);
                        facing2 = compareDirection(player.posX - posX, player.posY - posY);
                        queueAction(attackAction, facing2, 0);
                        // The tile where the attack starts is stored. attributes[2] is later read
                        // as the anchor X in clearsPath.
                        attributes[2] = (short)tileX;
                        attributes[3] = (short)tileY;
                        return;
                    }

                    if (isBlocked()) {
                        Engine.executeOpcodeSafe(this, 393216, 1000);
                        queueAction(moveAction, facing2, 0);
                        if (hasActionBit(512)) {
                            delayMs = Game.randomBetween(500, 1000);
                        } else {
                            delayMs = Game.randomBetween(1000, 1500);
                        }
                    } else if (intersects(player.hitBox, hitBox) && (player.tileX <= tileX && velX < 0 || player.tileX > tileX && velX > 0 || player.tileY <= tileY && velY < 0 || player.tileY > tileY && velY > 0)) {
                        stop();
                        Engine.executeOpcodeSafe(this, 393216, 1000);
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
            if (!isBlocked() && !steerTowards(centerX, centerY, speed, Game.scale(speed, Game.zoom), steerMode, (Unit)null) && (!containsPoint(Game.toTileCoord(posX + Game.scale(velX, Game.zoom)), Game.toTileCoord(posY + Game.scale(velY, Game.zoom)), boundsFour) || !hasActionBit(512)) && (!containsPoint(Game.toTileCoord(posX + Game.scale(velX, Game.zoom)), Game.toTileCoord(posY + Game.scale(velY, Game.zoom)), inner) || hasActionBit(512))) {
                return;
            }

            Engine.executeOpcodeSafe(this, 393216, 1000);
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
                    if (hasFlag(1) && velX > 0 && (tileX >= attributes[2] + counters[2] || pageCounter == 2) || !hasFlag(1) && velX < 0 && (tileX >= attributes[2] - counters[2] || eastDist == 2)) {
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
                    if (dx >= minRange && dx <= maxRange && (dy <= 18 || attributes[11] == 7 && TileCollision.isBlockingTile(moveMode) || TileCollision.isBlockingTile(TileCollision.getTileAt(player.tileX / 18, (player.bounds[3] + 1) / 18)))) {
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

    private boolean isAhead(Unit other) {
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
            // -65536 marks "no action chosen". dirty2 takes precedence over flagT.
            int action = -65536;
            // Horizontal speed is captured before setActive and the opcode run. It is restored
            // afterwards only for a selected unit or one already faster than speedThreshold.
            int savedVelX = velX;
            if (dirty2 || flagT || isSelected && state != 33 && state != 32) {
                if (dirty2) {
                    setActive(true);
                } else if (flagT) {
                    setActive(false);
                }

                action = 101;
            }

            if (action != -65536) {
                Engine.executeOpcode(this, 131072, 101, 0);
                if (isSelected || Math.abs(savedVelX) > Layout.speedThreshold) {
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
            if (northDist == 8 && flags == 65536 && (isSelected || clickable)) {
                finished = true;
            } else if (angleOffset == 8 && flags == 131072 && (velY > 0 && hasActionBit(33554432) || !hasActionBit(33554432)) && !hasActionBit(512)) {
                finished = true;
            }

            if (finished) {
                Engine.executeOpcode(this, 262144, 20, 0);
            }

            return finished;
        }
    }

    /**
     * Returns false on every path. Its only effect is the 1-in-chance reset of delayMs for
     * type-one units not blocked by kind 29.
     */
    private boolean checkLoot() {
        if (Game.isPausedGame()) {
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

    private static boolean isCooldownDone() {
        return ammo2 <= 0;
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

}
