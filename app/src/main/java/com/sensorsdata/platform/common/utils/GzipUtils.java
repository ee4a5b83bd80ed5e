package com.sensorsdata.platform.common.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.apache.http.util.ByteArrayBuffer;

/**
 * Static helpers for gzip byte arrays and tar.gz extraction. The byte-array methods without a
 * buffer argument log failures and return null instead of throwing.
 */
public class GzipUtils {
    private GzipUtils() {
    }

    /**
     * Returns null for null input or on an IOException. The gzip stream must be closed before
     * toByteArray: close writes the final deflate block and the CRC/size trailer, and without them
     * the output is truncated.
     */
    public static byte[] compressGzip(byte[] data) {
        if (data == null)
            return null;

        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(stream);
            gzipOutputStream.write(data);
            gzipOutputStream.close();

            return stream.toByteArray();
        } catch (IOException e) {
            logger.warn("GZIP compress with exception", e);
        }
        return null;
    }

    /**
     * compress data to a exist buff
     */
    public static byte[] compressGzip(byte[] data, ByteArrayOutputStream stream) {
        // The result is the whole content of stream, so any bytes already in it come before the
        // gzip data. Closing the gzip stream also closes stream, which has no effect on a
        // ByteArrayOutputStream, so the caller can keep using it.
        if (data == null)
            return null;

        try {
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(stream);
            gzipOutputStream.write(data);
            gzipOutputStream.close();
            return stream.toByteArray();
        } catch (IOException e) {
            logger.warn("GZIP compress with exception", e);
        }
        return null;
    }

    /**
     * Any failure, including non-gzip or truncated input, is logged and yields null.
     * GZIPInputStream decodes concatenated members back to back.
     */
    public static byte[] decompressGzip(byte[] data) {
        if(data == null)
            return null;

        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return IOUtils.toByteArray(gzip);
        } catch (Exception e) {
            logger.warn("GZIP decompress with exception", e);
        }
        return null;
    }

    /**
     * Decodes into the caller's reusable output buffer and uses unzipBuffer for compressed input.
     * Both are overwritten on every call. Errors are thrown instead of returned as null, and null
     * data throws NullPointerException.
     */
    public static byte[] decompressGzip(
        byte[] data, byte[] unzipBuffer, ByteArrayBuffer buffer)
        throws IOException {

        // Clears earlier content but keeps the allocated array for reuse.
        buffer.setLength(0);
        byte[] dst = buffer.buffer();
        try (CustomGZIPInputStream gzis =
            new CustomGZIPInputStream(new ByteArrayInputStream(data), unzipBuffer)) {
            int bufferSize = 16 * 1024;
            int r = 0;
            int length = 0;
            // Reads straight into the backing array; length is the filled prefix.
            while (-1 != (r = gzis.read(dst, length, dst.length - length))) {
                length += r;
                // The 100 MB limit is checked only when the buffer is full, so output can pass it
                // until the next time the buffer fills.
                if (length == dst.length) {
                    int ONE_HUNDRED_MB = 100 * 1024 * 1024;
                    if (length >= ONE_HUNDRED_MB) {
                        throw new IOException("Gzip record too long, length >= 100 MB");
                    }

                    // setLength comes before ensureCapacity so that growing keeps the bytes
                    // already decoded. dst is fetched again because growing replaces the backing
                    // array.
                    buffer.setLength(length);
                    buffer.ensureCapacity(bufferSize);
                    dst = buffer.buffer();
                }
            }
            buffer.setLength(length);
        }
        // Copies only the first length bytes, so the reusable array can be overwritten by the next
        // call.
        return buffer.toByteArray();
    }

    /**
     * Extracts a gzip-compressed tar stream into outDir and closes input on return. Existing files
     * are overwritten. An entry that resolves outside outDir, e.g. "../x", aborts with an
     * IOException, and files written before it stay on disk.
     */
    public static void decompressGzip(InputStream input, String outDir) throws IOException {
        try (InputStream fi = new BufferedInputStream(input);
             InputStream gzi = new GzipCompressorInputStream(fi);
             TarArchiveInputStream ti = new TarArchiveInputStream(gzi)) {
            File base = new File(outDir + File.separator);
            ArchiveEntry entry;

            while ((entry = ti.getNextEntry()) != null) {
                // Entries whose data the tar reader cannot decode are skipped instead of failing
                // the whole archive.
                if (!ti.canReadEntryData(entry)) continue;

                File f = new File(outDir + File.separator + entry.getName());
                if (!isWithinDirectory(base, f)) {
                    throw new IOException("entry is outside of the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!f.isDirectory() && !f.mkdirs()) {
                        throw new IOException("failed to create directory " + f);
                    }
                } else {
                    File parent = f.getParentFile();
                    // An archive may list a file before its directory, so parents are created on
                    // demand.
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("failed to create directory " + parent);
                    }
                    try (OutputStream o = Files.newOutputStream(f.toPath())) {
                        // Copies only the current entry; ti reports end of stream at the entry
                        // boundary.
                        IOUtils.copy(ti, o);
                    }
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." segments and symlinks before the comparison. The base itself
     * counts as inside, as for an entry named ".".
     */
    private static boolean isWithinDirectory(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = f.getCanonicalPath();
        if (path.equals(basePath)) {
            return true;
        }
        // The trailing separator keeps base "/out" from accepting "/outer/x".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * The file stream is closed on every path, including failed extraction.
     */
    public static void decompressGzip(String inputFile, String outDir) throws IOException {
        try (InputStream inputStream = Files.newInputStream(Paths.get(inputFile))) {
            decompressGzip(inputStream, outDir);
        }
    }

    /**
     * Inflating stream that reads compressed input into a caller-supplied buffer instead of one of
     * its own, so that buffer can be reused across streams. The buffer length bounds each read
     * from in.
     */
    private static class CustomInflaterInputStream extends FilterInputStream {
        /**
         * Decompressor for this stream.
         */
        protected Inflater inflater;

        /**
         * Input buffer for decompression.
         */
        byte[] buffer;

        /**
         * Length of input buffer.
         */
        protected int len;

        private boolean closed = false;

        // this flag is set to true after EOF has reached
        private boolean reachEOF = false;

        private void ensureOpen() throws IOException {
            if (closed) {
                throw new IOException("Stream closed");
            }
        }

        /**
         * Creates a new input stream with the specified decompressor and input buffer.
         *
         * @param in       the input stream
         * @param inflater the decompressor ("inflater")
         * @param buffer   the input buffer
         */
        CustomInflaterInputStream(InputStream in, Inflater inflater, byte[] buffer) {
            super(in);
            this.inflater = inflater;
            this.buffer = buffer;
        }

        /**
         * Reads uncompressed data into an array of bytes. If <code>len</code> is not zero, the method
         * will block until some input can be decompressed; otherwise, no bytes are read and <code>0
         * </code> is returned.
         *
         * @param b   the buffer into which the data is read
         * @param off the start offset in the destination array <code>b</code>
         * @param len the maximum number of bytes read
         * @return the actual number of bytes read, or -1 if the end of the compressed input stream is
         *     reached
         * @throws NullPointerException      If <code>b</code> is <code>null</code>.
         * @throws IndexOutOfBoundsException If <code>off</code> is negative, <code>len</code> is
         *     negative, or <code>len</code> is greater than <code>b.length - off</code>
         * @throws ZipException              if a ZIP format error has occurred
         * @throws IOException               if an I/O error has occurred
         */
        public int read(byte[] b, int off, int len) throws IOException {
            ensureOpen();
            if (b == null) {
                throw new NullPointerException();
            }
            if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }
            try {
                int n;
                // inflate returns 0 when it needs input, has finished, or needs a dictionary. The
                // loop refills until output appears or the data ends.
                while ((n = inflater.inflate(b, off, len)) == 0) {
                    // No dictionary is ever supplied, so needing one is treated as end of data.
                    if (inflater.finished() || inflater.needsDictionary()) {
                        reachEOF = true;
                        return -1;
                    }
                    if (inflater.needsInput()) {
                        // fill throws EOFException if the compressed bytes end before the deflate
                        // stream does.
                        fill();
                    }
                }
                return n;
            } catch (DataFormatException e) {
                String s = e.getMessage();
                throw new ZipException(s != null ? s : "Invalid ZLIB data format");
            }
        }

        /**
         * Returns 0 after EOF has been reached, otherwise always return 1.
         *
         * <p>Programs should not count on this method to return the actual number of bytes that could
         * be read without blocking.
         *
         * @return 1 before EOF and 0 after EOF.
         * @exception  IOException  if the stream has been closed.
         */
        public int available() throws IOException {
            ensureOpen();
            // Only tells "at end" from "maybe more"; the 1 is not a byte count.
            return reachEOF ? 0 : 1;
        }

        /**
         * Closes this input stream and releases any system resources associated with the stream.
         *
         * @exception IOException if an I/O error has occurred
         */
        @Override
        public void close() throws IOException {
            if (!closed) {
                // Ends the inflater to free its native memory. The closed flag makes repeat calls
                // no-ops.
                inflater.end();
                in.close();
                closed = true;
            }
        }

        /** Fills input buffer with more data to decompress. */
        private void fill() throws IOException {
            ensureOpen();
            // Overwrites the buffer from the start; len records how many bytes are valid, which
            // verifyTrailer needs.
            len = in.read(buffer, 0, buffer.length);
            if (len == -1) {
                throw new EOFException("Unexpected end of ZLIB input stream");
            }
            inflater.setInput(buffer, 0, len);
        }

        /**
         * Tests if this input stream supports the <code>mark</code> and <code>reset</code> methods.
         * This stream always returns <code>false</code>.
         *
         * @return a <code>boolean</code> indicating if this stream type supports the <code>mark</code>
         *     and <code>reset</code> methods.
         * @see java.io.InputStream#mark(int)
         * @see java.io.InputStream#reset()
         */
        public boolean markSupported() {
            return false;
        }

        /**
         * Marks the current position in this input stream.
         *
         * <p>The <code>mark</code> method of this stream does nothing.
         *
         * @param readlimit the maximum limit of bytes that can be read before the mark position
         *     becomes invalid.
         * @see java.io.InputStream#reset()
         */
        public synchronized void mark(int readlimit) {}

        /**
         * Repositions this stream to the position at the time the <code>mark</code> method was last
         * called on this input stream.
         *
         * <p>The method <code>reset</code> of this stream does nothing and
         * always throws an <code>IOException</code>.
         *
         * @throws IOException if this method is invoked.
         */
        public synchronized void reset() throws IOException {
            throw new IOException("mark/reset not supported");
        }
    }

    /**
     * Gzip reader that also accepts concatenated members: after each trailer it looks for another
     * header and keeps inflating. The header is parsed in the constructor, so non-gzip input fails
     * at construction.
     */
    private static class CustomGZIPInputStream extends CustomInflaterInputStream {
        /** CRC-32 for uncompressed data. */
        CRC32 crc = new CRC32();

        /** Indicates end of input stream. */
        boolean eos;

        private boolean closed = false;

        /**
         * Check to make sure that this stream has not been closed
         *
         * @throws IOException
         */
        private void ensureOpen() throws IOException {
            if (closed) {
                throw new IOException("Stream closed");
            }
        }

        /**
         * GZIP header magic number.
         */
        final static int GZIP_MAGIC = 0x8b1f;

      /*
       * File header flags.
       */
        private final static int FHCRC = 2;    // Header CRC
        private final static int FEXTRA = 4;   // Extra field
        private final static int FNAME = 8;    // File name
        private final static int FCOMMENT = 16;   // File comment

        /**
         * Creates a new input stream with the specified input buffer.
         *
         * @param in     the input stream
         * @param buffer the input buffer
         * @exception   ZipException if a GZIP format error has occurred or the compression method is not
         *     supported
         * @exception   IOException  if an I/O error has occurred
         */
        CustomGZIPInputStream(InputStream in, byte[] buffer) throws IOException {

            // true selects raw deflate with no zlib wrapper, because the gzip header and trailer
            // are parsed here.
            super(in, new Inflater(true), buffer);
            // The header is read directly from in before anything goes into the input buffer, so
            // the first fill starts at the deflate data. A bad header ends the inflater, as the
            // stream is never returned to be closed.
            try {
                readHeader(in);
            } catch (IOException e) {
                inflater.end();
                throw e;
            }

        }

        /**
         * Reads uncompressed data into an array of bytes. If <code>len</code> is not zero, the method
         * will block until some input can be decompressed; otherwise, no bytes are read and <code>0
         * </code> is returned.
         *
         * @param buf the buffer into which the data is read
         * @param off the start offset in the destination array <code>b</code>
         * @param len the maximum number of bytes read
         * @return the actual number of bytes read, or -1 if the end of the compressed input stream is
         *     reached
         * @throws NullPointerException      If <code>buf</code> is <code>null</code>.
         * @throws IndexOutOfBoundsException If <code>off</code> is negative, <code>len</code> is
         *     negative, or <code>len</code> is greater than <code>buf.length - off</code>
         * @throws ZipException              if the compressed input data is corrupted.
         * @throws IOException               if an I/O error has occurred.
         */
        public int read(byte[] buf, int off, int len) throws IOException {
            ensureOpen();
            if (eos) {
                return -1;
            }
            int n = super.read(buf, off, len);
            if (n == -1) {
                // At a member end, either the final trailer was verified, or the next header was
                // read and the inflater was re-armed. In that case the recursive call reads from
                // the new member.
                if (verifyTrailer()) eos = true;
                else return this.read(buf, off, len);
            } else {
                // The running CRC covers only uncompressed output and is checked against the
                // trailer.
                crc.update(buf, off, n);
            }
            return n;
        }

        public void close() throws IOException {
            if (!closed) {
                super.close();
                eos = true;
                closed = true;
            }
        }

        /*
         * Reads GZIP member header and returns the total byte number
         * of this member header.
         */
        private int readHeader(InputStream this_in) throws IOException {
            // Header bytes pass through crc so the optional header CRC can be checked. crc is
            // reset before and after so the data CRC starts from zero.
            CheckedInputStream in = new CheckedInputStream(this_in, crc);
            crc.reset();
            // Check header magic
            if (readUInt16(in) != GZIP_MAGIC) {
                throw new ZipException("Not in GZIP format");
            }
            // Check compression method
            if (readUByte(in) != Deflater.DEFLATED) {
                throw new ZipException("Unsupported compression method");
            }
            // Read flags
            int flg = readUByte(in);
            // Skip MTIME, XFL, and OS fields
            skipFully(in, 6);
            // Magic (2), method and flags (2), and the 6 skipped bytes.
            int n = 2 + 2 + 6;
            // Skip optional extra field
            if ((flg & FEXTRA) == FEXTRA) {
                int m = readUInt16(in);
                skipFully(in, m);
                // Two length bytes plus m data bytes.
                n += m + 2;
            }
            // Skip optional file name
            if ((flg & FNAME) == FNAME) {
                do {
                    // Counts every byte, including the terminating zero.
                    n++;
                } while (readUByte(in) != 0);
            }
            // Skip optional file comment
            if ((flg & FCOMMENT) == FCOMMENT) {
                do {
                    n++;
                } while (readUByte(in) != 0);
            }
            // Check optional header CRC
            if ((flg & FHCRC) == FHCRC) {
                // The header CRC is the low 16 bits of the CRC32 over all header bytes before it.
                int v = (int) crc.getValue() & 0xFFFF;
                if (readUInt16(in) != v) {
                    throw new ZipException("Corrupt GZIP header");
                }
                n += 2;
            }
            // Restart so the running CRC holds only uncompressed data.
            crc.reset();
            return n;
        }

        /*
         * Reads GZIP member trailer and returns true if the eos
         * reached, false if there are more (concatenated gzip
         * data set)
         */
        private boolean verifyTrailer() throws IOException {
            // After the inflater finishes, it may hold unread bytes of the input buffer past the
            // deflate data. Those bytes begin the trailer, so they are read first, then in.
            InputStream this_in = in;
            int remaining = inflater.getRemaining();
            if (remaining > 0) {
                this_in = new SequenceInputStream(
                    new ByteArrayInputStream(
                        buffer, this.len - remaining, remaining), new FilterInputStream(this_in) {
                    // No-op close, so closing the sequence cannot close in.
                    public void close() {}
                });
            }
            if ((readUInt32(this_in) != crc.getValue())
                || (readUInt32(this_in) != (inflater.getBytesWritten() & 0xffffffffL))) {
                throw new ZipException("Corrupt GZIP trailer");
            }
            // If there are more bytes available in "in" or
            // the leftover in the "inflater" is more than
            // 26 bytes, then we can try header checking
            if (in.available() <= 0 && remaining <= 26) {
                return true;
            }
            int m = 8;  // this.trailer
            try {
                // Any failure reading a next header, including EOF or trailing junk, ends the
                // stream normally instead of as an error.
                m += readHeader(this_in);
            } catch (IOException ze) {
                return true;
            }
            // instead of reading remaining into a byte[] and
            // push it back to "this" inflater, we simply set
            // up the "inf" if not done yet
            inflater.reset();
            // m is trailer plus header length; leftover bytes past them are the next member's
            // deflate data. If fewer were left over, the rest came from in, and the inflater fills
            // from in.
            if (remaining > m) {
                inflater.setInput(buffer, this.len - remaining + m, remaining - m);
            }
            return false;
        }

      /*
       * Reads unsigned integer in Intel byte order.
       */
        private long readUInt32(InputStream in) throws IOException {
            // Little-endian, low half first: bytes 01 02 03 04 give 0x04030201.
            long s = readUInt16(in);
            return ((long) readUInt16(in) << 16) | s;
        }

      /*
       * Reads unsigned short in Intel byte order.
       */
        private int readUInt16(InputStream in) throws IOException {
            // Bytes 0x1f then 0x8b give 0x8b1f.
            return readUByte(in) | (readUByte(in) << 8);
        }

      /*
       * Reads unsigned byte.
       */
        private int readUByte(InputStream in) throws IOException {
            int b = in.read();
            if (b == -1) {
                throw new EOFException();
            }
            return b;
        }

        /**
         * Shared scratch space for discarded header bytes; its contents are never read.
         */
        private static byte[] tmpbuf = new byte[128];

      /*
       * Skips bytes of input data blocking until all bytes are skipped.
       * Does not assume that the input stream is capable of seeking.
       */
        private void skipFully(InputStream in, int n) throws IOException {
            while (n > 0) {
                // At most 128 bytes per call; short reads just loop.
                int len = in.read(tmpbuf, 0, n < tmpbuf.length ? n : tmpbuf.length);
                if (len == -1) {
                    throw new EOFException();
                }
                n -= len;
            }
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(GzipUtils.class);
}
