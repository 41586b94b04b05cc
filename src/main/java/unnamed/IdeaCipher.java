/*
 * Decrypts hexadecimal text with the IDEA block cipher under the key field, which must be set
 * first. decrypt turns the hex into bytes and passes them to cryptBlocks. That method pads the key
 * to 16 bytes and the data to a multiple of 8, then hands each 8-byte block to processBlock on its
 * own. processBlock builds the 52 subkeys, turns them into decryption subkeys and runs eight
 * rounds and an output transform, using mul and mulInverse for arithmetic modulo 65537 on 16-bit
 * words. Any exception is printed and decrypt returns an empty string.
 */
package unnamed;

// IDEA (International Data Encryption Algorithm) 解密实现
public final class IdeaCipher {

    public byte[] key;

    // 将十六进制文本解码后用 IDEA 解密，并去掉结果末尾 6 个字符
    public final String decrypt(String data) {
        String result = "";

        try {

            // 执行 IDEA 解密
            byte[] decryptedBytes = cryptBlocks(key, hexToBytes(data.getBytes()), false);
            // The bytes are turned into text with the platform default character set.
            String decryptedStr = new String(decryptedBytes);

            // 截取有效数据部分
            int actualLen = decryptedStr.length() - 6;
            result = decryptedStr.substring(0, actualLen);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private static int byteToInt(byte[] data, int baseIndex) {

        // Reads a big-endian 16-bit word; for bytes 0x12 and 0x34 it gives 0x1234, and the masks
        // keep a negative byte from sign-extending.
        return ((data[baseIndex] << 8) & 0xff00) + (data[baseIndex + 1] & 0xff);

    }

    /**
     * Writes only the low 16 bits, high byte first, so sums above 0xffff wrap modulo 65536.
     */
    private static void intToByte(int word, byte[] target, int targetOffset) {
        target[targetOffset] = (byte) (word >>> 8);
        target[targetOffset + 1] = (byte) (word);
    }

    // 模 65537 乘法，0 视为 65536
    private static int mul(int x, int y) {
        int product;

        if (x == 0) {
            product = 65537 - y;
        } else if (y == 0) {
            product = 65537 - x;
        } else {
            // Two 16-bit values can multiply past Integer.MAX_VALUE, but the 32 bits still hold
            // the unsigned product, so the mask and the unsigned shift give its true halves.
            int full = x * y;
            int low = full & 0xffff;
            int high = full >>> 16;
            // Since 65536 ≡ -1 mod 65537, the product low + 65536·high reduces to low - high; when
            // that is negative, adding 65537 and then masking works out to low - high + 1.
            product = low - high + (low < high ? 1 : 0);
        }
        // A result of 65536 is masked to 0, in line with 0 standing for 65536 on input; for
        // example mul(0, 1) = 65536, which becomes 0.
        return 0xffff & product;
    }

    // 模 65537 乘法逆元
    private static int mulInverse(int value) {
        // 0, standing for 65536, and 1 are each their own inverse.
        if (value < 2) {
            return value;
        }
        // Extended Euclid on 65537 and value; for value 2 the loop is skipped since 65537 % 2 = 1,
        // and the method returns 1 - 32768 masked = 32769, and 2·32769 = 65538 ≡ 1.
        int result1 = 1;
        int result2 = 65537 / value;
        int divisor = 65537 % value;
        int quotient;

        while (divisor != 1) {
            quotient = value / divisor;
            value = value % divisor;
            result1 = result1 + result2 * quotient & 0xffff;
            if (value == 1) {
                return result1;
            }
            quotient = divisor / value;
            divisor = divisor % value;
            result2 = result2 + result1 * quotient & 0xffff;
        }
        return 1 - result2 & 0xffff;
    }

    private static byte[] padData(byte[] input, int blockSize) {
        int originalLength = input.length;
        // Always adds 1 to blockSize bytes, each equal to the pad count; 5 bytes with blockSize 8
        // get three bytes of value 3, while 8 bytes get a whole extra block of 8s.
        int paddingSize = blockSize - originalLength % blockSize;
        int newLength = originalLength + paddingSize;
        byte[] paddedData = new byte[newLength];

        System.arraycopy(input, 0, paddedData, 0, originalLength);

        for (int i = originalLength; i < newLength; i++) {
            paddedData[i] = (byte) paddingSize;
        }

        return paddedData;
    }

    // isEncryption 不参与运算，始终按解密处理
    private byte[] cryptBlocks(byte[] keyBytes, byte[] plainText, boolean isEncryption) {

        // Only the first 16 bytes of the padded key are used, so a longer key is cut off and a
        // 10-byte key is filled out with six bytes of value 6.
        byte[] paddedKey = padData(keyBytes, 16);
        byte[] paddedText = padData(plainText, 8);

        int length = paddedText.length;
        int count = length / 8;
        byte[] resultBuffer = new byte[length];
        int offset = 0;

        // 分块处理
        for (int blocksLeft = count; blocksLeft > 0; --blocksLeft, offset += 8) {
            // 创建临时数组
            byte[] keyBlock16 = new byte[16];
            byte[] dataBlock8 = new byte[8];

            // 复制16字节密钥块
            System.arraycopy(paddedKey, 0, keyBlock16, 0, 16);
            // 复制8字节数据块
            System.arraycopy(paddedText, offset, dataBlock8, 0, 8);

            // 解密单个块
            byte[] block = processBlock(keyBlock16, dataBlock8);

            // 复制结果到输出缓冲区
            System.arraycopy(block, 0, resultBuffer, offset, 8);

        }

        return resultBuffer;
    }

    private byte[] processBlock(byte[] keyArr, byte[] inData) {

        int[] userKey = new int[52]; // 密钥扩展数组

        // 确保密钥长度至少为16字节
        byte[] keyData = keyArr;
        // A key shorter than 16 bytes is right-aligned behind leading zero bytes.
        if (keyData.length < 16) {
            byte[] extendedKey = new byte[16];
            System.arraycopy(keyData, 0, extendedKey, extendedKey.length - keyData.length, keyData.length);
            keyData = extendedKey;
        }

        // 加载原始密钥前8个子密钥
        for (int i = 0; i < 8; i++) {
            // The first eight subkeys are the key's eight big-endian 16-bit words.
            userKey[i] = byteToInt(keyData, (i << 1));
        }

        // 生成其余子密钥
        for (int i = 8; i < 52; i++) {
            // Each later group of eight is the previous 128 bits rotated left by 25; the index
            // arithmetic picks the two earlier words whose bits span each new 16-bit word,
            // wrapping at group ends.
            if ((i & 7) < 6) {
                userKey[i] = ((userKey[i - 7] & 0x7f) << 9 | userKey[i - 6] >> 7) & 0xffff;
            } else if ((i & 7) == 6) {
                userKey[i] = ((userKey[i - 7] & 0x7f) << 9 | userKey[i - 14] >> 7) & 0xffff;
            } else {
                userKey[i] = ((userKey[i - 15] & 0x7f) << 9 | userKey[i - 14] >> 7) & 0xffff;
            }
        }

        // 计算解密用的逆子密钥
        int[] processKey = userKey;
        int dst = 52;
        int src = 0;
        int[] inverseKey = new int[52];
        int w1;
        int w2;
        int w3;
        int w4;
        w1 = mulInverse(processKey[src++]);
        w2 = 0 - processKey[src++] & 0xffff;
        w3 = 0 - processKey[src++] & 0xffff;
        w4 = mulInverse(processKey[src++]);
        dst--;
        inverseKey[dst] = w4;
        dst--;
        inverseKey[dst] = w3;
        dst--;
        inverseKey[dst] = w2;
        dst--;
        inverseKey[dst] = w1;
        // In the middle rounds the two add keys trade places, which matches the swap of the middle
        // words between encryption rounds; the first and last groups keep their order.
        for (int i = 1; i < 8; i++) {
            w1 = processKey[src++];
            w2 = processKey[src++];
            dst--;
            inverseKey[dst] = w2;
            dst--;
            inverseKey[dst] = w1;
            w1 = mulInverse(processKey[src++]);
            w2 = 0 - processKey[src++] & 0xffff;
            w3 = 0 - processKey[src++] & 0xffff;
            w4 = mulInverse(processKey[src++]);
            dst--;
            inverseKey[dst] = w4;
            dst--;
            inverseKey[dst] = w2;
            dst--;
            inverseKey[dst] = w3;
            dst--;
            inverseKey[dst] = w1;
        }
        w1 = processKey[src++];
        w2 = processKey[src++];
        dst--;
        inverseKey[dst] = w2;
        dst--;
        inverseKey[dst] = w1;
        w1 = mulInverse(processKey[src++]);
        w2 = 0 - processKey[src++] & 0xffff;
        w3 = 0 - processKey[src++] & 0xffff;
        w4 = mulInverse(processKey[src]);
        dst--;
        inverseKey[dst] = w4;
        dst--;
        inverseKey[dst] = w3;
        dst--;
        inverseKey[dst] = w2;
        dst--;
        inverseKey[dst] = w1;

        // 处理8字节块
        byte[] outBuffer = new byte[8];
        int k = 0;
        int x1 = byteToInt(inData, 0);
        int x2 = byteToInt(inData, 2);
        int x3 = byteToInt(inData, 4);
        int x4 = byteToInt(inData, 6);

        int T1, T2, temp;
        // IDEA 核心轮
        for (int round = 8; round > 0; round--) {
            x1 = mul(x1, inverseKey[k++]);
            T2 = x2 + inverseKey[k++] & 0xffff;
            temp = x3 + inverseKey[k++] & 0xffff;
            x4 = mul(x4, inverseKey[k++]);
            T1 = mul(temp ^ x1, inverseKey[k++]);
            int mix = mul((T2 ^ x4) + T1 & 0xffff, inverseKey[k++]);
            T1 = T1 + mix & 0xffff;
            x1 ^= mix;
            x4 ^= T1;
            x2 = mix ^ temp;
            x3 = T1 ^ T2;
        }

        // 输出变换
        intToByte(mul(x1, inverseKey[k++]), outBuffer, 0);
        intToByte(x3 + inverseKey[k++], outBuffer, 2);
        intToByte(x2 + inverseKey[k++], outBuffer, 4);
        intToByte(mul(x4, inverseKey[k]), outBuffer, 6);

        return outBuffer;

    }

    // 十六进制文本转字节数组
    private static byte[] hexToBytes(byte[] hex) {
        // An odd length throws IllegalArgumentException, and a non-hex pair throws
        // NumberFormatException; decrypt catches both and returns an empty string.
        if (hex.length % 2 != 0) {
            throw new IllegalArgumentException("Length Not Double Num");
        }

        byte[] bytes = new byte[hex.length / 2];
        for (int i = 0; i < hex.length; i += 2) {
            String s = new String(hex, i, 2);
            // Each pair gives a value from 0 to 255, and casting it to byte keeps its bits.
            bytes[i / 2] = (byte) Integer.parseInt(s, 16);
        }
        return bytes;
    }
}
