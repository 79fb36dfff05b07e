/*
 * Checks that a tag added before registration is queued with its TagIntentService alarm armed, and
 * reaches the gateway under the new xid once that alarm fires after registration. Later add and
 * untag calls must leave only the newest tag on the gateway and the queue empty.
 */
package com.ralnevan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.sdk.api.RalnevanSDK;
import com.ralnevan.sdk.db.TagTasksQueue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** J6 tags. */
public class TagsTest extends Host {

    @Test
    public void tagsWaitForRegistrationThenChangeWhatTheGatewayHolds() throws Exception {
        RalnevanSDK.addTag(app(), "early");
        settle();
        runServices();
        assertEquals(1, new TagTasksQueue(app()).elementCount());
        assertTrue(alarmedServices().contains("com.ralnevan.sdk.alarm.TagIntentService"));

        String xid = register();
        fireAlarms();
        assertEquals(Collections.singletonList("early"), gateway.tags(xid));

        RalnevanSDK.addTag(app(), "late");
        settle();
        RalnevanSDK.unTag(app(), "early");
        settle();
        runServices();
        assertEquals(Arrays.asList("late"), gateway.tags(xid));
        assertEquals(0, new TagTasksQueue(app()).elementCount());
    }
}
