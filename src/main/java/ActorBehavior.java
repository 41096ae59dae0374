/**
 * Sets up game actors from a short[] record and runs their scripted behavior and per-frame state
 * machines. setupActor registers the unit, copies the record (sharing the array), positions it,
 * picks a sprite, layer and animCode, then stepActor applies setup per kind, mostly through
 * setScript. A script is a flat int array of 7-int entries: key (group in the upper 16 bits, state
 * in the low 12), next op, frame, timer, X speed, Y speed and entry flags; executeOpcode finds an
 * entry and copies it into the unit, and executeFlagged chains to the next op. updateFollower and
 * updateTargeting switch on unit.state and act on the shared Unit.player. computePath fills the
 * static Unit.pathCells and Unit.pathStep that stepPath then consumes, so only one path exists at
 * a time.
 */
public final class ActorBehavior {
    // Applies the per-kind initial setup of a freshly configured actor.
    private static void stepActor(Unit unit) {
        // distToPlayer starts from the per-level table; several kinds below overwrite it (kind 8
        // sets 1, kind 6 and 26 set 60 in some cases, kind 53 sets 0).
        unit.distToPlayer = Unit.distTable[Game.level];
        // Extents start at zero; only kinds 2, 36, 39 and 40 set their own.
        setExtents(unit, 0, 0);
        // animCode 101 is set before the kind branches, so any branch that assigns animCode
        // replaces it.
        if (unit.hasFlag(4)) {
            unit.animCode = 101;
        }
        if (unit.kind == 0) {
            unit.playAnimation(unit.attributes[6], 0);
            // With flag 4 and attributes[8] <= 0 the animCode stays 101; in every other case it is
            // taken from attributes[8].
            if (unit.attributes[8] > 0 || !unit.hasFlag(4)) {
                unit.animCode = unit.attributes[8];
            }
            unit.speedScale = 2;
            if (unit.hasActionBit(1)) {
                unit.counters[0] = 1;
            }
        } else if (unit.kind == 20) {
            if (unit.actionQueue != null) {
                unit.playAnimation(unit.attributes[6], 0);
            }
        } else if (unit.kind == 1) {
            unit.addFlag(256);
            unit.playAnimation(unit.attributes[6], 2);
            // An attributes[6] of 0 only enters group 393216, state 38; any other value makes this
            // unit Unit.defaultSprite and resets playerHealth to 5.
            if (unit.attributes[6] == 0) {
                setMode(unit, 393216, 38);
            } else {
                Unit.defaultSprite = unit;
                Unit.playerHealth = 5;
                // Mode 0 runs the op stored in the first script entry of row 1.
                setScript(unit, Unit.getRow(1), 0);
                if (unit.hasFlag(4)) {
                    setMode(unit, 393216, 0);
                    unit.facing2 = 0;
                    Unit.player = unit;
                } else {
                    // Without flag 4 the unit is not made Unit.player; it goes straight to group
                    // 327680, state 200.
                    executeOpcode(unit, 327680, 200, 0);
                }
            }
        } else if (unit.kind == 2) {
            Unit.altSprite = unit;
            unit.addFlag(256);
            unit.stepAnimation();
            unit.playAnimation(unit.attributes[6], 2);
            setScript(unit, Unit.getRow(1), 0);
            if (unit.hasFlag(4)) {
                setMode(unit, 524288, 15);
                Unit.player = unit;
                unit.facing2 = 0;
            } else {
                // Unlike kind 1, kind 2 becomes Unit.player whether or not flag 4 is set.
                Unit.player = unit;
                executeOpcode(unit, 65536, 0, 0);
            }
            setExtents(unit, 72, 144);
        } else if (unit.kind == 36) {
            Unit.fallbackSprite = unit;
            Unit.player = unit;
            unit.addFlag(256);
            setScript(unit, Unit.getRow(27), 0);
            setExtents(unit, 72, 144);
            // The escort is spawned only while Unit.escort is null, so later kind-36 actors keep
            // the existing one. Since Unit.player was just set to this unit, the escort appears on
            // this unit's tile.
            if (Unit.escort == null) {
                Unit.escort = Unit.spawn(15, 25, Unit.player.tileX, Unit.player.tileY, 0, 0);
                Unit.escort.addFlag(unit.facing);
                Unit.escort.setTimeout(3000);
            }
        } else if (unit.kind == 58) {
            unit.playAnimation(unit.attributes[6], 0);
            setScript(unit, Unit.getRow(42), 1);
            unit.addFlag(1048576);
            // Attribute speeds are shifted left by 8 into fixed point; the X sign follows isActive
            // and the Y sign follows flag 2. Example: attributes[8] = 3 on an active unit gives
            // setSpeedX(768).
            unit.setSpeedX((unit.isActive() ? 1 : -1) * (unit.attributes[8] << 8));
            unit.setSpeedY((unit.hasFlag(2) ? -1 : 1) * (unit.attributes[9] << 8));
        } else if (unit.kind == 15) {
            unit.animCode = 150;
            unit.playAnimation(unit.attributes[6], 0);
        } else if (unit.kind == 4) {
            unit.addFlag(64);
        } else if (unit.kind == 6) {
            if (!unit.hasFlag(4)) {
                unit.playAnimation(Unit.templateIds[unit.attributes[11]], 2);
                setScript(unit, Unit.getRow(2), 1);
            } else {
                setScript(unit, Unit.getRow(2), 0);
                unit.facing2 = unit.attributes[14];
                unit.playAnimation(unit.attributes[6], 0);
                setMode(unit, 393216, 1000);
            }
            // counters[2] starts at 180 (action bit 1 or attributes[11] == 8), 150 (attributes[11]
            // == 7) or 110, then is raised to the larger absolute offset. Example: attributes[11]
            // = 0 and attributes[7] = -200 gives 200.
            if (unit.hasActionBit(1) || unit.attributes[11] == 8) {
                unit.counters[2] = 180;
            } else if (unit.attributes[11] == 7) {
                unit.counters[2] = 150;
            } else {
                unit.counters[2] = 110;
            }
            if (Math.abs(unit.attributes[7]) > unit.counters[2]) {
                unit.counters[2] = Math.abs(unit.attributes[7]);
            }
            if (Math.abs(unit.attributes[8]) > unit.counters[2]) {
                unit.counters[2] = Math.abs(unit.attributes[8]);
            }
            // Both offsets become absolute by adding tileX. The record array is shared with the
            // caller, so running this setup twice on one record would add tileX twice.
            unit.attributes[7] += unit.tileX;
            unit.attributes[8] += unit.tileX;
            unit.delayMs = 1000L;
            if (unit.attributes[11] == 4) {
                unit.speedScale = 2;
            } else if (unit.attributes[11] == 0 && unit.hasFlag(4)) {
                unit.distToPlayer = 60;
            }
        } else if (unit.kind == 10) {
            setScript(unit, Unit.getRow(3), 0);
            if (unit.attributes[6] == 0) {
                executeOpcode(unit, 0, 1007, 0);
            }
            unit.playAnimation(unit.attributes[6], 0);
        } else if (unit.kind == 9) {
            setScript(unit, Unit.getRow(4), 0);
        } else if (unit.kind == 16) {
            unit.playAnimation(unit.attributes[6], 2);
            setScript(unit, Unit.getRow(8), 1);
        } else if (unit.kind == 8) {
            unit.playAnimation(unit.attributes[6], 2);
            setScript(unit, Unit.getRow(11), 1);
            unit.distToPlayer = 1;
        } else if (unit.kind == 3) {
            unit.addFlag(256);
        } else if (unit.kind == 23) {
            unit.playAnimation(unit.attributes[6], 2);
            unit.counters[0] = 255;
        } else if (unit.kind == 24) {
            setScript(unit, Unit.getRow(16), 0);
        } else if (unit.kind == 26) {
            unit.playAnimation(unit.attributes[6], 0);
            setScript(unit, Unit.getRow(18), 1);
            unit.attributes[7] += unit.tileX;
            unit.attributes[8] += unit.tileX;
            if (unit.hasFlag(4)) {
                setMode(unit, 393216, 1000);
                unit.distToPlayer = 60;
            }
        } else if (unit.kind == 27) {
            unit.speedScale = 3;
            unit.playAnimation(unit.attributes[6], 2);
            setScript(unit, Unit.getRow(19), 1);
            // Bounds are refreshed first because counters[4] and counters[5] copy an edge from
            // them.
            unit.updateBounds();
            // Both counters take the left edge (bounds[0]) when inactive and the right edge
            // (bounds[2]) when active.
            unit.counters[4] = !unit.isActive() ? unit.bounds[0] : unit.bounds[2];
            unit.counters[5] = !unit.isActive() ? unit.bounds[0] : unit.bounds[2];
            // unit.state here is whatever state setScript just entered; only states 1022 and 1027
            // get extra timing.
            if (unit.state == 1022) {
                unit.delayMs = unit.attributes[12];
            } else if (unit.state == 1027) {
                unit.delayMs = 30L;
                unit.counters[6] = unit.tileX;
                // State 1027 stores an anchor point attributes[15] above the unit's tile plus two
                // zeroed/offset counters for later use.
                unit.counters[7] = unit.tileY - unit.attributes[15];
                unit.counters[8] = 0;
                unit.counters[9] = -90;
            }
        } else if (unit.kind == 29) {
            unit.speedScale = 3;
            unit.playAnimation(unit.attributes[6], 2);
            setScript(unit, Unit.getRow(21), 1);
            unit.animCode = 82;
            // An attributes[9] of -1 skips entering state 1005.
            if (unit.attributes[9] != -1) {
                executeOpcode(unit, 0, 1005, 0);
            }
        } else if (unit.kind == 31) {
            unit.playAnimation(unit.attributes[6], 0);
            setScript(unit, Unit.getRow(22), 1);
        } else if (unit.kind == 30) {
            unit.addFlag(256);
        } else if (unit.kind == 33) {
            unit.playAnimation(unit.attributes[6], 0);
            setScript(unit, Unit.getRow(24), 1);
            unit.setTimeout(unit.attributes[7]);
        } else if (unit.kind == 38) {
            setScript(unit, Unit.getRow(28), 0);
            unit.addFlag(64);
        } else if (unit.kind == 39) {
            setScript(unit, Unit.getRow(29), 0);
            setExtents(unit, 72, 144);
            unit.setTimeout(5000);
        } else if (unit.kind == 40) {
            unit.playAnimation(unit.attributes[6], 0);
            setScript(unit, Unit.getRow(30), 1);
            setExtents(unit, 54, 108);
            unit.addFlag(1048640);
            unit.setSpeedX(unit.attributes[7] << 8);
            unit.setSpeedY(unit.attributes[8] << 8);
        } else if (unit.kind == 21) {
            unit.playAnimation(unit.attributes[6], 0);
            setScript(unit, Unit.getRow(13), 1);
        } else if (unit.kind == 41) {
            unit.speedScale = 2;
            // Flag 16384 skips every kind-41 setup step, including the animation.
            if (!unit.hasFlag(16384)) {
                // Variant 11 plays attributes[6] directly and, with flag 4, is drawn on layer 102;
                // other variants look up their animation in Unit.groupIds.
                if (unit.attributes[10] == 11) {
                    unit.playAnimation(unit.attributes[6], 0);
                } else {
                    unit.playAnimation(Unit.groupIds[unit.attributes[10]], 0);
                }
                setScript(unit, Unit.getRow(31), 1);
                if (unit.hasFlag(4)) {
                    unit.facing2 = unit.attributes[11];
                    if (unit.attributes[10] == 11) {
                        unit.layer = 102;
                    }
                } else if (unit.state == 1004) {
                    unit.animCode = 79;
                }
                // States 1009 and 1010 take their timeout from attributes[8] and record the
                // fixed-point start position in counters[4] and counters[5].
                if (unit.state == 1009 || unit.state == 1010) {
                    unit.setTimeout(unit.attributes[8]);
                    unit.counters[4] = unit.posX;
                    unit.counters[5] = unit.posY;
                }
            }
        } else if (unit.kind == 42) {
            unit.playAnimation(unit.attributes[6], 0);
            setScript(unit, Unit.getRow(32), 1);
            unit.setTimeout(0);
            unit.animCode = 80;
        } else if (unit.kind == 44) {
            unit.playAnimation(unit.attributes[6], 0);
            setScript(unit, Unit.getRow(34), 0);
            // All ten Unit.damageTable slots are checked without stopping, so a group id that
            // appears in several slots enters state 1002 once per matching slot.
            for (int i = 0; i < 10; i++) {
                if (unit.groupId == Unit.damageTable[i]) {
                    executeOpcode(unit, 0, 1002, 0);
                }
            }
        } else if (unit.kind == 47) {
            unit.playAnimation(unit.attributes[6], 0);
            unit.addFlag(64);
        } else if (unit.kind == 48) {
            unit.playAnimation(unit.attributes[6], 0);
            unit.addFlag(64);
        } else if (unit.kind == 50) {
            unit.playAnimation(unit.attributes[6], 0);
            setScript(unit, Unit.getRow(38), 1);
        } else if (unit.kind == 49) {
            // Variant 55 only plays its animation; any other variant takes distToPlayer from
            // attributes[9] and stores a pair of codes that depends on flag 4.
            if (unit.attributes[6] == 55) {
                unit.playAnimation(unit.attributes[6], 0);
            } else {
                unit.distToPlayer = unit.attributes[9];
                if (unit.hasFlag(4)) {
                    unit.counters[0] = 58;
                    unit.counters[1] = 53;
                } else {
                    unit.counters[0] = 59;
                    unit.counters[1] = 67;
                }
            }
            unit.animCode = 100;
        } else if (unit.kind == 54) {
            unit.playAnimation(unit.attributes[6], 0);
            setScript(unit, Unit.getRow(39), 1);
        } else if (unit.kind == 52) {
            unit.addFlag(4194304);
            if (unit.attributes[7] == 0) {
                // counters[1] is set only when attributes[7] is 0; otherwise it keeps the 0 from
                // the fresh counters array.
                unit.counters[1] = Game.computeAngle(unit.attributes[14], Game.angleTable) / 10;
            }
            // Counts the positive values among attributes[8] to attributes[11]; at least one must
            // be positive, because count is the divisor below.
            int count = 0;
            for (int index = 0; index < 4; index++) {
                if (unit.attributes[index + 8] > 0) {
                    count++;
                }
            }
            // Example: turnTotal 360, count 2 and angleScale 100 give ((180 << 1) * 100) / 360 =
            // 100.
            unit.counters[2] = ((Game.turnTotal / count) << 1) * Game.angleScale / 360;
        } else if (unit.kind == 55) {
            if (unit.hasFlag(4)) {
                setMode(unit, 393216, 1000);
                unit.distToPlayer = 20;
            }
        } else if (unit.kind == 57) {
            unit.playAnimation(unit.attributes[6], 0);
            // State and layer come from action bits: bit 1 gives 1001 on layer 101 (plus flag 32
            // when attributes[6] is 1), bit 4 gives 1002, else 1000 on layer 102. These are states
            // handled by updateFollower.
            if (unit.hasActionBit(1)) {
                unit.state = 1001;
                unit.layer = 101;
                if (unit.attributes[6] == 1) {
                    unit.addFlag(32);
                }
            } else if (unit.hasActionBit(4)) {
                unit.state = 1002;
            } else {
                unit.state = 1000;
                unit.layer = 102;
            }
            unit.speedScale = 2;
        } else if (unit.kind == 59) {
            // Returning here also skips the final updateBounds and computeBounds for this unit.
            if (unit.attributes[11] != 1) {
                return;
            }
            unit.playAnimation(unit.attributes[6], 0);
            setScript(unit, Unit.getRow(43), 1);
            unit.setTimeout(unit.attributes[8]);
            unit.distToPlayer = 30;
            unit.counters[4] = unit.posX;
            unit.counters[5] = unit.posY;
        } else if (unit.kind == 61) {
            // Variants 2 and 3 get a fixed mode with delay and facing from the record; all others
            // run script row 44 with a one-second timeout.
            if (unit.attributes[12] == 2 || unit.attributes[12] == 3) {
                unit.playAnimation(unit.attributes[6], 0);
                setMode(unit, 393216, 1000);
                unit.distToPlayer = 40;
                unit.delayMs = unit.attributes[8];
                unit.facing2 = unit.attributes[13];
            } else {
                unit.playAnimation(unit.attributes[6], 0);
                setScript(unit, Unit.getRow(44), 1);
                unit.setTimeout(1000);
            }
        } else if (unit.kind == 53) {
            // Flag 16384 skips the whole kind-53 setup, including spawning children.
            if (!unit.hasFlag(16384)) {
                unit.state = 1000;
                unit.distToPlayer = 0;
                unit.facing2 = 0;
                unit.addFlag(32);
                unit.computeBounds();
                // counters[0] and counters[1] hold a quarter of the area width and a fifth of its
                // height. Example: boundsFour of [0, 0, 100, 50] gives 25 and 10.
                unit.counters[0] = (unit.boundsFour[2] - unit.boundsFour[0]) / 4;
                unit.counters[1] = (unit.boundsFour[3] - unit.boundsFour[1]) / 5;
                // attributes[9] children are spawned, each pointing back at this unit through
                // target and drawn one layer above it; each child also gets its own spawned
                // kind-15 unit that targets it.
                for (int i2 = 0; i2 < unit.attributes[9]; i2++) {
                    Unit child = Unit.spawn(53, 111, unit.tileX, unit.tileY, 0, 0);
                    child.addFlag(292);
                    child.state = 1005;
                    child.layer = unit.layer + 1;
                    child.animCode = 101;
                    child.target = unit;
                    Unit lock = Unit.spawn(15, 23, 0, 0, 0, 0);
                    lock.target = child;
                    lock.addFlag(288);
                    lock.state = 1000;
                }
            }
        } else if (unit.actionQueue != null) {
            unit.playAnimation(unit.attributes[6], 0);
        }
        // Bounds are recomputed after every kind's setup so they reflect the final position,
        // extents and animation.
        unit.updateBounds();
        unit.computeBounds();
    }

    public static void setupActor(Unit unit, short[] attrs) {
        int tmplSlot;
        // The unit is registered under its group id attrs[1] before any setup, so lookups by id
        // (such as Unit.getById) can find it during stepActor.
        Game.unitMap.put(new Integer(attrs[1]), unit);
        unit.kind = attrs[0];
        unit.groupId = attrs[1];
        // facing is copied before bit 4096 is set in attrs[4], so unit.facing keeps the record's
        // original value.
        unit.facing = attrs[4];
        unit.actionBits = attrs[5];
        attrs[4] |= 4096;
        // The record array itself is kept, not copied; later writes to unit.attributes change the
        // caller's array.
        unit.attributes = attrs;
        unit.tileX = attrs[2];
        unit.tileY = attrs[3];
        // Tile coordinates are shifted into 8-bit fixed point; tile 10 becomes 2560, and
        // setPosition converts back with Game.fromFixed.
        setPosition(unit, unit.tileX << 8, unit.tileY << 8);
        // A fresh counter array on each setup clears any per-kind state from earlier use of this
        // unit.
        unit.counters = new int[10];
        unit.actionQueue = null;
        // Kind 0 names its sprite slot in attrs[7]; kind 21 packs a team index into the top 4 bits
        // of attrs[6]; every other kind asks Game.findTemplateIndex.
        if (unit.kind == 0) {
            tmplSlot = attrs[7];
        } else if (unit.kind == 21) {
            // Example: attrs[6] = 0x3005 gives team 3, stored in attrs[9], and leaves attrs[6] =
            // 5.
            int teamIdx = (attrs[6] >> 12) & 15;
            tmplSlot = Unit.teamColors[teamIdx];
            attrs[9] = (short) teamIdx;
            attrs[6] &= 4095;
        } else {
            tmplSlot = Game.findTemplateIndex(attrs);
        }
        // A slot of -1 leaves actionQueue null, so no Animation is created and stepActor skips
        // animation-only setup for such units.
        if (tmplSlot != -1) {
            unit.actionQueue = Game.sprites[tmplSlot];
        }
        if (unit.actionQueue != null) {
            unit.animation = new Animation(unit.actionQueue, attrs[2], attrs[3]);
        }
        // Both values default to 80 and are replaced by the first matching pair in flat [kind,
        // value, ...] tables.
        unit.animCode = 80;
        unit.layer = 80;
        for (int i = 0; i < Unit.altCodePairs.length; i += 2) {
            if (unit.kind == Unit.altCodePairs[i]) {
                unit.layer = Unit.altCodePairs[i + 1];
                break;
            }
        }
        for (int j = 0; j < Unit.codePairs.length; j += 2) {
            if (unit.kind == Unit.codePairs[j]) {
                unit.animCode = Unit.codePairs[j + 1];
                break;
            }
        }
        // Kind setup runs last so it can override the default layer and animCode chosen above.
        stepActor(unit);
    }

    /**
     * Stores the two extents into shakeX and radius; both are plain values with no checks.
     */
    private static void setExtents(Unit unit, int cq, int cr) {
        unit.shakeX = cq;
        unit.radius = cr;
    }

    /**
     * posX and posY are fixed point; tileX and tileY are derived from them and must not be set
     * separately here.
     */
    public static void setPosition(Unit unit, int posX, int posY) {
        unit.posX = posX;
        unit.posY = posY;
        unit.tileX = Game.fromFixed(unit.posX);
        unit.tileY = Game.fromFixed(unit.posY);
        if (unit.animation != null) {
            // Animation offset is relative to the camera.
            Animation animation = unit.animation;
            int offsetX = unit.tileX - Unit.baseX;
            int offsetY = unit.tileY - Unit.baseX2;
            animation.x = offsetX;
            animation.y = offsetY;
        }
    }

    static void resolveContact(Unit unit) {
        // Acts only while the player is in state 48 with vertical speed and holds a target whose
        // hit box overlaps this unit's; both units then collide with each other in both
        // directions.
        if (Unit.player.state == 48 && Unit.player.velY != 0 && Unit.player.target != null && Unit.intersects(unit.hitBox, Unit.player.target.hitBox)) {
            unit.collideWith(Unit.player.target);
            Unit.player.target.collideWith(unit);
        }
    }

    public static void releaseTarget(Unit unit) {
        // Only the unit the guard is currently watching (guard.facing2 equal to this unit's group
        // id) can release it; any other call does nothing.
        if (Unit.guard == null || Unit.guard.facing2 != unit.groupId) {
            return;
        }
        Unit.guard.target = null;
        // facing2 of -1 marks that the guard watches no unit.
        Unit.guard.facing2 = -1;
        Unit.guard.addFlag(2048);
        Unit.guard.clearActionBit(-1);
    }

    static void invokeAction(Unit unit, Unit other, int code) {
        // Attaches this unit to other with code as the mode and zero offsets.
        unit.attachTo(other, code, 0, 0);
    }

    static void updateFollower(Unit unit) {
        Unit lead;
        // The area rectangle is built once, from the record of the unit whose id is in
        // attributes[9]: x, y, x + width, y + height. Example: area attributes 36, 54, 72, 18 give
        // [36, 54, 108, 72].
        if (unit.boundsFour == null && unit.attributes[9] != -1) {
            unit.boundsFour = new int[4];
            Unit area = Unit.getById(unit.attributes[9], true);
            unit.boundsFour[0] = area.attributes[2];
            unit.boundsFour[1] = area.attributes[3];
            unit.boundsFour[2] = area.attributes[2] + area.attributes[4];
            unit.boundsFour[3] = area.attributes[3] + area.attributes[5];
        }
        // State 1001 waits for the lead named by attributes[8]; flag 32 marks that the snap below
        // has already happened, so it runs once.
        if (unit.state == 1001) {
            if (!unit.hasFlag(32) && (lead = Unit.getById(unit.attributes[8], false)) != null) {
                int cx = (unit.bounds[0] + unit.bounds[2]) >> 1;
                int cy = (unit.bounds[1] + unit.bounds[3]) >> 1;
                // The default sprite is measured from its tile position; any other lead from the
                // centre of its hit box.
                int ox = lead == Unit.defaultSprite ? lead.tileX : (lead.hitBox[0] + lead.hitBox[2]) >> 1;
                int oy = lead == Unit.defaultSprite ? lead.tileY : (lead.hitBox[1] + lead.hitBox[3]) >> 1;
                int dist = Unit.approxDistance(cx - ox, cy - oy);
                // The lead counts as inside when it is within 7 units, or within 28 for a type-two
                // lead.
                if (dist < 7 || (lead.isTypeTwo() && dist < 28)) {
                    // The snap needs the lead to be closer now than at its previous world position
                    // (moving in) and to be the object the player is pushing.
                    if (dist < Unit.approxDistance(cx - (ox + Game.fromFixed(lead.prevWorldX - lead.posX)), cy - (oy + Game.fromFixed(lead.prevWorldY - lead.posY))) && lead == Unit.player.target) {
                        // The player is placed just outside the unit on the side given by its
                        // facing2 (0 below, 1 above, 2 right, other left) and released from the
                        // push.
                        if (Unit.player.facing2 == 0) {
                            Unit.player.tileY = unit.bounds[3] + (Unit.player.hitBox[3] - Unit.player.hitBox[1]);
                        } else if (Unit.player.facing2 == 1) {
                            Unit.player.tileY = unit.bounds[1];
                        } else if (Unit.player.facing2 == 2) {
                            Unit.player.tileX = unit.bounds[2] + ((Unit.player.bounds[2] - Unit.player.bounds[0]) / 2);
                        } else {
                            Unit.player.tileX = unit.bounds[0] - ((Unit.player.bounds[2] - Unit.player.bounds[0]) / 2);
                        }
                        Unit.player.target = null;
                        Unit.player.posX = Unit.player.tileX << 8;
                        Unit.player.posY = Unit.player.tileY << 8;
                        Unit.player.stop();
                        Unit.player.clearActionBit(536870912);
                        // The lead is snapped to this unit's tile, stopped, and put into state
                        // 1005, which later falls through to 1002.
                        lead.tileX = unit.tileX;
                        lead.tileY = unit.tileY;
                        lead.posX = lead.tileX << 8;
                        lead.posY = lead.tileY << 8;
                        lead.stop();
                        Game.playSound(17);
                        lead.state = 1005;
                        // Example: lead animation 10 switches to 37, that is 27 ids further on.
                        lead.playAnimation((lead.animation.animId + 32) - 5, 2);
                        unit.addFlag(32);
                        Game.onPlayerDone();
                    }
                    // Action bit 1024 records that the lead is inside, so the animation steps up
                    // one id only on entry and back down only on exit; id 1 is never shifted.
                    if (!unit.hasActionBit(1024)) {
                        if (unit.animation.animId != 1) {
                            unit.playAnimation(unit.animation.animId + 1, 0);
                        }
                        unit.addActionBit(1024);
                        if (lead.isTypeTwo()) {
                            lead.addActionBit(131072);
                        }
                    }
                } else if (unit.hasActionBit(1024)) {
                    if (unit.animation.animId != 1) {
                        unit.playAnimation(unit.animation.animId - 1, 0);
                    }
                    unit.clearActionBit(1024);
                    // Leaving only releases the guard when bit 131072 was set on a type-two lead
                    // at entry.
                    if (lead.isTypeTwo() && lead.hasActionBit(131072)) {
                        lead.clearActionBit(131072);
                        releaseTarget(unit);
                    }
                }
            }
        } else if (unit.state == 1002) {
            unit.collideWith(Unit.player);
        } else if (unit.state == 1000) {
            // Without overlap with the player's hit box the unit cannot be pushed, so any guard
            // watch and the player's push target on it are dropped.
            if (!Unit.intersects(unit.bounds, Unit.player.hitBox)) {
                releaseTarget(unit);
                if (Unit.player.target == unit) {
                    Unit.player.target = null;
                    Unit.player.clearActionBit(536870912);
                }
            } else {
                if (!Unit.player.hasActionBit(65536) && (Unit.player.state == 0 || Unit.player.state == 19)) {
                    // A player in state 19 hands its vertical speed to the unit, which then enters
                    // state 1004.
                    if (Unit.player.state == 19) {
                        unit.velY = Unit.player.velY;
                        unit.state = 1004;
                        return;
                    }
                    int cx2 = (unit.bounds[0] + unit.bounds[2]) >> 1;
                    int cy2 = (unit.bounds[1] + unit.bounds[3]) >> 1;
                    int px = (Unit.player.bounds[0] + Unit.player.bounds[2]) >> 1;
                    int py = (Unit.player.hitBox[1] + Unit.player.hitBox[3]) >> 1;
                    int dir = -1;
                    // The player must be within 15 units of the unit's centre on one axis; the
                    // other axis picks the side. Example: centre x 100, player x 110 and player y
                    // past bounds[3] give dir 0; outside both windows dir stays -1.
                    if (px > cx2 - 15 && px < cx2 + 15) {
                        if (py > unit.bounds[3]) {
                            dir = 0;
                        } else if (py < unit.bounds[1]) {
                            dir = 1;
                        }
                    } else if (py > cy2 - 15 && py < cy2 + 15) {
                        if (px > unit.bounds[2]) {
                            dir = 2;
                        } else if (px < unit.bounds[0]) {
                            dir = 3;
                        }
                    }
                    unit.facing2 = dir;
                    // No side, or the player not facing the unit, clears any push on it; otherwise
                    // this unit becomes the player's push target.
                    if (dir < 0 || !Unit.player.isAhead(unit)) {
                        releaseTarget(unit);
                        if (Unit.player.target == unit) {
                            Unit.player.target = null;
                            Unit.player.clearActionBit(536870912);
                        }
                    } else {
                        Unit.player.target = unit;
                        Unit.player.addActionBit(536870912);
                        if (Unit.player.isAhead(unit)) {
                            unit.attachTo(Unit.player, 1, -17, 1);
                        } else {
                            unit.attachTo(Unit.player, -1, -1, 2);
                        }
                    }
                }
                unit.collideWith(Unit.player);
                // Action bit 32 is raised when the player pushes another object toward this one
                // along either axis.
                if (Unit.player.target != null && Unit.player.target != unit && ((unit.tileX < Unit.player.tileX && Unit.player.velX < 0) || ((unit.tileX > Unit.player.tileX && Unit.player.velX > 0) || ((unit.tileY < Unit.player.tileY && Unit.player.velY < 0) || (unit.tileY > Unit.player.tileY && Unit.player.velY > 0))))) {
                    Unit.player.addActionBit(32);
                }
            }
        } else if (unit.state == 1003) {
            if (unit.velX != 0 || unit.velY != 0) {
                // State 1003 is being pushed: the position moves by the scaled velocity and the
                // stored record takes the unit's tile coordinates.
                unit.posX += Unit.adjustByScale(unit.velX);
                unit.posY += Unit.adjustByScale(unit.velY);
                unit.attributes[2] = (short) unit.tileX;
                unit.attributes[3] = (short) unit.tileY;
                unit.updateBounds();
            }
            // Once the player leaves state 48 the push ends, the unit returns to 1000 and any
            // guard watch is released.
            if (Unit.player.state != 48) {
                if (Unit.player.target == unit) {
                    Unit.player.target = null;
                    unit.state = 1000;
                    unit.stop();
                    releaseTarget(unit);
                }
            } else if (unit.velX != 0 || unit.velY != 0) {
                TileCollision.applyCollisions(unit);
                // The push ends when tile collision has zeroed this unit's velocity or the player
                // has stopped.
                if ((unit.velX == 0 && unit.velY == 0) || (Unit.player.velX == 0 && Unit.player.velY == 0)) {
                    unit.updateBounds();
                    Unit.player.target = null;
                    unit.state = 1000;
                }
                // The push also ends if the next step would leave the boundsFour area; bounds are
                // in units, so they are shifted by 8 to compare with fixed-point positions.
                if (unit.boundsFour != null && ((unit.posY + Unit.adjustByScale(unit.velY) > unit.boundsFour[3] << 8) || (unit.posY + Unit.adjustByScale(unit.velY) < unit.boundsFour[1] << 8) || (unit.posX + Unit.adjustByScale(unit.velX) > unit.boundsFour[2] << 8) || (unit.posX + Unit.adjustByScale(unit.velX) < unit.boundsFour[0] << 8))) {
                    Unit.player.target = null;
                    unit.state = 1000;
                }
                Unit moved = unit;
                // The first flagged actor of kind 41 or 57, in one of the listed states, that
                // overlaps and accepts the collision stops the push.
                for (Unit other = Unit.actorListHead; other != null; other = other.nextInList) {
                    if (other != moved && other.hasFlag(4096) && Unit.intersects(moved.bounds, other.hitBox) && (((other.kind == 41 && (other.state == 1000 || other.state == 1006 || other.state == 1011 || other.state == 1014)) || (other.kind == 57 && (other.state == 1000 || other.state == 1002))) && other.collideWith(moved))) {
                        Unit.player.target = null;
                        moved.state = 1000;
                        break;
                    }
                }
                if (unit.velX == 0 && unit.velY == 0) {
                    unit.updateBounds();
                }
                // The unit moving away from the player collides the player into itself; otherwise
                // the unit collides into the player.
                if ((unit.velX < 0 && Unit.player.tileX < unit.tileX) || ((unit.velX > 0 && Unit.player.tileX > unit.tileX) || ((unit.velY > 0 && Unit.player.tileY > unit.tileY) || (unit.velY < 0 && Unit.player.tileY < unit.tileY)))) {
                    Unit.player.collideWith(unit);
                } else {
                    unit.collideWith(Unit.player);
                }
                // The centre is taken as the sum of opposite edges shifted right by 4, that is the
                // midpoint divided by 8. On tile code 5 the unit enters state 1004 with velY =
                // Layout.sizeM and the player gets action bit 2.
                if (TileCollision.getTileAt((unit.bounds[0] + unit.bounds[2]) >> 4, (unit.bounds[1] + unit.bounds[3]) >> 4) == 5) {
                    unit.velY = Layout.sizeM;
                    unit.state = 1004;
                    Unit.player.velY = 0;
                    Unit.player.target = null;
                    Unit.player.addActionBit(2);
                } else {
                    unit.stop();
                }
            }
        } else if (unit.state == 1004) {
            // State 1004 ends only when neither the centre probe nor the probe offset by 18 across
            // and 36 up is on tile code 5; the player's bit 2 is then cleared.
            if (TileCollision.getTileAt((unit.bounds[0] + unit.bounds[2]) >> 4, (unit.bounds[1] + unit.bounds[3]) >> 4) != 5 && TileCollision.getTileAt((unit.bounds[0] + 18) / 18, (unit.bounds[1] - 36) / 18) != 5) {
                unit.velY = 0;
                unit.state = 1000;
                Unit.player.clearActionBit(2);
            }
        } else if (unit.state == 1005) {
            unit.collideWith(Unit.player);
            // State 1005 becomes 1002 when its animation ends, moving to the animation 5 ids on.
            if (unit.isAnimationDone()) {
                unit.state = 1002;
                unit.playAnimation((unit.animation.animId + 36) - 31, 0);
            }
        }
    }

    static void updateTargeting(Unit unit) {
        // The linked parts form a chain through attributes[7] starting at the unit named in
        // attributes[12]; the chain must end at a missing id or lead back to its start, or the
        // loop below never stops.
        Unit lead = Unit.getById(unit.attributes[12], false);
        boolean done = true;
        // Walk the ring of linked parts once; all must carry bit 1024.
        Unit part = lead;
        while (part != null) {
            if (!part.hasActionBit(1024)) {
                done = false;
            }
            if ((part = Unit.getById(part.attributes[7], false)) == lead) {
                part = null;
            }
        }
        if (unit.state == 1000 || unit.state == 1014) {
            if (done) {
                // When every part has bit 1024, states 1000 and 1014 advance by 2, to 1002 and
                // 1016.
                executeOpcode(unit, 0, unit.state + 2, 0);
            } else {
                unit.collideWith(Unit.player);
            }
        }
        resolveContact(unit);
        // The state is tested again because executeOpcode above may have changed it; only units
        // still in 1000 or 1014 notify their linked units.
        if (unit.state == 1000 || unit.state == 1014) {
            unit.notifyLinked();
        }
    }

    public static void setMode(Unit unit, int op, int arg) {
        // Unlike executeOpcode, no script entry is looked up; the event is sent with entry -1 and
        // group is reset to -1.
        unit.releaseFocus();
        unit.handleEvent(op, arg, -1);
        // attackPower keeps the sum of the previous flags and state.
        unit.attackPower = unit.flags + unit.state;
        unit.flags = op;
        unit.state = arg;
        unit.group = -1;
    }

    public static boolean executeOpcode(Unit unit, int op, int state, int flags) {
        // Stage 15 plays sounds for states 1004, 1048 and 1008, except for the listed kinds and
        // mode 2.
        if (Game.stage == 15) {
            if (state == 1004) {
                if (Game.gameMode != 2 && unit.kind != 41) {
                    Game.playSound(7);
                }
            } else if ((state == 1048 || state == 1008) && unit.kind != 8 && unit.kind != 50) {
                // When Game.isBusy, the calling thread sleeps 300 ms before the sound.
                if (Game.isBusy()) {
                    try {
                        Thread.sleep(300L);
                    } catch (Exception ignored) {}
                }
                Game.playSound(10);
            }
        }
        // A matching override replaces both the op and the state.
        if (Unit.hasOverride(op, state)) {
            op = Unit.overrideOp;
            state = Unit.overrideState;
        }
        int newState = state;
        int prevFlags = unit.flags;
        int prevState = unit.state;
        // -65536 means stay in the unit's current group.
        if (op == -65536) {
            op = unit.flags;
        }
        // One fixed sum of op and state removes the unit instead of entering a state.
        if (op + newState == 43778048) {
            unit.remove();
            return true;
        }
        // Find the script entry (7 ints each) matching the op group and state.
        int entry = -1;
        if (unit.script != null) {
            int low = newState & 0xfff;
            int length = unit.script.length;
            int group = op;
            if (group == -65536) {
                group = unit.flags;
            }
            // Entries match when their key's upper 16 bits equal the group and their low 12 bits
            // equal the state; 65535 takes the group's first entry. Example: group 393216 and
            // state 1000 match key 394216.
            for (int i = 0; i < length; i += 7) {
                if ((unit.script[i] & ~0xffff) == group) {
                    if (newState == 65535) {
                        entry = i;
                    } else if ((unit.script[i] & 0xfff) == low) {
                        entry = i;
                    }
                }
                if (entry >= 0) {
                    break;
                }
            }
        }
        if (entry < 0) {
            // With no entry the state still changes unless bit 0x8000000 is set, but damage and
            // group become -1 and false is returned.
            if ((flags & 0x8000000) == 0) {
                unit.attackPower = unit.flags + unit.state;
                unit.flags = op;
                unit.state = newState;
                unit.damage = -1;
                unit.group = -1;
            }
            return false;
        }
        // Group 43646976 first applies the entry's frame field as flags; if applyFlags returns
        // false nothing changes and true is returned.
        if (op == 43646976 && !applyFlags(unit, unit.script[entry + 2])) {
            return true;
        }
        // Flag 262144 guards against re-entry: releaseFocus and handleEvent run only when no outer
        // call is already inside them, since they may call back in.
        if (!unit.hasFlag(262144)) {
            unit.addFlag(262144);
            if (unit.group >= 0) {
                unit.releaseFocus();
            }
            unit.clearFlag(262144);
        }
        if (!unit.hasFlag(262144)) {
            unit.addFlag(262144);
            unit.handleEvent(op, newState, entry);
            unit.clearFlag(262144);
        }
        unit.attackPower = unit.flags + unit.state;
        unit.flags = op;
        unit.state = newState;
        // damage keeps the entry's next op for executeFlagged, group the entry offset, and
        // hitPoints the entry's timer field.
        unit.damage = unit.script[entry + 1];
        unit.group = entry;
        unit.hitPoints = unit.script[unit.group + 3];
        // Timer -10008 sets bit 0x800 in the shared script array itself, so every later use of
        // this entry also takes Game.eventValue.
        if (unit.hitPoints == -10008) {
            unit.script[entry + 6] |= 0x800;
        }
        if ((unit.script[entry + 6] & 0x800) != 0) {
            unit.hitPoints = Game.eventValue;
        }
        applyFrameFlags(unit, flags);
        int entryFlags;
        // Entry flag 0x40000 keeps the current moveCount; without it the count restarts at 0.
        if (((entryFlags = unit.script[unit.group + 6]) & 0x40000) == 0) {
            unit.moveCount = 0;
        }
        int oldVelX = unit.velX;
        int oldVelY = unit.velY;
        // -86065491 in a speed field keeps the current speed; call flags 0x20000000 and 0x10000000
        // skip X and Y, and state 1003 skips X while the player overlaps pushBox.
        if (unit.script[entry + 4] != -86065491 && (flags & 0x20000000) == 0 && (newState != 1003 || !Unit.intersects(Unit.player.bounds, unit.pushBox))) {
            unit.velX = unit.script[entry + 4];
            // X is mirrored for active units; entry flag 0x8000 adds the old speed. Example: field
            // 512, active, old velX 100 gives -412.
            if (unit.isActive()) {
                unit.velX = -unit.velX;
            }
            if ((entryFlags & 0x8000) != 0) {
                unit.velX += oldVelX;
            }
        }
        if (unit.script[entry + 5] != -86065491 && (flags & 0x10000000) == 0) {
            unit.setSpeedY(unit.script[entry + 5]);
            if ((entryFlags & 0x10000) != 0) {
                unit.velY += oldVelY;
            }
        }
        // A group-43646976 entry with a zero timer chains at once into its next op.
        if (unit.flags == 43646976 && unit.hitPoints == 0) {
            executeFlagged(unit, -1, 0);
            return true;
        }
        if ((entryFlags & 0x100) != 0) {
            // Entry flag 0x100 treats the timer as a packed range. Example: 0x00100030 gives a
            // random value between 16 and 48.
            unit.hitPoints = Game.randomBetween(unit.hitPoints >> 16, unit.hitPoints & 0xffff);
        }
        // Call flag 0x40000000 flips the active state after the entry is applied.
        if ((flags & 0x40000000) != 0) {
            unit.setActive(!unit.isActive());
        }
        unit.applyTransition(prevFlags, prevState);
        // Timer -10007 also chains at once into the next op.
        if (unit.hitPoints == -10007) {
            executeFlagged(unit, -1, 0);
            return true;
        }
        return true;
    }

    public static boolean executeFlagged(Unit unit, int op, int flags) {
        // -1 means follow the next op stored by the last entry entered.
        if (op == -1) {
            op = unit.damage;
        }
        if (op != -1) {
            // Example: op 394216 splits into group 393216 and state 1000. An op of -1 with no
            // stored next op returns false.
            return executeOpcode(unit, op & -65536, op & 65535, flags);
        }
        return false;
    }

    public static boolean applyFlags(Unit unit, int flags) {
        // Only the first set bit in the order 2, 4, 16, 8 applies; false stops executeOpcode
        // before the state changes.
        if ((flags & 2) != 0) {
            unit.setFlagsA();
            return false;
        } else if ((flags & 4) != 0) {
            unit.setFlagsA();
            return false;
        } else if ((flags & 16) != 0) {
            unit.addFlag(16);
            return false;
        } else if ((flags & 8) != 0) {
            unit.addFlag(32);
            return true;
        } else {
            unit.clearFlag(32);
            return true;
        }
    }

    public static void applyFrameFlags(Unit unit, int flags) {
        int im;
        // Group 43646976 always shows animation 0, whatever the entry says.
        if (unit.flags == 43646976) {
            unit.playAnimation(0, 2);
            return;
        }
        // Bit 31 of the call flags carries an explicit frame code in the lower 31 bits; otherwise
        // the entry's frame field is used, remapped unless entry flag 2 is set.
        if ((flags & Integer.MIN_VALUE) != 0) {
            im = flags & Integer.MAX_VALUE;
        } else if ((unit.script[unit.group + 6] & 2) == 0) {
            im = unit.remapOpcode(unit.script[unit.group + 2]);
        } else {
            im = unit.script[unit.group + 2];
        }
        if (im == -86065491) {
            return;
        }
        // Low 12 bits give the animation id, the rest with bits 1 and 2 added give the play mode.
        // Example: 0x1005 plays animation 5 with mode 0x1003.
        unit.playAnimation(im & 4095, (im & -4096) | 2 | 1);
    }

    public static boolean setScript(Unit unit, int[] script, int mode) {
        // group is cleared before the new script is stored, so no entry offset from the old script
        // is ever used with the new one.
        unit.group = -1;
        unit.script = script;
        if (unit.script == null) {
            return false;
        }
        // Mode bit 1 enters the first entry whose frame field equals the current animation id, so
        // unit.animation must exist; with no such entry nothing runs and false is returned.
        if ((mode & 1) != 0) {
            int limit = unit.script.length;
            int frame = unit.animation.animId;
            for (int i = 0; i < limit; i += 7) {
                if (unit.script[i + 2] == frame) {
                    executeFlagged(unit, unit.script[i], 0);
                    return true;
                }
            }
            return false;
        }
        // Otherwise the first entry's key is entered as an op.
        return executeFlagged(unit, unit.script[0], 0);
    }

    public static boolean stepPath(Unit unit) {
        int tx = unit.tileX;
        int ty = unit.tileY;
        boolean reached = false;
        if (Unit.pathStep >= 0) {
            // Cells are 18 units wide, so tile 100 lies in cell 5.
            int gx = tx / 18;
            int gy = ty / 18;
            // Unit.pathStep indexes the current path cell and counts down; -1 means the path is
            // finished.
            if (gx == Unit.pathCells[Unit.pathStep << 1] && gy == Unit.pathCells[(Unit.pathStep << 1) + 1]) {
                reached = true;
            }
        }
        if (reached) {
            Unit.pathStep--;
            // Reaching the last cell ends the path and returns true.
            if (Unit.pathStep == -1) {
                return true;
            }
            // The target is the next cell's centre (cell * 18 + 9), shifted into fixed point.
            // Example: next cell x 6 and tileX 100 give (117 - 100) << 8 = 4352.
            int dx = ((Unit.pathCells[Unit.pathStep << 1] * 18) + 9) - unit.tileX << 8;
            int dy = ((Unit.pathCells[(Unit.pathStep << 1) + 1] * 18) + 9) - unit.tileY << 8;
            // Speed is the offset scaled to Layout.pathSpeed, which needs a nonzero distance to the
            // next cell.
            int ref = Unit.approxDistance(dx, dy);
            unit.velX = (Layout.pathSpeed * dx) / ref;
            unit.velY = (Layout.pathSpeed * dy) / ref;
            // Facing follows the new velocity and a move action is queued with it; type-two units
            // also keep it in counters[3].
            unit.facing2 = Unit.compareDirection(unit.velX, unit.velY);
            unit.queueAction(8, unit.facing2, 0);
            if (unit.isTypeTwo()) {
                unit.counters[3] = unit.facing2;
                return false;
            }
            return false;
        } else if (unit.velX == 0 && unit.velY == 0) {
            return true;
        } else {
            return false;
        }
    }

    public static void computePath(Unit unit, int targetX, int targetY, Unit blocker) {
        // Cells are 18 units, measured from the camera offset baseX, baseX2.
        Unit.pathStart[0] = (unit.tileX / 18) - (Unit.baseX / 18);
        Unit.pathStart[1] = (unit.tileY / 18) - (Unit.baseX2 / 18);
        Unit.pathGoal[0] = (targetX / 18) - (Unit.baseX / 18);
        Unit.pathGoal[1] = (targetY / 18) - (Unit.baseX2 / 18);
        if (blocker != null) {
            // The goal moves one step off the blocker by its facing2: 0, 4 or 5 move it down one
            // cell, 1, 6 or 7 up two cells, 2 right and 3 left, each clamped to the grid.
            if (blocker.facing2 != 0 && blocker.facing2 != 4 && blocker.facing2 != 5) {
                if (blocker.facing2 != 1 && blocker.facing2 != 6 && blocker.facing2 != 7) {
                    if (blocker.facing2 == 2 || blocker.facing2 == 4 || blocker.facing2 == 6) {
                        Unit.pathGoal[0]++;
                        if (Unit.pathGoal[0] > 14) {
                            Unit.pathGoal[0] = 14;
                        }
                    } else if (blocker.facing2 == 3 || blocker.facing2 == 5 || blocker.facing2 == 7) {
                        Unit.pathGoal[0]--;
                        if (Unit.pathGoal[0] < 0) {
                            Unit.pathGoal[0] = 0;
                        }
                    }
                } else {
                    Unit.pathGoal[1] -= 2;
                    if (Unit.pathGoal[1] < 0) {
                        Unit.pathGoal[1] = 0;
                    }
                }
            } else {
                Unit.pathGoal[1]++;
                if (Unit.pathGoal[1] > 19) {
                    Unit.pathGoal[1] = 19;
                }
            }
        }
        // The goal is clamped to a grid of 15 by 20 cells relative to the camera.
        if (Unit.pathGoal[0] >= 15) {
            Unit.pathGoal[0] = 14;
        } else if (Unit.pathGoal[0] < 0) {
            Unit.pathGoal[0] = 0;
        }
        if (Unit.pathGoal[1] >= 20) {
            Unit.pathGoal[1] = 19;
        } else if (Unit.pathGoal[1] < 0) {
            Unit.pathGoal[1] = 0;
        }
        // Start and goal in the same cell means no path, so pathStep becomes -1.
        if (Unit.pathStart[0] == Unit.pathGoal[0] && Unit.pathStart[1] == Unit.pathGoal[1]) {
            Unit.pathStep = -1;
            return;
        }
        // The search starts from the unit's cell and current facing2 on the shared path grid.
        Unit.effects.setGrid(Unit.pathGrid, Unit.pathCostX, Unit.pathCostY, Unit.pathTurnCost, Unit.pathDirs);
        Unit.effects.findPath(Unit.pathStart[0], Unit.pathStart[1], unit.facing2, Unit.pathGoal[0], Unit.pathGoal[1]);
        // A length of -1 means no path was found and pathCells is left unchanged.
        Unit.pathStep = Unit.effects.pathLength();
        if (Unit.pathStep != -1) {
            for (int i2 = 0; i2 < Unit.pathStep; i2++) {
                // Steps are stored back in absolute cells by adding the camera's cell offset, the
                // same cells stepPath compares against.
                Unit.pathCells[i2 << 1] = Unit.effects.stepX(i2) + (Unit.baseX / 18);
                Unit.pathCells[(i2 << 1) + 1] = Unit.effects.stepY(i2) + (Unit.baseX2 / 18);
            }
        }
    }
}
