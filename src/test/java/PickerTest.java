/*
 * Drives Picker frames by calling update directly: panels and menus slide in to idle and back out
 * until locked, text scrolls only on the active picker, and keys are ignored before the picker is
 * finished. Host.start runs first so that fonts and screen sizes exist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PickerTest {

    private static final String[] LINES = {"1", "2", "3", "4", "5"};

    @BeforeClass
    public static void startHost() {
        Host.start();
    }

    private static void runUntilIdle(Picker picker) {
        // Capped at 50 updates, so a picker that never reaches idle fails the following assertions
        // instead of hanging the test.
        for (int i = 0; i < 50 && picker.state != Picker.STATE_IDLE; i++) {
            picker.update();
        }
    }

    // What handleKey does on a normalized -5 once the picker is finished.
    private static void startLeaving(Picker picker) {
        picker.finished = false;
        // Negating direction turns the state to the leaving one, and flipping both accelerations
        // sends the picker back the way it came.
        picker.state = (byte) -picker.direction;
        picker.velocityX = 0;
        picker.velocityY = 0;
        picker.accelX = -picker.accelX;
        picker.accelY = -picker.accelY;
    }

    private static void runUntilLocked(Picker picker) {
        // The same 50-update cap applies, and the assertion then reports a picker that never
        // locked.
        for (int i = 0; i < 50 && !picker.locked; i++) {
            picker.update();
        }
        assertTrue(picker.locked);
    }

    @Test
    public void aPanelSlidesInGoesIdleAndLeavesUntilItLocks() {
        Picker fromLeft = new Picker(null, null, -100, 0, 0, 0, 1, 0, 20, Picker.MODE_PANEL);
        runUntilIdle(fromLeft);
        assertEquals(Picker.STATE_IDLE, fromLeft.state);
        assertEquals(0, fromLeft.posX);
        // A picker without text is finished by its first idle frame.
        fromLeft.update();
        assertTrue(fromLeft.finished);
        fromLeft.command = 17;
        startLeaving(fromLeft);
        runUntilLocked(fromLeft);
        // Locking leaves the panel one screen width off to the left and copies its command into
        // GameCanvas.state.
        assertEquals(-GameCanvas.screenWidth, fromLeft.posX);
        assertEquals(17, GameCanvas.state);

        // The in-game menu rises from below to maxY and leaves downward past limit.
        Picker fromBelow = new Picker(null, null, 0, 300, 0, 150, 0, -5, 20, Picker.MODE_MENU);
        runUntilIdle(fromBelow);
        assertEquals(150, fromBelow.posY);
        fromBelow.command = 15;
        startLeaving(fromBelow);
        runUntilLocked(fromBelow);
        assertEquals(GameCanvas.screenHeight + 20, fromBelow.posY);
        assertEquals(15, GameCanvas.state);
    }

    @Test
    public void onlyTheActivePickerScrollsItsText() {
        Picker shown = new Picker(null, LINES, 0, 0, 0, 0, 1, 0, 20, Picker.MODE_TEXT);
        Picker other = new Picker(null, LINES, 0, 0, 0, 0, 1, 0, 20, Picker.MODE_TEXT);
        runUntilIdle(shown);
        runUntilIdle(other);
        shown.activate();
        shown.update();
        other.update();
        // One update scrolls only the activated picker, by 2, while the other keeps offset 0.
        assertEquals(-2, shown.scrollOffset);
        assertEquals(0, other.scrollOffset);
        for (int i = 0; i < 100; i++) {
            shown.update();
        }
        // Long text stops at minus its full height; the default mode only marks it wrapped.
        assertEquals(-LINES.length * Picker.lineHeight, shown.scrollOffset);
        assertTrue(shown.wrapped);
        assertFalse(shown.finished);
    }

    @Test
    public void keysDoNothingUntilThePickerIsFinished() {
        Picker picker = new Picker(null, LINES, -100, 0, 0, 0, 1, 0, 20, Picker.MODE_TEXT);
        // The new picker is not finished, so the key leaves state at 2 and accelX at 20 rather
        // than reversing them.
        picker.handleKey(-5);
        assertEquals(2, picker.state);
        assertEquals(20, picker.accelX);
    }
}
