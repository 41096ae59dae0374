// A game unit: the per-kind behaviour update and the state fields it reads and writes.
final class Unit implements Layout {
  public static boolean fastMode;
  public static int frameCount;
  public static int stageIndex;
  public int flags;
  public int state;
  public int health;
  public int maxHealth;
  public int score;
  private static int cooldown = 99999;
  private static boolean chaseDown;
  private static boolean hintShown;
  private static boolean debugDraw;
  public int facing2;
  public static long lastTick;
  private static boolean bossDefeated;
  private boolean frozen = false;
  public static boolean soundOn;
  static int baseX;
  static int baseX2;
  static Unit activeUnit;
  static Unit playerActor;
  static Unit currentSprite;
  private static boolean introDone;
  static int scrollX;
  static int scrollY;
  static int levelIndex;
  public static boolean atTileCenter;
  static boolean flipped;
  static boolean scrolling;
  public static byte[] saveData;
  public static Effects effects;
  Unit nextInList;
  private Unit prevInList;
  static Unit actorListHead;
  private Unit nextPlatform;
  private Unit prevPlatform;
  private static Unit platformListHead;
  int kind;
  int posX;
  int posY;
  int prevWorldX;
  int prevWorldY;
  int tileX;
  int tileY;
  int velX;
  int velY;
  int animCode;
  short[] attributes;
  int[] counters;
  int groupId;
  long delayMs;
  private int idleTicks;
  Animation animation;
  int actionBits;
  int distToPlayer;
  static Unit player;
  public static int credits;
  public static int alertLevel;
  public static int armed;
  public static int totalCoins;
  public Unit target;
  public Unit blocker;
  private static Unit activeRope;
  private static boolean ropeGrabbed;
  public static Unit escort;
  private static int[] spawnTable;
  public int[] bounds;
  public int[] hitBox;
  public int[] attackBounds;
  public int activeState = 1;
  public static short cycle;
  public static short[] collectedIds;

  private int updateBehavior() {
    // Units with flag 32768 skip the whole update.
    if (hasFlag(32768)) {
      return -99;
    }
    // Kinds 1 and 2 take the enemy update at the end. Every path returns -99.
    if (kind != 1 && kind != 2) {
      if (kind == 6) {
        updateWalker();
      }
      else if (kind == 8) {
        if (state == 1004 || state == 1009) {
          if (player.state == 48 && player.target != null) {
            // While the player (state 48) carries a target, that target's touch moves this unit
            // from 1009 to 1010, or from 1004 to 1007.
            if (intersects(bounds, player.target.bounds)) {
              Game.playSound(19);
              ActorBehavior.executeOpcode(this, 0, state == 1009 ? 1010 : 1007, 0);
            }
          }
          else if (bounds[1] < player.bounds[3]) {
            tryAttack(player);
          }
          // The player is pushed only when its vertical distance is within three quarters of this
          // unit's height, taken in whole quarters. A height of 40 allows 30.
          if (!player.hasActionBit(128) && Math.abs(player.tileY - tileY) <= ((bounds[3] - bounds[1]) >> 2) * 3) {
            pushSprite(player);
          }
          resolveCollision(player);
        }
      }
      else if (kind == 3) {
        if (attributes[8] != 0) {
          if (attributes[8] == 1) {
            Unit other = getById(attributes[11], false);
            boolean ride = false;
            if (other != null && other.isTypeOne()) {
              ride = true;
            }
            if (other == null) {
              other = player;
            }
            if (intersects(bounds, other.bounds)) {
              if (ride && other == player) {
                // Bit 1073741824 marks the player as riding. It is set only when the linked unit
                // passed isTypeOne, and it is cleared when the overlap ends.
                other.addActionBit(1073741824);
              }
              // Flag 128 is an inside latch: it is set on the first overlapping frame and cleared
              // on the first frame without overlap. This makes enter and leave actions run once.
              if (!hasFlag(128)) {
                addFlag(128);
              }
              // attributes[12] is a side mask: 1 left, 4 right, 2 top, 8 bottom. The other unit is
              // pushed back only when it crossed that edge during this frame (previous position
              // outside, current inside). A unit that starts inside is never shoved.
              if ((attributes[12] & 1) != 0 && Game.toPixel(other.posX) < bounds[0] && Game.toPixel(other.prevWorldX) >= bounds[0]) {
                other.posX = (bounds[0] << 8);
              }
              if ((attributes[12] & 4) != 0 && Game.toPixel(other.posX) > bounds[2] && Game.toPixel(other.prevWorldX) <= bounds[2]) {
                other.posX = (bounds[2] << 8);
              }
              if ((attributes[12] & 2) != 0) {
                int[] hb = isSpecialMode() ? other.hitBox : other.bounds;
                // The other unit's top edge is its position minus its box height (hb[1] - hb[3] is
                // negative). It is clamped so that the top edge rests on bounds[1].
                if (Game.toPixel(other.posY) + hb[1] - hb[3] < bounds[1] && Game.toPixel(other.prevWorldY) + hb[1] - hb[3] >= bounds[1]) {
                  other.posY = ((bounds[1] - (hb[1] - hb[3])) << 8);
                }
              }
              if ((attributes[12] & 8) != 0 && Game.toPixel(other.posY) > bounds[3] && Game.toPixel(other.prevWorldY) <= bounds[3]) {
                other.posY = (bounds[3] << 8);
              }
            }
            else if (hasFlag(128)) {
              clearFlag(128);
              if (other.hasActionBit(1073741824)) {
                other.clearActionBit(1073741824);
              }
            }
          }
          else if (attributes[8] == 2 || attributes[8] == 3) {
            if (intersects(bounds, currentSprite.bounds)) {
              if (!hasFlag(128)) {
                activeUnit = this;
                addFlag(128);
                if (player.hasActionBit(16384)) {
                  addFlag(16777216);
                }
              }
            }
            else if (hasFlag(128)) {
              if (activeUnit == this) {
                activeUnit = playerActor;
              }
              clearFlag(128);
            }
          }
        }
        // An id of -1 means no link. The unit destroys itself once every linked id it has can no
        // longer be found, and hands activeUnit back to playerActor first.
        if ((attributes[8] == 3 || attributes[8] == 1) && (attributes[13] != -1 || attributes[14] != -1)) {
          boolean c1 = true;
          boolean c2 = true;
          if (attributes[13] != -1) {
            c1 = false;
            if (getById(attributes[13], false) == null) c1 = true;
          }
          if (attributes[14] != -1) {
            c2 = false;
            if (getById(attributes[14], false) == null) c2 = true;
          }
          if (c1 && c2) {
            activeUnit = playerActor;
            destroy(true);
          }
        }
      }
      else if (kind == 4) {
        boolean fire = false;
        short mode = attributes[8];
        short action = attributes[9];
        if (mode == 0) {
          if (action == 5) {
            fire = intersects(bounds, player.bounds);
          }
          else {
            Unit other;
            // With no unit for attributes[11], this trigger does nothing this frame rather than
            // fire.
            if ((other = getById(attributes[11], false)) == null) {
              return -99;
            }
            fire = intersects(bounds, other.bounds);
          }
          if (!isSpecialMode() && fire && action == 5) {
            player.addActionBit(2);
          }
        }
        else if (mode == 1) {
          if (getById(attributes[11], false) == null) {
            fire = true;
          }
        }
        else if (mode == 3) {
          // fire is assigned only when the player holds bit 16. That bit is set when a kind 10
          // pickup reaches its HUD target, and a successful overlap consumes it.
          if (player.hasActionBit(16) && (fire = intersects(bounds, player.bounds))) {
            player.clearActionBit(16);
          }
        }
        else if (mode == 2) {
          // Modes 2 and 4 never set fire. They only mirror overlap into player bits, so these
          // triggers are never destroyed here.
          if (intersects(player.bounds, bounds)) {
            player.addActionBit(64);
          }
          else {
            player.clearActionBit(64);
          }
        }
        else if (mode == 4) {
          if (intersects(player.bounds, bounds)) {
            if (!hasFlag(128)) {
              addFlag(128);
              player.addActionBit(4);
            }
          }
          else if (hasFlag(128)) {
            clearFlag(128);
            player.clearActionBit(4);
            ActorBehavior.releasePlayer(player);
          }
        }
        if (fire) {
          // Every firing trigger is destroyed below, so each one acts once. break handled skips
          // the rest of action 1 when its first linked unit is missing, but the destroy still
          // runs.
          handled: {
            if (action == 0) {
              short itemId = attributes[13];
              int slot = Game.indexOfItem(itemId);
              if (slot >= 0) {
                // A negative item state means the item has not started. Otherwise flag 2 is added
                // to the running item instead of starting it twice.
                if (Game.itemStates[slot] < 0) {
                  Game.startItem(slot);
                }
                else {
                  Game.itemFlags[slot] |= 2;
                }
              }
              else {
                Game.addItem(itemId);
              }
            }
            else if (action == 7) {
              if (credits > 0) {
                player.applyAction(4, 0, this);
                player.setActive(hasFlag(1));
              }
            }
            else if (action == 5) {
              player.target = getById(attributes[13], false);
              Game.hudMode = 3;
            }
            else if (action == 1) {
              if (attributes[13] != -1) {
                Unit other = getById(attributes[13], false);
                if (other != null) {
                  other.wake();
                }
                if (other == null) {
                  break handled;
                }
                other.activeState = 2;
                if (other.kind == 39) {
                  // A kind 39 unit keeps its X but is moved to the player's Y before its opcode
                  // runs. Its delay is reloaded from attributes[7].
                  ActorBehavior.setPosition(other, other.posX, player.posY);
                  other.delayMs = other.attributes[7];
                  if (other.attributes[8] == 2) {
                    ActorBehavior.executeOpcode(other, 0, 1005, 0);
                  }
                  else {
                    ActorBehavior.executeOpcode(other, 0, 1002, 0);
                  }
                }
              }
              if (attributes[14] != -1) {
                Unit other = getById(attributes[14], false);
                if (other != null) {
                  other.wake();
                }
                if (other != null) {
                  other.activeState = 2;
                }
              }
            }
            else if (action == 2) {
              Unit other;
              if (attributes[13] != -1 && (other = getById(attributes[13], false)) != null) {
                if (other.kind == 39) {
                  other.addActionBit(1);
                }
                else {
                  other.disable();
                }
              }
              Unit second;
              if (attributes[14] != -1 && (second = getById(attributes[14], false)) != null) {
                second.disable();
              }
            }
          }
          destroy(true);
        }
      }
      else if (kind == 15) {
        if (hasFlag(16384)) {
          if (animation.id != 6 && animation.id != 25) {
            if (state == 1000) {
              if (hasFlag(32)) {
                if (target.state == 1004 && !player.hasActionBit(65536)) {
                  posX = target.posX;
                  // The follower sits 15 pixels above the target's top while the target is in
                  // 1004. Flag 32 marks it as detached until the target returns to 1004.
                  posY = ((target.bounds[1] - 15) << 8);
                  clearFlag(32);
                }
              }
              else if (target.state != 1004 || player.hasActionBit(65536)) {
                addFlag(32);
              }
            }
            else if (hasActionBit(1)) {
              if (target.facing2 == 3) {
                // + binds before <<, so the whole sum is shifted into fixed point. The horizontal
                // offset side depends on whether the target's facing2 is 3.
                ActorBehavior.setPosition(this, target.posX - 7500, target.bounds[1] + distToPlayer + 40 << 8);
              }
              else {
                ActorBehavior.setPosition(this, target.posX + 7000, target.bounds[1] + distToPlayer + 40 << 8);
              }
            }
          }
          else {
            posX = player.posX;
            posY = (player.bounds[1] << 8);
            if (animation.id == 25) {
              posY = player.posY;
            }
            // On timeout the static escort reference is cleared along with the unit.
            if (tickTimeout()) {
              destroy(true);
              escort = null;
            }
          }
        }
        else if (attributes[7] == 0) {
          if (intersects(bounds, player.bounds)) {
            clearFlag(32);
          }
          else {
            addFlag(32);
          }
          if (attributes[12] != -1 && getById(attributes[12], false) == null) {
            destroy(true);
          }
        }
        else if (attributes[7] == 1 && intersects(bounds, player.bounds)) {
          destroy(true);
        }
      }
      else if (kind == 16) {
        if (state == 1000) {
          // + binds before >> and <<, so this is the player's vertical centre in fixed point:
          // bounds 100 and 140 give 120 << 8 = 30720. 11520 is 45 pixels at 256 per pixel.
          if (approxDistance(posX - player.posX, posY - (player.bounds[1] + player.bounds[3] >> 1 << 8)) < 11520) {
            ActorBehavior.executeOpcode(this, 0, 1004, 0);
          }
        }
        else if (state == 1004) {
          if (Game.stopped) {
            destroy(false);
          }
          else {
            int dx = player.posX - posX;
            int dy = (player.bounds[1] + player.bounds[3] >> 1 << 8) - posY;
            int dist = approxDistance(dx, dy);
            // Direction to the player, normalised by the approximate distance and scaled to
            // coinSpeed, so the homing speed does not depend on how far away the coin is.
            velX = Game.divFixed(Game.mulFixed(Layout.coinSpeed, dx), dist);
            velY = Game.divFixed(Game.mulFixed(Layout.coinSpeed, dy), dist);
            if (intersects(bounds, player.bounds)) {
              ActorBehavior.executeOpcode(this, 0, 1001, 0);
            }
          }
        }
        else if (state == 1001) {
          armed++;
          totalCoins++;
          // Every 100 coins armed wraps to 0 and raises alertLevel, which stops at 99.
          if (armed >= 100) {
            armed = 0;
            if (++alertLevel > 99) {
              alertLevel = 99;
            }
          }
          destroy(true);
        }
        else if (state == 1003) {
          int dx2 = player.posX - posX;
          int dy2 = (player.bounds[1] + player.bounds[3] >> 1 << 8) - posY;
          int dist2 = approxDistance(dx2, dy2);
          velX = Game.divFixed(Game.mulFixed(Layout.coinSpeed, dx2), dist2);
          velY = Game.divFixed(Game.mulFixed(Layout.coinSpeed, dy2), dist2);
          if (dist2 < Game.mulFixed(Layout.coinSpeed, Game.shotRange)) {
            stop();
            ActorBehavior.executeOpcode(this, 0, 1001, 0);
            // Records this coin's group at slot cycle and advances cycle.
            collectedIds[cycle++] = (short) groupId;
          }
          else {
            velX = Game.divFixed(Game.mulFixed(Layout.coinSpeed, dx2), dist2);
            velY = Game.divFixed(Game.mulFixed(Layout.coinSpeed, dy2), dist2);
          }
        }
        else if (state == 1002) {
          velY += Layout.gravity;
          if (velY > Layout.maxFallSpeed) {
            velY = Layout.maxFallSpeed;
          }
          if (velY >= 0) {
            if (posY > counters[2]) {
              // The coin lands when it drops below counters[2]. A fall faster than three gravity
              // steps bounces back at half vertical and half horizontal speed and counts a bounce
              // in counters[1]. A slower one settles on the floor.
              if (velY > Layout.gravity * 3) {
                velY = -velY / 2;
                velX /= 2;
                counters[1]++;
              }
              else {
                velY = 0;
                velX = 0;
                posY = counters[2];
                ActorBehavior.executeOpcode(this, 0, 1000, 0);
                if (isSpecialMode()) {
                  addFlag(4);
                }
              }
            }
            // Homing toward the player starts only after at least two bounces and within 45
            // pixels.
            if (counters[1] >= 2 && approxDistance(posX - player.posX, posY - (player.bounds[1] + player.bounds[3] >> 1 << 8)) < 11520) {
              ActorBehavior.executeOpcode(this, 0, 1004, 0);
            }
          }
        }
      }
      else if (kind == 18) {
        // Action bit 4 parks the spawner. It is set below when a limited run finishes on a spawner
        // that has bit 2.
        if (!hasActionBit(4)) {
          if (state == 0) {
            // In state 0, delayMs counts down as an initial delay. Once it goes negative it is
            // reloaded from attributes[12] and the spawner starts.
            delayMs -= (long) Game.frameTicks;
            if (delayMs < 0L) {
              delayMs = attributes[12];
              state = 1;
            }
          }
          else if (state == 1) {
            // A spawned unit with flag 8192 no longer counts as the live target, which frees the
            // spawner for the next spawn.
            if (target != null && target.hasFlag(8192)) {
              target = null;
            }
            // Flag 16777216 means the limit in attributes[13] was reached (-1 means no limit).
            // Once the last tracked spawn is gone, the spawner either resets its count and parks
            // (bit 2) or destroys itself.
            if (hasFlag(16777216) && target == null) {
              if (hasActionBit(2)) {
                addActionBit(4);
                clearFlag(16777216);
                counters[0] = 0;
              }
              else {
                destroy(true);
              }
            }
            else {
              boolean show = false;
              // Mode 0 spawns on the timer whether or not a spawn is alive. Mode 2 runs the timer
              // only while no target is alive and resets it otherwise. Any other mode spawns at
              // once whenever no target is alive.
              if (attributes[11] == 0) {
                delayMs += (long) Game.frameTicks;
                if (delayMs > attributes[12]) {
                  show = true;
                  delayMs = 0L;
                  counters[0]++;
                  if (counters[0] >= attributes[13] && attributes[13] != -1) {
                    addFlag(16777216);
                  }
                }
              }
              else if (attributes[11] == 2) {
                if (target == null) {
                  delayMs += (long) Game.frameTicks;
                  if (delayMs > attributes[12]) {
                    show = true;
                    delayMs = 0L;
                    counters[0]++;
                    if (counters[0] >= attributes[13] && attributes[13] != -1) {
                      addFlag(16777216);
                    }
                  }
                }
                else {
                  delayMs = 0L;
                }
              }
              else if (target == null) {
                show = true;
                counters[0]++;
                if (counters[0] >= attributes[13] && attributes[13] != -1) {
                  addFlag(16777216);
                }
              }
              if (show) {
                if (attributes[10] == 1) {
                  // Spawns the random count at the right edge of the view, stacked 15 pixels apart
                  // from the player's top. If the count is zero, nothing is spawned.
                  int count = Game.randomRange(0, 5);
                  int rx = baseX + Layout.width;
                  int ry = player.bounds[1];
                  for (int i = 0; i < count; i++) {
                    Unit spawned = spawn(21, 74, rx, ry + i * 15, 0, 10);
                    spawned.setActive(true);
                    ActorBehavior.executeOpcode(spawned, 0, 1000, 0);
                  }
                }
                else if (attributes[10] == 6) {
                  Unit spawned = spawn(50, 114, tileX, tileY, 0, 17);
                  spawned.playAnimation(114, 0);
                  spawned.addFlag(256);
                  ActorBehavior.setScript(spawned, Table.offsets[38], 1);
                  target = spawned;
                }
                else if (attributes[10] == 0) {
                  Unit spawned = spawn(6, 0, tileX, tileY, 0, 17);
                  // The walker patrols 100 pixels either side of the spawn point and starts facing
                  // by whether it spawned right of the player.
                  spawned.attributes[7] = (short) (tileX - 100);
                  spawned.attributes[8] = (short) (tileX + 100);
                  spawned.attributes[9] = 2000;
                  spawned.attributes[10] = 2000;
                  spawned.setActive(spawned.posX > player.posX);
                  spawned.addActionBit(512);
                  spawned.counters[2] = Layout.width;
                  target = spawned;
                  spawned.attributes[11] = attributes[21];
                }
                else if (attributes[10] == 2) {
                  Unit spawned = spawn(29, 0, tileX, tileY, 0, 9);
                  ActorBehavior.setScript(spawned, getRow(21), 0);
                  spawned.setSpeedX(attributes[14] << 8);
                  spawned.setSpeedY(attributes[15] << 8);
                  spawned.addFlag(256);
                }
                else if (attributes[10] == 3) {
                  Unit spawned = spawn(41, 45, tileX, tileY, 0, 13);
                  spawned.animCode = 101;
                  spawned.facing2 = hasActionBit(1) ? 4 : 0;
                  spawned.addFlag(256);
                  spawned.attributes[7] = attributes[14];
                  spawned.attributes[8] = attributes[15];
                  spawned.attributes[10] = 7;
                  spawned.playAnimation(45, 0);
                  ActorBehavior.setScript(spawned, getRow(31), 1);
                  if (!hasActionBit(2)) {
                    target = spawned;
                  }
                }
                else if (attributes[10] == 4) {
                  Unit spawned = spawn(27, attributes[17], tileX, tileY, 0, 17);
                  spawned.addFlag(256);
                  spawned.addActionBit(4096);
                  ActorBehavior.setScript(spawned, getRow(19), 1);
                  spawned.attributes[10] = attributes[20];
                }
                else if (attributes[10] == 5) {
                  Unit spawned = spawn(41, 65, tileX, tileY, 0, 17);
                  spawned.playAnimation(65, 0);
                  spawned.addFlag(256);
                  spawned.addActionBit(4096);
                  ActorBehavior.setScript(spawned, getRow(31), 1);
                  spawned.attributes[13] = attributes[20];
                  spawned.playAnimation(attributes[17], 0);
                  spawned.attributes[10] = 9;
                }
              }
            }
          }
          else {
            clearFlag(128);
          }
        }
      }
      else if (kind == 21) {
        if (state == 1000 || state == 1001) {
          if (intersects(attackBounds, player.bounds)) {
            if (!player.hasActionBit(128) && !player.hasActionBit(256)) {
              player.applyAction(1, 0, this);
            }
            ActorBehavior.executeFlagged(this, -1, 0);
          }
          else if (player.target != null && intersects(attackBounds, player.target.bounds)) {
            ActorBehavior.executeFlagged(this, -1, 0);
          }
          else {
            if (isSpecialMode() && flags == 393216) {
              // Tiles are 18 pixels wide, so tileX 40 falls in tile column 2.
              if (TileCollision.getTileAt(tileX / 18, tileY / 18) == 2) {
                ActorBehavior.executeFlagged(this, -1, 0);
              }
            }
            else if (TileCollision.getTileAt(tileX / 18, tileY / 18) >= 1 && TileCollision.getTileAt(tileX / 18, tileY / 18) != 8
                && TileCollision.getTileAt(tileX / 18, tileY / 18) != 4 || tileX > baseX + Layout.width - 5 || tileX < baseX) {
              ActorBehavior.executeFlagged(this, -1, 0);
            }
            if (state == 1001 && attributes[9] == 1) {
              setSpeedY(velY + Layout.projectileGravity);
            }
          }
        }
      }
      else if (kind == 23) {
        if (animation.isFinished()) {
          remove();
        }
      }
      else if (kind == 10) {
        if (state == 1000) {
          if (intersects(bounds, player.bounds)) {
            if (animation.id == 11) {
              ActorBehavior.executeOpcode(this, 0, 1004, 0);
            }
            else if (animation.id == 10) {
              ActorBehavior.executeOpcode(this, 0, 1003, 0);
            }
            else if (animation.id == 1) {
              ActorBehavior.executeOpcode(this, 0, 1002, 0);
            }
            else {
              ActorBehavior.executeOpcode(this, 0, 1001, 0);
            }
          }
        }
        else {
          if (state == 1002) {
            // Flies toward the HUD target. Once within one scaled step of it, the player gets bit
            // 16 and the unit is removed.
            int dx4 = (baseX + Layout.hudTargetX << 8) - posX;
            int dy4 = (baseX2 + 75 << 8) - posY;
            int dist4;
            if ((dist4 = approxDistance(dx4, dy4)) >= adjustByScale(Layout.hudFlySpeed)) {
              velX = Game.divFixed(Game.mulFixed(Layout.hudFlySpeed, dx4), dist4);
              velY = Game.divFixed(Game.mulFixed(Layout.hudFlySpeed, dy4), dist4);
              return -99;
            }
            player.addActionBit(16);
          }
          else {
            if (state == 1007) {
              if (Game.fastForward) {
                cooldown = -1700;
              }
              return -99;
            }
            if (state != 1001 && state != 1008) {
              return -99;
            }
            if (counters[3] != 5) {
              setSpeedY(Layout.riseSpeed);
            }
            setSpeedY(Layout.riseSpeed);
            idleTicks++;
            // With counters[3] == 5, each timeout spawns a homing coin, at most 10 in total, with
            // a 50 ms gap.
            if (counters[3] == 5 && tickTimeout() && counters[2] < 10) {
              delayMs = 50L;
              ActorBehavior.executeOpcode(spawn(16, spawnTable[4], tileX, bounds[1], 0, 0), 0, 1003, 0);
              counters[2]++;
            }
            // Removal waits until more than 10 frames have passed. A counters[3] == 5 pickup also
            // waits until all 10 coins are out.
            if (idleTicks <= 10) {
              return -99;
            }
            // State 1008 returns the unit to its spawn point in attributes[2] and attributes[3]
            // and goes to 1009 instead of being removed.
            if (state == 1008) {
              posX = (attributes[2] << 8);
              posY = (attributes[3] << 8);
              ActorBehavior.executeOpcode(this, 0, 1009, 0);
              return -99;
            }
            if (counters[3] == 5 && counters[2] < 10) {
              return -99;
            }
          }
          remove();
        }
      }
      else if (kind == 26) {
        if (isSpecialMode()) {
          flags = 393216;
          TileCollision.applyGravity(this);
          // In special mode, states 1000, 1001, 1003, 1007, 1008 and 1032 walk. 1031 falls, and
          // 1005 waits for its timeout to switch to 1032.
          if (state != 1000 && state != 1001 && state != 1003 && state != 1007 && state != 1008 && state != 1032) {
            if (state == 1031) {
              updateFalling();
            }
            else if (state == 1005 && tickTimeout()) {
              ActorBehavior.executeOpcode(this, 0, 1032, 0);
            }
          }
          else {
            updateWalker();
          }
          if (state == 1000 || state == 1001 || state == 1005) {
            tryAttack(player);
          }
          if (state != 1007 && state != 1008) {
            pushSprite(player);
          }
          if (state == 1002 || state == 1006) {
            moveHorizontal(Layout.walkSpeed, facing2);
            updateFalling();
          }
        }
        else if (state == 1011 || state == 1008) {
          int[] bx = new int[4];
          // Extends the player's box down by half of this frame's fall in pixels, so a fast fall
          // still lands on the top instead of passing through between frames.
          int dy5 = Game.toPixel(adjustByScale(player.velY)) >> 1;
          bx[0] = player.bounds[0];
          bx[1] = player.bounds[1] + dy5;
          bx[2] = player.bounds[2];
          bx[3] = player.bounds[3] + dy5;
          // A stomp counts only while the player is falling (velY > 0) with its centre X strictly
          // between the left and right edges.
          if (intersects(bounds, bx) && player.velY > 0 && player.tileX > bounds[0] && player.tileX < bounds[2]) {
            ActorBehavior.executeFlagged(this, -1, 0);
            // + binds before >>, so this is the horizontal centre (bounds[0] + bounds[2]) / 2. The
            // player is snapped to it, one pixel below the top edge.
            player.tileX = bounds[0] + bounds[2] >> 1;
            player.tileY = bounds[1] + 1;
            ActorBehavior.setPosition(player, player.tileX << 8, player.tileY << 8);
            ActorBehavior.executeOpcode(player, 131072, 109, 0);
            Game.playSound(11);
          }
        }
      }
      else if (kind == 0) {
        if (attributes[13] == 1) {
          int[] area = new int[4];
          // The watched area is offset from this unit's position by attributes[9] and
          // attributes[10] and sized by attributes[11] and attributes[12].
          area[0] = attributes[9] + tileX;
          area[1] = attributes[10] + tileY;
          area[2] = area[0] + attributes[11];
          area[3] = area[1] + attributes[12];
          if (intersects(area, player.bounds)) {
            if (!hasFlag(128)) {
              addFlag(128);
              playAnimation(attributes[14], 2);
            }
          }
          else {
            clearFlag(128);
          }
          if (isAnimationDone() && animation.id == attributes[14]) {
            playAnimation(attributes[6], 0);
          }
        }
        else if (attributes[13] == 2) {
          tryCapture(player);
          // Only the first overlapping kind 6 unit with flag 4096 is switched to 1027 per frame.
          // Units already in 1027 are skipped so the opcode does not restart.
          for (Unit other = actorListHead; other != null; other = other.nextInList) {
            if (other.hasFlag(4096) && other.kind == 6 && other.state != 1027 && intersects(other.bounds, bounds)) {
              ActorBehavior.executeOpcode(other, 0, 1027, 0);
              return -99;
            }
          }
          return -99;
        }
      }
      else if (kind == 27) {
        // Every case but 1001, 1004 and 1006 returns here. Only those three reach the shared
        // timeout check after the switch.
        switch (state) {
        case 1000:
        case 1003:
          if ((actionBits & 2) == 0) {
            ObjectInteraction.tryEnterVehicle(this, 1);
            return -99;
          }
          if (tickTimeout()) {
            delayMs = 1000L;
            ActorBehavior.executeFlagged(this, -1, 0);
          }
          return -99;
        case 1001:
        case 1004:
          ObjectInteraction.tryEnterVehicle(this, 0);
          break;
        case 1002:
          if (isAnimationDone()) {
            if (player.blocker == this) {
              player.blocker = null;
            }
            remove();
          }
          return -99;
        case 1006:
          break;
        case 1016:
        case 1017:
        case 1018:
        case 1019:
        case 1021:
          if (attributes[11] >= 0) {
            updateTimedAction();
          }
          updateBounds();
          // tickTimeout is only evaluated when tryEnterVehicle returns true. attributes[11] == -1
          // marks a timed action that has not started; setting it to 0 lets updateTimedAction run
          // from the next frame.
          if (ObjectInteraction.tryEnterVehicle(this, 0) && tickTimeout() && attributes[11] == -1) {
            attributes[11] = 0;
          }
          if (hasActionBit(4096) && attributes[10] <= 0) {
            ActorBehavior.executeOpcode(this, 0, 1028, 0);
          }
          if (state == 1021 && player.blocker != this && player.tileY > bounds[1]) {
            pushSprite(player);
          }
          return -99;
        case 1020: {
          if (attributes[11] == 0) {
            ActorBehavior.executeOpcode(this, 0, 1021, 0);
          }
          else if (ObjectInteraction.tryEnterVehicle(this, 0) && attributes[11] == -1) {
            attributes[11] = 0;
            ActorBehavior.executeOpcode(this, 0, 1021, 0);
          }
          Unit linked = getById(attributes[17], false);
          if (linked != null && linked.state == 1005) {
            attributes[11] = 0;
          }
          return -99;
        }
        case 1022:
        case 1026:
          ObjectInteraction.tryEnterVehicle(this, 0);
          if (tickTimeout()) {
            ActorBehavior.executeFlagged(this, -1, 0);
          }
          // falls through to the blocker release below
        case 1023:
        case 1024:
        case 1025:
          // The blocker reference is dropped only once the player no longer overlaps. The player
          // must also have moved below this unit's position, left its horizontal span, or have
          // flags other than 65536.
          if (player.blocker != null && player.blocker == this && !intersects(player.bounds, bounds)
              && (player.tileY >= tileY || player.tileX < bounds[0] || player.tileX > bounds[2] || player.flags != 65536)) {
            player.blocker = null;
          }
          return -99;
        case 1027: {
          // counters[9] holds the swing angle in degrees and is scaled to lookup-table units by
          // angleUnits / 360. The lookup values carry 8 fraction bits, hence the >> 8 after
          // multiplying by the radius in attributes[15]. The pivot is (counters[6], counters[7]).
          int cosV = Game.cosLookup(counters[9] * Game.angleUnits / 360);
          int angle = counters[9] * Game.angleUnits / 360;
          int sinV = Game.cosLookup(Game.baseAngle - angle);
          tileX = counters[6] + (attributes[15] * cosV >> 8);
          tileY = counters[7] - (attributes[15] * sinV >> 8);
          // The speed is set to 16 times this frame's displacement only for the tryEnterVehicle
          // call below, so a rider can take on the platform's motion. It is zeroed again before
          // returning, so the platform never moves by velocity.
          setSpeedX(16 * ((tileX << 8) - posX));
          setSpeedY(16 * ((tileY << 8) - posY));
          posX = (tileX << 8);
          posY = (tileY << 8);
          if (tickTimeout()) {
            if (counters[8] == 0) {
              counters[9] -= 5;
              // The angle swings around -90 by attributes[14] degrees, 5 degrees per tick every 30
              // ms. With attributes[14] = 30 it falls to below -120, is clamped to -120 and turns
              // back. It then rises until above -60, is clamped to -60 and turns again.
              if (Math.abs(counters[9] + 90) > attributes[14]) {
                counters[9] = -attributes[14] - 90;
                counters[8] = 1;
              }
            }
            else if (counters[8] == 1) {
              counters[9] += 5;
              if (90 - Math.abs(counters[9]) > attributes[14]) {
                counters[9] = attributes[14] - 90;
                counters[8] = 0;
              }
            }
            delayMs = 30L;
          }
          ObjectInteraction.tryEnterVehicle(this, 0);
          setSpeedX(0);
          setSpeedY(0);
          return -99;
        }
        case 1028:
          if (isAnimationDone() && player.blocker == this) {
            player.blocker = null;
          }
          return -99;
        case 1029:
          ObjectInteraction.tryEnterVehicle(this, 0);
          return -99;
        case 1030: {
          Unit linked = getById(attributes[17], false);
          if (linked != null && linked.state == 1005) {
            ActorBehavior.executeOpcode(this, 0, 1031, 0);
          }
          return -99;
        }
        case 1031:
        case 1032:
        case 1033:
          ObjectInteraction.tryEnterVehicle(this, 0);
          return -99;
        default:
          return -99;
        }
        if (tickTimeout()) {
          ActorBehavior.executeFlagged(this, -1, 0);
        }
      }
      else if (kind == 30) {
        if (attributes[7] != 2 && attributes[7] != 3) {
          updateRail();
        }
        else if (attributes[6] != -1) {
          if (target == null) {
            target = getById(attributes[6], false);
          }
          if (target != null) {
            // the rope runs from this unit to its target
            int[] line = new int[4];
            line[0] = tileX;
            line[1] = tileY;
            line[2] = target.tileX;
            line[3] = target.tileY;
            // The rope is a segment from this unit to its target. It is grabbed only when the tile
            // just under the player's feet has a value of 1 or less.
            if (!isLocked() && touchesLine(line, player.bounds) && TileCollision.getTileAt(player.tileX / 18, (player.bounds[3] + 1) / 18) <= 1) {
              if (player.flags == 131072 && (player.isFacing(this) && player.velX != 0 || player.velX == 0) && player.bounds[1] > line[1]) {
                player.stop();
                player.posX = posX;
                if (attributes[7] == 2) {
                  ActorBehavior.executeOpcode(player, 196608, 27, 0);
                }
                else {
                  ActorBehavior.executeOpcode(player, 196608, 32, 0);
                }
                activeRope = this;
              }
              else if (player.state == 34) {
                if (player.bounds[1] <= line[1]) {
                  player.stop();
                  // Climbing off the top puts the player's feet one body height below the rope's
                  // upper end.
                  player.tileY = tileY + (player.bounds[3] - player.bounds[1]);
                  player.posY = player.tileY << 8;
                  ActorBehavior.executeOpcode(player, 196608, 36, 0);
                }
              }
              else if (player.bounds[1] < line[1] && canGrab() && player.flags == 65536) {
                ActorBehavior.executeOpcode(player, 196608, 37, 0);
                // Places the player one pixel beside the rope on the side it came from and faces
                // it toward the rope.
                if (player.tileX > tileX) {
                  player.tileX = tileX + 1;
                }
                else {
                  player.tileX = tileX - 1;
                }
                activeRope = this;
                player.posX = player.tileX << 8;
                player.setActive(player.tileX > tileX);
              }
            }
            else if (activeRope == this) {
              ActorBehavior.executeOpcode(player, 131072, 103, 0);
              activeRope = null;
              if (attributes[7] == 2) {
                disable();
              }
            }
          }
        }
      }
      else if (kind == 29) {
        updateSwing();
      }
      else if (kind == 31) {
        // This unit updates only when flag 4 matches the current mode.
        if (hasFlag(4) == isSpecialMode()) {
          if (state == 1001) {
            if (!player.hasActionBit(128) && player.tileY >= bounds[1] + bounds[3] >> 1) {
              pushSprite(player);
            }
            resolveCollision(player);
            tryCapture(player);
            if (!player.hasActionBit(128) || !tryAttack(player)) {
              for (Unit platform = platformListHead; platform != null; platform = platform.nextPlatform) {}
            }
          }
          else if (state == 1002 && isAnimationDone()) {
            destroy(true);
          }
        }
      }
      else if (kind == 24) {
        if (state == 1000) {
          pushSprite(player);
        }
      }
      else if (kind == 35) {
        updateCrusher();
      }
      else if (kind == 39) {
        updateGate();
      }
      else if (kind == 40) {
        if (state != 1003) {
          TileCollision.snapToGround(this);
        }
        if (state == 1003) {
          if (intersects(bounds, player.bounds)) {
            ActorBehavior.executeOpcode(this, 0, 1002, 0);
          }
        }
        else if (state == 1000 && touches(this, player)) {
          ActorBehavior.executeOpcode(this, 0, 1001, 0);
        }
      }
      else if (kind == 91) {
        updateMinion();
      }
      else if (kind == 41) {
        if (attributes[10] == 7) {
          updateOrbit();
        }
        else if (attributes[10] == 11) {
          ActorBehavior.updateOrbiter(this);
        }
        else {
          updateProjectile();
        }
      }
      else if (kind == 42) {
        updateCannon();
      }
      else if (kind == 47) {
        updateHazard();
      }
      else if (kind == 48) {
        updateBouncer();
      }
      else if (kind == 54) {
        ObjectInteraction.updateSwitch(this);
      }
      else if (kind == 50) {
        ObjectInteraction.updateCarrier(this);
      }
      else if (kind == 51) {
        updateTimedAction();
        if (!player.hasActionBit(128)) {
          pushSprite(player);
        }
      }
      else if (kind == 49) {
        if (attributes[6] == 53) {
          // distToPlayer is used as this unit's rotation angle in degrees. Adding 360 keeps the %
          // result non-negative for steps down to -360, e.g. 10 + (-20) + 360 = 350 % 360 = 350.
          distToPlayer = (distToPlayer + attributes[7] + 360) % 360;
          int cosV = Game.cosLookup(distToPlayer * Game.angleUnits / 360);
          int angle = distToPlayer * Game.angleUnits / 360;
          int sinV = Game.cosLookup(Game.baseAngle - angle);
          // Packs cosine into the high 16 bits and sine into the low 16 bits. Masking keeps a
          // negative sine from spilling into the cosine half. For example, cos 256 and sin 0 give
          // 0x01000000.
          facing2 = (cosV & 0xffff) << 16 | sinV & 0xffff;
          int startX = this.tileX;
          int startY = this.tileY;
          // The reach is attributes[8] segments of 12 pixels plus a 28-pixel tip, along the
          // current angle. With attributes[8] = 3 and cos = 256, endX is tileX + 64.
          int endX = this.tileX + attributes[8] * (cosV * 12 >> 8) + (cosV * 28 >> 8);
          int endY = this.tileY + attributes[8] * (sinV * 12 >> 8) + (sinV * 28 >> 8);
          if (attackBounds == null) {
            attackBounds = new int[4];
          }
          // With flag 4 set, the whole segment's box is tested and then refined by the exact line
          // test below. Otherwise only an 18 by 18 box around the tip is tested.
          if (hasFlag(4)) {
            attackBounds[0] = startX < endX ? startX : endX;
            attackBounds[1] = startY < endY ? startY : endY;
            attackBounds[2] = startX > endX ? startX : endX;
            attackBounds[3] = startY > endY ? startY : endY;
          }
          else {
            attackBounds[0] = endX - 9;
            attackBounds[1] = endY - 9;
            attackBounds[2] = endX + 9;
            attackBounds[3] = endY + 9;
          }
          if (intersects(attackBounds, player.hitBox) && (!hasFlag(4) || Game.lineIntersectsRect(startX, startY, endX, endY, player.bounds[0], player.bounds[1],
              player.bounds[2] - player.bounds[0], player.bounds[3] - player.bounds[1]) != 0)) {
            tryCapture(player);
          }
        }
        else {
          int direction = animation.direction;
          // Directions 5 to 15 use code 150 and the rest use 80. The unit is repositioned only
          // when the code changes.
          int code = direction >= 5 && direction <= 15 ? 150 : 80;
          if (code != animCode) {
            animCode = code;
            reposition(this);
          }
          tryCapture(player);
        }
      }
      else if (kind == 52) {
        if (attributes[7] != 1) {
          if (counters[1] > 0) {
            velX = 0;
            velY = 0;
          }
          else if (counters[1] >= 0) {
            velX = 0;
            setSpeedY(0);
          }
        }
      }
      else if (kind == 55) {
        ObjectInteraction.postUpdate(this);
      }
      else if (kind == 57) {
        ActorBehavior.updateFollower(this);
      }
      else if (kind != 58) {
        if (kind == 61) {
          updateSpecial();
        }
        else if (kind == 44 && isSpecialMode()) {
          collideWith(player);
        }
      }
    }
    else {
      updateEnemy();
    }
    return -99;
  }
}
