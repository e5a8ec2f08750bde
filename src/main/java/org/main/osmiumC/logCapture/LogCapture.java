package org.main.osmiumC.logCapture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Log4j appender that keeps the newest 2000 lines for the log stream.
 */
public class LogCapture extends AbstractAppender {

    private static final int MAX_BUFFERED_LINES = 2000;
    private final List<String> logBuffer = Collections.synchronizedList(new ArrayList<>());

    public LogCapture() {
        super("LogCapture", null, PatternLayout.createDefaultLayout(), true, null);
    }

    @Override
    public void append(LogEvent event) {
        // Lines are stored as "[LEVEL] message"; the layout is not applied.
        String entry = "[" + event.getLevel().name() + "] " + event.getMessage().getFormattedMessage();
        synchronized (logBuffer) {
            logBuffer.add(entry);
            // Drops the oldest lines past the cap; each append normally removes at most one.
            int overflow = logBuffer.size() - MAX_BUFFERED_LINES;
            if (overflow > 0) {
                logBuffer.subList(0, overflow).clear();
            }
        }

    }

    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    public List<String> getLogs() {
        synchronized (logBuffer) {
            return new ArrayList<>(logBuffer);
        }
    }

    public void clearLogs() {
        synchronized (logBuffer) {
            logBuffer.clear();
        }
    }
}
