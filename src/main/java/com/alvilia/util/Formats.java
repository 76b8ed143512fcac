/*
 * Static helpers render durations, byte counts, frequencies, percentages, dates, collections and
 * stack traces as text, and parse hex and unit-suffixed duration strings. The shared DecimalFormat
 * and DateFormat fields hold mutable state. Each method that uses one is static synchronized, so
 * those calls serialize on the Formats class lock, and the recursion in formatElapsed re-enters
 * that lock.
 */
package com.alvilia.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Collection;

import com.alvilia.imogen.error.LocatedException;

public final class Formats
{
    private static DecimalFormat oneDecimalFormat = new DecimalFormat("##.0");

    private static DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    private static DecimalFormat twoDecimalFormat = new DecimalFormat("##0.00");

    /**
     * Writes at most two adjacent units, from the largest nonzero one down to seconds.
     * nonZeroSoFar counts the units written, and the method returns when it reaches two. For
     * example, 90061000 gives "1d1h", 61500 gives "1m1s" and 999 gives "999ms".
     */
    public final static String shortDuration(long diff)
    {
        String label = "";
        int nonZeroSoFar = 0;

        long days;
        if ((days = diff / 86400000L) > 0)
        {
            label += days + "d";
            diff -= days * 86400000L;
            nonZeroSoFar++;
        }
        long hours;
        // After a larger unit has been written, this one is written even when it is zero, so
        // 86400000 gives "1d0h".
        if ((hours = diff / 3600000L) > 0 || (nonZeroSoFar > 0))
        {
            label += hours + "h";
            diff -= hours * 3600000L;
            if (++nonZeroSoFar == 2)
                return label;
        }
        long minutes;
        if ((minutes = diff / 60000L) > 0 || (nonZeroSoFar > 0))
        {
            label += minutes + "m";
            diff -= minutes * 60000L;
            if (++nonZeroSoFar == 2)
                return label;
        }
        long seconds;
        if ((seconds = diff / 1000L) > 0 || (nonZeroSoFar > 0))
        {
            label += seconds + "s";
            if (++nonZeroSoFar == 2)
                return label;
        }
        if (nonZeroSoFar == 0)
        {
            label += diff + "ms";
        }

        return label;
    }

    /**
     * Writes every unit from the largest nonzero one down to seconds, in plural form and separated
     * by spaces, but stops after minutes when days were written. For example, 3661000 gives "1
     * hours 1 minutes 1 seconds", and 90061000 gives "1 days 1 hours 1 minutes " with a trailing
     * space.
     */
    public static String longDuration(long diff)
    {
        String label = "";
        int nonZeroSoFar = 0;

        long days;
        if ((days = diff / 86400000L) > 0)
        {
            label += days + " days ";
            diff -= days * 86400000L;
            nonZeroSoFar++;
        }
        long hours;
        if ((hours = diff / 3600000L) > 0 || (nonZeroSoFar > 0))
        {
            label += hours + " hours ";
            diff -= hours * 3600000L;
            nonZeroSoFar++;
        }
        long minutes;
        if ((minutes = diff / 60000L) > 0 || (nonZeroSoFar > 0))
        {
            label += minutes + " minutes ";
            diff -= minutes * 60000L;
            if (++nonZeroSoFar == 3)
                return label;
        }
        long seconds = diff / 1000L;
        label += seconds + " seconds";

        return label;
    }

    /**
     * Units are powers of 1024. Below 1000 B the value is printed raw; below 1000 KiB it is KB
     * with one decimal; below 100 MiB it is MB with one decimal; below 1000 MiB it is whole MB,
     * truncated; otherwise it is GB with one decimal. For example, 1536 gives "1.5 KB" and
     * 157286400 gives "150 MB", while negative input lands in the raw branch.
     */
    public static synchronized final String formatBytes(long bytes)
    {
        if (bytes < 1000L)
        {
            return bytes + " B";
        }
        else if (bytes >> 10 < 1000L)
        {
            return oneDecimalFormat.format((double) bytes / 1024.0) + " KB";
        }
        else if (bytes >> 20 < 100L)
        {
            return oneDecimalFormat.format((double) bytes / (1024.0 * 1024.0)) + " MB";
        }
        else if (bytes >> 20 < 1000L)
        {
            return bytes / (1024L * 1024L) + " MB";
        }

        return oneDecimalFormat.format((double) bytes / (1024.0 * 1024.0 * 1024.0)) + " GB";
    }

    /**
     * Gives "{a,b}" with no spaces, and "{}" when the collection is empty; a null element throws
     * NullPointerException.
     */
    public static String collectionToString(Collection collection)
    {
        StringBuilder coll = new StringBuilder();
        coll.append("{");
        boolean first = true;
        for (Object o : collection)
        {
            if (!first)
            {
                coll.append(",");
            }
            else
            {
                first = false;
            }
            coll.append(o.toString());
        }
        coll.append("}");
        return coll.toString();
    }

    public static String arrayToString(Object[] array)
    {
        StringBuilder coll = new StringBuilder();
        coll.append("{");
        boolean first = true;
        for (Object o : array)
        {
            if (!first)
            {
                coll.append(",");
            }
            else
            {
                first = false;
            }
            coll.append(o.toString());
        }
        coll.append("}");
        return coll.toString();
    }

    /**
     * The boxed long is formatted as epoch milliseconds, in the time zone and locale the formatter
     * took when the class loaded.
     */
    public static synchronized String formatDateTime(long timeInUTC)
    {
        return dateTimeFormat.format(timeInUTC);
    }

    public static String joinCommaSeparated(Collection values)
    {
        StringBuilder coll = new StringBuilder();
        boolean first = true;
        for (Object o : values)
        {
            if (!first)
            {
                coll.append(", ");
            }
            else
            {
                first = false;
            }
            coll.append(o.toString());
        }
        return coll.toString();
    }

    /**
     * The checks run in order, so very large values return fixed text before any minute split.
     * Above one minute it writes whole minutes and recurses once on the remainder: 125000 gives "2
     * minutes, 5.00 seconds" and 60050 gives "1 minute, 50 ms", while exactly 60000 gives "60.00
     * seconds".
     */
    public static synchronized String formatElapsed(long elapsed)
    {
        if (elapsed > 999999999L)
            return "job failed";

        if (elapsed > 24 * 60 * 60 * 1000L)
            return "more than 1 day";

        if (elapsed < 100)
            return elapsed + " ms";

        if (elapsed > 60 * 1000)
        {
            int minutes = (int) (elapsed / 60000L);
            if (minutes > 1)
            {
                return minutes + " minutes, " + formatElapsed(elapsed - minutes * 60000L);
            }
            else
            {
                return "1 minute, " + formatElapsed(elapsed - minutes * 60000L);
            }
        }
        else
        {
            return twoDecimalFormat.format(elapsed / 1000d) + " seconds";
        }
    }

    public static String formatSignedBytes(long bytes)
    {
        if (bytes >= 0L)
            return formatBytes(bytes);

        return "-" + formatBytes(-bytes);
    }

    /**
     * Pads with spaces, then cuts the result to exactly n characters: ("abc", 5) gives "abc  " and
     * ("abcdef", 3) gives "abc".
     */
    public static String padRight(String s, int n)
    {
        while (s.length() < n)
        {
            s = s + " ";
        }
        return s.substring(0, n);
    }

    /**
     * The frames follow the throwable's text, one per line, and then each cause is appended
     * recursively after "Caused by:". The cause != e test stops a throwable that names itself as
     * its own cause.
     */
    public static String stackTraceToString(Throwable e)
    {
        StackTraceElement[] trace = e.getStackTrace();

        StringBuffer result = new StringBuffer();

        result.append(e.toString() + ":\n" + formatStackTrace(trace));

        Throwable cause;

        if ((cause = e.getCause()) != null && cause != e)
        {
            result.append("Caused by:\n" + stackTraceToString(cause));
        }

        return (result.toString());
    }

    public static String formatStackTrace(StackTraceElement[] trace)
    {
        StringBuilder result = new StringBuilder();

        for (StackTraceElement element : trace)
        {
            result.append(element);
            result.append("\n");
        }

        return (result.toString());
    }

    /**
     * Leaves out every frame up to and including the first one whose text starts with from; if no
     * frame matches, the result is empty.
     */
    public static String formatStackTraceFrom(StackTraceElement[] trace, String from)
    {
        boolean writing = false;

        StringBuilder result = new StringBuilder();

        for (StackTraceElement element : trace)
        {
            if (writing)
            {
                result.append(element);
                result.append("\n");
            }
            else
            {
                if (element.toString().startsWith(from))
                {
                    writing = true;
                }
            }
        }

        return (result.toString());
    }

    /**
     * For example, 1500 gives "1.50 GHz", with the decimal separator taken from the default
     * locale.
     */
    public final static String formatFrequency(long frequencyInMHz)
    {
        if (frequencyInMHz < 1000)
        {
            return frequencyInMHz + " MHz";
        }
        else if (frequencyInMHz < 1000000)
        {
            return String.format("%.02f GHz", (double) frequencyInMHz / 1000.0d);
        }
        else
        {
            return String.format("%.02f THz", (double) frequencyInMHz / 1000000.0d);
        }
    }

    public static String wrapText(String input, int maxLineLength)
    {
        StringBuilder output = new StringBuilder();
        int currentLinePosition = 0;
        for (int i = 0; i < input.length(); i++)
        {
            char nextChar = input.charAt(i);
            // Whitespace turns into a line break once the current line has passed maxLineLength
            // characters; words are never split, so a line can run longer.
            if (Character.isWhitespace(nextChar) && currentLinePosition > maxLineLength)
            {
                nextChar = '\n';
            }
            // Any newline restarts the count, so with maxLineLength 3 the input "abcd ef" breaks
            // after abcd, where the position has reached 4.
            if (nextChar == '\n')
            {
                currentLinePosition = 0;
            }
            else
            {
                currentLinePosition++;
            }
            output.append(nextChar);
        }

        return output.toString();
    }

    /**
     * Strings of up to 8 digits are parsed directly. Longer strings are split into the last 8
     * digits and the rest, which lets 16 digits with the top bit set produce a negative long that
     * a single Long.parseLong call rejects. Any NumberFormatException returns 0.
     */
    public static Long parseHexLong(String value)
    {
        try
        {
            if (value.length() <= 8)
            {
                return Long.parseLong(value, 16);
            }
            else
            {
                long low = Long.parseLong(value.substring(value.length() - 8), 16);
                long high = Long.parseLong(value.substring(0, value.length() - 8), 16);
                // When high is below 2^32, rotating by 32 is the same as shifting, and low fills
                // the lower half, so "1FFFFFFFF" gives 0x1FFFFFFFF.
                return Long.rotateLeft(high, 32) + low;
            }
        }
        catch (NumberFormatException ex)
        {
        }

        return 0L;
    }

    public static synchronized String formatPercent(double value)
    {
        return oneDecimalFormat.format(value) + "%";
    }

    public static long parseDuration(String timeValue) throws LocatedException
    {
        timeValue = timeValue.trim();
        if (timeValue.length() == 0)
            return 0L;

        // This is the millisecond multiplier, and it stays 1 when there is no unit letter. Because
        // it is a long, the final multiplication runs in long arithmetic.
        long result = 1;

        // The letter is lower-cased, so "5M" also means minutes.
        char lastChar = Character.toLowerCase(timeValue.charAt(timeValue.length() - 1));

        if (Character.isLetter(lastChar))
        {
            // larger units fall through to the smaller ones down to seconds
            switch (lastChar)
            {
                case 'd':
                    // For "2d", the multiplier becomes 24*60*60 and is then multiplied by 1000
                    // below, giving 172800000.
                    result *= 24;
                case 'h':
                    result *= 60;
                case 'm':
                    result *= 60;
                    break;
                case 's':
                    break;
                default:
                    throw new LocatedException("Illegal time value, " + timeValue + " - last character should be d, h, m or s");
            }

            result *= 1000;

            // Leaves only the number, so "2h" gives 2 * 3600000.
            timeValue = timeValue.substring(0, timeValue.length() - 1);
        }

        // A number without a unit letter is taken as milliseconds; it must fit an int, and
        // non-numeric text throws NumberFormatException rather than LocatedException.
        return Integer.parseInt(timeValue) * result;
    }
}
