package xjava.fft;

import org.jtransforms.fft.FloatFFT_2D;

import xjava.polyfit.xPolyfit2D;

/**
* Matching of images by cross correlation.
*/
public class xMatch2D {

/**
* Finds the shift of image b against image a from the peak of their FFT cross correlation,
* refined by the surface that fit lays through the window around the peak.
*
* @param a first image, row by row
* @param b second image
* @param mx image width
* @param my image height
* @param fit the surface fit
* @return {sx, sy} with b(x, y) = a(x - sx, y - sy): a positive sx means b lies right of a
*/
public static double[] crossMatch(float[] a, float[] b, int mx, int my, xPolyfit2D fit) {
	FloatFFT_2D fft = new FloatFFT_2D(my, mx);
	float[] fa = new float[2 * mx * my], fb = new float[2 * mx * my];
	System.arraycopy(a, 0, fa, 0, mx * my);
	System.arraycopy(b, 0, fb, 0, mx * my);
	fft.realForwardFull(fa);
	fft.realForwardFull(fb);
	// conj(A) B, the transform of the correlation c(s) = sum a(x) b(x + s)
	for (int i = 0; i < fa.length; i += 2) {
		float re = fa[i] * fb[i] + fa[i + 1] * fb[i + 1];
		fa[i + 1] = fa[i] * fb[i + 1] - fa[i + 1] * fb[i];
		fa[i] = re;
	}
	fft.complexInverse(fa, false);
	int peak = 0;
	for (int i = 1; i < mx * my; i++) if (fa[2 * i] > fa[2 * peak]) peak = i;
	int px = peak % mx, py = peak / mx;
	double[] z = new double[fit.nx * fit.ny];
	for (int y = 0; y < fit.ny; y++)
		for (int x = 0; x < fit.nx; x++)
			z[x + y * fit.nx] = fa[2 * (Math.floorMod(px + x - fit.nx / 2, mx)
				+ Math.floorMod(py + y - fit.ny / 2, my) * mx)];
	double[] d = fit.peak(z);
	// the correlation wraps round, so peaks past the middle are negative shifts
	return new double[] {(px > mx / 2 ? px - mx : px) + d[0], (py > my / 2 ? py - my : py) + d[1]};
}

}
