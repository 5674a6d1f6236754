/*
 * Drives one fresh game per test through emulated key presses and checks the fields of
 * AdventureCanvas, ItemScreen and RpgMidlet that each action changes. Every test starts from
 * newGame, which leaves the hero on map 1 with the opening dialog up, so most tests close it
 * first. placeAt then moves the hero by writing pixel coordinates, and walk or holdUntil move it
 * with held arrows. Tile positions in the messages are the pixel values shifted right by 4, so
 * (400, 240) lies in tile column 25, row 15. The menu test also reads the save record from the
 * record store and reloads it through the title menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import src.RpgMidlet;

/** Map walking, talking, the quest, the game menu, saving, the shop and pausing. */
public class AdventureTest {

    /**
     * Replaced before every test, so only statics such as collisionMap and the record store can
     * carry over from one test to the next.
     */
    AdventureCanvas game;

    @Before
    public void startNewGame() {
        game = newGame();
    }

    @Test
    public void newGameOpensMapOneAndTheArrowsWalkUpToTheBorder() {
        // The start position (240, 208) is tile (15, 13), and the hero stops at x 20 going left
        // and at y 13 going up instead of leaving the map.
        assertEquals(1, game.mapId);
        assertEquals(240, game.playerX);
        assertEquals(208, game.playerY);
        assertTrue(game.dialogOpen);
        tap(SELECT);
        assertFalse("the opening dialog closes", game.dialogOpen);

        walk(LEFT);
        assertEquals(20, game.playerX);
        walk(UP);
        assertEquals(13, game.playerY);
    }

    @Test
    public void leahOpensThePassageAndTheChiefOnMapFourStartsTheQuest() {
        closeDialog();
        // Until Leah has been spoken to, the southern passage keeps the hero on map 1 even with
        // the down arrow held until he stops.
        placeAt(240, 440);
        walk(DOWN);
        assertEquals("the passage blocks until it is unlocked", 1, game.mapId);

        // Walking up from tile (25, 15) stops with playerY >> 4 at 14, and SELECT there talks to
        // Leah, which sets unlockedPassage.
        placeAt(400, 240);
        walk(UP);
        assertEquals("Leah at (25,14) stops the hero", 14, game.playerY >> 4);
        tap(SELECT);
        assertTrue(game.dialogOpen);
        assertTrue(game.unlockedPassage);
        closeDialog();

        placeAt(240, 440);
        // With the passage open, each held arrow crosses a map edge, and each arrival point is
        // checked: map 2 at (80, 64), map 3 at (384, 48) and map 4 at (240, 64).
        holdUntil(DOWN, () -> game.mapId == 2);
        assertEquals(80, game.playerX);
        assertEquals(64, game.playerY);
        placeAt(20, 304);
        holdUntil(LEFT, () -> game.mapId == 3);
        assertEquals(384, game.playerX);
        assertEquals(48, game.playerY);
        placeAt(224, 432);
        holdUntil(DOWN, () -> game.mapId == 4);
        assertEquals(240, game.playerX);
        assertEquals(64, game.playerY);

        // (16, 304) is tile (1, 19), so one step up meets the chief; the quest then moves the hero
        // back to map 1 at (240, 384) with questStage 7 and writes the chief into the static
        // collisionMap.
        placeAt(16, 304);
        walk(UP);
        tap(SELECT);
        assertTrue("the chief at (1,18) starts the quest", game.questStarted);
        closeDialog();
        waitFor(() -> game.mapId == 1 && game.questStage == 7);
        assertEquals(240, game.playerX);
        assertEquals(384, game.playerY);
        assertEquals("the chief now stands on map 1", 10, AdventureCanvas.collisionMap[23][11]);

        // The count is read before the second talk, so the assertion checks an increment of one
        // whatever the stock was; state 2 is the popup, which a key turns back into map state 1.
        byte swords = game.inventoryScreen.weapons[3][0];
        placeAt(400, 240);
        walk(UP);
        tap(SELECT);
        waitFor(() -> game.state == 2);
        assertEquals("Leah gives a weapon", swords + 1, game.inventoryScreen.weapons[3][0]);
        tap(SELECT);
        assertEquals("a key dismisses the item popup", 1, game.state);
    }

    @Test
    public void gameMenuShowsStatusUsesItemsSavesAndRestarts() throws Exception {
        // The same ItemScreen instance serves as the inventory here and as the shop in the next
        // test.
        ItemScreen items = game.inventoryScreen;
        closeDialog();
        // Set directly so that this test skips the talk with Leah.
        game.unlockedPassage = true;
        placeAt(240, 440);
        holdUntil(DOWN, () -> game.mapId == 2);
        placeAt(245, 300);
        // The left soft key opens the menu and, while it is open, confirms the entry under
        // menuCursor; the first entry is the status screen, state 4, and the same key goes back.
        tap(LEFT_SOFT);
        assertTrue(game.menuOpen);
        tap(LEFT_SOFT);
        assertEquals("status screen", 4, game.state);
        tap(LEFT_SOFT);
        assertEquals(1, game.state);
        assertTrue("back on the map with the menu open", game.menuOpen);

        // Stocks weapon slot 3 and armor slot 1 so the inventory has something to equip, and hp
        // 100 leaves room for a potion.
        items.weapons[3][0] = 1;
        items.armors[1][0] = 1;
        game.hp = 100;
        tap(DOWN);
        tap(LEFT_SOFT);
        assertEquals("inventory", 5, game.state);
        // The cursor moves only among stocked slots: right from 0 jumps to 3, left returns to 0,
        // and left again wraps to 3. Selecting slot 3 sets weaponId 4, and attack becomes 2 - 2 +
        // 8 = 8.
        tap(RIGHT);
        assertEquals("right skips the empty slots", 3, items.cursor);
        tap(LEFT);
        assertEquals(0, items.cursor);
        tap(LEFT);
        assertEquals("left wraps to the last stocked weapon", 3, items.cursor);
        tap(SELECT);
        assertEquals(4, game.weaponId);
        assertEquals("attack loses 2 for the old sword and gains 8", 8, game.attack);
        // Down moves to the armor tab and right to slot 1, which equips armorId 2. The next tab is
        // potions, where a red potion takes hp from 100 to 120 and leaves 2 in stock.
        tap(DOWN);
        tap(RIGHT);
        tap(LEFT_SOFT);
        assertEquals(2, game.armorId);
        assertEquals(4, game.defense);
        tap(DOWN);
        tap(LEFT_SOFT);
        assertEquals("a red potion restores 20", 120, game.hp);
        assertEquals(2, items.potions[0][0]);
        tap(RIGHT_SOFT);
        assertEquals(1, game.state);
        assertEquals("the inventory's arrows leave the menu cursor alone", 1, game.menuCursor);
        // The SELECT that reopens the inventory must not also act as an equip inside it, so
        // weaponId stays 4.
        tap(LEFT_SOFT);
        tap(RIGHT_SOFT);
        tap(SELECT);
        assertEquals(5, game.state);
        assertEquals("opening the inventory equips nothing", 4, game.weaponId);
        tap(RIGHT_SOFT);

        // 300 does not fit in a signed byte, so the reload below checks that gold survives the
        // 40-byte record.
        game.gold = 300;
        tapUntil(UP, () -> game.menuCursor == 2);
        tap(LEFT_SOFT);
        assertFalse("saving closes the menu", game.menuOpen);
        // The record is read straight from the "ymGame" store. The hero stood at (245, 300), so
        // the tile bytes are 245 / 16 = 15 and 300 / 16 = 18, and the other checked bytes carry
        // attack 8, hp 120, weapon 4, armor 2 and the stock counts set above.
        RecordStore store = RecordStore.openRecordStore("ymGame", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(40, saved.length);
        assertEquals("x in tiles", 15, saved[1]);
        assertEquals(18, saved[2]);
        assertEquals(8, saved[6]);
        assertEquals(120, saved[8]);
        assertEquals(4, saved[12]);
        assertEquals(2, saved[14]);
        assertEquals(1, saved[19]);
        assertEquals(2, saved[24]);

        tap(LEFT_SOFT);
        tap(UP);
        assertEquals("the cursor wraps to restart", 4, game.menuCursor);
        tap(LEFT_SOFT);
        waitFor(() -> RpgMidlet.gameScreen == null && RpgMidlet.menuCanvas != null && RpgMidlet.menuCanvas.isShown());
        // Restart returns to the title, where RIGHT and then SELECT pick the entry that loads the
        // save into a new AdventureCanvas.
        tap(RIGHT);
        tap(SELECT);
        waitFor(() -> RpgMidlet.gameScreen != null);
        AdventureCanvas loaded = RpgMidlet.gameScreen;
        // The reloaded position is the saved tile times 16, so (15, 18) becomes (240, 288) and the
        // sub-tile offset of (245, 300) is lost.
        assertEquals(240, loaded.playerX);
        assertEquals(288, loaded.playerY);
        assertEquals("gold above 127 is kept", 300, loaded.gold);
        assertEquals(8, loaded.attack);
        assertEquals(4, loaded.weaponId);
        assertEquals(120, loaded.hp);
        assertEquals(1, loaded.inventoryScreen.weapons[3][0]);
        assertEquals(2, loaded.mapId);
        // Loading also rebuilds the static collisionMap for map 2, so the encounter cell holds 80
        // again.
        assertEquals("the encounters are back", 80, AdventureCanvas.collisionMap[5][22]);
    }

    @Test
    public void shopSellsWhatGoldCoversAndExitsToTheMap() {
        ItemScreen shop = game.inventoryScreen;
        closeDialog();
        // Bumping the shopkeeper from (272, 96) opens a hint dialog whose paging fields are
        // checked; once it closes, SELECT opens the shop, state 6.
        placeAt(272, 96);
        walk(UP);
        assertTrue("bumping the shopkeeper shows a hint", game.dialogOpen);
        assertEquals(5, game.dialogPageCount);
        tap(SELECT);
        assertTrue("four lines take two pages", game.dialogOpen);
        assertEquals(4, game.dialogPage);
        tap(SELECT);
        assertFalse(game.dialogOpen);
        tap(SELECT);
        assertEquals("shop", 6, game.state);

        // With 25 gold the first weapon costs 10 (gold 25 to 15, stock 1 to 2), and the second, at
        // 20, is refused without changing gold or stock.
        game.gold = 25;
        tap(LEFT_SOFT);
        assertEquals(2, shop.weapons[0][0]);
        assertEquals(15, game.gold);
        tap(RIGHT);
        tap(LEFT_SOFT);
        assertEquals("too little gold for 20", 15, game.gold);
        assertEquals(0, shop.weapons[1][0]);
        // Left from slot 1 reaches 0 and then wraps to 3. Two downs reach the potion tab, where
        // right wraps the cursor to 0 and left from 0 goes to 1, because only two slots exist.
        tap(LEFT);
        tap(LEFT);
        assertEquals(3, shop.cursor);
        tap(DOWN);
        tap(DOWN);
        tap(RIGHT);
        assertEquals("the potion tab wraps after two", 0, shop.cursor);
        tap(LEFT);
        assertEquals(1, shop.cursor);
        // One more down and then the left soft key leave the shop for the map, and the tab reads 0
        // afterward.
        tap(DOWN);
        tap(LEFT_SOFT);
        assertEquals(1, game.state);
        assertEquals(0, shop.tab);
    }

    @Test
    public void pausingOnTheMapOpensTheGameMenu() {
        closeDialog();
        // Calls the MIDlet's pause hook directly; on the map, the game responds by opening its
        // menu.
        RpgMidlet.instance.pauseApp();
        assertTrue(game.menuOpen);
    }

    /**
     * Writes pixel coordinates directly, so no movement or collision step runs on the way.
     */
    void placeAt(int x, int y) {
        game.playerX = x;
        game.playerY = y;
    }

    /** Holds an arrow until the hero stops. */
    void walk(int code) {
        press(code);
        try {
            // The probe packs both coordinates into one int, x * 1000 + y, so (240, 208) reads
            // 240208. A change on either axis restarts the 300 ms stability window, and the two
            // axes stay distinct while y is below 1000.
            settle(() -> game.playerX * 1000 + game.playerY);
        } finally {
            // The release runs even when settle times out, so a held arrow never leaks into later
            // steps.
            release(code);
        }
    }

    void closeDialog() {
        // SELECT is tapped up to fifteen times because a dialog can span several pages.
        tapUntil(SELECT, () -> !game.dialogOpen);
    }
}
