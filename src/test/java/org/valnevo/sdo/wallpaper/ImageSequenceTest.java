/*
 * Checks ImageSequence on lists built with add or read from real files written by Host. It covers
 * how move steps and restarts in each direction, where the cursor sits at the ends and after
 * removal, which names loadDirectory takes and in what order, and how loadBitmap drops undecodable
 * names.
 */
package org.valnevo.sdo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.valnevo.sdo.wallpaper.error.ServerException;

/** ImageSequence's stepping, ends and directory rules, which the viewer and the wallpaper rest on. */
@RunWith(RobolectricTestRunner.class)
public class ImageSequenceTest {

    private static ImageSequence of(String... names) {
        ImageSequence sequence = new ImageSequence();
        for (String name : names) {
            sequence.add(name);
        }
        return sequence;
    }

    @Test
    public void stepsRestartAtTheStartOfTheirDirectionWithoutCarrying() {
        ImageSequence sequence = of("a", "b", "c", "d", "e");
        sequence.move(3);
        assertEquals(3, sequence.getIndex());
        // From index 3 of five, a step of 3 would pass the last index 4, so it restarts at 0
        // rather than carrying on to 1.
        sequence.move(3);
        assertEquals(0, sequence.getIndex());

        // Direction 1 steps backwards: from 2 a step of 2 lands on 0, and the next step restarts
        // at the last index, 4.
        sequence.setDirection(1);
        sequence.setIndex(2);
        sequence.move(2);
        assertEquals(0, sequence.getIndex());
        sequence.move(1);
        assertEquals(4, sequence.getIndex());
    }

    @Test
    public void endsAndRemovalKeepTheCursorInTheList() {
        ImageSequence empty = of();
        // An empty list keeps its cursor at 0 and counts as at its end.
        empty.moveToLast();
        assertEquals(0, empty.getIndex());
        assertTrue(empty.isAtEnd());
        assertFalse(empty.isDateChanged());

        ImageSequence sequence = of("20240101_230000_512_0171.jpg", "20240102_000000_512_0171.jpg", "x");
        sequence.moveToLast();
        assertTrue(sequence.isAtEnd());
        // The cursor was on index 2, which no longer exists.
        sequence.removeAt(2);
        assertEquals("a cursor past the end goes back to the start", 0, sequence.getIndex());
        sequence.setIndex(1);
        // The names at 0 and 1 fall on different days, so the cursor on index 1 reports a date
        // change; index 0 doesn't.
        assertTrue(sequence.isDateChanged());
        sequence.moveToFirst();
        assertFalse(sequence.isDateChanged());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void loadsOnlyThisTelescopesImagesInOrderAndDropsUndecodableOnes() throws Exception {
        File storage = Host.storage(1000);
        List<String> names = Host.writeImages(storage, "0171", 3, 1_700_000_000_000L);
        Host.writeImages(storage, "0304", 2, 1_700_000_000_000L);
        // Same time as the first 0171 image but resolution 511, so it sorts just before it; the
        // file is empty and can't be decoded.
        File broken = new File(storage, "SDO/data/" + names.get(0).replace("_512_", "_511_"));
        assertTrue(broken.createNewFile());

        ImageSequence sequence = new ImageSequence();
        sequence.loadDirectory(storage.getPath(), "/SDO/data", "0171");
        // Three 0171 images plus the empty one: other tags are left out, other resolutions are
        // not.
        assertEquals(4, sequence.count());
        assertEquals(broken.getName(), sequence.get(0));
        assertEquals(names, Arrays.asList(sequence.get(1), sequence.get(2), sequence.get(3)));

        assertNotNull(sequence.loadBitmap(storage.getPath(), "/SDO/data", false, 1));
        assertEquals("the broken file leaves the list, not the disk", 3, sequence.count());
        assertTrue(broken.exists());

        ImageSequence backward = new ImageSequence();
        backward.setDirection(1);
        backward.add(broken.getName());
        // Its only name fails to decode, so nothing loads and the list is left empty.
        assertNull(backward.loadBitmap(storage.getPath(), "/SDO/data", false, 1));
        backward.add(names.get(0));
        assertNotNull("a list emptied backwards loads its next name", backward.loadBitmap(storage.getPath(), "/SDO/data", false, 1));
    }

    @Test(expected = ServerException.class)
    public void anOfflineStorageLocationIsAServerError() throws Exception {
        new ImageSequence().loadDirectory("/no/such/storage", "/SDO/data", "0171");
    }
}
