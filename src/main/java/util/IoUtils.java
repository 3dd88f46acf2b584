package util;

/** Closing helpers for the speech engine's native resources. */
public final class IoUtils {
    private IoUtils() {
    }

    public static void close(AutoCloseable resource) throws Exception {
        resource.close();
    }
}
