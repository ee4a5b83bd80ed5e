package com.sensorsdata.platform.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvUtils {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(EnvUtils.class);

    /**
     * Held for the life of the process; the OS releases it when the process ends.
     */
    private static FileLock instanceLock;

    private EnvUtils() {
    }

    /**
     * Takes an OS lock on the pid file and writes this process's pid into it. False when another
     * process (or an earlier call) already holds it.
     */
    public static synchronized boolean lockInstance(String pidFile) throws IOException {
        RandomAccessFile file = new RandomAccessFile(new File(pidFile), "rw");
        FileChannel channel = file.getChannel();
        FileLock lock;
        try {
            lock = channel.tryLock();
        } catch (OverlappingFileLockException e) {
            lock = null;
        }
        if (lock == null) {
            file.close();
            return false;
        }
        channel.truncate(0);
        channel.write(ByteBuffer.wrap(String.valueOf(getMyPid()).getBytes(StandardCharsets.UTF_8)));
        channel.force(true);
        instanceLock = lock;
        return true;
    }

    public static int getMyPid() {
        return (int) ProcessHandle.current().pid();
    }

    public static String getCanonicalHostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getCanonicalHostName();
    }

    /**
     * The MAC address (hex, no separators) of the interface that reaches the given host; when that
     * interface has none (loopback), the first interface that has one; else the local host name.
     */
    public static String getHostKeyFromMacAddress(String host) throws IOException {
        byte[] mac = null;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName(host), 80);
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(socket.getLocalAddress());
            if (networkInterface != null) {
                mac = networkInterface.getHardwareAddress();
            }
        } catch (IOException e) {
            logger.warn("can not find the interface to {}: {}", host, e.getMessage());
        }
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while ((mac == null || mac.length == 0) && interfaces != null && interfaces.hasMoreElements()) {
            mac = interfaces.nextElement().getHardwareAddress();
        }
        if (mac == null || mac.length == 0) {
            return getCanonicalHostName();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * The folder of the first file appender of the logger, ending with a separator; null when it has
     * none.
     */
    public static String getLoggerOutputPathFromAllAppenders(Logger log) {
        Enumeration<?> appenders = log.getAllAppenders();
        while (appenders.hasMoreElements()) {
            Appender appender = (Appender) appenders.nextElement();
            if (appender instanceof FileAppender && ((FileAppender) appender).getFile() != null) {
                File parent = new File(((FileAppender) appender).getFile()).getAbsoluteFile().getParentFile();
                return parent.getAbsolutePath() + File.separator;
            }
        }
        return null;
    }
}
