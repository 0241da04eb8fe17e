package engine.core.ui;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs scripts for a DisplayListener. A script is the UTF-8 text file "/script/" + name + ".txt",
 * one instruction a line; blank lines and lines starting with '#' are skipped:
 * <pre>
 * &#64;key                        an entry point, started by startEntry(key)
 * N arg arg ...                a command, run through runCommand(N); an argument is an integer
 *                              or a "string" (\" and \\ escaped)
 * if Q arg ... OP V &#64;label    jump when queryValue(Q) compared with V by OP (= != &lt; &gt;) holds
 * goto &#64;label                 jump
 * end                          stop
 * </pre>
 * Each tick runs instructions until a command stays pending (it is run again next tick with the
 * same arguments), the entry ends, or 64 instructions have run.
 */
public class Display {
    private static final int END = -1;
    private static final int GOTO = -2;
    private static final int IF = -3;
    private static final int MAX_STEPS = 64;

    private final DisplayListener listener;
    private final Hashtable scripts = new Hashtable();
    private Vector code;
    private Hashtable labels;
    private int pc = -1;
    private Object[] commandArgs = new Object[0];
    private Object[] queryArgs = new Object[0];
    private int ticks;
    private boolean visible;
    private String text = "";
    private String title = "";

    public Display(DisplayListener listener, boolean visible, int lines, int marginX, int marginY) {
        this.listener = listener;
        this.visible = visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void showText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The runner's own window; this game keeps it hidden and shows script text on its canvas. */
    public void render() {
        if (visible) {
            System.out.println(title + ": " + text);
        }
    }

    public void clearPage() {
        text = "";
    }

    /** Stops the running entry and forgets the loaded script. */
    public void clear() {
        pc = -1;
        code = null;
        labels = null;
    }

    /** Loads script name, parsing it once. */
    public void loadScript(String name) throws Exception {
        Object[] script = (Object[]) scripts.get(name);
        if (script == null) {
            script = parse(read("/script/" + name + ".txt"));
            scripts.put(name, script);
        }
        code = (Vector) script[0];
        labels = (Hashtable) script[1];
        pc = -1;
    }

    /** Starts entry key of the loaded script; an unknown key stops the runner. */
    public void startEntry(String key) {
        Integer start = labels == null ? null : (Integer) labels.get(key);
        pc = start == null ? -1 : start.intValue();
        if (start == null) {
            System.out.println("no script entry " + key);
        }
    }

    public void tick() {
        listener.onTick(++ticks);
        for (int steps = 0; pc >= 0 && steps < MAX_STEPS; steps++) {
            if (pc >= code.size()) {
                pc = -1;
                break;
            }
            Object[] line = (Object[]) code.elementAt(pc);
            int op = ((Integer) line[0]).intValue();
            if (op == END) {
                pc = -1;
            } else if (op == GOTO) {
                pc = target((String) line[1]);
            } else if (op == IF) {
                queryArgs = (Object[]) line[2];
                int value = listener.queryValue(((Integer) line[1]).intValue());
                int limit = ((Integer) line[4]).intValue();
                String test = (String) line[3];
                boolean holds = test.equals("=") ? value == limit : test.equals("!=") ? value != limit
                        : test.equals("<") ? value < limit : value > limit;
                pc = holds ? target((String) line[5]) : pc + 1;
            } else {
                commandArgs = (Object[]) line[1];
                if (!listener.runCommand(op)) {
                    break;
                }
                if (pc >= 0 && code.elementAt(pc) == line) {
                    pc++;
                }
            }
        }
    }

    private int target(String label) {
        Integer index = (Integer) labels.get(label);
        return index == null ? -1 : index.intValue();
    }

    /** Integer argument i of the query being answered, 0 past the end. */
    public int getInt(int i) {
        return intArg(queryArgs, i);
    }

    public String getText(int i) {
        return stringArg(queryArgs, i);
    }

    /** Integer argument i of the command being run, 0 past the end. */
    public int getValue(int i) {
        return intArg(commandArgs, i);
    }

    public String getString(int i) {
        return stringArg(commandArgs, i);
    }

    private static int intArg(Object[] args, int i) {
        return i < args.length && args[i] instanceof Integer ? ((Integer) args[i]).intValue() : 0;
    }

    private static String stringArg(Object[] args, int i) {
        return i < args.length ? args[i].toString() : "";
    }

    private static String read(String path) throws Exception {
        InputStream in = Display.class.getResourceAsStream(path);
        if (in == null) {
            throw new Exception("no script " + path);
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[512];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), "UTF-8");
    }

    private static Object[] parse(String source) {
        Vector code = new Vector();
        Hashtable labels = new Hashtable();
        int start = 0;
        while (start < source.length()) {
            int end = source.indexOf('\n', start);
            if (end < 0) {
                end = source.length();
            }
            Vector tokens = tokenize(source.substring(start, end).trim());
            start = end + 1;
            if (tokens.isEmpty()) {
                continue;
            }
            String first = tokens.elementAt(0).toString();
            if (first.startsWith("@")) {
                labels.put(first.substring(1), new Integer(code.size()));
            } else if (first.equals("end")) {
                code.addElement(new Object[]{new Integer(END)});
            } else if (first.equals("goto")) {
                code.addElement(new Object[]{new Integer(GOTO), tokens.elementAt(1).toString().substring(1)});
            } else if (first.equals("if")) {
                int n = tokens.size();
                Object[] args = new Object[n - 5];
                for (int i = 0; i < args.length; i++) {
                    args[i] = tokens.elementAt(2 + i);
                }
                code.addElement(new Object[]{new Integer(IF), tokens.elementAt(1), args,
                        tokens.elementAt(n - 3).toString(), tokens.elementAt(n - 2),
                        tokens.elementAt(n - 1).toString().substring(1)});
            } else {
                Object[] args = new Object[tokens.size() - 1];
                for (int i = 0; i < args.length; i++) {
                    args[i] = tokens.elementAt(1 + i);
                }
                code.addElement(new Object[]{tokens.elementAt(0), args});
            }
        }
        return new Object[]{code, labels};
    }

    /** Splits a line into Integers, quoted Strings and bare words; '#' at the start makes a comment. */
    private static Vector tokenize(String line) {
        Vector tokens = new Vector();
        if (line.startsWith("#")) {
            return tokens;
        }
        int i = 0;
        int n = line.length();
        while (i < n) {
            char c = line.charAt(i);
            if (c == ' ' || c == '\t') {
                i++;
            } else if (c == '"') {
                StringBuffer s = new StringBuffer();
                for (i++; i < n && line.charAt(i) != '"'; i++) {
                    if (line.charAt(i) == '\\' && i + 1 < n) {
                        i++;
                    }
                    s.append(line.charAt(i));
                }
                tokens.addElement(s.toString());
                i++;
            } else {
                int j = i;
                while (j < n && line.charAt(j) != ' ' && line.charAt(j) != '\t') {
                    j++;
                }
                String word = line.substring(i, j);
                try {
                    tokens.addElement(Integer.valueOf(word));
                } catch (NumberFormatException e) {
                    tokens.addElement(word);
                }
                i = j;
            }
        }
        return tokens;
    }
}
