package hg;

import static hg.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Pause and resume (pauseApp/startApp, key 0, the in-game menu 17 on the right soft key) with the
 * sounds they stop and start again, and vibration in the dice roller. The dice roller is open to
 * the demo: it is started as its menu starts it. The tests share one emulator and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

	private static final int STARTED = 400;

	@BeforeClass
	public static void startToMainMenu() throws Exception {
		Emulator.startToMainMenu(); // with sound: the title music plays
	}

	@Test
	public void a_pauseAppStopsTheMusicAndKeyZeroResumesIt() throws Exception {
		assertEquals(0, soundStatus(0));
		assertEquals(STARTED, playerState(0));
		Object menu = currentScene();

		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue((Boolean) get("hg.HG", "paused"));
		assertEquals(3, soundStatus(0)); // paused, to be resumed
		assertNull(soundPlayer(0));

		// Back in front, the game stays paused, and nothing starts over.
		int ticks = (Integer) get("hg.HG", "ticks");
		MIDletBridge.getMIDletAccess().startApp();
		Thread.sleep(300);
		assertEquals(2, get("hg.HG", "state"));
		assertEquals(ticks, get("hg.HG", "ticks"));
		assertSame(menu, currentScene());

		press('0', 100);
		// Resuming clears the flag first, then starts the sounds again.
		waitFor(() -> !(Boolean) get("hg.HG", "paused") && soundStatus(0) == 0);
		assertEquals(STARTED, playerState(0));
		assertEquals(0, sceneState());
	}

	@Test
	public void b_inTheDiceRollerKeyZeroPausesAndTheRightKeyOpensTheGameMenu() throws Exception {
		assertEquals(0, soundStatus(0));
		startDiceRollerWithOneD4();
		assertEquals(1, soundStatus(0)); // a game stage stops the music
		assertNull(soundPlayer(0));
		press('0', 100);
		assertEquals(2, get("hg.HG", "state"));
		int ticks = (Integer) get("hg.HG", "ticks");
		Thread.sleep(200);
		assertEquals(ticks, get("hg.HG", "ticks"));

		press(SOFT_RIGHT, 100); // resumes into the in-game menu
		assertFalse((Boolean) get("hg.HG", "paused"));
		assertEquals(17, sceneState());
		assertEquals("Choose dice", text(item(3)[3]));
		key(FIRE); // Resume
		assertEquals(-1, sceneState());
		assertEquals(0, get("hg.HG", "state"));
		assertEquals(0xd00, (Integer) get("hg.HG", "stage") & 0xf00); // still the dice roller

		key(SOFT_RIGHT);
		assertEquals(17, sceneState());
		select(5);
		key(FIRE); // Main menu, then Yes
		assertEquals(40, sceneState());
		key(FIRE);
		waitFor(() -> sceneState() == 0);
	}

	@Test
	public void c_throwsVibrateWhileVibrationIsOn() throws Exception {
		select(5);
		key(FIRE);
		select(7);
		key(FIRE); // throw by keys
		key(SOFT_LEFT);
		final Device device = DeviceFactory.getDevice();
		final List<Object> vibrations = new ArrayList<Object>();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Device.class},
				(proxy, method, args) -> {
					if (method.getName().equals("vibrate")) {
						vibrations.add(args[0]);
					}
					return method.invoke(device, args);
				}));
		try {
			startDiceRollerWithOneD4();
			throwUntilAWallIsHit();
			assertEquals(Arrays.asList(50), vibrations.subList(0, 1));

			key(SOFT_RIGHT);
			select(2);
			key(FIRE);
			assertEquals(19, sceneState());
			select(4);
			key(FIRE); // vibration off
			key(SOFT_LEFT);
			assertEquals(17, sceneState());
			select(1);
			key(FIRE);
			vibrations.clear();
			throwUntilAWallIsHit();
			assertEquals(Arrays.asList(), vibrations);
		} finally {
			DeviceFactory.setDevice(device);
		}
	}

	/**
	 * Throws until a die hits a wall fast: Puck.lastVibrateTick moves on, whether or not the phone
	 * vibrates. Each throw is a burst of pushes, to the right and then to the left, so a die that
	 * rests against one wall crosses to the other; the left soft key starts another.
	 */
	private static void throwUntilAWallIsHit() throws Exception {
		int last = (Integer) get("unnamed.Puck", "lastVibrateTick");
		for (int i = 0; i < 10 && last == (Integer) get("unnamed.Puck", "lastVibrateTick"); i++) {
			if ((Integer) get("hg.HG", "stage") == 0xd03) {
				key(SOFT_LEFT);
			}
			for (int n = 0; n < 6; n++) {
				press(i % 2 == 0 ? '6' : '4', 20);
			}
			frames(20);
		}
		assertTrue(last != (Integer) get("unnamed.Puck", "lastVibrateTick"));
	}

	private static int playerState(int id) throws Exception {
		return (Integer) call(soundPlayer(id), "getState");
	}
}
