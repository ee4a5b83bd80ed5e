/*
 * Exercises SourceFileReader over files in a JUnit temporary directory. It covers which files are
 * picked and in what order, following the real-time file through a rename, resuming from saved
 * progress, and InputReader's blank-line handling. Each reader is configured from a Configuration
 * holding source path, match pattern, real-time file name and reverse flag. drain then pulls lines
 * until readLine gives null several times in a row.
 */
package com.sensorsdata.analytics.extractor.reader;

import static org.junit.jupiter.api.Assertions.*;

import com.sensorsdata.analytics.extractor.common.Configuration;
import com.sensorsdata.analytics.extractor.progress.Progress;
import com.sensorsdata.analytics.extractor.progress.SourceProgress;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SourceFileReaderTest {
    @TempDir
    Path dir;

    private SourceFileReader reader(String pattern, String realTime, boolean reverse) throws Exception {
        Configuration c = new Configuration();
        c.setReaderSourcePath(dir.toString());
        c.setReaderFileMatchPattern(pattern);
        c.setReaderRealTimeFileName(realTime);
        c.setReaderReverseFileList(reverse);
        SourceFileReader r = new SourceFileReader();
        assertTrue(r.configure(c));
        return r;
    }

    /** Reads until nothing is left; a file switch costs up to three nulls. */
    private static List<String> drain(SourceFileReader r) {
        List<String> out = new ArrayList<>();
        // The null count resets on every line, and five in a row ends the loop, which leaves
        // margin over the three a file switch can cost.
        for (int nulls = 0; nulls < 5; ) {
            ReaderLogEntry e = r.readLine();
            if (e == null) {
                nulls++;
            } else {
                nulls = 0;
                out.add(e.getData());
            }
        }
        return out;
    }

    private void write(String name, String text) throws IOException {
        Files.writeString(dir.resolve(name), text);
    }

    @Test
    void readsMatchingFilesInNameOrderWithTheRealTimeFileLast() throws Exception {
        write("a.log", "a1\n\n  \na2\n");
        write("c.log", "c1");
        write("b.log", "b1\r\nb2-partial");
        write("x.txt", "x\n");
        Files.createDirectory(dir.resolve("d.log"));
        SourceFileReader r = reader("*.log", "b.log", false);
        // Without reverse, a.log and c.log go in name order and the real-time b.log comes last.
        // Empty and space-only lines of a.log are skipped, and x.txt and the directory d.log never
        // match. The unterminated "b2-partial" is not returned.
        assertEquals(List.of("a1", "a2", "c1", "b1"), drain(r));
        r.close();
        r = reader("*.log", "b.log", true);
        // Reversing the list puts c.log before a.log, but the real-time file still comes last.
        assertEquals(List.of("c1", "a1", "a2", "b1"), drain(r));
        r.close();

        Configuration notDir = new Configuration();
        notDir.setReaderSourcePath(dir.resolve("a.log").toString());
        // configure fails when the source path is a regular file instead of a directory.
        assertFalse(new SourceFileReader().configure(notDir));
    }

    @Test
    void followsTheRealTimeFileThroughARenameThenReadsTheNewOne() throws Exception {
        write("access.log", "l1\n");
        // The pattern only matches rotated names, so access.log is read as the real-time file.
        // After l2 is appended and the file renamed to access.log.1, the reader finishes it and
        // then opens the new access.log for l3, without reading l1 again.
        SourceFileReader r = reader("access.log.*", "access.log", false);
        assertEquals(List.of("l1"), drain(r));
        Files.writeString(dir.resolve("access.log"), "l2\n", StandardOpenOption.APPEND);
        Files.move(dir.resolve("access.log"), dir.resolve("access.log.1"));
        write("access.log", "l3\n");
        assertEquals(List.of("l2", "l3"), drain(r));
        assertEquals(dir.resolve("access.log"), r.getReadingFile().getFilePath());
        r.close();
    }

    @Test
    void recoversByFileKeyAtTheOffsetElseByFileName() throws Exception {
        write("a.log", "a1\n");
        write("b.log", "b1\nb2\n");
        write("c.log", "c1\n");
        Progress progress = new Progress();
        SourceProgress synced = progress.getSyncedSourceProgress();
        synced.setFileKey(Files.readAttributes(dir.resolve("b.log"), BasicFileAttributes.class).fileKey().toString());
        synced.setOffset(3);
        synced.setLogFileName("a.log");
        // The null case keeps b.log's file key with offset 3, the length of "b1\n", so reading
        // resumes at b2. Once the key is "gone", the saved name decides the start. b.log restarts
        // that file, and b0.log sorts after b.log, so only c1 is left. 0.log sorts before every
        // file, so all lines are read.
        String[][] cases = {{null, "[b2, c1]"}, {"b.log", "[b1, b2, c1]"}, {"b0.log", "[c1]"}, {"0.log", "[a1, b1, b2, c1]"}};
        for (String[] c : cases) {
            if (c[0] != null) {
                synced.setFileKey("gone");
                synced.setLogFileName(c[0]);
            }
            SourceFileReader r = reader("*.log", null, false);
            assertTrue(r.recover(progress));
            assertEquals(c[1], drain(r).toString(), c[0]);
            r.close();
        }

        // the file found by key is then renamed out of the list: reading goes on after it, not
        // from the first file again
        synced.setFileKey(Files.readAttributes(dir.resolve("b.log"), BasicFileAttributes.class).fileKey().toString());
        synced.setLogFileName(null);
        SourceFileReader r = reader("*.log", null, false);
        assertTrue(r.recover(progress));
        assertEquals("b2", r.readLine().getData());
        Files.move(dir.resolve("b.log"), dir.resolve("b.log.old"));
        assertEquals(List.of("c1"), drain(r));
        r.close();
    }

    @Test
    void inputReaderOnceFinishedSkipsBlankLinesAndReadsOn() throws Exception {
        // Once finished, readLine(true) returns the next non-empty line and null when the stream
        // has none left.
        InputReader blank = new InputReader(new ByteArrayInputStream("a\n\n\nb\n".getBytes(StandardCharsets.UTF_8)), 0);
        blank.setFinished();
        assertEquals("a", blank.readLine(true));
        assertEquals("b", blank.readLine(true));
        assertNull(blank.readLine(true));
    }
}
