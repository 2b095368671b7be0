package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The dice roller 0xd00 (unnamed.GameScene). The program offers it without activation, so it is
 * reached by keys from the entry menu.
 */
public class DiceRollerTest {

	private static final long SEED = 1;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.startToMenu();
	}

	/**
	 * Not activated, "Play demo" leads to the main menu, whose game list keeps the four games
	 * disabled while the dice roller stays open. By keys: Options, throw by keys; Dice roller, two
	 * D4 and one D6 on the counters of menu 10; Roll (action 6) loads stage 0xd01. A seeded throw
	 * with key 5 in stage 0xd02 brings the chosen dice to rest in stage 0xd03.
	 */
	@Test
	public void rollsTheChosenDiceFromTheMainMenuByKeys() throws Exception {
		toMainMenu();
		select(65544, true); // Play, not activated
		waitScene(8);
		int disabled = 0;
		for (int[] item : items()) {
			disabled += item[0] == 201 && (item[2] & 1) != 0 ? 1 : 0;
		}
		assertEquals(4, disabled);
		Emulator.key(Emulator.SOFT_RIGHT);
		waitScene(0);
		select(403, true); // Options
		waitScene(19);
		select(452, true); // throw by keys
		Emulator.key(Emulator.SOFT_LEFT); // save
		waitScene(0);
		select(402, true); // Dice roller
		waitScene(10);
		clearCounters();
		select(343, false); // D4
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.RIGHT);
		select(344, false); // D6
		Emulator.key(Emulator.RIGHT);
		select(441, false); // Roll
		final boolean[] thrown = new boolean[1];
		drive(SEED, new Step() {
			int frame, entered;

			public boolean next() throws Throwable {
				if (++frame == 1) {
					press(Emulator.FIRE);
				}
				if (hg("stage") != 0xd02 || hg("transition") != 0) {
					entered = frame;
				} else if (frame - entered == 5) {
					press('5');
					thrown[0] = true;
				}
				return !(thrown[0] && hg("stage") == 0xd03 && atRest());
			}
		}, 30);
		Object[] dice = (Object[]) Emulator.get("unnamed.GameScene", "sprites");
		assertEquals(3, dice.length);
		int d4 = 0;
		for (Object die : dice) {
			int kind = ((Integer) get(die, "kind")).intValue();
			int face = ((Integer) get(die, "frame")).intValue();
			d4 += kind == 4 ? 1 : 0;
			assertTrue(kind + ": " + face, kind == 4 || kind == 6);
			assertTrue(kind + ": " + face, face >= 0 && face < kind);
		}
		assertEquals(2, d4);
		assertEquals(Boolean.FALSE, Emulator.get("unnamed.TiltSensor", "enabled"));
	}

	/**
	 * The counters of menu 10 add their dice to the total each time the menu is laid out, and
	 * leaving the main menu clears the total. So the total equals the counters whenever the menu
	 * opens, after going back as after a roll, and with every counter at 0 "Roll" is disabled.
	 */
	@Test
	public void theCountersTotalStaysRightWhenTheMenuOpensAgain() throws Exception {
		toMainMenu();
		select(402, true);
		waitScene(10);
		assertEquals(counted(), hg("selectedEntry"));
		select(343, false);
		Emulator.key(Emulator.RIGHT);
		assertEquals(counted(), hg("selectedEntry"));
		Emulator.key(Emulator.SOFT_RIGHT); // back
		waitScene(0);
		select(402, true);
		waitScene(10);
		assertEquals(counted(), hg("selectedEntry"));
		select(441, true); // Roll
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return hg("stage") == 0xd02 && hg("state") == 0;
			}
		});
		toMainMenu();
		select(402, true);
		waitScene(10);
		assertEquals(counted(), hg("selectedEntry"));
		clearCounters();
		assertEquals(0, hg("selectedEntry"));
		assertEquals(1, items()[findItem(441)][2] & 1);
	}

	/** From the entry menu through "Play demo" and the sound question, from a roll by quitting. */
	private static void toMainMenu() throws Exception {
		if (scene() == 46) {
			select(467, true);
			waitScene(18);
			select(408, true);
		} else if (scene() == -1) {
			Emulator.key(Emulator.SOFT_RIGHT);
			waitScene(17);
			select(443, true); // Main menu
			waitScene(40);
			select(408, true); // Yes
		}
		for (int i = 0; i < 5 && scene() != 0; i++) {
			Emulator.key(Emulator.SOFT_RIGHT); // back
		}
		waitScene(0);
	}

	/** Sets every counter of menu 10 back to 0 with the left key. */
	private static void clearCounters() throws Exception {
		int[][] items = items();
		for (int i = 0; i < items.length; i++) {
			if (items[i][0] == 208 && items[i][6] > 0) {
				select(items[i][3], false);
				for (int n = items[i][6]; n > 0; n--) {
					Emulator.key(Emulator.LEFT);
				}
			}
		}
	}

	private static int counted() throws Exception {
		int n = 0;
		for (int[] item : items()) {
			n += item[0] == 208 ? item[6] : 0;
		}
		return n;
	}

	private static boolean atRest() throws Exception {
		for (Object die : (Object[]) Emulator.get("unnamed.GameScene", "sprites")) {
			if (((Integer) get(die, "velX")).intValue() != 0 || ((Integer) get(die, "velY")).intValue() != 0) {
				return false;
			}
		}
		return true;
	}

	// Menu helpers: the top scene's items, and moving down to the item with a given text.

	private static int[][] items() throws Exception {
		Object menu = ((Object[]) Emulator.get("hg.HG", "scenes"))[hg("sceneTop")];
		return java.util.Arrays.copyOf((int[][]) get(menu, "items"), ((Integer) get(menu, "itemCount")).intValue());
	}

	private static int findItem(int text) throws Exception {
		int[][] items = items();
		for (int i = 0; i < items.length; i++) {
			if (items[i].length > 3 && items[i][3] == text) {
				return i;
			}
		}
		throw new AssertionError("no item " + text);
	}

	private static void select(int text, boolean fire) throws Exception {
		int index = findItem(text);
		Object menu = ((Object[]) Emulator.get("hg.HG", "scenes"))[hg("sceneTop")];
		for (int i = 0; i < 30 && ((Integer) get(menu, "selected")).intValue() != index; i++) {
			Emulator.key(Emulator.DOWN);
		}
		assertEquals(index, get(menu, "selected"));
		if (fire) {
			Emulator.key(Emulator.FIRE);
		}
	}

	private static void waitScene(final int state) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return scene() == state && hg("state") == 1;
			}
		});
	}

	// Lockstep helpers. A step runs on the event thread between two of HG's frames, so keys,
	// seeds and checks land on exact frames. HG.paintBackground reseeds the random numbers from
	// the clock while a fade is painted, so drive seeds again after every fade; it also seeds
	// while a game loads, since the first stage deals at once. While a game loads, the game clock
	// also stands on the next multiple of CLOCK, as loading takes a varying number of frames and
	// PlayerPanel draws some random numbers with bounds taken from HG.ticks (ticks / 10 % 257);
	// the paint code steps by ticks / 40, 100, 120, 200 and 500. Calls go through method
	// handles: on Java 17 a method called more than 15 times by core reflection gets a generated
	// accessor class, which the MIDlet class loader cannot define.

	private static final int CLOCK = 771000;

	private interface Step {
		boolean next() throws Throwable;
	}

	private static Object call(String cls, String name, Object... args) throws Throwable {
		for (Method m : Emulator.type(cls).getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static int hg(String name) throws Exception {
		return ((Number) Emulator.get("hg.HG", name)).intValue();
	}

	private static Object get(Object o, String name) throws Exception {
		return Emulator.field(o.getClass(), name).get(o);
	}

	private static void put(Object o, String name, Object value) throws Exception {
		Emulator.field(o.getClass(), name).set(o, value);
	}

	private static int scene() throws Exception {
		int top = hg("sceneTop");
		return top < 0 ? -1 : ((Integer) get(((Object[]) Emulator.get("hg.HG", "scenes"))[top], "state")).intValue();
	}

	/** Queues a press and a release; HG reads them as one press on its next frame but one. */
	private static void press(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	private static void drive(final long seed, final Step step, int seconds) throws Exception {
		final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		final Object events = Emulator.field(Display.class, "eventDispatcher").get(display);
		final CountDownLatch done = new CountDownLatch(1);
		final Throwable[] error = new Throwable[1];
		display.callSerially(new Runnable() {
			boolean started, fading = true;
			int seeds, clock;

			public void run() {
				try {
					// Start while no paint is queued: paints come every second frame, and some
					// draw random numbers, so their place among the frames must not vary.
					started |= Emulator.field(events.getClass(), "scheduledPaintEvent").get(events) == null;
					if (!started) {
						display.callSerially(this);
						return;
					}
					boolean fade = hg("transition") != 0;
					if (hg("state") == 5) {
						clock = clock == 0 ? (hg("ticks") / CLOCK + 1) * CLOCK : clock;
						Emulator.set("hg.HG", "ticks", clock);
						call("unnamed.Utils", "seedRandom", seed * 1000 + seeds);
					} else if (fading && !fade) {
						call("unnamed.Utils", "seedRandom", seed * 1000 + seeds++);
					}
					clock = hg("state") == 5 ? clock : 0;
					fading = fade;
					if (step.next()) {
						display.callSerially(this);
						return;
					}
				} catch (Throwable t) {
					error[0] = t;
				}
				done.countDown();
			}
		});
		if (!done.await(seconds, TimeUnit.SECONDS)) {
			throw new AssertionError("timed out");
		}
		if (error[0] instanceof Error) {
			throw (Error) error[0];
		}
		if (error[0] != null) {
			throw new RuntimeException(error[0]);
		}
	}
}
