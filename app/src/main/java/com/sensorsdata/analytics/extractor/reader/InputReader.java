/*
 * Reads lines from a byte stream that may still be growing, keeping an absolute byte offset so
 * each line can be tied to a position to resume from. read() refills a 4 KB buffer and counts
 * every byte it hands out. readRawLine collects bytes into a 2 MB line buffer until it meets a
 * newline, reaches the limit or the stream runs dry. Until setFinished is called, running dry
 * yields null; after it, whatever bytes remain are returned as a last line.
 */
package com.sensorsdata.analytics.extractor.reader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputReader {
    private static final int MAX_LINE_LENGTH = 1024 * 1024 * 2; // 2MB

    private InputStream inputStream;
    private byte[] buffer = new byte[4096];
    private int bufferPos;
    private int bufferLen;
    private long offset;
    private long lineBeginOffset;
    private boolean finished;
    private byte[] lineBuffer = new byte[MAX_LINE_LENGTH];
    private int lineLength = 0;

    public InputReader(InputStream inputStream, long offset) {
        this.inputStream = inputStream;
        this.offset = offset;
        this.lineBeginOffset = this.offset;
        this.finished = false;
    }

    public void setFinished() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    public long getOffset() {
        return offset;
    }

    /**
     * Nulls the stream after closing, so a second close does nothing; a close failure is only
     * logged.
     */
    public void close() {
        if (inputStream != null) {
            try {
                inputStream.close();
                inputStream = null;
            } catch (Exception e) {
                LOGGER.warn("Close stream with e: ", e);
            }
        }
    }

    /**
     * When the stream yields nothing, the buffer stays empty and -1 comes back without moving the
     * offset, so a later call asks the stream again and picks up appended data.
     */
    public byte read() throws IOException {
        if (bufferPos >= bufferLen) {
            bufferLen = inputStream.read(buffer);
            bufferPos = 0;
            if (bufferLen <= 0) {
                return -1;
            }
        }
        ++offset;
        return buffer[bufferPos++];
    }

    private String readRawLine() throws IOException {
        byte b = read();

        if (b == -1 && !finished) {
            return null;
        }

        while (b != '\n' && lineLength < MAX_LINE_LENGTH) {
            if (b == -1) {
                if (finished) {
                    // finished and no byte to read
                    break;
                } else {
                    // Returning here leaves lineLength untouched, so the bytes already copied stay
                    // in lineBuffer and the next call appends to them, completing the line once
                    // more data arrives.
                    return null;
                }
            }
            if (b == '\r') {
                // Carriage returns are dropped from the line.
                b = read();
                continue;
            }
            lineBuffer[lineLength++] = b;
            b = read();
        }
        // A piece cut at the line limit gives its next byte back, so the next piece starts there.
        if (b != '\n' && b != -1) {
            --bufferPos;
            --offset;
        }
        // Once finished, a last line without a trailing newline is still returned. Null is
        // returned only when nothing is left; an empty line is returned as "".
        if (finished && lineLength == 0 && b == -1) {
            // no more line
            return null;
        }
        String line = new String(lineBuffer, 0, lineLength, StandardCharsets.UTF_8);
        lineLength = 0;
        return line;
    }

    private String readNonBlankLine() throws IOException {
        String line = readRawLine();
        // skip empty lines
        while (line != null && line.trim().length() == 0) {
            line = readRawLine();
        }
        return line;
    }

    public String readLine(boolean skipEmptyLine) throws IOException {
        if (skipEmptyLine) {
            return readNonBlankLine();
        } else {
            return readRawLine();
        }
    }

    /**
     * Returns the offset saved by the previous call (or by the constructor) and saves the current
     * one, so calling it once after each line gives where that line began. Reading "a\n\nb\n" from
     * 0 with blank lines skipped yields 0 for "a" and 2 for "b", because the skipped blank line
     * counts toward b's begin offset.
     */
    public long getLineBeginOffset() {
        long ret = lineBeginOffset;
        lineBeginOffset = offset;
        return ret;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(InputReader.class);
}
