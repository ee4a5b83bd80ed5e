/*
 * Immutable holder for fields parsed from a user-agent string: bot, operating system, browser and
 * mobile device details. The fluent getters are read as botName() rather than getBotName(). The
 * constructor is package-private, so code outside the package gets instances through builder().
 * Setters on the builder collect values, and build() copies them into a new UserAgent.
 */
package com.sensorsdata.analytics.extractor.model;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * No setters are generated, so fields stay as passed to the constructor; any field never given to
 * the builder reads as null.
 */
@ToString
@Getter
@Accessors(fluent = true)
public class UserAgent {
    private String botName;
    private String osName;
    private String osVersion;
    private String browserName;
    private String browserVersion;
    private String mobileBrand;
    private String mobileType;
    private String mobileModel;

    /**
     * Takes all eight values positionally in the order the builder passes them, so adding a field
     * means updating both the parameter list and build().
     */
    UserAgent(String botName, String osName, String osVersion, String browserName, String browserVersion, String mobileBrand, String mobileType, String mobileModel) {
        this.botName = botName;
        this.osName = osName;
        this.osVersion = osVersion;
        this.browserName = browserName;
        this.browserVersion = browserVersion;
        this.mobileBrand = mobileBrand;
        this.mobileType = mobileType;
        this.mobileModel = mobileModel;
    }

    public static UserAgentBuilder builder() {
        return new UserAgentBuilder();
    }

    @ToString
    public static class UserAgentBuilder {
        private String botName;
        private String osName;
        private String osVersion;
        private String browserName;
        private String browserVersion;
        private String mobileBrand;
        private String mobileType;
        private String mobileModel;

        /**
         * Package-private, so outside the package a builder is obtained only through
         * UserAgent.builder().
         */
        UserAgentBuilder() {
        }

        public UserAgentBuilder botName(String botName) {
            this.botName = botName;
            return this;
        }

        public UserAgentBuilder osName(String osName) {
            this.osName = osName;
            return this;
        }

        public UserAgentBuilder osVersion(String osVersion) {
            this.osVersion = osVersion;
            return this;
        }

        public UserAgentBuilder browserName(String browserName) {
            this.browserName = browserName;
            return this;
        }

        public UserAgentBuilder browserVersion(String browserVersion) {
            this.browserVersion = browserVersion;
            return this;
        }

        public UserAgentBuilder mobileBrand(String mobileBrand) {
            this.mobileBrand = mobileBrand;
            return this;
        }

        public UserAgentBuilder mobileType(String mobileType) {
            this.mobileType = mobileType;
            return this;
        }

        public UserAgentBuilder mobileModel(String mobileModel) {
            this.mobileModel = mobileModel;
            return this;
        }

        /**
         * Builds from the builder's current state, so calling build() again after more setters
         * gives a separate instance with the updated values.
         */
        public UserAgent build() {
            return new UserAgent(this.botName, this.osName, this.osVersion, this.browserName, this.browserVersion, this.mobileBrand, this.mobileType, this.mobileModel);
        }
    }
}
