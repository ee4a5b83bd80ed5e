package com.sensorsdata.analytics.maintenance.event_distincter;

import com.sensorsdata.analytics.batchloader.utils.SamplingGroupUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

import org.apache.hadoop.io.WritableComparable;

/**
 * The reducer's input key: the same user, event and time (ms) make the same event, so rows that
 * share a key are one event sent more than once. Keys sort by sampling group, then user, time and
 * event, so a reducer meets the users group by group and each file it writes covers a narrow
 * sampling-group range.
 */
public class EventDistincterKey implements WritableComparable<EventDistincterKey> {
    private long userId;
    private int eventId;
    private long time;

    public EventDistincterKey() {
    }

    public EventDistincterKey(long userId, int eventId, long time) {
        this.userId = userId;
        this.eventId = eventId;
        this.time = time;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(userId);
        out.writeInt(eventId);
        out.writeLong(time);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        userId = in.readLong();
        eventId = in.readInt();
        time = in.readLong();
    }

    @Override
    public int compareTo(EventDistincterKey o) {
        int c = Integer.compare(SamplingGroupUtil.getSamplingGroup(userId), SamplingGroupUtil.getSamplingGroup(o.userId));
        if (c == 0) {
            c = Long.compare(userId, o.userId);
        }
        if (c == 0) {
            c = Long.compare(time, o.time);
        }
        return c != 0 ? c : Integer.compare(eventId, o.eventId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EventDistincterKey && compareTo((EventDistincterKey) o) == 0;
    }

    /** Also the partitioner's hash, so it must not depend on the JVM. */
    @Override
    public int hashCode() {
        return Objects.hash(userId, eventId, time);
    }
}
