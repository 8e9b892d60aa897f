/*
 * Unit tests InterceptorTools.DoCheckValue(position, rule, text, hex). Position "0" checks the
 * whole text; "n" or "name:n" checks the nth item counting from 1, a character in text mode and a
 * space-separated pair in hex mode.
 */
package com.brameto.views.network.tools;

import org.junit.Test;

import static com.brameto.views.network.tools.InterceptorTools.DoCheckValue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InterceptorToolsTest {

    @Test
    public void containsRulesAtIndexZero() {
        // At position 0, "=" matches a substring, "!=" its absence, "in" any listed value, "all"
        // every value, while "out" and "!all" pass here only when no value occurs; an empty rule
        // never matches.
        assertTrue(DoCheckValue("0", "@=:ell", "hello", false));
        assertFalse(DoCheckValue("0", "@=:xyz", "hello", false));
        assertTrue(DoCheckValue("0", "@!=:xyz", "hello", false));
        assertFalse(DoCheckValue("0", "@!=:ell", "hello", false));
        assertTrue(DoCheckValue("0", "@in:xyz,ell", "hello", false));
        assertFalse(DoCheckValue("0", "@out:xyz,ell", "hello", false));
        assertTrue(DoCheckValue("0", "@out:xyz,abc", "hello", false));
        assertTrue(DoCheckValue("0", "@all:he,lo", "hello", false));
        assertFalse(DoCheckValue("0", "@all:he,xy", "hello", false));
        assertTrue(DoCheckValue("0", "@!all:xy,ab", "hello", false));
        assertFalse(DoCheckValue("0", "@!all:xy,he", "hello", false));
        assertFalse(DoCheckValue("0", "", "hello", false));
    }

    @Test
    public void positionRulesCountFromOneInTextAndHex() {
        // Position 2 of "hello" is 'e'; 9 lies past the end, so no match.
        assertTrue(DoCheckValue("2", "@=:e", "hello", false));
        assertFalse(DoCheckValue("1", "@=:e", "hello", false));
        assertTrue(DoCheckValue("name:2", "@=:e", "hello", false));
        assertFalse(DoCheckValue("9", "@=:e", "hello", false));
        assertTrue(DoCheckValue("2", "@=:1B", "0A 1B 2C", true));
        // At a hex position the whole pair must match: "1" does not match 1B.
        assertFalse(DoCheckValue("2", "@=:1", "0A 1B 2C", true));
        assertTrue(DoCheckValue("3", "@in:2C,3D", "0A 1B 2C", true));
    }
}
