/*
 * Wraps one file on disk as a line source that opens lazily and can resume at a byte offset. The
 * first readLine opens a channel at beginOffset and builds an InputReader over it. Before that,
 * tell and setBeginOffset work on beginOffset alone; afterwards the reader's offset governs.
 * Identity, ordering and hashing use the absolute normalized path, while the file key, cached once
 * read, lets an owning SourceFileReader find the file again under a new path.
 */
package com.sensorsdata.analytics.extractor.reader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;

import javax.annotation.Nonnull;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceFile implements Comparable<SourceFile>{
    private boolean statusOk;
    private Path path;
    private String fileKey;
    private InputReader reader;
    private String fileName;
    private String fullName;
    private SourceFileReader sourceFileReader;
    private long beginOffset;

    public SourceFile(Path path){
        this(path, null);
    }

    public SourceFile(Path path, SourceFileReader sourceFileReader){
        this.path = path;
        this.sourceFileReader = sourceFileReader;
        statusOk = true;
        beginOffset = 0L;
    }

    /**
     * beginOffset is read only here, when the reader is created, so setBeginOffset after the first
     * read does not move reading.
     */
    public String readLine() throws IOException {
        if (reader == null) {
            SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.READ);
            channel.position(beginOffset);
            InputStream input = Channels.newInputStream(channel);

            if (SystemUtils.IS_OS_WINDOWS) {
                BOMInputStream inputWrapper = new BOMInputStream(input);
                // The check reads at beginOffset, so only a mark found there is skipped; adding
                // its length keeps the reader's offset equal to the position in the file.
                if (inputWrapper.hasBOM()) {
                    beginOffset += inputWrapper.getBOM().length();
                }
                input = inputWrapper;
            }
            reader = new InputReader(input, beginOffset);
            LOGGER.info("Pulling file: {}, key: {}, beginOffset: {}", getFullName(), getFileKey(), beginOffset);
        }
        // Lines that are empty or only whitespace are skipped, so callers never receive one from a
        // file.
        return reader.readLine(true);
    }

    public long tell() {
        if (reader == null) {
            return beginOffset;
        } else {
            return reader.getOffset();
        }
    }

    public void setFinished() {
        if (reader == null) {
            return;
        }
        reader.setFinished();
    }

    public boolean isFinished() {
        return reader != null && reader.isFinished();
    }

    /**
     * An unreadable size (-1) counts as end of file. Otherwise the reader must sit exactly at the
     * current size, e.g. offset 100 of a 100-byte file.
     */
    public boolean isEof() {
        if (reader == null) {
            return false;
        }
        long fileSize = getSize();
        return fileSize == -1L || reader.getOffset() == fileSize;
    }

    public void close() {
        if (reader != null) {
            reader.close();
        }
    }

    public String getFullName() {
        if (fullName == null) {
            fullName = path.toAbsolutePath().normalize().toString();
        }
        return fullName;
    }

    /**
     * On failure with an owner set, it asks the owner to look the file up again by key, which may
     * swap in a new path, and retries once. Only the failed retry clears statusOk; without an
     * owner it just returns -1.
     */
    public long getSize() {
        try {
            BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
            return attrs.size();
        } catch (IOException e) {
            LOGGER.warn("Get file size error {} , exception: {}", getFullName(), e);
            if (sourceFileReader != null) {
                sourceFileReader.tryUpdateSourceFilePath(this);
                try {
                    BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
                    return attrs.size();
                } catch (IOException ee) {
                    LOGGER.warn("Get file size error {} , exception: {}", getFullName(), ee);
                    statusOk = false;
                    return -1L;
                }
            } else {
                return -1L;
            }
        }
    }

    /**
     * A failed lookup returns "errorKey" without caching it, so the next call tries again;
     * SourceFileReader passes over entries with that key when searching.
     */
    public String getFileKey() {
        if (fileKey == null) {
            BasicFileAttributes attrs;
            try {
                attrs = Files.readAttributes(path, BasicFileAttributes.class);
            } catch (IOException e) {
                LOGGER.warn("Get file key error {}, exception: {}", getFullName(), e);
                statusOk = false;
                return "errorKey";
            }
            Object fileKeyObj = attrs.fileKey();
            if (fileKeyObj != null) {
                fileKey = fileKeyObj.toString();
            } else {
                fileKey = path.getFileName().toString();
            }
        }
        return fileKey;
    }

    /**
     * Rejects an offset beyond the current size and leaves beginOffset unchanged. An unreadable
     * size of -1 rejects every offset from 0 up, since 0 > -1.
     */
    public boolean setBeginOffset(long offset) {
        if (getSize() < offset) {
            LOGGER.warn("Set SourceFile begin offset, but file_size({}) < offset({})",
                    getSize(), offset);
            return false;
        }
        beginOffset = offset;
        return true;
    }

    @Override
    public String toString() {
        return "[File:" + path.toString() + "]";
    }

    public String getFileName() {
        if (fileName != null) {
            return fileName;
        } else {
            fileName = path.getFileName().toString();

            return fileName;
        }
    }

    @Override
    public int compareTo(@Nonnull SourceFile o) {
        return getFullName().compareTo(o.getFullName());
    }

    @Override
    public boolean equals(Object o){
        if (!(o instanceof SourceFile)) {
            return false;
        }

        return StringUtils.equals(((SourceFile) o).getFullName(), getFullName());
    }

    @Override
    public int hashCode() {
        return getFullName().hashCode();
    }

    /**
     * An unreadable size (-1) leaves the begin offset as it is.
     */
    public void seekToEnd() {
        long size = getSize();
        if (size >= 0) {
            setBeginOffset(size);
        }
    }

    public String getFileMd5() {
        try (InputStream is = Files.newInputStream(path, StandardOpenOption.READ)) {
            return DigestUtils.md5Hex(is);
        } catch (IOException e) {
            LOGGER.warn("Calculation file MD5 with Exception:", e);
        }
        return null;
    }

    public Path getFilePath() {
        return path;
    }

    /**
     * Clears the cached names so they are derived from the new path, but keeps the cached file key
     * and any open reader.
     */
    public void setFilePath(Path filePath) {
        this.path = filePath;
        this.fileName = null;
        this.fullName = null;
    }

    public boolean isStatusOk() {
        return statusOk;
    }

    /**
     * Valid only after readLine has created the reader; call it once per returned line to get that
     * line's start.
     */
    public long getLineBeginOffset(){
        return reader.getLineBeginOffset();
    }

    private final static Logger LOGGER = LoggerFactory.getLogger(SourceFile.class);
}
