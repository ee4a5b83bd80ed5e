/*
 * Keeps per-data-source counters and folds them for reporting. CountEntry objects are incremented
 * as records are read, sent or rejected. simplifyCountEntry takes (project id, entry) pairs, such
 * as the list ProjectMapContainer.entrySet returns, and turns them into per-project lists with a
 * cap per lib.
 */
package com.sensorsdata.platform.common.model;

import com.sensorsdata.platform.common.ErrorCode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Read, sent and bad counts of a data source (event, app version, lib and time bucket).
 */
public class DataSourceCountBean {

    @Getter
    @Setter
    public static class CountEntry {
        /**
         * Most read first.
         */
        public static final Comparator<CountEntry> comparatorByRead =
                (a, b) -> Long.compare(b.getRead(), a.getRead());

        private String event;
        private String appVersion;
        private String lib;
        private String libVersion;
        private String libMethod;
        private String libDetail;
        private long nginxTimeOrigin;
        private long read;
        private long send;
        private long err;
        private long lastErrTime;
        private Map<ErrorCode, CountEntry> errMap;
        private LinkedList<String> sample;

        public void incRead() {
            read++;
        }

        public void incSend() {
            send++;
        }

        /**
         * Stamps the error time with wall-clock milliseconds; incErrWithoutUpdateLast only counts.
         */
        public void incErr() {
            err++;
            lastErrTime = System.currentTimeMillis();
        }

        public void incErrWithoutUpdateLast() {
            err++;
        }

        /**
         * Groups (project id, entry) pairs by project, and within a project keeps for each lib the
         * first detailRecordPerLib entries in the comparator's order; the rest of that lib's
         * entries are summed into one entry that carries only the lib and the counts.
         */
        public static Map<Integer, List<CountEntry>> simplifyCountEntry(
                List<?> projectEntries, int detailRecordPerLib, Comparator<CountEntry> comparator) {
            Map<Integer, Map<String, List<CountEntry>>> byProjectAndLib = new HashMap<>();
            for (Object o : projectEntries) {
                // The cast is unchecked, so an element that is not a Map.Entry with an Integer key
                // and a CountEntry value fails with ClassCastException.
                @SuppressWarnings("unchecked")
                Map.Entry<Integer, CountEntry> entry = (Map.Entry<Integer, CountEntry>) o;
                // LinkedHashMap keeps libs in the order first seen, so each project's list groups
                // libs in that order; a null lib forms its own group.
                byProjectAndLib.computeIfAbsent(entry.getKey(), k -> new LinkedHashMap<>())
                        .computeIfAbsent(entry.getValue().getLib(), k -> new ArrayList<>())
                        .add(entry.getValue());
            }
            Map<Integer, List<CountEntry>> result = new HashMap<>();
            for (Map.Entry<Integer, Map<String, List<CountEntry>>> project : byProjectAndLib.entrySet()) {
                List<CountEntry> kept = new ArrayList<>();
                for (Map.Entry<String, List<CountEntry>> lib : project.getValue().entrySet()) {
                    List<CountEntry> entries = lib.getValue();
                    // Sorts the lib's list in place, so the caller's entries end up reordered
                    // inside this grouping copy only.
                    entries.sort(comparator);
                    // With detailRecordPerLib 2 and read counts 9, 5, 3, 1, the entries with 9 and
                    // 5 are kept and one rest entry gets read 4. A lib with two or fewer entries
                    // gets no rest entry. With a limit of 0, every entry of the lib is folded into
                    // the rest entry.
                    if (entries.size() <= detailRecordPerLib) {
                        kept.addAll(entries);
                        continue;
                    }
                    kept.addAll(entries.subList(0, detailRecordPerLib));
                    CountEntry rest = new CountEntry();
                    rest.setLib(lib.getKey());
                    // The rest entry sums only read, send and err; its lastErrTime stays 0 and its
                    // event and version fields stay null.
                    for (CountEntry e : entries.subList(detailRecordPerLib, entries.size())) {
                        rest.read += e.read;
                        rest.send += e.send;
                        rest.err += e.err;
                    }
                    kept.add(rest);
                }
                result.put(project.getKey(), kept);
            }
            return result;
        }
    }
}
