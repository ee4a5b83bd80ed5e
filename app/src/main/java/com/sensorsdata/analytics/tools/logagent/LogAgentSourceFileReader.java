package com.sensorsdata.analytics.tools.logagent;

import com.sensorsdata.analytics.extractor.progress.Progress;
import com.sensorsdata.analytics.extractor.progress.SourceProgress;
import com.sensorsdata.analytics.extractor.reader.SourceFile;
import com.sensorsdata.analytics.extractor.reader.SourceFileReader;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent's file reader: recovers without checked exceptions and reports how far reading lags
 * behind the files.
 */
public class LogAgentSourceFileReader extends SourceFileReader {
    private static final Logger logger = LoggerFactory.getLogger(LogAgentSourceFileReader.class);

    /**
     * False when recovery throws, e.g. when there is no progress to recover from. A progress that
     * names its file without a key (a manual start: --filename, --offset) starts at its offset in
     * that file.
     */
    @Override
    public boolean recover(Progress progress) {
        try {
            boolean recovered = super.recover(progress);
            SourceProgress synced = progress.getSyncedSourceProgress();
            if (recovered && synced.getFileKey() == null && readingFile != null
                    && readingFile.getFileName().equals(synced.getLogFileName())) {
                readingFile.setBeginOffset(synced.getOffset());
            }
            return recovered;
        } catch (Exception e) {
            logger.error("Recover reader failed. [progress={}]", progress.getSyncedSourceProgress(), e);
            return false;
        }
    }

    /**
     * (files not yet fully read, bytes not yet read): the rest of the reading file plus every file
     * after it. Without a reading file, every listed file counts in full.
     */
    public Pair<Integer, Long> calculateLatencyData() {
        List<SourceFile> files = generateFileList();
        if (files == null) {
            return Pair.of(0, 0L);
        }
        int index = -1;
        if (readingFile != null) {
            for (int i = 0; i < files.size() && index < 0; i++) {
                if (files.get(i).getFileKey().equals(readingFile.getFileKey())) {
                    index = i;
                }
            }
        }
        int count = 0;
        long bytes = 0;
        if (index >= 0) {
            long rest = Math.max(0, readingFile.getSize() - readingFile.tell());
            count = rest > 0 ? 1 : 0;
            bytes = rest;
        }
        for (int i = index + 1; i < files.size(); i++) {
            count++;
            bytes += Math.max(0, files.get(i).getSize());
        }
        return Pair.of(count, bytes);
    }

    /**
     * The current file list and the index of the reading file in it; throws when no file is being
     * read.
     */
    public Pair<List<SourceFile>, Integer> getFileListAndReadingFileIndex() {
        if (readingFile == null) {
            throw new IllegalStateException("No file is being read in " + sourcePath);
        }
        int index = getIndexByFileKey(readingFile.getFileKey());
        if (index < 0) {
            throw new IllegalStateException("Reading file " + readingFile.getFullName() + " is not in the file list");
        }
        return Pair.of(fileList, index);
    }
}
