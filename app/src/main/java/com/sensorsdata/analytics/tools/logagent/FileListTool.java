/*
 * Command-line tool that loads a LogAgent context file, restores a source-file reader to the saved
 * progress, and sorts the matching files into already read, being read, and not yet read. Each
 * file is logged with its path, size and key. For each group whose format option was given, the
 * format with {} replaced by the file path is printed to the screen after all files are sorted.
 * Each setup step exits with its own status code: 9 for bad arguments, 8 for an unreadable
 * context, 6 for no progress, 5 for reader setup, 4 for recovery and 3 for listing.
 */
package com.sensorsdata.analytics.tools.logagent;

import com.sensorsdata.analytics.extractor.common.Configuration;
import com.sensorsdata.analytics.extractor.progress.LogAgentContext;
import com.sensorsdata.analytics.extractor.progress.Progress;
import com.sensorsdata.analytics.extractor.reader.SourceFile;
import com.sensorsdata.platform.common.Constants;
import com.sensorsdata.platform.common.utils.CliUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.apache.commons.cli.CommandLine;
import shaded.org.apache.commons.cli.CommandLineParser;
import shaded.org.apache.commons.cli.DefaultParser;
import shaded.org.apache.commons.cli.HelpFormatter;
import shaded.org.apache.commons.cli.Option;
import shaded.org.apache.commons.cli.Options;

/**
 * 根据logagent上下文文件中的进度列出旧文件、读取中的文件和新文件的工具
 */
public class FileListTool {
    private static final Logger logger = LoggerFactory.getLogger(FileListTool.class);

    /**
     * Holds only the context file path until main replaces it with the object read from that file.
     */
    private static LogAgentContext context = new LogAgentContext();

    // 对每个旧文件的输出格式（指定后会格式化并后续输出）
    private static String oldFileFormat = null;

    // 对每个未读的新文件的输出格式（指定后会格式化并后续输出）
    private static String newFileFormat = null;

    // 对正在读取的文件的输出格式（指定后会格式化并后续输出）
    private static String readingFileFormat = null;

    /**
     * Returns false after printing usage on a parse error, a missing context_file, or -h; the help
     * request goes through the exception path, so it gets the same usage output with the exception
     * text as footer.
     */
    private static boolean parseArguments(String args[]) {
        CommandLineParser parser = new DefaultParser();

        Options options = new Options();
        options.addOption(Option.builder()
                .longOpt("context_file")
                .desc("LogAgent context file path, e.g. logagent.pid.context").hasArg().required().build());

        options.addOption(Option.builder()
                .longOpt("old_file_format")
                .hasArg()
                .desc("对每个旧文件的输出格式，指定后会格式化并输出，文件名以 {} 代替")
                .build());

        options.addOption(Option.builder()
                .longOpt("new_file_format")
                .hasArg()
                .desc("对每个未读过的新文件的输出格式，指定后会格式化并输出，文件名以 {} 代替")
                .build());

        options.addOption(Option.builder()
                .longOpt("reading_file_format")
                .hasArg()
                .desc("对正在读取的文件的输出格式，指定后会格式化并输出，文件名以 {} 代替")
                .build());

        options.addOption(Option.builder("h")
                .longOpt("help")
                .desc("help").build());

        try {
            CommandLine line = parser.parse(options, args);

            if (line.hasOption("h")) {
                throw new Exception("显示帮助信息");
            }
            // Format options that are not given come back null, which turns off printing for that
            // group of files.
            FileListTool.context.setContextFile(line.getOptionValue("context_file"));
            FileListTool.oldFileFormat = line.getOptionValue("old_file_format");
            FileListTool.newFileFormat = line.getOptionValue("new_file_format");
            FileListTool.readingFileFormat = line.getOptionValue("reading_file_format");
        } catch (Exception e) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("[file-checker]", "\n", options,
                    "\n" + e.toString(), true);
            return false;
        }

        return true;
    }

    public static void main(String[] args) {
        if (!parseArguments(args)) {
            // Every failing stage below also exits through System.exit, each with a smaller code
            // than this one.
            System.exit(9);
        }

        try {
            // The context object built from the arguments is replaced here; only its file path was
            // used, to locate the file being parsed.
            FileListTool.context =
                    Constants.DEFAULT_OBJECT_MAPPER.readValue(new File(FileListTool.context.getContextFile()),
                    LogAgentContext.class);
        } catch (IOException e) {
            logger.warn("解析上下文文件失败", e);
            System.exit(8);
        }

        if (FileListTool.context.getSourceProgress() == null) {
            logger.warn("上下文文件中不包含进度");
            System.exit(6);
        }

        // The reader builds its file list from the source path, match pattern, ordering and
        // real-time file name recorded in the context.
        Configuration conf = new Configuration();
        conf.setReaderSourcePath(FileListTool.context.getSourcePath());
        conf.setReaderFileMatchPattern(FileListTool.context.getFileMatchPattern());
        conf.setReaderReverseFileList(FileListTool.context.getReverseFileList());
        conf.setReaderRealTimeFileName(FileListTool.context.getRealTimeFileName());
        conf.setReaderEnableSourceFileUpdatePath(true);
        LogAgentSourceFileReader reader = new LogAgentSourceFileReader();

        try {
            reader.configure(conf);
        } catch (Exception e) {
            logger.warn("初始化读取模块失败", e);
            System.exit(5);
        }

        Progress progress = new Progress();
        // Sent and synced progress are both set to the saved progress, so recover starts from that
        // one position.
        progress.setSendedSourceProgress(        // 上次发送的进度
                FileListTool.context.getSourceProgress());
        progress.setSyncedSourceProgress(          // 上次同步的进度
                FileListTool.context.getSourceProgress());

        if (!reader.recover(progress)) {
            logger.warn("根据上下文文件中的进度恢复进度失败");
            System.exit(4);
        }

        // 获取文件列表和读取中的文件的索引
        Pair<List<SourceFile>, Integer> pair = null;
        try {
            pair = reader.getFileListAndReadingFileIndex();
        } catch (Exception e) {
            logger.warn("获取文件列表失败", e);
            System.exit(3);
        }
        List<SourceFile> files = pair.getLeft();
        List<String> outputs = new ArrayList<>();

        // idx splits the list: entries before it are behind the saved progress, the entry at idx
        // is being read, and the rest are newer; with 5 files and idx 2, files 0 and 1 are old, 2
        // is reading, and 3 and 4 are new.
        int idx = pair.getRight();
        for (int i = 0; i < idx && i < files.size(); i++) {
            SourceFile file = files.get(i);
            logger.info("进度之前的文件, path: {}, size: {}, key: {}", file.getFilePath(), file.getSize(), file.getFileKey());
            if (FileListTool.oldFileFormat != null) {
                // String.replace swaps every literal {}, so a format like "mv {} /bak/{}" puts the
                // path in twice.
                outputs.add(FileListTool.oldFileFormat.replace("{}", file.getFilePath().toString()));
            }
        }
        SourceFile readingFile = files.get(idx);
        // The saved progress offset is logged as tell, the position reached within this file.
        logger.info("读取中的文件, path: {}, size: {}, key: {}, tell: {}", readingFile.getFilePath().toString(),
                readingFile.getSize(), readingFile.getFileKey(), FileListTool.context.getSourceProgress()
                        .getOffset());
        if (FileListTool.readingFileFormat != null) {
            outputs.add(FileListTool.readingFileFormat.replace("{}", readingFile.getFilePath().toString()));
        }

        for (int i = idx + 1; i < files.size(); i++) {
            SourceFile file = files.get(i);
            logger.info("进度之后的文件, path: {}, size: {}, key: {}", file.getFilePath(), file.getSize(),
                    file.getFileKey());
            if (FileListTool.newFileFormat != null) {
                outputs.add(FileListTool.newFileFormat.replace("{}", file.getFilePath().toString()));
            }
        }

        // 输出到屏幕
        for (String s : outputs) {
            // Formatted lines are printed only after all files are logged, in the order old,
            // reading, new.
            CliUtils.printToScreen(s);
        }
    }
}
