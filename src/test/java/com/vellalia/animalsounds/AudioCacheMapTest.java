/*
 * Checks AudioCacheMap's eviction, using a capacity of 2 and a listener that records each removal
 * as the key followed by its result.
 */
package com.vellalia.animalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vellalia.animalsounds.CacheItem.ItemState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void pastItsSizeTheLeastRecentlyUsedUnpinnedItemGoesWithItsFile() throws Exception {
        List<String> removed = new ArrayList<>();
        // The listener joins the key and the result, so "cat true" means cat was removed with a
        // true result.
        AudioCacheMap cache = new AudioCacheMap(2, (key, path, result) -> removed.add(key + " " + result));
        new File(cache.getDirectory()).mkdirs();
        File catFile = new File(cache.getFilePath("cat"));
        // An empty file is enough to give the eviction something to delete.
        catFile.createNewFile();
        cache.setState("dog", ItemState.DOWNLOADED);
        cache.setPinned("dog", true);
        cache.setState("cat", ItemState.READY);

        // The third key takes the map past its size of 2; dog is pinned, so cat, the least
        // recently used entry that is not pinned, is evicted.
        cache.setState("cow", ItemState.QUEUED);

        assertEquals(List.of("cat true"), removed);
        assertFalse(catFile.exists());
        assertTrue(cache.contains("dog"));
        assertTrue(cache.contains("cow"));
    }
}
