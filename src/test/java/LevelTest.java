/*
 * Loads levels, continues, selects levels, scores, pauses and ends the game by pressing keys on
 * the emulated phone and by reading or setting GameCanvas, Level and Player2 statics by name
 * through Phone. State 2 is the main menu and state 0 is play, since Phone.atMenu and Phone.play
 * wait for them; play() enters loading by setting state 4. Every test starts a new MIDlet at the
 * menu with an empty in-memory record store, and end() closes it afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Loading, continue, level select, results, pause and the ending: J10, J4, J5, J13, J14, J15. */
public class LevelTest {
	/**
	 * Assigned first thing in every test; end() closes whatever phone it holds.
	 */
	Phone phone;

	@After
	public void end() throws Exception {
		phone.close();
	}

	@Test
	public void everyLevelLoadsThroughTheThirteenSteps() throws Exception {
		phone = Phone.atMenu(null);
		// The running MIDlet instance is kept so that an identity check can later tell whether it
		// was ended.
		Object midlet = MIDletBridge.getCurrentMIDlet();
		for (int level = 0; level < 8; level++) {
			phone.play(level);
			// A failed section size check ends the MIDlet.
			assertSame(midlet, MIDletBridge.getCurrentMIDlet());
			// Levels 0 to 7 are the eight maps of the pack, each loaded in turn from the state set
			// at the end of the last pass.
			assertEquals(level, phone.num("GameCanvas.currentLevel"));
			assertEquals(48, phone.num("GameCanvas.levelWidth"));
			// The smallest level of the pack has six actor rows, so more than five shows that the
			// scene section was read.
			assertTrue(phone.num("Level.entityCount") > 5);
			assertEquals(0, phone.num("GameCanvas.subStep"));
			// Back to the menu state before the next play(), so the loop does not keep running the
			// level just loaded.
			phone.set("GameCanvas.state", 2);
		}
	}

	/** Hands over at most three bytes a read, as a stream may. */
	static class Trickle extends FilterInputStream {
		Trickle(InputStream in) {
			super(in);
		}

		/**
		 * Caps every read at 3 bytes, so a loader that expects one read to fill its buffer gets
		 * short data, while DataInputStream.readFully keeps reading until it has every byte.
		 */
		public int read(byte[] b, int off, int len) throws IOException {
			return super.read(b, off, Math.min(len, 3));
		}
	}

	@Test
	public void levelLoadsTheSameFromAStreamOfShortReads() throws Exception {
		phone = Phone.atMenu(null);
		Object midlet = MIDletBridge.getCurrentMIDlet();
		phone.play(1);
		// The menu's loop leaves loading to the test.
		phone.set("GameCanvas.state", 2);
		// The map and sprites from the normal load are kept as the expected result.
		byte[] map = phone.bytes("GameCanvas.levelData");
		Object[] sprites = (Object[]) phone.get("Level.sprites");
		Object canvas = phone.canvas();
		// stream is an instance field of the canvas, so it is reached through a Field object,
		// because phone.get reads statics only.
		Field stream = phone.type("GameCanvas").getDeclaredField("stream");
		stream.setAccessible(true);
		// Runs loading sub-steps 2 to 7 by hand, so steps 3 to 7 read through the trickling
		// stream.
		for (int step = 2; step <= 7; step++) {
			phone.set("GameCanvas.subStep", step);
			phone.call(canvas, "loadSection");
			if (step == 2) {
				// Wrapped after step 2 has run, so it wraps whatever stream step 2 left in the
				// field.
				stream.set(canvas, new DataInputStream(new Trickle((InputStream) stream.get(canvas))));
			}
		}
		// A failed section size check ends the MIDlet.
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
		assertArrayEquals(map, phone.bytes("GameCanvas.levelData"));
		Object[] read = (Object[]) phone.get("Level.sprites");
		for (int i = 0; i < sprites.length; i++) {
			for (String part : new String[] {"regions", "boxes", "frames", "animations"}) {
				// Each member goes into a one-element array, so assertArrayEquals compares nested
				// arrays deeply whatever their element type.
				assertArrayEquals(part, new Object[] {Phone.member(sprites[i], part)},
						new Object[] {Phone.member(read[i], part)});
			}
		}
	}

	@Test
	public void continueLoadsTheFirstUnfinishedLevel() throws Exception {
		phone = Phone.atMenu(null);
		// Levels at indexes 0, 1 and 3 are done, so Continue must pick index 2, the first unset
		// flag, and not the one after the last set flag.
		phone.bytes("GameCanvas.levelDoneFlags")[0] = 1;
		phone.bytes("GameCanvas.levelDoneFlags")[1] = 1;
		phone.bytes("GameCanvas.levelDoneFlags")[3] = 1;
		phone.menuTo(1);
		phone.press(Phone.FIRE);
		phone.await("GameCanvas.state", 0, 10);
		assertEquals(2, phone.num("GameCanvas.currentLevel"));
	}

	@Test
	public void levelSelectReplaysWithLaterItemsTakenForTheRun() throws Exception {
		phone = Phone.atMenu(null);
		for (int level = 0; level < 4; level++) {
			phone.bytes("GameCanvas.levelDoneFlags")[level] = 1;
		}
		byte[] items = phone.bytes("Player2.powerups");
		items[1] = items[2] = items[3] = items[4] = items[6] = items[7] = 1;
		items[0] = 2;
		phone.menuTo(2);
		phone.press(Phone.FIRE);
		assertEquals(8, phone.num("GameCanvas.state"));
		// Only completed levels are stepped over: from level 1 left wraps to level 4.
		phone.press(Phone.LEFT);
		assertEquals(3, phone.num("GameCanvas.selectedLevel"));
		// Two RIGHT presses go from 3 to 0 (wrapping past the last completed level) and then to 1.
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		assertEquals(1, phone.num("GameCanvas.selectedLevel"));
		phone.press(Phone.FIRE);
		phone.await("GameCanvas.state", 0, 10);
		assertEquals(1, phone.num("GameCanvas.currentLevel"));
		// Level 2 and later give items 2, 3, 4, 6 and 7, each of 6 and 7 with a hit.
		assertEquals(1, items[1]);
		assertEquals(0, items[2] + items[3] + items[4] + items[6] + items[7]);
		assertEquals(0, items[0]);
		// Leaving through the pause menu gives them back.
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(3, phone.num("GameCanvas.state"));
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		assertEquals(2, phone.num("GameCanvas.state"));
		// Each of the five items is back at 1, so the sum is 5.
		assertEquals(5, items[2] + items[3] + items[4] + items[6] + items[7]);
		assertEquals(2, items[0]);
	}

	@Test
	public void reachingTheExitScoresSavesAndNextLoads() throws Exception {
		phone = Phone.atMenu(null);
		phone.play(0);
		phone.set("GameCanvas.hits", 2);
		phone.moveTo(364, 103);
		phone.await("GameCanvas.state", 5, 5);
		// At the results screen startTime holds elapsed seconds. For 12 seconds the score is 500 -
		// 12 - 60 + 50 = 478.
		long seconds = ((Long) phone.get("GameCanvas.startTime")).longValue();
		// 500 less the seconds, less 30 a hit, plus level 1's bonus of 50.
		assertEquals(500 - seconds - 60 + 50, ((short[]) phone.get("GameCanvas.scores"))[0]);
		// The result is saved before any key is pressed on the results screen.
		byte[] record = RecordStore.openRecordStore("POP2RECORD", false).getRecord(1);
		assertEquals(1, record[10]);
		phone.press(Phone.SOFT_RIGHT);
		phone.await("GameCanvas.state", 0, 10);
		assertEquals(1, phone.num("GameCanvas.currentLevel"));
	}

	@Test
	public void pauseExcludesPausedTimeAndMenuRollsItemsBack() throws Exception {
		phone = Phone.atMenu(null);
		phone.play(0);
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(3, phone.num("GameCanvas.state"));
		// At pause this holds the time played so far. On resume the 1.5 seconds spent paused must
		// not be added to it.
		long played = ((Long) phone.get("GameCanvas.startTime")).longValue();
		Thread.sleep(1500);
		phone.press(Phone.FIRE);
		assertEquals(0, phone.num("GameCanvas.state"));
		long now = ((Long) phone.get("GameCanvas.now")).longValue();
		long start = ((Long) phone.get("GameCanvas.startTime")).longValue();
		// If played was 2000 ms, now - start must stay under 3000 ms, which it would not if the
		// paused 1500 ms were counted.
		assertTrue(now - start - played < 1000);
		// An item taken in the attempt is given back when leaving by Menu.
		phone.bytes("Player2.powerups")[1] = 1;
		phone.press(Phone.SOFT_LEFT);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		assertEquals(2, phone.num("GameCanvas.state"));
		assertEquals(0, phone.bytes("Player2.powerups")[1]);
	}

	@Test
	public void finishingLevelEightShowsTheEndingThenLevels() throws Exception {
		phone = Phone.atMenu(null);
		phone.play(7);
		phone.moveTo(372, 103);
		phone.await("GameCanvas.state", 5, 5);
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(10, phone.num("GameCanvas.state"));
		// At most six RIGHT presses. The loop stops as soon as the ending screen (state 10) is
		// left.
		for (int page = 0; page < 6 && phone.num("GameCanvas.state") == 10; page++) {
			phone.press(Phone.RIGHT);
		}
		assertEquals(2, phone.num("GameCanvas.state"));
		// The menu returns with its cursor on entry 2, the level select that FIRE opens in state
		// 8.
		assertEquals(2, phone.num("GameCanvas.menuCursor"));
	}
}
