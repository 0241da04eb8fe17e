/*
 * Builds purchase screens straight from the item and payment tables, on the paying SMS network so
 * sends go through. It then checks the loaded tariffs, the model the screen settles on, and the
 * PaymentDB records that count sent messages against the limit given to start2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The purchase screen's tables and its PaymentDB records: sent counts and the spending limit. */
public class SmsTablesTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start(null, "PaidSmsNetwork");
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Only the model and the limit vary between screens.
     */
    private static SmsPaymentScreen screen(String model, int limit) {
        SmsPaymentScreen sms = new SmsPaymentScreen();
        sms.start2(null, "", model, "sms/items.bin", "sms/payment.bin", "", false, limit, 0, 176, 220);
        return sms;
    }

    @Test
    public void itemsLoadAndAnUnknownPhoneFallsBackToTheDefaultTariffs() throws Exception {
        SmsPaymentScreen sms = screen("NoSuchPhone", 0);
        assertEquals(11, sms.getItemCount());
        assertEquals(2, sms.getMillions(0));
        assertEquals(1, sms.getMillions(10));
        // phoneModel is private, so reflection reads which model an unknown name fell back to.
        Field model = SmsPaymentScreen.class.getDeclaredField("phoneModel");
        model.setAccessible(true);
        assertEquals("N7610", model.get(sms));
        assertEquals("N7610", model.get(screen("N7610", 0)));
    }

    private static byte[] record(int id) throws Exception {
        // With false, openRecordStore does not create the store, so it must already exist.
        RecordStore store = RecordStore.openRecordStore("PaymentDB", false);
        byte[] data = store.getRecord(id);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void sentMessagesAreCountedAndSpendingStopsAtTheLimit() throws Exception {
        SmsPaymentScreen sms = screen("N7610", 2);
        sms.buildDescription(0);
        sms.beginSend(0, 0);
        sms.run();
        assertEquals(sms.sendingState, sms.state);
        // After the first run the screen is still sending: record 1 starts with '1' and record 2
        // counts one message. The second run finishes, turning '1' into '0' and the count into 2.
        assertEquals('1', record(1)[0]);
        assertEquals(1, record(2)[0]);
        sms.run();
        assertEquals(sms.doneState, sms.state);
        assertEquals('0', record(1)[0]);
        assertEquals(2, record(2)[0]);
        assertTrue(screen("N7610", 2).isLimitReached());
        assertFalse(screen("N7610", 3).isLimitReached());
        // With the count at 2 and a limit of 2, item 4's purchase ends done without adding to the
        // network's sent list.
        int sent = PaidSmsNetwork.sent.size();
        SmsPaymentScreen capped = screen("N7610", 2);
        capped.buildDescription(4);
        capped.beginSend(4, 0);
        capped.run();
        assertEquals(capped.doneState, capped.state);
        assertEquals(sent, PaidSmsNetwork.sent.size());
    }
}
