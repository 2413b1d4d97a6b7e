package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSIDCacheTest {

    @Test
    public void gdprHashIsGeneratedOnceAndKept() {
        assertFalse(MRGSIDCache.getGDPRHash().isPresent());
        String hash = MRGSIDCache.generateGDRPHash();
        assertEquals(hash, MRGSIDCache.generateGDRPHash());
        assertEquals(hash, MRGSIDCache.getGDPRHash().get());
    }
}
