/*
 * Renames a Java property to its JSON key by putting an underscore before each upper-case letter
 * and lower-casing that letter, while copying every other character unchanged.
 */
package com.sensorsdata.platform.common.data;

import shaded.com.fasterxml.jackson.databind.PropertyNamingStrategy;

/**
 * camelCase to lower_case with underscores, like SNAKE_CASE, except that a leading underscore is
 * kept: "_flushTime" gives "_flush_time".
 */
public class CamelCaseToLowerCasePermitUnderscorePrefix extends PropertyNamingStrategy.PropertyNamingStrategyBase {

    @Override
    public String translate(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        StringBuilder result = new StringBuilder(input.length() * 2);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (Character.isUpperCase(c)) {
                // No underscore goes before a first capital or after an existing underscore: "a_B"
                // gives "a_b", and "URL" gives "u_r_l".
                if (result.length() > 0 && result.charAt(result.length() - 1) != '_') {
                    result.append('_');
                }
                result.append(Character.toLowerCase(c));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
