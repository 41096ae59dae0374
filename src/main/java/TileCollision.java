/**
 * Resolves units against the tile map, whose cells are 18 pixels square and are read through
 * getTileAt. The methods communicate through static fields on Unit. applyCollisions and
 * computeSteer write edge probes such as tileLeft, tileRight, tileTop and tileBottom, which
 * isBlockedBelow reads afterwards. computeSteer also sets autoPlay and isFlagged, which
 * adjustPosition then uses to decide whether to move the unit vertically and whether to push it
 * off side walls. adjustPosition leaves fastMode2 and flipped marking a left or right wall hit,
 * and isTargetBlocked reads them. Positions carry 8 fractional bits, so pixel offsets are shifted
 * left by 8 before being added.
 */
public final class TileCollision {
	/**
	 * Reads the probes from the latest collision pass, so it must run after applyCollisions. True
	 * when both side probes read type 9 with facing 2 or 3, or both vertical probes read type 9
	 * with facing 0 or 1.
	 */
	static boolean isBlockedBelow(Unit unit) {
		if ((unit.blocker != null)
				|| Unit.player.hasActionBit(65536))
			return false;
		if (((Unit.tileLeft == '\t') && (Unit.tileRight == '\t') && ((unit.facing2 == 2) || (unit.facing2 == 3)))
				|| ((Unit.tileTop == '\t') && (Unit.tileBottom == '\t') && ((unit.facing2 == 0) || (unit.facing2 == 1))))
			return true;
		return false;
	}

	public static void adjustPosition(Unit unit, boolean flag) {
		// computeSteer clears this on a slope or a full-cell step up, and a cleared flag skips the
		// wall push below.
		Unit.isFlagged = true;
		int i = computeSteer(unit);
		int j = unit.bounds[1];
		Unit.fastMode2 = false;
		Unit.flipped = false;
		Unit.tileLeft = 0;
		Unit.tileRight = 0;
		if (Unit.autoPlay) {
			// With autoPlay set, a floor lifts the unit by computeSteer's depth; otherwise a
			// filled top cell moves the top to one pixel into the next cell, e.g. top 40 gives 18
			// - 4 + 1 = 15, moving it to 55.
			if ((Unit.tileBottom >= 1) && (unit.flags != 196608))
				unit.posY -= i << 8;
			else if ((Unit.tileTop >= 1) && (Unit.tileTop != 1)
					&& (Unit.tileTop != 3))
				unit.posY += (18 - (j % 18) + 1 << 8);
		}
		unit.updateBounds();
		// Side probes sit one pixel outside the bounds and stop 9 pixels above the bottom, so
		// cells at the feet are not read as walls.
		int k = unit.bounds[0] - 1;
		int l = unit.bounds[2] + 1;
		int i1 = unit.bounds[1];
		int j1 = unit.bounds[3] - 9;
		int k1 = i1 / 18;
		for (; k1 <= (j1 / 18); k1++) {
			int l1;
			// A tile is tested only when it is higher than any type seen so far on that side;
			// solid, slope, 1 and 8 types never count as walls.
			if ((l1 = getTileAt(k / 18, k1)) > Unit.tileLeft) {
				Unit.tileLeft = l1;
				if ((Unit.tileLeft >= 1) && (!isBlockingTile(Unit.tileLeft))
						&& (Unit.tileLeft != 1) && (Unit.tileLeft != 8))
					Unit.fastMode2 = true;
			}
			// Kind 2 also treats type 2 as a wall even when it is not a new maximum.
			if ((unit.kind == 2) && (l1 == '\002'))
				Unit.fastMode2 = true;
			int i2;
			if ((i2 = getTileAt(l / 18, k1)) > Unit.tileRight) {
				Unit.tileRight = i2;
				if ((Unit.tileRight >= 1)
						&& (!isBlockingTile(Unit.tileRight))
						&& (Unit.tileRight != 1) && (Unit.tileRight != 8))
					Unit.flipped = true;
			}
			if ((unit.kind == 2) && (i2 == '\002'))
				Unit.flipped = true;
			// The scan stops at the first row with a wall on either side.
			if ((Unit.fastMode2) || (Unit.flipped))
				break;
		}
		int j2;
		int k2;
		if (Unit.isFlagged)
			if (Unit.fastMode2 == Unit.flipped) {
				Unit.flipped = false;
				Unit.fastMode2 = false;
			} else {
				// Each branch pushes away from the side that was hit, whatever the sign of velX.
				// Left hit: k = 37 gives 18 - 1 - 1 = 16, so bounds[0] goes from 38 to 54, the
				// first pixel past the wall cell 36..53. A kind-8 target moves by the same amount,
				// and computeSteer refreshes the vertical probes.
				if (unit.velX <= 0) {
					if (Unit.fastMode2) {
						unit.posX += (j2 = 18 - ((k + 18) % 18) - 1 << 8);
						computeSteer(unit);
						if ((unit.target != null) && (unit.target.kind == 8))
							unit.target.posX += j2;
					} else {
						// Right hit: moves left by l % 18, e.g. l = 56 moves 2 pixels so bounds[2]
						// ends at 53, just before the wall cell starting at 54.
						unit.posX -= (k2 = l % 18 << 8);
						computeSteer(unit);
						if ((unit.target != null) && (unit.target.kind == 8))
							unit.target.posX -= k2;
					}
				} else if (Unit.flipped) {
					unit.posX -= (k2 = l % 18 << 8);
					computeSteer(unit);
					if ((unit.target != null) && (unit.target.kind == 8))
						unit.target.posX -= k2;
				} else {
					unit.posX += (j2 = 18 - ((k + 18) % 18) - 1 << 8);
					computeSteer(unit);
					if ((unit.target != null) && (unit.target.kind == 8))
						unit.target.posX += j2;
				}
			}
		unit.updateBounds();
	}

	static void adjustToBounds(Unit unit) {
		int i = Game.fromFixed(unit.posX) / 18;
		int j = unit.bounds[0];
		int k = unit.bounds[1] + ((unit.bounds[3] - unit.bounds[1]) >> 2);
		int l = unit.bounds[2];
		int i1 = unit.bounds[3];
		// Side probes sit a quarter of the way down from the top.
		Unit.tileLeft = getTileAt(j / 18, k / 18);
		Unit.tileRight = getTileAt(l / 18, k / 18);
		Unit.tileTop = getTileAt(i, k / 18);
		Unit.tileBottom = getTileAt(i, i1 / 18);
		// j1 and k1 are the cells one column inward; if that cell is also type 2 the unit moves a
		// whole cell (4608 is 18 << 8) instead of to the cell boundary.
		int j1 = getTileAt((j / 18) + 1, k / 18);
		int k1 = getTileAt((l / 18) - 1, k / 18);
		// For kind 36 with the same tile on both sides, facing drops one side so the push goes
		// one way only.
		if ((unit.kind == 36) && (Unit.tileLeft == Unit.tileRight)
				&& (Unit.tileLeft != -1))
			if ((unit.facing2 == 2)
					|| (unit.facing2 == 4)
					|| (unit.facing2 == 6))
				Unit.tileRight = -1;
			else
				Unit.tileLeft = -1;
		// E.g. bounds[0] 40 with no type 2 inward moves 18 - 4 = 14 pixels to 54.
		if (Unit.tileLeft == '\002') {
			if (j1 == '\002')
				unit.posX += 4608;
			else
				unit.posX += (18 - (j % 18) << 8);
		} else if (Unit.tileRight == '\002') {
			if (k1 == '\002')
				unit.posX -= 4608;
			else
				unit.posX -= (l % 18 << 8);
		}
		// Keeps the unit between baseX2 and baseX2 + Layout.height; only one clamp applies, the
		// top first.
		if (unit.bounds[1] < Unit.baseX2)
			unit.posY += (Unit.baseX2 - unit.bounds[1] << 8);
		else if (unit.bounds[3] > Unit.baseX2 + Layout.height)
			unit.posY -= (unit.bounds[3] - (Unit.baseX2 + Layout.height) << 8);
	}

	static void applyCollisions(Unit unit) {
		unit.updateBounds();
		int j = -1;
		int k = -1;
		int l = -1;
		int m = -1;
		int l1;
		int i1;
		int j1;
		int k1;
		// These kinds probe with hitBox, but kinds 1 and 2 in state 101 take their horizontal
		// extent from bounds.
		if ((unit.kind == 1) || (unit.kind == 2) || (unit.kind == 6)
				|| (unit.kind == 61) || (unit.kind == 26)) {
			l1 = unit.hitBox[0];
			i1 = unit.hitBox[1];
			j1 = unit.hitBox[2];
			k1 = unit.hitBox[3];
			if (((unit.kind == 1) || (unit.kind == 2))
					&& (unit.state == 101)) {
				l1 = unit.bounds[0];
				j1 = unit.bounds[2];
			}
		} else {
			l1 = unit.bounds[0];
			i1 = unit.bounds[1];
			j1 = unit.bounds[2];
			k1 = unit.bounds[3];
		}
		if (unit.isTypeOne())
			if ((unit.state == 101)
					&& ((unit.facing2 == 0) || (unit.facing2 == 1)))
				k1 += 30;
		int j2;
		// Kind 57 scans a whole edge on one axis only, chosen by velX first, then velY. With no
		// velocity nothing is checked.
		if (unit.kind == 57) {
			int k2 = (l1 + 1) / 18;
			int l2 = (j1 - 1) / 18;
			int i2 = (i1 + 1) / 18;
			j2 = (k1 - 1) / 18;
			if (unit.velX < 0)
				Unit.tileLeft = unit.scanTiles(true, k2, i2, j2);
			else if (unit.velX > 0)
				Unit.tileRight = unit.scanTiles(true, l2, i2, j2);
			else if (unit.velY < 0)
				Unit.tileTop = unit.scanTiles(false, i2, k2, l2);
			else if (unit.velY > 0)
				Unit.tileBottom = unit.scanTiles(false, j2, k2, l2);
			else
				return;
		} else {
			// Each edge is probed at its midpoint; top and bottom get two more probes 6 pixels in
			// from each corner (l, m above; k, j below).
			Unit.tileLeft = getTileAt(l1 / 18, (i1 + k1 >> 1) / 18);
			Unit.tileRight = getTileAt(j1 / 18, (i1 + k1 >> 1) / 18);
			Unit.tileTop = getTileAt((l1 + j1 >> 1) / 18, i1 / 18);
			l = getTileAt((l1 + 6) / 18, i1 / 18);
			m = getTileAt((j1 - 6) / 18, i1 / 18);
			Unit.tileBottom = getTileAt((l1 + j1 >> 1) / 18, k1 / 18);
			k = getTileAt((l1 + 6) / 18, k1 / 18);
			j = getTileAt((j1 - 6) / 18, k1 / 18);
			Unit.lowestRange = getTileAt((l1 + j1 >> 1) / 18, (k1 / 18) - 1);
			// These probes are reset each pass and filled only for isTypeOne units: the tileX
			// column at the bottom when falling, at the top when rising.
			Unit.stanceC = -1;
			Unit.stanceA = -1;
			Unit.stanceB = -1;
			Unit.hideTimer = -1;
			if (unit.isTypeOne())
				if (unit.velY > 0) {
					Unit.hideTimer = getTileAt(unit.tileX / 18, k1 / 18);
					Unit.stanceB = getTileAt(unit.tileX / 18, k1 / 18);
				} else if (unit.velY < 0) {
					Unit.stanceA = getTileAt(unit.tileX / 18, i1 / 18);
					Unit.stanceC = getTileAt(unit.tileX / 18, i1 / 18);
				}
		}
		// A unit with a blocker skips tile resolution unless it is in state 101.
		if ((unit.blocker != null)
				&& (unit.state != 101))
			return;
		// Both axes use the probes taken above; the horizontal push does not re-probe before the
		// vertical check.
		if (unit.velX != 0)
			if ((unit.isTypeOne()) || (unit.isTypeTwo())) {
				if (unit.state == 101) {
					// In state 101 type 2 blocks only while animId > -1, and a left hit moves the
					// left edge 5 pixels past the cell boundary, e.g. 40 plus 19 gives 59.
					if ((Unit.tileLeft == '\002') && (unit.animation.animId > -1)) {
						unit.posX += (18 - (l1 % 18) + 5 << 8);
						unit.velX = 0;
					} else if ((Unit.tileRight == '\002')
							&& (unit.animation.animId > -1)) {
						unit.posX -= (j1 % 18 << 8);
						unit.velX = 0;
					}
				} else if (((Unit.tileLeft == '\002') || (Unit.tileLeft == '\t'))
						&& (unit.velX < 0)
						|| ((Unit.tileRight == '\002') || (Unit.tileRight == '\t'))
						&& (unit.velX > 0)) {
					if (unit.velX < 0)
						unit.posX += (18 - (l1 % 18) - 1 << 8);
					else
						unit.posX -= (j1 % 18 << 8);
					unit.velX = 0;
				}
			} else if (unit.velX < 0) {
				if (Unit.tileLeft == '\002') {
					unit.posX += (18 - (l1 % 18) - 1 << 8);
					unit.velX = 0;
				}
			} else if (Unit.tileRight == '\002') {
				unit.posX -= (j1 % 18 << 8);
				unit.velX = 0;
			}
		if (unit.velY != 0)
			if ((unit.isTypeOne()) || (unit.isTypeTwo())) {
				if (unit.state == 101) {
					if ((Unit.tileTop == '\002') && (unit.animation.animId > -1)) {
						unit.posY += (18 - (i1 % 18) << 8);
						unit.velY = 0;
					} else if ((Unit.tileBottom == '\002')
							&& (unit.animation.animId > -1)) {
						unit.posY -= (k1 % 18 << 8);
						unit.velY = 0;
					}
				} else if (((Unit.tileBottom == '\002')
						|| (Unit.tileBottom == '\t') || (k == '\002')
						|| (k == '\t') || (j == '\002') || (j == '\t'))
						&& (unit.velY > 0)) {
					unit.posY -= (k1 % 18 << 8);
					unit.velY = 0;
				} else if (((Unit.tileTop == '\002')
						|| (Unit.tileTop == '\t')
						|| (Unit.tileTop == '\005') || (l == '\002')
						|| (l == '\t') || (m == '\002') || (m == '\t'))
						&& (unit.velY < 0)) {
					// A type-9 ceiling leaves the unit one pixel higher than other ceilings.
					if ((Unit.tileTop == '\t')
							|| (Unit.stanceA == '\t')
							|| (Unit.stanceC == '\t'))
						unit.posY += (18 - (i1 % 18) - 1 << 8);
					else
						unit.posY += (18 - (i1 % 18) << 8);
					unit.velY = 0;
				}
			} else if (unit.velY < 0) {
				if (Unit.tileTop == '\002') {
					unit.posY += (18 - (i1 % 18) - 1 << 8);
					unit.velY = 0;
				}
			} else if (Unit.tileBottom == '\002') {
				unit.posY -= (k1 % 18 << 8);
				unit.velY = 0;
			}
		// A unit wedged per isBlockedBelow switches to state 21 if it is of the player's kind with
		// its animation done, carries bit 8192, or is in state 0; the time goes into Unit.elapsed.
		if ((isBlockedBelow(unit)) && (unit.state != 21)
				&& ((unit.isAnimationDone()) && (unit.kind == Unit.player.kind)
						|| (unit.hasActionBit(8192)) || (unit.state == 0))) {
			Unit.elapsed = System.currentTimeMillis();
			unit.clearActionBit(8192);
			ActorBehavior.setMode(unit, 393216, 21);
			unit.queueAction(125, unit.facing2, 2);
			unit.stop();
		}
	}

	/**
	 * Probes the column under posX and returns how many pixels to raise the unit onto the floor or
	 * slope below; adjustPosition subtracts it from posY when autoPlay is set. Probe results stay
	 * in Unit fields even on the early return.
	 */
	private static int computeSteer(Unit unit) {
		unit.updateBounds();
		int i = 0;
		int j = unit.bounds[1];
		int k = unit.bounds[3] + 1;
		Unit.atTileCenter = false;
		Unit.autoPlay = unit.velY != 0;
		int l;
		Unit.tileTop = getTileAt(l = Game.fromFixed(unit.posX) / 18, j / 18);
		Unit.sideB = getTileAt(l, (j / 18) + 1);
		Unit.tileBottom = getTileAt(l, k / 18);
		Unit.lowestRange = getTileAt(l, (k / 18) - 1);
		Unit.angleOffset = getTileAt(l, (k / 18) + 1);
		Unit.hideTimer = getTileAt(l - 1, k / 18);
		Unit.stanceB = getTileAt(l + 1, k / 18);
		// The player with flags 131072 gets no correction unless falling.
		if ((unit == Unit.player) && (unit.flags == 131072)
				&& (unit.velY <= 0))
			return 0;
		// Types 8, 4 and 9 are not floors here. i starts as the foot probe's depth into its cell,
		// e.g. bottom 56 gives k 57 and a 3-pixel lift.
		if ((Unit.tileBottom >= 1) && (Unit.tileBottom != 8)
				&& (Unit.tileBottom != 4) && (Unit.tileBottom != 9)) {
			i = k % 18;
			// A filled top cell and a filled cell under it clear autoPlay, so no lift is applied.
			if ((Unit.tileTop >= 1) && (Unit.sideB >= 1)
					&& (Unit.tileTop != 8))
				Unit.autoPlay = false;
			else if ((Unit.lowestRange >= 1) && (Unit.tileTop != 8)) {
				i += 18;
				Unit.angleOffset = Unit.tileBottom;
				Unit.tileBottom = Unit.lowestRange;
				Unit.isFlagged = false;
			}
			Unit.atTileCenter = true;
			int i1 = unit.tileX % 18;
			// Types 11 to 14 rise half a pixel per column, with j1 from 0 to 8; e.g. tileX % 18 =
			// 10 gives j1 = 5, and on type 12 with i = 12 the result is 12 - 14 = -2.
			if ((Unit.tileBottom >= 11) && (Unit.tileBottom <= 14)) {
				int j1 = unit.tileX % 18 >> 1;
				if (Unit.tileBottom == 11)
					i -= j1;
				else if (Unit.tileBottom == 12)
					i -= j1 + 9;
				else if (Unit.tileBottom == 13)
					i -= 9 - j1 + 9;
				else if (Unit.tileBottom == 14)
					i -= 9 - j1;
				Unit.isFlagged = false;
				Unit.autoPlay = true;
			} else if ((Unit.tileBottom == 5) && (unit.velY >= 0)) {
				i -= 18 - (18 - i1);
				Unit.autoPlay = true;
				Unit.isFlagged = false;
			} else if ((Unit.tileBottom == 6) && (unit.velY >= 0)) {
				i -= 18 - i1;
				Unit.autoPlay = true;
				Unit.isFlagged = false;
			}
		}
		// With a foot cell reading -1, a matching neighbour type pulls the unit down directly;
		// tileBottom stays -1, so adjustPosition's lift branch is not taken.
		if ((Unit.tileBottom == -1) && (unit.flags != 131072))
			if (Unit.hideTimer == '\005') {
				Unit.atTileCenter = true;
				i = 18 - (k % 18) + (unit.tileX % 18);
				unit.posY += (i << 8);
			} else if (Unit.stanceB == '\006') {
				Unit.atTileCenter = true;
				i = 18 - (k % 18) + (18 - (unit.tileX % 18));
				unit.posY += (i << 8);
			} else if (Unit.stanceB == '\r') {
				Unit.atTileCenter = true;
				i = 18 - (k % 18) + (18 - (unit.tileX % 18) >> 1);
				unit.posY += (i << 8);
			} else if (Unit.hideTimer == '\f') {
				Unit.atTileCenter = true;
				i = 18 - (k % 18);
				unit.posY += (i << 8);
			}
		return i;
	}

	/**
	 * Reads the wall flags from the last adjustPosition: the side velX points to or, when still,
	 * the left side if isActive, else the right.
	 */
	static boolean isTargetBlocked(Unit unit) {
		if (unit.velX < 0)
			return Unit.fastMode2;
		if (unit.velX > 0)
			return Unit.flipped;
		if (unit.isActive())
			return Unit.fastMode2;
		else
			return Unit.flipped;
	}

	// -2 outside the map, 0 for an empty cell (255)
	public static int getTileAt(int i, int j) {
		if ((i < 0) || (i >= Game.mapWidth))
			return -2;
		if ((j < 0) || (j >= Game.mapHeight))
			return -2;
		int k;
		// Layer 0 holds indices into Game.tileTypes.
		if ((k = Animation.getLayerValue(0, i, j)) == 255)
			return 0;
		else
			return Game.tileTypes[k];
	}

	static boolean isSolidTile(int tile) {
		return (tile == '\006') || (tile == 14)
				|| (tile == '\r');
	}

	static boolean isSlopeTile(int tile) {
		return (tile == '\005') || (tile == '\013') || (tile == '\f');
	}

	/**
	 * adjustPosition uses this to keep solid and slope types from counting as side walls.
	 */
	public static boolean isBlockingTile(int tile) {
		return isSolidTile(tile) || isSlopeTile(tile);
	}

	/** Top-down units move on the floor plane: they only need the wall probes and pushes. */
	static void applyGravity(Unit unit) {
		applyCollisions(unit);
	}
}
