package com.sensorsdata.analytics.extractor.common;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ExtractorConstantsTest {
    @Test
    void chooseOneBySeedSplitsOnAnySeparatorAndPicksByHash() {
        // "a".hashCode() is 97 and 97 % 3 is 1
        assertEquals("y", ExtractorConstants.chooseOneBySeed(" x;;y,\tz ", "a"));
        // this seed hashes to Integer.MIN_VALUE, whose remainder by 3 is -2
        assertEquals("z", ExtractorConstants.chooseOneBySeed("x y z", "polygenelubricants"));
        assertThrows(ArithmeticException.class, () -> ExtractorConstants.chooseOneBySeed(" ;, ", "a"));
    }
}
