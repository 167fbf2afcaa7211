/*
 * Checks that a gzip round trip through WSTask returns the whole body. A gzip stream cut in half
 * must make readStreamToString throw IOException instead of returning the text it managed to
 * inflate.
 */
package com.belberex.fih.common.core;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class WSTaskTest {

    @Test
    public void aCutGzipBodyIsAnErrorNotAShorterAnswer() throws IOException {
        StringBuilder json = new StringBuilder("{\"scenarios\":[");
        // Five hundred entries make a body long enough that half the compressed bytes still hold
        // inflatable data, so the cut falls in the middle of the stream.
        for (int i = 0; i < 500; i++) json.append("{\"ScenarioID\":\"").append(i).append("\"},\n");
        byte[] whole = WSTask.gzipCompress(json.toString());
        assertEquals(json.toString(), WSTask.readStreamToString(new GZIPInputStream(new ByteArrayInputStream(whole))));

        byte[] cut = Arrays.copyOf(whole, whole.length / 2);
        try {
            WSTask.readStreamToString(new GZIPInputStream(new ByteArrayInputStream(cut)));
            fail("a cut body was read as an answer");
        } catch (IOException expected) {
        }
    }
}
