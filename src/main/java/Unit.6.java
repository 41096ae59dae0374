/**
 * One actor in a linked list (nextInList). Many fields are static and shared by every Unit,
 * including pendingAction, lastTarget, finished, escort, player and the direction flags, so one
 * unit's writes are seen by all.
 */
final class Unit implements Layout {

  private static Unit previousUnit;
  public static boolean globalFlag;
  public static int globalCount;
  public static int globalIndex;
  public int mode;
  public int state;
  public int attackPower;
  public int damage;
  public int group;
  public int hitPoints;
  private static boolean collect;
  private static boolean forward;
  private static boolean clickable;
  private static boolean downBlocked;
  private static boolean chaseUp;
  private static boolean chaseDown;
  private static boolean flagO;
  private static boolean flagP;
  private static boolean flagQ;
  private static boolean flagR;
  private static boolean flagS;
  private static boolean flagT;
  private static boolean flagU;
  private static boolean flagV;
  private static boolean flagW;
  private static boolean flagX;
  private static boolean flagY;
  private static boolean flagZ;
  private static boolean debugA;
  private static boolean isBehind;
  public int facing2;
  public static long lastActionTime;
  private int prevVelX;
  private int prevVelY;
  private static int historyIndex;
  private static int pendingAction;
  private static int[] lookupTable;
  private static Unit activeTarget;
  private static Unit hoverOwner;
  public static boolean hoverreset;
  static int baseX2;
  static Unit activeUnit;
  static Unit playerActor;
  static Unit currentSprite;
  static int phase;
  private static int[] baseCosts;
  private static int[] hazardCosts;
  private static Unit lastTarget;
  static int northDist;
  static int lowestRange;
  static int moveMode;
  static int angleOffset;
  static int eastDist;
  static int pageCounter;
  public static boolean atTileCenter;
  static boolean fastMode2;
  static boolean flipped;
  static boolean autoPlay;
  public static byte[] dataBytes;
  public static int ammo;
  Unit nextInList;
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
  long delayMs;
  private int idleTicks;
  Animation animation;
  Animator actionQueue;
  public static Unit defaultSprite;
  public static Unit altSprite;
  static Unit player;
  public Unit target;
  public Unit blocker;
  private static Unit focusTarget;
  public static Unit guard;
  private static boolean finished;
  public static Unit escort;
  public int[] bounds;
  public int[] hitBox;
  public int[] attackBounds;
  private boolean active = true;
  public static short[] freeIds;
  public static short[] damageTable;

  /**
   * Per-tick update. It runs the debug move, then the wall check, then dispatch on mode and state,
   * then shared blocker handling. Modes are multiples of 65536; for example, 393216 = 6 × 65536.
   */
  private void updateEntity() {
    // Move by fixed steps while Engine.debugMove is set, skipping the normal update.
    if (Engine.debugMove) {
      velY = 0;
      velX = 0;
      if (!Engine.isKeyDown(3) && !Engine.isKeyDown(10)) {
        if (!Engine.isKeyDown(4) && !Engine.isKeyDown(12)) {
          if (!Engine.isKeyDown(1) && !Engine.isKeyDown(8)) {
            if (Engine.isKeyDown(2) || Engine.isKeyDown(14))
              posY += 5120;
          } else
            posY -= 5120;
        } else
          posX += 5120;
      } else
        posX -= 5120;
      activeUnit.addFlag(16777216);
      return;
    }
    int blocked = 0;
    // Tile indices come from integer division. For example, tileX 40 gives column 2.
    int column = player.tileX / 18;
    int row = player.tileY / 18;
    if (isTopDownView()) {
      // Top-down, one tile of type 2 next to the unit in the direction of travel blocks it. Side
      // view needs three stacked type-2 tiles (rows row, row-1, row-2) on the side the unit is
      // moving toward.
      if (player.velX < 0 && TileCollision.getTileAt(column - 1, row) == 2 || player.velX > 0 && TileCollision.getTileAt(column + 1, row) == 2 || player.velY < 0 && TileCollision.getTileAt(column, row - 1) == 2 || player.velY > 0 && TileCollision.getTileAt(column, row + 1) == 2)
        blocked = 1;
    } else if (player.velX < 0 && TileCollision.getTileAt(column - 1, row) == 2 && TileCollision.getTileAt(column - 1, row - 1) == 2 && TileCollision.getTileAt(column - 1, row - 2) == 2 || player.velX > 0 && TileCollision.getTileAt(column + 1, row) == 2 && TileCollision.getTileAt(column + 1, row - 1) == 2 && TileCollision.getTileAt(column + 1, row - 2) == 2)
      blocked = 1;
    if (blocked != 0) {
      setSpeedX(0);
      // Top-down, the unit bounces by negating last tick's velocity. This depends on prevVelX and
      // prevVelY being written only after this check.
      if (isTopDownView()) {
        setSpeedX(-prevVelX);
        setSpeedY(-prevVelY);
      }
    }
    // Stored after the wall check so the next tick's bounce reverses this tick's velocity.
    prevVelX = velX;
    prevVelY = velY;
    if (Engine.screenMode == 3 && player == this) {
      if (!isTopDownView()) {
        if (mode == 65536 && target != null) {
          setActive(target.posX < posX);
          playAnimation(8, 0);
          moveTowards(Layout.WALK_SPEED, target.posX, target.posY);
          approachTarget();
          return;
        }
      } else if (target != null && target.kind == 20) {
        moveTowards(Layout.WALK_SPEED, target.posX, target.posY);
        facing2 = compareDirection(target.posX - posX, target.posY - posY);
        queueAction(8, facing2, 0);
        return;
      }
    }
    // While bit 16384 is set, flag 16777216 is added to activeUnit once tickCount passes 15. Bits
    // 16384 and 2 are cleared when Engine.timer reaches 0.
    if (hasActionBit(16384)) {
      if (Engine.tickCount > 15)
        activeUnit.addFlag(16777216);
      if (Engine.timer == 0) {
        clearActionBit(16384);
        clearActionBit(2);
      }
    }
    // Label for the mode and state dispatch. Every "break l1" jumps past the whole block to the
    // shared handling at the hasFlag(4) check. The plain "break" used by switch cases 39 and 40
    // lands on the stop() after the switch instead.
    l1:
    {
      if (mode == 393216) {
        if (player == this && state != 6)
          TileCollision.centerOn(this);
        if (finished) {
          queueAction(2, facing2, 0);
          shutdown();
          stop();
          return;
        }
        switch (state) {
          case 0:
            player.clearActionBit(2);
            // Starts the cooldown state 54, which then waits in checkTimeout(). The time is kept
            // in the static lastActionTime.
            if (isCooldownDone()) {
              lastActionTime = System.currentTimeMillis();
              stop();
              ActorBehavior.setMode(this, 393216, 54);
              playAnimation(96, 2);
              return;
            }
            if (!isFree())
              return;
            checkLoot();
            tickTimer();
            if (moveMode == 5 && velY > 0) {
              queueAction(22, facing2, 2);
              return;
            }
            if (updateMovement()) {
              if (hasActionBit(65536)) {
                if (debugA && state != 40) {
                  clearActionBit(65536);
                  stop();
                  ActorBehavior.setMode(this, 393216, 40);
                  queueAction(!hasActionBit(262144) ? 135 : 75, facing2, 2);
                }
              } else {
                if (debugA && state != 2) {
                  if (activeTarget != null)
                    facing2 = compareDirection(activeTarget.posX - this.posX, activeTarget.posY - this.posY);
                  if (guard == null || !guard.hasActionBit(1)) {
                    if (!Engine.isInitialized())
                      Engine.initialize();
                    if (hoverreset)
                      Engine.startEffect(17);
                    else
                      Engine.startEffectLoop(16);
                  }
                  stop();
                  ActorBehavior.setMode(this, 393216, 2);
                  if (!hoverreset)
                    queueAction(29, facing2, 2);
                  else {
                    if (hoverOwner != null)
                      facing2 = compareDirection(hoverOwner.posX - this.posX, hoverOwner.posY - this.posY);
                    // Facing values other than 0 to 3 queue nothing here.
                    if (facing2 == 0)
                      queueAction(93, facing2, 2);
                    else if (facing2 == 1)
                      queueAction(93, facing2, 2);
                    else if (facing2 == 3)
                      queueAction(93, facing2, 2);
                    else if (facing2 == 2)
                      queueAction(93, facing2, 2);
                  }
                }
                if (debugA && hasActionBit(268435456) && target != null) {
                  playAnimation(50, -10000);
                  ActorBehavior.setMode(this, 393216, 47);
                  target.delayMs = 2000L;
                }
                if (debugA && hasActionBit(536870912) && target != null) {
                  ActorBehavior.releaseTarget(target);
                  facing2 = target.facing2;
                  queueAction(48, facing2, 0);
                  ActorBehavior.setMode(this, 393216, 48);
                  target.state = 1003;
                }
                if ((hasAnyFlag() || debugA) && hasActionBit(64) && isTopDownView()) {
                  Engine.triggerDrop();
                  stop();
                  // The shift binds looser than the subtraction, so the whole bounds height is
                  // converted to fixed point. For example, a height of 30 adds 7680.
                  posY += bounds[3] - bounds[1] << 8;
                  ActorBehavior.executeOpcode(this, 131072, 103, 0);
                  addActionBit(512);
                }
                if (escort == null && isTypeOne() && moveMode == 4) {
                  if (!hasActionBit(131072) && !hasActionBit(1073741824))
                    ActorBehavior.releaseTarget(this);
                  else if (hasActionBit(131072)) {
                    if (defaultSprite.bounds[1] - baseX2 < Layout.height / 4)
                      attachTo(defaultSprite, 20, 0, 1);
                    else
                      attachTo(defaultSprite, 19, 0, 1);
                  } else
                    attachTo(defaultSprite, 21, 0, 1);
                  if (flagP && Engine.stage > 2 && (hasActionBit(131072) || hasActionBit(1073741824))) {
                    ActorBehavior.releaseTarget(this);
                    if (!isTopDownView()) {
                      ActorBehavior.setMode(altSprite, 393216, 0);
                      altSprite.queueAction(2, facing2, 0);
                      // player and currentSprite are switched together. After this, player is no
                      // longer this unit, so the player == this checks elsewhere stop applying to
                      // it.
                      player = altSprite;
                      currentSprite = altSprite;
                    } else {
                      ActorBehavior.setMode(defaultSprite, 393216, 0);
                      defaultSprite.queueAction(2, facing2, 0);
                      player = defaultSprite;
                      currentSprite = defaultSprite;
                    }
                    // A non-null escort stops this swap from running again on later ticks (see the
                    // escort == null tests).
                    escort = spawn(15, 6, player.tileX, player.bounds[1], 0, 0);
                    escort.setTimeout(5000);
                  }
                }
              }
            }
            break l1;
          case 2:
          case 3:
          case 4:
            if (isAnimationDone()) {
              // pendingAction is static and -1 means none. It is cleared right after use so the
              // queued action runs once.
              if (pendingAction != -1 && hasActionBit(32768)) {
                queueAction(pendingAction, facing2, 2);
                pendingAction = -1;
              } else
                ActorBehavior.setMode(this, 393216, 0);
              clearActionBit(32768);
            }
            break l1;
          case 5:
            player.addActionBit(2);
            player.stop();
            if (!isActionAt(41)) {
              Engine.startEffect(15);
              queueAction(41, facing2, 2);
            }
            if (isAnimationDone())
              ActorBehavior.setMode(this, 393216, 0);
            break l1;
          case 8:
            if (isAnimationDone())
              ActorBehavior.setMode(this, 393216, 0);
            break l1;
          case 19:
            if (moveMode != 5) {
              ActorBehavior.setMode(this, 393216, 0);
              queueAction(2, facing2, 0);
            }
            break l1;
          case 21:
            checkTimeout();
            break l1;
          case 29:
            if (!isActionAt(136) && !isActionAt(78)) {
              if (!hasActionBit(262144))
                queueAction(136, facing2, 2);
              else
                queueAction(78, facing2, 2);
            }
            if (isAnimationDone())
              ActorBehavior.setMode(this, 393216, 0);
            break l1;
          case 39:
            break;
          case 40:
            // The spawn happens only while the shared lastTarget is null, so at most one exists at
            // a time.
            if (attackBounds[0] != attackBounds[2] && lastTarget == null) {
              lastTarget = spawn(50, !hasActionBit(262144) ? 106 : 107, attackBounds[0], bounds[3], 0, 0);
              lastTarget.stop();
              ActorBehavior.setMode(lastTarget, 0, !hasActionBit(262144) ? 1001 : 1004);
              lastTarget.counters[3] = bounds[3];
              if (facing2 == 2 || facing2 == 4 || facing2 == 6) {
                lastTarget.facing2 = 2;
                lastTarget.addFlag(1);
                lastTarget.counters[4] = bounds[3] - attackBounds[1];
              } else if (facing2 == 3 || facing2 == 5 || facing2 == 7) {
                lastTarget.facing2 = 3;
                lastTarget.clearFlag(1);
                lastTarget.counters[4] = bounds[3] - attackBounds[1];
              } else if (facing2 == 1) {
                lastTarget.facing2 = 1;
                lastTarget.tileY = attackBounds[1];
                lastTarget.counters[2] = bounds[0];
              } else if (facing2 == 0) {
                lastTarget.facing2 = 0;
                lastTarget.tileY = attackBounds[1];
                lastTarget.counters[2] = bounds[0];
              }
              // The fixed-point position is rebuilt from tile coordinates. For example, tileY 100
              // gives posY 25600.
              lastTarget.posX = lastTarget.tileX << 8;
              lastTarget.posY = lastTarget.tileY << 8;
              lastTarget.playAnimation(!hasActionBit(262144) ? 106 : 107, 0);
              lastTarget.addFlag(4);
              lastTarget.animCode = 101;
              // The held attribute moves to the spawned unit, and the player's slot is set to -1.
              lastTarget.attributes[7] = player.attributes[7];
              player.attributes[7] = -1;
              lastTarget.updateBounds();
              clearActionBit(262144);
            }
            break;
          case 47:
            if (isTypeTwo() && debugA)
              target.delayMs += 1000L;
            break l1;
          case 48:
            if (!debugA && target != null) {
              if (!hasActionBit(32)) {
                if (moveMode == 5 && velY > 0) {
                  facing2 = 1;
                  ActorBehavior.executeOpcode(this, 393216, 19, 0);
                  return;
                }
                int facing;
                // The unit stops unless the push flag matching its axis is set: chaseUp or
                // chaseDown for facing 2 or 3, clickable or downBlocked for facing 0 or 1. Any
                // other facing always takes the stop branch.
                if (((facing = facing2) != 3 && facing != 2 || !chaseUp && !chaseDown)
                    && (facing != 0 && facing != 1 || !clickable && !downBlocked)) {
                  queueAction(93, facing2, 0);
                  setSpeedX(0);
                  setSpeedY(0);
                } else {
                  if (chaseUp && (facing == 2 || facing == 3)) {
                    setSpeedX(-Layout.PUSH_SPEED);
                    setSpeedY(0);
                  } else if (chaseDown && (facing == 2 || facing == 3)) {
                    setSpeedX(Layout.PUSH_SPEED);
                    setSpeedY(0);
                  } else if (clickable && (facing == 0 || facing == 1)) {
                    setSpeedX(0);
                    setSpeedY(-Layout.PUSH_SPEED);
                  } else if (downBlocked && (facing == 0 || facing == 1)) {
                    setSpeedX(0);
                    setSpeedY(Layout.PUSH_SPEED);
                  }
                  int nextAction;
                  // Action 18 is used when velocity points along the facing: +x for 2, -x for 3,
                  // +y for 0, -y for 1. Any other case, including zero speed, uses 48.
                  if (facing == 2 && velX > 0 || facing == 3 && velX < 0 || facing == 0 && velY > 0 || facing == 1 && velY < 0)
                    nextAction = 18;
                  else
                    nextAction = 48;
                  // The action is queued only when the animation differs, so a running one is not
                  // restarted every tick.
                  if (animationFor(nextAction, facing) != animation.animId)
                    queueAction(nextAction, facing, 0);
                }
                // The target copies this unit's velocity so both move together.
                target.velX = velX;
                target.velY = velY;
              }
            } else {
              queueAction(2, facing2, 0);
              ActorBehavior.setMode(this, 393216, 0);
              if (target != null) {
                target.state = 1000;
              }
              target = null;
            }
            clearActionBit(32);
            break l1;
          case 51:
            if (isAnimationDone()) {
              ActorBehavior.setMode(this, 393216, 52);
              queueAction(100, facing2, 0);
            }
            break l1;
          case 52:
            if (!isBehind) {
              ActorBehavior.setMode(this, 393216, 53);
              queueAction(103, facing2, 2);
            }
            break l1;
          case 53:
            if (isAnimationDone())
              ActorBehavior.setMode(this, 393216, 0);
            break l1;
          case 54:
            checkTimeout();
            break l1;
          default:
            break l1;
        }
        // Only reached by states 39 and 40, through their plain break. When the animation ends it
        // resets the player, not this unit, to state 0.
        stop();
        if (isAnimationDone()) {
          ActorBehavior.setMode(player, 393216, 0);
          target = null;
        }
      } else if (mode == 524288) {
        if (state == 15) {
          tickTimer();
          if (player.hasFlag(4) && Layout.SWITCH_TIMER < 0) {
            ActorBehavior.setPositionFrom(this, player.tileX, player.tileY, player);
            // The count is tested before it is decremented, so ammo 2 allows three passes (2, 1,
            // 0) and ends at -1.
            if (ammo >= 0) {
              ammo--;
              ActorBehavior.stepPath(this);
              ActorBehavior.setMode(this, 524288, 14);
            }
          } else if (!canContinue())
            queueAction(2, facing2, 0);
        } else if (state == 14) {
          if (ActorBehavior.stepPath(this)) {
            stop();
            if (!player.hasFlag(4)) {
              posY += bounds[3] - bounds[1] << 8;
              ActorBehavior.executeOpcode(this, 131072, 103, 0);
            } else
              ActorBehavior.setMode(this, 524288, 15);
          }
        } else if (state == 16) {
          // Mirrors the player's animation. The frame falls back to 0 when the player's frame is
          // past this animation's length.
          animation.set(player.animation.animId, 1);
          if (player.animation.frame >= animation.frameCount())
            animation.setFrame(0);
          else
            animation.setFrame(player.animation.frame);
          setActive(player.isActive());
          if (steerAway(player.posX, player.posY, Layout.FOLLOW_SPEED, adjustByScale(Layout.FOLLOW_SPEED)))
            ActorBehavior.setMode(this, 524288, 17);
        } else if (state == 17) {
          animation.set(player.animation.animId, 1);
          if (player.animation.frame >= animation.frameCount())
            animation.setFrame(0);
          else
            animation.setFrame(player.animation.frame);
          posX = player.posX;
          posY = player.posY + adjustByScale(Layout.STEP);
          setActive(player.isActive());
        } else if (state == 50) {
          if (Layout.SWITCH_TIMER >= 0 && escort == null) {
            attachTo(altSprite, 0, 0, 1);
            if (flagP) {
              ActorBehavior.releaseTarget(this);
              altSprite.stop();
              if (!isTopDownView()) {
                ActorBehavior.setMode(altSprite, 393216, 0);
                player = altSprite;
                currentSprite = altSprite;
              } else {
                ActorBehavior.setMode(defaultSprite, 393216, 0);
                player = defaultSprite;
                currentSprite = defaultSprite;
              }
              escort = spawn(15, 6, player.tileX, player.bounds[1], 0, 0);
              escort.setTimeout(5000);
            }
          }
          if (Layout.SWITCH_TIMER < 0)
            ActorBehavior.releaseTarget(this);
        } else if (state == 49) {
          if (player.state != 48) {
            queueAction(2, facing2, 0);
            ActorBehavior.setMode(this, 524288, 15);
          } else {
            if (animation.animId != player.animation.animId)
              playAnimation(player.animation.animId, 0);
            if (facing2 == 0 || facing2 == 1)
              posY = player.posY;
            else
              posX = player.posX;
          }
        }
      } else if (mode == 458752) {
        if (state == 100) {
          idleTicks = 6;
          if (idleTicks > 5 && idleTicks <= 20) {
            ActorBehavior.setMode(this, 458752, 101);
            queueAction(54, facing2, 2);
            int kick = Engine.stage != 2 ? Layout.THROW_SPEED : Layout.THROW_SPEED_FAST;
            if (facing2 == 2 || facing2 == 3) {
              if (player.blocker != null && player.blocker.hasActionBit(32))
                kick /= 4;
              // isActive() means facing lower x (compare setActive(target.posX < posX)), so the
              // active kick is negative.
              setSpeedX(!isActive() ? kick : (-kick));
            } else
              setSpeedY(!isZero(facing2) ? kick : (-kick));
          } else
            resetSpeed();
          idleTicks = 0;
        } else if (state == 101) {
          if (animation.frame > 1 && player.animation.frameData.eventAt(player.animation.animId, player.animation.frame) >= 0) {
            stop();
            if (TileCollision.isBlockedBelow(this) || eastDist == 2 && facing2 == 2 || pageCounter == 2 && facing2 == 3) {
              lastActionTime = System.currentTimeMillis();
              ActorBehavior.setMode(this, 393216, 21);
              queueAction(125, facing2, 2);
              stop();
              break l1;
            }
          }
          if (isAnimationDone()) {
            if (!TileCollision.isBlockedBelow(this))
              ActorBehavior.setMode(this, 393216, 0);
            stop();
          }
        }
      }
    }
    // Units with flag 4 skip all of the movement below. Their blocker is dropped once the hitbox
    // stops overlapping it or the mode leaves 393216.
    if (hasFlag(4)) {
      if (blocker != null && (!intersects(hitBox, blocker.bounds) || mode != 393216))
        blocker = null;
      return;
    }
    if (isCooldownDone())
      addActionBit(2);
    // Skipped in state 107, or while focusTarget has bit 2.
    if (state != 107 && (focusTarget == null || !focusTarget.hasActionBit(2)))
      TileCollision.adjustPosition(this, true);
    if (mode == 65536) {
      if (finished) {
        playAnimation(2, 0);
        shutdown();
        stop();
        return;
      }
      if (state == 0) {
        if (isCooldownDone()) {
          lastActionTime = System.currentTimeMillis();
          stop();
          ActorBehavior.setMode(this, 65536, 54);
          playAnimation(96, 2);
          return;
        }
        if (moveMode != 5 && moveMode != 6)
          tickTimer();
        if (!isFree())
          return;
        if (tryFinish())
          return;
        if (tryDodge())
          return;
        if (hasAnyFlag() && (blocker == null || blocker.kind != 11)) {
          if (flagY || flagW)
            setActive(true);
          else if (flagZ || flagX)
            setActive(false);
          ActorBehavior.executeOpcode(this, 65536, 23, 0);
          return;
        }
        tryNotify();
        if (shouldTurnLeft())
          ActorBehavior.executeOpcode(this, 65536, 1, 0);
        else if (shouldTurnRight())
          setActive(!isActive());
        // State is checked again because the opcode call above may have changed it. Speed is
        // zeroed only if the unit is still in state 0.
        if (state == 0) {
          setSpeedX(0);
          setSpeedY(0);
        }
        if (hasActionBit(128))
          ;
      } else if (state == 54 || state == 55) {
        checkTimeout();
        if (state == 55 && angleOffset == 2) {
          stop();
          ActorBehavior.setMode(this, 65536, 54);
          playAnimation(96, 2);
        }
      } else if (state == 1 || state == 12 || state == 13) {
        if (tryFinish())
          return;
        if (tryDodge())
          return;
        // In state 13 with horizontal speed, the acceleration block is skipped this tick.
        if (state != 13 || velX == 0) {
          int maxSpeed = Layout.WALK_SPEED;
          if (hasActionBit(128))
            maxSpeed = Layout.SLOW_MAX_SPEED;
          // On moveMode 5 while active, or 6 while inactive, speed is capped to the slope maximum
          // with its sign set by facing.
          if (moveMode == 5 && isActive() || moveMode == 6 && !isActive()) {
            maxSpeed = Layout.SLOPE_MAX_SPEED;
            if (Math.abs(velX) > maxSpeed)
              setSpeedX(!isActive() ? maxSpeed : -maxSpeed);
          }
          if (shouldTurnLeft()) {
            int accel = Layout.WALK_ACCEL;
            if (hasActionBit(128))
              accel = Layout.SLOW_ACCEL;
            velX = stepValueDownClamped(velX, accel, maxSpeed, isActive());
            if (hasActionBit(128))
              playAnimation(84, 0);
            else
              playAnimation(8, 0);
          } else if (shouldTurnRight()) {
            velX = -velX;
            setActive(!isActive());
          } else if (Math.abs(velX) >= maxSpeed)
            ActorBehavior.executeOpcode(this, 65536, 13, 0);
          else
            ActorBehavior.executeOpcode(this, 65536, 0, 0);
        }
        tryNotify();
        tryRetreat();
      } else if (state == 24) {
        if (isCooldownDone()) {
          ActorBehavior.executeOpcode(this, 65536, 0, 0);
          return;
        }
        if (flagY || flagW)
          setActive(true);
        else if (flagZ || flagX)
          setActive(false);
        if (!hasAnyFlag())
          ActorBehavior.executeOpcode(this, 65536, 25, 0);
        tryNotify();
      } else if (state == 2 || state == 3 || state == 4) {
        if (isAnimationDone()) {
          if (pendingAction != -1 && hasActionBit(32768)) {
            pendingAction = -1;
            ActorBehavior.executeFlagged(this, damage, 0);
          } else
            ActorBehavior.executeOpcode(this, 65536, 0, 0);
          clearActionBit(32768);
        }
        tryNotify();
      } else if (state == 9) {
        if (TileCollision.getTileAt(tileX / 18, (tileY + 1) / 18) <= 0) {
          posX -= adjustByScale(velX);
          setSpeedX(0);
          target.setSpeedX(0);
        }
      } else if (state == 42) {
        if (!isBehind)
          ActorBehavior.executeOpcode(this, 65536, 43, 0);
      } else if (state == 43) {
        if (tryDodge()) {
          addActionBit(524288);
          return;
        }
        if (TileCollision.isTargetBlocked(this) && !hasActionBit(128)) {
          ActorBehavior.executeOpcode(this, 65536, 46, 0);
          return;
        }
        if (shouldTurnRight())
          ActorBehavior.executeOpcode(this, 65536, 44, 0);
        else
          velX = stepValueDownClamped(velX, Layout.SLOW_ACCEL, Layout.SLOW_MAX_SPEED, isActive());
        if (tryNotify())
          addActionBit(524288);
      }
      if (debugA && state != 18 && state != 2 && state != 3 && state != 4 && state != 43 && state != 41 && state != 46 && state != 44 && state != 20 && state != 47 && state != 55 && state != 54) {
        resolveCollisions();
        if (!Engine.isInitialized())
          Engine.initialize();
        Engine.startEffectLoop(13);
        if (Engine.sleepAfterEffect)
          try {
            Thread.sleep(200L);
          } catch (InterruptedException ignored) {
          }
        ActorBehavior.executeOpcode(this, 65536, 2, 0);
      }
      if (hasActionBit(8388608))
        velY = Layout.BOOST_SPEED;
      if (hasActionBit(16777216)) {
        if (moveMode == 9)
          clearActionBit(16777216);
        else if (!hasActionBit(128))
          velY = Layout.HOVER_SPEED;
      }
    } else if (mode == 131072) {
      if (tryFinish())
        return;
      if (moveMode == 5 || moveMode == 6) {
        ActorBehavior.executeOpcode(this, 65536, 1, 0);
        setSpeedX(0);
        velX = 0;
        return;
      }
      if (state == 109) {
        if (isCooldownDone()) {
          lastActionTime = System.currentTimeMillis();
          stop();
          ActorBehavior.setMode(this, 65536, 54);
          playAnimation(96, 2);
          return;
        }
      } else if (state == 101 || state == 110 || state == 45 || state == 102 || state == 103) {
        int accelStep;
        if (kind == 2)
          accelStep = Layout.LIGHT_GRAVITY;
        else
          accelStep = Layout.GRAVITY;
        // Only the low 16 bits are compared. For example, 0x1006D & 0xffff = 0x6D = 109.
        if ((attackPower & 0xffff) == 109 || hasActionBit(8))
          accelStep = Layout.HEAVY_GRAVITY;
        // Heavy gravity replaces the earlier choice when any of clickable, flagU, flagV or flagO
        // is set.
        if (isFree() && state != 110 && state != 45) {
          if (clickable || flagU || flagV || flagO)
            accelStep = Layout.HEAVY_GRAVITY;
          velY += accelStep;
          int turn = !isActive() ? (-Layout.AIR_DRAG) : Layout.AIR_DRAG;
          if (isFree() && !hasActionBit(4096)) {
            if (shouldTurnLeft() || flagU && isActive() || flagV && !isActive()) {
              if (Math.abs(velX) < Layout.AIR_MIN_SPEED)
                velX = !isActive() ? Layout.AIR_MIN_SPEED : (-Layout.AIR_MIN_SPEED);
              turn = !isActive() ? (-Layout.AIR_ACCEL) : Layout.AIR_ACCEL;
            } else if (shouldTurnRight() || flagU && !isActive() || flagV && isActive()) {
              setActive(!isActive());
              setSpeedX(0);
            }
          }
          // If the speed now points against the facing (positive while active, negative while
          // inactive), it is set to zero instead of letting the added turn reverse it.
          if (state == 102 || state == 103) {
            setSpeedX(velX + turn);
            if (!isActive() || velX <= 0) {
              if (isActive() || velX >= 0)
                ;
              else
                setSpeedX(0);
            } else
              setSpeedX(0);
          }
        } else
          velY += accelStep;
        // Fall speed is capped after gravity is added, whichever branch added it.
        if (velY > Layout.MAX_FALL_SPEED)
          velY = Layout.MAX_FALL_SPEED;
        if (tryRetreatCheck()) {
          if (hasActionBit(512)) {
            clearActionBit(512);
            switchTo(altSprite);
          }
          if (hasActionBit(524288)) {
            clearActionBit(524288);
            ActorBehavior.executeOpcode(this, 65536, 43, 536870912);
          } else {
            if (hasActionBit(8))
              clearActionBit(8);
            if (player == this) {
              if (shouldTurnLeft())
                ActorBehavior.executeOpcode(this, 65536, 1, 536870912);
              else
                ActorBehavior.executeOpcode(this, 131072, 105, 0);
            }
          }
        }
      } else if (state == 105) {
        if (tryDodge())
          return;
        if (flagQ || flagR || shouldTurnLeft()) {
          ActorBehavior.executeOpcode(this, 65536, 1, 0);
        } else if (debugA) {
          if (!Engine.isInitialized())
            Engine.initialize();
          Engine.startEffectLoop(13);
          if (Engine.sleepAfterEffect)
            try {
              Thread.sleep(200L);
            } catch (InterruptedException ignored) {
            }
          ActorBehavior.executeOpcode(this, 65536, 2, 0);
          resolveCollisions();
        }
      } else if (state == 106) {
        if (isAnimationDone()) {
          // Re-centers on the bounds. For example, edges 10 and 30 give tileX 20 and posX 5120.
          tileX = bounds[0] + bounds[2] >> 1;
          tileY = bounds[3];
          ActorBehavior.setPosition(this, tileX << 8, tileY << 8);
        }
      }
    } else if (mode == 196608) {
      if (state == 0) {
        if (tryDodge()) {
          posY += bounds[3] - bounds[1] << 8;
          return;
        }
        if (hasAnyFlag()) {
          posY += bounds[3] - bounds[1] << 8;
          ActorBehavior.executeOpcode(this, 131072, 102, 0);
          return;
        }
        if (shouldTurnLeft())
          ActorBehavior.executeOpcode(this, 196608, 1, 0);
        else if (shouldTurnRight())
          setActive(!isActive());
      } else if (state == 1) {
        if (tryDodge()) {
          posY += bounds[3] - bounds[1] << 8;
          return;
        }
        if (shouldTurnLeft())
          velX = isActive() ? -Layout.CLIMB_SPEED : Layout.CLIMB_SPEED;
        else
          ActorBehavior.executeOpcode(this, 196608, 0, 0);
      } else if (state == 26) {
        if (tryDodge()) {
          posY += bounds[3] - bounds[1] << 8;
          return;
        }
        if (tryRetreatCheck() && (focusTarget == null || !focusTarget.hasActionBit(2))) {
          posY += bounds[3] - bounds[1] << 8;
          ActorBehavior.executeOpcode(this, 65536, 0, 0);
          return;
        }
      } else if (state == 27 || state == 33) {
        if (tryDodge())
          return;
        if (flagQ || chaseUp)
          setActive(false);
        else if (flagR || chaseDown)
          setActive(true);
        if (state == 33) {
          if (collect || clickable)
            ActorBehavior.executeOpcode(this, 196608, 34, 0);
          else if (forward || downBlocked)
            ActorBehavior.executeOpcode(this, 196608, 35, 0);
        }
        if (state != 33) {
          velY += Layout.CLIMB_GRAVITY;
          if (velY > Layout.MAX_FALL_SPEED)
            velY = Layout.MAX_FALL_SPEED;
        }
      } else if (state == 32) {
        if (tryDodge())
          return;
      } else if ((state == 34 || state == 35) && !collect && !clickable && !forward && !downBlocked)
        ActorBehavior.executeOpcode(this, 196608, 33, 0);
    } else if (mode == 262144) {
      if (state == 20) {
        if (northDist != 4 && northDist != 2 && (flagS || flagT) && tryDodge())
          return;
        if (collect || clickable) {
          playAnimation(47, 0);
          if (northDist == 8)
            setSpeedY(-Layout.VERTICAL_SPEED);
          else if (northDist == 4 || northDist == 2) {
            ActorBehavior.executeOpcode(this, 262144, 36, 0);
            addActionBit(Integer.MIN_VALUE);
          }
        } else if (forward || downBlocked) {
          playAnimation(47, 0);
          if (moveMode >= 1 && angleOffset != 8)
            ActorBehavior.executeOpcode(this, 131072, 103, 0);
          else
            setSpeedY(Layout.VERTICAL_SPEED);
        } else {
          playAnimation(46, 0);
          stop();
        }
      }
    } else if (mode == 327680) {
      // Set when this unit starts animation 131 together with the player. It is held until it
      // overlaps the player while the player is in mode 65536 (or mode 131072, state 105) without
      // bit 8.
      if (hasActionBit(67108864)) {
        if (animation.animId == 131) {
          if (isAnimationDone())
            playAnimation(2, 0);
        } else {
          stop();
          if (animation.animId != 2)
            playAnimation(2, 0);
          if (intersects(bounds, player.bounds) && (player.mode == 65536 || player.mode == 131072 && player.state == 105) && !player.hasActionBit(8))
            clearActionBit(67108864);
        }
        return;
      }
      if (state == 200) {
        tickTimer();
        if (player.animation.animId == 52)
          playAnimation(52, 0);
        else if (player.animation.animId == 62 || player.animation.animId == 64)
          playAnimation(62, 0);
        else
          playAnimation(2, 0);
        if (Math.abs(posX - getForwardX()) > adjustByScale(Layout.STEP) && !isInPosition() && !TileCollision.isTargetBlocked(this) && !isBetweenTargets()) {
          ActorBehavior.setMode(this, 327680, 201);
          if (animation.animId == 62)
            playAnimation(64, 0);
          else
            playAnimation(5, 0);
        } else
          setActive(!player.isActive());
        if (player.hasActionBit(8388608))
          velY = Layout.BOOST_SPEED;
        if (hasActionBit(16777216)) {
          if (moveMode >= 0)
            clearActionBit(16777216);
          else if (!player.hasActionBit(128))
            velY = Layout.HOVER_SPEED;
        }
        if (player.hasActionBit(4)) {
          ActorBehavior.invokeAction(player, player, 0);
          if (flagP && animation.animId != 131) {
            ActorBehavior.releaseTarget(player);
            ActorBehavior.executeOpcode(player, 131072, 100, 0);
            player.addActionBit(8);
            setActive(player.isActive());
            ActorBehavior.setPosition(this, player.posX, player.posY);
            playAnimation(131, 2);
            addActionBit(67108864);
          }
        }
      } else {
        boolean reached;
        if (state == 201) {

          setActive(getForwardX() < posX);

          if (isInPosition() || TileCollision.isTargetBlocked(this) || isBetweenTargets())
            reached = true;
          else
            reached = steerAway(getForwardX(), posY, Layout.STEP, adjustByScale(Layout.STEP));

          if (reached) {
            stop();
            ActorBehavior.setMode(this, 327680, 200);
            if (animation.animId == 64)
              playAnimation(62, 0);
            else
              playAnimation(2, 0);
          }
          if (0 > Layout.BASE_OFFSET + 2560);

        } else if (state == 209) {
          if (steerAway(getHistoryX(), getHistoryY(), Layout.STEP, adjustByScale(Layout.STEP))) {
            ActorBehavior.setPosition(this, getHistoryX(), getHistoryY());
            if (animation.animId != 64 && animation.animId != 62)
              playAnimation(2, 0);
            else
              playAnimation(62, 0);
            // A negative index is tested as index + 100. For example, -94 gives 6 and switches,
            // while -96 gives 4 and does not.
            if (historyIndex < 0) {
              if (historyIndex + 100 > 5)
                ActorBehavior.setMode(this, 327680, 208);
            } else if (historyIndex > 5)
              ActorBehavior.setMode(this, 327680, 208);
          }
          if (canEnter()) {
            if (player.mode == 196608)
              playAnimation(62, 0);
            else
              playAnimation(2, 0);
          }
        } else if (state == 208) {
          if (canEnter()) {
            if (player.mode == 196608)
              playAnimation(62, 0);
            else
              playAnimation(2, 0);
          }
        } else if (state == 202) {
          playAnimation(12, 2);
          setActive(player.posX < posX);
          if (steerAway(player.posX, player.posY, Layout.FOLLOW_SPEED, adjustByScale(Layout.FOLLOW_SPEED)));
        } else if (state == 203) {
          animation.set(player.animation.animId, 1);
          if (player.animation.frame >= animation.frameCount())
            animation.setFrame(0);
          else
            animation.setFrame(player.animation.frame);
          posX = player.posX;
          posY = player.posY;
          setActive(player.isActive());
          if (player.mode == 131072);
        } else if (state == 204) {
          if (player.blocker != null) {
            // Target x is half this unit's width beyond the blocker's edge on the player's facing
            // side. For example, width 20 and blocker right edge 200 give (200 + 10) << 8 = 53760.
            int half = bounds[2] - bounds[0] >> 1;
            int targetX;
            if (player.isActive())
              targetX = player.blocker.bounds[2] + half << 8;
            else
              targetX = player.blocker.bounds[0] - half << 8;
            if (!atTileCenter)
              posY = player.blocker.posY;
            // Snaps to the target once within twice the scaled step, so it does not overshoot back
            // and forth.
            if (Math.abs(targetX - posX) < adjustByScale(Layout.STEP) << 1) {
              posX = targetX;
              stop();
              setActive(player.isActive());
              if (player.blocker.state == 1000)
                playAnimation(2, 2);
              else {
                posX = targetX;
                setActive(player.isActive());
                if (TileCollision.isSolidTile(moveMode) && isActive() || TileCollision.isSlopeTile(moveMode) && !isActive() || moveMode < 1)
                  playAnimation(5, 0);
                else
                  playAnimation(48, 0);
              }
            } else {
              steerAway(targetX, player.blocker.posY, Layout.STEP, adjustByScale(Layout.STEP));
              playAnimation(5, 0);
            }
          } else {
            stop();
            playAnimation(2, 0);
          }
        }
      }
    }

    // Applies only to units of the player's kind. moveMode 9 enters state 55 once and stamps the
    // shared lastActionTime.
    if (kind == player.kind) {
      if (moveMode == 9 && state != 55 && state != 54) {
        lastActionTime = System.currentTimeMillis();
        ActorBehavior.setMode(this, 65536, 55);
      } else if (northDist != 3
          && (!fastMode2 || TileCollision.getTileAt(bounds[0] / 18 - 1, bounds[1] / 18) != 3 && TileCollision.getTileAt(bounds[0] / 18 - 1, bounds[3] / 18) != 3)
          && (!flipped || TileCollision.getTileAt(bounds[2] / 18 + 1, bounds[1] / 18) != 3 && TileCollision.getTileAt(bounds[2] / 18 + 1, bounds[3] / 18) != 3)
          || hasActionBit(128) || hasActionBit(256)) {
        if (moveMode == 3)
          applyAction(5, 0, this);
      } else
        applyAction(1, 0, this);
    }
    // A blocker is kept while it is kind 27 in states 1022 to 1025, even without overlap.
    if (blocker != null && !intersects(bounds, blocker.bounds) && (tileY >= blocker.tileY || tileX < blocker.bounds[0] || tileX > blocker.bounds[2] || mode != 65536 && (mode != 131072 || state != 105)) && (blocker.kind != 27 || blocker.state < 1022 || blocker.state > 1025))
      blocker = null;
    // Independently of overlap, the blocker is dropped once tileX leaves its horizontal span.
    if (blocker != null && (tileX < blocker.bounds[0] || tileX > blocker.bounds[2]))
      blocker = null;
  }

}
