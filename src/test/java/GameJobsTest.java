/*
 * Plays the sample game end to end through the Play helper. Each test starts the application on
 * its own temporary scratchpad directory, walks with stick taps, answers dialogs and script
 * selects, then reads the canvas's private fields by reflection to check the outcome. Helpers such
 * as untilSelect, answer, meetSlime and fightSlime chain Play's tap and await calls, so each test
 * reads as a row of in-game actions that wait on the game's own state rather than on fixed delays.
 * The save tests close the first Play before a second Play on the same directory reads the file it
 * wrote.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nttdocomo.ui.AudioPresenter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, through the running game as the host starts it. */
class GameJobsTest {
    // script codes and stages of m11RPGid_MainCanvas
    static final int SELECT_CODE = 23;
    /**
     * Values of ScriptContext.stage that untilStage waits for; BATTLE_COMMAND is the stage where
     * the battle command dialog waits for a choice, and fightSlime uses the other four to know
     * that an outcome has come.
     */
    static final int BATTLE_COMMAND = 7, BATTLE_ENEMYATTACK = 11, BATTLE_WIN = 13, BATTLE_LOSE = 15, BATTLE_ESCAPE = 17;
    /**
     * Stages a script reaches while it shows an image or plays a video, used by the image and
     * video test.
     */
    static final int IMAGE_VIEW = 3, VIDEO_VIEW = 31;

    /**
     * A fresh directory per test, so a test finds no save file unless it writes one itself.
     */
    @TempDir
    Path dir;

    /**
     * Taps select through the message pages until the current script line is a select(); fails
     * through tapUntil after its 60 rounds.
     */
    static void untilSelect(Play p) {
        p.tapUntil(() -> atSelect(p), "a select()");
    }

    /**
     * Holds only while the game runs a script, the context's status is 2 and the line at the
     * context's position carries SELECT_CODE, so taps stop on the select itself and do not pass
     * through it.
     */
    static boolean atSelect(Play p) {
        m11RPGid_ScriptContext c = (m11RPGid_ScriptContext) Play.get(p.cv, "scriptContext");
        return p.proc() == Play.SCRIPT && c.status == 2 && c.list[c.pos].code == SELECT_CODE;
    }

    /** Waits for the script's select(), picks a row and lets the script run to its end. */
    static void answer(Play p, int row) {
        untilSelect(p);
        // choose moves the cursor down row times and then selects, so row 0 takes the first
        // option; the picked row ends up in localVar[0], as the select test checks.
        p.choose(row);
        p.finishScript();
    }

    static void untilStage(Play p, int stage) {
        p.tapUntil(() -> p.stage() == stage, "stage " + stage);
    }

    /**
     * Builds a new PlayerItem from the catalogue entry at index no, so each item added to the
     * holder is a distinct object even when the same number is added several times.
     */
    static m11RPGid_PlayerItem item(Play p, int no) {
        return new m11RPGid_PlayerItem(((m11RPGid_PlayerItem[]) Play.get(p.cv, "playerItemList"))[no]);
    }

    /**
     * Slot 9 of the script's local variables holds the battle outcome; the tests expect 1 after a
     * win, 2 after a loss and 0 after an escape.
     */
    static int battleResult(Play p) {
        return ((m11RPGid_ScriptContext) Play.get(p.cv, "scriptContext")).localVar[9];
    }

    @Test
    void loadingReadsTheGameAndTheTitleLeadsToTheStartMenu() throws Exception {
        try (Play p = new Play(dir)) {
            m11RPGid_GameData g = p.cv.m11RPGid_game;
            assertEquals(21, g.mapList[0].cols);
            assertEquals(13, g.mapList[1].rows);
            // Map cells are stored row by row, so the cell at column 5, row 4 of the 21-column map
            // 0 is at index 5 + 4 * 21 = 89.
            assertEquals(16, g.mapList[0].chipMap[5 + 4 * 21]);
            assertEquals(10, g.mapList[0].eventMap[15 + 7 * 21]);
            m11RPGid_EventItem[] events = (m11RPGid_EventItem[]) Play.get(p.cv, "eventList");
            assertArrayEquals(new int[] {1, 0}, events[2].cond);
            assertEquals(1, events[9].type);
            assertEquals("魔王", g.enemyList[1].name);
            assertNotNull(g.enemyList[1].scriptList);
            assertEquals("ダークボルト", g.magicList[2].name);
            assertEquals("at:9", item(p, 4).equip_effect);
            assertNotNull(Play.get(p.cv, "battle_enemy_attack"));
            assertNotNull(Play.get(p.cv, "scriptImage"));
            // The title first leaves TITLE and only then reaches GAME; waiting for both keeps the
            // check from passing on a state read too early.
            p.tap(Play.SELECT);
            Play.await(() -> p.app() != Play.TITLE);
            Play.await(() -> p.app() == Play.GAME);

            // Feeds the loaders directly with tab-separated rows so the game's lists can be
            // checked for growth beyond their first sizes.
            Play.call(p.cv, "loadPlayerItem", "9\t杖\t1\t\t\t\t\t\t0");
            String spells = "", enemies = "";
            // Builds 17 one-line spells and 17 enemy blocks, each block opened by "<" and closed
            // by ">" around a one-line script; 17 is above both eight and sixteen.
            for (int i = 0; i < 17; i++) {
                spells += i + "\t術\t1\tnone\t0\tnone\t0\t1\n";
                enemies += "<" + i % 9 + "\t敵\t1\t1\t0\t0\t1\t1\t1\t1\tslime.gif\nsetLocalVar(0,0)\n>\n";
            }
            Play.call(p.cv, "loadMagicList", spells);
            Play.call(p.cv, "loadEnemy", enemies);
            assertEquals(17, g.magicList.length, "more than eight spells");
            assertEquals(17, g.enemyList.length, "more than sixteen enemies");
        }
    }

    @Test
    void newGameStartsFullAndRunsTheOpeningPages() throws Exception {
        try (Play p = new Play(dir)) {
            p.tap(Play.SELECT);
            Play.await(() -> p.app() == Play.GAME);
            assertEquals(30, p.st.status.hp);
            assertEquals(30, p.st.status.mhp);
            assertEquals(10, p.st.status.mp);
            assertEquals(10, p.st.status.mmp);
            Object window = Play.get(p.cv, "scriptMeswin");
            Set<Integer> pages = new TreeSet<>();
            // Taps select once per round and records which page the message window shows, until
            // the opening script hands back to walking; the cap of 40 rounds turns a stuck script
            // into a failure instead of a hang.
            for (int i = 0; p.proc() != Play.WALK; i++) {
                assertTrue(i < 40);
                pages.add((Integer) Play.get(window, "_page_index"));
                p.tap(Play.SELECT);
            }
            // The opening script shows exactly pages 0, 1 and 2 and then starts the field tune.
            assertEquals(Set.of(0, 1, 2), pages);
            assertEquals("field", p.st.bgm);
        }
    }

    @Test
    void aStickPressMovesOneCellAndAWallStopsIt() throws Exception {
        try (Play p = Play.newGame(dir)) {
            // Play.newGame leaves the player at (10, 7), so one right press gives x 11.
            p.step(Play.RIGHT, 1);
            assertEquals(11, p.st.x);
            assertEquals(7, p.st.y);
            p.step(Play.LEFT, 1);
            // Back at (10, 7), three up presses reach y 4; the fourth press is refused by a wall
            // and the game stays in walking mode.
            p.step(Play.UP, 3);
            assertEquals(4, p.st.y);
            p.step(Play.UP, 1);
            assertEquals(4, p.st.y);
            assertEquals(Play.WALK, p.proc());
        }
    }

    @Test
    void bumpedAndSteppedOnEventsRunAndAConditionedOneStops() throws Exception {
        try (Play p = Play.newGame(dir)) {
            // From (10, 7) to (14, 7); the second up press stops at y 6 and starts a script, so an
            // event blocks the cell above.
            p.step(Play.RIGHT, 4);
            p.step(Play.UP, 2);
            assertEquals(6, p.st.y);
            assertEquals(Play.SCRIPT, p.proc());
            p.finishScript();
            // That script sets variable 1 to 1 and gives item 4. Afterwards the same up press
            // moves to y 5 and adds no second item, so the event no longer runs once its condition
            // has changed.
            assertEquals(1, p.st.varList[1]);
            assertEquals(4, p.st.itemHolder.getItem(0).no);
            p.step(Play.UP, 1);
            assertEquals(5, p.st.y);
            assertEquals(1, p.st.itemHolder.getItemNum());
            p.step(Play.DOWN, 3);
            // Down three and left two lead to (12, 8), where stepping onto the slime sets
            // event_enemy.
            p.step(Play.LEFT, 2);
            assertEquals(12, p.st.x);
            Play.await(() -> Play.get(p.cv, "event_enemy") != null);
        }
    }

    @Test
    void selectPutsTheRowInTheLocalVariableAndItsBranchRuns() throws Exception {
        try (Play p = Play.newGame(dir)) {
            // Walks to the event whose select branches on the row: row 1 leaves the items
            // untouched, and the next event's row 0 gives one item 0.
            p.step(Play.LEFT, 3);
            p.step(Play.UP, 2);
            untilSelect(p);
            p.choose(1);
            assertEquals(1, ((m11RPGid_ScriptContext) Play.get(p.cv, "scriptContext")).localVar[0]);
            p.finishScript();
            assertEquals(0, p.st.itemHolder.getItemNum());
            p.step(Play.UP, 1);
            answer(p, 0);
            assertEquals(1, p.st.itemHolder.getNumOfItem(0));
        }
    }

    @Test
    void scriptsTradeItemsAndChangeTheSprite() throws Exception {
        try (Play p = Play.newGame(dir)) {
            // Gives item 0 so that the trade event's row 1 can exchange it for item 2.
            p.st.itemHolder.addItem(item(p, 0));
            p.step(Play.LEFT, 1);
            p.step(Play.UP, 3);
            answer(p, 1);
            assertEquals(0, p.st.itemHolder.getNumOfItem(0));
            assertEquals(1, p.st.itemHolder.getNumOfItem(2));
            p.step(Play.UP, 1);
            p.finishScript();
            assertEquals(1, p.st.itemHolder.getItemNum());
            // Six of item 3 and one item 0 on top of the one item already held fill all eight
            // slots; with the holder full, the next exchange keeps the one item 0 and adds no item
            // 1.
            for (int i = 0; i < 6; i++) {
                p.st.itemHolder.addItem(item(p, 3));
            }
            p.st.itemHolder.addItem(item(p, 0));
            p.step(Play.UP, 1);
            answer(p, 0);
            assertEquals(1, p.st.itemHolder.getNumOfItem(0));
            assertEquals(0, p.st.itemHolder.getNumOfItem(1));
            p.step(Play.RIGHT, 4);
            // From (14, 4) to (14, 9); this event's row 1 changes the player's sprite number to 9.
            p.step(Play.DOWN, 5);
            assertEquals(9, p.st.y);
            answer(p, 1);
            assertEquals(9, p.st.char_no);
        }
    }

    @Test
    void moveChangesMapAndTuneAfterTheBlackOut() throws Exception {
        try (Play p = Play.newGame(dir)) {
            // The fifth right press lands on the move event at (15, 7). Waiting for walking lets
            // the blackout run out, so move_black_count is back at 0 when map 1 at (6, 6) and the
            // dungeon tune are checked.
            p.step(Play.RIGHT, 5);
            Play.await(() -> p.proc() == Play.WALK);
            assertEquals(0, (int) (Integer) Play.get(p.cv, "move_black_count"));
            assertEquals(1, p.st.map);
            assertEquals(6, p.st.x);
            assertEquals(6, p.st.y);
            assertEquals("dungeon", p.st.bgm);
            // One step left on map 1 leads back to map 0 at x 14 with the field tune.
            p.step(Play.LEFT, 1);
            Play.await(() -> p.proc() == Play.WALK);
            assertEquals(0, p.st.map);
            assertEquals(14, p.st.x);
            assertEquals("field", p.st.bgm);
        }
    }

    /** From the start cell, onto the slime at (12, 8), up to the battle commands. */
    static void meetSlime(Play p, boolean fromStart) {
        // From the start, two right presses reach (12, 7). After an earlier fight the player
        // stands on the slime's cell, so one step up and back down starts the battle again.
        if (fromStart) {
            p.step(Play.RIGHT, 2);
        } else {
            p.step(Play.UP, 1);
        }
        p.step(Play.DOWN, 1);
        untilStage(p, BATTLE_COMMAND);
    }

    /** Meets the slime, gives a battle command and checks the result when the outcome's stage comes. */
    static void fightSlime(Play p, boolean fromStart, int command, int stage, int result) {
        // The command is a row of the battle command dialog: row 0 in the win and loss cases, row
        // 3 in the escape case.
        meetSlime(p, fromStart);
        p.choose(command);
        untilStage(p, stage);
        assertEquals(result, battleResult(p));
    }

    @Test
    void battlesAreWonLostAndFled() throws Exception {
        try (Play p = Play.newGame(dir)) {
            // Sets variable 9 to 5 so the end of the test can show that the battle outcome never
            // reaches the global variables.
            p.st.varList[9] = 5;
            // Experience 9995, applied by updateStatus, makes the player strong enough to win; the
            // win's reward would pass 9999, and the total is expected to stop at 9999.
            p.st.status.exp = 9995;
            Play.call(p.cv, "updateStatus");
            fightSlime(p, true, 0, BATTLE_WIN, 1);
            assertEquals(9999, p.st.status.exp);
            p.finishScript();

            // With experience back at 0 and 1 HP, the second fight is lost; after its script the
            // player has 15 HP again.
            p.st.status.exp = 0;
            Play.call(p.cv, "updateStatus");
            p.st.status.hp = 1;
            fightSlime(p, false, 0, BATTLE_LOSE, 2);
            p.finishScript();
            assertEquals(15, p.st.status.hp);

            // Row 3 flees: the result is 0 and HP stays at 15.
            fightSlime(p, false, 3, BATTLE_ESCAPE, 0);
            p.finishScript();
            assertEquals(15, p.st.status.hp);
            assertEquals(5, p.st.varList[9], "the result goes to the local variable only");
        }
    }

    /**
     * With an item's action menu open, the item list and that menu meet at the centre of the
     * 176-wide map view and lie wholly inside it (whatever the font's widths).
     */
    static void itemDialogInView(Play p) {
        // Per this helper's contract, status 4 is the state in which the item's action menu is
        // open; the positions are read only then.
        Object dialog = Play.get(p.cv, "itemDlg");
        Play.await(() -> (Integer) Play.get(dialog, "_status") == 4);
        int left = (Integer) Play.get(p.cv, "draw_x");
        m11RPGid_SelectDialog list = (m11RPGid_SelectDialog) Play.get(dialog, "_listDlg");
        m11RPGid_SelectDialog menu = (m11RPGid_SelectDialog) Play.get(dialog, "_itemDlg");
        // 88 is half of the 176-pixel map view measured from draw_x, so the list's right edge and
        // the menu's left edge must both fall exactly on the centre.
        assertEquals(left + 88, list.getX() + list.getWidth(), "the list ends at the view's centre");
        assertEquals(left + 88, menu.getX(), "the action menu starts there");
        assertTrue(list.getX() >= left && menu.getX() + menu.getWidth() <= left + 176, "inside the map view");
    }

    @Test
    void battleItemsAndSpells() throws Exception {
        try (Play p = Play.newGame(dir)) {
            p.st.itemHolder.addItem(item(p, 0));
            m11RPGid_PlayerItem sword = item(p, 4);
            p.st.itemHolder.addItem(sword);
            p.st.itemHolder.setEquip(sword, true);
            p.st.status.hp = 5;
            meetSlime(p, true);
            // These row choices open the item command and the item whose action menu
            // itemDialogInView checks; the last choice uses the herb, which counts one use on slot
            // 0.
            p.choose(1);
            p.choose(1);
            itemDialogInView(p);
            p.choose(1);
            untilStage(p, BATTLE_COMMAND);
            assertEquals(1, p.st.itemHolder.getItem(0).useNum);
            assertTrue(p.st.status.hp > 20, "the herb healed");

            // With 0 MP, the spell at row 1 cannot be cast: MP stays 0 and the slime does not
            // attack, so HP is unchanged.
            p.st.status.mp = 0;
            int hp = p.st.status.hp;
            p.choose(2);
            p.choose(1);
            untilStage(p, BATTLE_COMMAND);
            assertEquals(0, p.st.status.mp);
            assertEquals(hp, p.st.status.hp, "too little MP costs no turn");

            // Experience 20 raises the player enough for the spells; the heal spell costs 3 (18 to
            // 15) and the attack spell costs 4 (15 to 11) and wins the fight.
            p.st.status.exp = 20;
            Play.call(p.cv, "updateStatus");
            p.st.status.mp = 18;
            p.st.status.hp = 10;
            p.choose(2);
            p.choose(1);
            untilStage(p, BATTLE_COMMAND);
            assertEquals(15, p.st.status.mp);
            assertTrue(p.st.status.hp > 10, "the heal spell healed");
            p.choose(2);
            p.choose(2);
            untilStage(p, BATTLE_WIN);
            assertEquals(11, p.st.status.mp);
            assertEquals(1, battleResult(p));
        }
    }

    @Test
    void theBossCastsItsSpellAndItsDefeatShowsTheEnding() throws Exception {
        try (Play p = Play.newGame(dir)) {
            // Through the move to map 1 at (6, 6), then three steps right onto the boss.
            p.step(Play.RIGHT, 5);
            Play.await(() -> p.proc() == Play.WALK);
            p.step(Play.RIGHT, 3);
            untilStage(p, BATTLE_COMMAND);
            p.choose(0);
            untilStage(p, BATTLE_ENEMYATTACK);
            m11RPGid_Enemy boss = (m11RPGid_Enemy) Play.get(p.cv, "event_enemy");
            // After its turn the boss has 7 MP left, and HP has dropped at least 8 from the full
            // 30, so its spell was cast.
            assertEquals(7, boss.mp);
            assertTrue(p.st.status.hp <= 30 - 8);
            untilStage(p, BATTLE_COMMAND);
            // Experience 9999 makes the next attack win; the boss's defeat sets variable 3 and
            // leads to the ending, which still holds 20 frames later.
            p.st.status.exp = 9999;
            Play.call(p.cv, "updateStatus");
            p.choose(0);
            p.tapUntil(() -> p.app() == Play.END, "the ending");
            assertEquals(1, p.st.varList[3]);
            assertNotNull(Play.get(p.cv, "scriptImage"));
            p.frames(20);
            assertEquals(Play.END, p.app());
        }
    }

    /** Opens the command menu and picks a row. */
    static void command(Play p, int row) {
        // Select while walking opens the field command menu; its rows are picked only once the
        // COMMAND state is reached.
        p.tap(Play.SELECT);
        Play.await(() -> p.proc() == Play.COMMAND);
        p.choose(row);
    }

    @Test
    void theCommandMenuUsesEquipsAndDiscardsItemsCastsAndShowsStatus() throws Exception {
        try (Play p = Play.newGame(dir)) {
            // Slots 0 to 3 hold items 0, 1, 4 and 2; the menu rows below pick from this order.
            for (int no : new int[] {0, 1, 4, 2}) {
                p.st.itemHolder.addItem(item(p, no));
            }
            // The item command uses the herb in slot 0 and heals from 5 to the full 30.
            p.st.status.hp = 5;
            command(p, 1);
            p.choose(1);
            p.choose(1);
            p.finishScript();
            assertEquals(30, p.st.status.hp);
            assertEquals(1, p.st.itemHolder.getItem(0).useNum);

            // Equipping item 1 gives attack 11. Equipping item 4 then gives 15 and unequips item
            // 1, because each type holds one equipped item.
            command(p, 1);
            p.choose(2);
            p.choose(1);
            p.untilCommandMenu();
            assertEquals(11, p.st.status.at);
            p.choose(1);
            p.choose(3);
            p.choose(1);
            p.untilCommandMenu();
            assertEquals(15, p.st.status.at);
            assertFalse(p.st.itemHolder.getItem(1).equip);
            // Equipping item 2 through the action menu gives defence 6; discarding item 1 then
            // leaves three items.
            p.choose(1);
            p.choose(4);
            itemDialogInView(p);
            p.choose(1);
            p.untilCommandMenu();
            assertEquals(6, p.st.status.def);
            p.choose(1);
            p.choose(2);
            p.choose(3);
            p.untilCommandMenu();
            assertEquals(3, p.st.itemHolder.getItemNum());
            assertEquals(0, p.st.itemHolder.getNumOfItem(1));

            // Row 0 closes the menu back to walking; then the spell command costs 3 MP (10 to 7)
            // and heals at least 10 from 5.
            p.choose(0);
            Play.await(() -> p.proc() == Play.WALK);
            p.st.status.hp = 5;
            command(p, 2);
            p.choose(1);
            p.untilCommandMenu();
            assertEquals(7, p.st.status.mp);
            assertTrue(p.st.status.hp >= 15);

            // Row 3 shows the status view. command_status 14 is that view, and it must stay 14
            // while its two pages are turned.
            p.choose(3);
            Play.await(() -> (Integer) Play.get(p.cv, "command_status") == 14);
            m11RPGid_MessageWindow status = (m11RPGid_MessageWindow) Play.get(p.cv, "commandMessage");
            int left = (Integer) Play.get(p.cv, "draw_x");
            assertTrue(status.getX() >= left && status.getX() + status.getWidth() <= left + 176, "inside the map view");
            String[][] pages = (String[][]) Play.get(status, "_pageList");
            assertEquals("武器:鉄の剣", pages[0][0]);
            assertEquals("鎧:革の鎧", pages[0][1]);
            // The first page lists the weapon, the armour and, on its fourth line, the attack of
            // 15 built up above.
            assertEquals("攻撃力:15", pages[0][3]);
            assertEquals("魔力:" + p.st.status.mf, pages[1][0]);
            p.tapUntil(() -> (Integer) Play.get(status, "_page_index") == 1, "the page with 魔力");
            assertEquals(14, (int) (Integer) Play.get(p.cv, "command_status"), "still the status view");
            p.untilCommandMenu();
            p.cancel();
            Play.await(() -> p.proc() == Play.WALK);
        }
    }

    static void save(Play p) {
        // Row 4 of the command menu saves; once the menu waits again, row 0 closes it back to
        // walking.
        command(p, 4);
        p.untilCommandMenu();
        p.choose(0);
        Play.await(() -> p.proc() == Play.WALK);
    }

    /** Starts again and picks 続きから from the start menu. */
    static Play continueGame(Path dir) {
        Play p = new Play(dir);
        p.tap(Play.SELECT);
        // After the title the start menu offers both rows and, with a usable save on file, the
        // cursor already rests on row 1, so one select continues.
        Play.await(() -> p.app() == Play.START && p.proc() == 2);
        Object menu = Play.get(p.cv, "startDlg");
        assertArrayEquals(new String[] {"最初から", "続きから"}, (String[]) Play.get(menu, "_itemList"));
        assertEquals(1, ((m11RPGid_SelectDialog) menu).getIndex());
        p.tap(Play.SELECT);
        Play.await(() -> p.app() == Play.GAME && p.proc() == Play.WALK);
        return p;
    }

    @Test
    void aSaveIsContinuedFromTheStartMenu() throws Exception {
        try (Play p = Play.newGame(dir)) {
            m11RPGid_PlayerItem sword = item(p, 1);
            p.st.itemHolder.addItem(item(p, 0));
            p.st.itemHolder.addItem(sword);
            p.st.itemHolder.setEquip(sword, true);
            // Variable 5, experience 30 and the equipped item 1 are set before saving, so the
            // reload can check each of them.
            p.st.varList[5] = 42;
            p.st.status.exp = 30;
            Play.call(p.cv, "updateStatus");
            p.step(Play.RIGHT, 5);
            Play.await(() -> p.proc() == Play.WALK);
            p.step(Play.RIGHT, 1);
            save(p);
        }
        assertTrue(Files.exists(dir.resolve("scratchpad")));
        try (Play p = continueGame(dir)) {
            assertEquals(1, p.st.map);
            assertEquals(7, p.st.x);
            assertEquals(6, p.st.y);
            // Experience 30 yields 55 maximum HP and, with item 1 equipped, attack 16 after
            // loading.
            assertEquals(30, p.st.status.exp);
            assertEquals(55, p.st.status.mhp);
            assertEquals(16, p.st.status.at);
            assertEquals(2, p.st.itemHolder.getItemNum());
            assertTrue(p.st.itemHolder.getItem(1).equip);
            assertEquals(42, p.st.varList[5]);
            assertEquals("dungeon", p.st.bgm);
            // One step left after loading shows that walking works on the restored map.
            p.step(Play.LEFT, 1);
            assertEquals(6, p.st.x);
        }
    }

    @Test
    void aSaveOfAnotherGameOrSaveVersionIsNotOffered() throws Exception {
        try (Play p = Play.newGame(dir)) {
            save(p);
        }
        Path pad = dir.resolve("scratchpad");
        // The file holds one leading byte and a modified-UTF string; each round writes back a
        // leading byte and the string with the game ID or the save version changed.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(pad)));
        in.read();
        String body = in.readUTF();
        for (String changed : new String[] {body.replace("gameID=m11sample", "gameID=other"), body.replace("saveVer=1", "saveVer=2")}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(123);
            new DataOutputStream(out).writeUTF(changed);
            Files.write(pad, out.toByteArray());
            try (Play p = new Play(dir)) {
                p.tap(Play.SELECT);
                Play.await(() -> p.app() == Play.GAME);
                // Neither altered save is offered: select on the title goes straight into a new
                // game and its opening script.
                assertEquals(Play.SCRIPT, p.proc(), "a new game runs the opening event");
            }
        }
    }

    @Test
    void aSaveWithoutItemsCanBeContinued() throws Exception {
        try (Play p = Play.newGame(dir)) {
            save(p);
        }
        try (Play p = continueGame(dir)) {
            // With no items the save still loads and the player stands at the start cell, x 10.
            assertEquals(10, p.st.x);
            assertEquals(0, p.st.itemHolder.getItemNum());
        }
    }

    @Test
    void imageFlashAndVideoRunToTheirEnd() throws Exception {
        try (Play p = Play.newGame(dir)) {
            // Five steps left reach the image event; once the script ends, scriptImage is cleared
            // again.
            p.step(Play.LEFT, 5);
            untilStage(p, IMAGE_VIEW);
            assertNotNull(Play.get(p.cv, "scriptImage"));
            p.finishScript();
            assertNull(Play.get(p.cv, "scriptImage"));

            // Down two and left one reach the video event; at the script's end videoClip is null.
            p.step(Play.DOWN, 2);
            p.step(Play.LEFT, 1);
            untilStage(p, VIDEO_VIEW);
            p.finishScript();
            assertNull(Play.get(p.cv, "videoClip"));

            // With 5 HP and 1 MP, the flash event's row 0 restores the full 30 and 10, and leaves
            // flash_count at 10 and frame_ms at 30.
            p.st.status.hp = 5;
            p.st.status.mp = 1;
            p.step(Play.UP, 3);
            p.step(Play.RIGHT, 5);
            p.step(Play.UP, 2);
            answer(p, 0);
            assertEquals(10, (int) (Integer) Play.get(p.cv, "flash_count"));
            assertEquals(30, (int) (Integer) Play.get(p.cv, "frame_ms"));
            assertEquals(30, p.st.status.hp);
            assertEquals(10, p.st.status.mp);
        }
    }

    @Test
    void theSoundSoftKeyTogglesTheTuneAndALoopingTuneReplays() throws Exception {
        try (Play p = Play.newGame(dir)) {
            AudioPresenter player = (AudioPresenter) Play.get(Play.get(p.cv, "bgmPlayer"), "_player");
            assertTrue(player.isPlaying());
            // The second soft key mutes: volume 0, the muted label and a stopped tune; a second
            // press restores volume 70 and plays the tune again.
            p.tap(Play.SOFT2);
            assertEquals(0, p.st.volume);
            assertEquals("♪×", p.cv.getSoftLabel(1));
            assertFalse(player.isPlaying());
            p.tap(Play.SOFT2);
            long started = System.nanoTime();
            assertEquals(70, p.st.volume);
            assertEquals("♪○", p.cv.getSoftLabel(1));
            assertTrue(player.isPlaying());
            // Waiting more than five seconds outlasts the four-second field tune, so it must be
            // playing again after its end.
            Play.await(() -> System.nanoTime() - started > 5_000_000_000L);
            assertTrue(player.isPlaying(), "the 4 s field tune plays again after its end");
        }
    }
}
