package engine.core.ui;

import javax.microedition.lcdui.Graphics;

/** What a Display's script calls: numbered commands, numbered queries, painting and ticks. */
public interface DisplayListener {
    /** Runs a command with the current command arguments; false keeps it pending for the next tick. */
    boolean runCommand(int command);

    /** Answers a query with the current query arguments. */
    int queryValue(int query);

    void paint(Graphics g);

    void onTick(int ticks);
}
