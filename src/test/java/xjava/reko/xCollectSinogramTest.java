/*
 * Tests xCollectSinogram from end to end. Each test writes small 16-bit projection TIFFs whose
 * pixels follow value. It then runs main on them, either in-process with its log captured or in a
 * separate JVM where main exits, and reads back the sinograms to check them pixel by pixel. A
 * sinogram holds one image row z from every chosen projection, one projection per row. The last
 * tests call proj2sino, sino2proj, averageImages and darkFlatCorrInv directly.
 */
package xjava.reko;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntBinaryOperator;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

public class xCollectSinogramTest {

/**
 * JUnit gives each test a fresh folder, so one test's outputs never meet another's.
 */
@TempDir
Path dir;

// pixel (x, y) of projection p
static int value(int x, int y, int p) {
	// Every pixel differs with x, y and p, and every value is even, so halving stays exact; e.g.
	// value(3, 2, 1) = 200 + 30 + 100 + 30 = 360.
	return 200 + 10 * x + 50 * y + 30 * p;
}

/**
 * Builds a row-major image with index i = x + y * mx, the layout the library uses.
 */
static float[] img(int mx, int my, IntBinaryOperator f) {
	float[] a = new float[mx * my];
	for (int i = 0; i < a.length; i++) a[i] = f.applyAsInt(i % mx, i / mx);
	return a;
}

// writes 16-bit images proj00.tif, proj01.tif, ... and returns their folder
String folder(int mx, int my, float[]... imgs) {
	new File(dir + "/in").mkdirs();
	// Two-digit names keep name order equal to index order, since xList sorts by name; the values
	// are whole numbers inside 0..65535, so writeIma16 stores them exactly.
	for (int k = 0; k < imgs.length; k++)
		xImageVolIO.writeIma16(dir + String.format("/in/proj%02d.tif", k), imgs[k], mx, my);
	return dir + "/in";
}

String folder(int mx, int my, int n) {
	float[][] imgs = new float[n][];
	for (int p = 0; p < n; p++) {
		// q copies p because a lambda may only capture an effectively final variable.
		int q = p;
		imgs[p] = img(mx, my, (x, y) -> value(x, y, q));
	}
	return folder(mx, my, imgs);
}

/**
 * Keeps only the pixels and drops the {mx, my} size entry.
 */
int[] read(String name) {
	return xImageVolIO.readIma(dir + "/out/" + name)[0];
}

// runs main and returns what it logged
String run(String... argv) {
	ByteArrayOutputStream log = new ByteArrayOutputStream();
	// The log goes to the captured stream; restoring System.out in finally keeps later tests
	// logging normally even when main throws.
	xCollectSinogram.ps = new PrintStream(log, true);
	try {
		xCollectSinogram.main(argv);
	}
	finally {
		xCollectSinogram.ps = System.out;
	}
	return log.toString();
}

/**
 * A separate JVM is needed wherever main ends through System.exit, as usage and option errors do;
 * the result is the exit code, a space, then stdout with stderr merged, e.g. "1 unknown option -x
 * ...".
 */
static String java(String... argv) throws Exception {
	List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
		"-cp", System.getProperty("java.class.path"), "xjava.reko.xCollectSinogram"));
	cmd.addAll(List.of(argv));
	Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
	String out = new String(p.getInputStream().readAllBytes());
	return p.waitFor() + " " + out;
}

@Test
void usageAndOptionMistakes() throws Exception {
	// Both no arguments and -u print the usage and exit with code 0.
	for (String out : new String[] {java(), java("-u")}) {
		assertTrue(out.startsWith("0 "), out);
		assertTrue(out.contains("xjava.reko.xCollectSinogram") && out.contains("generates sinograms"));
		// This is xArgs's usage format: the option line, then a newline and a tab before its help.
		assertTrue(out.contains("-uo  <upsclOff>\n\tUpscale offset"));
	}
	assertEquals("1 unknown option -x (-u prints the usage)\n", java("-x"));
	// "a" fails Integer.valueOf, and xArgs turns that exception into this message.
	assertEquals("1 option -uo: missing or unreadable value (-u prints the usage)\n", java("-uo", "a"));
}

@Test
void sinogramsWithFlatAndDarkCorrection() {
	// ids 0, 1 darks (mean 110), 2, 3 flats (mean 1100), 4.. projections
	String in = folder(6, 4, img(6, 4, (x, y) -> 100), img(6, 4, (x, y) -> 120),
		img(6, 4, (x, y) -> 1000), img(6, 4, (x, y) -> 1200), img(6, 4, (x, y) -> value(x, y, 0)),
		img(6, 4, (x, y) -> value(x, y, 1)), img(6, 4, (x, y) -> value(x, y, 2)));
	// Output files are numbered by position in the z table, so row 3 lands in sproj1; each is 6
	// wide, with one row per projection id 4..6.
	run("-i", in, "-p", "4:6", "-f", "2:3", "-d", "0:1", "-z", "1,3", "-o", dir + "/out", "-g", "s");
	String[] names = new File(dir + "/out").list();
	Arrays.sort(names);
	assertEquals("[sproj0.tif, sproj1.tif]", Arrays.toString(names));
	int[][] s = xImageVolIO.readIma(dir + "/out/sproj1.tif");
	assertArrayEquals(new int[] {6, 3}, s[1]);
	// Darks average 110 and flats 1100, so each pixel is -ln((value - 110) / 990) * 16384 + 1500;
	// for x = 0, p = 0, row 3, 240 / 990 gives about 24718.
	for (int p = 0; p < 3; p++)
		for (int x = 0; x < 6; x++)
			assertEquals(Math.round(-Math.log((value(x, 3, p) - 110) / 990.0) * 16384 + 1500), s[0][x + 6 * p]);
}

@Test
void projectionTableSkipLastAndUpscaling() {
	String in = folder(5, 3, 4);
	// no log, inverted: value * 0.5 + 10, rows in table order, the last entry left out
	run("-i", in, "-p", "0:3", "-t", "3,1,0,2", "-b", "-lo", "-li", "-uf", "0.5", "-uo", "10",
		"-z", "2", "-o", dir + "/out");
	int[] s = read("xproj0.tif");
	int[] order = {3, 1, 0};
	// 15 pixels are 5 wide times the table entries 3, 1, 0 that remain once -b drops the last.
	assertEquals(15, s.length);
	// E.g. table row 0 is projection 3 at x = 0: value 390 halved plus 10 gives 205.
	for (int p = 0; p < 3; p++)
		for (int x = 0; x < 5; x++) assertEquals(value(x, 2, order[p]) / 2 + 10, s[x + 5 * p]);
	// no log, not inverted: -value * 0.5 + 10 is negative and clamped to 0
	run("-i", in, "-p", "0:3", "-lo", "-uf", "0.5", "-uo", "10", "-z", "2", "-o", dir + "/out");
	assertTrue(Arrays.stream(read("xproj0.tif")).allMatch(v -> v == 0));
}

@Test
void batchesNumberFilesOnAcrossPasses() {
	String in = folder(3, 12, 4);
	// -z 0:11 gives 12 slices, and -n 5 splits them into passes of 5, 5 and 2; the file numbers
	// must still run 00..11 across passes.
	run("-i", in, "-p", "0:3", "-z", "0:11", "-n", "5", "-lo", "-li", "-uf", "1", "-uo", "0", "-o", dir + "/out");
	assertEquals(12, new File(dir + "/out").list().length);
	// Pixel 2 + 3 * 3 is x = 2 in row 3, that is projection 3.
	for (int z = 0; z < 12; z++)
		assertEquals(value(2, z, 3), read(String.format("xproj%02d.tif", z))[2 + 3 * 3]);
}

@Test
void medianFilterDespeckles() {
	float[] hot = img(5, 5, (x, y) -> 300);
	// Any 3 by 3 window holds at most one 60000 among 300s, so its median is 300 and row 2 comes
	// out flat.
	hot[2 + 2 * 5] = 60000;
	String in = folder(5, 5, hot);
	run("-i", in, "-p", "0", "-z", "2", "-h", "1", "-lo", "-li", "-uf", "1", "-uo", "0", "-o", dir + "/out");
	assertArrayEquals(new int[] {300, 300, 300, 300, 300}, read("xproj0.tif"));
}

@Test
void knownCentreOfRotationShift() {
	String in = folder(8, 2, img(8, 2, (x, y) -> 100 + x * x));
	// -c c moves the row right by c, so output x reads the source at x - c and x < c gives 0; for
	// c = 2.5, x = 3 reads 100.25, which rounds to 100.
	for (double c : new double[] {2, 2.5}) {
		run("-i", in, "-p", "0", "-z", "1", "-c", "" + c, "-lo", "-li", "-uf", "1", "-uo", "0", "-o", dir + "/out");
		int[] s = read("xproj0.tif");
		for (int x = 0; x < 8; x++)
			assertEquals(x < c ? 0 : Math.round(100 + (x - c) * (x - c)), s[x], "x = " + x);
	}
}

@Test
void foundCentreOfRotationShift() {
	int mx = 64, my = 24;
	// projection 3 is projection 0 mirrored and moved right by 4 pixels
	IntBinaryOperator blob = (x, y) -> (int) (100 + 10000 * Math.exp(-((x - 20) * (x - 20) + (y - 12) * (y - 12)) / 20.0));
	// blob peaks at x = 20; p3 at x reads blob at 67 - x, so its peak sits at 47, the mirror
	// position 43 moved right by 4.
	float[] p0 = img(mx, my, blob), p3 = img(mx, my, (x, y) -> blob.applyAsInt(mx - 1 - (x - 4), y));
	String in = folder(mx, my, p0, p0, p0, p3);
	// -m with no ids, with one id and with two ids must each log projections 0 and 3.
	for (String[] m : new String[][] {{"-m"}, {"-m", "3"}, {"-m", "0", "3"}}) {
		List<String> argv = new ArrayList<String>(List.of("-i", in, "-p", "0:3", "-z", "12", "-v",
			"-lo", "-li", "-uf", "1", "-uo", "0", "-o", dir + "/out"));
		argv.addAll(List.of(m));
		String log = run(argv.toArray(new String[0]));
		assertTrue(log.contains("Projection 3: " + in + "/proj03.tif") && log.contains("sinogram nx = 64, ny = 4"));
		assertTrue(log.contains("at projections 0, 3"));
		// 30 is the length of the label, so found is the number after it.
		String found = log.substring(log.indexOf("shift for centre of rotation: ") + 30).split("\n")[0];
		assertEquals(-4, Double.parseDouble(found), 0.3);
		// the sinogram's first row is projection 0 moved by the shift found
		int[] s = read("xproj0.tif");
		int peak = 0;
		for (int x = 0; x < mx; x++) if (s[x] > s[peak]) peak = x;
		// With the shift near -4, projection 0's peak at 20 moves to 16.
		assertEquals(16, peak);
	}
}

@Test
void displayWindowShowsSinograms() throws Exception {
	String in = folder(8, 6, 6);
	// z 2:3 gives two slices in one pass of up to 3, so there is one window, titled batch 0.
	run("-i", in, "-p", "0:5", "-z", "2:3", "-n", "3", "-lo", "-li", "-uf", "1", "-uo", "0", "-j");
	// The window is built in invokeLater, so running an empty task through invokeAndWait waits
	// until it exists.
	SwingUtilities.invokeAndWait(() -> {});
	JFrame f = (JFrame) Arrays.stream(Frame.getFrames())
		.filter(w -> w.isDisplayable() && w.getTitle().equals("batch 0")).findFirst().get();
	JLabel label = (JLabel) ((JScrollPane) f.getContentPane().getComponent(0)).getViewport().getView();
	BufferedImage shown = (BufferedImage) ((ImageIcon) label.getIcon()).getImage();
	// half size, later projections brighter
	assertEquals(4, shown.getWidth());
	assertEquals(3, shown.getHeight());
	assertTrue(shown.getRaster().getSample(0, 0, 0) < shown.getRaster().getSample(0, 2, 0));
	// A slider maximum of 1 means two images, one per slice.
	assertEquals(1, ((JSlider) f.getContentPane().getComponent(1)).getMaximum());
	f.dispose();
}

@Test
void mistakesSayWhyAndWriteNothing() {
	String in = folder(3, 3, 1);
	new File(dir + "/empty").mkdir();
	// Each mistake gets a one-line reason and stops before any output, so the out folder never
	// appears.
	assertEquals("no z table defined, exit\n", run("-i", in, "-p", "0", "-o", dir + "/out"));
	assertEquals("no image files found, exit\n", run("-i", dir + "/empty", "-p", "0", "-z", "1", "-o", dir + "/out"));
	assertEquals("no projection id's defined, exit\n", run("-i", in, "-z", "1", "-o", dir + "/out"));
	assertFalse(new File(dir + "/out").exists());
}

@Test
void bitDepthsForCallers() {
	String in = folder(4, 2, 2);
	for (int bits : new int[] {8, 32})
		xCollectSinogram.proj2sino(new int[] {0, 1}, null, null, in, dir + "/out" + bits, "b", new int[] {1},
			null, false, true, 0, 1.001, 1, 0, true, bits, null, 0, false, false, false);
	// Pixel 7 is x = 3 in the row of projection 1: 310 * 1.001 is about 310.3, which clamps to 255
	// in 8 bits, while the 32-bit file keeps the float as computed.
	assertEquals(255, xImageVolIO.readIma(dir + "/out8/bproj0.tif")[0][7]);
	float[] f = (float[]) xImageVolIO.readImaF(dir + "/out32/bproj0.tif")[0];
	assertEquals((float) (value(3, 1, 1) * 1.001), f[7]);
}

@Test
void wholeVolumeForCallers() {
	String in = folder(4, 3, 3);
	xCollectSinogram.proj2sino(new int[] {2, 0}, null, new int[] {1}, in, dir + "/out", "v", new int[] {0, 2},
		null, false, true, 1, 1, 0, true, null, 0, false, false, false);
	// In slice z = 2 each row has projection 1 subtracted and 1 added: 30 + 1 = 31 for projection
	// 2, while projection 0 lies 30 below, so -29 clamps to 0.
	assertEquals(value(3, 2, 2) - value(3, 2, 1) + 1, read("vproj1.tif")[3]);
	assertEquals(0, read("vproj1.tif")[7]);
}

@Test
void inMemoryForCallers() {
	float[][] projs = {img(3, 2, (x, y) -> value(x, y, 0)), img(3, 2, (x, y) -> value(x, y, 1)),
		img(3, 2, (x, y) -> value(x, y, 2))};
	Object[] res = xCollectSinogram.proj2sino(new int[] {0, 1, 2}, null, null, 3, 2, projs, new int[] {1, 5},
		new int[] {2, 0, 1}, false, true, 0, 1, 0, true, null, 0, true, false);
	float[][] sinos = (float[][]) res[0];
	assertArrayEquals(new int[] {3, 2, 2}, (int[]) res[1]);
	// z 5 lies beyond the 2 image rows, so its entry stays null while the size still counts 2
	// slices; table 2, 0, 1 minus its last entry gives rows from projections 2 and 0.
	assertNull(sinos[1]);
	assertArrayEquals(new float[] {value(0, 1, 2), value(1, 1, 2), value(2, 1, 2), value(0, 1, 0),
		value(1, 1, 0), value(2, 1, 0)}, sinos[0]);
	// projs[0][0] still being value(0, 0, 0) = 200 shows the input arrays are left unchanged.
	assertEquals(200, projs[0][0]);
}

@Test
void helpersForCallers() {
	float[][] sinos = {{1, 2, 3, 4}, {5, 6, 7, 8}};
	// sino2proj gives projection p row p of each sinogram, stacked by slice, e.g. projection 0 is
	// {1, 2} then {5, 6}.
	assertArrayEquals(new float[][] {{1, 2, 5, 6}, {3, 4, 7, 8}}, xCollectSinogram.sino2proj(2, 2, sinos));
	// Only ids 0 and 2 are averaged: (1 + 5) / 2 = 3 and (2 + 6) / 2 = 4.
	assertArrayEquals(new float[] {3, 4}, xCollectSinogram.averageImages(new float[][] {{1, 2}, {0, 0}, {5, 6}}, new int[] {0, 2}));
	String in = folder(2, 1, new float[] {1, 2}, new float[] {4, 8});
	assertArrayEquals(new float[] {2.5f, 5}, xCollectSinogram.averageImages(new String[] {in + "/proj00.tif", in + "/proj01.tif"}, new int[] {0, 1}));
	float[] flat = {4}, dark = {1};
	// (3 - 1) / (4 - 1) = 2/3; with the log flag the result is -ln(2/3) and without it -2/3, and
	// the last flag flips the sign of either.
	float[][] expect = {{(float) -Math.log(2f / 3)}, {(float) Math.log(2f / 3)}, {-2f / 3}, {2f / 3}};
	for (int k = 0; k < 4; k++) {
		float[] data = {3};
		xCollectSinogram.darkFlatCorrInv(data, flat, dark, k < 2, k % 2 == 1);
		assertArrayEquals(expect[k], data);
	}
}

}
