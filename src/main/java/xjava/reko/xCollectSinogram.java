/*
 * Builds sinograms from a series of projection images: each projection is dark and flat corrected,
 * optionally log transformed and gray inverted, median filtered and scaled, and then one detector
 * row per requested z position is copied, or shifted by a centre-of-rotation offset, into row p of
 * that z position's sinogram. main parses the command line and hands the values to the file-based
 * proj2sino, which lists the input files, averages the dark and flat frames, and can estimate the
 * centre shift by cross matching one mirrored projection against another. It then works through
 * the z positions in batches of zneqn and writes each sinogram as a TIFF. The other path reads the
 * whole directory into memory once and passes it to the array-based proj2sino, which returns the
 * sinograms and their sizes to be written. All messages go to the shared stream ps.
 */
package xjava.reko;

import java.io.PrintStream;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.fft.xMatch2D;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.filter.xFilter;
import xjava.polyfit.xPolyfit1Df;
import xjava.polyfit.xPolyfit2D;
import xjava.polyfit.xTransformFuncF;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;
import xjava.utilities.xList;

/**
 * Holds only static members; the only shared state is the output stream ps.
 */
public class xCollectSinogram {

/**
 * Every log and progress message in the class is printed here, so assigning another stream
 * redirects the output of all methods at once.
 */
public static PrintStream ps = System.out;

/**
* If this program is called as a stand-alone program, this method is called.
* Have a look at the online help for a description of options and arguments:
* java xCollectSinogram -u
*/
public static void main(String[] argv) {
	String inpath = null, projvals = null;
	int[] projids = null;
	String flatvals = null;
	int[] flatids = null;
	String darkvals = null;
	int[] darkids = null;
	String outpath = null, preamble = "x", zvals = null;
	int[] zids = null;
	String protab = null;
	int[] protabids = null;
	boolean applyLog = true;
	boolean invertgray = false;
	int upscaleOffset = 1500;
	double upscaleFact = Math.pow(2, 14);
	int zneqn = 1;
	int medianfilterhalfwidth = 0;
	int[] xcorrIds = null;
	double centreofrotationfix = 0.0d;
	boolean skiplast = false;
	boolean disp = false;
	boolean verbose = false;

	// With no arguments the usage option is substituted, so the help text is shown.
	if (argv.length == 0) argv = new String[] {"-u"};
	// The values come back in the same order as the put calls below, and the reading block that
	// follows depends on that order.
	Object[] argList = xArgs.getArgs(argv, "xjava.reko.xCollectSinogram",
		"This class generates sinograms from a set of projection images.  Flat " +
		"and dark field correction as well as lambert inversion can be done.",
		new xArgs()
		.put("-i  <inpath>", 's', "Input path for the projection files.  " +
			"(Default: '" + inpath + "')")
		.put("-p  <vals>", 's', "Projection image IDs (zero based!).  Uses " +
			"Matlab notation, that is, ':' is allowed, i.e. '0:3' means " +
			"0,1,2,3 or '5:3:14,1:2:4,10' means 5,8,11,14,1,3,10 (comma " +
			"separated numbers are allowed as well).  (Default: '" +
			projvals + "')")
		.put("-f  <vals>", 's', "Flat field image IDs (zero based!).  Uses the " +
			"same notation as option -p.  (Default: '" + flatvals + "')")
		.put("-d  <vals>", 's', "Dark field image IDs (zero based!).  Uses the " +
			"same notation as option -p.  (Default: '" + darkvals + "')")
		.put("-o  <outpath>", 's', "Output path for the sinogram files.  " +
			"(Default: '" + outpath + "')")
		.put("-g  <preamble>", 's', "Preamble for the output image name.  " +
			"(Default: '" + preamble + "')")
		.put("-z  <ztab>", 's', "Positions for z where the output sinograms " +
			"should be taken.  Uses Matlab notation, that is, ':' is allowed, " +
			"i.e. '1:3' means 0,1,2,3 or '5:3:14,1:2:4,10' means 5,8,11,14,1,3,10 " +
			"(comma separated numbers are allowed as well).  (Default: '" +
			zids + "')")
		.put("-t  <protab>", 's', "ID's of projections that should be included " +
			"into the sinogram file (in this specified order).  Uses Matlab " +
			"notation, that is, ':' is allowed, i.e. '1:3' means 0,1,2,3 or " +
			"'5:3:14,1:2:4,10' means 5,8,11,14,1,3,10 (comma separated numbers " +
			"are allowed as well).  (Default: '" + protabids + "')")
		.put("-lo", 'b', "Apply logarithm for Lambert inversion.  " +
			"(Default: " + applyLog + ")")
		.put("-li", 'b', "Invert gray values (bw <--> wb).  " +
			"(Default: " + invertgray + ")")
		.put("-uo  <upsclOff>", 'i', "Upscale offset for image storage.  " +
			"(Default: " + upscaleOffset + ")")
		.put("-uf  <upsclFkt>", 'd', "Upscale factor for image storage.  " +
			"(Default: " + upscaleFact + ")" +
			"\n\nRing artefact removal\n---------------------")
		.put("-n  <anz>", 'i', "Number of output images per load.  " +
			"(Default: '" + zneqn + "')")
		.put("-h <#pixel/voxel>", 'i', "Half width (exclusive centre) for " +
			"despeckling median filter.  (Default: " + medianfilterhalfwidth + ")")
		.put("-m  <[[index1] index2]>", 'i', "Match center of rotation by " +
			"cross correlating two projections turned by 180 degree relative " +
			"to each other.  Supply indices (index = 0 means: index of the first " +
			"projection) of the two images.  If only one index is supplied, the " +
			"first index is supposed to be 0, if no index is supplied, the first " +
			"and the last projections of the given projection set are being " +
			"matched.  (Default: " + xcorrIds + ")", 0)
		.put("-c  <shift>", 'd', "Known center of rotation shift.  " +
			"(Default: " + centreofrotationfix + ")")
		.put("-b", 'b', "Is the last given projection turned by pi relative to " +
			"first projections? (if yes, this projection is skipped and is used " +
			"for the determination of the centre of rotation only).  " +
			"(Default: " + skiplast + ")")
		.put("-j", 'b', "Display resulting sinograms.  " +
			"(Default: '" + disp + "')")
		.put("-v", 'b', "Log additional information.  " +
			"(Default: '" + verbose + "')")
	);

	// An entry is null when its option was not given, and dargpos moves on one step per option
	// either way. A boolean option that is present flips its default value rather than setting it
	// to true.
	int dargpos = 0;
	if (argList[dargpos++] != null) inpath = ((String) argList[dargpos - 1]).replace('\\', '/');
	if (argList[dargpos++] != null) projvals = (String) argList[dargpos - 1];
	// The parsed IDs are zero-based indices into the sorted list of files found under inpath.
	if (projvals != null) projids = xInputArgs.parseNvariablesInt(projvals);
	if (argList[dargpos++] != null) flatvals = (String) argList[dargpos - 1];
	if (flatvals != null) flatids = xInputArgs.parseNvariablesInt(flatvals);
	if (argList[dargpos++] != null) darkvals = (String) argList[dargpos - 1];
	if (darkvals != null) darkids = xInputArgs.parseNvariablesInt(darkvals);
	if (argList[dargpos++] != null) outpath = ((String) argList[dargpos - 1]).replace('\\', '/');
	if (argList[dargpos++] != null) preamble = (String) argList[dargpos - 1];
	if (argList[dargpos++] != null) zvals = (String) argList[dargpos - 1];
	if (zvals != null) zids = xInputArgs.parseNvariablesInt(zvals);
	if (argList[dargpos++] != null) protab = (String) argList[dargpos - 1];
	if (protab != null) protabids = xInputArgs.parseNvariablesInt(protab);
	if (argList[dargpos++] != null) applyLog = !applyLog;
	if (argList[dargpos++] != null) invertgray = !invertgray;
	if (argList[dargpos++] != null) upscaleOffset = ((Integer) argList[dargpos - 1]).intValue();
	if (argList[dargpos++] != null) upscaleFact = ((Double) argList[dargpos - 1]).doubleValue();
	if (argList[dargpos++] != null) zneqn = ((Integer) argList[dargpos - 1]).intValue();
	if (argList[dargpos++] != null) medianfilterhalfwidth = ((Integer) argList[dargpos - 1]).intValue();
	// The -m values arrive from getArgs already as an int array, which may be empty if the option
	// was given without indices.
	if (argList[dargpos++] != null) xcorrIds = (int[]) argList[dargpos - 1];
	if (argList[dargpos++] != null) centreofrotationfix = ((Double) argList[dargpos - 1]).doubleValue();
	if (argList[dargpos++] != null) skiplast = !skiplast;
	if (argList[dargpos++] != null) disp = !disp;
	if (argList[dargpos++] != null) verbose = !verbose;

	// Calls the overload that fills in non-negative clamping and 16-bit output.
	proj2sino(
		projids, flatids, darkids, inpath, outpath, preamble, zids, protabids,
		applyLog, invertgray, upscaleOffset, upscaleFact, zneqn,
		medianfilterhalfwidth, xcorrIds, centreofrotationfix, skiplast, disp,
		verbose
	);
}

/**
 * Places the images side by side: row y of the result is row y of image 0, then row y of image 1,
 * and so on. Example: nx=2, ny=1 and images [a,b] and [c,d] give the single row [a,b,c,d]. Each
 * image needs at least nx*ny values.
 */
public static float[][] sino2proj(int nx, int ny, float[][] sino) {
	float[][] proj = new float[ny][nx * sino.length];
	for (int k = 0; k < sino.length; k ++) {
		float[] s = sino[k];
		for (int y = 0; y < ny; y ++)
			for (int x = 0; x < nx; x ++)
				proj[y][x + k * nx] = s[x + y * nx];
	}
	return proj;
}

/**
 * Same as the full file-based overload, with negative values clamped to zero and a bit depth of
 * 16.
 */
public static void proj2sino(int[] projids, int[] flatids, int[] darkids,
	String inpath, String outpath, String preamble, int[] zids, int[] protab,
	boolean applyLog, boolean invertgray, int upscaleOffset, double upscaleFact,
	int zneqn, int medianfilterhalfwidth, int[] xcorrIds,
	double centreofrotationfix, boolean skiplast, boolean disp, boolean verbose)
{
	proj2sino(
		projids, flatids, darkids, inpath, outpath, preamble, zids, protab,
		applyLog, invertgray, upscaleOffset, upscaleFact, zneqn,
		medianfilterhalfwidth, true, 16, xcorrIds, centreofrotationfix,
		skiplast, disp, verbose
	);
}

/**
 * Every projection is read from disk once for each batch of zneqn z positions, so a larger zneqn
 * means fewer reads but more sinograms held in memory at once.
 */
public static void proj2sino(int[] projids, int[] flatids, int[] darkids,
	String inpath, String outpath, String preamble, int[] zids, int[] protab,
	boolean applyLog, boolean invertgray, int upscaleOffset, double upscaleFact,
	int zneqn, int medianfilterhalfwidth, boolean upscaleNegative,
	int bitdepth, int[] xcorrIds, double centreofrotationfix, boolean skiplast,
	boolean disp, boolean verbose)
{
	// read all files
	String[] files = xList.listFiles(inpath, new xImageFileFilter_xCollSinogram());

	// These three checks stop before any image is read; projids must be checked because the centre
	// match and sinogram loops index it directly.
	if (zids == null || zids.length == 0) {
		ps.println("no z table defined, exit");
		return;
	}

	if (files == null || files.length == 0) {
		ps.println("no image files found, exit");
		return;
	}

	if (projids == null || projids.length == 0) {
		ps.println("no projection id's defined, exit");
		return;
	}

	// The IDs are used as indices into files, so each must be below files.length.
	if (verbose && projids != null) {
		for (int k = 0; k < projids.length; k ++) ps.println("Projection " + k + ": " + files[projids[k]]);
	}
	if (verbose && flatids != null) {
		for (int k = 0; k < flatids.length; k ++) ps.println("Flat field " + k + ": " + files[flatids[k]]);
	}
	if (verbose && darkids != null) {
		for (int k = 0; k < darkids.length; k ++) ps.println("Dark field " + k + ": " + files[darkids[k]]);
	}

	// read dark and flat field exposures
	float[] darkImg = null, flatImg = null;

	// average sum dark and flat images
	if (darkids != null) darkImg = averageImages(files, darkids);
	// Dark and flat frames are each read once and averaged into one image before the batch loop,
	// and both averages are then used for every projection.
	if (flatids != null) flatImg = averageImages(files, flatids);

	// prepare correction for center of rotation
	if (xcorrIds != null) {
		// The two values are positions in projids, not file indices. Defaults are the first and
		// last entries; with one index given it becomes id1 and id0 stays 0. Example: five
		// projections and -m 3 match positions 0 and 3.
		int id0 = 0;
		int id1 = projids.length - 1; // last frame
		if (xcorrIds.length >= 2) {
			id0 = xcorrIds[0];
			id1 = xcorrIds[1];
		}
		else if (xcorrIds.length >= 1) id1 = xcorrIds[0];
		if (verbose) ps.println("determine centre of rotation " +
			"at projections " + id0 + ", " + id1);
		Object[] imgv = xImageVolIO.readImaF(files[projids[id0]]);
		float[] img0 = (float[]) imgv[0];
		int mx = ((int[]) imgv[1])[0];
		int my = ((int[]) imgv[1])[1];
		// Mirrors the first image left to right. Example with mx=4: output column 0 takes input
		// column 3. A view turned by 180 degrees is a mirror of the first, so the x offset between
		// the mirror and the second image measures the centre shift.
		float[] img0flip = new float[mx * my];
		for (int y = 0; y < my; y++) {
			for (int x = 0; x < mx; x++) {
				img0flip[x + y * mx] = img0[(mx - 1 - x) + y * mx];
			}
		}
		imgv = xImageVolIO.readImaF(files[projids[id1]]);
		float[] img1 = (float[]) imgv[0];
		// The match uses the raw images, before dark and flat correction. Its first parameter is
		// taken as the shift and replaces any value passed in with -c.
		double[] params = xMatch2D.crossMatch(img1, img0flip, mx, my, new xPolyfit2D(29, 19, false));
		centreofrotationfix = params[0];
		if (verbose) ps.println("shift for centre of rotation: " + centreofrotationfix);
	}

	// loop through all batches
	int outcount = 0;
	// Example: 10 z positions with zneqn=4 give batches at k=0, 4 and 8, and the last batch fills
	// only two of its four sinograms.
	for (int k = 0; k < zids.length; k += zneqn) {
		if (verbose && k != 0) ps.println();
		if (verbose) ps.println("collect sinogram id " + k);

		// sinogram dimensions
		int nx = 0, ny = 0;

		// create sinogram images
		float[][] disps = new float[zneqn][];
		// protab holds positions in projids in output order. When it is null, it is replaced on
		// the first batch by 0..nproj-1, and later batches reuse that table.
		int nproj = projids.length;
		if (protab != null) nproj = protab.length;
		else {
			protab = new int[nproj];
			for (int i = 0; i < nproj; ++i) protab[i] = i;
		}
		// The skipped last projection can still serve the centre match, whose default second image
		// is the last projids entry.
		if (skiplast)
			--nproj;
		// read in all projections
		for (int p = 0; p < nproj; ++p) {
			Object[] imgv = xImageVolIO.readImaF(files[projids[protab[p]]]);
			float[] img = (float[]) imgv[0];
			int mx = ((int[]) imgv[1])[0];
			int my = ((int[]) imgv[1])[1];
			nx = mx;
			// The sinogram has one row of mx pixels per projection used.
			ny = nproj;

			// keep only z positions that lie inside the projection image
			if (p == 0) {
				// Runs once per batch and keeps only z values in 0..my-1, in their given order.
				// Example: my=100 and {-1,5,120,40} become {5,40}. The batch loop bound and the
				// number width below use the shortened table.
				int[] array = new int[zids.length];
				int anz = 0;
				for (int i = 0; i < zids.length; i++) {
					if (0 <= zids[i] && zids[i] < my)
						array[anz++] = zids[i];
				}
				zids = new int[anz];
				System.arraycopy(array, 0, zids, 0, anz);
			}

			// flatfield correction
			darkFlatCorrInv(img, flatImg, darkImg, applyLog, invertgray);
			// apply median filter along xy
			if (medianfilterhalfwidth > 0) img = xFilter.median(mx, my, img,
				medianfilterhalfwidth, medianfilterhalfwidth);
			// offset and scaling to increase dynamic range
			for (int i = 0; i < img.length; ++i) {
				// Example with the defaults 16384 and 1500: 0.1 becomes 3138.4, while -0.1 becomes
				// -138.4 and is then set to 0 when upscaleNegative is on.
				img[i] = (float) (img[i] * upscaleFact + upscaleOffset);
				// remove negative numbers
				if (upscaleNegative && img[i] < 0) img[i] = 0;
			}

			// Prints a progress counter that stays in place: five backspaces erase the previous
			// number and the new one is printed right aligned in five characters.
			if (verbose) {
				if (p == 0 && k == 0) {
					ps.println("projection mx = " + mx + ", my = " + my);
					ps.println("sinogram nx = " + nx + ", ny = " + ny);
				}
				if (p == 0) ps.print("read projection id ");
				else ps.print("\b\b\b\b\b");
				String s = "        " + p;
				ps.print(s.substring(s.length() - 5));
			}

			// creating slices from projections
			for (int z = 0; z < zneqn; ++z) {
				// Positions past the end of the z table in the last batch are skipped, so their
				// sinograms stay null.
				if (z + k >= zids.length) continue;
				if (zids[z + k] < my) {
					// Each sinogram is allocated on first use with mx*nproj values, and projection
					// p fills row p at offset p*mx.
					if (disps[z] == null)
						disps[z] = new float[mx * nproj];
					xPolyfit1Df pfspl = new xPolyfit1Df(3, 2);
					// With no shift, detector row zids[z+k] (starting at zids[z+k]*mx) is copied
					// unchanged; otherwise that row is passed to translate together with the shift
					// and the fitting object above.
					if (centreofrotationfix == 0.0d)
						System.arraycopy(img, zids[z + k] * mx,
							disps[z], p * mx, mx);
					else xTransformFuncF.translate(mx, zids[z + k] * mx, img,
						centreofrotationfix, p * mx, disps[z], null, pfspl);
				}
			}
		}
		// Without an output path the sinograms are only built, and shown when disp is set.
		if (outpath != null) {
			if (verbose) {
				ps.println();
				ps.println("write sinograms to 16-bit tif");
			}
			for (int z = 0; z < zneqn; ++z) {
				if (disps[z] == null) continue; // image does not exist (last row only half covered)
				// output sinogram for slice corresponding to frame x (x-ray to ccd)
				String fname = files[projids[0]].replace('\\', '/');
				if (fname.indexOf('/') >= 0)
					fname = fname.substring(fname.lastIndexOf('/') + 1);
				if (fname.indexOf('.') >= 0)
					fname = fname.substring(0, fname.lastIndexOf('.'));
				while (fname.length() > 0 && Character.isDigit(fname.charAt(fname.length() - 1)))
					fname = fname.substring(0, fname.length() - 1);
				// outcount runs across all batches, so the files are numbered 0, 1, 2 in writing
				// order rather than by z value. Example: preamble "x", 360 z positions and count 7
				// give "<outpath>/xscan_007.tif".
				String outname = "00000000" + (outcount++);
				// Number width comes from the number of z positions. Example: 360 give ceil(2.556)
				// = 3 digits. The small epsilon lifts exact powers of ten, so 1000 gives 4 digits
				// and 1 gives 1 digit.
				int digits = (int) Math.ceil(Math.log(zids.length)/Math.log(10.0) + 1.0E-7);
				outname = outpath + "/" + preamble + fname
					+ outname.substring(outname.length() - digits) + ".tif";
				ps.println("Write sinogram " + outname);
				// Creates the parent folder of the output file first.
				if (outname.indexOf('/') >= 0)
					xFile.mkdir(outname.substring(0, outname.lastIndexOf('/')));
				// Bit depths 8, 16 and 32 choose a writer; any other value writes 16 bits.
				switch (bitdepth) {
				case 8:
					xImageVolIO.writeIma(outname, disps[z], nx, ny);
					break;
				case 16:
					xImageVolIO.writeIma16(outname, disps[z], nx, ny);
					break;
				case 32:
					xImageVolIO.writeIma32(outname, disps[z], nx, ny);
					break;
				default:
					xImageVolIO.writeIma16(outname, disps[z], nx, ny);
				}
			}
		}
		// Shows the sinograms of this batch after they are written.
		if (disp) xDisplay.DispVol(nx, ny, 1024, 1024, 2, disps, "batch " + k, false, 2);
	}
}

/**
 * Reads the whole input directory into memory at once and builds every sinogram in a single call.
 * The output always uses the 16-bit writer and has no batch size.
 */
public static void proj2sino(int[] projids, int[] flatids, int[] darkids,
	String inpath, String outpath, String preamble, int[] zids, int[] protab,
	boolean applyLog, boolean invertgray, int upscaleOffset, double upscaleFact,
	int medianfilterhalfwidth, boolean upscaleNegative, int[] xcorrIds,
	double centreofrotationfix, boolean skiplast, boolean disp, boolean verbose)
{
	// read all files
	String[] files = xList.listFiles(inpath, new xImageFileFilter_xCollSinogram());

	if (zids == null || zids.length == 0) {
		ps.println("no z table defined, exit");
		return;
	}

	if (files == null || files.length == 0) {
		ps.println("no image files found, exit");
		return;
	}

	if (projids == null || projids.length == 0) {
		ps.println("no projection id's defined, exit");
		return;
	}

	if (verbose && projids != null) {
		for (int k = 0; k < projids.length; k ++) ps.println("Projection " + k + ": " + files[projids[k]]);
	}
	if (verbose && flatids != null) {
		for (int k = 0; k < flatids.length; k ++) ps.println("Flat field " + k + ": " + files[flatids[k]]);
	}
	if (verbose && darkids != null) {
		for (int k = 0; k < darkids.length; k ++) ps.println("Dark field " + k + ": " + files[darkids[k]]);
	}

	// Returns the width in slot 0, the height in slot 1 and one float array per image in slot 3.
	// projids, flatids and darkids index into this array.
	Object[] o = xImageVolIO.nreadVol(inpath, 'f', false);
	int mx = ((Integer) o[0]).intValue();
	int my = ((Integer) o[1]).intValue();
	float[][] projs = (float[][]) o[3];
	
	// The result holds the sinograms and the sizes {width, number of projection rows, count of z
	// positions passed in}.
	Object[] res = proj2sino(projids, flatids, darkids, mx, my, projs, zids,
		protab, applyLog, invertgray, upscaleOffset, upscaleFact,
		medianfilterhalfwidth, upscaleNegative, xcorrIds, centreofrotationfix,
		skiplast, verbose);
	float[][] disps = (float[][]) res[0];
	// mx and my now hold the sinogram width and height, no longer the projection size.
	mx = ((int[]) res[1])[0];
	my = ((int[]) res[1])[1];
	int nz = ((int[]) res[1])[2];

	if (verbose) {
		ps.println();
		ps.println("write sinograms to 16-bit tif");
	}
	int outcount = 0;
	// This loops over the caller's unfiltered z table. Entries dropped as out of range leave null
	// sinograms at the end of the array, and these are skipped.
	for (int z = 0; z < zids.length; ++z) {
		if (disps[z] == null) continue; // image does not exist (last row only half covered)
		// output sinogram for slice corresponding to frame x (x-ray to ccd)
		String fname = files[projids[0]].replace('\\', '/');
		if (fname.indexOf('/') >= 0)
			fname = fname.substring(fname.lastIndexOf('/') + 1);
		if (fname.indexOf('.') >= 0)
			fname = fname.substring(0, fname.lastIndexOf('.'));
		while (fname.length() > 0 && Character.isDigit(fname.charAt(fname.length() - 1)))
			fname = fname.substring(0, fname.length() - 1);
		String outname = "00000000" + (outcount++);
		// Same width rule as the batch writer, but based on the z count passed in before
		// filtering.
		int digits = (int) Math.ceil(Math.log(nz)/Math.log(10.0) + 1.0E-7);
		outname = outpath + "/" + preamble + fname
			+ outname.substring(outname.length() - digits) + ".tif";
		ps.println("Write sinogram " + outname);
		if (outname.indexOf('/') >= 0)
			xFile.mkdir(outname.substring(0, outname.lastIndexOf('/')));
		xImageVolIO.writeIma16(outname, disps[z], mx, my);
	}
	if (disp) xDisplay.DispVol(mx, my, 1024, 1024, 2, disps, "batch ", false, 2);
}

/**
 * Returns {sinograms, {width, rows, z count}}. The sinogram array has one slot per z value passed
 * in. After out-of-range values are dropped, the slots past the kept count stay null, and width
 * and rows stay 0 if no projection was used.
 */
public static Object[] proj2sino(int[] projids, int[] flatids, int[] darkids,
	int mx, int my, float[][] projs, int[] zids, int[] protab,
	boolean applyLog, boolean invertgray, double upscaleOffset, double upscaleFact,
	int medianfilterhalfwidth, boolean upscaleNegative, int[] xcorrIds,
	double centreofrotationfix, boolean skiplast, boolean verbose)
{
	// read dark and flat field exposures
	float[] darkImg = null, flatImg = null;

	// average sum dark and flat images
	if (darkids != null) darkImg = averageImages(projs, darkids);
	if (flatids != null) flatImg = averageImages(projs, flatids);

	// prepare correction for center of rotation
	if (xcorrIds != null) {
		int id0 = 0;
		int id1 = projids.length - 1; // last frame
		if (xcorrIds.length >= 2) {
			id0 = xcorrIds[0];
			id1 = xcorrIds[1];
		}
		else if (xcorrIds.length >= 1) id1 = xcorrIds[0];
		if (verbose) ps.println("determine centre of rotation " +
			"at projections " + id0 + ", " + id1);
		// Both images come from memory, uncorrected, and are mirrored and matched in the same way
		// as in the file-based method.
		float[] img0 = projs[projids[id0]];
		float[] img0flip = new float[mx * my];
		for (int y = 0; y < my; y++) {
			for (int x = 0; x < mx; x++) {
				img0flip[x + y * mx] = img0[(mx - 1 - x) + y * mx];
			}
		}
		float[] img1 = projs[projids[id1]];
		double[] params = xMatch2D.crossMatch(img1, img0flip, mx, my, new xPolyfit2D(29, 19, false));
		centreofrotationfix = params[0];
		if (verbose) ps.println("shift for centre of rotation: " + centreofrotationfix);
	}

	// sinogram dimensions
	int nx = 0, ny = 0;
	// Counted before the z table is filtered, so it can exceed the number of sinograms filled.
	int nz = zids.length;
	int nproj = projids.length;
	// create sinogram images
	float[][] disps = new float[zids.length][];
	// Builds one sinogram per z position, and each one goes through all projections again.
	for (int k = 0; k < zids.length; k ++) {
		if (verbose && k != 0) ps.println();
		if (verbose) ps.println("collect sinogram id " + k);

		// nproj is reset from protab on every pass before skiplast removes one, so the count stays
		// the same across passes.
		if (protab != null) nproj = protab.length;
		else {
			protab = new int[nproj];
			for (int i = 0; i < nproj; ++i) protab[i] = i;
		}
		if (skiplast)
			--nproj;
		// create sinograms from projections
		for (int p = 0; p < nproj; ++p) {
			// Cloned because the correction below works in place and projs is reused for every z
			// position. The correction, filter and scaling of the whole image are redone on each
			// pass.
			float[] img = projs[projids[protab[p]]].clone();
			nx = mx;
			ny = nproj;

			// keep only z positions that lie inside the projection image
			if (p == 0) {
				int[] array = new int[zids.length];
				int anz = 0;
				for (int i = 0; i < zids.length; i++) {
					if (0 <= zids[i] && zids[i] < my)
						array[anz++] = zids[i];
				}
				zids = new int[anz];
				System.arraycopy(array, 0, zids, 0, anz);
			}

			// flatfield correction
			darkFlatCorrInv(img, flatImg, darkImg, applyLog, invertgray);
			// apply median filter along xy
			if (medianfilterhalfwidth > 0) img = xFilter.median(mx, my, img,
				medianfilterhalfwidth, medianfilterhalfwidth);
			// offset and scaling to increase dynamic range
			for (int i = 0; i < img.length; ++i) {
				img[i] = (float) (img[i] * upscaleFact + upscaleOffset);
				// remove negative numbers
				if (upscaleNegative && img[i] < 0) img[i] = 0;
			}

			// creating slices from projections
			if (zids[k] < my) {
				if (disps[k] == null)
					disps[k] = new float[nx * ny];
				xPolyfit1Df pfspl = new xPolyfit1Df(3, 2);
				if (centreofrotationfix == 0.0d)
					System.arraycopy(img, zids[k] * mx, disps[k], p * mx, mx);
				else xTransformFuncF.translate(mx, zids[k] * mx, img,
					centreofrotationfix, p * mx, disps[k], null, pfspl);
			}
		}
	}
	return new Object[] {disps, new int[] {nx, ny, nz}};
}

/**
* Averages the images with the given indices.
* 
* @param images images to select from
* @param indices indices of the images to average
* @return averaged image, or null if no index is given
*/
public static float[] averageImages(float[][] images, int[] indices) {
	// The sum is sized by the first selected image, and the others are added over their own
	// lengths, so none may be longer than the first. Example: values 2 and 4 average to 3. With no
	// indices the result is null.
	float[] average = null;
	for (int n = 0; n < indices.length; ++n) {
		if (average == null)
			average = new float[images[indices[n]].length];
		for (int k = 0; k < images[indices[n]].length; ++k)
			average[k] += images[indices[n]][k];
	}
	if (average != null) {
		for (int k = 0; k < average.length; ++k)
			average[k] /= indices.length;
	}
	return average;
}

/**
* Reads the image files with the given indices and averages them.
* 
* @param files image file names
* @param indices indices of the files to average
* @return averaged image
*/
public static float[] averageImages(String[] files, int[] indices) {
	// Reads each file with readIma, takes the integer pixel data in slot 0 and adds it into a
	// float sum the size of the first image.
	float[] average = null;
	for (int n = 0; n < indices.length; ++n) {
		int[] img = xImageVolIO.readIma(files[indices[n]])[0];
		if (average == null)
			average = new float[img.length];
		for (int k = 0; k < img.length; ++k)
			average[k] += img[k];
	}
	// Divides by the number of indices, so a file listed twice counts twice.
	for (int k = 0; k < average.length; ++k)
		average[k] /= indices.length;
	return average;
}

/**
* Applies dark and flat field correction in place, optionally with
* logarithm (Lambert inversion) and gray value inversion.
*/
public static void darkFlatCorrInv(float[] data, float[] flat, float[] dark,
	boolean applyLog, boolean invertgray)
{
	// A missing flat is taken as all ones and a missing dark as all zeros; a given flat is taken
	// less the dark. Example: data 0.25 with neither, log on and no inversion gives -ln 0.25 =
	// 1.386. A value equal to dark gives a log of 0, which Math.log returns as negative infinity.
	if (data == null) return;
	// The flat is replaced only locally, so the caller's variable is unchanged.
	if (flat == null) {
		flat = new float[data.length];
		Arrays.fill(flat, 1);
	}
	else if (dark != null) {
		// Copied so that subtracting the dark does not change the caller's flat, which is passed
		// again for every projection. dark must be at least as long as flat.
		flat = flat.clone();
		for (int i = 0; i < flat.length; i++) flat[i] -= dark[i];
	}
	// A zero dark leaves (data - dark) equal to data.
	if (dark == null) {
		dark = new float[data.length];
	}
	// Without inversion the negative logarithm is taken, so a value below the flat gives a
	// positive result; invertgray flips the sign.
	if (applyLog) {
		// Lambert law (x-ray)
		if (invertgray) for (int i = 0; i < data.length; i++) data[i] = (float) Math.log((data[i] - dark[i]) / flat[i]);
		else for (int i = 0; i < data.length; i++) data[i] = (float) -Math.log((data[i] - dark[i]) / flat[i]);
	}
	else if (invertgray) for (int i = 0; i < data.length; i++) data[i] = (data[i] - dark[i]) / flat[i];
	else for (int i = 0; i < data.length; i++) data[i] = -(data[i] - dark[i]) / flat[i];
}

}
