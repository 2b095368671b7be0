/*
 * Checks the utility class's rules directly, with no emulator: a 256-step sine table in 16.16
 * fixed point, fixed-point vector helpers, linear interpolation, seeded random ranges, %key%
 * substitution and ids for strings made at run time. Only the random test depends on a seed, which
 * it sets first so its draws repeat.
 */
package hg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

import unnamed.Utils;

/** The rules of the utility class that the games and menus rest on. */
public class UtilsTest {

	@Test
	public void sineTableHasQuarterTurnsAt64AndWraps() {
		assertEquals(0, Utils.sin(0));
		// A full turn is 256 steps, so 64 is a quarter turn, and 65536 stands for 1.0.
		assertEquals(65536, Utils.sin(64));
		assertEquals(-65536, Utils.sin(192));
		assertEquals(65536, Utils.cos(0));
		assertEquals(-65536, Utils.cos(128));
		assertEquals(Utils.sin(64), Utils.sin(64 + 256));
		// -64 wraps to 192, a quarter turn back.
		assertEquals(Utils.sin(-64), Utils.sin(192));
	}

	@Test
	public void fixedPointVectorsMultiplyNormaliseAndProject() {
		assertEquals(3 << 15, Utils.mulFixed(3 << 16, 1 << 15));
		assertEquals(-(3 << 15), Utils.mulFixed(-(3 << 16), 1 << 15));
		int[] v = {3 << 16, 4 << 16};
		// length also normalises v in place: 3/5 and 4/5 of 65536 are 39321.6 and 52428.8,
		// truncated below.
		assertEquals(5 << 16, Utils.length(v));
		assertEquals(39321, v[0]);
		assertEquals(52428, v[1]);
		int[] zero = {0, 0};
		assertEquals(0, Utils.length(zero));
		assertArrayEquals(new int[] {0, 0}, zero);
		assertEquals(2 << 16, Utils.dot(new int[] {1 << 16, 1 << 16}, new int[] {1 << 16, 1 << 16}));
		int[] w = {2 << 16, -(4 << 16)};
		Utils.scale(1 << 15, w);
		assertArrayEquals(new int[] {1 << 16, -(2 << 16)}, w);
		assertEquals(-1, Utils.sign(-7));
		assertEquals(0, Utils.sign(0));
	}

	@Test
	public void interpolationHoldsBeforeTheDelayAndAfterTheEnd() {
		// From 10 to 110 over 100: before the start it holds 10, at 50 it is 60, and past the end
		// or with length 0 it holds 110.
		assertEquals(10, Utils.interpolate(1, 10, 110, -5, 100));
		assertEquals(60, Utils.interpolate(1, 10, 110, 50, 100));
		assertEquals(110, Utils.interpolate(1, 10, 110, 500, 100));
		assertEquals(110, Utils.interpolate(1, 10, 110, 1, 0));
	}

	@Test
	public void randomRangesAreInclusiveAndNeverThrow() {
		Utils.seedRandom(1);
		boolean low = false, high = false;
		for (int i = 0; i < 1000; i++) {
			int r = Utils.randomRange(322, 326);
			assertEquals(true, r >= 322 && r <= 326);
			low |= r == 322;
			high |= r == 326;
		}
		assertEquals(true, low && high);
		// A reversed range gives its first bound instead of throwing.
		assertEquals(5, Utils.randomRange(5, 2));
		assertEquals(0, Utils.random(0));
	}

	@Test
	public void textSubstitutionReplacesNamedKeysOnly() {
		Hashtable vars = new Hashtable();
		vars.put("player_name", "Eve");
		vars.put(Integer.valueOf(6), "3");
		// Only keys found in the table are replaced; a lone % and the unknown %pot% stay as
		// written.
		assertEquals("Eve wins 50% of %pot%!", Utils.formatText("%player_name% wins 50% of %pot%!", vars));
		assertEquals("100%", Utils.formatText("100%", vars));
	}

	@Test
	public void runtimeTextsGetOneIdPerString() {
		int a = Utils.codeOf("Hugh (3)");
		assertEquals(a, Utils.codeOf("Hugh (3)"));
		assertEquals("Hugh (3)", Utils.getString(a));
		assertEquals("", Utils.getString(a + 1000));
		assertEquals(244, Utils.parseInt("244", false));
	}
}
