final class Unit implements Layout
{

    public int flags;
    public int state;
    public int group;
    public int hitPoints;

    private static boolean debugA;
    private static boolean debugB;

    public int facing2;

    public static final int FACING_UP = 0;
    public static final int FACING_DOWN = 1;

    private static boolean debugC;

    private static Unit activeTarget = null;
    private static Unit hoverOwner = null;

    public static final int STATE_BEGIN = 1000;

    public static final int STATE_BIRDHOUSE_OPEN = 1044;
    public static final int STATE_BIRDHOUSE_OPEN2 = 1043;
    public static final int STATE_BIRD_FLY = 1036;
    public static final int STATE_CLOUD = 1034;
    public static final int STATE_CLOUD2 = 1041;
    public static final int STATE_FLOWER = 1035;
    public static final int STATE_FLOWER2 = 1042;

    public static final int STATE_BIRDHOUSE_UNK_1038 = 1038;
    public static final int STATE_BIRDHOUSE_UNK_1039 = 1039;
    public static final int STATE_BIRDHOUSE_UNK_1040 = 1040;

    public static final int TYPE_BAD = 20;
    public static final int TYPE_SWITCH = 33;
    public static final int TYPE_ADRENALINE = 34;
    public static final int TYPE_DOOR = 41;
    public static final int TYPE_WEATHER = 42;
    public static final int TYPE_BLUESMOKE = 49;

    private boolean dirty = false;

    static int baseX;
    static int baseX2;

    static Unit activeUnit = null;
    static Unit currentSprite = null;

    static int tileCountX;
    static int tileCountY;
    public static boolean atTileCenter = false;

    Unit nextInList;
    static Unit actorListHead;
    int kind;
    int tileX;
    int tileY;
    int animCode;
    int facing;
    short[] attributes;
    int burstCount;
    long delayMs;
    private int idleTicks;

    Animation animation;
    Animator actionQueue;

    public static Unit defaultSprite;
    public static Unit altSprite;
    static Unit player;

    public static int ammo2;
    public static int ammo3;
    public static int bonus;
    public static int keys;
    public static int bonusA;
    public static int bonusB;
    public static int bonusC;
    public Unit target;
    public int[] bounds;
    public int[] hitBox;
    public int[] attackBounds;
    public int[] boundsFour;
    private static int[] scratchBox;

    public static short cycle;
    public static short[] freeIds;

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
        animation.setAnimation(29, 1);
        int frameCount = animation.getFrameCount();
        // Stops at the first frame whose box entries 0 and 2 differ. If none does, scratchBox
        // keeps the last frame's box. Flag 1 is cleared during the queries and restored
        // afterwards.
        for (int frame = 0; frame < frameCount; frame++)
        {
            actionQueue.getFrameBox(29, frame, 1, scratchBox, facing);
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

    public static void loadAsterix()
    {
        // Marks byte 27 with -1 before storing the whole buffer under the "Asterix" record.
        Game.putByte(Game.saveBuffer, 27, -1);
        Game.saveRecord("Asterix", Game.saveBuffer);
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
        ammo2 = Game.getByte(Game.saveBuffer, 18);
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
        player.tileX = Game.toTile(player.posX);
        player.tileY = Game.toTile(player.posY);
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
                        ActorBehavior.setMode(this, 393216, STATE_BIRDHOUSE_UNK_1038);
                        queueAction(18,facing2, 2);
                    }
                }
                else if (state == STATE_BIRDHOUSE_UNK_1038)
                {
                    // Spawns one kind-61 unit at the attack box origin, only while the attack box
                    // has width and no target is held. It starts in STATE_BIRDHOUSE_UNK_1039 with
                    // mode 3 and this unit's facing.
                    if((attackBounds[0] != attackBounds[2]) && (target == null))
                    {
                        target = spawn(61, 24, attackBounds[0], attackBounds[1], 0, 13);
                        target.facing2 = facing2;
                        target.state = STATE_BIRDHOUSE_UNK_1039;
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
                else if (state == STATE_BIRDHOUSE_UNK_1039)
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
                        ActorBehavior.setMode(this, 393216, STATE_BIRDHOUSE_UNK_1040);
                        playAnimation(25, 2);
                    }
                }
                else if (state == STATE_BIRDHOUSE_UNK_1040)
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
                    ActorBehavior.executeOpcode(this, 0, (state == STATE_FLOWER ? STATE_BIRDHOUSE_OPEN2 : STATE_BIRDHOUSE_OPEN), 0);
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
