/*
 * Checks a record's event name and property names against name patterns. For a bad record it
 * stores the reason on the entry, counts it and collects it. configure must run before doFilter,
 * because it compiles both preset patterns. recover must also run first, because it supplies the
 * status counter. findInvalidName stops at the first broken rule and returns its reason, or null
 * when all names pass.
 */
package com.sensorsdata.analytics.extractor.filter;

import com.sensorsdata.analytics.extractor.common.Configurable;
import com.sensorsdata.analytics.extractor.common.Configuration;
import com.sensorsdata.analytics.extractor.common.InvalidLogCollector;
import com.sensorsdata.analytics.extractor.common.LogEntry;
import com.sensorsdata.analytics.extractor.common.Recoverable;
import com.sensorsdata.analytics.extractor.progress.Progress;
import com.sensorsdata.analytics.extractor.progress.Status;
import com.sensorsdata.platform.common.Constants;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters records that break the name rules: the event name of a track record, the plain property
 * names, and the preset ('$') property names allowed by the configuration. A filtered record is
 * counted and handed to {@link InvalidLogCollector}.
 */
public class InvalidLogFilter implements Configurable, Recoverable {
    private static final Logger logger = LoggerFactory.getLogger(InvalidLogFilter.class);

    private Pattern presetEventPropertiesPattern;
    private Pattern presetProfilePropertiesPattern;
    private Status status;

    /**
     * Also applies the configuration's invalid record collector settings.
     */
    @Override
    public boolean configure(Configuration configuration) {
        presetEventPropertiesPattern = Pattern.compile(configuration.getFilterPresetEventPropertiesPattern());
        presetProfilePropertiesPattern = Pattern.compile(configuration.getFilterPresetProfilePropertiesPattern());
        // Only an explicit TRUE disables the collector; a null setting enables it.
        InvalidLogCollector.setDisableCollector(Boolean.TRUE.equals(configuration.getDisableInvalidRecordCollector()));
        // A null index leaves the collector's backup count as it was.
        if (configuration.getInvalidRecordMaxBackupIndex() != null) {
            InvalidLogCollector.setMaxBackupIndex(configuration.getInvalidRecordMaxBackupIndex());
        }
        return true;
    }

    @Override
    public boolean recover(Progress progress) {
        status = progress.getStatus();
        return true;
    }

    /**
     * Needs an initialized entry. True when the record is invalid; it has then been collected.
     */
    public boolean doFilter(LogEntry entry) {
        String reason = findInvalidName(entry);
        if (reason == null) {
            return false;
        }
        // Set before collecting, so the collected record carries its reason.
        entry.setDebugLog(reason);
        logger.warn("Invalid record. [reason={}, record={}]", reason, entry);
        status.increaseCounterInvalidLogEntry();
        InvalidLogCollector.collect(entry);
        return true;
    }

    private String findInvalidName(LogEntry entry) {
        // Only event records have their event name checked. It is checked before the properties,
        // so a record with both kinds of fault reports only the event name.
        if (entry.isEventRecord() && !Constants.CHECK_EVENT_NAME_PATTERN.matcher(entry.getEvent()).matches()) {
            return "Invalid event name: " + entry.getEvent();
        }
        // Profile records use the profile pattern; every other record type, item records included,
        // uses the event pattern.
        Pattern presetPattern = entry.isProfileRecord() ? presetProfilePropertiesPattern : presetEventPropertiesPattern;
        Iterator<String> names = entry.getProperties().fieldNames();
        while (names.hasNext()) {
            String name = names.next();
            // For example, "$city" on an event record is tested with the preset event pattern,
            // while "city" is tested with the common property pattern.
            Pattern pattern = name.startsWith("$") ? presetPattern : Constants.CHECK_PROPERTY_NAME_PATTERN;
            // matches() needs the whole name to fit the pattern. The loop stops at the first bad
            // name, so later bad names go unreported.
            if (!pattern.matcher(name).matches()) {
                return "Invalid property name: " + name;
            }
        }
        return null;
    }
}
