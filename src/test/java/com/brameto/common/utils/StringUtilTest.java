/*
 * Checks StringUtil's hex text conversion in both directions and whether getDateNow holds up under
 * concurrent use. Eight callers run for three seconds. Each parses every result with its own
 * SimpleDateFormat and requires it to fall between clock readings taken just before and after the
 * call. Formatting state mixed up across threads would show as text that fails to parse or lands
 * outside that window.
 */
package com.brameto.common.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class StringUtilTest {

    @Test
    public void hexTextRoundTrips() {
        byte[] bytes = {0x68, 0x0A, (byte) 0xFF};
        String hex = StringUtil.byteArrayToString(bytes);
        // Each byte prints as two uppercase digits, single spaces between, and 0x0A keeps its
        // leading zero.
        assertEquals("68 0A FF", hex);
        assertArrayEquals(bytes, StringUtil.stringToByteArray(hex));
    }

    @Test
    public void concurrentCallsEachGiveTheTimeOfTheCall() throws Exception {
        String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
        long end = System.currentTimeMillis() + 3000;
        List<Callable<String>> callers = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            callers.add(() -> {
                SimpleDateFormat own = new SimpleDateFormat(pattern);
                while (System.currentTimeMillis() < end) {
                    long before = System.currentTimeMillis();
                    String now = StringUtil.getDateNow(pattern);
                    long after = System.currentTimeMillis();
                    ParsePosition position = new ParsePosition(0);
                    Date read = own.parse(now, position);
                    // The parse must consume the whole string. The bounds are inclusive because
                    // the pattern keeps full milliseconds.
                    if (read == null || position.getIndex() != now.length() || read.getTime() < before || read.getTime() > after) {
                        return now + " is not a time in [" + own.format(new Date(before)) + ", " + own.format(new Date(after)) + "]";
                    }
                }
                // null marks a caller that saw no bad time; any text is the failure message that
                // assertNull prints.
                return null;
            });
        }
        ExecutorService pool = Executors.newFixedThreadPool(callers.size());
        try {
            for (Future<String> result : pool.invokeAll(callers)) {
                assertNull(result.get());
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    public void oneCharacterTokenGivesNull() {
        // One short token makes the whole conversion give null, not a partial array.
        assertNull(StringUtil.stringToByteArray("68 6"));
    }
}
