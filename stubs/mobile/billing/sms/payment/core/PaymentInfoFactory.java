/*
 * Stand-in for the SMS billing SDK's factory (mobile.billing.sms.payment.core), which cannot be
 * had. It works the payment out of its arguments: the number is prefix + operator code A +
 * suffix, the message is operator code B and the amount, one message per million, each priced 1.
 */
package mobile.billing.sms.payment.core;

public class PaymentInfoFactory {
    public static PaymentInfo create(String operatorCodeA, String operatorCodeB, String prefix,
                                     String suffix, String millions) {
        int amount = Math.max(1, Integer.parseInt(millions));
        return new PaymentInfo(prefix + operatorCodeA + suffix, operatorCodeB + " " + amount, amount, 1);
    }
}
