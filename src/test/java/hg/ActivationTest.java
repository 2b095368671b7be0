package hg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The activation screens the client shows from menu 46, with the shipped /config: each flow ends in
 * its refusal or page and returns to the game, and the product stays not activated. The tests share
 * one emulator and run in name order: the last one leaves a request in progress.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.startToMenu();
	}

	@Test
	public void codeTypedIsRefusedByTheClient() throws Exception {
		openActivationList(1);
		assertEquals("19", screen());
		Form form = (Form) Emulator.current();
		((TextField) form.get(form.size() - 1)).setString("12345");
		Emulator.command("OK");
		assertEquals("21", screen());
		assertEquals("Wrong code", Emulator.current().getTitle());
		Emulator.command("Close");
		backToGame();
		assertEquals(8001, Emulator.clientStatus());
	}

	@Test
	public void pointCardInvalidIsRefusedValidGoesToTheTerms() throws Exception {
		openActivationList(2);
		assertEquals("23", screen());
		((TextField) ((Form) Emulator.current()).get(1)).setString("1234");
		Emulator.command("OK");
		assertEquals("24", screen());
		Emulator.command("OK");
		backToGame();

		openActivationList(2);
		((TextField) ((Form) Emulator.current()).get(1)).setString("123456789012345");
		Emulator.command("OK");
		assertEquals("13", screen());
		Emulator.command("Back");
		backToGame();
	}

	@Test
	public void statusKeptInRecordStoreAcrossRestart() throws Exception {
		openActivationList(0);
		if (screen().equals("13")) {
			Emulator.command("Accept");
		}
		assertEquals("2", screen());
		Emulator.command("OK");
		assertEquals("16", screen());
		Emulator.command("OK");
		Object pas = Emulator.activationClient();
		Emulator.waitFor(() -> ((Boolean) Emulator.get(pas, "inProgress")).booleanValue());
		assertEquals(8002, Emulator.clientStatus());
		backToGame();

		Emulator.restart();
		assertEquals(8002, Emulator.clientStatus());
		assertEquals("the restarted client listens for the reply", 1,
				((Vector) Emulator.get(Emulator.activationClient(), "listeners")).size());
		Emulator.toEntryMenu();
		openActivationList(0);
		assertEquals("11", screen());
		Emulator.command("Back");
		backToGame();
	}

	/** Opens the list with Activate on menu 46, checks it holds section 20, and picks an item. */
	private static void openActivationList(int item) throws Exception {
		assertEquals(46, Emulator.sceneState());
		Emulator.pressToLeaveTheCanvas(Emulator.FIRE);
		List list = (List) Emulator.current();
		assertEquals("20", screen());
		assertEquals(3, list.size());
		assertEquals("With a point card", list.getString(2));
		list.setSelectedIndex(item, true);
		Emulator.command("OK");
	}

	/** The canvas is back and paused; '0' resumes on menu 46, still not activated. */
	private static void backToGame() throws Exception {
		Emulator.waitFor(() -> Emulator.current() == Emulator.get("hg.HG", "canvas"));
		Emulator.waitFor(() -> ((Boolean) Emulator.get("hg.HG", "paused")).booleanValue());
		Emulator.key('0');
		Emulator.waitFor(() -> Emulator.sceneState() == 46 && ((Integer) Emulator.get("hg.HG", "state")).intValue() == 1);
		assertFalse(((Boolean) Emulator.call(Emulator.activationClient(), "productIsActivated")).booleanValue());
	}

	/** The label-file section of the client's current screen. */
	private static String screen() throws Exception {
		return (String) Emulator.get(Emulator.activationClient(), "currentMenu");
	}
}
