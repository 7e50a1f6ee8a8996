package unnamed;

import org.junit.Before;
import org.junit.BeforeClass;

/** A test class that runs on one start of the game, each test from the main menu. */
public abstract class GameTest {
    /**
     * One start serves the whole class; Phone.start returns at once once the game runs.
     */
    @BeforeClass
    public static void startGame() {
        Phone.start();
    }

    /**
     * Every test begins at the main menu's first item, whatever the last one left.
     */
    @Before
    public void toMainMenu() {
        Phone.home();
    }
}
