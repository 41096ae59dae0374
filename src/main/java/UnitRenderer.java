/**
 * Static helpers that draw extras for a unit through Game.graphics, subtracting Unit.baseX from x
 * and Unit.baseX2 from y. reset clears Unit's shared counters; drawIndicator picks, from flags,
 * kind and the tile below, whether to paint sprite frame 0.
 */
public final class UnitRenderer {
	public static void reset() {
		Unit.alertLevel = Unit.frameCount = 0;
		Unit.fastMode = false;
	}
	/**
	 * Draws one segment three times, shifted -1, 0 and +1 pixels on both axes, in colorA, colorB
	 * and colorC; the colorC line is drawn last and overlaps the others.
	 */
	static void drawOutline(int x1, int y1, int x2, int y2, int colorA, int colorB, int colorC) {
		Game.graphics.setColor(colorA);
		Game.drawLine(Game.graphics, x1 - Unit.baseX - 1, y1 - Unit.baseX2 - 1,
				x2 - Unit.baseX - 1, y2 - Unit.baseX2 - 1);
		Game.graphics.setColor(colorB);
		Game.drawLine(Game.graphics, x1 - Unit.baseX, y1 - Unit.baseX2, x2 - Unit.baseX, y2 - Unit.baseX2);
		Game.graphics.setColor(colorC);
		Game.drawLine(Game.graphics, x1 - Unit.baseX + 1, y1 - Unit.baseX2 + 1,
				x2 - Unit.baseX + 1, y2 - Unit.baseX2 + 1);
	}
	static void drawIndicator(Unit unit) {
		if (unit.animation == null) {
			return;
		}
		if (!unit.hasFlag(4096)) {
			return;
		}
		if (unit.hasFlag(32)) {
			return;
		}
		boolean draw = false;
		if (unit.hasFlag(4)) {
			draw = ((unit.kind == 1 || unit.kind == 2) && Unit.player.state != 21
					|| unit.kind == 0 || unit.kind == 57
					|| unit.kind == 61);
		} else if (unit.kind == 1 || unit.kind == 2 || unit.kind == 0 || unit.kind == 62
				|| unit.kind == 63 || unit.kind == 6) {
			// tile just below the unit's bounds
			int tile = TileCollision.getTileAt(unit.tileX / 18, (unit.bounds[3] + 1) / 18);
			if (Game.indicatorsOn()) {
				draw = true;
			}
			// Exact-value comparisons, not bit tests: flags must equal 65536, or must differ from
			// 196608 when the tile is 1, 2 or blocking.
			if ((tile == 2 || tile == 1
					|| TileCollision.isBlockingTile(tile)) && unit.flags != 196608
					|| unit.flags == 65536) {
				draw = true;
			}
			// Checked after the tile tests, so animation 60 overrides indicatorsOn too.
			if (unit.animation.animId == 60) {
				draw = false;
			}
		}
		// Applies after either branch.
		if (unit.kind == 1 && unit.animation.animId == 48) {
			draw = false;
		}
		if (draw) {
			// frame 0 of the unit's sprite, 36 px below its position
			unit.animation.sprite.paint(Game.graphics, 0, unit.tileX - Unit.baseX, unit.tileY - Unit.baseX2 + 36, 0, 0, 0);
		}
	}
	/**
	 * Kinds 61 and 6 have burstCount cleared before the restart.
	 */
	static void update(Unit unit) {
		if (unit.kind == 61 || unit.kind == 6) {
			unit.burstCount = 0;
		}
		unit.animation.restart();
	}
}
