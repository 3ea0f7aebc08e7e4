// Stand-in for the SMS network. MicroEmulator's Connector opens "sms://" addresses with this
// class, which comes ahead of the empty one in microemu-jsr-120; a sent text message is
// delivered by printing one line on standard output.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    /**
     * This always gives one segment whatever the text length, whereas WMA counts the segments the
     * payload needs.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("no incoming messages");
    }

    public void send(Message message) {
        System.out.println("SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
    }

    /**
     * The listener is ignored here, unlike WMA, which registers it.
     */
    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    static class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
