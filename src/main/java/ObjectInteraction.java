/**
 * Handles contact between the player and other units: riding or bumping into a vehicle, and a
 * state machine over states 1000 to 1005 for units that react to the player. tryEnterVehicle
 * either pushes the player sideways, lands the player on the vehicle and stores it in
 * Unit.player.blocker, or, once that link exists, moves the player with the vehicle. handleEvent
 * and checkSpecialTouch move a unit between states through ActorBehavior.executeOpcode. postUpdate
 * resolves tile collisions before running the per-state behaviour.
 */
public final class ObjectInteraction {
	static boolean tryEnterVehicle(Unit vehicle, int mode) {
		int[] box = new int[4];
		// Shifts the test box vertically by the vehicle's velY after adjustByScale and fromFixed.
		int offset = Game.fromFixed(Unit.adjustByScale(vehicle.velY));
		box[0] = vehicle.bounds[0];
		box[1] = vehicle.bounds[1] + offset;
		box[2] = vehicle.bounds[2];
		box[3] = vehicle.bounds[3] + offset;
		if ((Unit.player.blocker == null)
				&& (Unit.player.bounds[3] <= box[3])
				&& Unit.intersects(Unit.player.bounds, box)) {
			// Side hit: the player is in states 100 to 105, its tileX lies outside the box
			// horizontally, and the vehicle is not in states 1022 to 1026. This path moves the
			// player but still ends in return false.
			if ((Unit.player.state >= 100) && (Unit.player.state <= 105)
					&& ((Unit.player.tileX < box[0]) || (Unit.player.tileX > box[2]))
					&& ((vehicle.state < 1022) || (vehicle.state > 1026))) {
				if ((Unit.player.tileX <= vehicle.tileX)
						&& (Unit.player.velX > 0)) {
					// Moves the player left of the vehicle by half of each width; e.g.
					// vehicle.tileX 100, player width 20 and box width 40 give 100 - 10 - 20 = 70.
					Unit.player.tileX = vehicle.tileX
							- ((Unit.player.bounds[2] - Unit.player.bounds[0]) / 2)
							- ((box[2] - box[0]) / 2);
					if (Unit.player.velY > 0)
						Unit.player.setSpeedX(0);
				} else if ((Unit.player.tileX > vehicle.tileX)
						&& (Unit.player.velX < 0)) {
					Unit.player.tileX = vehicle.tileX
							+ ((Unit.player.bounds[2] - Unit.player.bounds[0]) / 2)
							+ ((box[2] - box[0]) / 2);
					if (Unit.player.velY > 0)
						Unit.player.setSpeedX(0);
				}
				// posX carries tileX with 8 fractional bits, so both must be changed together.
				Unit.player.posX = (Unit.player.tileX << 8);
			} else {
				// Landing needs the player falling or still, and its previous world Y not below
				// the vehicle top; otherwise the overlap is ignored.
				if ((Unit.player.velY < 0)
						|| (Game.fromFixed(Unit.player.prevWorldY) > vehicle.bounds[1]))
					return false;
				// Setting the blocker routes later calls into the riding branches below, and makes
				// TileCollision.applyCollisions skip tile resolution unless the player is in state
				// 101.
				Unit.player.blocker = vehicle;
				Unit.player.tileY = box[1];
				Unit.player.setSpeedY(0);
				Unit.player.posY = (Unit.player.tileY << 8);
				if (mode == 1) {
					vehicle.addActionBit(2);
					vehicle.delayMs = 300L;
				}
				return true;
			}
		} else if ((Unit.player.blocker == vehicle)
				&& (vehicle.state == 1029)) {
			// In state 1029 both velocity components carry the player, yet this branch returns
			// false.
			Unit.player.posX += Unit.adjustByScale(vehicle.velX);
			Unit.player.posY += Unit.adjustByScale(vehicle.velY);
			Unit.player.tileY = Game.fromFixed(Unit.player.posY);
		} else if ((Unit.player.blocker == vehicle)
				&& (vehicle.state >= 1016)
				&& ((Unit.player.flags != 131072)
						|| ((Unit.player.state != 100) && (Unit.player.state != 101)))) {
			// Other riding states from 1016 up snap the player to the box top and follow only
			// horizontal motion. When flags equal 131072 in player state 100 or 101, this branch
			// is skipped and the call returns false.
			Unit.player.tileY = box[1];
			Unit.player.posY = (Unit.player.tileY << 8);
			Unit.player.posX += Unit.adjustByScale(vehicle.velX);
			return true;
		}
		return false;
	}

	static void handleEvent(Unit unit) {
		int[] box = new int[4];
		box[0] = unit.attributes[2] + unit.attributes[7];
		box[1] = unit.attributes[3] + unit.attributes[8];
		box[2] = box[0] + unit.attributes[9];
		box[3] = box[1] + unit.attributes[10];
		// 1000 waits for the player to touch the trigger box. 1001 runs until tileY reaches the
		// box bottom. 1003 rises back to the box top unless attributes[11] is 1, which holds it
		// still.
		if (unit.state == 1000) {
			if (Unit.intersects(box, Unit.player.bounds))
				ActorBehavior.executeOpcode(unit, 0,
						1001, 0);
		} else if (unit.state == 1001) {
			if (unit.tileY >= box[3])
				ActorBehavior.executeOpcode(unit, 0,
						1002, 0);
		} else if (unit.state == 1003) {
			if (unit.attributes[11] == 1)
				unit.velY = 0;
			else if (unit.tileY <= box[1]) {
				ActorBehavior.executeOpcode(unit, 0,
						1000, 0);
				// Snaps posY to the box top, so any overshoot past it is discarded.
				unit.posY = (box[1] << 8);
			}
		} else if (unit.state == 1004) {
			// The player's box is shifted down by half its converted fall speed, so a player
			// falling onto the unit is detected slightly ahead.
			int offset = Game.fromFixed(Unit.adjustByScale(Unit.player.velY)) >> 1;
			box[0] = Unit.player.bounds[0];
			box[1] = Unit.player.bounds[1] + offset;
			box[2] = Unit.player.bounds[2];
			box[3] = Unit.player.bounds[3] + offset;
			if (Unit.intersects(unit.bounds, box) && (Unit.player.velY > 0)
					&& (Unit.player.tileX > unit.bounds[0])
					&& (Unit.player.tileX < unit.bounds[2])
					&& (Game.fromFixed(Unit.player.prevWorldY) <= unit.bounds[1])) {
				ActorBehavior.executeFlagged(unit, -1, 0);
				// Since >> binds after +, this is (bounds[0] + bounds[2]) / 2, the unit's
				// horizontal middle; the player is placed one pixel below the unit's top.
				Unit.player.tileX = unit.bounds[0] + unit.bounds[2] >> 1;
				Unit.player.tileY = unit.bounds[1] + 1;
				ActorBehavior.setPosition(Unit.player, Unit.player.tileX << 8,
						Unit.player.tileY << 8);
				ActorBehavior.executeOpcode(Unit.player, 131072,
						109, 0);
			}
		}
		// Runs in every state, after any state change above.
		unit.tryCapture(Unit.player);
	}

	static void postUpdate(Unit unit) {
		// Tile collisions are resolved before any state logic reads or changes the position.
		TileCollision.applyCollisions(unit);
		if (unit.state == 1000) {
			unit.stop();
			if (unit.tickTimeout()) {
				ActorBehavior.setMode(unit, 393216,
						1001);
				unit.planPatrol();
			}
		} else if (unit.state == 1001)
			unit.planAttack();
		else if (unit.state == 1003) {
			unit.stop();
			if (unit.isAnimationDone()) {
				ActorBehavior.setMode(unit, 393216,
						1000);
				// On returning to 1000 the unit turns toward the player and gets a delay from
				// Game.randomBetween(500, 1000).
				unit.facing2 = Unit.compareDirection(
						Unit.player.posX - unit.posX, Unit.player.posY
								- unit.posY);
				unit.delayMs = Game.randomBetween(500, 1000);
			}
			unit.tryCapture(Unit.player);
		} else if (unit.state == 1004) {
			unit.applySteer(Layout.sizeBf, unit.facing2);
			if (unit.isAnimationDone()) {
				ActorBehavior.setMode(unit, 393216,
						1000);
				unit.delayMs = Game.randomBetween(500, 1000);
			}
		} else if (unit.state == 1005) {
			unit.stop();
			if (unit.isAnimationDone())
				unit.remove();
		}
		// Action bit 512 tracks whether the player's tile point lies in boundsFour; each branch
		// writes only when the bit is stale.
		if ((unit.state == 1000)
				|| (unit.state == 1001))
			if (Unit.containsPoint(Unit.player.tileX, Unit.player.tileY, unit.boundsFour)
					&& !unit.hasActionBit(512))
				unit.addActionBit(512);
			else if (!Unit.containsPoint(Unit.player.tileX, Unit.player.tileY, unit.boundsFour)
					&& unit.hasActionBit(512))
				unit.clearActionBit(512);
		// Every state up to 1003, including 1002, keeps attacking and pushing the player.
		if (unit.state <= 1003) {
			unit.tryAttack(Unit.player);
			unit.pushSprite(Unit.player);
		}
	}

	static void checkSpecialTouch(Unit unit) {
		// Only states 1000 and 1003 react. When the player is in state 48 and its target overlaps
		// the unit, sound 19 plays and the unit goes from 1000 to 1002 or from 1003 to 1005;
		// otherwise it pushes and attacks as usual.
		if ((unit.state == 1000)
				|| (unit.state == 1003))
			if ((Unit.player.state == 48)
					&& (Unit.player.target != null)
					&& Unit.intersects(unit.bounds, Unit.player.target.bounds)) {
				Game.playSound(19);
				ActorBehavior
						.executeOpcode(
								unit,
								0,
								unit.state == 1000 ? 1002
										: 1005, 0);
			} else {
				unit.pushSprite(Unit.player);
				unit.tryAttack(Unit.player);
			}
	}
}
