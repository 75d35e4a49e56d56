// Stand-in of the platform: only what the balance module calls.
package kd.bos.id;

public final class ID {

    private ID() {
    }

    public static String longTo36Radix(long value) {
        return Long.toString(value, 36);
    }
}
