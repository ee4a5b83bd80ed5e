/*
 * Writes key-value operations as JSON lines to a file when the global exportSsdbDataToFile setting
 * is true. msetex, hset, del, set and mset turn each operation into a small map with keys k, v and
 * optionally e (ttl), f (field) or d (delete), and offer it to a bounded queue. One background
 * thread, started by tryStartOutputFileThread, polls the queue and appends each map as a line to
 * the configured output file, flushing whenever outputTimer reports a timeout. closeOutputFile,
 * registered as a shutdown hook, stops that thread, writes what is still queued, then flushes and
 * closes the file.
 */
package com.sensorsdata.platform.common.utils;

import com.sensorsdata.platform.common.Constants;
import com.sensorsdata.platform.common.SensorsAppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SsdbKvToFileUtils implements Runnable {
  private static final Logger log = LoggerFactory.getLogger(SsdbKvToFileUtils.class);
  private static Thread outputThread;
  /**
   * Boxed so null means not yet read; loaded lazily by getExportSsdbDataToFile.
   */
  private static volatile Boolean exportSsdbDataToFile;
  private static volatile PrintWriter outputWriter;
  /**
   * Capacity 1000; a producer waits up to 1 s for space, after which the record is dropped with a
   * warning.
   */
  private static BlockingQueue<Map<String, Object>> queue = new ArrayBlockingQueue<>(1000);
  /**
   * Set by closeOutputFile; the writer loop checks it on each pass.
   */
  private static volatile boolean exit = false;
  private static Timer outputTimer = new Timer(1L);

  /**
   * If the config value is null or reading it fails, a RuntimeException is thrown and the field
   * stays null, so the next call tries again.
   */
  public static boolean getExportSsdbDataToFile() {
    if (exportSsdbDataToFile == null) {
      synchronized (SsdbKvToFileUtils.class) {
        if (exportSsdbDataToFile == null) {
          try {
            exportSsdbDataToFile = SensorsAppContext.configManager().
                    getGlobalConfigInfo().getExportSsdbDataToFile();
            if (exportSsdbDataToFile == null) {
              throw new RuntimeException("exportSsdbDataToFile config of global config is null.");
            }
          } catch (Exception e) {
            throw new RuntimeException("failed to get exportSsdbDataToFile config from global config.", e);
          }
        }
      }
    }
    return exportSsdbDataToFile;
  }

  private static PrintWriter getOutputWriter() {
    if (outputWriter == null) {
      synchronized (SsdbKvToFileUtils.class) {
        if (outputWriter == null) {
          try {
            String ssdbDataOutputFile = SensorsAppContext.configManager().
                getGlobalConfigInfo().getSsdbDataOutputFile();
            // Opened in append mode, so records from earlier runs stay in the file.
            outputWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(
                    new File(ssdbDataOutputFile), true)));
          } catch (Exception e) {
            throw new RuntimeException("fail to new ssdb output file.", e);
          }
        }
      }
    }
    return outputWriter;
  }

  /**
   * Synchronized and checked against outputThread so at most one writer thread and one shutdown
   * hook are created.
   */
  public static synchronized void tryStartOutputFileThread() {
    if (getExportSsdbDataToFile() && outputThread == null) {
      log.info("start the ssdb data output to file thread");
      outputThread = new Thread(new SsdbKvToFileUtils());
      outputThread.start();
      SensorsAppContext.registerShutdownHook(SsdbKvToFileUtils::closeOutputFile, 0);
    }
  }

  /**
   * exit is set before join so the loop ends after its current poll of up to 1 s. Remaining
   * records are then written from the calling thread; if the writer was never opened, nothing is
   * drained.
   */
  public static void closeOutputFile() {
    if (getExportSsdbDataToFile()) {
      exit = true;
      try {
        outputThread.join();
        if (outputWriter != null) {
          while (!queue.isEmpty()) {
            writeNextRecord();
          }
          getOutputWriter().flush();
          outputWriter.close();
          log.info("finish to close the thread of ssdb output to file.");
        }
      } catch (Exception e) {
        log.error("close error", e);
      }
    }
  }

  public static void msetex(Map<String, String> kvMap, int ttl) {
    for (Map.Entry<String, String> entry : kvMap.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      Map<String, Object> oneRecord = new HashMap<>();
      oneRecord.put("k", key);
      oneRecord.put("v", value);
      oneRecord.put("e", ttl);
      enqueueRecord(oneRecord);
    }
  }

  public static void hset(String k, String f, String v) {
    Map<String, Object> oneRecord = new HashMap<>();
    oneRecord.put("k", k);
    oneRecord.put("f", f);
    oneRecord.put("v", v);
    enqueueRecord(oneRecord);
  }

  public static void del(String[] keyList) {
    for (int i = 0; i < keyList.length; i++) {
      // A delete is recorded as the key with an empty v and d set to true.
      enqueueKeyValue(keyList[i], "", true);
    }
  }

  public static void set(String key, String value) {
    enqueueKeyValue(key, value, false);
  }

  public static void mset(String[] kvList) {
    // Entries alternate key and value; ["a","1","b","2"] yields records a=1 and b=2.
    for (int i = 0; i < kvList.length; i += 2) {
      enqueueKeyValue(kvList[i], kvList[i + 1], false);
    }
  }

  private static void enqueueKeyValue(String key, String value, boolean isDelete) {
    Map<String, Object> oneRecord = new HashMap<>();
    oneRecord.put("k", key);
    oneRecord.put("v", value);
    if (isDelete) {
      oneRecord.put("d", true);
    }
    enqueueRecord(oneRecord);
  }

  private static void enqueueRecord(Map<String, Object> record) {
    try {
      if (!(queue.offer(record, 1L, TimeUnit.SECONDS))) {
        log.warn("time elapses before space is available. [record='{}']", record);
      }
    } catch (InterruptedException e) {
      log.error("interrupted when put data to queue. [record='{}']", record, e);
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void run() {
    // Polling with a 1 s timeout inside writeNextRecord keeps the loop from blocking forever, so a
    // set exit flag is noticed within about a second.
    while (!exit && !Thread.currentThread().isInterrupted()) {
      writeNextRecord();
      // PrintWriter buffers output, so records reach the file only at these timed flushes or at
      // close.
      if (outputTimer.isTimeout()) {
        getOutputWriter().flush();
        outputTimer.reset();
      }
    }
  }

  private static void writeNextRecord() {
    try {
      // A null poll result just means the second passed with nothing queued; a serialization or
      // write error is logged and that record is lost.
      Map<String, Object> kvMap = queue.poll(1L, TimeUnit.SECONDS);
      if (kvMap == null) {
        return;
      }
      getOutputWriter().println(Constants.DEFAULT_OBJECT_MAPPER.
              writeValueAsString(kvMap));
    } catch (InterruptedException e) {
      log.error("interrupted when poll data from queue.", e);
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      log.error("write ssdb kv data error.", e);
    }
  }
}
