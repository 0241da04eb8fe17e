import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The offers and the SMS purchase dialog; the network stand-in refuses, except where a test pays. */
public class PurchaseTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private GameScreen stage() {
        return phone.canvas().gameStage;
    }

    private SmsPaymentScreen sms() {
        return phone.canvas().splash;
    }

    private void newGame(String network) throws Exception {
        phone = Phone.start(null, network);
        phone.newGame();
    }

    /**
     * The right soft key opens the pause grid and '5' picks cell 0, the shop.
     */
    private void shop() throws Exception {
        phone.key(-7);
        phone.key('5');
        assertEquals(8, GameScreen.screenMode);
    }

    /** On the offer's text, pages on (-6) to the payment screen. */
    private void toPayment() throws Exception {
        for (int i = 0; i < 10 && sms().state != 1; i++) {
            phone.key(-6);
        }
        assertEquals(1, sms().state);
    }

    @Test
    public void shopListsItsOffersAndSaysWhenOneWouldChangeNothing() throws Exception {
        newGame("SmsNetwork");
        shop();
        assertTrue(phone.text().contains("Lên 10 cấp"));
        // With 99 of both potions, the fifth offer would add nothing, so picking it shows a
        // message and play goes on in state 3; the entry above it opens offer 6.
        stage().playerWallet.add(0, 99);
        stage().playerWallet.add(1, 99);
        for (int i = 0; i < 4; i++) {
            phone.key('8');
        }
        assertTrue(phone.text().contains("99 bình thuốc"));
        phone.key('5');
        assertTrue(phone.text().contains("Nắp chai đã đạt tới"));
        assertEquals(3, MainCanvas.state);
        phone.key('2');
        phone.key('5');
        assertEquals(4, MainCanvas.state);
        assertEquals(6, stage().dialogArg);
    }

    @Test
    public void unpaidSendFailsAgainOnResendAndGrantsNothing() throws Exception {
        newGame("SmsNetwork");
        // Placing the hero at 1240 and walking to 1270 reaches the town gate, which opens the
        // unlock dialog.
        phone.canvas().hudLayer.setPosition(0, 1240, 399);
        phone.walkTo(1270);
        assertEquals(4, MainCanvas.state);
        // List.toString joins the drawn strings with ", ", so removing that lets a message drawn
        // over two lines still match.
        assertTrue(phone.text().toString().replace(", ", " ").contains("Mở khóa trò chơi"));
        toPayment();
        assertTrue(phone.text().contains("1 / " + SmsPaymentScreen.pageCount));
        assertFalse(SmsPaymentScreen.currentPage == SmsPaymentScreen.pageCount);
        // The left soft key on a page before the last does not send; the screen stays in state 1
        // until '8' reaches the last page.
        phone.key(-6);
        assertEquals(1, sms().state);
        phone.key('8');
        assertEquals(SmsPaymentScreen.pageCount, SmsPaymentScreen.currentPage);
        phone.key(-6);
        phone.frames(3);
        assertEquals(3, sms().state);
        assertTrue(phone.text().toString().replace(", ", "").contains("Tin nhắn không thành công"));
        // The refusing network fails the resend too, and leaving with the right soft key grants
        // nothing: flag 15 stays 0 and the map stays 0.
        phone.key(-6);
        phone.frames(3);
        assertEquals(3, sms().state);
        phone.key(-7);
        phone.frames(2);
        assertEquals(3, MainCanvas.state);
        assertEquals(0, stage().flags[15]);
        assertEquals(0, stage().currentMap);
    }

    @Test
    public void declinedOffersHaveTheirFollowUps() throws Exception {
        newGame("SmsNetwork");
        // The stat at 3,0,0 is set to 20 first; the eighth entry then opens offer 10.
        MapLoader.setTileAt(3, 0, 0, 20);
        shop();
        for (int i = 0; i < 7; i++) {
            phone.key('8');
        }
        phone.key('5');
        assertEquals(10, stage().dialogArg);
        phone.key(-7);
        // Declining offer 10 sets flag 10 and saves it at once, at byte 10 of record 40.
        assertEquals(1, stage().flags[10]);
        assertEquals(1, ByteUtil.readRecord((byte) 2, 40)[10]);
        phone.key(-7);
        phone.key(-7);
        phone.canvas().hudLayer.setPosition(0, 1240, 399);
        phone.walkTo(1270);
        assertEquals(0, stage().dialogArg);
        phone.key(-7);
        phone.frames(2);
        // Declining the gate pushes the hero back west to x 1215, still on map 0.
        assertEquals(1215, phone.canvas().hudLayer.getX(0));
        assertEquals(0, stage().currentMap);
    }

    @Test
    public void theGuideAsksToUnlockTheWayEast() throws Exception {
        newGame("SmsNetwork");
        phone.canvas().hudLayer.setPosition(0, 410, 399);
        phone.walkTo(420);
        phone.key('5');
        // Up to 20 frames or taps page through the guide's talk until the dialog opens; it offers
        // 0, the same unlock as the gate.
        for (int i = 0; i < 20 && MainCanvas.state != 4; i++) {
            if (CommandRunner.textWaiting) {
                phone.key('5');
            } else {
                phone.frames(1);
            }
        }
        assertEquals(4, MainCanvas.state);
        assertEquals(0, stage().dialogArg);
    }

    /** Opens a prompt screen's offer with the left soft key and checks the dialog it opens. */
    private void offer(int screen, int arg) throws Exception {
        // Two frames let the prompt screen appear; the left soft key opens its offer and the right
        // one declines it.
        phone.frames(2);
        assertEquals(screen, GameScreen.screenMode);
        phone.key(-6);
        assertEquals(4, MainCanvas.state);
        assertEquals(arg, stage().dialogArg);
        phone.key(-7);
        phone.frames(2);
    }

    @Test
    public void everyOfferScreenOpensItsPurchase() throws Exception {
        newGame("PaidSmsNetwork");
        // The gate is paid first, so that the screens below open past it; gold 0 makes the
        // equipment purchase open prompt 24, offer 4.
        phone.payTheGate();
        stage().playerWallet.setGold(0);
        phone.key(-7);
        phone.key('8');
        phone.key('5');
        phone.key('5');
        phone.key('5');
        offer(24, 4);
        stage().playerWallet.setGold(5000);
        // With 5000 gold and slot 0 set to 12, the next purchase gives prompt 25, offer 3.
        stage().unitSlots[0] = 12;
        phone.key('5');
        phone.key('5');
        offer(25, 3);
        phone.key(-7);
        phone.key(-7);
        phone.key(-7);
        phone.key(-7);
        phone.key('8');
        phone.key('6');
        phone.key('5');
        stage().playerWallet.setGold(0);
        phone.key('5');
        phone.key('5');
        offer(26, 4);
        phone.key(-7);
        phone.key(-7);
        phone.key(-7);
        // Setting the stat at 3,0,0 to 1 after backing out brings up prompt 23, offer 10.
        MapLoader.setTileAt(3, 0, 0, 1);
        offer(23, 10);
    }

    @Test
    public void eachPurchaseTakesEffectOncePaidAndIsSaved() throws Exception {
        newGame("PaidSmsNetwork");
        for (int arg = 0; arg <= 10; arg++) {
            final int offer = arg;
            int gold = stage().playerWallet.getGold();
            int level = stage().playerLevel;
            // The pending action is set on the event thread, so it does not race the frame loop
            // that acts on it.
            phone.onEventThread(new Runnable() {
                public void run() {
                    stage().setPendingAction(0, offer);
                }
            });
            phone.frames(2);
            phone.pay();
            assertEquals(3, MainCanvas.state);
            byte[] saved = ByteUtil.readRecord((byte) 2, 40);
            if (arg == 0 || arg == 1 || arg == 5 || arg == 6 || arg == 8 || arg == 9 || arg == 10) {
                // Offers 2, 3, 4 and 7 set no flag, so their -1 entries are never read; example:
                // offer 8 sets flag 4.
                int flag = new int[]{15, 0, -1, -1, -1, 2, 3, -1, 4, 5, 10}[arg];
                assertEquals("offer " + arg, 1, stage().flags[flag]);
                assertEquals("offer " + arg, 1, saved[flag]);
            }
            if (arg == 2 || arg == 4 || arg == 10) {
                // Offer 4 adds 8000 gold and offer 10 adds 3333 beside its flag.
                assertEquals(gold + new int[]{0, 0, 3000, 0, 8000, 0, 0, 0, 0, 0, 3333}[arg], stage().playerWallet.getGold());
            }
            if (arg == 1) {
                assertTrue(phone.waitFor(0).contains("Hành trình tiếp tục."));
            }
            if (arg == 3) {
                // Offer 3 raises the level by 10 and the saved record's byte 1 with it.
                assertEquals(level + 10, stage().playerLevel);
                assertEquals(level + 10, saved[1]);
            }
            if (arg == 7) {
                assertEquals(99, stage().playerWallet.getCount(0));
                assertEquals(99, stage().playerWallet.getCount(1));
            }
            if (arg == 8) {
                assertEquals(20, stage().unitSlots[0]);
            }
        }
    }
}
