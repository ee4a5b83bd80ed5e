/*
 * Exercises GzipUtils on byte arrays, with and without caller-supplied buffers, and on extracting
 * a .tar.gz into a folder, using the local tar helper to build the archives. The byte test checks
 * that gzip members written one after another into one stream decompress as one text, and how each
 * decompress variant reports a truncated stream.
 */
package com.sensorsdata.platform.common.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shaded.org.apache.http.util.ByteArrayBuffer;

class GzipUtilsTest {
    @Test
    void roundTripsIncludingConcatenatedMembersAndRejectsBrokenInput() throws IOException {
        // 11 characters repeated 2000 times give 22000 bytes, far more than the 16-byte unzip
        // buffer, so the buffered variant has to read in many rounds.
        byte[] text = "hello gzip ".repeat(2000).getBytes(UTF_8);
        byte[] gz = GzipUtils.compressGzip(text);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GzipUtils.compressGzip("ab".getBytes(UTF_8), out);
        // Both calls write into the same stream, so the returned bytes hold two gzip members, "ab"
        // then "cd", that must come back as "abcd".
        byte[] two = GzipUtils.compressGzip("cd".getBytes(UTF_8), out);
        ByteArrayBuffer buffer = new ByteArrayBuffer(4);
        byte[] unzipBuffer = new byte[16];

        assertArrayEquals(text, GzipUtils.decompressGzip(gz));
        assertEquals("abcd", new String(GzipUtils.decompressGzip(two), UTF_8));
        assertArrayEquals(text, GzipUtils.decompressGzip(gz, unzipBuffer, buffer));
        assertEquals("abcd", new String(GzipUtils.decompressGzip(two, unzipBuffer, buffer), UTF_8));

        // Dropping the last 4 bytes removes the length field of the gzip trailer: the plain
        // variant answers null, while the buffered one throws IOException.
        byte[] cut = Arrays.copyOf(gz, gz.length - 4);
        assertNull(GzipUtils.compressGzip(null));
        assertNull(GzipUtils.decompressGzip(cut));
        assertThrows(IOException.class, () -> GzipUtils.decompressGzip(cut, unzipBuffer, buffer));
    }

    /**
     * Takes alternating entry names and contents; a name ending in / with empty content becomes a
     * directory entry.
     */
    private static void tar(Path file, String... namesAndTexts) throws IOException {
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(Files.newOutputStream(file)))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                byte[] data = namesAndTexts[i + 1].getBytes(UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(namesAndTexts[i]);
                entry.setSize(data.length);
                tar.putArchiveEntry(entry);
                tar.write(data);
                tar.closeArchiveEntry();
            }
        }
    }

    @Test
    void extractsATarGzAndRefusesEntriesOutsideTheTarget(@TempDir Path dir) throws IOException {
        Path good = dir.resolve("good.tar.gz");
        Path evil = dir.resolve("evil.tar.gz");
        tar(good, "conf/a.txt", "A", "conf/", "", "b.txt", "B");
        tar(evil, "ok.txt", "ok", "../evil.txt", "E");
        String out = dir.resolve("out").toString();
        GzipUtils.decompressGzip(good.toString(), out);
        assertEquals("A", Files.readString(dir.resolve("out/conf/a.txt")));
        assertEquals("B", Files.readString(dir.resolve("out/b.txt")));
        // The ../ entry must be refused without creating a file in dir itself, while ok.txt, which
        // comes first, is already extracted.
        assertThrows(IOException.class, () -> GzipUtils.decompressGzip(evil.toString(), out));
        assertFalse(Files.exists(dir.resolve("evil.txt")));
        assertEquals("ok", Files.readString(dir.resolve("out/ok.txt")));
    }
}
