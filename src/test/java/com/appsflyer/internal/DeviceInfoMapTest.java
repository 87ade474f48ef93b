/*
 * Checks DeviceInfoMap under Robolectric: one test builds it from a parameter map and inspects
 * what AFLogger wrote to the shadow log, the other checks the byte masking and hashing helpers.
 */
package com.appsflyer.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoMapTest {

    @Test
    public void missingParametersAreLoggedThroughAFLogger() {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, Object> params = new HashMap<>();
        params.put("other", "value");
        try {
            // The constructor is expected to throw; catching any Throwable lets the log checks
            // below still run.
            new DeviceInfoMap(params, context);
            fail("the blank decoders end the constructor");
        } catch (Throwable expected) {
            // the strings that the class hides are blank in this source
        }

        // ShadowLog keeps Log calls by tag, and "AFLogger" is the tag AFLogger uses at both
        // levels.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AFLogger");
        assertEquals(2, logs.size());
        // Order matters: first the error entry carrying the exception, then the debug entry whose
        // text names it.
        assertEquals(Log.ERROR, logs.get(0).type);
        assertTrue(logs.get(0).throwable instanceof NullPointerException);
        assertEquals(Log.DEBUG, logs.get(1).type);
        assertTrue(logs.get(1).msg.contains(NullPointerException.class.getName()));
    }

    @Test
    public void valueRulesMaskBytesAndHash() throws Exception {
        byte[] masked = DeviceInfoMap.ByteUtil.xorBytes(DeviceInfoMap.ByteUtil.toBytes("AAAA"));
        // The mask alternates 42 and 43 by position, so 'A' (65) becomes 107, 106, 107, 106.
        assertArrayEquals(new byte[]{'A' ^ 42, 'A' ^ 43, 'A' ^ 42, 'A' ^ 43}, masked);

        String hash = HashUtil.hash("abc");
        // 64 is 32 digest bytes at two hex digits each.
        assertEquals(64, hash.length());
        assertTrue(hash.startsWith("ba7816bf8f01cfea"));
    }
}
