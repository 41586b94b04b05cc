/*
 * Stand-in for the Wireless Messaging API (JSR 120), which the emulator lacks and no package
 * registry serves: the interfaces Util.sendSms uses, nothing that sends.
 */
package javax.wireless.messaging;

/**
 * Empty here; the JSR 120 Message declares address and timestamp methods.
 */
public interface Message {
}
