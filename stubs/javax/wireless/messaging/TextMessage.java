/*
 * Stand-in for the Wireless Messaging API (JSR 120), which the emulator lacks and no package
 * registry serves: a text message.
 */
package javax.wireless.messaging;

/**
 * Lacks getPayloadText, which JSR 120 declares.
 */
public interface TextMessage extends Message {
    void setPayloadText(String text);
}
