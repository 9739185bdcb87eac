/* Stand-in for the host platform's MatrixException. */
package matrix.util;

public class MatrixException extends Exception {
	public MatrixException(String message) {
		super(message);
	}
}
