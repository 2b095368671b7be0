package hg;

import static hg.Emulator.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The sound question (menu 18, actions 31/32) and the options menu 19 on the keys: sliders act at
 * once, 4098 saves record 0, 4099 restores the backup taken on opening. The tests share one
 * emulator and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

	@BeforeClass
	public static void startWithoutRecords() throws Exception {
		startToMenu();
		assertFalse((Boolean) call("unnamed.Utils", "hasRecord", 0));
	}

	@Test
	public void a_answerNoSwitchesSoundOffAndTitleMusicStaysSilent() throws Exception {
		toMainMenu(false);
		assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 10}, options());
		assertEquals(1, soundStatus(0));
		assertNull(soundPlayer(0));
	}

	@Test
	public void b_keysChangeOptionsAndSaveKeepsThemAfterRestart() throws Exception {
		openOptions();
		key(RIGHT);
		key(RIGHT);
		key(RIGHT);
		// The music slider switched music on again, and its preview (sound 2) plays.
		assertEquals(30, option(4));
		assertEquals(1, option(1));
		assertEquals(0, soundStatus(2));
		select(3);
		key(RIGHT);
		select(4);
		key(FIRE); // vibration off
		select(7);
		key(FIRE); // throw by keys: the radio group clears "tilting"
		select(10);
		key(LEFT);
		assertEquals(1, option(6)); // check boxes are written back only by 4098
		key(SOFT_LEFT);
		assertEquals(0, sceneState());
		byte[] saved = {1, 1, 1, 0, 30, 10, 0, 1, 0, 1, 0, 9};
		assertArrayEquals(saved, options());
		assertArrayEquals(saved, record0());

		restart();
		assertArrayEquals(saved, options());
		toEntryMenu();
		// Yes keeps the saved volumes and switches music and effects on by them.
		toMainMenu(true);
		assertArrayEquals(new byte[] {0, 1, 1, 0, 30, 10, 0, 1, 0, 1, 0, 9}, options());
		assertEquals(0, soundStatus(0));
	}

	@Test
	public void c_restoreUndoesSlidersAndKeepsTheRecord() throws Exception {
		byte[] before = options();
		byte[] record = record0();
		openOptions();
		key(LEFT);
		key(LEFT);
		key(LEFT);
		assertEquals(0, option(4));
		assertEquals(0, option(1));
		select(4);
		key(FIRE);
		key(SOFT_RIGHT);
		assertEquals(0, sceneState());
		assertArrayEquals(before, options());
		assertArrayEquals(record, record0());
	}

	@Test
	public void d_effectPreviewPlaysAgainAfterItsEnd() throws Exception {
		openOptions();
		select(3); // effects: the preview is sound 3, half a second long
		display().keyPressed(RIGHT);
		waitFor(() -> soundStatus(3) == 0);
		display().keyReleased(RIGHT);
		// Its player closes at the end of the sound and is dropped.
		waitFor(() -> soundStatus(3) == 1 && soundPlayer(3) == null);
		display().keyPressed(RIGHT);
		waitFor(() -> soundStatus(3) == 0);
		display().keyReleased(RIGHT);
		key(SOFT_RIGHT);
		assertEquals(0, sceneState());
	}

	private static void openOptions() throws Exception {
		select(5);
		key(FIRE);
		assertEquals(19, sceneState());
		assertEquals(1, selected());
	}

	/** Record 0: a length byte of 12, then the 12 option bytes. */
	private static byte[] record0() throws Exception {
		DataInputStream record = (DataInputStream) call("unnamed.Utils", "openReader", 0);
		assertEquals(12, record.readByte());
		byte[] bytes = new byte[12];
		record.readFully(bytes);
		assertEquals(-1, record.read());
		return bytes;
	}

	private static byte[] options() throws Exception {
		call("hg.HG", "getOption", 0);
		return ((byte[]) get("hg.HG", "options")).clone();
	}

	private static int option(int i) throws Exception {
		return options()[i];
	}
}
