/*
 * Checks that ISO8601 text reads back to the same instant and zone, and that HttpHelper reports an
 * error status as a Response while a URL without a protocol throws.
 */
package com.ralnevan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnevan.sdk.util.HttpHelper;
import com.ralnevan.sdk.util.ISO8601;

import org.junit.Test;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

/** The timestamp and HTTP rules that the jobs rest on. */
public class FoundationsTest extends Host {

    @Test
    public void timestampReadsBackToTheMillisecondWithItsZone() throws Exception {
        Calendar written = Calendar.getInstance(TimeZone.getTimeZone("GMT+05:30"));
        written.setTimeInMillis(1234567890123L);

        String text = ISO8601.toString(written);
        Calendar read = ISO8601.toCalendar(text);

        // 1234567890123 ms is 23:31:30.123 UTC; adding the +05:30 offset gives 05:01:30.123 on the
        // next day.
        assertEquals("2009-02-14T05:01:30.123+05:30", text);
        assertEquals(written.getTimeInMillis(), read.getTimeInMillis());
        // Equal hours show the read calendar keeps the written zone, not the device's default.
        assertEquals(written.get(Calendar.HOUR_OF_DAY), read.get(Calendar.HOUR_OF_DAY));
        try {
            ISO8601.toCalendar("yesterday");
            fail();
        } catch (ParseException expected) {
        }
    }

    @Test
    public void errorStatusIsAResponseAndABadUrlThrows() throws Exception {
        HttpHelper.Response refused = HttpHelper.postJson("https://sdk.api.push-gateway.example/2.0/users/register", "not json");
        assertEquals(400, refused.getHttpResponseCode());
        assertEquals("Bad Request", refused.getHttpResponseMessage());
        try {
            // Without a scheme, the URL constructor throws before any request is made.
            HttpHelper.get("sdk.api.push-gateway.example/2.0/tags/x/tags");
            fail();
        } catch (MalformedURLException expected) {
        }
    }
}
