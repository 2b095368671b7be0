package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Activation by SMS to its end: the request goes through the SMS stand-in to the loopback number,
 * the licence-server stand-in refuses each one through the client's listener, TTask resends until
 * MAXATTEMPT, and the status returns to 8001 with the product still not activated. The shipped
 * /config waits 300000 ms between resends, so this test starts the emulator with a copy of it whose
 * line 24 (the resend delay) is 1000, put ahead of the program's own on --appclasspath.
 */
public class SmsActivationTest {

	@Test
	public void smsRequestIsRefusedAndResentUntilMaxAttempt() throws Exception {
		startToMenuWithResendDelay("1000");
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				synchronized (log) {
					log.write(b);
				}
			}
		}, true));

		Emulator.pressToLeaveTheCanvas(Emulator.FIRE);
		List list = (List) Emulator.current();
		assertEquals("By SMS", list.getString(0));
		list.setSelectedIndex(0, true);
		Emulator.command("OK");
		Emulator.command("Accept");
		Emulator.command("OK");
		assertEquals("Do not close", Emulator.current().getTitle());
		Emulator.command("OK");

		// The first send and three resends, each answered by the stand-in's refusal.
		final Object pas = Emulator.activationClient();
		Emulator.waitFor(() -> requests(log) == 4 && ((Integer) Emulator.get(pas, "noOfReceivedSMS")) == 4
				&& !((Boolean) Emulator.get(pas, "inProgress")));
		Thread.sleep(1500);
		assertEquals("no resend after MAXATTEMPT", 4, requests(log));
		assertEquals(4, received());
		assertEquals(8001, Emulator.clientStatus());
		assertTrue(log.toString().contains("request type=BPIPA2 id="));
		assertTrue(log.toString().contains("price=0100 pid=HGDEMO01"));
		assertEquals(0, Emulator.get(pas, "resendAttempt"));
		assertFalse(((Boolean) Emulator.call(pas, "productIsActivated")).booleanValue());

		assertTrue(Emulator.current() == Emulator.get("hg.HG", "canvas"));
		Emulator.key('0');
		Emulator.waitFor(() -> Emulator.sceneState() == 46);
		assertFalse(((Boolean) Emulator.get("unnamed.Utils", "compactLayout")).booleanValue());
	}

	private static int requests(ByteArrayOutputStream log) {
		String s;
		synchronized (log) {
			s = log.toString();
		}
		return s.split("\\[licence stand-in\\] request ", -1).length - 1;
	}

	/**
	 * Starts as Emulator.startToMenu does, with a copy of /config on --appclasspath whose line 24
	 * is the given delay; the program's own resources stay as shipped.
	 */
	private static void startToMenuWithResendDelay(String delay) throws Exception {
		String[] lines = Emulator.shippedConfig();
		lines[23] = delay;
		Emulator.launchWithConfig(lines);
		Emulator.toEntryMenu();
		assertEquals(1000, Emulator.get(Emulator.activationClient(), "REFRESH_TIME"));
	}

	/** Record 6: the messages the client's listener received. */
	private static int received() throws Exception {
		return ((Integer) Emulator.call(Emulator.activationClient(), "numberOfReceivedMessage")).intValue();
	}
}
