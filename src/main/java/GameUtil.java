/*
 * Static helpers for game logic, plus byte constants for the digit, star and hash keys, action ids
 * and soft keys. The helpers are an absolute value, a rectangle overlap test, a proportional
 * scale, random stepping and loading an image resource. The random helpers draw from the shared
 * MainCanvas.random generator.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

import engine.game.GameBase;
import engine.util.io.ImageResources;

public class GameUtil extends GameBase {
    /* constants */
    
    public static final byte KEY_0 = '0';
    public static final byte KEY_1 = '1';
    public static final byte KEY_2 = '2';
    public static final byte KEY_3 = '3';
    public static final byte KEY_4 = '4';
    public static final byte KEY_5 = '5';
    public static final byte KEY_6 = '6';
    public static final byte KEY_7 = '7';
    public static final byte KEY_8 = '8';
    public static final byte KEY_9 = '9';
    public static final byte KEY_STAR = '*';
    public static final byte KEY_HASH = '#';
    public static final byte ACTION_1 = 1;
    public static final byte ACTION_6 = 6;
    public static final byte ACTION_2 = 2;
    public static final byte ACTION_5 = 5;
    public static final byte ACTION_8 = 8;
    public static final byte ACTION_3 = 3;
    public static final byte ACTION_4 = 4;
    
    static final boolean DEBUG_ENABLED = true;
    
    public static final byte KEY_SOFT_LEFT = -6;
    public static final byte KEY_SOFT_RIGHT = -7;

    
    public static final byte KEY_SOFT_LEFT_ALT = (byte)-6;
    public static final byte KEY_SOFT_RIGHT_ALT = (byte)-7;

    public static int absValue(int num) {
        return num >= 0 ? num : -num;
    }
	
	/**
	 * Compares centre distances with half the summed sizes, using strict less-than, so rectangles
	 * that only share an edge do not overlap: A(0,0,10,10) and B(10,0,10,10) have centres 5 and
	 * 15, dx = 10 and half-sum 10, and 10 < 10 is false.
	 */
	public static boolean rectsOverlap(int rectAX, int rectAY, int rectAW, int rectAH,
									   int rectBX, int rectBY, int rectBW, int rectBH) {
		
		// get center of rectA
		rectAX += (rectAW >> 1);
		rectAY += (rectAH >> 1);
		
		// get center of rectB
		rectBX += (rectBW >> 1);
		rectBY += (rectBH >> 1);
		
		int dx = GameUtil.absValue(rectAX - rectBX);
		int dy = GameUtil.absValue(rectAY - rectBY);

		rectAW = GameUtil.absValue((rectAW + rectBW) >> 1);
		rectAH = GameUtil.absValue((rectAH + rectBH) >> 1);
		
		if (dx < rectAW && dy < rectAH)
			return true;
		else
			return false;		
	}

    public static int scaleValue(int num1, int num2, int num3) {
        // Computes num1 / num2 * num3 in thousandths, so small ratios keep three digits: (1, 3,
        // 300) gives 1000/3 = 333, then 333*300/1000 = 99. A zero num2 returns 0 instead of
        // dividing. num1 * 1000 overflows int once num1 passes about 2.1 million.
        return ((num1 == 0 || num2 == 0) ? 0 : ((((num1 * 1000) / num2) * num3) / 1000));
    }

    public static int approach(int num1, int num2) {
        // The random offset is passed through absValue and is below |num2 - num1|, so the result
        // is num1 or greater whether num2 lies above or below num1.
        return (num1 == num2) ? num1 : (num1 + absValue(randomBelow(Math.abs(num2 - num1))));
    }

    public static int randomBelow(int num) {
        // nextInt() % num keeps the sign of nextInt(), so the result lies strictly between -|num|
        // and |num|. Callers wanting a non-negative value wrap it in absValue.
        return (num == 0) ? 0 : (MainCanvas.random.nextInt() % num);
    }

    public static Image loadImage(String filePath) {
        try {
            // The name gains a leading slash and a ".dat" suffix. A read failure returns null, so
            // callers must check for null.
            return ImageResources.load("/" + filePath + ".dat");
        } catch (IOException ioe) {
            return null;
        }
    }

}
