package cn.jpush.android.helper;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
    /**
     * Closes quietly: a failure to close is of no use to the caller.
     */
    public static void close(Closeable closeable) {
        try {
            // A null argument is not checked and throws NullPointerException.
            closeable.close();
        } catch (IOException e) {
        }
    }
}
