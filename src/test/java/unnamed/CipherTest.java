/*
 * Checks two cipher helpers against known answers: IdeaCipher's decrypt on one hex block, and
 * Md5's round, add and hex functions driven by hand over a single padded block.
 */
package unnamed;

import static org.junit.Assert.*;

import java.security.MessageDigest;

import org.junit.Test;

public class CipherTest {
  @Test
  public void ideaDecryptsThePublishedTestVector() {
    // Key 0001 0002 ... 0008, plaintext 0000 0001 0002 0003, ciphertext 11fb ed2b 0198 6de5.
    IdeaCipher cipher = new IdeaCipher();
    cipher.key = new byte[] {89, 16, 46, 94, 71, 118, 54, 45, 15, 29, 70, 83, 113, 19, 82, 62};
    String plain = cipher.decrypt("11FBED2B01986DE5");
    // Only the first eight chars are checked, one per plaintext byte.
    assertTrue(plain.startsWith("\0\0\0\1\0\2\0\3"));
  }

  @Test
  public void md5StepsAndHexGiveTheDigestOfTheEmptyString() throws Exception {
    int[] shifts = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    int[] x = new int[16];
    x[0] = 0x80; // the padding bit of an empty message; its length is 0
    int[] start = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
    int a = start[0], b = start[1], c = start[2], d = start[3];
    for (int i = 0; i < 64; i++) {
      int round = i / 16;
      // The message word used per round is i, then 5i+1, 3i+5 and 7i, each mod 16; at i = 17,
      // round 1 takes word (85 + 1) % 16 = 6.
      int k = round == 0 ? i : round == 1 ? (5 * i + 1) % 16 : round == 2 ? (3 * i + 5) % 16 : 7 * i % 16;
      // The sine-derived constant goes through long because values above 2^31 - 1 would saturate
      // in a direct int cast; narrowing the long keeps the low 32 bits.
      int t = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
      int s = shifts[round * 4 + i % 4];
      int next = round == 0 ? Md5.roundF(a, b, c, d, x[k], s, t) : round == 1 ? Md5.roundG(a, b, c, d, x[k], s, t)
          : round == 2 ? Md5.roundH(a, b, c, d, x[k], s, t) : Md5.roundI(a, b, c, d, x[k], s, t);
      a = d;
      d = c;
      c = b;
      b = next;
    }
    Md5 md5 = new Md5();
    String hex = md5.toHex(Md5.addUnsigned(start[0], a)) + md5.toHex(Md5.addUnsigned(start[1], b))
        + md5.toHex(Md5.addUnsigned(start[2], c)) + md5.toHex(Md5.addUnsigned(start[3], d));
    StringBuilder expected = new StringBuilder();
    for (byte v : MessageDigest.getInstance("MD5").digest(new byte[0])) expected.append(String.format("%02x", v));
    assertEquals(expected.toString(), hex);
  }
}
