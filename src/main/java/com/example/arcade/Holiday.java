package com.example.arcade;

import java.time.LocalDate;
import java.time.Month;

/**
 * Seasonal date check for holiday extras.
 */
public final class Holiday {
    private Holiday() {}

    /** Christmas season: December, and the first six days of January. */
    public static boolean season() {
        return season(LocalDate.now());
    }

    /**
     * This uses the system default zone for the current date. January 1 to 6 counts as in season
     * and January 7 does not.
     */
    public static boolean season(LocalDate date) {
        return date.getMonth() == Month.DECEMBER
                || date.getMonth() == Month.JANUARY && date.getDayOfMonth() <= 6;
    }
}
