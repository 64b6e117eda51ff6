package xjava.polyfit;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.QRDecomposition;

/**
* Least squares polynomial through n samples taken at the positions 0..n-1.
*/
public class xPolyfit1Df {

final int n;
private final DecompositionSolver solver;

/**
* @param n number of samples
* @param degree degree of the polynomial
*/
public xPolyfit1Df(int n, int degree) {
	this.n = n;
	double[][] v = new double[n][degree + 1];
	for (int i = 0; i < n; i++)
		for (int j = 0; j <= degree; j++) v[i][j] = Math.pow(i, j);
	solver = new QRDecomposition(new Array2DRowRealMatrix(v, false)).getSolver();
}

/**
* Fits the polynomial to y[start..start+n-1] and returns its value at x.
*
* @param y samples
* @param start index of the first sample, which lies at x = 0
* @param x position
* @return the polynomial's value at x
*/
public double value(float[] y, int start, double x) {
	double[] s = new double[n];
	for (int i = 0; i < n; i++) s[i] = y[start + i];
	return new PolynomialFunction(solver.solve(new ArrayRealVector(s, false)).toArray()).value(x);
}

}
