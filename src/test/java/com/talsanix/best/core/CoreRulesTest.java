package com.talsanix.best.core;

import static org.junit.Assert.*;

import com.talsanix.best.AppHost;
import com.talsanix.best.core.common.Selection;
import com.talsanix.best.core.model.id.IdGenerator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void selectionsRoundTripThroughJsonAndCompareByTypeAndId() {
        for (Selection selection : new Selection[]{new Selection.ItemSelection("0"), new Selection.ListSelection("p1"),
                new Selection.FolderSelection("l1"), new Selection.TagSelection("f1"), new Selection.EmptySelection()}) {
            assertEquals(selection, Selection.fromJson(selection.toJson()));
        }
        assertNotEquals(new Selection.ListSelection("1"), new Selection.FolderSelection("1"));
        assertNotEquals(new Selection.ListSelection("1"), new Selection.ListSelection("2"));
    }

    @Test
    public void idsAreUniqueAndOrderedWithinOneMillisecond() {
        String last = IdGenerator.encode(1_000L);
        for (int i = 0; i < 1000; i++) {
            String next = IdGenerator.encode(1_000L);
            assertTrue(last + " < " + next, last.compareTo(next) < 0);
            last = next;
        }
        assertTrue(last.compareTo(IdGenerator.encode(1_001L)) < 0);
    }
}
