/*
 * Stand-in for the Wireless Messaging API (JSR 120), which the emulator lacks and no package
 * registry serves: the connection that Connector.open("sms://...") would give on a phone.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * JSR 120 also declares receiving, listeners and a binary type, absent here.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
