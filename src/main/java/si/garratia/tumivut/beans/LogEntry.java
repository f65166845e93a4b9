/*
 * Holds one log line's time, source name, text and severity, all set once when built.
 */
package si.garratia.tumivut.beans;

/**
 * One log line for a log report.
 */
public class LogEntry {
    /**
     * The time's unit and clock are whatever the caller passes; nothing here converts it.
     */
    private final long time;
    private final String name;
    private final String message;
    private final int severity;

    public LogEntry(long time, String name, String message, int severity) {
        this.time = time;
        this.name = name;
        this.message = message;
        this.severity = severity;
    }

    public long getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public int getSeverity() {
        return severity;
    }
}
