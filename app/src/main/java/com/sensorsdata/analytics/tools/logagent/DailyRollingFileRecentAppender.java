/*
 * A log4j daily rolling file appender that also keeps the most recent events in memory, bounded by
 * capacity (default 50), so FailCollector can put them in its error report. append trims the
 * oldest events, queues the new one, then writes it to file as usual. getRecentLogs drains the
 * queue, rendering each event through the layout plus any stack trace, and pauses trimming while
 * it drains.
 */
package com.sensorsdata.analytics.tools.logagent;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class DailyRollingFileRecentAppender extends DailyRollingFileAppender {

    private final Queue<LoggingEvent> events = new ConcurrentLinkedQueue<>();

    private int capacity = 50;

    // 通过这个标记来让FailCollector取日志的时候不进行日志的逐出
    private volatile boolean evicting = true;

    @Override
    public void append(LoggingEvent event) {
        // Drops the oldest events until there is room; while getRecentLogs is draining, trimming
        // is skipped, so the queue can grow past capacity for that time.
        while (events.size() >= capacity && evicting) {
            events.poll();
        }
        events.offer(event);
        super.append(event);
    }

    public List<String> getRecentLogs() {
        // 开始向外拿log的时候就不要逐出了
        evicting = false;

        List<String> list = new ArrayList<>(events.size());
        LoggingEvent event;
        // Polling empties the buffer, so a second call returns only events appended after the
        // first.
        while ((event = events.poll()) != null) {
            list.add(this.layout.format(event));

            ThrowableInformation ti = event.getThrowableInformation();
            // A throwable becomes its own list entry, with each stack line followed by a newline;
            // two lines "a" and "b" give "a\nb\n".
            if (ti != null) {
                String[] throwableStrRep = ti.getThrowableStrRep();
                StringBuilder builder = new StringBuilder();
                for (String str : throwableStrRep) {
                    builder.append(str).append("\n");
                }
                list.add(builder.toString());
            }
        }

        // 获取完log，就继续逐出
        evicting = true;
        return list;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }
}
