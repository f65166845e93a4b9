/*
 * Runs logcat once to dump this process's buffered log lines with timestamps and returns them as
 * one string.
 */
package si.garratia.tumivut.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads this process's log from logcat. Where logcat can't be run, read() throws IOException.
 */
public class LogcatReader {

    public String read() throws IOException {
        // -d dumps what is buffered and exits, so the read loop below ends instead of following
        // the log.
        Process logcat = Runtime.getRuntime().exec(new String[] {
                "logcat", "-d", "-v", "time", "--pid=" + android.os.Process.myPid()});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = logcat.getInputStream()) {
            byte[] buffer = new byte[2048];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            // This ends the process even when reading fails.
            logcat.destroy();
        }
        return out.toString("UTF-8");
    }
}
