/*
 * Pins the output of PlayerTextFormatter and StringUtils on chosen inputs: play times, quality
 * labels, durations in two styles, sizes, prices, numbers, HTML cleanup, answer checks, a phone
 * mask and date ranges.
 */
package com.torrodex.cto51_aliplayer.baseutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.torrodex.cto51_aliplayer.baseutils.util.PlayerTextFormatter;
import com.torrodex.cto51_aliplayer.baseutils.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

    @Test
    public void playerTimesAndQualityNames() {
        // Parts of a second are dropped, so 999 ms shows 00:00.
        assertEquals("00:00", PlayerTextFormatter.formatMs(999));
        assertEquals("01:05", PlayerTextFormatter.formatMs(65000));
        assertEquals("10:00", PlayerTextFormatter.formatMs(600000));
        // The hour field appears only from one hour up: 3725000 ms is 1 h 2 min 5 s.
        assertEquals("01:02:05", PlayerTextFormatter.formatMs(3725000));
        assertEquals("12:00:09", PlayerTextFormatter.formatMs(43209000));

        assertEquals("高清", PlayerTextFormatter.formatQuality("HD"));
        assertEquals("标清", PlayerTextFormatter.formatQuality("SD"));
        // The quality match is case-sensitive: "od" gets a label but "OD" gets an empty string.
        assertEquals("原画", PlayerTextFormatter.formatQuality("od"));
        assertEquals("", PlayerTextFormatter.formatQuality("OD"));
    }

    @Test
    public void durationsInSecondsAndMilliseconds() {
        // Under an hour the form is mm:ss; from an hour up the hours are unpadded and not wrapped
        // at 24, so 90000 s reads 25:00:00.
        assertEquals("02:05", StringUtils.secondToString(125));
        assertEquals("1:02:05", StringUtils.secondToString(3725));
        assertEquals("25:00:00", StringUtils.secondToString(90000));
        // stringForTime takes milliseconds and drops the fraction: 3725999 ms is 3725 s.
        assertEquals("1:02:05", StringUtils.stringForTime(3725999));

        // With hours present, zero minutes and seconds are still written. Without hours, zero
        // seconds are dropped, and zero in all gives null.
        assertEquals("1小时0分钟0秒", StringUtils.secondToStringChinese(3600));
        assertEquals("2分钟", StringUtils.secondToStringChinese(120));
        assertEquals("2分钟5秒", StringUtils.secondToStringChinese(125));
        assertEquals("5秒", StringUtils.secondToStringChinese(5));
        assertNull(StringUtils.secondToStringChinese(0));
    }

    @Test
    public void sizesPricesAndNumbers() {
        // Units step by 1024: 512 B is 0.5 KB and 1572864 B is 1.5 MB. String.format keeps the
        // expected decimal sign in the default locale.
        assertEquals("0KB", StringUtils.fmtSpace(0));
        assertEquals(String.format("%.2fKB", 0.5), StringUtils.fmtSpace(512));
        assertEquals(String.format("%.2fMB", 1.5), StringUtils.fmtSpace(1572864));
        assertEquals(String.format("%.2fGB", 2.0), StringUtils.fmtSpace(2L * 1024 * 1024 * 1024));
        // 1.5 GB reads as 2.0 GB, and a negative size as 0.
        assertEquals(2.0, StringUtils.fmtSpaceToGB(3L * 512 * 1024 * 1024), 0);
        assertEquals(0.0, StringUtils.fmtSpaceToGB(-1), 0);
        // The price is rounded to two places: 12.345 becomes 12.35.
        assertEquals(12.35, StringUtils.formatPrice("12.345"), 0);

        assertEquals(42, StringUtils.integerOf("42"));
        // Text that is not a number, and null, both give 0.
        assertEquals(0, StringUtils.integerOf("x"));
        assertEquals(0, StringUtils.integerOf(null));
    }

    @Test
    public void htmlAnswersAndParts() {
        // The style block and outer spaces go, and each img gets a width-fitting style.
        assertEquals("<p>a</p><img style='max-width:100%;height:auto;' src='x'>",
                StringUtils.delHTMLTag(" <STYLE>p{}\n</STYLE><p>a</p><img src='x'> "));
        // Every tag goes, including self-closing ones, leaving only the text.
        assertEquals("ab", StringUtils.filterHtmlTag("<b>a</b><br/>b"));

        // An empty list counts as answered; a null list, or any empty or null answer, does not.
        assertTrue(StringUtils.isAnswered(Collections.<String>emptyList()));
        assertFalse(StringUtils.isAnswered(null));
        assertFalse(StringUtils.isAnswered(Arrays.asList("A", "")));
        assertFalse(StringUtils.isAnswered(Arrays.asList("A", null)));

        // Arrays of equal length are joined; arrays of different lengths give null.
        assertEquals("abcdef", StringUtils.pvRefer("abc".toCharArray(), "def".toCharArray()));
        assertNull(StringUtils.pvRefer("ab".toCharArray(), "def".toCharArray()));
    }

    @Test
    public void phoneNumberIsMaskedOnlyWhenPrivate() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        // A private number keeps its first 3 and last 4 digits with four stars between.
        StringUtils.hideMiddleOfPhone(view, "12345678901", true);
        assertEquals("123****8901", view.getText().toString());

        StringUtils.hideMiddleOfPhone(view, "12345678901", false);
        assertEquals("12345678901", view.getText().toString());

        // A null number leaves the view with empty text.
        StringUtils.hideMiddleOfPhone(view, null, true);
        assertEquals("", view.getText().toString());
    }

    @Test
    public void twoDatesShareTheirDayAndYear() {
        // The same day shows the date once; the same year shows both dates; different years add
        // the year to each. Both seconds and milliseconds are accepted as input.
        long start = at(2024, 3, 5, 9, 30);
        assertEquals("03月05日 09:30~11:00",
                StringUtils.transformTwoDate(seconds(start), seconds(at(2024, 3, 5, 11, 0))));
        assertEquals("03月05日09:30~04月01日08:00",
                StringUtils.transformTwoDate(String.valueOf(start), String.valueOf(at(2024, 4, 1, 8, 0))));
        assertEquals("2024年03月05日09:30~2025年01月02日10:15",
                StringUtils.transformTwoDate(seconds(start), seconds(at(2025, 1, 2, 10, 15))));
    }

    /**
     * The month is given 1-based and shifted for Calendar; clear() zeroes seconds and milliseconds
     * in the default time zone.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    private static String seconds(long millis) {
        return String.valueOf(millis / 1000);
    }
}
