/*
 * Forces a garbage collection, then prints the label, the free heap, its change since the previous
 * call, and the current time; lastFreeMemory carries the previous reading.
 */
package app.race;

public final class MemoryLog {
    public static long lastFreeMemory = 0L;

    public static void logMemory(String label) {
        System.gc();
        long freeMemory = Runtime.getRuntime().freeMemory();
        System.out.println(label
                + " [FREE MEM: " + freeMemory + "***"
                + (freeMemory - lastFreeMemory)
                + "][time: " + System.currentTimeMillis()
                + " ]");
        lastFreeMemory = freeMemory;
    }
}
