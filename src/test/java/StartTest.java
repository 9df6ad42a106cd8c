import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** J1: the MIDlet starts in the emulator and reaches the main menu. */
public class StartTest {
	@Test
	public void splashLegalPagesThenMenu() throws Exception {
		Phone phone = new Phone();
		phone.await("GameCanvas.state", 14, 10);
		assertEquals(0, phone.num("GameCanvas.legalPage"));
		// The legal pages lock input.
		phone.press(Phone.SOFT_RIGHT);
		phone.await("GameCanvas.legalPage", 1, 8);
		assertEquals(14, phone.num("GameCanvas.state"));
		phone.await("GameCanvas.state", 2, 8);
		assertNotNull(phone.store().openRecordStore("POP2RECORD", false));
		assertEquals(20, phone.num("GameCanvas.soundCount"));
		phone.close();
	}
}
