/*
 * Checks library helpers on small inputs with hand-worked results: list parsing, option parsing,
 * the border-cut median filter, and the sub-pixel shift that xMatch2D.crossMatch finds between two
 * shifted images.
 */
package xjava;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import xjava.fft.xMatch2D;
import xjava.filter.xFilter;
import xjava.polyfit.xPolyfit2D;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;

public class xLibraryTest {

@Test
void matlabLists() {
	// 5:3:14 steps through 5, 8, 11, 14; 1:2:4 stops at 3 because 5 passes 4.
	assertArrayEquals(new int[] {5, 8, 11, 14, 1, 3, 10}, xInputArgs.parseNvariablesInt("5:3:14,1:2:4,10"));
	assertArrayEquals(new int[] {0, 1, 2, 3}, xInputArgs.parseNvariablesInt("0:3"));
}

@Test
void optionsInPutOrder() {
	xArgs args = new xArgs().put("-uo  <off>", 'i', "offset").put("-m  <[i0 [i1]]>", 'i', "ids", 0)
		.put("-c  <shift>", 'd', "shift").put("-b", 'b', "switch").put("-g  <pre>", 's', "preamble");
	// -m takes integers only while the next word is one, so "-uo" leaves it an empty array; "-2.5"
	// is still read as -c's value because a one-value option takes the next word whatever it is.
	Object[] res = xArgs.getArgs(new String[] {"-m", "-uo", "5", "-c", "-2.5", "-b"}, "c", "d", args);
	assertEquals(5, res[0]);
	assertArrayEquals(new int[0], (int[]) res[1]);
	assertEquals(-2.5, res[2]);
	assertEquals(Boolean.TRUE, res[3]);
	assertNull(res[4]);
	res = xArgs.getArgs(new String[] {"-g", "pre", "-m", "0", "3"}, "c", "d", args);
	assertArrayEquals(new int[] {0, 3}, (int[]) res[1]);
	assertEquals("pre", res[4]);
}

@Test
void medianCutAtBorders() {
	float[] img = {1, 2, 3, 4, 100, 6, 7, 8, 9};
	float[] m = xFilter.median(3, 3, img, 1, 1);
	// corner: 1, 2, 4, 100; edge: 1, 2, 3, 4, 6, 100; centre: all nine
	assertEquals(3, m[0]);
	assertEquals(3.5f, m[1]);
	assertEquals(6, m[4]);
}

@Test
void crossMatchFindsWholeAndFractionalShifts() {
	int mx = 256, my = 128;
	for (double[] s : new double[][] {{3, -2}, {2.5, 1.5}}) {
		float[] a = new float[mx * my], b = new float[mx * my];
		for (int i = 0; i < a.length; i++) {
			int x = i % mx, y = i / mx;
			a[i] = blobs(x, y);
			b[i] = blobs(x - s[0], y - s[1]);
		}
		// b is a moved by s, matching crossMatch's b(x, y) = a(x - sx, y - sy); the 29 by 19 fit
		// window refines the whole-pixel peak, so the half-pixel shifts are met within 0.1.
		double[] found = xMatch2D.crossMatch(a, b, mx, my, new xPolyfit2D(29, 19, false));
		assertEquals(s[0], found[0], 0.1);
		assertEquals(s[1], found[1], 0.1);
	}
}

/**
 * Two Gaussian bumps, the second half as high, lie far from the edges, so shifts of a few pixels
 * do not carry them round the wrapping correlation.
 */
static float blobs(double x, double y) {
	return (float) (Math.exp(-((x - 100) * (x - 100) + (y - 64) * (y - 64)) / 800)
		+ 0.5 * Math.exp(-((x - 160) * (x - 160) + (y - 60) * (y - 60)) / 1000));
}

}
