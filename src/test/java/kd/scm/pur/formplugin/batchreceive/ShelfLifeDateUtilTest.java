/*
 * Checks ShelfLifeDateUtil.shelflifeDateCal, which moves a start date by a shelf life in days,
 * months or years under rule 0, 1 or 2. Results are compared as yyyy-MM-dd text.
 */
package kd.scm.pur.formplugin.batchreceive;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.orm.DataStore;

public class ShelfLifeDateUtilTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    /**
     * Parses a yyyy-MM-dd date and turns the checked ParseException into an unchecked one.
     */
    private static Date day(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String cal(String unit, int shelflife, String from, String rule) {
        return new SimpleDateFormat("yyyy-MM-dd").format(ShelfLifeDateUtil.shelflifeDateCal(unit, shelflife, day(from), rule));
    }

    @Test
    public void daysByEachRule() {
        // Rule 0 adds the days as given; rule 1 ends one day earlier because the start day counts.
        assertEquals("2024-03-11", cal("day", 10, "2024-03-01", "0"));
        assertEquals("2024-03-10", cal("day", 10, "2024-03-01", "1"));
        // Backwards, rule 1 also counts the start day.
        assertEquals("2023-02-20", cal("day", -10, "2023-03-01", "1"));
        // Rule 2 moves the result to its month's last day: the 25th plus 10 days lands early in
        // the next month, then goes to that month's end.
        assertEquals("2024-04-30", cal("day", 10, "2024-03-25", "2"));
        // Capped at 36500 days.
        assertEquals(cal("day", 36500, "2024-03-01", "0"), cal("day", 40000, "2024-03-01", "0"));
    }

    @Test
    public void monthsAndYearsByEachRule() {
        assertEquals("2025-01-15", cal("month", 12, "2024-01-15", "0"));
        assertEquals("2025-01-14", cal("month", 12, "2024-01-15", "1"));
        assertEquals("2024-01-15", cal("month", -12, "2025-01-14", "1"));
        // One month after the 10th is the next month's 10th, which rule 2 pushes to that month's
        // last day, the 29th in a leap year.
        assertEquals("2024-02-29", cal("month", 1, "2024-01-10", "2"));
        assertEquals("2026-02-09", cal("year", 2, "2024-02-10", "1"));
        assertEquals("2025-02-28", cal("year", 1, "2024-02-10", "2"));
    }

    @Test
    public void unknownUnitOrRuleAddsPlainDays() {
        // An unknown unit or rule falls back to adding the number as days, so 3 from the first
        // gives the fourth.
        assertEquals("2024-03-04", cal("week", 3, "2024-03-01", "0"));
        assertEquals("2024-03-04", cal("month", 3, "2024-03-01", "9"));
    }
}
