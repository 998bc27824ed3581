package app.race;

/**
 * Key events from the canvas for the screens, and the text typed while entry is open. A key is a
 * digit character or one of the codes 0 left soft key, 1 right soft key, 2 fire, 3 left, 4 right,
 * 5 up, 6 down, 9 clear.
 */
public final class KeyInput {
    public final StringBuffer buffer = new StringBuffer();
    public boolean hasEvents;
    /** 0 for a press, 1 for a release, of the key that nextKey returned last. */
    public int state;
    /** The most characters that text entry takes. */
    public int limit = 12;
    public boolean typing;
    private final StringBuffer keys = new StringBuffer();
    private final StringBuffer states = new StringBuffer();

    public synchronized void open(boolean on, int font) {
        typing = on;
    }

    public synchronized char nextKey() {
        // Throws when the queue is empty; check hasEvents first.
        char key = keys.charAt(0);
        state = states.charAt(0);
        keys.deleteCharAt(0);
        states.deleteCharAt(0);
        hasEvents = keys.length() > 0;
        return key;
    }

    public synchronized void reset() {
        keys.setLength(0);
        states.setLength(0);
        hasEvents = false;
    }

    public synchronized void add(char key, int eventState) {
        keys.append(key);
        // The state is queued next to its key, so the two buffers stay the same length and
        // aligned.
        states.append((char) eventState);
        hasEvents = true;
    }

    public synchronized void type(char c) {
        // Characters past limit are dropped without notice.
        if (buffer.length() < limit) buffer.append(c);
    }
}
