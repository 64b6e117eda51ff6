package xjava.filter;

import java.util.Arrays;

/**
* Image filters.
*/
public class xFilter {

/**
* Median filter over the (2*hwx+1) by (2*hwy+1) window around each pixel, cut at the image
* borders; an even count gives the mean of the two middle values.
*
* @param mx image width
* @param my image height
* @param img image, row by row
* @param hwx half width in x, centre excluded
* @param hwy half width in y, centre excluded
* @return the filtered image
*/
public static float[] median(int mx, int my, float[] img, int hwx, int hwy) {
	float[] res = new float[mx * my];
	float[] win = new float[(2 * hwx + 1) * (2 * hwy + 1)];
	for (int y = 0; y < my; y++) {
		for (int x = 0; x < mx; x++) {
			int n = 0;
			for (int v = Math.max(0, y - hwy); v <= Math.min(my - 1, y + hwy); v++)
				for (int u = Math.max(0, x - hwx); u <= Math.min(mx - 1, x + hwx); u++)
					win[n++] = img[u + v * mx];
			Arrays.sort(win, 0, n);
			res[x + y * mx] = (win[(n - 1) / 2] + win[n / 2]) / 2;
		}
	}
	return res;
}

}
