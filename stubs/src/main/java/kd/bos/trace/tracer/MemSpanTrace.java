// Stand-in of the platform: only what the balance module calls.
package kd.bos.trace.tracer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A span of work kept in memory: what it is, its tags and how long it took.
 */
public class MemSpanTrace implements AutoCloseable {
    private final String type;
    private final String name;
    private final Map<String, String> tags = new LinkedHashMap<>();
    private final long start = System.nanoTime();
    private long end;

    private MemSpanTrace(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public static MemSpanTrace create(String type, String name) {
        return new MemSpanTrace(type, name);
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        if (end == 0L) {
            end = System.nanoTime();
        }
    }

    @Override
    public String toString() {
        long took = (end == 0L ? System.nanoTime() : end) - start;
        return type + "." + name + " " + tags + " " + (took / 1000000L) + "ms";
    }
}
