/**
 * 16.16 fixed-point helpers for the orbiting effects: angles go in as fixed-point degrees and come
 * out of sin and cos as fixed-point ratios.
 */
public final class MathUtil
{
    private static final long PI = 205887; // 3.14159 in 16.16

    public static int toFixed(int n) {
        return n << 16;
    }

    public static int toInt(int fixed) {
        return fixed >> 16;
    }

    public static int mul(int a, int b) {
        // This widens to long so the product cannot overflow before the shift: 2.0 * 3.0 is
        // (131072 * 196608) >> 16 = 393216.
        return (int) ((long) a * b >> 16);
    }

    public static int toRadians(int degrees) {
        // 90 degrees, 5898240 in fixed point, gives 102943, which is pi / 2 in 16.16.
        return (int) (degrees * PI / (180L << 16));
    }

    public static int sin(int radians) {
        return (int) (Math.sin(radians / 65536.0) * 65536);
    }

    public static int cos(int radians) {
        return (int) (Math.cos(radians / 65536.0) * 65536);
    }

    public static int hypot(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }
}
