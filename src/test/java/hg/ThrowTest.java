package hg;

import static hg.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Throwing the dice by keys (TiltSensor.handleKey) and by tilting (TiltSensor.dataReceived, fed
 * by the stand-in accelerometer from the system property "tilt"), in the dice roller's throw
 * stage 0xd02. The options menu (19) decides which of the two may throw.
 */
public class ThrowTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.startToMenu();
		// Three D6 on the counters of menu 10, then "Roll" (action 6), on the event thread.
		final Object[] done = new Object[1];
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
			public void run() {
				try {
					((Hashtable) Emulator.get("hg.HG", "variables")).put(Integer.valueOf(6), Integer.valueOf(3));
					Emulator.set("hg.HG", "diceCount", 3);
					Emulator.call("hg.HG", "handleAction", 6, 0);
					done[0] = Boolean.TRUE;
				} catch (Throwable t) {
					done[0] = t;
				}
			}
		});
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return done[0] != null;
			}
		});
		assertEquals(Boolean.TRUE, done[0]);
	}

	/**
	 * With "throw by tilting" (option 8 = 1, the default) key 5 leaves the dice lying; with "keys
	 * and tilting" it shakes them, and the throw ends in stage 0xd03.
	 */
	@Test
	public void aKeyThrowsOnlyWhenTheOptionsLetKeysThrow() throws Exception {
		chooseThrowing(451);
		long[] before = positions();
		Emulator.key('5');
		Emulator.frames(10);
		assertTrue(Arrays.equals(before, positions()));
		assertFalse(triggered());

		chooseThrowing(453);
		before = positions();
		Emulator.key('5');
		assertTrue(triggered());
		assertFalse(Arrays.equals(before, positions()));
		waitStage(0xd03);
	}

	/**
	 * With "throw by keys" (option 9 = 1) the sensor is ignored; with "throw by tilting" a tilt of
	 * 1.5 g along y moves the dice, and the throw ends in stage 0xd03 once the phone lies flat.
	 */
	@Test
	public void aTiltThrowsOnlyWhenTheOptionsLetTiltThrow() throws Exception {
		try {
			chooseThrowing(452);
			long[] before = positions();
			System.setProperty("tilt", "0,1500,1000");
			Emulator.frames(15);
			assertTrue(Arrays.equals(before, positions()));
			assertFalse(triggered());
			System.setProperty("tilt", "0,0,1000");

			chooseThrowing(451);
			before = positions();
			System.setProperty("tilt", "0,1500,1000");
			Emulator.frames(15);
			assertTrue(triggered());
			assertFalse(Arrays.equals(before, positions()));
			System.setProperty("tilt", "0,0,1000");
			waitStage(0xd03);
		} finally {
			System.clearProperty("tilt");
		}
	}

	/**
	 * Picks a throwing option in the options menu, opened from the in-game menu of the throw
	 * stage, saves it and resumes. Returns once the dice have lain still for five frames.
	 */
	private static void chooseThrowing(int text) throws Exception {
		if (hg("stage") == 0xd03) {
			Emulator.key(Emulator.SOFT_LEFT); // throw again
		}
		waitStage(0xd02);
		Emulator.key(Emulator.SOFT_RIGHT);
		waitScene(17);
		select(403, true); // Options
		waitScene(19);
		select(text, true);
		Emulator.key(Emulator.SOFT_LEFT); // save
		waitScene(17);
		select(442, true); // Resume
		Emulator.waitFor(new Emulator.Condition() {
			long[] last;

			public boolean holds() throws Exception {
				long[] now = positions();
				boolean still = hg("state") == 0 && Arrays.equals(last, now);
				last = now;
				Emulator.frames(5);
				return still;
			}
		});
	}

	private static boolean triggered() throws Exception {
		return ((Boolean) Emulator.get("unnamed.TiltSensor", "triggered")).booleanValue();
	}

	/** Where the dice lie, in no order: Puck.simulate shuffles them on every frame. */
	private static long[] positions() throws Exception {
		Object[] dice = (Object[]) Emulator.get("unnamed.GameScene", "sprites");
		long[] p = new long[dice.length];
		for (int d = 0; d < dice.length; d++) {
			p[d] = ((long) ((Integer) get(dice[d], "posX")).intValue() << 32) | ((Integer) get(dice[d], "posY")).intValue() & 0xffffffffL;
		}
		Arrays.sort(p);
		return p;
	}

	private static void waitStage(final int stage) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return hg("stage") == stage && hg("state") == 0;
			}
		});
	}
}
