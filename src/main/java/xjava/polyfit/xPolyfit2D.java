package xjava.polyfit;

import java.util.Arrays;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.QRDecomposition;

/**
* Least squares quadratic surface over a window of nx by ny samples, for finding a peak between
* the samples.
*/
public class xPolyfit2D {

public final int nx, ny;
private final boolean verbose;
private final DecompositionSolver solver;

/**
* @param nx window width
* @param ny window height
* @param verbose log the fitted coefficients
*/
public xPolyfit2D(int nx, int ny, boolean verbose) {
	this.nx = nx;
	this.ny = ny;
	this.verbose = verbose;
	double[][] v = new double[nx * ny][];
	for (int y = 0; y < ny; y++) {
		for (int x = 0; x < nx; x++) {
			double u = x - nx / 2, w = y - ny / 2;
			v[x + y * nx] = new double[] {1, u, w, u * u, u * w, w * w};
		}
	}
	solver = new QRDecomposition(new Array2DRowRealMatrix(v, false)).getSolver();
}

/**
* Fits c0 + c1 x + c2 y + c3 x^2 + c4 x y + c5 y^2 to the window and returns its extremum.
*
* @param z window samples row by row, (0, 0) at sample (nx / 2, ny / 2)
* @return {x, y} of the extremum, relative to the window centre
*/
public double[] peak(double[] z) {
	double[] c = solver.solve(new ArrayRealVector(z, false)).toArray();
	if (verbose) System.out.println("polynomial coefficients: " + Arrays.toString(c));
	double det = 4 * c[3] * c[5] - c[4] * c[4];
	return new double[] {(c[4] * c[2] - 2 * c[5] * c[1]) / det, (c[4] * c[1] - 2 * c[3] * c[2]) / det};
}

}
