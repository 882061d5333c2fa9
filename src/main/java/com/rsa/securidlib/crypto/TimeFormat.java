package com.rsa.securidlib.crypto;

import java.util.TimeZone;

/**
 * Layouts of a time for TimeEncoder. All token times are read and written in TIME_ZONE (UTC).
 */
public enum TimeFormat {
    /** Year, month, day, hour, minute, second: 14 digits. */
    DEFAULT("yyyyMMddHHmmss");

    public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("UTC");

    final String pattern;

    TimeFormat(String pattern) {
        this.pattern = pattern;
    }
}
