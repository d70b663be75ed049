/*
 * Checks that Sequence.nextValue returns 16 lowercase hex digits whose first 12 are the
 * yyMMddHHmmss time of the call, and that two calls in a row differ.
 */
package com.ralvalor.fastdfs.client.sdk.impl;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class SequenceTest {

    @Test
    public void nextValueIsTheTimeOfTheCallAndANewNumber() {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
        String previous = Sequence.nextValue();
        String before = format.format(new Date());
        String value = Sequence.nextValue();
        String after = format.format(new Date());
        assertTrue(value, value.matches("[0-9a-f]{16}"));
        // The prefix may match the time taken just before or just after, which allows for a second
        // changing between them.
        assertTrue(value, Arrays.asList(before, after).contains(value.substring(0, 12)));
        assertNotEquals(previous, value);
    }

}
