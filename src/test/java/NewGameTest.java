import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 8: a new game in a save slot, with the name entered on the keypad.
 */
public class NewGameTest {

    @BeforeClass
    public static void start() {
        Host.startToMainMenu();
    }

    @Test
    public void nameEntryThenIntroThenFirstLevel() {
        Host.chooseFromMainMenu(4, 17);
        Host.press(Host.SELECT);
        Host.waitFor("the name entry", () -> TitleScreen.state == 20);
        TitleScreen.m_name.setLength(0);

        // Continue with an empty name is refused
        Host.press(Host.DOWN);
        Host.waitFor("Continue", () -> TitleScreen.selection == 1);
        Host.press(Host.SELECT);
        Host.press(Host.UP);
        Host.waitFor("the name field", () -> TitleScreen.selection == 0);
        assertEquals(20, TitleScreen.state);
        assertEquals(0, GameCanvas.state);

        // '2' twice cycles to B; after the pause '2' starts the next letter
        typeAndWait('2', "A");
        typeAndWait('2', "B");
        Host.waitFor("the letter to settle", () -> TitleScreen.charIndex == -1);
        typeAndWait('2', "BA");
        // another key starts the next letter at once
        typeAndWait('7', "BAP");
        Host.press('9');
        Host.press(Host.CLEAR);
        Host.waitFor("the letter deleted", () -> "BA".equals(TitleScreen.m_name.toString()));
        typeAndWait('1', "BA1");

        Host.press(Host.DOWN);
        Host.press(Host.SELECT);
        Host.waitFor("the intro", () -> GameCanvas.state == 1);
        assertEquals(67, GameCanvas.boardScreen.messageCode);
        assertArrayEquals(GameCanvas.mainFont.encodeText("BA1"), Profile.slotData[0]);
        assertEquals(5, Profile.saveData[1]);

        Host.pageThroughMessage();
        Host.waitFor("world 1 level 1", () -> GameCanvas.boardScreen.state == 0);
        assertEquals(0, GameCanvas.boardScreen.world);
        assertEquals(0, GameCanvas.boardScreen.level);

        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the main menu", () -> GameCanvas.state == 0 && TitleScreen.state == 1);
        assertArrayEquals(TitleScreen.MENU_CONTINUE, TitleScreen.menuItems);

        // a used slot asks to overwrite: No returns to the slot list, Yes to the name entry
        Host.chooseFromMainMenu(4, 17);
        Host.press(Host.SELECT);
        Host.waitFor("the overwrite question", () -> TitleScreen.state == 16);
        Host.press(Host.DOWN);
        Host.press(Host.SELECT);
        Host.waitFor("the slot list", () -> TitleScreen.state == 17);
        Host.press(Host.SELECT);
        Host.waitFor("the overwrite question", () -> TitleScreen.state == 16);
        Host.press(Host.SELECT);
        Host.waitFor("the name entry", () -> TitleScreen.state == 20);

        // Cancel and the right soft key return to the slot list
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.SELECT);
        Host.waitFor("the slot list", () -> TitleScreen.state == 17);
        Host.press(Host.DOWN);
        Host.press(Host.SELECT);
        Host.waitFor("the name entry", () -> TitleScreen.state == 20);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the slot list", () -> TitleScreen.state == 17);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the main menu", () -> TitleScreen.state == 1);
    }

    private static void typeAndWait(int key, String name) {
        Host.press(key);
        Host.waitFor("the name " + name, () -> name.equals(TitleScreen.m_name.toString()));
    }
}
