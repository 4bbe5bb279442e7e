/*
 * Drives the running game through Phone to check how hits, lives, the goal and pausing move the
 * scene between its states. Each test starts a new game with Phone.play and ends back at the title
 * menu, state 7. Most reads of scene state are made under the GameCanvas lock, so the canvas's
 * timer cannot tick between them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import u.Main;

public class GameFlowTest {
    private static MenuScreen menu;

    @BeforeClass
    public static void boot() {
        // MenuScreen has its instance only once the MIDlet has booted, so it is taken after
        // Phone.boot.
        Phone.boot();
        menu = MenuScreen.getInstance();
    }

    @Test
    public void hitsCostEnergyThenLivesUntilTheGameIsOver() {
        final GameScene scene = Phone.play();
        final Chaser chaser = Phone.letTheChaserHit(scene);
        // One hit costs HIT_COST 250 of the full 999 energy, leaving 749.
        assertEquals(749, scene.player.getEnergy());
        // Hits 2 to 4 take the energy to 499, 249 and then -1. At zero or below a heart is lost,
        // and with 2 hearts left the state turns 5.
        for (int hit = 2; hit <= 4; hit++) {
            hitAgain(scene, chaser);
        }
        assertEquals(5, scene.getState());
        synchronized (GameCanvas.getLock()) {
            assertEquals("Lives 2", menu.title);
        }
        // The next life starts on tile 1,1 with full energy.
        Phone.waitForState(1);
        synchronized (GameCanvas.getLock()) {
            assertEquals(1, scene.player.getTileX());
            assertEquals(1, scene.player.getTileY());
            assertEquals(999, scene.player.getEnergy());
            scene.player.teleport(3, 1);
        }
        // In the first four of these hits the second heart goes. collide then answers null until
        // the scene plays again, and the last four hits end the third heart, so the state becomes
        // 9 rather than 5.
        for (int hit = 1; hit <= 8; hit++) {
            hitAgain(scene, (Chaser) scene.map.getEntityAt(19, 7));
        }
        assertEquals(9, scene.getState());
        // State 9 leads on to 6, the game-over screen. The score is kept as value 1 of GameData,
        // and Continue is offered.
        Phone.waitForState(6);
        synchronized (GameCanvas.getLock()) {
            assertEquals("Game over", menu.title);
            assertEquals("Score: 10", menu.subtitle);
            assertEquals(10, GameData.getInstance().getValue(1));
            assertEquals("Continue", scene.getLeftLabel());
        }
        // Continue starts again with START_HEARTS 3 and a score of 0, as resetCharacter sets.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(1);
        synchronized (GameCanvas.getLock()) {
            assertEquals(3, scene.player.getHeartCount());
            assertEquals(0, scene.player.getScore());
            scene.setState(6);
        }
        // In state 6 the right soft key leads to the title menu.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(7);
    }

    @Test
    public void theGoalEndsTheStageAndContinueLeadsToTheNextWhileTheTrialAllows() {
        GameScene scene = Phone.play();
        // Fourteen ticks right at SPEED 2 walk 28 pixels, over the first score pickup, so the
        // stage ends with a score of 10.
        Phone.hold(Phone.RIGHT, 14);
        synchronized (GameCanvas.getLock()) {
            scene.player.teleport(20, 4);
        }
        // reachGoal found a stage 2 in level 1, so it advanced the stage, and Continue is offered.
        Phone.waitForState(10);
        synchronized (GameCanvas.getLock()) {
            assertEquals("Stage clear", menu.title);
            assertEquals(10, GameData.getInstance().getValue(1));
            assertEquals("Continue", scene.getLeftLabel());
        }
        Phone.press(Phone.SOFT_LEFT);
        // Continue passes through state 11, which shows the level intro, before stage 2 plays with
        // the score carried over.
        Phone.waitForState(11);
        synchronized (GameCanvas.getLock()) {
            assertEquals("Level 1:", menu.title);
            assertEquals("The Burrow", menu.subtitle);
            assertEquals(2, scene.getLevel().getStage());
        }
        Phone.waitForState(1);
        synchronized (GameCanvas.getLock()) {
            assertEquals(10, scene.player.getScore());
            // The last stage of level 1: what follows is level 2, past the trial.
            scene.player.teleport(14, 5);
        }
        // Level 1 has no stage 3, so level becomes 2 and stage 1. getLives answers the level, and
        // with no Continue label the right soft key is the way on.
        Phone.waitForState(10);
        synchronized (GameCanvas.getLock()) {
            assertEquals(2, scene.player.getLives());
            assertNull(scene.getLeftLabel());
        }
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(7);
    }

    @Test
    public void backOrAHiddenCanvasPausesTheStage() {
        GameScene scene = Phone.play();
        // The right soft key pauses play as state 4, in which a held key does not move the player.
        // A second press resumes play.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(4);
        assertEquals("Menu", scene.getLeftLabel());
        int x = scene.player.getX();
        Phone.hold(Phone.RIGHT, 5);
        assertEquals(x, scene.player.getX());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(1);

        Display display = Display.getDisplay(Main.getInstance());
        // Showing another Displayable hides the canvas, which pauses it as well.
        display.setCurrent(new Form("call"));
        Phone.waitForState(4);
        display.setCurrent(scene);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.current() == Phone.scene() && Phone.scene().isRunning();
            }
        });
        // The left soft key, labelled Menu while paused, leads to the title menu.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(7);
    }

    /** Waits out the monsters' freeze, then lets the chaser hit the player once more. */
    private static void hitAgain(final GameScene scene, final Chaser chaser) {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // Short-circuit evaluation calls collide only after the freeze is over. collide
                // itself answers null outside states 1 to 3, so the wait ends after one hit that
                // cost energy.
                return !scene.isCoolingDown() && scene.player.collide(chaser) != null;
            }
        });
    }
}
