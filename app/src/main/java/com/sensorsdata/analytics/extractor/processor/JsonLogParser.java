/*
 * Turns one line read from a source into LogEntry records: a line starting with '[' is parsed as a
 * JSON array with one entry per element, and any other line as a single JSON object. Each entry
 * gets its own copy of the reader's progress, with a running count taken from the inherited
 * logCount, and the current time as its nginx log time. A parse error or a non-object element
 * sends the whole line to BadRecordProcessor and yields an empty list.
 */
package com.sensorsdata.analytics.extractor.processor;

import com.sensorsdata.analytics.extractor.common.LogEntry;
import com.sensorsdata.analytics.extractor.progress.SourceProgress;
import com.sensorsdata.analytics.extractor.reader.ReaderLogEntry;
import com.sensorsdata.analytics.extractor.service.BadRecordProcessor;
import com.sensorsdata.platform.common.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.databind.JsonNode;
import shaded.com.fasterxml.jackson.databind.node.ArrayNode;
import shaded.com.fasterxml.jackson.databind.node.ObjectNode;

public class JsonLogParser extends LogParser {
    @Override
    public List<LogEntry> parseToEntries(ReaderLogEntry origin) {
        // Counts one raw read per call, even for blank lines; arrays add size-1 more later, so a
        // 3-element array counts 3 in all and an empty array counts 0.
        status.increaseRawReadCount(1);

        SourceProgress readerProgress = origin.getSourceProgress();
        String data = StringUtils.trimToNull(origin.getData());
        // Blank or whitespace-only lines yield nothing and are not reported as bad.
        if (data == null) {
            return Collections.emptyList();
        }

        List<LogEntry> list;
        boolean isArray = data.charAt(0) == '[';
        if (isArray) {
            try {
                ArrayNode arrayNode = (ArrayNode) Constants.DEFAULT_OBJECT_MAPPER.readTree(data);
                // All elements of one line share the line's starting count as their source count.
                // For example, with logCount at 10 and 3 elements, the counts are 10, 11 and 12,
                // every source count is 10, and logCount ends at 13.
                long sourceCount = logCount;
                list = new ArrayList<>(arrayNode.size());
                for (JsonNode jsonNode : arrayNode) {
                    LogEntry entry = new LogEntry((ObjectNode) jsonNode);

                    SourceProgress progress = new SourceProgress(readerProgress);
                    progress.setSourceCount(sourceCount);
                    progress.setCount(logCount++);
                    entry.setSourceProgress(progress);
                    entry.setNginxLogTime(System.currentTimeMillis());
                    list.add(entry);
                }
                status.increaseRawReadCount(list.size() - 1);
            } catch (Exception e) {
                BadRecordProcessor.dealWithBadRecord(data);
                LOG.warn("Parse log error: e: {}, log: {}", e, origin);
                return Collections.emptyList();
            }

        } else {
            try {
                JsonNode jsonNode = Constants.DEFAULT_OBJECT_MAPPER.readTree(data);
                LogEntry entry = new LogEntry((ObjectNode) jsonNode);

                SourceProgress progress = new SourceProgress(readerProgress);
                // For a single object, the source count and the count are both the logCount value
                // taken before the increment.
                progress.setSourceCount(logCount);
                progress.setCount(logCount++);
                entry.setSourceProgress(progress);
                entry.setNginxLogTime(System.currentTimeMillis());
                list = Collections.singletonList(entry);
            } catch (Exception e) {
                BadRecordProcessor.dealWithBadRecord(data);
                LOG.warn("Parse log error: e: {}, log: {}", e, origin);
                return Collections.emptyList();
            }
        }

        return list;
    }

    private static final Logger LOG = LoggerFactory.getLogger(JsonLogParser.class);
}
