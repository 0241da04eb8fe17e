/*
 * Stand-in for the operator's SMS network, for MicroEmulator: the "sms://" connections it opens
 * refuse every send with an IOException, as an unpaid phone would, so purchases fail. The game's
 * code does not register it: MicroEmulator does, through its option "--impl SmsNetwork".
 */
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsNetwork extends ConnectorAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new Link(name, this);
    }

    /** Sends one message; the network behind this stand-in refuses it. */
    protected void deliver(TextMessage message) throws IOException {
        throw new IOException("SMS refused: " + message.getAddress());
    }

    static class Link implements MessageConnection {
        private final String url;
        private final SmsNetwork network;

        Link(String url, SmsNetwork network) {
            this.url = url;
            this.network = network;
        }

        public Message newMessage(String type) {
            return newMessage(type, url);
        }

        public Message newMessage(String type, final String address) {
            return new TextMessage() {
                private String text;
                private String to = address;

                public String getPayloadText() {
                    return text;
                }

                public void setPayloadText(String t) {
                    text = t;
                }

                public String getAddress() {
                    return to;
                }

                public void setAddress(String a) {
                    to = a;
                }

                public Date getTimestamp() {
                    return null;
                }
            };
        }

        /**
         * Always 1 here, whatever the text's length, unlike WMA's MessageConnection, which counts
         * the segments the message needs.
         */
        public int numberOfSegments(Message message) {
            return 1;
        }

        public Message receive() throws IOException {
            throw new IOException("no incoming messages");
        }

        public void send(Message message) throws IOException {
            network.deliver((TextMessage) message);
        }

        /**
         * The listener is dropped here; in WMA it is registered to hear of incoming messages.
         */
        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }
    }
}
