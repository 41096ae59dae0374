final class Unit implements Layout {
    private static Unit active2;
    public static boolean fastMode;
    public static int frameCount;
    public int flags;

    public int state;

    public int damage;
    public int hitPoints;

    private static boolean isSelected;

    private static boolean clickable;
    private static boolean chaseDown;

    private static boolean dirty2;

    private static boolean debugB;

    public int facing2;
    private static Unit activeTarget;
    private static Unit hoverOwner;
    public static boolean armed;
    static final int[] teamColors;
    static int baseX2;
    static Unit activeUnit;
    static Unit playerActor;
    static Unit currentSprite;
    static int costIndex;
    static int phase;
    private static boolean isPaused;
    private static Unit lastTarget;
    static int pageCounter;
    public static boolean atTileCenter;
    static boolean fastMode2;
    static boolean flipped;
    static boolean autoPlay;
    public static byte[] saveData;
    public static int[] pendingA;
    public static int[] pendingB;
    public static int gridX;
    public static int gridY;
    public static int maxSteps;
    public static int capacity;
    public static int ammo;
    public static Effects effects;

    Unit nextInList;
    private Unit prevInList;
    static Unit actorListHead;

    private Unit lastChild;

    int kind;
    int posX;
    int posY;

    int tileX;
    int tileY;
    int velX;
    int velY;
    int animCode;
    int layer;
    int facing;

    short[] attributes;
    int[] counters;
    int groupId;
    int shakeX;
    long delayMs;
    Animation animation;
    Animator actionQueue;
    int distToPlayer;
    public static Unit defaultSprite;
    public static Unit altSprite;

    public static Unit fallbackSprite;

    static Unit player;

    public static int ammo2;
    public static int bonus;
    public static int keys;

    public static int bonusB;
    public static int bonusC;
    public Unit target;

    private static Unit focusTarget;

    public static Unit guard;
    private static boolean flagged;
    public static Unit escort;

    private static int[] spriteIds;

    public int[] bounds;
    public int[] hitBox;
    public int[] attackBounds;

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
                ActorControl.executeOpcode(player, 1 << 17, 101, 0);
                focusTarget = null;
            }
        } else if (!isCooldownDone() && reversed == 0 && touchesEdge(new int[]{tileX, tileY, target.tileX, target.tileY + (tileY == target.tileY ? 3 : 0)}, player.bounds)) {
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
                int nextX = ((nextY = (adjustedTop == adjustedBottom) ? adjustedBottom : Game.divideFixed(Game.multiplyFixed(adjustedLeft2 - adjustedLeft, adjustedBottom - adjustedTop), adjustedRight - adjustedLeft) + adjustedTop));
                // The snap happens only when the gap from the line to the player's bounds top, in
                // position units, is under twice the player's vertical speed scaled by
                // Game.speedLimit.
                if (nextX - (player.bounds[1] << 8) < (Game.multiplyFixed(player.velY, Game.speedLimit) << 1)) {
                    player.posY = nextX;
                    // attributes[7] chooses between plain standing (opcode 0) and sliding along
                    // the line (opcode 26).
                    if (attributes[7] == 0) {
                        ActorControl.executeOpcode(player, 1 << 16 | 1 << 17, 0, 0);
                    } else {
                        ActorControl.executeOpcode(player, 1 << 16 | 1 << 17, 26, 0);
                        nextY = Game.multiplyFixed(Math.abs(posY - target.posY), slideSpeed);
                        // Vertical speed is |dy| * slideSpeed / |dx|, so the slide follows the
                        // line's slope while horizontal speed stays at slideSpeed.
                        player.velY = Game.divideFixed(nextY, Math.abs(posX - target.posX));
                        // The sign of dx*dy gives the slope direction. A negative product slides
                        // the player with velX = -slideSpeed and setActive(true).
                        if (Game.multiplyFixed(posX - target.posX, posY - target.posY) < 0) {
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
                    ActorControl.setMode(player, 1 << 17 | 1 << 18, 0);
                    player.queueAction(2, player.facing2, 0);
                } else {
                    ActorControl.executeOpcode(player, 1 << 16, 0, 0);
                }
                // The player is only moved to the partner when Game.mode is 1. It then takes the
                // partner's flag 1 through setActive.
                if (Game.mode == 1) {
                    ActorControl.setPosition(player, partner.posX, partner.posY);
                    if (isSpecialMode()) {
                        if (!isSpecialMode()) {
                            player = altSprite;
                            ActorControl.setMode(player, 1 << 17 | 1 << 18, 0);
                            altSprite.clearActionBit(1 << 17);
                            altSprite.clearActionBit(1 << 30);
                        } else {
                            player = defaultSprite;
                            ActorControl.setMode(player, 1 << 17 | 1 << 18, 0);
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
                ActorControl.executeOpcode(this, 0, attributes[8] == 1 ? (1004) : (1003), 0);
                // When attributes[8] is 0, the unit lands 70 px above the marker (70<<8 in
                // position units).
                ActorControl.setPosition(this, target.posX, target.posY - (attributes[8] == 0 ? 70 << 8 : 0));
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
                if (addTimeout(Game.currentTime) >= limit) {
                    delayMs = 0;
                    addActionBit(1 << 1);
                    ActorControl.executeOpcode(this, 0, 1000, 0);
                }
            } else if (state == 1001) {
                if (addTimeout(Game.currentTime) >= attributes[15]) {
                    delayMs = 0;
                    ActorControl.executeOpcode(this, 0, 1002, 0);
                }
            } else if (state == 1002) {
                if (isAnimationDone()) {
                    ActorControl.executeOpcode(this, 0, 1003, 0);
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
                ActorControl.executeOpcode(this, 0, 1052, 0);
                if (intersects(attackBounds, player.hitBox)) {
                    player.attackNearest(1, 0, this);
                }
            } else {
                // The whole actor list is walked. The trap also springs on any kind-57 unit with
                // flag 1<<12 whose box overlaps it, and one match is enough.
                for (Unit entry = actorListHead; entry != null; entry = entry.nextInList) {
                    if (entry.hasFlag(1 << 12) && entry.kind == 57) {
                        if (intersects(bounds, entry.bounds)) {
                            ActorControl.executeOpcode(this, 0, 1052, 0);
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

    private void updateTrigger() {
        if (hasFlag(1 << 13)) {
            return;
        }
        if (intersects(bounds, player.bounds)) {
            if (player.tileX > bounds[0] && player.tileX < bounds[2]) {
                // flagged is static and shared by every trigger, so after one message fires no
                // other trigger shows one until flagged is cleared elsewhere.
                if (!flagged) {
                    Unit sprite = getById(attributes[8], true);
                    short spriteId = attributes[7];
                    Game.showMessage(sprite.tileX, sprite.tileY - 13, spriteId);
                    active2 = this;
                    flagged = true;
                }
            }
        }

    }


    final void notifyLinked() {

        if (lastTarget != null && intersects(bounds, lastTarget.hitBox)) {
            if (lastTarget.facing2 == compareDirection(posX - player.posX, posY - player.posY)) {
                if (lastTarget.tileX >= hitBox[0] && lastTarget.tileX <= hitBox[2]) {
                    ActorControl.executeOpcode(lastTarget, 0, 1002, 0);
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
                Game.triggerEvent(attributes[10]);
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
            ActorControl.setPosition(guard, anchor.posX - 7000, (anchor.bounds[1] + offsetY + 40) << 8);
        } else {
            ActorControl.setPosition(guard, anchor.posX + 7000, (anchor.bounds[1] + offsetY + 40) << 8);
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
        ammo2 = 5;
        keys = 0;
        bonus = 0;
        bonusC = 0;
        bonusB = 0;
        activeUnit = getTemplate();
        activeUnit.addFlag(1<<24);
        Unit.phase = 0;
        costIndex = 0;
        saveData = new byte[300];
        pendingA = new int[2];
        pendingB = new int[2];
        // -1 marks an empty pending slot.
        pendingA[0] = -1;
        pendingA[1] = -1;
        pendingB[0] = -1;
        pendingB[1] = -1;
        gridX = 10;
        gridY = 10;
        maxSteps = 5;
        capacity = 8;
        ammo = -1;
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
            ActorControl.setMode(player, 1 << 17 | 1 << 18, 0);

        }
    }

    public static void switchTo(Unit next) {
        // Any unit other than altSprite selects defaultSprite. The new player takes the old
        // player's position.
        if (next == altSprite) {
            ActorControl.setPosition(altSprite, player.posX, player.posY);
            player = altSprite;
            currentSprite = altSprite;

        } else {
            ActorControl.setPosition(defaultSprite, player.posX, player.posY);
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
            ActorControl.setMode(player, 1 << 17 | 1 << 18, 0);
            player.addFlag(4);
        } else {
            ActorControl.executeOpcode(player, 1 << 16, 0, 0);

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
        ActorControl.setupActor(unit = new Unit(), data);
        return unit;
    }

    private static Unit createAndRegister(short[] data) {
        Unit unit;
        ActorControl.setupActor(unit = new Unit(), data);
        insert(unit);
        return unit;
    }

    public static Unit createFromTemplate(short[] template, int kind, int primary, int x, int y, int extra) {
        // The copy has one extra trailing slot, which stores its own index in Game.templates.
        // Templates need at least 7 entries because slots 0-4 and 6 are overwritten.
        short[] copy = new short[template.length + 1];
        System.arraycopy(template, 0, copy, 0, template.length);
        copy[0] = (short) kind;
        copy[1] = Game.nextUnitId++;
        copy[6] = (short) primary;
        copy[2] = (short) x;
        copy[3] = (short) y;
        copy[4] = 20480;
        copy[copy.length - 1] = (short) Game.templateCount;
        Game.templates[Game.templateCount++] = copy;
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
                ActorControl.setMode(child = spawn(16, spriteIds[type], x, y, 0, 0), 0, 1002);
                child.counters[2] = posY;
                if (isSpecialMode()) {
                    child.addFlag(4);

                    child.animCode = 101;
                }
                return child;
            }
            if (type == (8)) {
                ActorControl.setMode(child = spawn(55, spriteIds[type], x, y, 0, 0), 0, 1000);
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
        child = spawn(10, spriteIds[type], x, y, 0, 0);
        if (type == (6)) {
            ActorControl.executeOpcode(child, 0, 1007, 0);
        } else {
            ActorControl.setPosition(child, Table.offsets[3], 0);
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
        if (actionQueue == null || animation == null || animation.frame == -1) {
            return;
        }
        if (attackBounds == null) {
            attackBounds = new int[4];
        }
        int frame = animation.frame;
        int step = animation.step;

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
        tileX = Game.toPixel(posX);
        tileY = Game.toPixel(posY);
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
}
