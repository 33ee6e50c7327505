/*
 * Checks the timer text boundaries, dropping of partial seconds, the hours form, that the percent
 * and time conversions invert each other at 25% of 10 s, and zero duration.
 */
package com.callenor.khotba.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void timerAndProgressConversionsAgree() {
        assertEquals("00:00", Utils.millisToTimer(999));
        assertEquals("01:05", Utils.millisToTimer(65_000));
        assertEquals("1:00:05", Utils.millisToTimer(3_605_000));
        assertEquals(25, Utils.getProgressPercentage(2_500, 10_000));
        assertEquals(2_500, Utils.progressToTimer(25, 10_000));
        assertEquals(0, Utils.getProgressPercentage(0, 0));
    }
}
