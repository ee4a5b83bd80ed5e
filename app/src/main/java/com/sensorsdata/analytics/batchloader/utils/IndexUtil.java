package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupIndex;
import com.sensorsdata.platform.common.Constants;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;

public class IndexUtil {

    private IndexUtil() {
    }

    /**
     * Writes each data file's index as JSON (snake_case RowGroupIndex fields) to
     * "_<file name>.index" beside the file, e.g. "_x_sg3-7.parquet.index". The leading "_" hides
     * the index from Parquet, Hive and MapReduce readers of the folder, as it hides _SUCCESS.
     */
    public static void createIndexFiles(Map<String, RowGroupIndex> rowGroupIndexMap, TaskInputOutputContext<?, ?, ?, ?> context)
            throws IOException {
        for (Map.Entry<String, RowGroupIndex> entry : rowGroupIndexMap.entrySet()) {
            Path file = new Path(entry.getKey());
            Path indexFile = new Path(file.getParent(), "_" + file.getName() + ".index");
            try (FSDataOutputStream out = indexFile.getFileSystem(context.getConfiguration()).create(indexFile, false)) {
                out.write(Constants.DEFAULT_OBJECT_MAPPER.writeValueAsBytes(entry.getValue()));
            }
        }
    }
}
