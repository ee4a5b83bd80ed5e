/*
 * Tails the files of one directory that match a glob, reading them one after another in sorted
 * path order and emitting each line with its file key, begin offset and file name. The directory
 * is listed again at each file decision. The current file is located in the listing by file key,
 * so a renamed file keeps being read, while startFileName remembers the file by name so reading
 * can resume when the key is lost. readLine returns null whenever no line is ready, and it moves
 * to the next file only after marking the current one finished and then reaching its end.
 */
package com.sensorsdata.analytics.extractor.reader;

import com.sensorsdata.analytics.extractor.common.Configurable;
import com.sensorsdata.analytics.extractor.common.Configuration;
import com.sensorsdata.analytics.extractor.common.Recoverable;
import com.sensorsdata.analytics.extractor.progress.Progress;
import com.sensorsdata.analytics.extractor.progress.SourceProgress;
import com.sensorsdata.platform.common.utils.StrBuilderPool;
import com.sensorsdata.platform.common.utils.Timer;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Thread unsafe.
public class SourceFileReader implements Configurable, Recoverable, Reader {
    @Override
    public boolean configure(Configuration configuration) throws Exception {
        sourcePath = Paths.get(configuration.getReaderSourcePath());
        if (!Files.isDirectory(sourcePath)) {
            LOGGER.error("Path: {} isn't a directory, please check.", configuration.getReaderSourcePath());
            return false;
        }

        fileMatchPattern = configuration.getReaderFileMatchPattern();
        startFileName = configuration.getReaderStartFileName();

        reverseFileList = configuration.getReaderReverseFileList();
        realTimeFileName = configuration.getReaderRealTimeFileName();
        enableSourceFileUpdatePath = configuration.getReaderEnableSourceFileUpdatePath();

        // 监听实时文件
        if (null != realTimeFileName) {
            //包括实时进度文件输入文件
            fileMatchPattern = "{" + StringUtils.replace(fileMatchPattern, ",", "\\,") + "," + StringUtils.replace(realTimeFileName, ",", "\\,") + "}";
            // The braces join both patterns, with commas escaped because they separate
            // alternatives inside glob braces: *.log and a.log give {*.log,a.log}.
            LOGGER.info("New match pattern: {}", fileMatchPattern);
        }

        if (!updateFileList()) {
            LOGGER.error("SourceFileReader set progress failed, because update file list failed.");
            return false;
        }

        return true;
    }

    @Override
    public boolean recover(Progress progress) throws Exception {

        // An empty listing succeeds without choosing a file; readLine picks one later.
        if(fileList.isEmpty()){
            LOGGER.info("Empty file list {}", sourcePath);
            return true;
        }

        SourceProgress sourceProgress = progress.getSyncedSourceProgress();
        LOGGER.info("SourceFileReader recover progress:\n{}", sourceProgress);

        String fileKey = sourceProgress.getFileKey();
        if (fileKey != null) {
            // The key is the file system's file key, or the file name when there is none
            int index = getIndexByFileKey(fileKey);
            // A key match resumes at the saved offset and returns at once, bypassing the
            // name-based search below.
            if (index != -1) {
                readingFile = fileList.get(index);
                // As in updateReadingFile, the name locates the file again if it leaves the list.
                this.startFileName = readingFile.getFileName();
                readingFile.setBeginOffset(sourceProgress.getOffset());
                return true;
            }
            LOGGER.error("Can't find file by file key: {}", fileKey);
        }

        // Without a matching key, a saved name narrows the search; with neither, startFileName
        // keeps its configured value and updateReadingFile chooses from it.
        String startFileName = sourceProgress.getLogFileName();
        if (startFileName != null) {
            // 如果历史同步的有文件名，则优先处理
            this.startFileName = startFileName;
        }

        updateReadingFile();

        return true;
    }

    public boolean updateReadingFile() {
        if (advanceReadingFile()) {
            LOGGER.info("Update reading file: {}", readingFile.getFullName());
            // Update start file name
            this.startFileName = this.readingFile.getFileName();
            return true;
        }
        return false;
    }

    /**
     * Returns true when readingFile was set or changed: chosen by name when none is open or its
     * key is no longer listed, or moved to the next entry. Returns false when listing fails, is
     * empty, or the current file is already last.
     */
    private boolean advanceReadingFile() {
        if (!updateFileList()) {
            return false;
        }
        if (fileList.isEmpty()) {
            return false;
        }
        // Example with startFileName b.log and files a.log, c.log: a.log is picked as the last
        // name not above b.log and sought to its end since a.log < b.log, so none of it is read
        // and the next advance reaches c.log; an exact b.log would be read from its start.
        if (readingFile == null) {
            readingFile = findFileByFileName(startFileName);
            // if startFileName is null, reading starts at the beginning of the first file.
            if (startFileName != null && readingFile.getFileName().compareTo(startFileName) < 0) {
                // 加载全量，readingFile 按照 readFileName 小于 startFileName
                // 设置 beginOffset 为文件尾部
                readingFile.seekToEnd();
            }
            return true;
        }
        int index = getIndexByFileKey(readingFile.getFileKey());
        if (index == -1) {
            readingFile.close();
            readingFile = findFileByFileName(startFileName);
            // if startFileName is null, reading starts at the beginning of the first file.
            if (startFileName != null && readingFile.getFileName().compareTo(startFileName) < 0) {
                // 加载全量，readingFile 按照 readFileName 小于 startFileName
                // 设置 beginOffset 为文件尾部
                readingFile.seekToEnd();
            }
            return true;
        }
        // Reading file is already the last one in the list.
        if (index == fileList.size() - 1) {
            return false;
        }

        // index < fileList.size() - 1
        readingFile.close();
        readingFile = fileList.get(index + 1);
        return true;
    }

    /**
     * Scans from the end for the last entry whose name sorts at or below fileName, and falls back
     * to the first entry when all are greater; callers have already checked that the list is
     * non-empty.
     */
    protected SourceFile findFileByFileName(String fileName) {
        if (fileName == null) {
            // 全量
            return fileList.get(0);
        }
        for (int i = fileList.size() - 1; i >= 0; --i) {
            if (fileList.get(i).getFileName().compareTo(fileName) <= 0) {
                return fileList.get(i);
            }
        }
        return fileList.get(0);
    }

    // Find index of file from current file_key list, by given file key
    // If not find, it returns -1
    protected int getIndexByFileKey(String fileKey) {
        for (int i = 0; i < fileList.size(); i++) {
            String currentKey = fileList.get(i).getFileKey();
            // Passing over failed lookups keeps the "errorKey" placeholder from ever matching.
            if (currentKey.equals("errorKey")) {
                continue;
            }
            if (currentKey.equals(fileKey)) {
                return i;
            }
        }

        // On a miss, every listed file is logged with its name, key and size, which reads each
        // file's attributes again.
        StrBuilderPool.StrBuilderNode builderNode = StrBuilderPool.getInstance();
        builderNode.append("path: ").append(sourcePath.toString());
        builderNode.append(", pattern: ").append(fileMatchPattern);
        builderNode.append(", list:");

        for (SourceFile file : fileList) {
            builderNode.append(" [name: %s, key: %s, size: %d]",
                    file.getFileName(), file.getFileKey(), file.getSize());
        }
        LOGGER.info("Can't find file by key: '{}' in file list! source file list: {}", fileKey, builderNode.build());

        return -1;
    }

    /**
     * Tells readLine whether it may mark the current file finished. It answers true before any
     * file is open, when the current key is missing (after a five-second pause), or when a later
     * file exists. It answers false when listing fails or is empty, or when the current file is
     * last. It also repoints readingFile when its key now sits under another path.
     */
    private boolean checkReadingFileAndHasNext() {
        if (!updateFileList()) {
            return false;
        }
        if (fileList.isEmpty()) {
            return false;
        }
        //初始化未读
        if (readingFile == null) {
            return true;
        }
        int index = getIndexByFileKey(readingFile.getFileKey());
        if (index < 0) {
            LOGGER.warn("Can't find reading file {} by file key '{}' in list", readingFile.getFilePath(), readingFile.getFileKey());
            Timer.sleepSec(5);
            return true;
        }
        SourceFile sourceFile = fileList.get(index);
        if (!sourceFile.getFilePath().equals(readingFile.getFilePath())) {
            LOGGER.info("File '{}'(tell: {}) may be renamed to '{}'(size: {}). key: {}",
                    readingFile.getFileName(), readingFile.tell(), sourceFile.getFullName(), sourceFile.getSize(), readingFile.getFileKey());
            readingFile.setFilePath(sourceFile.getFilePath());
        }
        // check readingFile, readingFile在fileList最后一个位置，则返回false，否则true
        if (index == fileList.size() - 1) {
            return false;
        }
        SourceFile next = fileList.get(index + 1);
        LOGGER.info("Next file in list: '{}', key: {}", next.getFileName(), next.getFileKey());
        return true;
    }

    /**
     * Called by a SourceFile whose size could not be read: relists the directory and, if the
     * file's cached key now sits under another path, points the file there so its retry can
     * succeed.
     */
    void tryUpdateSourceFilePath(SourceFile sourceFile) {
        if (sourceFile == null) {
            return;
        }
        if (!updateFileList()) {
            return;
        }
        if (fileList.isEmpty()) {
            return;
        }
        int index = getIndexByFileKey(sourceFile.getFileKey());
        if (index < 0) {
            return;
        }
        SourceFile newSourceFile = fileList.get(index);
        if (!newSourceFile.getFilePath().equals(sourceFile.getFilePath())) {
            LOGGER.info("File '{}'(tell: {}) may be renamed to '{}'(size: {}). key: {}",
                    sourceFile.getFileName(), sourceFile.tell(), newSourceFile.getFullName(), newSourceFile.getSize(), sourceFile.getFileKey());
            sourceFile.setFilePath(newSourceFile.getFilePath());
        }
    }

    @Override
    public ReaderLogEntry readLine() {
        // Without a current file it tries to pick one and, failing that, waits a second before
        // returning null to the polling caller.
        if (readingFile == null) {
            if (!updateReadingFile()) {
                Timer.sleepSec(1);
                return null;
            }
        }

        String line = null;
        try {
            line = readingFile.readLine();
        } catch (IOException e) {
            LOGGER.error("read line with exception: ", e);
        }

        ReaderLogEntry entry = null;
        if (line == null) {
            // read reach EOF
            if (readingFile.isStatusOk() == false) {
                LOGGER.info("Try close problem file: {}, key: {}", readingFile.getFilePath(), readingFile.getFileKey());
                try {
                    readingFile.close();
                } catch (Exception e) {
                    LOGGER.warn("Close SourceFile {} with exception: {}", readingFile.getFullName(), e);
                }
                startFileName = readingFile.getFileName();
                readingFile = null;
                return null;
            }
            if (readingFile.isFinished() && readingFile.isEof()) {
                // 仅当前文件读取完成后才能切换下一个文件
                if (updateReadingFile()) {
                    return null;
                }
            }
            // Marking finished first lets InputReader hand out a trailing line that lacks a
            // newline; the switch itself happens on a later call, once that file is finished and
            // at end of file.
            if (checkReadingFileAndHasNext()) {
                LOGGER.info("Has next file, readingFile: {}", readingFile.getFullName());
                readingFile.setFinished();
            }
        } else {
            entry = new ReaderLogEntry();
            entry.setData(line);
            entry.getSourceProgress().setFileKey(readingFile.getFileKey());
            // Taken right after the line is read, so the offset belongs to this line and recover
            // can resume here.
            entry.getSourceProgress().setOffset(readingFile.getLineBeginOffset());
            entry.getSourceProgress().setLogFileName(readingFile.getFileName());
        }

        return entry;
    }

    protected List<SourceFile> generateFileList() {
        List<SourceFile> ret = new ArrayList<>();
        DirectoryStream<Path> stream = null;
        SourceFile realTimeNameFile = null;
        try {
            stream = Files.newDirectoryStream(sourcePath, fileMatchPattern);
            for (Path entry : stream) {
                // Ignore all directories
                if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                SourceFile logFile;
                if (this.enableSourceFileUpdatePath) {
                    logFile = new SourceFile(entry, this);
                } else {
                    logFile = new SourceFile(entry, null);
                }
                if (realTimeFileName != null && realTimeFileName.equals(logFile.getFileName())) {
                    realTimeNameFile = logFile;
                } else {
                    ret.add(logFile);
                }
            }
        } catch (IOException e) {
            LOGGER.error("Update file list failed: {}, with exception {}",
                    sourcePath.toString(), e);
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    LOGGER.error("Close directory stream failed. e:", e);
                }
            }
        }

        // Sorting uses SourceFile's full-path order; the reversal happens before the real-time
        // file is appended, so that file stays last.
        Collections.sort(ret);
        if (reverseFileList) {
            Collections.reverse(ret);
        }
        if (realTimeNameFile != null) {
            ret.add(realTimeNameFile);
        }
        return ret;
    }

    /**
     * Replaces the listing wholesale, so its SourceFile objects are new on each call and are
     * matched to readingFile by key, not by identity.
     */
    private boolean updateFileList() {
        fileList = generateFileList();
        return fileList != null;
    }

    @Override
    public void close() {
        if (readingFile != null) {
            readingFile.close();
            readingFile = null;
        }
        LOGGER.info("SourceFileReader closed.");

    }

    public SourceFile getReadingFile() {
        return readingFile;
    }

    String fileMatchPattern;
    protected Path sourcePath;
    protected SourceFile readingFile;
    /**
     * Name of the file to resume from, refreshed whenever the reading file changes, so a file
     * whose key is lost can be found again by name.
     */
    private String startFileName;
    protected List<SourceFile> fileList;
    private boolean reverseFileList = false;
    private String realTimeFileName = null;
    private boolean enableSourceFileUpdatePath = false;

    public SourceFileReader() {
        this.fileList = new ArrayList<>();
    }


    private final static Logger LOGGER = LoggerFactory.getLogger(SourceFileReader.class);
}
