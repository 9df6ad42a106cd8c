/*
 * Plays the real levels of the pack on the emulated phone. It places the player with Phone.moveTo,
 * presses or holds keys, and watches unit fields. Unit positions are fixed point with 8 fraction
 * bits: moveTo shifts pixels left by 8, and the checks shift right by 8 to compare pixels. unit()
 * indexes Level.actors by the unit's row in the level's actor list. waitFor and holdUntil poll the
 * player's state once a frame for up to 60 frames. Each test opens a fresh phone through level(),
 * and end() closes it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Play on the real levels: J11 and J12, then the rules they rest on. */
public class PlayTest {
	Phone phone;

	@After
	public void end() throws Exception {
		phone.close();
	}

	/**
	 * Reads a field anywhere up the class chain and narrows it to int, so byte, short and int
	 * fields all work.
	 */
	int of(Object unit, String name) throws Exception {
		return ((Number) Phone.member(unit, name)).intValue();
	}

	int player(String name) throws Exception {
		return of(phone.player(), name);
	}

	Object unit(int record) throws Exception {
		return ((Object[]) phone.get("Level.actors"))[record];
	}

	boolean active(int record) throws Exception {
		// An empty slot in Level.actors counts as inactive.
		return unit(record) != null && ((boolean[]) Phone.member(unit(record), "flags"))[3];
	}

	/** Holds a key until the player's state is one of the given ones, or fails. */
	void holdUntil(int key, int... states) throws Exception {
		phone.display().keyPressed(key);
		try {
			waitFor(states);
		} finally {
			// Released in finally, so a failed wait does not leave the key held.
			phone.display().keyReleased(key);
		}
	}

	/** Waits for the player's state to be one of the given ones, or fails. */
	void waitFor(int... states) throws Exception {
		// 60 frames of 90 ms give the player about 5.4 seconds to reach a state.
		for (int i = 0; i < 60; i++) {
			for (int s : states) {
				if (player("state") == s) {
					return;
				}
			}
			phone.frames(1);
		}
		throw new AssertionError("player state " + player("state"));
	}

	/**
	 * The given item indexes are set to 1 before loading, so the level starts with them already
	 * held.
	 */
	Phone level(int level, int... items) throws Exception {
		phone = Phone.atMenu(null);
		for (int item : items) {
			phone.bytes("Player2.powerups")[item] = 1;
		}
		phone.play(level);
		return phone;
	}

	@Test
	public void playerWalksJumpsLandsAndTakesTheDagger() throws Exception {
		level(0);
		phone.moveTo(330, 103);
		hold(Phone.RIGHT, 6);
		assertTrue(player("posX") >> 8 > 334);
		waitFor(0);
		holdUntil(Phone.UP, 3);
		// Polls up to ten frames for the feet to rise above y 90, 13 pixels over the floor at 103.
		for (int i = 0; i < 10 && player("posY") >> 8 > 90; i++) {
			phone.frames(1);
		}
		assertTrue(player("posY") >> 8 <= 90);
		waitFor(0);
		// The floor is row 13, and standing on row r is y = 8r - 1, so 8 * 13 - 1 = 103.
		assertEquals(103, player("posY") >> 8);
		// The dagger gives item 1 and text 6, after which the player strikes.
		phone.moveTo(262, 103);
		phone.display().keyPressed(Phone.RIGHT);
		for (int i = 0; i < 40 && phone.num("GameCanvas.messageIndex") != 6; i++) {
			phone.frames(1);
		}
		phone.display().keyReleased(Phone.RIGHT);
		assertEquals(6, phone.num("GameCanvas.messageIndex"));
		assertEquals(1, phone.bytes("Player2.powerups")[1]);
		// Each FIRE moves the text on until messageIndex drops below 0.
		while (phone.num("GameCanvas.messageIndex") >= 0) {
			phone.press(Phone.FIRE);
		}
		waitFor(11);
	}

	@Test
	public void deathRespawnsAtTheCheckpointAndTheFourthFails() throws Exception {
		level(4);
		phone.moveTo(276, 103);
		phone.frames(3);
		// Copied once the checkpoint at x 276 has been reached. After each respawn Level.data must
		// match it.
		byte[] backup = ((byte[]) phone.get("Level.backup")).clone();
		for (int death = 1; death <= 4; death++) {
			assertEquals(death, player("deaths"));
			phone.field("Unit.timer").setInt(phone.player(), 1);
			// Into the spikes of the pit.
			phone.moveTo(156, 111);
			// The first three deaths respawn at the checkpoint. The fourth goes on to the screen
			// in state 13.
			if (death < 4) {
				waitFor(21);
				assertEquals(276, player("posX") >> 8);
				assertArrayEquals(backup, (byte[]) phone.get("Level.data"));
				waitFor(0);
			}
		}
		phone.await("GameCanvas.state", 13, 5);
		phone.press(Phone.SOFT_RIGHT);
		phone.await("GameCanvas.state", 0, 10);
		// After the retry reloads the level, the death count starts again at 1.
		assertEquals(1, player("deaths"));
	}

	@Test
	public void ledgeGrabClimbAndDropToHang() throws Exception {
		level(0);
		phone.moveTo(180, 103);
		phone.press(Phone.UP);
		waitFor(18);
		// The block starts at column 23, x 184, so the hang is one pixel before it. Its top row 8
		// gives y 8 * 8 - 1 = 63.
		assertEquals(183, player("posX") >> 8);
		assertEquals(63, player("posY") >> 8);
		phone.press(Phone.UP);
		waitFor(0);
		assertEquals(184, player("posX") >> 8);
		assertEquals(63, player("posY") >> 8);
		// From the far edge down into a hang, then a drop to the floor.
		phone.moveTo(229, 63);
		phone.press(Phone.DOWN);
		waitFor(18);
		// The block ends at x 231, the last pixel of column 28, so hanging from its far edge puts
		// the player at x 232.
		assertEquals(232, player("posX") >> 8);
		phone.press(Phone.DOWN);
		waitFor(0);
		assertEquals(103, player("posY") >> 8);
	}

	@Test
	public void blockIsPushedPulledAndFallsOffTheEdge() throws Exception {
		level(1);
		phone.moveTo(100, 87);
		// Walking into the block at x 120 until the player's state is push (9).
		holdUntil(Phone.RIGHT, 9);
		Object block = unit(4);
		int x = of(block, "posX");
		hold(Phone.RIGHT, 6);
		assertTrue(of(block, "posX") > x);
		waitFor(8);
		x = of(block, "posX");
		holdUntil(Phone.LEFT, 10);
		hold(Phone.LEFT, 6);
		assertTrue(of(block, "posX") < x);
		// Pushed over the sand it falls, and comes to rest on the pit's floor.
		phone.display().keyPressed(Phone.RIGHT);
		// Keeps pushing right for up to 80 frames until the block leaves its resting state over
		// the sand at columns 20 to 24.
		for (int i = 0; i < 80 && of(block, "state") == 0; i++) {
			phone.frames(1);
		}
		phone.display().keyReleased(Phone.RIGHT);
		assertEquals(1, of(block, "state"));
		for (int i = 0; i < 20 && of(block, "state") != 0; i++) {
			phone.frames(1);
		}
		// It comes to rest on row 13, 8 * 13 - 1 = 103.
		assertEquals(103, of(block, "posY") >> 8);
	}

	/**
	 * Holds the key for a count of 90 ms frames and, unlike holdUntil, checks nothing.
	 */
	void hold(int key, int frames) throws Exception {
		phone.display().keyPressed(key);
		phone.frames(frames);
		phone.display().keyReleased(key);
	}

	@Test
	public void guardIsBeatenByStrikesAndFinishedWithFire() throws Exception {
		level(4, 1);
		phone.set("GameCanvas.hintsOn", (byte) 0);
		phone.moveTo(306, 103);
		phone.frames(2);
		// Row 7 of level 4 is the guard that holds its place at x 320.
		Object guard = unit(7);
		// Three strikes beat it (state 12, then down in 13).
		for (int i = 0; i < 40 && of(guard, "state") < 12; i++) {
			phone.field("Unit.timer").setInt(phone.player(), 9);
			// Standing 9 pixels before the guard puts the strike box, x 4 to 13 from the player,
			// over the guard's box, x -5 to 4 from the guard.
			phone.moveTo((of(guard, "posX") >> 8) - 9, 103);
			phone.press(Phone.FIRE);
			phone.frames(4);
		}
		assertEquals(0, of(guard, "timer"));
		// Down, it waits for the fire key; the player leaps (state 12) and finishes it.
		for (int i = 0; i < 20 && of(guard, "state") != 14; i++) {
			// FIRE is pressed only with the guard down and the player standing or walking, so it
			// starts a new action.
			if (of(guard, "state") == 13 && player("state") <= 1) {
				phone.moveTo((of(guard, "posX") >> 8) - 12, 103);
				phone.press(Phone.FIRE);
			}
			phone.frames(1);
		}
		// It goes on to 14 only while the player leaps (state 12).
		assertEquals(14, of(guard, "state"));
		for (int i = 0; i < 20 && active(7); i++) {
			phone.frames(1);
		}
		assertTrue(!active(7));
		// Finishing the guard starts the level's effect unit.
		assertTrue(((boolean[]) Phone.member(phone.get("Level.effect"), "flags"))[3]);
	}

	@Test
	public void shieldSendsTheBladeBackIntoTheThrower() throws Exception {
		level(3, 4);
		phone.moveTo(262, 87);
		phone.frames(2);
		Object guard = unit(5);
		Object blade = phone.get("Level.persistentActor");
		// Waits for the blade to be thrown (state 15) and to have passed left of x 290, close to
		// the player at 262.
		for (int i = 0; i < 60 && !(of(blade, "state") == 15 && of(blade, "posX") >> 8 < 290); i++) {
			phone.frames(1);
		}
		// A double tap toward the thrower raises the shield.
		phone.display().keyPressed(Phone.RIGHT);
		phone.display().keyReleased(Phone.RIGHT);
		phone.frames(1);
		phone.display().keyPressed(Phone.RIGHT);
		for (int i = 0; i < 30 && of(blade, "state") == 15; i++) {
			phone.frames(1);
		}
		phone.display().keyReleased(Phone.RIGHT);
		assertEquals(16, of(blade, "state"));
		for (int i = 0; i < 30 && of(guard, "timer") == 3; i++) {
			phone.frames(1);
		}
		// The blade sent back lowers the guard's timer from 3 to 2.
		assertEquals(2, of(guard, "timer"));
	}

	@Test
	public void bladeThrownLeftBreaksAfterItsReach() throws Exception {
		level(3);
		phone.moveTo(262, 87);
		Object blade = phone.get("Level.persistentActor");
		for (int i = 0; i < 60 && !((boolean[]) Phone.member(blade, "flags"))[3]; i++) {
			phone.frames(1);
		}
		int from = of(blade, "leftLimit") >> 8;
		// Out of its way, behind the thrower.
		phone.moveTo(340, 87);
		for (int i = 0; i < 100 && of(blade, "state") == 15; i++) {
			phone.frames(1);
		}
		assertEquals(17, of(blade, "state"));
		assertTrue(from - (of(blade, "posX") >> 8) < 140);
	}

	@Test
	public void plateSetsOffItsTrap() throws Exception {
		level(2);
		phone.moveTo(120, 103);
		phone.frames(2);
		Object trap = unit(4);
		// Row 4 of level 2 is the trap, which starts in state 2.
		assertEquals(2, of(trap, "state"));
		phone.moveTo(140, 103);
		for (int i = 0; i < 40 && of(trap, "state") != 1; i++) {
			phone.frames(1);
		}
		// Row 3, the plate at x 140, is pressed, and its trap falls to the floor.
		assertEquals(1, of(unit(3), "state"));
		assertEquals(1, of(trap, "state"));
		assertEquals(103, of(trap, "posY") >> 8);
	}

	@Test
	public void heldItemIsRefused() throws Exception {
		level(0, 1);
		phone.moveTo(262, 103);
		// The level starts with item 1 already held, so walking toward the dagger's row at x 276
		// must give no text.
		holdUntil(Phone.RIGHT, 1);
		phone.display().keyPressed(Phone.RIGHT);
		phone.frames(8);
		phone.display().keyReleased(Phone.RIGHT);
		// The player walks through x 276 without stopping, and the item's unit stays active.
		assertTrue(player("posX") >> 8 > 276);
		assertEquals(-1, phone.num("GameCanvas.messageIndex"));
		assertTrue(active(5));
	}
}
