/*
 * Runs an SMS purchase flow on a MIDP canvas, with the integer state field choosing what
 * paintScreen draws and a background thread sending one text message per confirmation. start2 runs
 * first: it loads the item table, the payment entries for the phone model and the saved progress
 * from the PaymentDB record store. buildDescription must then run for an item before beginSend,
 * because it creates the PaymentInfo that run, getSmsCount, getPrice and the prompt text all read.
 * sendSms advances the per-item sent count and the total spent, then picks the next state and
 * saves progress. Long text is wrapped and paged through static fields shared by every instance.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import mobile.billing.sms.payment.core.PaymentInfo;
import mobile.billing.sms.payment.core.PaymentInfoFactory;

public class SmsPaymentScreen implements Runnable {

	/***************************** info for SMS payment **************************/

	String operatorCodeA = "496";
	/**
	 * The four code strings are passed, in this order, to PaymentInfoFactory.create by
	 * buildDescription, together with the item's millions value.
	 */
	String operatorCodeB = "038";
	String shortCodePrefix = "00";
	String shortCodeSuffix = "000";

	private String phoneModel;
	private String[] contentNames;
	/**
	 * One byte per item from the item table; buildDescription shows it and also passes it as
	 * decimal text to PaymentInfoFactory.create.
	 */
	private byte[] millionsPerItem;
	/**
	 * Filled per item, but only its length is read, to size record 1 when loading and saving.
	 */
	private byte[] slotCounts;
	/**
	 * Messages already sent for each item's purchase; reset to 0 when a purchase completes, and
	 * stored in record 1 as the decimal text of each count.
	 */
	private byte[] sentCounts;
	/**
	 * Payment entries, parallel to keywords, priceOptions and keyIds, kept only for the current
	 * phone model.
	 */
	private String[] shortCodes;
	private String[] keywords;
	private byte[] priceOptions;
	private byte[] keyIds;
	/**
	 * Number of payment entries filled so far; start2 resets it before loadPaymentTable appends to
	 * it.
	 */
	private int entryCount = 0;
	private String footerText;
	private boolean showBrand;

	// === Payment state ===
	/** no payment screen shown */
	public int idleState = 0;
	/** asking the user to send the next message */
	public int sendingState = 1;
	/** send requested; the next paint starts the sending thread */
	public int confirmState = 2;
	/** SMS send failed; offers a retry */
	public int failedState = 3;
	/** all messages sent */
	public int doneState = 4;
	/** result screen with an OK button */
	public int unusedState = 5;
	/** current state; starts idle */
	public int state = idleState;

	/** left button ID */
	public static int buttonLeft = 0;
	/** right button ID */
	public static int buttonRight = 1;
	/** softkey layout; defaults to left */
	public int selectedButton = this.buttonLeft;

	/** index of the current content being purchased */
	public int smsIndex = -1;
	/** total amount spent by this user */
	public int totalSpent = 0;
	/** spending limit; 0 and 9999 mean no limit */
	private int freeLimit = 0;

	/** width of the screen's canvas */
	private int canvasWidth;
	/** height of the screen's canvas */
	private int canvasHeight;

	public int pendingCode = -1;

	private int textColor = 0;

	/** reference to the running MIDlet instance */
	public static MIDlet midlet;
	/**
	 * Set by buildDescription when PaymentInfo has both a free number and a free message; the
	 * first message of a purchase then uses that pair, is not charged and counts as one extra
	 * message.
	 */
	boolean hasFreeSms = false;
	PaymentInfo paymentInfo;

	// === Text paging ===
	static int lineCount = 0;
	static int scrollOffset = 0;
	static int linesPerPage = 0;
	static int pageCount = 0;
	static int currentPage = 1;

	public SmsPaymentScreen() {
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	/**
	 * The state acts both as display selector and trigger: confirmState starts the send thread,
	 * and 100 is a busy state that shows a wait line until sendSms sets the next state.
	 */
	public void paintScreen(Graphics g) {
		switch (state) {
		case 2:
			Thread thread = new Thread(this);
			// Setting 100 before start means a repaint that arrives before run begins no longer
			// matches case 2, so only one send thread is started.
			state = 100;
			thread.start();
			break;
		case 1:
			g.setClip(0, 0, canvasWidth, canvasHeight);
			if (isLimitReached()) {
				drawPagedText(g, "Bạn phải trả tiền đầy đủ" + freeLimit
						+ "Trả cho mỗi giới hạn miễn phí để mua tính năng này, nhấp vào 'theo yêu cầu \""
						+ "để tiếp tục.", 10, 10, canvasWidth - 20,
						canvasHeight - 50, true, 0);

			} else if (freeLimit != 0 && freeLimit != 9999) {
				// Example: with getSmsCount 3 and one message sent, the prompt shows a total of 3,
				// sent 1, and the next message number 2.
				String s = "Gửi tổng cộng" + getSmsCount(smsIndex)
						+ "SMS, \n đã được gửi thành công" + sentCounts[smsIndex]
						+ "Điều \n s để gửi" + (sentCounts[smsIndex] + 1)
						+ "Nhấp vào 'yêu cầu ' để tiếp tục.";

				if (hasFreeSms)
					s += "\n đầu tiên miễn phí tin nhắn văn bản được sử dụng để nhận thông tin trò chơi miễn phí.";
				s += "\n" + paymentInfo.getNotice();
				drawPagedText(g, s, 10, 10, canvasWidth - 20, canvasHeight - 50,
						true, 0);
			} else {

				String s = "Gửi tổng cộng" + getSmsCount(smsIndex)
						+ "\nSMS.đã được gửi thành công" + sentCounts[smsIndex]
						+ "Điều \n s để gửi" + (sentCounts[smsIndex] + 1)
						+ "Nhấp vào 'yêu cầu ' để tiếp tục.";

				if (hasFreeSms)
					s += "\n đầu tiên miễn phí tin nhắn văn bản được sử dụng để nhận thông tin trò chơi miễn phí.";
				s += "\n" + paymentInfo.getNotice();
				drawPagedText(g, s, 10, 10, canvasWidth - 20, canvasHeight - 50,
						true, 0);

			}

			g.setColor(textColor);

			// selectedButton only chooses sides: with buttonLeft the back label sits at the right
			// edge and the other label at x=25, and the other layout mirrors them.
			if (selectedButton == buttonLeft) {
				g.drawString("Quay lại", canvasWidth - 25, canvasHeight - 25,
						Graphics.TOP | Graphics.HCENTER);
				g.drawString("Nhu cầu", 25, canvasHeight - 25,
						Graphics.TOP | Graphics.HCENTER);

			} else {
				g.drawString("Quay lại", 25, canvasHeight - 25,
						Graphics.TOP | Graphics.HCENTER);
				g.drawString("Nhu cầu", canvasWidth - 25, canvasHeight - 25,
						Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 3:
			g.setClip(0, 0, canvasWidth, canvasHeight);
			// The failed message is numbered sentCounts+1, because sendSms increments the count
			// only after a successful send.
			drawPagedText(g, "Gửi Điều" + (sentCounts[smsIndex] + 1)
					+ "Tin nhắn không thành công, cần phải gửi lại nó?", 10, 10,
					canvasWidth - 20, canvasHeight - 50, true, 0);
			g.setColor(textColor);
			if (selectedButton == buttonLeft) {

				g.drawString("Quay lại", canvasWidth - 25, canvasHeight - 25,
						Graphics.TOP | Graphics.HCENTER);
				g.drawString("OK", 25, canvasHeight - 25, Graphics.TOP
						| Graphics.HCENTER);

			} else {
				g.drawString("Quay lại", 25, canvasHeight - 25, Graphics.TOP
						| Graphics.HCENTER);
				g.drawString("OK", canvasWidth - 25, canvasHeight - 25,
						Graphics.TOP | Graphics.HCENTER);
			}
			break;
		// The done screen draws no softkey labels, unlike case 5, which adds an OK label.
		case 4:
			g.setClip(0, 0, canvasWidth, canvasHeight);
			// The limit and the amount spent are shown only when a real limit is set and has been
			// reached.
			if (freeLimit != 0 && freeLimit != 9999) {
				if (isLimitReached()) {
					drawPagedText(g,
							"Lưu trò chơi, để đảm bảo mua hàng hiệu quả, xin vui lòng quay lại trò chơi! này cap game"
									+ freeLimit
									+ "Nhân dân tệ, đã được chi tiêu"
									+ totalSpent + "USD.", 10, 10, canvasWidth
									- 20, canvasHeight - 50, true, 0);
				} else {
					drawPagedText(g,
							"Thông tin được gửi thành công Lưu trò chơi, để đảm bảo mua hàng hiệu quả!",
							10, 10, canvasWidth - 20, canvasHeight - 50, true,
							0);
				}
			} else {
				if (isLimitReached()) {
					drawPagedText(g,
							"Lưu trò chơi, để đảm bảo mua hàng hiệu quả, xin vui lòng quay lại trò chơi!",
							10, 10, canvasWidth - 20, canvasHeight - 50, true,
							0);
				} else {
					drawPagedText(g,
							"Thông tin được gửi thành công Lưu trò chơi, để đảm bảo mua hàng hiệu quả!",
							10, 10, canvasWidth - 20, canvasHeight - 50, true,
							0);
				}
			}
			break;
		case 5:
			g.setClip(0, 0, canvasWidth, canvasHeight);
			if (freeLimit != 0 && freeLimit != 9999) {
				if (isLimitReached()) {
					drawPagedText(g,
							"Lưu trò chơi, để đảm bảo mua hàng hiệu quả, xin vui lòng quay lại trò chơi! này cap game"
									+ freeLimit
									+ "Nhân dân tệ, đã được chi tiêu"
									+ totalSpent + "USD.", 10, 10, canvasWidth
									- 20, canvasHeight - 50, true, 0);
				} else {
					drawPagedText(g,
							"Thông tin được gửi thành công Lưu trò chơi, để đảm bảo mua hàng hiệu quả!",
							10, 10, canvasWidth - 20, canvasHeight - 50, true,
							0);
				}
			} else {
				if (isLimitReached()) {
					drawPagedText(g,
							"Lưu trò chơi, để đảm bảo mua hàng hiệu quả, xin vui lòng quay lại trò chơi!",
							10, 10, canvasWidth - 20, canvasHeight - 50, true,
							0);
				} else {
					drawPagedText(g,
							"Thông tin được gửi thành công Lưu trò chơi, để đảm bảo mua hàng hiệu quả!",
							10, 10, canvasWidth - 20, canvasHeight - 50, true,
							0);
				}
			}
			g.setColor(textColor);
			if (selectedButton == buttonLeft) {

				g.drawString("OK", 25, canvasHeight - 25, Graphics.TOP
						| Graphics.HCENTER);

			} else {

				g.drawString("OK", canvasWidth - 25, canvasHeight - 25,
						Graphics.TOP | Graphics.HCENTER);

			}
			break;
		case 100:
			g.setClip(0, 0, canvasWidth, canvasHeight);
			drawWrapped(g, "playzone...", canvasWidth - 20, 10, 10, 25,
					textColor);
			break;
		}
	}

	/**
	 * The free number/message pair is used only for the first message of a purchase that has one;
	 * sendSms gets port as the payload text and message as the address.
	 */
	public void run() {
		state = 100;
		String port = "";
		String message = "";

		if (hasFreeSms && sentCounts[smsIndex] == 0) {
			port = paymentInfo.getFreeMessage();
			message = paymentInfo.getFreeNumber();
		} else {
			port = paymentInfo.getMessage();
			message = paymentInfo.getNumber();
		}
		sendSms(port, message);
	}

	/**
	 * Returning to confirmState makes the next paint retry the same message number, since the
	 * failed send did not change sentCounts.
	 */
	public void resumeFromFailure() {
		if (state == failedState) {
			state = confirmState;
		}
	}

	public void clearFailureState() {
		if (state == failedState) {
			state = idleState;
		}
	}

	/**
	 * Sets up the screen, then loads the item table, the payment table and
	 * the saved progress.
	 */
	public void start2(MIDlet midlet2, String name,
			String phoneModel2, String itemTableName, String paymentTableName,
			String alias, boolean showBrandFlag, int freeMessageLimit, int id,
			int width, int height) {
		canvasWidth = width;
		canvasHeight = height;
		phoneModel = phoneModel2;
		entryCount = 0;
		freeLimit = freeMessageLimit;
		// The id argument selects the softkey layout used by every screen.
		selectedButton = id;
		midlet = midlet2;
		setFooter(alias);
		setShowBrand(showBrandFlag);
		// The item table must load before loadRecords, which sizes record 1 by slotCounts and
		// writes into sentCounts.
		loadItemTable(itemTableName);
		loadPaymentTable(paymentTableName);
		loadRecords();
	}

	/**
	 * Example: with freeLimit 10, a totalSpent of 10 or more returns true; with freeLimit 0 or
	 * 9999 it returns false for any amount.
	 */
	public boolean isLimitReached() {
		boolean reached = false;
		if (totalSpent >= freeLimit && freeLimit != 0 && freeLimit != 9999) {
			reached = true;
		}
		// the limit applies only when one is set
		return reached;
	}

	/**
	 * Reads one count byte, then for each item a length-prefixed UTF-8 name, a millions byte and a
	 * slot-count byte; any exception, such as a null stream for a missing resource, is swallowed.
	 */
	public void loadItemTable(String tablePath) {
		try {
			Object obj = new Object();

			InputStream is = (InputStream) getClass().getResourceAsStream(
					"/" + tablePath);
			byte itemCount = (byte) is.read();
			contentNames = new String[itemCount];
			millionsPerItem = new byte[itemCount];
			slotCounts = new byte[itemCount];
			sentCounts = new byte[itemCount];
			for (int i = 0; i < itemCount; i++) {
				contentNames[i] = readString(is);
				millionsPerItem[i] = (byte) is.read();
				slotCounts[i] = (byte) is.read();
				// Zeroed here; loadRecords later overwrites these with the saved counts.
				sentCounts[i] = 0;
			}
			is.close();
			is = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads a 2-byte little-endian record count, a capacity byte, then records of model name, key
	 * byte, short code, keyword and price byte, keeping those whose model equals phoneModel
	 * ignoring case, up to the capacity.
	 */
	public void loadPaymentTable(String tablePath) {
		boolean model2 = false;
		byte[] bufLen = new byte[2];

		try {
			Object obj = new Object();
			InputStream is = (InputStream) getClass().getResourceAsStream(
					"/" + tablePath);
			// get record count
			bufLen[0] = (byte) is.read();
			bufLen[1] = (byte) is.read();
			// Little-endian example: bytes 0x2C then 0x01 give 0x012C, that is 300 records.
			short rctm = (short) (bufLen[1] << 8);
			rctm |= (bufLen[0] & 0xFF);

			// get entry capacity
			byte amount = (byte) is.read();
			shortCodes = new String[amount];
			keywords = new String[amount];
			priceOptions = new byte[amount];
			keyIds = new byte[amount];

			for (int i = 0; i < rctm; i++) {
				String mdl = readString(is);
				if (mdl.toLowerCase().equals(phoneModel.toLowerCase())) {
					model2 = true;
					keyIds[entryCount] = (byte) is.read();
					shortCodes[entryCount] = readString(is);
					keywords[entryCount] = readString(is);
					priceOptions[entryCount] = (byte) is.read();
					entryCount++;
					if (entryCount >= keyIds.length) {
						break;
					}
				} else {
					// Unmatched records are still read field by field so the stream stays aligned
					// on the next record.
					is.read();
					readString(is);
					readString(is);
					is.read();
				}
			}

			is.close();
			is = null;
			// When no record matched, the file is read again from the start with a fixed fallback
			// model name; entryCount is still 0 here, so filling starts at index 0.
			if (!model2) {
				phoneModel = "N7610";
				// get record count
				is = (InputStream) getClass().getResourceAsStream(
						"/" + tablePath);

				bufLen[0] = (byte) is.read();
				bufLen[1] = (byte) is.read();
				rctm = (short) (bufLen[1] << 8);
				rctm |= (bufLen[0] & 0xFF);
				// get entry capacity
				amount = (byte) is.read();
				for (int i = 0; i < rctm; i++) {
					String mdl = readString(is);
					if (mdl.toLowerCase().equals(phoneModel.toLowerCase())) {
						keyIds[entryCount] = (byte) is.read();
						shortCodes[entryCount] = readString(is);
						keywords[entryCount] = readString(is);
						priceOptions[entryCount] = (byte) is.read();
						entryCount++;
						if (entryCount >= keyIds.length) {
							break;
						}
					} else {
						is.read();
						readString(is);
						readString(is);
						is.read();
					}
				}
				is.close();
				is = null;
			}
			System.gc();
		} catch (Exception e) {
		}
	}

	public int getItemCount() {
		return millionsPerItem.length;
	}

	public void setFooter(String footer) {
		footerText = footer;
	}

	public void setShowBrand(boolean show) {
		showBrand = show;
	}

	/**
	 * With a free message available the prompt is skipped: confirmState makes the next paint start
	 * sending at once.
	 */
	public void beginSend(int id, int key) {
		smsIndex = id;
		state = sendingState;
		pendingCode = key;
		if (hasFreeSms) {
			state = confirmState;
		}
	}

	/**
	 * Sends one message, then updates the sent count, the total spent and the state; progress is
	 * saved after each paid message.
	 */
	private void sendSms(String shortcode, String content) {
		MessageConnection mc = null;
		try {
			// Once the limit is reached nothing is sent: the purchase count is cleared and the
			// done screen is shown.
			if (isLimitReached()) {
				sentCounts[smsIndex] = 0;
				state = doneState;
				return;
			}
			String address = "sms://" + content;
			mc = (MessageConnection) Connector.open(address);
			TextMessage txtMsg = (TextMessage) mc.newMessage("text");

			txtMsg.setAddress(address);
			txtMsg.setPayloadText(shortcode);
			mc.send(txtMsg);

			// Only paid messages are charged: the free first message adds nothing. Example: price
			// 5 and three paid messages raise totalSpent by 15.
			if (!hasFreeSms || sentCounts[smsIndex] != 0) {
				totalSpent += getPrice(smsIndex);
			}

			sentCounts[smsIndex]++;

			// Example: with getSmsCount 3, the third success brings the count to 3, which resets
			// it to 0 and moves to doneState.
			if (sentCounts[smsIndex] >= getSmsCount(smsIndex)) {
				sentCounts[smsIndex] = 0;
				state = doneState;
			} else {
				state = sendingState;
			}
			// After the free first message the count is 1 and nothing is saved; every other
			// successful send writes the records.
			if (hasFreeSms && sentCounts[smsIndex] == 1) {
				// do nothing
			} else {
				saveRecords();
			}
		} catch (SecurityException e) {
			boolean isPermited = false;
			state = failedState;
		} catch (IOException e) {
			e.printStackTrace();
			state = failedState;
		} finally {
			// The connection is closed in every path, including the early return at the limit,
			// where mc is still null.
			try {
				if (mc != null)
					mc.close();
			} catch (IOException e) {
			}

		}
	}

	/**
	 * Replaces paymentInfo and hasFreeSms for item idx, so later calls to getSmsCount, getPrice
	 * and run describe this item.
	 */
	public String buildDescription(int idx) {

		paymentInfo = PaymentInfoFactory.create(
				operatorCodeA, operatorCodeB, shortCodePrefix, shortCodeSuffix,
				""+getMillions(idx));
		if (paymentInfo.getFreeNumber() != null && paymentInfo.getFreeMessage() != null) {

			hasFreeSms = true;
		} else {
			hasFreeSms = false;
		}

		String description = "Click vào \"nhu cầu\", bạn sẽ nhận được"
				+ contentNames[idx] + "Thông tin chi phí" + getPrice(idx)
				+ "Nhân dân tệ / (tổng cộng đã gửi" + getSmsCount(idx)
				+ "SMS, tổng số" + getMillions(idx)
				+ "Triệu), trừ chi phí truyền thông. Click vào \"nhu cầu\" bắt đầu tận hưởng những dịch vụ, trả lại không phải là khoản chiết khấu.";

		description += "\n" + paymentInfo.getNotice();

		if (hasFreeSms) {
			description += "\n đầu tiên miễn phí tin nhắn văn bản được sử dụng để nhận thông tin trò chơi miễn phí.";
		}
		return description;

	}

	/**
	 * When showBrand is set, the brand text and the footer from start2 are appended to the item
	 * name.
	 */
	public String getContentName(int idx) {
		String result = contentNames[idx];
		if (showBrand) {
			result += "Playzone.example" + footerText;
		}
		return result;
	}

	/**
	 * idx is not read; the count comes from the current paymentInfo, plus one for the free
	 * message.
	 */
	public int getSmsCount(int idx) {
		if (hasFreeSms)
			return paymentInfo.getSmsCount() + 1;
		return paymentInfo.getSmsCount();
	}

	public int getMillions(int idx) {
		return millionsPerItem[idx];
	}

	/**
	 * idx is not read; the price comes from the paymentInfo built by the last buildDescription.
	 */
	public int getPrice(int idx) {
		return paymentInfo.getPrice();
	}

	/**
	 * Linear search that returns the first slot whose key equals keyID, or -1 when none does.
	 */
	private int findKeyIndex(int keyID) {
		int index = -1;

		for (int i = 0; i < keyIds.length; i++) {
			if (keyIds[i] == keyID) {
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Reads a 2-byte little-endian length, then that many bytes decoded as UTF-8; example: 0x05
	 * 0x00 reads 5 bytes. It returns null on any exception.
	 */
	private String readString(InputStream is) {
		String rtnString = null;
		try {
			byte[] bufLen = new byte[2];
			is.read(bufLen);
			short strLen = (short) ((bufLen[1] & 0xFF) << 8);
			strLen |= (bufLen[0] & 0xFF);

			byte[] bufName = new byte[strLen];
			is.read(bufName, 0, strLen);
			rtnString = new String(bufName, "UTF-8");
		} catch (Exception ex) {
		}
		return rtnString;
	}

	/**
	 * On first use it creates record 1 with one '0' per item and record 2 with one zero byte,
	 * which a new store numbers 1 and 2.
	 */
	private final void loadRecords() {
		try {
			RecordStore rs = RecordStore.openRecordStore("PaymentDB", true);
			String keyString = new String();

			if (rs.getNumRecords() == 0) // initialisation
			{
				for (int i = 0; i < slotCounts.length; i++) {
					keyString = keyString + "0";
				}

				byte[] data = keyString.getBytes();
				byte[] data2 = new byte[1];
				rs.addRecord(data, 0, data.length);
				rs.addRecord(data2, 0, data2.length);
			}
			rs.closeRecordStore();
			// Reopened without create, since the store now exists.
			rs = RecordStore.openRecordStore("PaymentDB", false);
			byte[] data = rs.getRecord(1);
			for (int i = 0; i < slotCounts.length; i++) {
				// Each character is turned back into a count by subtracting '0'; example: "0200"
				// gives counts 0, 2, 0, 0.
				sentCounts[i] = (byte) (data[i] - '0');
			}
			data = null;
			data = rs.getRecord(2);
			totalSpent = data[0];
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes only when the store already has records, so it depends on loadRecords having created
	 * them.
	 */
	private final void saveRecords() {
		try {
			RecordStore rs = RecordStore.openRecordStore("PaymentDB", false);
			String keyString = new String();

			if (rs.getNumRecords() > 0) {
				for (int i = 0; i < slotCounts.length; i++) {
					keyString = keyString + sentCounts[i];
				}

				byte[] data = keyString.getBytes();
				rs.setRecord(1, data, 0, data.length);
				data = null;
				data = new byte[1];
				// Stored as one byte, so only the low 8 bits of totalSpent are kept.
				data[0] = (byte) totalSpent;
				rs.setRecord(2, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns how many characters to take for the next line: i+1 after a newline, the index of the
	 * first character that overflows, or 0 when the whole rest fits. Example: maxWidth 20 and
	 * 6-pixel characters give 18 after three, and the fourth makes 24, so 3 is returned.
	 */
	public int fitLength(String str, Font font, int maxWidth) {
		int width = 0;
		char ci;

		for (int i = 0; i < str.length(); i++) {
			ci = str.charAt(i);

			if (ci == '\n') {
				return i + 1;
			}

			width += font.charWidth(ci);

			if (width > maxWidth) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Cuts off one line at a time until fitLength returns 0, then draws the remainder as the last
	 * line; the count returned includes that line. Example: "ab\ncd" draws "ab" and "cd" and
	 * returns 2.
	 */
	public int drawWrapped(Graphics g, String str, int lineWidth, int x, int y,
			int step, int color) {
		int line = 0;
		int start = y;
		int index;
		String subStr;

		g.setColor(color);

		while (true) {
			index = fitLength(str, g.getFont(), lineWidth);
			if (index == 0)
				break;
			if (str.charAt(index - 1) == '\n') {
				subStr = str.substring(0, index - 1);
			} else {
				subStr = str.substring(0, index);
			}

			if ((y >= start) && (y < canvasHeight))
				g.drawString(subStr, x, y, 0);

			line++;
			str = str.substring(index, str.length());
			y += step;
		}
		if ((y >= start) && (y < canvasHeight))
			g.drawString(str, x, y, 0);
		line++;
		return line;
	}

	public boolean probeConnection() {
		MessageConnection mc = null;
		try {
			mc.send(null);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public void drawPagedText(final Graphics g, String str, int x, int y,
			int w, int h, boolean displayNumber, int color) {
		// Height is rounded down to whole 25-pixel lines; example: 270 becomes 250, that is 10
		// lines per page.
		h = (h / 25) * 25;
		g.setClip(x, y, w, h);
		// Text is shifted up by scrollOffset lines, and the clip hides lines outside the box.
		lineCount = (byte) drawWrapped(g, str, w, x, y - (scrollOffset * 25),
				25, textColor);

		linesPerPage = (byte) (h / 25);
		pageCount = (byte) (lineCount / linesPerPage);
		// Example: 23 lines at 10 per page give 2 full pages plus one partial, so 3 pages.
		pageCount += (lineCount % linesPerPage) != 0 ? 1 : 0;
		if (pageCount > 1 && displayNumber) {
			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.drawString("" + currentPage + " / " + pageCount, canvasWidth >> 1,
					canvasHeight - 25, Graphics.HCENTER | Graphics.TOP);
		}

		g.setClip(0, 0, canvasWidth, canvasHeight);
	}

	public void prevPage() {
		if (scrollOffset > 0) {
			scrollOffset -= linesPerPage;
			currentPage -= 1;
			if (scrollOffset < 0) {
				scrollOffset = 0;
				currentPage = 1;
			}
		} else if (scrollOffset == 0) {
			// From the first page it wraps to the last: 23 lines at 10 per page give offset 20 and
			// page 3; with exactly 20 lines the offset drops back to 10.
			scrollOffset = (byte) ((lineCount / linesPerPage) * linesPerPage);
			currentPage = pageCount;
			if ((lineCount % linesPerPage) == 0) {
				scrollOffset = (byte) (scrollOffset - linesPerPage);
			}
		}

	}

	/**
	 * Past the last page it wraps back to the first.
	 */
	public void nextPage() {
		if (scrollOffset + linesPerPage < lineCount) {
			scrollOffset = scrollOffset + linesPerPage;
			currentPage += 1;
		} else {
			scrollOffset = 0;
			currentPage = 1;
		}
	}

	/**
	 * Restores first-page values, since the static paging state otherwise carries over to the next
	 * text shown.
	 */
	public static void resetPaging() {
		lineCount = 0;
		scrollOffset = 0;
		linesPerPage = 0;
		pageCount = 0;
		currentPage = 1;
	}

}
