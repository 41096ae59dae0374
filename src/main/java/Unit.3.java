final class Unit implements Layout {
	private Unit prevInList;
	Unit nextInList;
	static Unit actorListHead;
	private static Unit hoverOwner;
	private static boolean debugC;
	public static int ammo2;
	public static int level;
	public static int ammo3;
	public static int bonus;
	public static int keys;
	public static int bonusA;
	public static int bonusB;
	public static int bonusC;
	public Unit target;
	public Unit blocker;
	private static Unit lastTarget;
	private static Unit activeTarget;
	private static Unit spareUnit;
	static int moveMode;
	static int pageCounter;
	static int stepCounter;
	public static boolean atTileCenter;
	static boolean flipped;
	public static boolean fastMode;
	public static boolean globalFlag;
	static int baseX;
	static int baseX2;
	static Unit activeUnit;
	static Unit playerActor;
	static Unit currentSprite;
	int kind;
	int posX;
	int posY;
	int tileX;
	int tileY;
	int velX;
	int velY;
	int animCode;
	int facing;
	short[] attributes;
	int[] counters;
	int burstCount;
	int groupId;
	long delayMs;
	private int idleTicks;
	private boolean marked = false;
	private static int savedSpeed;
	Animation animation;
	int actionBits;
	int distToPlayer;
	static Unit player;
	public static long elapsed;
	public static final int[] codePairs = { 1, 101, 2, 101, 36, 101, 6, 98, 21, 100, 25, 103, 30, 97, 11, 97, 54, 99, 39, 40, 52, 41, 43, 98, 33, 102 };
	public static int alertLevel;
	public static int frameCount;
	public int facing2;
	public int[] boundsFour;
	public int flags;
	public int state;
	public static int level2;
	public static int viewportWidth;
	public static short cycle;
	public static short[] freeIds;
	public static int saveIndex;
	public static short[] damageTable;
	public static byte saveData[];
	public static EffectData effects;
	private static boolean isSelected;
	private static boolean dirty2;
	private static boolean flagT;
	private static boolean flagU;
	private static boolean flagV;
	private static boolean debugA;
	private static boolean debugB;
	private static int[][] historyBuffer = new int[100][5];
	private static int[] cellCosts;
	private static int[] valueTable;

	static void updateAll(boolean force) {
		if (Game.suspended) {
			return;
		}

		// Culling runs only on phase 2 and revival only on phase 0, each once every four ticks.
		// force skips culling and runs revival alone.
		int phase = Game.tick % 4;
		if (playerActor == null) {
			activeUnit = Unit.getTemplate();
		}

		if (phase != 2 && phase != 0 && !force) {
			return;
		}

		Unit unit = Unit.actorListHead;

		// drop units that have moved out of the visible area
		if (phase == 2 && !force) {
			for (; unit != null; unit = unit.nextInList) {
				boolean useBounds = true;
				boolean visible = true;
				int marginX = 18;
				int marginY = 18;

				if (unit.kind == 30) {
					marginX = Layout.width << 1;
					marginY = Layout.height;
				} else if (unit.kind == 20) {
					if (unit.boundsFour != null) {
						visible = Unit.isValidPosition(player.tileX, player.tileY, unit.boundsFour);
						useBounds = false;
					}
					marginX = Layout.halfWidth;
					marginY = 72;
				} else if (unit.kind == 27 || unit.kind == 29 || unit.kind == 18) {
					if (unit.boundsFour != null) {
						visible = Unit.isValidPosition(player.tileX, player.tileY, unit.boundsFour);
						useBounds = false;
					}
				} else if (unit.kind == 47) {
					marginX = Layout.width;
				} else if (unit.kind == 0) {
					if (unit.attributes[8] == 151) {
						marginX = Layout.width;
						marginY = Layout.height;
					}
					if (unit.attributes[7] == 9) {
						marginY = Layout.height << 1;
					}
				} else if (unit.kind == 54) {
					marginY = Layout.halfHeight;
				} else if (unit.kind == 41) {
					marginY = Layout.height;
					marginX = Layout.width;
				}

				// Kinds 1 and 2 are never culled. Kinds 18, 20, 27 and 29 with a boundsFour box
				// are tested by the player's tile against that box instead of by screen margins.
				if (useBounds && unit.kind != 2 && unit.kind != 1) {
					visible = Unit.isWithinBounds(unit.tileX, unit.tileY, marginX, marginY);
					if (Unit.fastMode && unit.kind == 41 && (unit.attributes[10] == 4 || unit.attributes[10] == 3 || unit.attributes[10] == 14)) {
						visible = true;
					}

					if (!visible) {
						unit.clearUpdateFlag();
					}
				} else if (!visible && unit.kind != 2 && unit.kind != 1) {
					unit.clearUpdateFlag();
				}
			}
		}

		// bring slots that have come into the visible area back into the list
		short linkedId = -1;
		if (phase == 0 || force) {
			for (int slot = 0; slot < Game.unitCount; slot++) {
				short[] entry;
				if ((entry = Game.unitSlots[slot]) != null) {
					boolean selected = false;
					int marginX = 0;
					int marginY = 0;
					short x = entry[2];
					short y = entry[3];
					// Kinds 1 and 2, and slots in the template's group, count as visible wherever
					// they are.
					boolean visible = entry[0] == 2 || entry[0] == 1 || entry[1] == Unit.getTemplate().groupId;

					if (!visible) {
						marginX = -72;
						marginY = -90;
						if (entry[0] == 27 || entry[0] == 29 || entry[0] == 18) {
							Unit linked;
							if ((linked = (Unit) Game.unitMap.get(new Integer(entry[1]))) != null && linked.boundsFour != null) {
								visible = Unit.isValidPosition(player.tileX, player.tileY, linked.boundsFour);
							} else {
								visible = Unit.isWithinBounds(x, y, marginX, marginY);
							}
						} else {
							if (entry[0] == 20) {
								Unit linked;
								if (entry[10] > -1 && (linked = (Unit) Game.unitMap.get(new Integer(entry[1]))) != null && linked.boundsFour != null) {
									visible = Unit.isValidPosition(player.tileX, player.tileY, linked.boundsFour);
								} else {
									marginX = Layout.halfWidth;
									marginY = 72;
									visible = Unit.isWithinBounds(x, y, marginX, marginY);
								}
							} else {
								if (entry[0] == 47) {
									marginX = Layout.width;
								} else if (entry[0] == 48) {
									marginX = Layout.halfWidth;
								} else if (entry[0] == 0) {
									marginX = -72;
									marginY = Layout.height;
									if (entry[8] == 151) {
										marginX = Layout.width;
									}
								} else if (entry[0] == 54) {
									marginY = Layout.halfHeight;
								} else if (entry[0] == 30) {
									marginY = Layout.height;
									marginX = Layout.width;
								} else if (entry[0] == 31) {
									marginY = Layout.height >> 1;
									marginX = Layout.width >> 1;
								} else if (entry[0] == 41) {
									marginY = Layout.height;
									marginX = Layout.width << 1;
								}
								visible = Unit.isWithinBounds(x, y, marginX, marginY);
							}
						}
					}
					if (Unit.fastMode && entry[0] == 41 && (entry[10] == 3 || entry[10] == 14)) {
						visible = true;
					}
					// The 0x3140 mask includes the 0x1000 bit set below, so a slot already in the
					// list is never inserted twice. Its own visibility is ignored when it is the
					// pending linkedId.
					if ((entry[4] & 0x3140) == 0 && ((visible || linkedId == entry[1]))) {
						selected = true;
						// A selected kind 30 or 20 slot pulls in the slot whose id is in entry[6],
						// and a kind 41 slot with entry[10] == 4 pulls in the one in entry[7].
						// Only later slots can be pulled in, because the scan runs forward. A
						// later link overwrites a pending one.
						if (entry[0] == 30 || entry[0] == 20) {
							linkedId = entry[6];
						} else if (entry[0] == 41 && entry[10] == 4) {
							linkedId = entry[7];
						}
					}

					if (selected) {
						entry[4] |= 4096;
						Unit slotUnit;
						if ((slotUnit = (Unit) Game.unitMap.get(new Integer(entry[1]))) != null) {
							Unit.insert(slotUnit);
						}

						if (linkedId == entry[1]) {
							linkedId = -1;
						}
					}
				}
			}
		}
	}

	/**
	 * Margins widen the view by half a screen on each side; a negative margin narrows it. With
	 * baseX 100, width 240, halfWidth 120 and marginX 18, x passes from -38 to 478. y is tested
	 * against baseX2.
	 */
	private static boolean isWithinBounds(int x, int y, int marginX, int marginY) {
		if (x < Unit.baseX - (Layout.halfWidth + marginX)) {
			return false;
		}

		if (x > Unit.baseX + Layout.width + Layout.halfWidth + marginX) {
			return false;
		}

		if (y < Unit.baseX2 - (Layout.halfHeight + marginY)) {
			return false;
		}

		if (y > Unit.baseX2 + Layout.height + Layout.halfHeight + marginY) {
			return false;
		}

		return true;
	}

	private void clearUpdateFlag() {
		if ((kind != 3 || this != playerActor) && kind != 2 && kind != 1 && kind != 44) {
			// Clearing 0x1000 makes the slot eligible again in the phase 0 pass of updateAll.
			// Kinds 1, 2 and 44, and the kind 3 player actor, are never dropped.
			attributes[4] &= ~0x1000;
			unlinkFromList();
			unlinkFromTimeline();
		}
	}

	static int adjustByScale(int conversionFactor) {
		return Game.toScaled(conversionFactor, Game.tileSize);
	}

	public final int remapOpcode(int action) {
		// This value is passed through unchanged for every kind.
		if (action == -86065491)
			return action;
		if (kind == 6 && state != 1018) {
			if (hasActionBit(1))
				action += 37;
			// For attributes[11] from 2 to 4, these codes gain the same +37 offset as action bit
			// 1, e.g. 9 becomes 46 and 23 becomes 60. An action already shifted by bit 1 matches
			// none of them, so it is never shifted twice.
			if (attributes[11] >= 2 && attributes[11] <= 4)
					if (action == 9) {
						action = 46;
					} else if (action == 12) {
						action = 49;
					} else if (action == 23) {
						action = 60;
					} else if (action == 15) {
						action = 52;
					} else if (action == 18)
						action = 55;
		} else if (kind == 41 && attributes[10] == 7) {
			action += facing2;
		} else if (kind == 26) {
			action = adjustIndex(action, facing2);
		} else if (kind == 10 && state == 1001) {
			// counters[3] is the index that handleEvent stores after looking up the current
			// animation in cellCosts.
			action = Unit.valueTable[counters[3]];
		}
		return action;
	}

	public static boolean setViewport(int width, int level) {
		Unit.viewportWidth = width;
		Unit.level2 = level;
		if (Unit.viewportWidth == width && Unit.level2 == level) {
			return false;
		}
		return true;
	}

	/**
	 * The parameters flags and state shadow the fields of the same names. In this method, bare
	 * flags and state mean the incoming event, and this.flags means the field. releaseFocus and
	 * applyTransition read the fields instead.
	 */
	public final boolean handleEvent(int flags, int state, int param) {
		// For the player, every 131072 event sets action bit 33554432 when the field flags is
		// 262144 and clears it otherwise.
		if (player == this && !Unit.isSpecialMode() && flags == 131072) {
			if (this.flags == 262144) {
				addActionBit(33554432);
			} else {
				clearActionBit(33554432);
			}
		}
		switch (kind) {
		case 2: {
			if ((flags == 262144 && state == 20 && !Unit.isSpecialMode()) || flags != 131072 || state != 109) {
				break;
			}
			// The speed kept here is restored once by applyTransition when the unit leaves state
			// 101.
			Unit.savedSpeed = velX;
			break;
		}
		case 6: {
			if (state == 1008) {
				spawnChild(attributes[13]);
				break;
			}
			if (state == 1018) {
				destroy(true);
				break;
			}
			if (state == 1017) {
				distToPlayer = 0;
				if (target != null) {
					target.destroy(true);
				}
				target = null;
				break;
			}
			if (flags == 393216 && state == 1003)
				Unit.activeTarget = this;
			break;
		}
		case 55: {
			if (flags == 393216 && state == 1003)
				Unit.activeTarget = this;
			break;
		}
		case 61: {
			if (state == 1037) {
				player.applyAction(1, 0, this);
			} else if (state == 1008) {
				if (Game.shouldPause()) {
					// This sleep blocks the calling thread for half a second before the event is
					// sent.
					try {
						Thread.sleep(500L);
					} catch (Exception e) {
						/* empty */
					}
				}
				Game.sendEvent(10);
				spawnChild(attributes[14]);
			} else if (flags == 393216 && state == 1003) {
				Game.sendEvent(9);
				Unit.activeTarget = this;
			}
			break;
		}
		case 26: {
			if (state == 1000)
				delayMs = 3000L;
			else if (state == 1008) {
				spawnChild(attributes[10]);
			} else if (flags == 393216 && state == 1003)
				Unit.activeTarget = this;
			break;
		}
		case 41: {
			if (state == 1001 || state == 1015)
				delayMs = attributes[8] & 0xFFFF;
			if (hasFlag(4)) {
				if (state == 1015 || state == 1013 || state == 1007 || state == 1001) {
					animCode = 100;
					reposition(this);
				} else {
					animCode = 101;
					reposition(this);
				}
			}
			break;
		}
		case 8: {
			if (state == 1007 || state == 1010) {
				Unit child;
				if ((child = Unit.getById(attributes[7], false)) != null) {
					child.setFlagsB();
					child.animCode = 100;
					reposition(child);
					if (child.kind == 6)
						child.counters[7] = groupId;
				}
				spawnChild(attributes[8]);
			}
			break;
		}
		case 36: {
			if (state == 202)
				delayMs = 500L;
			else if (state == 0) {
				if (hasFlag(1))
					clearFlag(1);
			} else if (state != 54 && state == 204)
				burstCount = 0;
			break;
		}
		case 38: {
			if (state == 1001) {
				this.tileY = Unit.baseX2;
				posY = this.tileY << 8;
				animCode = 150;
				reposition(this);
			}
			break;
		}
		case 10: {
			if (flags == 0 && state == 1001) {
				idleTicks = 0;
				if (animation.current == 7) {
					// ammo2 is capped at 5: it only grows while below 5, and code 12 fills it
					// straight to 5. The save animation is created only once.
					if (ammo2 < 5) {
						if (Game.saveAnim == null) {
							Game.saveAnim = new Animation();
							Game.saveAnim.start(Game.animTable[8]);
							Game.saveAnim.start(6, 1);
						}
						if (!Unit.isCooldownDone())
							ammo2++;
					}
					Game.sendEvent(14);
				} else if (animation.current == 12) {
					if (Game.saveAnim == null && ammo2 < 5) {
						Game.saveAnim = new Animation();
						Game.saveAnim.start(Game.animTable[8]);
						Game.saveAnim.start(6, 1);
					}
					if (!Unit.isCooldownDone())
						ammo2 = 5;
					Game.sendEvent(14);
				} else if (animation.current == 14) {
					delayMs = 50L;
					Game.sendEvent(7);
					keys++;
				} else if (animation.current == 41) {
					Game.sendEvent(14);
					bonusA++;
					bonusB++;
					for (int i = 0; i < 3; i++) {
						if (Game.effectAnims[i] == null) {
							Game.effectAnims[i] = new Animation();
							Game.effectAnims[i].start(Game.animTable[8]);
						}
						// The three icons sit at halfWidth - 45, halfWidth and halfWidth + 45.
						// With bonusA 2, icon 0 loops code 28, icon 1 plays 30 once, and icon 2
						// loops 29.
						int j = Layout.halfWidth;
						if (i == 0) {
							j -= 45;
						} else if (i == 2)
							j += 45;
						Game.effectAnims[i].offsetX = j;
						Game.effectAnims[i].timer = 60;
						if (i < bonusA - 1)
							Game.effectAnims[i].start(28, -1);
						else if (i == bonusA - 1) {
							Game.effectAnims[i].start(30, 1);
						} else {
							Game.effectAnims[i].start(29, -1);
						}
					}
					Game.countdown = 60;
				} else if (animation.current == 15) {
					Game.sendEvent(14);
					Unit.level++;
					// level is capped at 99.
					if (Unit.level > 99)
						Unit.level = 99;
					bonusC++;
				}

				animCode = 150;
				reposition(this);

				if (counters[3] <= 0) {
					int i;
					// The search starts at index 1, so cellCosts[0] is never matched. If nothing
					// matches, counters[3] keeps its value.
					for (i = 1; i < Unit.cellCosts.length && Unit.cellCosts[i] != animation.current; i++) {
						;
					}
					if (i < Unit.cellCosts.length)
						counters[3] = i;
				}
			} else if (flags == 0 && state == 1008) {
				idleTicks = 0;
				player.applyAction(4, 0, this);
				player.setActive(hasFlag(1));
				Game.sendEventNow(14);
				if (Game.slowEnabled)
					try {
						Thread.sleep(200L);
					} catch (InterruptedException e) {
						/* empty */
					}
			} else if (flags == 0 && state == 1007) {
				clearFlag(32);
			} else if (flags == 0 && state == 1009) {
				addFlag(32);
			} else if (flags == 0 && state == 1002)
				Game.sendEvent(14);
			break;
		}
		case 58: {
			if (state != 1001 && state != 1004) {
				if ((state != 1008 && state != 1009) || velX != 0 || velY != 0) {
					break;
				}
				steerTowards(player.posX, player.posY, Layout.sizeBz, Game.toScaled(Layout.sizeBz, Game.tileSize), -1, null);
				break;
			}
			player.applyAction(1, 0, this);
			break;
		}
		case 27: {
			if (state == 1006) {
				delayMs = 1000L;
			} else if (state == 1004) {
				delayMs = 1000L;
			} else if (state == 1003) {
				clearActionBit(2);
			} else if (state == 1022 || state == 1026) {
				delayMs = attributes[13];
			}
			break;
		}
		case 39: {
			if (flags == 0 && state == 1001)
				destroy(true);
			break;
		}
		case 33: {
			if (state == 1008) {
				addFlag(2);
				break;
			}
			if (state == 1001 || state == 1009) {
				counters[0] = 60;
			} else if (state == 1007 || state == 1011)
				clearFlag(2);
			break;
		}
		case 24: {
			if (state == 1001) {
				spawnChild(attributes[7]);
				// The ids recorded here are written to the save by kind 44.
				Unit.freeIds[Unit.cycle++] = (short) groupId;
			}
			break;
		}
		case 31: {
			if (state == 1002)
				Game.sendEvent(19);
			break;
		}
		case 40: {
			if (state == 1002) {
				Unit child;
				if ((child = Unit.getById(attributes[9], false)) != null) {
					child.setFlagsB();
					child.animCode = 100;
					child.posX = posX;
					child.posY = posY;
					child.velX = velX;
					child.velY = velY;
					reposition(child);
				}
			}
			break;
		}
		case 44: {
			if (state == 1001) {
				int x = tileX;
				int y = tileY;
				// A stored position in attributes[11] and attributes[12] replaces the unit's tile
				// only when either is nonzero.
				if (attributes[11] != 0 || attributes[12] != 0) {
					x = attributes[11];
					y = attributes[12];
				}

				Unit.damageTable[Unit.saveIndex++] = (short) groupId;
				Game.putByte(Game.saveBuffer, 9, (byte) Unit.player.kind);
				Game.putPair(Game.saveBuffer, 10, Unit.player.facing);
				Game.putPair(Game.saveBuffer, 14, Unit.player.actionBits);
				Game.putByte(Game.saveBuffer, 18, (byte) Unit.ammo2);
				Game.putShort(Game.saveBuffer, 21, (short) Unit.ammo3);
				Game.putShort(Game.saveBuffer, 23, (short) Unit.bonus);
				Game.putShort(Game.saveBuffer, 25, (short) Unit.keys);
				Game.putInt(Game.saveBuffer, 27, Game.level);
				Game.putInt(Game.saveBuffer, 28, Unit.bonusC);
				Game.putInt(Game.saveBuffer, 29, Unit.bonusA);
				Game.putInt(Game.saveBuffer, 30, Unit.bonusB);
				Game.putInt(Game.saveBuffer, 19, Unit.level);
				// Positions are saved as tile << 8, the same fixed-point form posY takes from
				// tileY in case 38.
				Game.putPair(Game.saveBuffer, 32, x << 8);
				Game.putPair(Game.saveBuffer, 36, y << 8);
				Game.putByte(Game.saveBuffer, 40, (byte) Unit.player.facing2);
				// The save holds the cycle count and then all 400 freeIds entries as shorts at a
				// stride of 2, in bytes 44 to 843. Loading must use these same offsets.
				Game.putShort(Game.saveBuffer, 42, Unit.cycle);
				for (int i = 0; i < 400; i++) {
					Game.putShort(Game.saveBuffer, 44 + (i << 1), Unit.freeIds[i]);
				}
				Game.writeSave("Asterix", Game.saveBuffer);

				Game.sendEvent(14);
			}
			break;
		}
		case 50: {
			if (state == 3002) {
				spawnChild(attributes[7]);
				Unit.lastTarget = null;
			}
			break;
		}
		}
		// Event state 3002 clears the target and destroys the unit, whatever its kind.
		if (state == 3002) {
			target = null;
			destroy(true);
		}
		return true;
	}

	public final boolean releaseFocus() {
		if (kind == 8) {
			if (state == 1007) {
				destroy(true);
			}
		} else if (kind == 6 || kind == 26 || kind == 61) {
			// activeTarget is cleared only if it still points to this unit, so a newer owner is
			// kept.
			if (flags == 393216 && state == 1003 && Unit.activeTarget == this) {
				Unit.activeTarget = null;
			}
		} else if (kind == 55) {
			if (state == 1003) {
				if (Unit.activeTarget == this)
					Unit.activeTarget = null;
			}
		} else if (kind == 41) {
			if (flags == 393216 && state == 1004 && Unit.hoverOwner == this)
				Unit.hoverOwner = null;
		}
		return true;
	}

	public final void applyTransition(int eventFlags, int eventState) {
		if (kind == 2) {
			if (flags == 131072 && state == 101) {
				if ((eventFlags == 131072 && eventState == 109) || hasActionBit(8)) {
					setSpeedY(Layout.sizeZ);
					setSpeedX(Unit.savedSpeed);
				}
				// savedSpeed is consumed on every exit from state 101, even when it was not
				// applied.
				Unit.savedSpeed = 0;
				return;
			}
			// While standing on a kind 27 blocker in state 1029, the unit is carried by the
			// blocker's scaled velocity.
			if (flags == 131072 && state == 105 && blocker != null && blocker.kind == 27 && blocker.state == 1029) {
				Effects.spawn(this, 65536, 0, 0);
				posX += Game.toScaled(blocker.velX, Game.tileSize);
				posY += Game.toScaled(blocker.velY, Game.tileSize);
				return;
			}
		} else if (kind == 41 && state == 1051) {
			setSpeedX(attributes[7] << 8);
			setSpeedY(attributes[8] << 8);
		}
	}

	final void setFlagsA() {
		clearFlag(4096);
		addFlag(2048);
	}

	/**
	 * This sets the same 0x1000 bit in attributes[4] that clearUpdateFlag removes.
	 */
	final void setFlagsB() {
		clearFlag(2048);
		addFlag(4096);
		attributes[4] |= 0x1000;
	}

	/**
	 * Unit flag bits live in facing, not in flags.
	 */
	final boolean hasFlag(int flag) {
		if ((facing & flag) != 0) {
			return true;
		}

		return false;
	}

	final boolean hasActionBit(int bit) {
		if ((actionBits & bit) != 0) {
			return true;
		}

		return false;
	}

	final void addFlag(int flag) {
		facing |= flag;
	}

	final void addActionBit(int bit) {
		actionBits |= bit;
	}

	final void clearFlag(int flag) {
		facing &= ~flag;
	}

	final void clearActionBit(int bit) {
		actionBits &= ~bit;
	}

	final boolean isActive() {
		return hasFlag(1);
	}

	private static boolean isZero(int num) {
		if (num == 0) {
			return true;
		}

		return false;
	}

	final void setActive(boolean active) {
		if (active == hasFlag(1)) {
			return;
		}

		if (active) {
			facing |= 1;
		} else {
			facing &= ~1;
		}

	}

	public final void playAnimation(int code, int flags) {
		int i = -1;
		// Bit 2 plays the animation once; otherwise it loops. Bit 1 restarts an animation that is
		// already current. Bit 0x10 jumps to the last frame.
		if ((flags & 2) != 0) {
			i = 1;
		}
		if (((flags & 1) != 0) && (animation.current == code)) {
			animation.start(-1, i);
		}
		animation.start(code, i);
		if ((flags & 0x10) != 0) {
			animation.start(animation.getCount() - 1);
		}
	}

	public final boolean isAnimationDone() {
		if ((animation == null) || (animation.isDone())) {
			return true;
		}

		return false;
	}

	final void setSpeedX(int spd) {
		if (velX != spd) {
			velX = spd;
		}
		// Kinds 1 and 2 riding a kind 29 blocker get its velocity added, except in states 100 and
		// 101.
		if (((kind == 1) || (kind == 2)) && (state != 100) && (state != 101) && (blocker != null) && (blocker.kind == 29)) {
			velX += blocker.velX;
		}
	}

	final void setSpeedY(int spd) {
		if (velY != spd) {
			velY = spd;
		}
		if (((kind == 1) || (kind == 2)) && (state != 100) && (state != 101) && (blocker != null) && (blocker.kind == 29)) {
			velY += blocker.velY;
		}
	}

	/**
	 * The result is clamped to -lim..lim. For example, base 5, step 3, lim 6 moving up gives 8,
	 * clamped to 6.
	 */
	private static int stepValueClamped(int base, int step, int lim, boolean dir) {
		if (dir) {
			if ((base -= step) < -lim) {
				base = -lim;
			}
		} else if ((base += step) > lim) {
			base = lim;
		}
		return base;
	}

	/**
	 * This steps toward zero and stops there instead of crossing it.
	 */
	private static int stepValueToZero(int base, int step, boolean dir) {
		if (dir) {
			if ((base += step) > 0) {
				base = 0;
			}
		} else if ((base -= step) < 0) {
			base = 0;
		}
		return base;
	}

	private static int stepValueDownClamped(int base, int step, int lim, boolean dir) {
		if (dir) {
			if ((base -= step) < -lim) {
				base = -lim;
			}
		} else if ((base += step) > lim) {
			base = lim;
		}
		return base;
	}

	private static int stepValueUpToZero(int base, int step, boolean dir) {
		if (dir) {
			if ((base += step) > 0) {
				base = 0;
			}
		} else if ((base -= step) < 0) {
			base = 0;
		}
		return base;
	}

	private void updateSpeed() {
		// Modes 5 and 6 are 1:1 slopes and modes 11 to 14 are half slopes; vertical speed on a
		// slope is never negative. In mode 6, velX -256 gives velY 256, while in mode 5 it gives
		// -256, clamped to 0.
		if (Unit.moveMode == 5) {
			setSpeedX(velX);
			setSpeedY(velX);
			if (velY < 0) {
				velY = 0;
			}
		} else if (Unit.moveMode == 6) {
			setSpeedX(velX);
			setSpeedY(-velX);
			if (velY < 0) {
				velY = 0;
			}
		} else if ((Unit.moveMode == 11) || (Unit.moveMode == 12)) {
			setSpeedX(velX);
			setSpeedY(velX >> 1);
			if (velY < 0) {
				velY = 0;
			}
		} else if ((Unit.moveMode == 14) || (Unit.moveMode == 13)) {
			setSpeedX(velX);
			setSpeedY(-(velX >> 1));
			if (velY < 0) {
				velY = 0;
			}
		} else {
			setSpeedX(velX);
			setSpeedY(0);
		}
	}
}
