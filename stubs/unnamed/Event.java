/*
 * Stand-in for the SMS billing SDK that SmsConfig calls, which is outside code and can't be had
 * here. It knows no billing data: every answer is empty, so no purchase can come of it.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

final class Event {

    Event(MIDlet midlet) {
    }

    /** The message prefix (0) and the number to send it to (1) for a billing entry: none here. */
    static String[] getSmsInfo(int billingId) {
        return new String[] {"", ""};
    }

    static String getClientId() {
        return "";
    }

    static String getClientType() {
        return "";
    }

    static String getClientModel() {
        return "";
    }

    static String getClientVersion() {
        return "";
    }

    static String getClientTag() {
        return "";
    }
}
