// Per-frame draw pass for the units, plus the helpers that keep units in their two sorted
// lists and look them up by id.
final class Unit implements Layout {
    // === Static State ===
    public static final int[] codePairs = {1, 101, 2, 101, 36, 101, 6, 98, 21, 100, 25, 103, 30, 97, 11, 97, 54, 99, 39, 40,
            52, 41, 43, 98, 33, 102};
    private static int frameCounter = 0;
    public static boolean fastMode = false;

    public static int alertLevel;
    public static int frameCount;

    private static int rangeBonus = 0;
    private static int speedBonus = 0;

    public int flags;
    public int state;

    public int attackPower;
    /**
     * 99999 marks no countdown pending. It is only advanced inside the kind 2 draw branch.
     */
    private static int cooldown = 99999;
    private static boolean chaseDown = false;
    private static boolean dirty2 = false;
    private static boolean flagT = false;
    private static boolean debugA = false;

    private static boolean debugB = false;

    public static long elapsed;

    private static int[][] historyBuffer = new int[100][5];

    public static boolean armed;

    static int baseX;
    static int baseX2;
    static Unit activeUnit;
    static int phase;
    static boolean flipped;

    public static byte[] saveData;
    Unit nextInList;

    /**
     * prevInList and nextInList link the layer-sorted list that starts at actorListHead.
     */
    private Unit prevInList;
    static Unit actorListHead;
    /**
     * nextInList2 and lastChild link the timeline list that starts at groupRoot. Here lastChild is
     * the previous node.
     */
    private Unit nextInList2;
    private Unit lastChild;
    private static Unit groupRoot;

    // === Core Fields ===
    int kind;
    int posX;
    int posY;
    int tileX;
    int tileY;
    int animCode;
    int layer;
    int facing;
    short[] attributes;
    int[] counters;
    int groupId;
    int shakeX;
    int radius;
    long delayMs;
    int cooldown2;
    Animation animation;

    public static Unit altSprite;
    static Unit player;
    public Unit target;
    private static Unit focusTarget;
    public static boolean lightMode;
    public int[] bounds;
    public int[] hitBox;
    public int[] attackBounds;
    public int[] boundsFour;
    public static short cycle;
    public static short[] freeIds;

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
                if (Game.showAllUnits || unit.kind != 8 && unit.kind != 16 && (unit.kind != 0 || unit.attributes[8] == 151) && (unit.kind != 20 || Game.stage != 1 && Game.stage != 2) && unit.kind != 6 && unit.kind != 44 && (unit.kind != 41 || unit.attributes[10] == 4 || unit.attributes[10] == 3 || unit.attributes[10] == 14 || unit.attributes[10] == 7 || unit.attributes[10] == 13) && unit.kind != 50 && unit.kind != 42 && unit.kind != 24 && unit.kind != 55 || isBlocked(unit.tileX, unit.tileY)) {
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

                                        if (altSprite.animation.type == 60) {
                                            pts[0][2] = Game.scaleCoord(altSprite.posX);
                                            // This clamp keeps the third point from dropping below
                                            // the lower endpoint before the fixed 40 offset is
                                            // added.
                                            if (Game.scaleCoord(altSprite.posY) + rangeBonus > max) {
                                                rangeBonus = max - Game.scaleCoord(altSprite.posY);
                                            }

                                            pts[1][2] = Game.scaleCoord(altSprite.posY) + rangeBonus + 40;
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
                                    // alternates with cooldown2 % 2, so the unit blinks until the
                                    // bit is cleared.
                                    if (ld.cooldown2 > 0) {
                                        if (!Game.paused) {
                                            --ld.cooldown2;
                                        }

                                        ld.animation.sprite.setFrame(ld.cooldown2 % 2);
                                    } else {
                                        ld.clearActionBit(128);
                                        ld.animation.sprite.setFrame(0);
                                    }
                                } else if (ld.hasActionBit(256) && ld.state != 54) {
                                    if (ld.cooldown2 > 0) {
                                        if (!Game.paused) {
                                            --ld.cooldown2;
                                        }
                                    } else {
                                        ld.clearActionBit(256);
                                    }
                                } else {
                                    ld.animation.sprite.setFrame(0);
                                }

                                // The bonus shifts the sprite only for this draw. It is taken back
                                // off afterwards so the stored position is unchanged.
                                if (ld.animation.type == 60) {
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
                                    if (ld.cooldown2 > 0) {
                                        if (!Game.paused) {
                                            --ld.cooldown2;
                                        }

                                        ld.animation.sprite.setFrame(0);
                                        // The static cooldown uses 99999 as its idle value. A
                                        // negative value counts up by frameTime, and event 6 fires
                                        // once when it passes zero. For example, -100 with
                                        // frameTime 40 goes to -60, -20, then 20, which fires the
                                        // event and resets to 99999.
                                        if (cooldown < 0) {
                                            cooldown += Game.frameTime;
                                        }

                                        if (cooldown > 0 && cooldown != 99999) {
                                            Game.triggerEvent(6);
                                            cooldown = 99999;
                                        }
                                    } else {
                                        ld.clearActionBit(128);
                                        ld.animation.sprite.setFrame(0);
                                    }
                                } else if (ld.hasActionBit(256) && ld.state != 54) {
                                    if (ld.cooldown2 > 0) {
                                        if (!Game.paused) {
                                            --ld.cooldown2;
                                        }
                                    } else {
                                        ld.clearActionBit(256);
                                    }
                                }

                                if (ld.animation.type == 60) {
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
                                        --ld.cooldown2;
                                    }

                                    // The unit is drawn on 3 of every 5 counts. Once the count
                                    // goes negative, Java's remainder is zero or negative, so it
                                    // is hidden until the bit is cleared.
                                    if (ld.cooldown2 % 5 > 1) {
                                        UnitRenderer.update(ld);
                                    }

                                    if (ld.cooldown2 < 0) {
                                        ld.clearActionBit(256);
                                    }
                                } else {
                                    if (ld.cooldown2 > 0) {
                                        if (!Game.paused) {
                                            --ld.cooldown2;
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
                                ld.animation.advance(Game.frameTime);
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
            Game.templates.remove(new Integer(this.groupId));
            Game.pinnedUnits[this.attributes[this.attributes.length - 1]] = null;
        } else if (recycle) {
            // cycle is the next free slot in freeIds. Each recycled id advances it by one.
            freeIds[cycle++] = (short) this.groupId;
        }

        Game.units.remove(new Integer(this.groupId));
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
        if (id > 0 && (unit = (Unit) Game.units.get(new Integer(id))) == null && allowCreate && (template = (short[]) Game.templates.get(new Integer(id))) != null && (((template[4] & 0x8000) != 0 && (template[4] & 8192) != 0) ? 1 : 0) == 0) {
            unit = createAndRegister(template);
        }

        return unit;
    }

    public static short[] getTemplate(int id) {
        // An id of zero or below always returns null without a lookup.
        if (id > 0) {
            return (short[]) Game.templates.get(new Integer(id));
        } else {
            return null;
        }
    }
}
