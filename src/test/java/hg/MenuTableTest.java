package hg;

import static hg.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The menu table /mt as Menu.loadMenuTable reads it, and the rules of moving through menus on the
 * keys: back (4101) with its history, the soft keys, disabled items, exit (4100). The tests share
 * one emulator and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTableTest {

	@BeforeClass
	public static void startToMainMenu() throws Exception {
		Emulator.startToMainMenu();
	}

	@Test
	public void a_everyRecordHasTheSizeOfItsTypeAndEveryMenuOpenedHasAnItem() throws Exception {
		int[][][] table = (int[][][]) get("unnamed.Menu", "menuTable");
		assertEquals(48, table.length);
		Map<Integer, Integer> sizes = new HashMap<Integer, Integer>();
		int[] typeAndSize = {1, 6, 2, 6, 101, 6, 102, 5, 103, 6, 104, 5, 105, 4, 201, 7, 202, 6, 203, 7, 204, 9, 205, 4,
				206, 4, 207, 3, 208, 7};
		for (int i = 0; i < typeAndSize.length; i += 2) {
			sizes.put(typeAndSize[i], typeAndSize[i + 1]);
		}
		// The menus the code opens by number, and those that the table's commands open.
		TreeSet<Integer> opened = new TreeSet<Integer>();
		for (int id : new int[] {0, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 40, 42, 46, 47}) {
			opened.add(id);
		}
		for (int[][] menu : table) {
			assertEquals(1, menu[0].length);
			assertTrue(menu[0][0] >= 1 && menu[0][0] <= 4);
			for (int i = 1; i < menu.length; i++) {
				assertEquals("type " + menu[i][0], sizes.get(menu[i][0]), Integer.valueOf(menu[i].length));
				int command = menu[i][0] < 100 ? menu[i][3] : menu[i][0] == 201 || menu[i][0] == 202 ? menu[i][4] : 0;
				if ((command & 0xf000) == 0x4000 || (command & 0xf000) == 0x5000) {
					opened.add(command & 0xfff);
				}
			}
		}
		opened.remove(20); // the records menu: its rows are all made by code
		for (int id : opened) {
			boolean item = false;
			for (int i = 1; i < table[id].length; i++) {
				item |= table[id][i][0] >= 100;
			}
			assertTrue("menu " + id + " has no item", item);
		}
		// A slider: min, max, value, option, step, steps.
		assertEquals(java.util.Arrays.toString(new int[] {204, 0, 0, 0, 100, 0, 4, 10, 0}),
				java.util.Arrays.toString(table[19][4]));
	}

	@Test
	public void b_backReturnsToTheMenuAndItemBefore() throws Exception {
		select(7);
		key(SOFT_LEFT); // on a button the left key acts as fire
		assertEquals(3, sceneState());
		key(FIRE);
		assertEquals(4, sceneState());
		assertEquals(4101, get(currentScene(), "rightKey"));
		key(SOFT_RIGHT);
		assertEquals(3, sceneState());
		assertEquals(0, selected());
		key(SOFT_RIGHT);
		assertEquals(0, sceneState());
		assertEquals(7, selected());
		key(SOFT_RIGHT); // no history: no right key
		assertEquals(0, sceneState());
	}

	@Test
	public void c_disabledItemDoesNothing() throws Exception {
		select(0);
		key(FIRE);
		assertEquals(8, sceneState()); // the game list; not activated, no game is open
		key(DOWN);
		int[] item = item(selected());
		assertEquals(1, item[2] & 1);
		key(FIRE);
		key(SOFT_LEFT);
		assertEquals(8, sceneState());
		assertEquals(0, get("hg.HG", "gameKind"));
		key(SOFT_RIGHT);
		assertEquals(0, sceneState());
	}

	@Test
	public void z_exitLeavesTheProgram() throws Exception {
		Object midlet = get("hg.HG", "instance");
		select(8);
		// Frames stop with the program, so the key is not followed by frames.
		display().keyPressed(FIRE);
		waitFor(() -> !(Boolean) get("hg.HG", "started"));
		assertFalse((Boolean) get("hg.HG", "started"));
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		int ticks = (Integer) get("hg.HG", "ticks");
		Thread.sleep(200);
		assertEquals(ticks, get("hg.HG", "ticks"));
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
