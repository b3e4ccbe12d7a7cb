package storage;

public class ColorMath {
	/** The color with its alpha replaced by alpha (0-255). */
	public static int applyAlpha(int color, int alpha) {
		// Example: 0x80FF0000 with alpha 255 gives 0xFFFF0000. alpha is masked to its low 8 bits.
		return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
	}
}
