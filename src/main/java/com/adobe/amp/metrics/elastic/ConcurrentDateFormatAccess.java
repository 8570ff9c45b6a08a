package com.adobe.amp.metrics.elastic;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * The date suffix of the daily runtime index, safe to use from any thread.
 */
public class ConcurrentDateFormatAccess {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy.MM.dd");

    private ConcurrentDateFormatAccess() {
    }

    /**
     * @return today's local date, for example "2024.05.31"
     */
    public static String getDateStr() {
        return LocalDate.now().format(FORMAT);
    }
}
