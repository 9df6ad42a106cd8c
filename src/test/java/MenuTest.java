/*
 * Drives the main menu on the emulated phone and reads GameCanvas and Player2 statics through
 * Phone. Entries are numbered 0 to 7 by menuCursor, and FIRE opens each one's screen, whose
 * GameCanvas.state is asserted. Progress is held in levelDoneFlags, Player2.powerups and the
 * scores array, and is saved to record 1 of the POP2RECORD store. Two tests hand store() from a
 * closed phone to a new one to check that it survives a restart. Each test gets a fresh MIDlet
 * through Phone.atMenu, and end() closes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The menu jobs J2, J3 up to loading, J6, J7, J8, J9 and J16, pressed on the phone's keys. */
public class MenuTest {
	Phone phone;

	@After
	public void end() throws Exception {
		phone.close();
	}

	@Test
	public void cursorSkipsContinueAndLevelsWithoutProgress() throws Exception {
		phone = Phone.atMenu(null);
		assertEquals(0, phone.num("GameCanvas.menuCursor"));
		phone.press(Phone.DOWN);
		// With no progress, DOWN from entry 0 skips Continue (1) and the level select (2) and
		// lands on 3.
		assertEquals(3, phone.num("GameCanvas.menuCursor"));
		phone.press(Phone.UP);
		assertEquals(0, phone.num("GameCanvas.menuCursor"));
		phone.press(Phone.UP);
		// UP from the first entry wraps round to the last, 7.
		assertEquals(7, phone.num("GameCanvas.menuCursor"));
		// With level 1 done both show; with all 8 done Continue is skipped.
		phone.bytes("GameCanvas.levelDoneFlags")[0] = 1;
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		// From 7, two DOWN presses wrap to 0 and then reach 1, which shows now that a level is
		// done.
		assertEquals(1, phone.num("GameCanvas.menuCursor"));
		java.util.Arrays.fill(phone.bytes("GameCanvas.levelDoneFlags"), (byte) 1);
		phone.press(Phone.UP);
		phone.press(Phone.DOWN);
		// With all eight done, UP from 1 returns to 0, and DOWN then passes over 1 to 2.
		assertEquals(2, phone.num("GameCanvas.menuCursor"));
	}

	@Test
	public void newGameShowsTheStoryThenLoadsLevelOne() throws Exception {
		phone = Phone.atMenu(null);
		// Without progress, New Game opens the story (state 9) with no reset prompt.
		phone.press(Phone.FIRE);
		assertEquals(9, phone.num("GameCanvas.state"));
		for (int page = 0; page < 6 && phone.num("GameCanvas.state") == 9; page++) {
			phone.press(Phone.RIGHT);
		}
		// The story ends in loading (state 4) with the first level chosen.
		assertEquals(4, phone.num("GameCanvas.state"));
		assertEquals(0, phone.num("GameCanvas.selectedLevel"));
	}

	@Test
	public void resetPromptNoKeepsYesWipesProgress() throws Exception {
		phone = Phone.atMenu(null);
		phone.bytes("GameCanvas.levelDoneFlags")[0] = 1;
		phone.bytes("Player2.powerups")[1] = 1;
		((short[]) phone.get("GameCanvas.scores"))[0] = 450;
		phone.press(Phone.FIRE);
		// With progress present, New Game asks first, in state 7.
		assertEquals(7, phone.num("GameCanvas.state"));
		// SOFT_LEFT answers No: back to the menu with the flags untouched.
		phone.press(Phone.SOFT_LEFT);
		assertEquals(2, phone.num("GameCanvas.state"));
		assertEquals(1, phone.bytes("GameCanvas.levelDoneFlags")[0]);
		phone.menuTo(0);
		phone.press(Phone.FIRE);
		// SOFT_RIGHT answers Yes: flags and items are cleared and the story starts.
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(9, phone.num("GameCanvas.state"));
		assertEquals(0, phone.bytes("GameCanvas.levelDoneFlags")[0]);
		assertEquals(0, phone.bytes("Player2.powerups")[1]);
		// Scores outlive the reset.
		assertEquals(450, ((short[]) phone.get("GameCanvas.scores"))[0]);
	}

	@Test
	public void hintsAndSoundToggleSilenceAndAreSaved() throws Exception {
		phone = Phone.atMenu(null);
		phone.menuTo(3);
		phone.press(Phone.FIRE);
		assertEquals(0, phone.num("GameCanvas.hintsOn"));
		assertEquals(8, phone.num("GameCanvas.currentSound"));
		// DOWN moves to entry 4, the sound toggle.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(0, phone.num("GameCanvas.soundOn"));
		// The select sound of the toggle itself no longer plays.
		assertEquals(7, phone.num("GameCanvas.currentSound"));
		phone.close();
		// The new phone reuses the closed phone's record store, so both toggles must be read back
		// from the saved record.
		phone = Phone.atMenu(phone.store());
		assertEquals(0, phone.num("GameCanvas.hintsOn"));
		assertEquals(0, phone.num("GameCanvas.soundOn"));
		assertEquals(-1, phone.num("GameCanvas.currentSound"));
	}

	@Test
	public void controlsPageForwardBackAndLeave() throws Exception {
		phone = Phone.atMenu(null);
		phone.menuTo(5);
		phone.press(Phone.FIRE);
		assertEquals(11, phone.num("GameCanvas.state"));
		phone.press(Phone.RIGHT);
		// RIGHT scrolls the controls text by 9, and LEFT scrolls it back to 0.
		assertEquals(9, phone.num("GameCanvas.scrollOffset"));
		phone.press(Phone.LEFT);
		assertEquals(0, phone.num("GameCanvas.scrollOffset"));
		// LEFT at offset 0 leaves the screen for the menu.
		phone.press(Phone.LEFT);
		assertEquals(2, phone.num("GameCanvas.state"));
		phone.press(Phone.FIRE);
		// Up to five SOFT_RIGHT presses, stopping as soon as state 11 is left.
		for (int page = 0; page < 5 && phone.num("GameCanvas.state") == 11; page++) {
			phone.press(Phone.SOFT_RIGHT);
		}
		assertEquals(2, phone.num("GameCanvas.state"));
	}

	@Test
	public void aboutShowsTheManifestVersion() throws Exception {
		phone = Phone.atMenu(null);
		phone.menuTo(6);
		phone.press(Phone.FIRE);
		assertEquals(12, phone.num("GameCanvas.state"));
		// midlet is an instance field of the canvas, so it is read with Phone.member and not
		// Phone.get.
		Object midlet = Phone.member(phone.canvas(), "midlet");
		// getAppProperty returns the MIDlet-Version attribute that the jar's manifest gives.
		assertEquals("1.0.0", phone.call(midlet, "getAppProperty", "MIDlet-Version"));
		for (int page = 0; page < 8 && phone.num("GameCanvas.state") == 12; page++) {
			phone.press(Phone.DOWN);
		}
		assertEquals(2, phone.num("GameCanvas.state"));
	}

	@Test
	public void exitPromptNoReturnsYesEnds() throws Exception {
		phone = Phone.atMenu(null);
		// UP from entry 0 wraps to 7, the exit entry. FIRE opens its prompt in state 1.
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		assertEquals(1, phone.num("GameCanvas.state"));
		phone.press(Phone.SOFT_LEFT);
		assertEquals(2, phone.num("GameCanvas.state"));
		phone.press(Phone.FIRE);
		// A second FIRE reopens the prompt, and SOFT_RIGHT (Yes) clears running, which ends the
		// game loop.
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, phone.num("GameCanvas.running"));
	}

	@Test
	public void progressIsKeptAcrossStarts() throws Exception {
		phone = Phone.atMenu(null);
		phone.bytes("GameCanvas.levelDoneFlags")[0] = 1;
		phone.bytes("GameCanvas.levelDoneFlags")[1] = 1;
		phone.bytes("Player2.powerups")[2] = 1;
		((short[]) phone.get("GameCanvas.scores"))[1] = 380;
		phone.close();
		phone = Phone.atMenu(phone.store());
		// After a restart with progress, the cursor starts on Continue.
		assertEquals(1, phone.num("GameCanvas.menuCursor"));
		// DOWN stops at 2, because completed levels make the level select show.
		phone.press(Phone.DOWN);
		assertEquals(2, phone.num("GameCanvas.menuCursor"));
		assertEquals(1, phone.bytes("GameCanvas.levelDoneFlags")[1]);
		assertEquals(1, phone.bytes("Player2.powerups")[2]);
		assertEquals(380, ((short[]) phone.get("GameCanvas.scores"))[1]);
	}

	@Test
	public void recordLayoutRoundTripsScores() throws Exception {
		phone = Phone.atMenu(null);
		short[] scores = (short[]) phone.get("GameCanvas.scores");
		scores[0] = 450;
		scores[7] = -300;
		// saveProgress and loadProgress are static and are called by name on the class.
		phone.call("GameCanvas", "saveProgress");
		RecordStore store = RecordStore.openRecordStore("POP2RECORD", false);
		byte[] record = store.getRecord(1);
		assertEquals(36, record.length);
		// Scores start at byte 20 as little-endian shorts. 450 is 0x01C2, so byte 20 holds 0xC2
		// and byte 21 holds 1.
		assertEquals((byte) 0xC2, record[20]);
		assertEquals(1, record[21]);
		// scores[7] sits in bytes 34 and 35. -300 is 0xFED4, so its high byte 0xFE is negative as
		// a Java byte.
		assertTrue(record[35] < 0);
		scores[0] = scores[7] = 0;
		phone.call("GameCanvas", "loadProgress");
		assertEquals(450, scores[0]);
		assertEquals(-300, scores[7]);
	}

	@Test
	public void recordOfAnotherSizeIsIgnoredAndEmptyStoreResets() throws Exception {
		phone = Phone.atMenu(null);
		phone.bytes("GameCanvas.levelDoneFlags")[0] = 1;
		RecordStore store = RecordStore.openRecordStore("POP2RECORD", false);
		// A 10-byte record is added beside the saved one. loadProgress leaves the flags set in
		// memory as they were.
		store.addRecord(new byte[10], 0, 10);
		phone.call("GameCanvas", "loadProgress");
		assertEquals(1, phone.bytes("GameCanvas.levelDoneFlags")[0]);
		RecordStore.deleteRecordStore("POP2RECORD");
		// With the store deleted, loading resets progress and creates the store again.
		phone.call("GameCanvas", "loadProgress");
		assertEquals(0, phone.bytes("GameCanvas.levelDoneFlags")[0]);
		assertNotEquals(null, RecordStore.openRecordStore("POP2RECORD", false));
	}
}
