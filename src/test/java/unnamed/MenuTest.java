/*
 * Boots the MIDlet once for the class and steps through the title menu, each test starting where
 * the last one left off. a_ skips the intro, b_ works from entry 0, and c_ exits the MIDlet, which
 * is why NAME_ASCENDING and the letter prefixes fix the order. The six entries form a ring from 0
 * to 5, with settings at 2, help at 3, about at 4 and exit at 5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import src.RpgMidlet;

/** The title screen: intro, menu entries, settings, help and about. The last test ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static MenuCanvas menu;

    @BeforeClass
    public static void boot() {
        start();
        menu = RpgMidlet.menuCanvas;
    }

    @Test
    public void a_keySkipsIntroAndArrowsCycleTheSixEntries() {
        // The intro runs while introTimer is below 80; any key jumps it to 81 and is consumed, so
        // the selection stays 0.
        assertTrue("still in the intro", menu.introTimer < 80);
        tap(RIGHT);
        assertEquals(81, menu.introTimer);
        assertEquals("the skipping key does nothing else", 0, menu.selectedIndex);
        tap(LEFT);
        assertEquals(5, menu.selectedIndex);
        for (int i = 0; i < 6; i++) {
            tap(RIGHT);
            assertEquals(i, menu.selectedIndex);
        }
    }

    @Test
    public void b_helpScrollsAndAboutOpensAndRightSoftKeyReturns() {
        tapUntil(RIGHT, () -> menu.selectedIndex == 3);
        tap(SELECT);
        assertTrue(menu.inSubPage);
        // Help scrolling clamps at 8 going down and at 0 going up, so nine downs read 1 through 8
        // and then 8 again.
        for (int i = 1; i <= 9; i++) {
            tap(DOWN);
            assertEquals(Math.min(i, 8), menu.scrollIndex);
        }
        for (int i = 7; i >= -1; i--) {
            tap(UP);
            assertEquals(Math.max(i, 0), menu.scrollIndex);
        }
        tap(DOWN);
        tap(RIGHT_SOFT);
        assertFalse(menu.inSubPage);
        assertEquals(0, menu.selectedIndex);
        assertEquals("leaving resets the help page", 0, menu.scrollIndex);

        // Left twice from 0 wraps to 5 and then 4, the about page.
        tap(LEFT);
        tap(LEFT);
        tap(SELECT);
        assertTrue("about opens", menu.inSubPage);
        assertEquals(4, menu.selectedIndex);
        tap(RIGHT_SOFT);
        assertFalse(menu.inSubPage);
        assertEquals(0, menu.selectedIndex);
    }

    @Test
    public void c_musicSettingIsStoredOnExitAndReadAtTheNextStart() throws Exception {
        assertTrue("sound defaults to on", RpgMidlet.soundOn);
        tapUntil(RIGHT, () -> menu.selectedIndex == 2);
        tap(SELECT);
        assertTrue(menu.inSubPage);
        // SELECT and the left soft key each flip soundOn, so the third toggle leaves sound off
        // before exit.
        tap(SELECT);
        assertFalse(RpgMidlet.soundOn);
        tap(LEFT_SOFT);
        assertTrue("the left soft key toggles too", RpgMidlet.soundOn);
        tap(SELECT);
        tap(RIGHT_SOFT);
        tap(LEFT);
        assertEquals(5, menu.selectedIndex);
        tap(SELECT);
        waitFor(() -> RpgMidlet.menuCanvas == null);
        assertNull(RpgMidlet.gameScreen);

        // Exit writes one record to "ymSet" whose first byte is 0 for sound off; constructing a
        // new RpgMidlet reads it back and overrides the true value set just before.
        RecordStore set = RecordStore.openRecordStore("ymSet", false);
        assertEquals(1, set.getNumRecords());
        assertEquals(0, set.getRecord(1)[0]);
        set.closeRecordStore();

        RpgMidlet.soundOn = true;
        new RpgMidlet();
        assertFalse("read back at the next start", RpgMidlet.soundOn);
    }
}
