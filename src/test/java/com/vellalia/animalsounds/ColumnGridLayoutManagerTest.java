/*
 * Checks computeSpanCount under two screen configurations by giving the manager a RecyclerView of
 * a chosen width through its recyclerRef, with no adapter and no layout pass of the manager
 * itself.
 */
package com.vellalia.animalsounds;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static int spanCountFor(int recyclerWidth, int requested) {
        ColumnGridLayoutManager manager =
                new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), requested);
        RecyclerView recyclerView = new RecyclerView(RuntimeEnvironment.getApplication());
        // At mdpi one dp is one pixel, so this width is 2000 px and also 2000 dp.
        recyclerView.layout(0, 0, recyclerWidth, 100);
        // The field is set directly, which stands in for attaching the manager to the view.
        manager.recyclerRef = new WeakReference<>(recyclerView);
        return manager.computeSpanCount(requested);
    }

    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h800dp-mdpi")
    public void largeScreenTakesTheCountClosestToTheRecommendedColumnWidth() {
        // 1200 px / 3 asks for 400 px columns: 2000 px make five of them.
        assertEquals(5, spanCountFor(2000, 3));
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-mdpi")
    public void smallScreenKeepsTheRequestedCount() {
        // Even with 2000 px of width, this configuration keeps the requested count of 3.
        assertEquals(3, spanCountFor(2000, 3));
    }
}
