import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.wireless.messaging.TextMessage;

/** For tests alone: the SMS network stand-in, but paid, so every message goes through. */
public class PaidSmsNetwork extends SmsNetwork {
    static final List<String> sent = new CopyOnWriteArrayList<String>();

    protected void deliver(TextMessage message) {
        sent.add(message.getAddress() + " " + message.getPayloadText());
    }
}
