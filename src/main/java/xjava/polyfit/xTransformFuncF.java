package xjava.polyfit;

/**
* Geometric transforms of float lines.
*/
public class xTransformFuncF {

/**
* Moves a line by shift pixels: dst[dstOffset + x] = src at srcOffset + x - shift, for x in
* 0..n-1.  A fractional position is read from the polynomial that fit lays through the samples
* nearest to it.
*
* @param n line length
* @param srcOffset start of the line in src
* @param src source
* @param shift shift in pixels, positive to the right
* @param dstOffset start of the line in dst
* @param dst destination
* @param outside value for positions that fall outside the line; null gives 0
* @param fit the polynomial for interpolation
*/
public static void translate(int n, int srcOffset, float[] src, double shift, int dstOffset,
	float[] dst, Float outside, xPolyfit1Df fit)
{
	for (int x = 0; x < n; x++) {
		double u = x - shift;
		if (u < 0 || u > n - 1) dst[dstOffset + x] = outside == null ? 0 : outside;
		else {
			// the fit's samples, centred on u as far as the line allows
			int start = Math.max(0, Math.min(n - fit.n, (int) Math.round(u) - fit.n / 2));
			dst[dstOffset + x] = (float) fit.value(src, srcOffset + start, u - start);
		}
	}
}

}
