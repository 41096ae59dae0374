final class Unit implements Layout {
    private static Unit active2;
    public static boolean fastMode;
    public static int alertLevel;
    public static int frameCount;

    public int flags;
    public int state;
    public int group;

    public int hitPoints;
    public int attackPower;
    public int damage;

    private static int cooldown = 99999;
    private static boolean clickable;
    private static boolean chaseDown;
    private static boolean flagW;
    private static boolean debugA;

    public int facing2;

    public static long timeStamp;

    private static boolean debugC;

    private static Unit hoverOwner;

    public static boolean armed;

    static int baseX;
    static int baseX2;

    static Unit currentSprite;

    static Unit playerActor;

    static Unit selectedUnit;

    private static int[] baseCosts;

    static int northDist;
    static int moveMode;
    static int angleOffset;
    static int eastDist;
    static int pageCounter;
    static int hideTimer;

    public static boolean urgentPromptActive;
    static boolean flipped;
    static boolean autoPlay;

    public static byte[] byteData;

    private Unit prevInList;
    private Unit nextInList;
    private Unit linkedUnit;

    private static Unit groupRoot;

    int kind;
    /**
     * posX/posY are fixed point with 256 steps per pixel (tileX 40 gives posX 10240), and
     * tileX/tileY are pixels. Code that moves one must resync the other.
     */
    int posX;
    int posY;
    int tileX;
    int tileY;
    int velX;
    int velY;

    short[] attributes;

    long delayMs;

    Animation animation;

    static Unit player;

    public Unit target;

    public Unit blocker;

    private static boolean finished;

    public int[] bounds;
    public int[] hitBox;

    private boolean active = true;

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
            this.velX = Game.divFixed(n3, Game.tickScale);
            this.setSpeedY(Game.divFixed(n4, Game.tickScale));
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
        this.velX = Game.mulFixed(n, Game.sine(angle));
        this.setSpeedY(Game.mulFixed(n, Game.sine(Game.quarterTurn - angle)));
    }

    /**
     * The actor is built once and then cached, so Game.nextId is used up only on the first call.
     */
    static Unit getTemplate() {
        if (Unit.playerActor == null) {
            final short[] array = new short[15];
            array[0] = 3;
            array[1] = Game.nextId++;
            array[4] = 32;
            Unit.playerActor = createAndRegister(array);
        }
        return Unit.playerActor;
    }

    static void setMouse(final int n, final int n2) {
        Unit.baseX = n;
        Unit.baseX2 = n2;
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
        this.delayMs -= (long) Game.frameMillis;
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
        this.delayMs += (long) n;
        return (int) this.delayMs;
    }

    private void processAi() {
        if (this.state == 1002) {
            Unit next = null;
            for (Unit group = Unit.groupRoot; group != null; group = group.nextInList) {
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
                    int i;
                    // The speed is attributes[8] shifted into fixed point, so 3 becomes 768. Zero
                    // or negative values fall back to Layout.sizeAR.
                    if ((i = n8.attributes[8] << 8) <= 0) {
                        i = Layout.sizeAR;
                    }
                    this.steerTowards(n8.posX, n8.posY, i, Game.mulFixed(i, Game.tickScale), this.animation.sequence, n8);
                } else {
                    int j;
                    if ((j = n7.attributes[8] << 8) <= 0) {
                        j = Layout.sizeAR;
                    }
                    this.steerTowards(n7.posX, n7.posY, j, Game.mulFixed(j, Game.tickScale), this.animation.sequence, n7);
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
                if (Unit.player.blocker == null && ((player = Unit.player).animation.sequence == 54 || player.animation.sequence == 55 || player.animation.sequence == 56) && Unit.player.animation.sheet.eventAt(Unit.player.animation.sequence, Unit.player.animation.frame) >= 0) {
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
                        Unit.eastDist = 4;
                        Unit.pageCounter = 4;
                        Unit.northDist = 4;
                        Unit.moveMode = 4;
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
                        Game.notifyEvent(6);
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
                    if (intersects(this.bounds, Unit.player.bounds) && Unit.debugA) {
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
                        this.delayMs -= (long) Game.frameMillis;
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
            if (intersects(this.bounds, Unit.player.bounds) && Unit.debugA) {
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
            final int a = Game.findIndex(this.attributes[15]);
            // The entry is activated only if it exists and both its 0x4 and 0x1 flags are clear.
            if (a >= 0 && (Game.entryFlags[a] & 0x4) == 0x0 && (Game.entryFlags[a] & 0x1) == 0x0) {
                Game.activateEntry(a);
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
                player2.posX += Game.mulFixed(this.velX, Game.tickScale);
                final Unit player3 = Unit.player;
                player3.posY += Game.mulFixed(this.velY, Game.tickScale);
                Unit.player.tileY = Game.toPixels(Unit.player.posY);
                Unit.player.tileX = Game.toPixels(Unit.player.posX);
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
        int b_9 = this.bounds[3] - this.bounds[1];
        if (isSpecialMode()) {
            b_9 = 18;
        }
        if (this.kind == 27 && this.state == 1021) {
            b_9 = unit.bounds[3] - unit.bounds[1];
        }
        if (intersects(unit.bounds, this.bounds) && (this.kind == 51 || Math.abs(this.isTargetReady(true) ? unit.bounds[1] : (unit.tileY - this.tileY)) < b_9)) {
            if (this.kind == 41 && this.state == 1010 && unit.tileY > this.tileY && unit.velY < 0) {
                unit.tileY = this.tileY + b_9;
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
                unit.tileY = this.tileY - b_9;
            } else if (unit.tileY > this.tileY && unit.velY < 0) {
                unit.tileY = this.tileY + b_9;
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
            if (unit.tileY > n3 && unit.tileY - Game.mulFixed(Game.toPixels(unit.velY), Game.tickScale) < this.tileY && unit.tileX < n4 && unit.tileX > n2 && (unit.velY > 0 || this.velY < 0)) {
                unit.tileY = n3;
            } else if (unit.tileY < n5 + n && unit.tileY - Game.mulFixed(Game.toPixels(unit.velY), Game.tickScale) > this.tileY && unit.hitBox[0] < n4 && unit.hitBox[2] > n2 && (unit.velY < 0 || this.velY > 0)) {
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
            ActorBehavior.executeOpcode(Unit.player, 65536, 0, 0);
            Game.changeState(5);
        }
    }
}
