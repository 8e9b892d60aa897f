package com.brameto.common.utils;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class StringUtilTest {

    @Test
    public void hexTextRoundTrips() {
        byte[] bytes = {0x68, 0x0A, (byte) 0xFF};
        String hex = StringUtil.byteArrayToString(bytes);
        assertEquals("68 0A FF", hex);
        assertArrayEquals(bytes, StringUtil.stringToByteArray(hex));
    }

    @Test
    public void oneCharacterTokenGivesNull() {
        assertNull(StringUtil.stringToByteArray("68 6"));
    }
}
