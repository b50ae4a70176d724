/*
 * Tests the event script language of m11RPGid_MainCanvas: expression functions through getValue
 * and getBoolValue, the early stop of and/or, and nested if/else/endif through compileScript and
 * script. Before each test a new canvas is created and initialised, so no variable carries over
 * between tests. Every call reaches the canvas through Play.call with the method's name and its
 * arguments, and a script's outcome is read back from variable 0 of the canvas status.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The expression functions and if/else/endif of the event script language. */
class ScriptRulesTest {
    m11RPGid_MainCanvas cv;

    @BeforeEach
    void canvas() {
        cv = new m11RPGid_MainCanvas();
        cv.init();
    }

    int value(String expression) {
        return (Integer) Play.call(cv, "getValue", expression, null);
    }

    boolean bool(String expression) {
        return (Boolean) Play.call(cv, "getBoolValue", expression, null);
    }

    @Test
    void arithmetic() {
        // Division truncates toward zero: div(-7,2) gives -3, not -4.
        assertEquals(3, value("div(7,2)"));
        assertEquals(-3, value("div(sub(0,7),2)"));
        // sqrt rounds down: 15 gives 3, and a negative argument gives 0.
        assertEquals(3, value("sqrt(15)"));
        assertEquals(4, value("sqrt(16)"));
        assertEquals(0, value("sqrt(sub(0,4))"));
        // sum takes any number of arguments: 1 + 2 + 7 = 10.
        assertEquals(10, value("sum(1,2,add(3,4))"));
        assertEquals(0, value("getLocalVar(0)"), "no context: locals read 0");
        Set<Integer> seen = new HashSet<>();
        // 300 draws of rand(3) must hit each of 0, 1 and 2 and no other value.
        for (int i = 0; i < 300; i++) {
            seen.add(value("rand(3)"));
        }
        assertEquals(Set.of(0, 1, 2), seen);
    }

    @Test
    void andAndOrStopAtTheDecidingArgument() {
        // The second argument divides by zero, so the result is only reached if and stops at the
        // false first argument, as or does at a true one.
        assertFalse(bool("and(eq(1,0),eq(div(1,0),0))"));
        assertTrue(bool("or(eq(1,1),eq(div(1,0),0))"));
        assertTrue(bool("and(le(1,1),ge(2,1),ne(1,2))"));
        assertFalse(bool("or(lt(2,1),gt(1,2))"));
    }

    /** Runs a script to its end as an enemy's turn does, and returns variable 0. */
    int run(String script) {
        m11RPGid_ScriptCode[] codes = (m11RPGid_ScriptCode[]) Play.call(cv, "compileScript", script);
        m11RPGid_ScriptContext context = m11RPGid_ScriptContext.createScriptContext(codes, null);
        // script is called step by step until it returns 3, the end of the script; more than 1000
        // steps fails the test.
        for (int i = 0; (Integer) Play.call(cv, "script", context) != 3; i++) {
            assertTrue(i < 1000, "the script never ended");
        }
        return cv.m11RPGid_status.varList[0];
    }

    @Test
    void nestedIfElseEndif() {
        // Inner if/else blocks must be skipped whole: with (0,1) the outer test fails, the first
        // else belongs to the inner if and is passed over, and the outer else sets 3.
        String nested = "if(eq(1,%d))\nif(eq(1,%d))\nsetVar(0,1)\nelse()\nsetVar(0,2)\nendif()\nelse()\nif(eq(1,1))\nsetVar(0,3)\nendif()\nendif()\n";
        assertEquals(1, run(String.format(nested, 1, 1)));
        assertEquals(2, run(String.format(nested, 1, 0)));
        assertEquals(3, run(String.format(nested, 0, 1)));
    }
}
