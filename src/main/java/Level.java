/*
 * Keeps the current level's actors in static state and brings them in and out by camera position.
 * loadActors reads a block of actor records into data and notes each record's offset and bounding
 * box. update and reset create a Unit from a record once its box meets the 128 x 120 view, and
 * removeActor writes the unit back when it leaves. syncBackup snapshots data into backup or
 * restores from it, and moveCamera follows the player or the player's midpoint with target.
 * loadActors must run before reset, which also needs sprites set and a player record loaded.
 */
import java.io.DataInputStream;

public class Level {
	/**
	 * Set by loadActors and kept by syncBackup(false). reset and moveCamera use it without a null
	 * check.
	 */
	static Player2 player;
	/**
	 * The shared partner of guards created with a state below 6. Like player, it survives
	 * syncBackup(false).
	 */
	static Unit persistentActor;
	static Unit effect;
	static int entityCount;
	static Unit[] actors;
	/**
	 * Holds {left, top, right, bottom} in level pixels for each record, read from record offsets
	 * 10 to 17 and tested by isInView.
	 */
	static int[][] bounds;
	/**
	 * The byte offset of each record in data, which Unit.load and Unit.store use to read and write
	 * the record in place.
	 */
	static int[] offsets;
	/**
	 * A unit's state reaches these bytes only when removeActor or syncBackup(true) stores it.
	 */
	static byte[] data;
	static byte[] backup;
	static Sprite[] sprites;
	private int healthBarWidth;
	private int energyBarWidth;
	/**
	 * An 18-byte record in the actor-record layout, long enough to cover the bound shorts at
	 * offsets 10 to 17.
	 */
	static byte[] initData = new byte[]{ 0, 0, 9, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int cameraX;
    static int cameraY;
	/**
	 * While positive, each non-immediate moveCamera call shifts cameraY 4 pixels down on odd
	 * values and 4 up on even ones, then decrements the timer.
	 */
	static int shakeTimer;
	/**
	 * An optional second camera focus. It is cleared by removeActor, syncBackup(false) and reset,
	 * and by moveCamera when the target is too far from the player.
	 */
	static Unit target;

	/**
	 * The block starts with a 2-byte record count. Each record begins with a short giving its byte
	 * length after that short; byte 2 is the kind and byte 4 holds flags. The method returns the
	 * offset after the last record, so one record with length 18 gives 2 + 2 + 18 = 22.
	 */
	public int loadActors(DataInputStream f, int size) throws Exception {
		data = new byte[size];
		backup = new byte[size];

		f.readFully(data, 0, size);
		int pos = 0;
		entityCount = GameCanvas.readShort(data, 0);
		pos += 2;

		bounds = new int[entityCount][];
		actors = new Unit[entityCount];
		offsets = new int[entityCount];
		// No actors exist yet, so this call only copies the freshly read data into backup as the
		// restore point.
		syncBackup(true);

		for (int i = 0; i < entityCount; i++) {
			offsets[i] = pos;
			// Only the player and the persistent guard get a Unit here; createActor makes the rest
			// once they come into view. These two are not loaded from data until reset runs.
			if (data[pos + 2] == GameConstants.KIND_PLAYER) {
				player = new Player2();
				actors[i] = player;
			} else if (data[pos + 2] == GameConstants.KIND_GUARD
					&& (data[pos + 4] & GameConstants.PERSISTENT_FLAG) != 0) {
				persistentActor = new Unit();
				actors[i] = persistentActor;
			}
			bounds[i] = new int[4];
			bounds[i][0] = GameCanvas.readShort(data, pos + 10);
			bounds[i][1] = GameCanvas.readShort(data, pos + 12);
			bounds[i][2] = GameCanvas.readShort(data, pos + 14);
			bounds[i][3] = GameCanvas.readShort(data, pos + 16);

			pos += 2 + GameCanvas.readShort(data, pos);
		}

		return pos;
	}

	public void unload() {
		// Without sprites the method returns at once and leaves actors, offsets and data as they
		// are.
		if(sprites == null) return;
		for (int z = 0; z < sprites.length; z++) {
			sprites[z].image = null;
			sprites[z] = null;
		}
		sprites = null;
		for (int z = 0; z < entityCount; z++)
			actors[z] = null;
		actors = null;
		offsets = null;
		entityCount = 0;
		data = null;
		backup = null;
	}

	/**
	 * Creates a unit from its record and registers it in actors. update stores the returned unit
	 * again, and it is the same object.
	 */
	static Unit createActor(int index) {
		Unit u = new Unit();
		actors[index] = u;
		u.load(data, offsets[index]);
		// A guard with state below 6 is linked to the single persistentActor.
		if(u.type == GameConstants.KIND_GUARD && u.state < 6)
		{
			u.partner = persistentActor;
		} else if(u.type == GameConstants.TYPE_BLOCK) {
			u.clampY(1, true);
		}
		
		return u;
	}

	/**
	 * Writes the unit back to its record, so a later createActor resumes from the stored state.
	 */
	static void removeActor(int index) {
		// A falling trap whose params[0] is at or below zero is stored with flags[3] false. It is
		// then recreated inactive, so it is neither painted nor matched by the collision scans.
		if(actors[index].type == GameConstants.KIND_TRAP &&
				actors[index].state == GameConstants.TRAP_FALLING &&
				actors[index].params[0] <= 0)
			actors[index].flags[3] = false;
		
		actors[index].store(data, offsets[index]);
		if(target != null && target.equals(actors[index])) target = null;
		actors[index] = null;
	}

	/**
	 * With true, every live unit is flushed into data and data is then copied into backup. With
	 * false, backup is copied into data and every unit except player and persistentActor is
	 * dropped; those two keep their in-memory state until reset reloads them.
	 */
	static void syncBackup(boolean toBackup) {
		if (toBackup) {
			for (int i = 0; i < entityCount; i++)
				if (actors[i] != null)
					actors[i].store(data, offsets[i]);
			System.arraycopy(data, 0, backup, 0, data.length);
		} else {
			System.arraycopy(backup, 0, data, 0, data.length);

			for (int i = 0; i < entityCount; i++)
				if (actors[i] != null && !actors[i].equals(player))
					if(!actors[i].equals(persistentActor))
						actors[i] = null;
			target = null;
			System.gc();
		}
	}

	/**
	 * The order matters here. Sprite images are bound first and units that already exist reload
	 * from data. The camera then snaps to the player, and only after that does the in-view test
	 * create the remaining units.
	 */
	public void reset() {
		effect = new Unit();
		effect.load(initData, 0);

        for (int i = 0; i < sprites.length; i++)
            sprites[i].loadImage();

		for (int i = 0; i < entityCount; i++) {
			Unit u = actors[i];
			if (u != null) {
				u.load(data, offsets[i]);
			}
		}
		target = null;

		moveCamera(true);
		for (int i = 0; i < entityCount; i++)
			if (isInView(cameraX, cameraY, i) && actors[i] == null)
				createActor(i);

		healthBarWidth = 0;
		energyBarWidth = 0;

        player.moveStep(true);
    }

	public void paint() {
		for (int i = 0; i < entityCount; i++)
			if (actors[i] != null && actors[i].flags[3])
				actors[i].paint(cameraX, cameraY - 20);
		if (effect != null && effect.flags[3])
			effect.paint(cameraX, cameraY - 20);

		// Sprite.paintFrame leaves the clip set to the last piece it drew, so the full screen is
		// restored before the HUD is drawn.
		GameCanvas.graphics.setClip(0, 0, 128, 160);

		if (player != null)
			paintHud();
	}

	/**
	 * The energy bar grows rightward from x 20 and the health bar leftward from x 124, each at
	 * most (128 - 20 - 8) / 2 = 50 pixels wide. For example, a timer of 7 fills 50 * 7 / 7 = 50
	 * pixels, and health 30 of a maximum of 100 fills 15 of 50.
	 */
	private void paintHud() {
		int barWidth = 20;
		int y = 13;
		int height = 3;
		int fullWidth = (128 - barWidth - 4 - 4) / 2;
		int fullPower = fullWidth * player.waitTime / 7;
		int power = fullWidth * player.timer / 7;

        if (power != energyBarWidth)
            energyBarWidth = power;

		GameCanvas.graphics.setColor(0xFF0000);
		GameCanvas.graphics.fillRect(barWidth, y, energyBarWidth, height);
		GameCanvas.graphics.setColor(0x200000);
		GameCanvas.graphics.fillRect(barWidth + energyBarWidth, y,
				fullPower - energyBarWidth, height);
		GameCanvas.graphics.setColor(0xFFFFFF);
		GameCanvas.graphics.drawRoundRect(barWidth - 1, y - 1, fullPower + 1,
				height + 1, 2, 2);

		if (Player2.powerups[2] <= 0)
			return;

		int fullHealth = fullWidth * player.maxHealth / 100;
		int health = fullWidth * player.health / 100;

		// For half of every 300-tick cycle the health bar is hidden when below 40% of max or while
		// messageIndex is 7, so it blinks.
		if (GameCanvas.now % 300 > 150) {
			// Compares health in tenths of the maximum: 15 of 50 gives 150 / 50 = 3, which is
			// under 4, so the bar blinks.
			if(health * 10 / fullHealth < 4)
				return;
			if(GameCanvas.messageIndex == 7)
				return;
		}

		if (health != healthBarWidth)
			healthBarWidth = health;

		// Right-aligns the bar frame so that it ends at x 124, with the filled part at its right
		// end.
		barWidth = 124 - fullHealth;
		GameCanvas.graphics.setColor(0x0080F0);
		GameCanvas.graphics.fillRect(
				(barWidth + fullHealth - healthBarWidth), y, healthBarWidth,
				height);
		GameCanvas.graphics.setColor(0x001020);
		GameCanvas.graphics.fillRect(barWidth, y, fullHealth - healthBarWidth,
				height);
		GameCanvas.graphics.setColor(0xFFFFFF);
		GameCanvas.graphics.drawRoundRect(barWidth - 1, y - 1, fullHealth + 1,
				height + 1, 2, 2);
	}

	/**
	 * Scans from the highest index down and returns the first active unit, other than l, whose
	 * type is 1 to 5 and that l overlaps. Higher-indexed records therefore win.
	 */
	static Unit findOverlappingActor(Unit l) {
		for (int i = entityCount - 1; i >= 0; i--) {
			Unit u = actors[i];
			if (u != null && u.flags[3] && u != l &&
					u.type >= GameConstants.KIND_TRAP && u.type <= GameConstants.KIND_PLAYER &&
					l.overlaps(u)) return u;
		}

		return null;
	}

	/**
	 * Counts only active player, block and guard units, and tests with l.overlapsAny rather than
	 * overlaps.
	 */
	static boolean hasContactWith(Unit l) {
		for (int i = entityCount - 1; i >= 0; i--) {
			Unit e = actors[i];

			if (e != null && e.flags[3] &&
					(e.type == GameConstants.KIND_PLAYER ||
							e.type == GameConstants.TYPE_BLOCK ||
							e.type == GameConstants.KIND_GUARD) &&
					l.overlapsAny(e))
				return true;
		}

		return false;
	}

	/**
	 * Works through indices in descending order. Units that entered the view are created, units
	 * that left are stored and dropped unless flags[2] is set, and the rest are updated. The
	 * camera moves last, so it follows this tick's positions.
	 */
	public void update() {
		for (int i = entityCount - 1; i >= 0; i--) {
			if (isInView(cameraX, cameraY, i)) {
				if (actors[i] == null)
					actors[i] = createActor(i);
			} else if (actors[i] != null && !actors[i].flags[2]) {
				removeActor(i);
				continue;
			}

			if (actors[i] != null)
				actors[i].update(cameraX, cameraY);
		}

		if (effect != null)
			effect.update(cameraX, cameraY);

		moveCamera(false);
	}

	/**
	 * Returns true if an active block has blockY in (y, y + 60) and blockX in (x - 32, x), or in
	 * (x - 24, x + 8) when facingLeft is set.
	 */
	static boolean isBlockNear(int y, int x, boolean facingLeft) {
		for (int i = 0; i < entityCount; i++) {
			Unit u = actors[i];
			if (u != null && u.flags[3] && u.type == GameConstants.TYPE_BLOCK) {
				// Positions carry 8 fractional bits, and shifting right by 8 gives pixels.
				int blockY = u.posY >> 8;
				int blockX = u.posX >> 8;

				if (blockY - 24 >= y + 36 || blockY <= y
						|| (facingLeft || blockX >= x || blockX + 24 <= x - 8)
						&& (!facingLeft || blockX >= x + 8 || blockX + 24 <= x))
					continue;
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests whether the 128 x 120 view at (x, y) overlaps record i's bounds, counting touching
	 * edges as inside. With x at 0, a record whose left edge is 128 is in view and one at 129 is
	 * not.
	 */
	boolean isInView(int x, int y, int i) {
		if (x > bounds[i][2] || y > bounds[i][3] || x + 128 < bounds[i][0] || y
				+ 120 < bounds[i][1])
			return false;
		return true;
	}

	/**
	 * If |dx| is within |velocity|, dx is returned unchanged. Otherwise a same-sign velocity is
	 * subtracted, and the step becomes 1, or 2 when 16 or more pixels remain, plus the velocity if
	 * it points the same way. For example, dx 40 with velocity 3 gives 37 and then 2 + 3 = 5; dx
	 * 10 with velocity 0 gives 1.
	 */
	private static int clampStep(int dx, int velocity) {
		if (Math.abs(dx) > Math.abs(velocity)) {
			if (velocity != 0 && dx / velocity > 0)
				dx -= velocity;
			if (dx > 0) {
				if (dx < 16) dx = 1;
				else dx = 2;
				if (velocity > 0) dx += velocity;
			} else {
				if (dx > -16) dx = -1;
				else dx = -2;
				if (velocity < 0)
					dx += velocity;
			}
		}
		return dx;
	}

	static void moveCamera(boolean immediate) {
		// The value -1 marks an offset that the target branch has not set.
		int dx = -1;
		int dy = -1;

		if (target != null) {
			int deltaX = (player.posX - target.posX) >> 8;
			int deltaY = (player.posY - target.posY) >> 8;

			if (deltaX < 0) deltaX = -deltaX;
			if (deltaY < 0) deltaY = -deltaY;

			// Within 96 pixels across and 90 down, the camera centres on the midpoint of player
			// and target. Farther apart, target is dropped and the player alone is followed.
			if (deltaX < 96 && deltaY < 90) {
				dx = (((player.posX + target.posX) / 2) >> 8) - 64 - cameraX;
				dy = (((player.posY + target.posY) / 2) >> 8)
						+ (player.getBounds()[3] + player.getBounds()[1]) / 2
						- 60 - cameraY;
			} else {
				target = null;
				dx = dy = -1;
			}
		}

        if (dx == -1) {
			dx = (player.posX >> 8) - 64
					+ (Player2.cameraLeadX - cameraX);
			dy = (player.posY >> 8)
				+ (player.getBounds()[3] + player.getBounds()[1]) / 2 - 60
					+ (Player2.cameraLeadY - cameraY);
        }

        // Immediate mode jumps the whole distance and requests a full redraw. Otherwise clampStep
        // limits each axis against the player's velocity in pixels.
        if (immediate) {
            GameCanvas.redrawAll = true;
            cameraX += dx;
            cameraY += dy;
        } else {
            cameraX += clampStep(dx, player.velX >> 8);
            cameraY += clampStep(dy, player.velY >> 8);
			if(shakeTimer > 0) {
				cameraY += (shakeTimer % 2 == 1 ? 4 : -4);
				shakeTimer--;
			}
        }

        // Keeps the view inside the level, whose size in tiles times 8 gives pixels. A level 40
        // tiles wide, for example, allows cameraX from 0 to 192.
        if (cameraX < 0) cameraX = 0;
        if (cameraX > GameCanvas.levelWidth * 8 - 128)
            cameraX = GameCanvas.levelWidth * 8 - 128;
        if (cameraY < 0) cameraY = 0;
        if (cameraY > GameCanvas.levelHeight * 8 - 120)
            cameraY = GameCanvas.levelHeight * 8 - 120;
    }
}
