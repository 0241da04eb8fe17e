package game.world;

import javax.microedition.lcdui.Graphics;

import lib.map.ResourceLoader;

/**
 * A table of slots behind one layer: each slot holds a sprite's position, its per-tick velocity,
 * its animation and frame, and the bytes it was spawned with. Every tick paint() runs takeTurn on
 * each used slot (the subclass hook, which ends with refreshState) and draws the visible ones;
 * refreshState moves the slot, steps its animation and calls executeOrder when the animation ends.
 * The velocity and both boxes come from the current frame of the animation set of the slot's kind.
 */
public class Actor {
    public static final int CAPACITY = 100;

    /** The hero is in the arena (maps 59 and above); set on every map load. */
    public boolean arenaMode;

    private final boolean[] empty = new boolean[CAPACITY];
    private final int[] posX = new int[CAPACITY];
    private final int[] posY = new int[CAPACITY];
    private final int[] dirX = new int[CAPACITY];
    private final int[] dirY = new int[CAPACITY];
    private final short[] kind = new short[CAPACITY];
    private final byte[] code = new byte[CAPACITY];
    private final boolean[] flip = new boolean[CAPACITY];
    private final byte[] slot = new byte[CAPACITY];
    private final byte[] targetId = new byte[CAPACITY];
    private final short[] value = new short[CAPACITY];
    private final int[] anim = new int[CAPACITY];
    private final int[] frame = new int[CAPACITY];
    private final int[] tick = new int[CAPACITY];
    private final byte[] stored = new byte[CAPACITY];
    private final byte[] mode = new byte[CAPACITY];
    private final byte[] cooldown = new byte[CAPACITY];
    /** Body box (x, y, w, h) then attack box (x, y, w, h) of the current frame, mirrored. */
    private final int[][] boxes = new int[CAPACITY][8];

    public Actor(boolean enabled) {
        this.arenaMode = enabled;
        for (int i = 0; i < CAPACITY; i++) {
            empty[i] = true;
        }
    }

    public int size() {
        return CAPACITY;
    }

    public boolean isEmpty(int i) {
        return i < 0 || i >= CAPACITY || empty[i];
    }

    public void removeUnit(int i, boolean remove) {
        if (i >= 0 && i < CAPACITY) {
            empty[i] = remove;
        }
    }

    /** Puts a sprite into the first free slot and returns that slot, or -1 when the table is full. */
    public int spawn(int x, int y, short kind, byte code, byte aux, boolean flip, String text,
                     byte slot, byte targetId, byte anim, short value) {
        for (int i = 0; i < CAPACITY; i++) {
            if (empty[i]) {
                place(i, x, y, kind, code, aux, flip, text, slot, targetId, anim, value);
                return i;
            }
        }
        return -1;
    }

    public void place(int i, int x, int y, short kind, byte code, byte aux, boolean flip, String text,
                      byte slot, byte targetId, byte anim, short value) {
        posX[i] = x;
        posY[i] = y;
        this.kind[i] = kind;
        this.code[i] = code;
        this.flip[i] = flip;
        this.slot[i] = slot;
        this.targetId[i] = targetId;
        this.value[i] = value;
        stored[i] = aux;
        mode[i] = 0;
        cooldown[i] = 0;
        empty[i] = false;
        setState(i, anim, 0);
    }

    /** First used slot whose value is id, or -1. */
    public int indexOf(short id) {
        for (int i = 0; i < CAPACITY; i++) {
            if (!empty[i] && value[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public int getX(int i) {
        return posX[i];
    }

    public int getY(int i) {
        return posY[i];
    }

    /** Sets x. */
    public void setX(int i, int x) {
        posX[i] = x;
    }

    /** Sets y, the feet. */
    public void setY(int i, int y) {
        posY[i] = y;
    }

    public void setPosition(int i, int x, int y) {
        posX[i] = x;
        posY[i] = y;
    }

    public int getDirX(int i) {
        return dirX[i];
    }

    public int getDirY(int i) {
        return dirY[i];
    }

    public void setDirection(int i, byte dx, byte dy) {
        dirX[i] = dx;
        dirY[i] = dy;
    }

    /**
     * Applies this tick's velocity and steps the animation. When its last frame has run,
     * executeOrder decides what comes next; an animation it leaves alone starts over.
     */
    public void refreshState(int i) {
        posX[i] += dirX[i];
        posY[i] += dirY[i];
        if (++tick[i] >= ResourceLoader.getStep(kind[i], anim[i], frame[i], ResourceLoader.DURATION)) {
            tick[i] = 0;
            int current = anim[i];
            if (++frame[i] >= ResourceLoader.getStepCount(kind[i], anim[i])) {
                frame[i] = 0;
                executeOrder(i);
            }
            if (empty[i] || anim[i] != current) {
                return;
            }
        }
        loadFrame(i);
    }

    public int getState(int i) {
        return anim[i];
    }

    public void setState(int i, int anim, int frame) {
        this.anim[i] = anim;
        this.frame[i] = frame;
        tick[i] = 0;
        loadFrame(i);
    }

    /** True when the sprite is mirrored (faces left). */
    public boolean isFlipped(int i) {
        return flip[i];
    }

    public void setFlip(int i, boolean flip) {
        this.flip[i] = flip;
        loadFrame(i);
    }

    public int getKind(int i) {
        return kind[i];
    }

    public int subKind(int i) {
        return code[i];
    }

    public int getValue(int i) {
        return value[i];
    }

    public byte getSlot(int i) {
        return slot[i];
    }

    public int getTargetId(int i) {
        return targetId[i];
    }

    public int getStoredValue(int i) {
        return stored[i];
    }

    public void setStoredValue(int i, byte v) {
        stored[i] = v;
    }

    public int getMode(int i) {
        return mode[i];
    }

    public void setMode(int i, byte v) {
        mode[i] = v;
    }

    public int getCooldown(int i) {
        return cooldown[i];
    }

    public void setCooldown(int i, byte v) {
        cooldown[i] = v;
    }

    public int getBodyX(int i) {
        return boxes[i][0];
    }

    public int getBodyY(int i) {
        return boxes[i][1];
    }

    public int getWidth(int i) {
        return boxes[i][2];
    }

    public int getHeight(int i) {
        return boxes[i][3];
    }

    public int getAttackX(int i) {
        return boxes[i][4];
    }

    public int getAttackY(int i) {
        return boxes[i][5];
    }

    public int getAttackWidth(int i) {
        return boxes[i][6];
    }

    public int getAttackHeight(int i) {
        return boxes[i][7];
    }

    /** The body box, or the sprite's anchor when it has none, meets the view. */
    public boolean isVisible(int i) {
        int left = posX[i] + boxes[i][0] - MapView.getViewX();
        int top = posY[i] + boxes[i][1] - MapView.getViewY();
        return left + boxes[i][2] >= -16 && left <= MapView.viewWidth + 16
                && top + boxes[i][3] >= -16 && top <= MapView.viewHeight + 16;
    }

    /** One tick of the layer: every used slot takes its turn, then the visible ones are drawn. */
    public void paint(Graphics g) {
        for (int i = 0; i < CAPACITY; i++) {
            if (!empty[i]) {
                takeTurn(i);
            }
        }
        for (int i = 0; i < CAPACITY; i++) {
            if (!empty[i] && isVisible(i)) {
                paintOne(g, i);
            }
        }
    }

    public void paintOne(Graphics g, int i) {
        ResourceLoader.drawFrame(g, posX[i], posY[i], kind[i],
                (byte) ResourceLoader.getStep(kind[i], anim[i], frame[i], ResourceLoader.FRAME), flip[i]);
    }

    /** Per-slot behaviour; a plain table only moves and animates its sprites. */
    public void takeTurn(int i) {
        refreshState(i);
    }

    /** Called when the animation of slot i has run its last frame. */
    public void executeOrder(int i) {
    }

    public void performAttack(int layer, int i, Actor actor) {
    }

    public void onIdle() {
    }

    public void onStart() {
    }

    public void onFinish() {
    }

    /* Other names of the members above, kept as the callers name them. */
    public int kindOf(int i) { return getKind(i); }

    public int posX(int i) { return getX(i); }

    public int posY(int i) { return getY(i); }

    public int getType(int i) { return getState(i); }

    public void setValue(int i, int anim, int frame) { setState(i, anim, frame); }

    public int findById(short id) { return indexOf(id); }

    private void loadFrame(int i) {
        short k = kind[i];
        int a = anim[i];
        int f = frame[i];
        int dx = ResourceLoader.getStep(k, a, f, ResourceLoader.DX);
        dirX[i] = flip[i] ? -dx : dx;
        dirY[i] = ResourceLoader.getStep(k, a, f, ResourceLoader.DY);
        int image = ResourceLoader.getStep(k, a, f, ResourceLoader.FRAME);
        for (int b = 0; b < 8; b += 4) {
            int x = ResourceLoader.getBox(k, image, b);
            int w = ResourceLoader.getBox(k, image, b + 2);
            boxes[i][b] = flip[i] ? -x - w : x;
            boxes[i][b + 1] = ResourceLoader.getBox(k, image, b + 1);
            boxes[i][b + 2] = w;
            boxes[i][b + 3] = ResourceLoader.getBox(k, image, b + 3);
        }
    }
}
