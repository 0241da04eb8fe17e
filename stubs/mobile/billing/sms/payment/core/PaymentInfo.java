/*
 * Stand-in for the SMS billing SDK's payment description (mobile.billing.sms.payment.core), which
 * cannot be had. It only carries what PaymentInfoFactory computed; no billing happens here.
 */
package mobile.billing.sms.payment.core;

public class PaymentInfo {
    private final String number;
    private final String message;
    private final int smsCount;
    private final int price;

    PaymentInfo(String number, String message, int smsCount, int price) {
        this.number = number;
        this.message = message;
        this.smsCount = smsCount;
        this.price = price;
    }

    /** The short number each message goes to. */
    public String getNumber() {
        return number;
    }

    /** The text each message carries. */
    public String getMessage() {
        return message;
    }

    /** This stand-in offers no free first message. */
    public String getFreeNumber() {
        return null;
    }

    public String getFreeMessage() {
        return null;
    }

    public int getSmsCount() {
        return smsCount;
    }

    /** Price of one message. */
    public int getPrice() {
        return price;
    }

    public String getNotice() {
        return "Gửi " + smsCount + " tin nhắn \"" + message + "\" đến " + number + ", " + price + " mỗi tin.";
    }
}
