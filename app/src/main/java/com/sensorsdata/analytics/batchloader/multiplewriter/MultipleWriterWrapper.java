package com.sensorsdata.analytics.batchloader.multiplewriter;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * Keeps one open writer per output folder under the task's work output path, so the files move to
 * the job output when the task commits. Files are named "<prefix>-<n>.parquet", n counting every
 * file this wrapper opens.
 */
public class MultipleWriterWrapper<T> {

    /** One open output file. */
    public interface Writer<T> extends Closeable {
        void write(T record) throws IOException;

        /** Bytes written to the file plus those still buffered for it. */
        long getDataSize();
    }

    /** Opens the writer of a new file at filePath. */
    public interface WriterCreator<T> {
        Writer<T> create(String filePath, TaskInputOutputContext<?, ?, ?, ?> context) throws IOException;
    }

    private final TaskInputOutputContext<?, ?, ?, ?> context;
    private final String prefix;
    private final WriterCreator<T> writerCreator;
    private final Path workOutputPath;
    private final Map<String, Writer<T>> writers = new HashMap<>();
    private int fileCount = 0;

    public MultipleWriterWrapper(TaskInputOutputContext<?, ?, ?, ?> context, String prefix, WriterCreator<T> writerCreator)
            throws IOException, InterruptedException {
        this.context = context;
        this.prefix = prefix;
        this.writerCreator = writerCreator;
        this.workOutputPath = FileOutputFormat.getWorkOutputPath(context);
    }

    /**
     * Writes the record to the folder's open file. Once that file holds maxSize bytes or more it is
     * closed first and the record starts a new one; a negative maxSize (-1) means no limit.
     */
    public void write(String folder, T record, long maxSize) throws IOException {
        Writer<T> writer = writers.get(folder);
        if (writer != null && maxSize >= 0 && writer.getDataSize() >= maxSize) {
            writers.remove(folder);
            writer.close();
            writer = null;
        }
        if (writer == null) {
            Path file = new Path(new Path(workOutputPath, folder), prefix + "-" + fileCount++ + ".parquet");
            writer = writerCreator.create(file.toString(), context);
            writers.put(folder, writer);
        }
        writer.write(record);
    }

    public void close() throws IOException {
        for (Writer<T> writer : writers.values()) {
            writer.close();
        }
        writers.clear();
    }
}
