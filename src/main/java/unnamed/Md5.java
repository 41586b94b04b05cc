/*
 * Provides the round steps of the MD5 digest. 32-bit addition is built from masked halves, and
 * each of the four boolean round functions feeds a shared add-rotate-add step. toHex writes a word
 * as eight hex digits, low byte first. For example, 0x01020304 gives "04030201".
 */
package unnamed;

/**
 * MD5 digest
 */
public final class Md5 {

    private String hexDigits = "0123456789abcdef";

    public final String toHex(int md5Value) {
        String result = "";
        for (int i = 0; i <= 3; i++) {
            int byteValue = md5Value >> (i << 3);
            result = result + hexDigits.charAt(byteValue >> 4 & 15);
            result = result + hexDigits.charAt(byteValue & 15);
        }
        return result;
    }

    /**
     * Adds the low 31 bits, then XORs in both top bits, giving wrapping 32-bit addition. For
     * example, 0x80000000 + 0x80000000 gives 0.
     */
    public static int addUnsigned(int x, int y) {
        return (x & 0x7FFFFFFF) + (y & 0x7FFFFFFF) ^ x & 0x80000000 ^ y & 0x80000000;
    }

    private static int rotateAndAdd(int f, int accumulator, int b, int x,
            int s, int t) {
        int result = addUnsigned(addUnsigned(accumulator, f), addUnsigned(x, t));
        // Computes a + f + x + t, rotates it left by s bits, then adds b.
        return addUnsigned(result << s | result >>> 32 - s, b);
    }

    public static int roundF(int accumulator, int b, int c, int d, int x,
            int s, int t) {
        return rotateAndAdd(b & c | ~ b & d, accumulator, b, x, s, t);
    }

    public static int roundG(int accumulator, int b, int c, int d, int x,
            int s, int t) {
        return rotateAndAdd(b & d | c & ~ d, accumulator, b, x, s, t);
    }

    public static int roundH(int accumulator, int b, int c, int d, int x,
            int s, int t) {
        return rotateAndAdd(b ^ c ^ d, accumulator, b, x, s, t);
    }

    public static int roundI(int accumulator, int b, int c, int d, int x,
            int s, int t) {
        return rotateAndAdd(c ^ (b | ~ d), accumulator, b, x, s, t);
    }
}
