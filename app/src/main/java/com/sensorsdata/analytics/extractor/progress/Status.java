/*
 * Holds the running statistics of one extraction process as plain mutable fields and renders them
 * as JSON. Counters grow through the increase methods, one at a time, except rawReadCount, which
 * takes a batch size. Every field also has a setter, so a saved snapshot can be restored
 * wholesale. toString hands the whole object to a Jackson writer that a static block builds once
 * and every instance shares, so the JSON carries each property Jackson finds through the public
 * getters.
 */
package com.sensorsdata.analytics.extractor.progress;

import java.io.IOException;
import java.io.Serializable;

import shaded.com.fasterxml.jackson.databind.ObjectMapper;
import shaded.com.fasterxml.jackson.databind.ObjectWriter;

public class Status implements Serializable {
    private long startTimes = 0;
    private long thisTimeStartRunningTime = 0;
    private double sendingSpeed = 0.0;
    /**
     * Not a counter: the caller sets this snapshot value directly through its setter.
     */
    private long sendingRecordsInStore;
    private long counterFilteredByExpiredTime = 0;
    private long counterInvalidLogEntry = 0;
    private long counterInvalidReaderLogEntry;
    private long sentToKafka = 0;
    private long rawReadCount = 0;
    private long extraDataCount = 0;

    /**
     * Call once per start: it records the start time in epoch milliseconds and bumps startTimes,
     * so after three starts startTimes is 3 and the time is that of the third start.
     */
    public void updateRunningStatus(){
        thisTimeStartRunningTime = System.currentTimeMillis();
        startTimes ++;
    }

    public void increaseCounterFilteredByExpiredTime() {
        counterFilteredByExpiredTime ++;
    }

    public void increaseCounterInvalidReaderLogEntry() {
        counterInvalidReaderLogEntry ++;
    }

    public void increaseCounterInvalidLogEntry() {
        counterInvalidLogEntry ++;
    }

    public void increaseCounterSentToKafka() {
        sentToKafka ++;
    }

    public void increaseCounterExtraData() {
        extraDataCount++;
    }
    /**
     * Never throws: if Jackson fails to write, the caller gets the literal empty object "{}"
     * instead of a partial string.
     */
    @Override
    public String toString(){
        try {
            return objectWriter.writeValueAsString(this);
        } catch (IOException e){
            return "{}";
        }
    }

    public void setSendingSpeed(double sendingSpeed){
        this.sendingSpeed = sendingSpeed;
    }

    public void setSendingRecordsInStore(long sendingRecordsInStore){
        this.sendingRecordsInStore = sendingRecordsInStore;
    }

    /**
     * Built once for the Status type in the static block below and reused by every toString call
     * instead of being created each time.
     */
    private static ObjectWriter objectWriter;
    static {
        objectWriter = new ObjectMapper().writerFor(Status.class);
    }

    public long getStartTimes() {
        return startTimes;
    }

    public void setStartTimes(long startTimes) {
        this.startTimes = startTimes;
    }

    public long getThisTimeStartRunningTime() {
        return thisTimeStartRunningTime;
    }

    public void setThisTimeStartRunningTime(long thisTimeStartRunningTime) {
        this.thisTimeStartRunningTime = thisTimeStartRunningTime;
    }

    public double getSendingSpeed() {
        return sendingSpeed;
    }

    public long getSendingRecordsInStore() {
        return sendingRecordsInStore;
    }

    public long getCounterFilteredByExpiredTime() {
        return counterFilteredByExpiredTime;
    }

    public void setCounterFilteredByExpiredTime(long counterFilteredByExpiredTime) {
        this.counterFilteredByExpiredTime = counterFilteredByExpiredTime;
    }

    public long getCounterInvalidLogEntry() {
        return counterInvalidLogEntry;
    }

    public void setCounterInvalidLogEntry(long counterInvalidLogEntry) {
        this.counterInvalidLogEntry = counterInvalidLogEntry;
    }

    public long getCounterInvalidReaderLogEntry() {
        return counterInvalidReaderLogEntry;
    }

    public void setCounterInvalidReaderLogEntry(long counterInvalidReaderLogEntry) {
        this.counterInvalidReaderLogEntry = counterInvalidReaderLogEntry;
    }

    public long getSentToKafka() {
        return sentToKafka;
    }

    public void setSentToKafka(long sentToKafka) {
        this.sentToKafka = sentToKafka;
    }

    public long getRawReadCount() {
        return rawReadCount;
    }

    public void setRawReadCount(long rawReadCount) {
        this.rawReadCount = rawReadCount;
    }

    /**
     * Adds a whole batch at once: counts of 3 and then 5 raise rawReadCount by 8, with the int
     * widened to long before the sum.
     */
    public void increaseRawReadCount(int count){
        this.rawReadCount += count;
    }

    public long getExtraDataCount() {
        return extraDataCount;
    }

    public void setExtraDataCount(long extraData) {
        this.extraDataCount = extraData;
    }
}
