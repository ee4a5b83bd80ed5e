/*
 * Maps the library name a record reports to a fixed set of SDK kinds, each tagged as front-end or
 * back-end and, for the import tools, as an importer. A static lookup keyed by display name
 * resolves incoming names, and any name it lacks resolves to OTHER. LogEntry uses the result to
 * decide front-end handling and to fold unknown names into Other.
 */
package com.sensorsdata.analytics.extractor.common;

import static com.sensorsdata.analytics.extractor.common.EndType.BACK;
import static com.sensorsdata.analytics.extractor.common.EndType.FRONT;

import java.util.HashMap;
import java.util.Map;

public enum LibType {
    /** backend sdk */
    JAVA(BACK, "Java"),
    PYTHON(BACK, "python"),
    PHP(BACK, "php"),
    RUBY(BACK, "Ruby"),
    NODE(BACK, "Node"),
    /** import sdk */
    BATCH_IMPORTER(BACK, "BatchImporter", true),
    FORMAT_IMPORTER(BACK, "FormatImporter", true),
    LOG_AGENT(BACK, "LogAgent", true),
    HDFS_IMPORTER(BACK, "HDFSImporter", true),

    DOT_NET(BACK, "DotNET"),
    GOLANG(BACK, "Golang"),
    C(BACK, "C"),
    LOGSTASH(BACK, "Logstash"),
    /** frontend sdk */
    CPP(FRONT, "cpp"),
    JS(FRONT, "js"),
    ANDROID(FRONT, "Android"),
    IOS(FRONT, "iOS"),
    MINI_PROGRAM(FRONT, "MiniProgram"),
    ALIPAY_MINI(FRONT, "AlipayMini"),
    BYTEDANCE_MINI(FRONT, "BytedanceMini"),
    SMART_PROGRAM(FRONT, "SmartProgram"),
    MACOS(FRONT, "macOS"),
    QUICK_APP(FRONT, "QuickApp"),
    DING_TALK_MINI(FRONT, "DingTalkMini"),
    QQ_MINI(FRONT, "QQMini"),

    OTHER(FRONT, "Other"),
    /** No lib */
    NO_LIB(FRONT, "NoLib"),
    ;

    private EndType endType;
    private String cname;
    private boolean importer;

    private static final Map<String, LibType> CNAME_MAP;

    static {
        // Built once at class load from every constant except OTHER; OTHER still comes back for
        // its own name through the getOrDefault fallback.
        CNAME_MAP = new HashMap<>(256, 0.1f);
        for (LibType libType : values()) {
            if (!OTHER.name().equals(libType.name())) {
                CNAME_MAP.put(libType.cname, libType);
            }
        }
    }

    LibType(EndType endType, String cname) {
        this(endType, cname, false);
    }

    LibType(EndType endType, String cname, boolean importer) {
        this.endType = endType;
        this.cname = cname;
        this.importer = importer;
    }

    public static LibType instanceOf(String name) {
        // Exact, case-sensitive match on the display name: "Android" gives ANDROID, but "android"
        // or null gives OTHER.
        return CNAME_MAP.getOrDefault(name, OTHER);
    }

    public EndType getEndType() {
        return endType;
    }

    public String getCname() {
        return cname;
    }

    public boolean isImporter() {
        return importer;
    }

    /**
     * True only for back-end kinds that are not import tools, so JAVA is true while BATCH_IMPORTER
     * and every front-end kind are false.
     */
    public boolean isBackendSdk() {
        return endType == BACK && !importer;
    }
}
