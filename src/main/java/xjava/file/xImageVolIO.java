package xjava.file;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import xjava.reko.xImageFileFilter_xCollSinogram;
import xjava.utilities.xList;

/**
* Reading and writing of gray images; images are written as TIFF files.
*/
public class xImageVolIO {

/**
* Reads an image as floats.
*
* @param file image file
* @return {float[] pixels row by row, int[] {mx, my}}
*/
public static Object[] readImaF(String file) {
	Raster r = read(file);
	int mx = r.getWidth(), my = r.getHeight();
	return new Object[] {r.getSamples(0, 0, mx, my, 0, (float[]) null), new int[] {mx, my}};
}

/**
* Reads an image as integers.
*
* @param file image file
* @return {pixels row by row, {mx, my}}
*/
public static int[][] readIma(String file) {
	Raster r = read(file);
	int mx = r.getWidth(), my = r.getHeight();
	return new int[][] {r.getSamples(0, 0, mx, my, 0, (int[]) null), {mx, my}};
}

/**
* Reads the images of a folder, in the order and choice of xList.listFiles with
* xImageFileFilter_xCollSinogram, as one volume.
*
* @param dir the folder
* @param type 'f': slices of floats, the only type read
* @param verbose log each file read
* @return {Integer mx, Integer my, Integer mz, float[][] slices}
*/
public static Object[] nreadVol(String dir, char type, boolean verbose) {
	String[] files = xList.listFiles(dir, new xImageFileFilter_xCollSinogram());
	float[][] slices = new float[files.length][];
	int[] size = null;
	for (int k = 0; k < files.length; k++) {
		if (verbose) System.out.println("read " + files[k]);
		Object[] o = readImaF(files[k]);
		slices[k] = (float[]) o[0];
		size = (int[]) o[1];
	}
	return new Object[] {size[0], size[1], files.length, slices};
}

/**
* Writes an 8-bit TIFF, values rounded and clamped to 0..255.
*/
public static void writeIma(String file, float[] img, int nx, int ny) {
	write(file, img, nx, ny, DataBuffer.TYPE_BYTE, 255);
}

/**
* Writes a 16-bit TIFF, values rounded and clamped to 0..65535.
*/
public static void writeIma16(String file, float[] img, int nx, int ny) {
	write(file, img, nx, ny, DataBuffer.TYPE_USHORT, 65535);
}

/**
* Writes a 32-bit float TIFF.
*/
public static void writeIma32(String file, float[] img, int nx, int ny) {
	write(file, img, nx, ny, DataBuffer.TYPE_FLOAT, 0);
}

private static Raster read(String file) {
	try {
		return ImageIO.read(new File(file)).getRaster();
	}
	catch (IOException e) {
		throw new UncheckedIOException(e);
	}
}

// max 0 keeps the values as they are
private static void write(String file, float[] img, int nx, int ny, int type, int max) {
	WritableRaster r = Raster.createWritableRaster(
		new PixelInterleavedSampleModel(type, nx, ny, 1, nx, new int[] {0}), null);
	for (int i = 0; i < nx * ny; i++)
		r.getDataBuffer().setElemFloat(i, max == 0 ? img[i] : Math.max(0, Math.min(max, Math.round(img[i]))));
	ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
		false, false, Transparency.OPAQUE, type);
	try {
		ImageIO.write(new BufferedImage(cm, r, false, null), "tif", new File(file));
	}
	catch (IOException e) {
		throw new UncheckedIOException(e);
	}
}

}
