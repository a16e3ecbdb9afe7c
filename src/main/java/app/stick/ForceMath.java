package app.stick;

public class ForceMath {
	/** Returns x|x| scaled by sensitive. */
	public static float signedSquare(float x, float sensitive) {
		// Keeps the sign of x. For example, x = -2 with sensitive 1 gives -4.
		return sensitive * x * Math.abs(x);
	}
}
