/*
 * Checks the static input helpers with accepted and rejected samples: ValidationHelper.isValidName
 * for the name rule, and DateParser for parsing birthdays and for formatting dates as birthdays or
 * file names.
 */
package ru.zendavex.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.zendavex.utill.DateParser;
import ru.zendavex.utill.ValidationHelper;

/**
 * The checks of what the user types: the name rule of registration and the profile editor, and the
 * birthday and file-name dates.
 */
public class InputRulesTest {

    @Test
    public void namesTakeLettersOfAnyAlphabetDigitsAndFewSigns() {
        assertTrue(ValidationHelper.isValidName("Anna-Maria O'Neil Jr. 2"));
        assertTrue(ValidationHelper.isValidName("Наталья_1"));
        // A Latin letter followed by a combining acute accent passes, so combining marks count as
        // part of a letter.
        assertTrue(ValidationHelper.isValidName("Zoe\u0301"));
        assertTrue(ValidationHelper.isValidName("محمد"));
        assertTrue(ValidationHelper.isValidName(""));
        assertFalse(ValidationHelper.isValidName("anna@mail"));
        assertFalse(ValidationHelper.isValidName("<b>Bob</b>"));
        // A character written as a surrogate pair fails even after an accepted name, so the whole
        // string must match, not just a prefix.
        assertFalse(ValidationHelper.isValidName("Bob\uD83D\uDE00"));
        assertFalse(ValidationHelper.isValidName("Bob\nSmith"));
        assertFalse(ValidationHelper.isValidName(null));
    }

    @Test
    public void birthdaysAreParsedStrictly() {
        Date date = DateParser.stringToDate("5.3.1990", DateParser.SDF_BIRTHDAY);
        assertEquals(new GregorianCalendar(1990, Calendar.MARCH, 5).getTime(), date);
        assertEquals(date, DateParser.stringToDate(" 05.03.1990 ", DateParser.SDF_BIRTHDAY));
        // The 31st of February gives null instead of rolling over into March, so parsing is not
        // lenient.
        assertNull(DateParser.stringToDate("31.2.1990", DateParser.SDF_BIRTHDAY));
        assertNull(DateParser.stringToDate("5.13.1990", DateParser.SDF_BIRTHDAY));
        // Trailing text after a valid date also gives null, so the whole trimmed input must be
        // consumed.
        assertNull(DateParser.stringToDate("5.3.1990 12:00", DateParser.SDF_BIRTHDAY));
        assertNull(DateParser.stringToDate("1990-03-05", DateParser.SDF_BIRTHDAY));
        assertNull(DateParser.stringToDate("", DateParser.SDF_BIRTHDAY));
        assertNull(DateParser.stringToDate(null, DateParser.SDF_BIRTHDAY));

        Date taken = new GregorianCalendar(2024, Calendar.JANUARY, 31, 23, 59, 58).getTime();
        // Digits are zero-padded into year, month, day, an underscore, hours, minutes, seconds, an
        // underscore and milliseconds, so 23:59:58 with no millis ends in _235958_000.
        assertEquals("20240131_235958_000", DateParser.dateToString(taken, DateParser.DF_FILE));
        assertEquals("31.1.2024", DateParser.dateToString(taken, DateParser.SDF_BIRTHDAY));
        assertNull(DateParser.dateToString(null, DateParser.DF_FILE));
    }
}
