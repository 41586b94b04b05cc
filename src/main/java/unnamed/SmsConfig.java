/*
 * Decodes an encoded string into an SMS channel name and message text. parse counts trailing '=',
 * decodes groups of four characters with its own 64-symbol alphabet and undoes a chained XOR. It
 * then splits the bytes named by the first byte into three comma-separated fields. The first field
 * picks an Event.getSmsInfo entry, which with application properties and Event's client getters
 * fills channelName and smsText. More than two '=' returns false, while a non-numeric first field
 * throws.
 */
package unnamed;

import Engine.Midlet;

public final class SmsConfig {

    public static String channelName;
    public static String smsText;
    private static byte[] decodedBytes = null;
    private static int decodedLength = 0;
    private static Event event;

    public static boolean parse(String input) {
        channelName = "";
        smsText = "";
        char[] mBytes = input.toCharArray();

        int endIndex = mBytes.length - 1;
        int equalsCount = 0;
        // endIndex > 0 keeps the first character even if it is '='.
        while (endIndex > 0 && mBytes[endIndex] == '=') {
            endIndex--;
            equalsCount++;
        }

        if (equalsCount > 2) {
            return false;
        }

        // 逐字符扫描，不做字符校验
        int i;
        for (i = 0; i <= endIndex; i++) {
        }

        if (i < endIndex) {
            return false;
        }

        // The length is rounded down to a multiple of 4, so for 10 characters only the first 8 are
        // decoded.
        int length = mBytes.length & 0xfffc;
        int numEquals = 0;
        if (mBytes[length - 2] == '=') {
            numEquals = 2;
        } else if (mBytes[length - 1] == '=') {
            numEquals = 1;
        }

        // Three bytes per group plus two spare; 8 characters give lastIndex 7, an 8-byte buffer
        // and decodedLength 6, or 5 and 4 with one or two '='.
        int lastIndex = length / 4 * 3 + 1;
        byte[] b = new byte[lastIndex + 1];

        for (int n = 0; n <= numEquals; n++) {
            b[lastIndex - n] = (byte) 0;
        }
        decodedBytes = b;

        decodedLength = lastIndex - numEquals - 1;

        // 自定义字母表的 Base64 解码：0-9、A-Z、a-z、+、/
        int outIndex = 0;
        for (i = 0; i < length; i += 4) {
            int n = 0;
            // Characters are read last to first, so the first one lands in the lowest 6 bits, and
            // bytes are then written low byte first; "1000" gives bytes 1, 0, 0. Characters
            // outside the alphabet, '=' included, count as 0.
            for (int j = i + 3; j >= i; j--) {
                byte BinaryCode = (byte) 0;

                if (mBytes[j] == '/') {
                    BinaryCode = (byte) 63;
                } else if (mBytes[j] == '+') {
                    BinaryCode = (byte) 62;
                } else if (mBytes[j] >= '0' && mBytes[j] <= '9') {
                    BinaryCode = (byte) (mBytes[j] - 48);
                } else if (mBytes[j] >= 'A' && mBytes[j] <= 'Z') {
                    BinaryCode = (byte) ((mBytes[j] - 65) + 10);
                } else if (mBytes[j] >= 'a' && mBytes[j] <= 'z') {
                    BinaryCode = (byte) ((mBytes[j] - 97) + 36);
                }
                n = (n << 6) | (BinaryCode & 0xff);
            }
            b[outIndex] = (byte) n;
            b[outIndex + 1] = (byte) (n >>> 8);
            b[outIndex + 2] = (byte) (n >>> 16);
            outIndex += 3;
        }

        // 链式异或解密，首字节为初始值
        int preous = decodedBytes[0] & 255;
        for (int i2 = 1; i2 < decodedLength; i2++) {
            decodedBytes[i2] = (byte) (decodedBytes[i2] & 255 ^ preous);
            preous = ((preous >>> 1 | preous << 7) & 255 ^ decodedBytes[i2] & 255) & 255;
        }

        // Created once and kept in the static field for later calls.
        if (event == null) {
            event = new Event(Midlet.instance);
        }
        StringBuffer[] stringBufferArray = new StringBuffer[3];
        for (i = 0; i < 3; i++) {
            stringBufferArray[i] = new StringBuffer();
        }

        int an = 0;
        String stringBuffer2 = Midlet.instance.getProperty("SMSGameID2");
        // Byte 0 also gives how many following bytes hold the fields; a negative value skips the
        // loop, and a third comma stops it.
        for (int j = 1; j <= decodedBytes[0] && an < 3; j++) {
            char c = (char) decodedBytes[j];
            if (c == ',') {
                an++;
            } else {
                stringBufferArray[an].append(c);
            }
        }

        // Element 0 of the looked-up entry starts smsText and element 1 becomes channelName.
        String[] smsInfo = Event.getSmsInfo(Integer.valueOf(stringBufferArray[0].toString()).intValue());
        String QQChannel = Midlet.instance.getProperty("QQChannelID");
        String QQChannelID1 = Midlet.instance.getProperty("QQChannelID1");
        if (QQChannel == null) {
            QQChannel = "YOUR_CHANNEL_ID";
        }
        if (QQChannelID1 == null) {
            QQChannelID1 = "YOUR_CHANNEL_ID";
        }
        channelName = smsInfo[1];
        // Space-separated: entry prefix, "11", the SMSGameID2 property, the channel property, five
        // client values, fields 2 and 3, then the second channel property.
        smsText = new StringBuffer().append(smsInfo[0]).append(" ").append("11 ").append(stringBuffer2).append(" ").append(QQChannel).append(" ").append(Event.getClientId()).append(" ").append(Event.getClientType()).append(" ").append(Event.getClientModel()).append(" ").append(Event.getClientVersion()).append(" ").append(Event.getClientTag()).append(" ").append(stringBufferArray[1].toString()).append(" ").append(stringBufferArray[2].toString()).append(" ").append(QQChannelID1).toString();
        return true;
    }
}
