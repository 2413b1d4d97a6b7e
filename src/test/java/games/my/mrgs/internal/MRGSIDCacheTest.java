/*
 * Checks that the GDPR hash is made once after process start: a second generateGDRPHash call
 * returns the same value, and getGDPRHash yields it.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;

import com.my.ifly.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSIDCacheTest {

    @Test
    public void gdprHashIsGeneratedOnceAndKept() throws Exception {
        AppStart.startProcess();
        String hash = MRGSIDCache.generateGDRPHash();
        assertEquals(hash, MRGSIDCache.generateGDRPHash());
        assertEquals(hash, MRGSIDCache.getGDPRHash().get());
    }
}
