/*
 * Checks the building blocks that the game jobs rest on, without starting the game loop: string
 * split and replace, message window paging, select dialog key handling, the eight-slot item holder
 * and the status data round trip. Key input goes through Keys, a bare Canvas whose setKey flags a
 * KeyStatusHolder reads. The tests alternate setKey and process calls, because a dialog reacts to
 * a change of key state between two of its process calls.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Graphics;
import java.time.Duration;
import org.junit.jupiter.api.Test;

/** The rules of the parts the jobs rest on. */
class PartsTest {

    @Test
    void stringSplitAndReplace() {
        // Empty fields and a trailing empty field are kept, a string without the separator comes
        // back whole, and an empty string gives null.
        assertArrayEquals(new String[] {"a", "", "b"}, m11RPGid_StringUtl.split("a,,b", ","));
        assertArrayEquals(new String[] {"a", ""}, m11RPGid_StringUtl.split("a\t", "\t"));
        assertArrayEquals(new String[] {"ab"}, m11RPGid_StringUtl.split("ab", ","));
        assertNull(m11RPGid_StringUtl.split("", ","));
        assertEquals("a\nb\n", m11RPGid_StringUtl.replace("a\r\nb\r\n", "\r\n", "\n"));
        assertEquals("x", m11RPGid_StringUtl.replace("x", "\r\n", "\n"));
        // Event scripts are split on both "\r\n" and a lone "\r".
        m11RPGid_EventItem event = new m11RPGid_EventItem(null, 0, 0, "a()\r\nb()\rc()");
        assertArrayEquals(new String[] {"a()", "b()", "c()"}, event.scriptLines);
    }

    @Test
    void messagePages() {
        m11RPGid_MessageWindow window = new m11RPGid_MessageWindow();
        // <:br> ends a line and <:page> ends a page; a page holds five lines, so the sixth line
        // starts page two.
        window.setText("一<:br>二<:br>三<:br>四<:br>五<:br>六<:page>七");
        String[][] pages = (String[][]) Play.get(window, "_pageList");
        assertArrayEquals(new String[][] {{"一", "二", "三", "四", "五"}, {"六"}, {"七"}}, pages);
        // Forty wide characters do not fit on one line; joining all the pages again must give back
        // the text unchanged, so wrapping drops nothing.
        window.setText("あ".repeat(40));
        pages = (String[][]) Play.get(window, "_pageList");
        assertTrue(pages[0].length > 1, "a long line is wrapped");
        StringBuilder all = new StringBuilder();
        for (String[] page : pages) {
            all.append(String.join("", page));
        }
        assertEquals("あ".repeat(40), all.toString());

        // A trailing <:page> adds no empty page, and empty text still makes one page with one
        // empty line.
        window.setText("一<:br>二<:br>三<:br>四<:br>五<:page>");
        assertEquals(1, ((String[][]) Play.get(window, "_pageList")).length, "a closing page break adds no empty page");
        window.setText("");
        assertArrayEquals(new String[][] {{""}}, (String[][]) Play.get(window, "_pageList"));
        Keys keys = new Keys();
        m11RPGid_KeyStatusHolder kh = new m11RPGid_KeyStatusHolder(keys);
        // Two process calls before the press, so that select is seen as a new press.
        window.process(kh);
        window.process(kh);
        keys.setKey(0, 20, true);
        assertTrue(window.process(kh), "an empty message closes on select");

        // 20 pixels of height hold no line, so setSize refuses; a 10-pixel width is accepted, and
        // the timeout stops a wrap loop that never ends.
        assertFalse(window.setSize(160, 20), "a window without room for one line");
        assertTrue(window.setSize(10, 100));
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> window.setText("あい"));
        assertEquals(2, ((String[][]) Play.get(window, "_pageList"))[0].length, "a narrow window still takes a character a line");
    }

    /**
     * Exists only to hold the key state for KeyStatusHolder; it draws nothing.
     */
    static class Keys extends Canvas {
        public void paint(Graphics g) {
        }
    }

    @Test
    void selectWrapsAroundAndCancels() {
        Keys keys = new Keys();
        m11RPGid_KeyStatusHolder holder = new m11RPGid_KeyStatusHolder(keys);
        m11RPGid_SelectDialog dialog = new m11RPGid_SelectDialog();
        dialog.setItems(new String[] {"a", "b", "c"});
        dialog.process(holder);
        // 17 and 19 are the up and down keys (as in Play); the cursor wraps at both ends of the
        // three rows.
        keys.setKey(0, 17, true);
        dialog.process(holder);
        assertEquals(2, dialog.getIndex(), "up from the top wraps to the bottom");
        keys.setKey(0, 17, false);
        dialog.process(holder);
        keys.setKey(0, 19, true);
        dialog.process(holder);
        assertEquals(0, dialog.getIndex(), "down from the bottom wraps to the top");
        keys.setKey(0, 19, false);
        // Cancel is group 1, key 0. A non-cancelable dialog ignores it, and a cancelable one ends
        // on the release with index -1.
        keys.setKey(1, 0, true);
        assertFalse(dialog.process(holder));
        keys.setKey(1, 0, false);
        assertFalse(dialog.process(holder), "cancel is ignored unless cancelable");
        assertEquals(0, dialog.getIndex());

        dialog.reset();
        dialog.setCancelable(true);
        dialog.process(holder);
        keys.setKey(1, 0, true);
        assertFalse(dialog.process(holder));
        keys.setKey(1, 0, false);
        assertTrue(dialog.process(holder));
        assertEquals(-1, dialog.getIndex());
    }

    /**
     * A bare item with only its number, a name and a type, enough for the holder's counting and
     * equip rules.
     */
    static m11RPGid_PlayerItem item(int no, int type) {
        m11RPGid_PlayerItem item = new m11RPGid_PlayerItem();
        item.no = no;
        item.name = "i" + no;
        item.type = type;
        return item;
    }

    @Test
    void itemHolderKeepsEightCompactedSlots() {
        m11RPGid_PlayerItemHolder holder = new m11RPGid_PlayerItemHolder();
        m11RPGid_PlayerItem a = item(0, 0);
        m11RPGid_PlayerItem b = item(1, 1);
        m11RPGid_PlayerItem c = item(2, 1);
        holder.addItem(a);
        holder.addItem(b);
        holder.addItem(c);
        for (int i = 3; i < 8; i++) {
            assertTrue(holder.addItem(item(0, 0)));
        }
        // A ninth item is refused. Removing slot 1 moves c into it and leaves slot 7 empty;
        // deleting a moves c to slot 0.
        assertFalse(holder.addItem(item(0, 0)), "eight slots");
        assertEquals(0, holder.getItemSpace());
        assertTrue(holder.decItem(1));
        assertSame(c, holder.getItem(1));
        assertNull(holder.getItem(7));
        holder.deleteItem(a);
        assertSame(c, holder.getItem(0));
        // Five copies of item 0 remain, and decItem on slot 9, outside the eight slots, returns
        // false.
        assertEquals(5, holder.getNumOfItem(0));
        assertFalse(holder.decItem(9));

        holder.addItem(b);
        // b and c share type 1, so equipping c unequips b.
        holder.setEquip(b, true);
        holder.setEquip(c, true);
        assertFalse(b.equip, "one equipped item per type");
        assertSame(c, holder.getEquipItem(1));
        assertTrue(holder.getItemData().startsWith("2,0,1\t0,0,0"));
    }

    @Test
    void statusDataRoundTrip() {
        m11RPGid_GameStatus saved = new m11RPGid_GameStatus();
        saved.char_no = 9;
        saved.map = 1;
        saved.x = 7;
        saved.y = 6;
        saved.status.hp = 20;
        saved.status.mhp = 55;
        saved.status.mp = 4;
        saved.status.mmp = 20;
        saved.status.at = 16;
        saved.status.at_e = 5;
        saved.status.def_base = 4;
        saved.status.mf = 8;
        saved.status.exp = 30;
        m11RPGid_GameStatus loaded = new m11RPGid_GameStatus();
        // getStatusData and setStatusData must round-trip: the loaded status gives the same data
        // string and the same fields.
        assertTrue(loaded.setStatusData(saved.getStatusData()));
        assertEquals(saved.getStatusData(), loaded.getStatusData());
        assertEquals(9, loaded.char_no);
        assertEquals(30, loaded.status.exp);
    }
}
