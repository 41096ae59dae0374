final class Unit implements Layout
{
  private static Unit cachedUnit;
  public static int sharedCount;
  public int state;
  public int subState;
  public int level;
  public int variant;
  public int amount;
  public static int k;
  private static boolean isSelected;
  private static boolean isHidden;
  private static boolean clickable;
  private static boolean downBlocked;
  private static boolean chaseUp;
  private static boolean chaseDown;
  private static boolean flagO;
  private static boolean flagP;
  private static boolean flagQ;
  private static boolean flagR;
  private static boolean dirty2;
  private static boolean flagT;
  private static boolean flagU;
  private static boolean flagV;
  private static boolean flagW;
  private static boolean flagX;
  private static boolean flagY;
  private static boolean flagZ;
  private static boolean debugA;
  private static boolean debugB;
  public int facing2;
  public static boolean globalFlag;
  static Unit focusUnit;
  static int northDist;
  static int moveMode;
  static int eastDist;
  static int pageCounter;
  public static boolean readyFlag;
  static boolean activeFlag;
  static boolean modeFlag;
  public static byte[] rawBytes;
  private Unit linkedUnit;
  int kind;
  int posX;
  int posY;
  int velX;
  int velY;
  private int accumX;
  private int accumY;
  short[] shortValues;
  int[] counters;
  long delayMs;
  private int idleTicks;
  Animation animation;
  Controller controller;
  static Unit player;
  public Unit blocker;
  public static short sharedShort;
  
  static int[] getRow(int rowIndex) {
    return Tables.rows[rowIndex];
  }
  
  /**
   * Besides the static flags this also clears the game's input state, so both must be reset
   * together.
   */
  public static void resetFlags() {
    isSelected = false;
    isHidden = false;
    clickable = false;
    downBlocked = false;
    flagO = false;
    flagP = false;
    dirty2 = false;
    flagT = false;
    flagU = false;
    flagV = false;
    chaseUp = false;
    chaseDown = false;
    flagQ = false;
    flagR = false;
    debugA = false;
    debugB = false;
    flagW = false;
    flagX = false;
    flagY = false;
    flagZ = false;
    Game.resetInputs();
  }
  
  private boolean shouldTurnLeft()
  {
    if (!isFree()) {
      return false;
    }
    boolean bool1 = hasFlag(1);
    return ((chaseUp) && (bool1)) || ((chaseDown) && (!bool1));
  }
  
  private boolean shouldTurnRight()
  {
    if (!isFree()) {
      return false;
    }
    boolean bool1 = hasFlag(1);
    return ((chaseUp) && (!bool1)) || ((chaseDown) && (bool1));
  }
  
  private static boolean hasAnyFlag()
  {
    return (isHidden) || (downBlocked) || (flagY) || (flagW) || (flagZ) || (flagX);
  }
  
  /**
   * Any blocker rules this out. Otherwise one of the four boundary values must be exactly 10.
   */
  private boolean isNearTarget()
  {
    if (blocker != null) {
      return false;
    }
    return (eastDist == 10) || (pageCounter == 10) || (northDist == 10) || (moveMode == 10);
  }
  
  private void resetState()
  {
    ModeControl.setMode(this, 458752, 100);
    queueAction(57, facing2, 32);
    stop();
    idleTicks = 0;
  }
  
  private boolean updateMovement()
  {
    // Requested direction from the input flags, checked in priority order
    int k = -1;
    if (flagT) {
      k = 5;
    } else if (flagV) {
      k = 5;
    } else if (flagZ) {
      k = 7;
    } else if (flagX) {
      k = 7;
    } else if (dirty2) {
      k = 4;
    } else if (flagU) {
      k = 4;
    } else if (flagY) {
      k = 6;
    } else if (flagW) {
      k = 6;
    } else if (isHidden) {
      k = 1;
    } else if (downBlocked) {
      k = 1;
    } else if (isSelected) {
      k = 0;
    } else if (clickable) {
      k = 0;
    } else if (flagQ) {
      k = 2;
    } else if (chaseUp) {
      k = 2;
    } else if (flagR) {
      k = 3;
    } else if (chaseDown) {
      k = 3;
    }
    boolean bool1 = (player.blocker != null) && (player.blocker.kind == 29);
    // While the player's blocker is of kind 29, diagonal requests are dropped and treated as no
    // input.
    if ((bool1) && ((k == 5) || (k == 4) || (k == 7) || (k == 6))) {
      k = -1;
    }
    Unit localUnit = this;
    boolean bool2 = (localUnit.blocker == null) && (!player.hasActionBit(65536));
    // At a 9 boundary while already facing it, asking to move the same way resets the state
    // instead of moving.
    if ((bool2) && (
      ((eastDist == 9) && (localUnit.facing2 == 2)) || ((pageCounter == 9) && (localUnit.facing2 == 3)) || ((northDist == 9) && (localUnit.facing2 == 0)) || ((moveMode == 9) && (localUnit.facing2 == 1)))) {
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
      localUnit = this;
      if (localUnit.blocker == null) {
        // With no input, speed still heading into a 9 or 10 boundary turns the unit to face it and
        // brakes. Once both speeds reach zero it switches to action 22.
        if ((localUnit.velX < 0) && ((eastDist == 10) || (eastDist == 9)))
        {
          localUnit.facing2 = 2;
          m = 1;
        }
        else if ((localUnit.velX > 0) && ((pageCounter == 10) || (pageCounter == 9)))
        {
          localUnit.facing2 = 3;
          m = 1;
        }
        else if ((localUnit.velY < 0) && ((northDist == 10) || (northDist == 9)))
        {
          localUnit.facing2 = 0;
          m = 1;
        }
        else if ((localUnit.velY > 0) && ((moveMode == 10) || (moveMode == 9)))
        {
          localUnit.facing2 = 1;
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
        ModeControl.setMode(this, 393216, 0);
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
          int i2 = 0;
          // Reversing onto the opposite direction keeps half of the current speed
          int i3 = (((k == 2) && (j == 3)) || ((k == 3) && (j == 2)) || ((k == 0) && (j == 1)) || ((k == 1) && (j == 0))) ? 1 : 0;
          if (i3 != 0) {
            i2 = Math.abs(velX) >> 1;
          }
          int i4 = 0;
          if (i3 != 0) {
            i4 = Math.abs(velY) >> 1;
          }
          accumX += (hasFlag(1) ? -i2 : i2);
          accumY += (k == 0 ? -i4 : i4);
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
  private int adjustIndex(int paramInt1, int paramInt2)
  {
    if (hasFlag(4)) {
      if (paramInt2 == 1) {
        return paramInt1 + 1;
      }
      if (paramInt2 == 0) {
        return paramInt1 + 2;
      }
    }
    return paramInt1;
  }
  
  /**
   * Directions 2, 4 and 6 set flag 1 and directions 3, 5 and 7 clear it, all playing the id
   * unchanged. Direction 1 plays id+1 and 0 plays id+2, which is why isActionAt treats ids p to
   * p+2 as one action. Any other direction plays nothing.
   */
  final void queueAction(int paramInt1, int paramInt2, int paramInt3)
  {
    // Under action bit 65536 the ids 2, 8 and 41 are replaced, picking the variant by bit 262144,
    // before the direction offset is added.
    if (hasActionBit(65536)) {
      if (paramInt1 == 2) {
        paramInt1 = hasActionBit(262144) ? 69 : 133;
      } else if (paramInt1 == 8) {
        paramInt1 = hasActionBit(262144) ? 72 : 134;
      } else if (paramInt1 == 41) {
        paramInt1 = hasActionBit(262144) ? 78 : 136;
      }
    }
    if ((paramInt2 == 2) || (paramInt2 == 4) || (paramInt2 == 6))
    {
      playAnimation(paramInt1, paramInt3);
      addFlag(1);
    }
    else if ((paramInt2 == 3) || (paramInt2 == 5) || (paramInt2 == 7))
    {
      playAnimation(paramInt1, paramInt3);
      clearFlag(1);
    }
    else if (paramInt2 == 1)
    {
      playAnimation(paramInt1 + 1, paramInt3);
      // With velX of zero the active state is left as it was.
      if (velX < 0) {
        setActive(true);
      } else if (velX > 0) {
        setActive(false);
      }
    }
    else if (paramInt2 == 0)
    {
      playAnimation(paramInt1 + 2, paramInt3);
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
  private boolean isActionAt(int paramInt)
  {
    int i = animation.animId;
    if ((i >= paramInt) && (i <= paramInt + 2)) {
      return true;
    }
    return false;
  }
  
  /**
   * Directions 0 to 3 are axis moves (0 is negative y, 1 positive y, 2 negative x, 3 positive x,
   * matching compareDirection). Directions 4 to 7 scale x by 7/10 with integer division toward
   * zero, so 15 gives -10 for direction 4.
   */
  final void applySteer(int paramInt1, int paramInt2)
  {
    if (paramInt2 == 2)
    {
      setSpeedX(-paramInt1);
      if (!isNearTarget()) {
        setSpeedY(0);
      }
    }
    else if (paramInt2 == 3)
    {
      setSpeedX(paramInt1);
      if (!isNearTarget()) {
        setSpeedY(0);
      }
    }
    else if (paramInt2 == 1)
    {
      if (!isNearTarget()) {
        setSpeedX(0);
      }
      setSpeedY(paramInt1);
    }
    else if (paramInt2 == 0)
    {
      if (!isNearTarget()) {
        setSpeedX(0);
      }
      setSpeedY(-paramInt1);
    }
    else if (paramInt2 == 4)
    {
      setSpeedX(-paramInt1 * 7 / 10);
      setSpeedY(velX);
    }
    else if (paramInt2 == 6)
    {
      setSpeedX(-paramInt1 * 7 / 10);
      setSpeedY(-velX);
    }
    else if (paramInt2 == 5)
    {
      setSpeedX(paramInt1 * 7 / 10);
      setSpeedY(-velX);
    }
    else if (paramInt2 == 7)
    {
      setSpeedX(paramInt1 * 7 / 10);
      setSpeedY(velX);
    }
  }
  
  private boolean isSpecialMode2()
  {
    if (kind == 29) {
      return true;
    }
    return false;
  }
  
  /**
   * Stops and returns true once the target is closer than paramInt4; steerAway uses "at or within"
   * instead. Otherwise it sets a speed whose components follow the dx, dy split of paramInt3 and
   * returns false.
   */
  private boolean steerTowards(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, Unit paramUnit)
  {
    int dx = paramInt1 - posX;
    int dy = paramInt2 - posY;
    int dist = approxDistance(dx, dy);
    if (dist < paramInt4)
    {
      stop();
      return true;
    }
    if (hasFlag(4))
    {
      if (!isSpecialMode2())
      {
        int dir = facing2;
        if (paramUnit != null) {
          dir = compareDirection(paramUnit.posX - posX, paramUnit.posY - posY);
        }
        if (dir != facing2) {
          facing2 = dir;
        }
      }
    }
    if (paramInt5 != -1)
    {
      if ((hasFlag(4)) && (!isSpecialMode2())) {
        queueAction(paramInt5, facing2, 0);
      } else {
        playAnimation(paramInt5, 0);
      }
    }
    setSpeedX(Game.scaleStep(Game.projectStep(paramInt3, dx), dist));
    setSpeedY(Game.scaleStep(Game.projectStep(paramInt3, dy), dist));
    return false;
  }
  
  /**
   * Only nonzero components are updated, so an axis already lined up keeps whatever speed it had.
   */
  private boolean steerAway(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int dx = paramInt1 - posX;
    int dy = paramInt2 - posY;
    int dist = approxDistance(dx, dy);
    if (dist <= paramInt4)
    {
      stop();
      return true;
    }
    setActive(dx < 0);
    if (dx != 0) {
      setSpeedX(Game.scaleStep(Game.projectStep(paramInt3, dx), dist));
    }
    if (dy != 0) {
      setSpeedY(Game.scaleStep(Game.projectStep(paramInt3, dy), dist));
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
  private void setTurnState(int paramInt1, int paramInt2)
  {
    accumY = (accumX = 0);
    if (paramInt1 == paramInt2) {
      return;
    }
    if (isNearTarget())
    {
      accumX = (hasFlag(1) ? -sizeM : sizeM);
      accumY = (paramInt1 == 0 ? -sizeM : sizeM);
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
   * delayMs grows by frameTime while the base idle animation runs. Past 4000 ms it plays 87 for
   * the player in position, or else 44 or 45 with even odds, then restarts the count.
   */
  private void tickTimer()
  {
    if (((isSpecialMode()) && (isActionAt(2))) || ((!isSpecialMode()) && (animation.animId == 2)))
    {
      if (delayMs > 4000L)
      {
        Unit localUnit = this;
        if ((localUnit.isInPosition()) && (player == localUnit) && (!isSpecialMode())) {
          localUnit.playAnimation(87, 2);
        } else if (Game.nextRandom(0, 100) < 50) {
          localUnit.playAnimation(44, 2);
        } else {
          localUnit.playAnimation(45, 2);
        }
        delayMs = 0L;
      }
      else
      {
        delayMs += Game.frameTime;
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
    ModeControl.setMode(this, 393216, 0);
  }
}
