/*
 * Each test starts a new game, opens the passage by setting unlockedPassage and enters map 2. It
 * then holds up from (144, 80), which is tile (9, 5), into the encounter cell (9, 4), and this
 * switches the game to battle state 3. Setup waits for the monsters, command state 1 and the
 * released up key, then puts the cursor on the attack entry, so every test begins at the same
 * command prompt. Expected numbers come from level 0 stats: 2 melee damage, 3 hp lost per monster
 * hit, and spells that cost 2 or 4 mp.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;

import src.RpgMidlet;

/** Battles started by an encounter cell on map 2. */
public class BattleTest {

    AdventureCanvas game;
    /**
     * The battle screen belongs to the game, and its state, cursor and monsters array are read
     * directly; monsters[0][4] is the first monster's hp as these tests use it.
     */
    Battle battle;

    /** A new game, through the passage to map 2, then up into the encounter cell (9,4). */
    @Before
    public void enterBattle() {
        game = newGame();
        tapUntil(SELECT, () -> !game.dialogOpen);
        game.unlockedPassage = true;
        game.playerX = 240;
        game.playerY = 440;
        holdUntil(DOWN, () -> game.mapId == 2);
        game.playerX = 144;
        game.playerY = 80;
        holdUntil(UP, () -> game.state == 3);
        battle = game.battleScreen;
        // Waits for upHeld to clear so that the first command tap starts from a released arrow.
        waitFor(() -> battle.monsters != null && battle.state == 1 && !game.upHeld);
        command(0);
    }

    @Test
    public void attackSpellAndItemActThenTheMonsterHitsBackAndVictoryPays() {
        short monsterHp = battle.monsters[0][4];
        // The first SELECT opens target choice, state 3, and the second attacks. The monster loses
        // 2, and after each of its turns hp drops by 3, to 123 and then 120.
        tap(SELECT);
        assertEquals("target choice", 3, battle.state);
        tap(SELECT);
        waitFor(() -> battle.monsters[0][4] < monsterHp);
        assertEquals("melee takes the hero's attack", monsterHp - 2, battle.monsters[0][4]);
        waitFor(() -> battle.state == 1);
        assertEquals("damage has a floor of 3", 123, game.hp);

        // Spell 0 at level 0 deals 2 * (0 + 1) + 1 = 3, so the monster ends 5 below its start, and
        // mp drops by 2 to 124.
        command(1);
        tap(SELECT);
        assertEquals("spell list", 6, battle.state);
        tap(SELECT);
        tap(SELECT);
        waitFor(() -> battle.monsters[0][4] < monsterHp - 2);
        assertEquals("spell 0 deals 2 * (level + 1) + 1", monsterHp - 5, battle.monsters[0][4]);
        assertEquals("and costs 2 mp", 124, game.mp);
        waitFor(() -> battle.state == 1);
        assertEquals(120, game.hp);

        command(2);
        tap(SELECT);
        assertEquals("inventory", 2, battle.state);
        // Keys are ignored until keyCooldown passes 10. Up is then taken and moves to tab 2, while
        // a down tapped right after it is dropped and the tab stays 2.
        waitFor(() -> game.keyCooldown > 10);
        tap(UP);
        assertEquals("a key after the cooldown is taken", 2, game.inventoryScreen.tab);
        tap(DOWN);
        assertEquals("a key within 10 frames of it is dropped", 2, game.inventoryScreen.tab);
        waitFor(() -> game.keyCooldown > 10);
        // The left soft key uses a potion (stock 3 to 2). hp returns to the cap, so the monster's
        // next hit leaves the same 123 as the first.
        tap(LEFT_SOFT);
        assertEquals(2, game.inventoryScreen.potions[0][0]);
        waitFor(() -> battle.state == 1);
        assertEquals("the potion heals to the cap, then the monster hits", 123, game.hp);

        int gold = game.gold;
        // Setting experience expGain short of experienceNeeded, and monster hp to 1, makes the
        // next attack win exactly at the threshold. Level goes from 0 to 1, experience returns to
        // 0, needed becomes 10, and state 52 shows the victory.
        game.experience = (short) (game.experienceNeeded - battle.expGain);
        battle.monsters[0][4] = 1;
        command(0);
        tap(SELECT);
        tap(SELECT);
        waitFor(() -> battle.state == 52);
        waitFor(() -> game.level == 1);
        assertEquals(gold + battle.goldGain, game.gold);
        assertEquals(0, game.experience);
        assertEquals(10, game.experienceNeeded);
        assertEquals(4, game.attack);
        assertEquals(4, game.defense);
        assertEquals(131, game.maxHp);
        // The cleared cell keeps this encounter from starting again on map 2.
        assertEquals("the encounter cell is cleared", 0, AdventureCanvas.collisionMap[9][4]);
        tap(SELECT);
        assertEquals("back on the map", 1, game.state);
        assertEquals(1, battle.state);
    }

    @Test
    public void victoryShortOfTheThresholdKeepsTheLevel() {
        short needed = game.experienceNeeded;
        // One point short of the threshold, so the win adds expGain and stops at needed - 1.
        game.experience = (short) (needed - battle.expGain - 1);
        battle.monsters[0][4] = 1;
        tap(SELECT);
        tap(SELECT);
        waitFor(() -> battle.state == 52);
        waitFor(() -> game.experience == needed - 1);
        assertEquals(0, game.level);
        assertFalse(battle.leveledUp);
    }

    @Test
    public void spellsAreGatedByManaAndAreaSpellsCostFour() {
        // With 1 mp the command list skips magic: down from attack lands on 2, and down again
        // wraps to 0.
        game.mp = 1;
        tap(DOWN);
        assertEquals("with 1 mp the magic entry is skipped", 2, battle.cursor);
        tap(DOWN);
        assertEquals(0, battle.cursor);

        game.mp = 3;
        // How far the spell list reaches grows with mp. At 3 mp the cursor is pinned to spell 0.
        // At 5 mp it cycles 1, 2, 3, 0 (i % 4), and up wraps to 3. At 7 mp it reaches spell 5.
        tap(DOWN);
        tap(SELECT);
        assertEquals(6, battle.state);
        tap(DOWN);
        assertEquals("2 or 3 mp pin the list to spell 0", 0, battle.cursor);
        game.mp = 5;
        for (int i = 1; i <= 4; i++) {
            tap(DOWN);
            assertEquals("4 to 6 mp reach spell 3", i % 4, battle.cursor);
        }
        tap(UP);
        assertEquals("and wrap back to it", 3, battle.cursor);
        game.mp = 7;
        tap(DOWN);
        tap(DOWN);
        assertEquals("7 mp reach all six", 5, battle.cursor);
        tap(UP);
        tap(UP);
        // Spell 3 hits all monsters, so it skips target choice and goes to state 5; at level 0 it
        // deals 3 * 1 + 4 = 7 and takes mp from 7 to 3.
        short monsterHp = battle.monsters[0][4];
        tap(SELECT);
        assertEquals("an area spell needs no target", 5, battle.state);
        waitFor(() -> battle.monsters[0][4] < monsterHp);
        assertEquals("spell 3 deals 3 * (level + 1) + 4", monsterHp - 7, battle.monsters[0][4]);
        assertEquals(3, game.mp);
    }

    @Test
    public void defeatShowsTheBlackScreenAndAnyKeyReturnsToTheTitle() {
        // With hp 3, the monster's first hit of at least 3 ends the fight in game state 51, and
        // any key then leaves for the title with the intro already skipped.
        game.hp = 3;
        tap(SELECT);
        tap(SELECT);
        waitFor(() -> game.state == 51);
        assertTrue(game.hp <= 0);
        tap(RIGHT);
        waitFor(() -> RpgMidlet.gameScreen == null && RpgMidlet.menuCanvas != null);
        assertEquals("the intro is skipped", 81, RpgMidlet.menuCanvas.introTimer);
        waitFor(() -> RpgMidlet.menuCanvas.isShown());
    }

    /** Moves the command cursor with the down arrow. */
    void command(int entry) {
        // Down wraps through the command list, so up to fifteen taps reach any entry.
        tapUntil(DOWN, () -> battle.cursor == entry);
    }
}
