/*
 * Runs a full-screen game canvas: a fixed-rate update loop, game-action input kept as bit masks,
 * and a layered scene with two soft-key labels drawn on top. keyPressed and keyReleased set bits
 * in heldActions and releasedActions. Each tick calls update and then applyReleasedKeys, so a
 * release only takes effect after the update that follows it. A tick comes either from the 20 ms
 * timer started in showNotify or from the run loop. The tick, input handling and paint all
 * synchronize on the static LOCK, which package code can reach through getLock. Commands sit in
 * one left and one right slot, and the soft keys fire them through the registered listener.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Static, so every instance and the package helpers share one monitor. paint, key handling,
     * the timer tick and the run loop all hold it while they touch input and game state.
     */
    private static final Object LOCK = new String();

    /**
     * Counts timer ticks since showNotify. Package code reads and writes it through getTicks and
     * setTicks.
     */
    private int ticks = 0;

    private Command leftCommand = null;
    private Command rightCommand = null;
    private CommandListener commandListener = null;
    private boolean soundOn = true;
    private volatile boolean paused = false;
    /**
     * Bits 0x10 to 0x100 stand for FIRE and GAME_A to GAME_D, and the direction bits come from the
     * Direction constants. releasedActions holds releases until the next tick folds them into
     * heldActions.
     */
    private int heldActions = 0;
    private int releasedActions = 0;
    /**
     * Holds the frame at which each direction was last pressed, indexed by bit position, or -1
     * when not held. With four entries, a direction constant must not exceed 0xF for pressKey to
     * index it.
     */
    private int[] actionTimes = new int[4];
    private volatile Thread gameThread = null;
    private Timer repaintTimer = null;
    /**
     * Counts update calls. pressKey stamps actionTimes with this value, which is how
     * getLatestAction finds the newest direction.
     */
    private int frame = 0;
    private int firstLayer;
    private int lastLayer;
    private GameObjectList layers;
    /**
     * Shared off-screen image, created on the first paint when the canvas is not double buffered.
     * Once it exists every instance draws into it, at the size of the canvas that created it.
     */
    private static Image backBuffer = null;
    /**
     * lastKey and keyRepeat let keyPressed ignore repeated press events of the same key, and let
     * keyReleased act only when the count falls back to zero.
     */
    private int lastKey = 0;
    private int keyRepeat = 0;
    /**
     * Frames per second, measured by run over windows of more than ten frames.
     */
    private int fps;

    protected GameCanvas() {
        this(0, 0, 0);
    }
    /**
     * preallocFrames is handed to the GameObjectList constructor. firstLayer and lastLayer give
     * the inclusive range drawLayers renders, so the no-argument form draws layer 0 only.
     */
    protected GameCanvas(int preallocFrames, int firstLayer, int lastLayer) {
        layers = new GameObjectList(preallocFrames);
        this.firstLayer = firstLayer;
        this.lastLayer = lastLayer;
        // Sets every actionTimes entry to -1. Left at the array default of 0, getLatestAction
        // would report the first direction bit before any key was pressed.
        resetKeys();
    }

    /**
     * True while either the run thread reference or the repaint timer is set; hideNotify clears
     * the timer.
     */
    public boolean isRunning() {
        if ((gameThread == null) && (repaintTimer == null)) {
            return false;
        }
        return true;
    }

    public boolean isSoundOn() {
        return soundOn;
    }
    public void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
    }
    public int getFrame() {
        return frame;
    }
    public void addLayer(GameObjectList layer) {
        layers.add(layer);
    }
    /**
     * Picks the direction with the greatest press frame and returns its bit. The strict comparison
     * keeps the lower index on ties, and when every entry is -1 none beats the starting -1, so the
     * result is 0. Example: times {-1, 5, -1, 7} give index 3 and a result of 8.
     */
    public int getLatestAction() {
        int highAction = -1;
        int highTime = -1;
        for (int action = 0; action < actionTimes.length; ++action) {
            if (actionTimes[action] > highTime) {
                highAction = action;
                highTime = actionTimes[action];
            }
        }
        
        return (highAction == -1) ? 0 : bitValue(highAction);
    }
    /**
     * Maps a Canvas game action to its bit in heldActions; an unknown action reports false.
     */
    public boolean isActionHeld(int action) {
        switch (action) {
        case Canvas.UP:
            return (heldActions & Direction.UP) > 0;
        case Canvas.LEFT:
            return (heldActions & Direction.LEFT) > 0;
        case Canvas.RIGHT:
            return (heldActions & Direction.RIGHT) > 0;
        case Canvas.DOWN:
            return (heldActions & Direction.DOWN) > 0;
        case Canvas.FIRE:
            return (heldActions & 0x10) > 0;
        case Canvas.GAME_A:
            return (heldActions & 0x20) > 0;
        case Canvas.GAME_B:
            return (heldActions & 0x40) > 0;
        case Canvas.GAME_C:
            return (heldActions & 0x80) > 0;
        case Canvas.GAME_D:
            return (heldActions & 0x100) > 0;
        }
        return false;
    }

    /**
     * Clears the held bit at once instead of waiting for the next tick. For directions it also
     * resets the press frame, so getLatestAction stops reporting them.
     */
    public void releaseAction(int action) {
        switch (action) {
        case Canvas.UP:
            releaseKey(Direction.UP);
            break;
        case Canvas.LEFT:
            releaseKey(Direction.LEFT);
            break;
        case Canvas.RIGHT:
            releaseKey(Direction.RIGHT);
            break;
        case Canvas.DOWN:
            releaseKey(Direction.DOWN);
            break;
        case Canvas.FIRE:
            clearBit(0x10);
            break;
        case Canvas.GAME_A:
            clearBit(0x20);
            break;
        case Canvas.GAME_B:
            clearBit(0x40);
            break;
        case Canvas.GAME_C:
            clearBit(0x80);
            break;
        case Canvas.GAME_D:
            clearBit(0x100);
            break;
        }
    }

    /**
     * Leaves releasedActions untouched, so releases already queued still apply at the next tick.
     */
    public void resetKeys() {
        heldActions = 0;
        for (int action = 0; action < actionTimes.length; ++action) {
            actionTimes[action] = -1;
        }
    }

    /**
     * BACK, CANCEL, EXIT and STOP commands take the right slot and every other type takes the
     * left. Each slot holds one command, so a second command for the same side replaces the first.
     */
    public void addCommand(Command command) {
        switch (command.getCommandType()) {
        case Command.BACK:
        case Command.CANCEL:
        case Command.EXIT:
        case Command.STOP:
            rightCommand = command;
            break;
        default:
            leftCommand = command;
            break;
        }
    }

    /**
     * Compares by identity and clears only the slot holding this exact command.
     */
    public void removeCommand(Command command) {
        if (command == leftCommand) {
            leftCommand = null;
        } else if (command == rightCommand) {
            rightCommand = null;
        }
    }

    public void setCommandListener(CommandListener listener) {
        this.commandListener = listener;
    }

    /**
     * Draws background, layers, overlay and then the soft-key labels, so the labels sit on top of
     * the scene.
     */
    protected void paint(Graphics g) {
        synchronized (LOCK) {
            try {
                Graphics bg = g;
                // Draws into the shared back buffer when it already exists or the platform does
                // not double buffer, and straight into g otherwise.
                if ((backBuffer != null) || !this.isDoubleBuffered()) {
                    if (backBuffer == null) {
                        backBuffer = Image.createImage(this.getWidth(), this.getHeight());
                    }
                    bg = backBuffer.getGraphics();
                }
                drawBackground(bg);
                drawLayers(bg);
                drawOverlay(bg);
                bg.setColor(0xf0f0c0);
                bg.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                // The left label is anchored at the bottom-left corner with a 2-pixel margin, the
                // right label one pixel in from the bottom-right corner.
                if (leftCommand != null) {
                    bg.drawString(leftCommand.getLabel(), 2, this.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (rightCommand != null) {
                    bg.drawString(rightCommand.getLabel(), this.getWidth() - 1, this.getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
                }
                // Copies the finished off-screen frame to the screen in a single call.
                if (backBuffer != null) {
                    g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                // render mode is fixed at build time
                switch (5) {
                // With the selector at 5 no case matches, so paint ends after the copy. Case 2
                // would wake a run loop waiting on LOCK, and case 3 would request the next paint
                // at once.
                case 2:
                    LOCK.notifyAll();
                    break;
                case 3:
                    this.repaint();
                    break;
                }
            } catch (Exception error) {
            }
        }
    }

    /**
     * Any exception here, including one thrown by the command listener, is caught and dropped.
     */
    protected void keyPressed(int key) {
        try {
            // A further press of the key already down only raises the repeat count. It neither
            // records a new press frame nor reaches the action switch.
            if (key == lastKey) {
                ++keyRepeat;
                return;
            } else {
                lastKey = key;
                keyRepeat = 1;
            }
            synchronized (LOCK) {
                // The two soft keys fire the left and right commands through the listener and
                // never map to game actions.
                if (key == FullCanvas.KEY_SOFTKEY1) {
                    if (leftCommand != null) {
                        commandListener.commandAction(leftCommand, this);
                    }
                    return;
                } else if (key == FullCanvas.KEY_SOFTKEY2) {
                    if (rightCommand != null) {
                        commandListener.commandAction(rightCommand, this);
                    }
                    return;
                } else if (key == Canvas.KEY_STAR) {
                    // '*' toggles the sound setting; turning it off also stops the current sound
                    // clip.
                    this.soundOn = !this.soundOn;
                    if (!soundOn) {
                        SoundClip.stopCurrent();
                    }
                    return;
                }
                // Directions go through pressKey so their press frame is recorded; the other
                // actions only set their held bit.
                switch (getGameAction(key)) {
                case Canvas.UP:
                    pressKey(Direction.UP);
                    break;
                case Canvas.LEFT:
                    pressKey(Direction.LEFT);
                    break;
                case Canvas.RIGHT:
                    pressKey(Direction.RIGHT);
                    break;
                case Canvas.DOWN:
                    pressKey(Direction.DOWN);
                    break;
                case Canvas.FIRE:
                    pressAction(0x10);
                    break;
                case Canvas.GAME_A:
                    pressAction(0x20);
                    break;
                case Canvas.GAME_B:
                    pressAction(0x40);
                    break;
                case Canvas.GAME_C:
                    pressAction(0x80);
                    break;
                case Canvas.GAME_D:
                    pressAction(0x100);
                    break;
                }
            }
        } catch (Exception error) {
        }
    }

    protected void keyReleased(int key) {
        try {
            // Each release of the tracked key lowers the repeat count, and only the release that
            // brings it to zero is processed.
            if (key == lastKey) {
                --keyRepeat;
                if (keyRepeat > 0) {
                    return;
                }
            }
            lastKey = 0;
            keyRepeat = 0;
            // Only marks the bit in releasedActions; heldActions keeps it until the next tick's
            // applyReleasedKeys. A press and release between two ticks is therefore still seen as
            // held by one update.
            synchronized (LOCK) {
                switch (getGameAction(key)) {
                case Canvas.UP:
                    releasedActions |= Direction.UP;
                    break;
                case Canvas.LEFT:
                    releasedActions |= Direction.LEFT;
                    break;
                case Canvas.RIGHT:
                    releasedActions |= Direction.RIGHT;
                    break;
                case Canvas.DOWN:
                    releasedActions |= Direction.DOWN;
                    break;
                case Canvas.FIRE:
                    releasedActions |= 0x10;
                    break;
                case Canvas.GAME_A:
                    releasedActions |= 0x20;
                    break;
                case Canvas.GAME_B:
                    releasedActions |= 0x40;
                    break;
                case Canvas.GAME_C:
                    releasedActions |= 0x80;
                    break;
                case Canvas.GAME_D:
                    releasedActions |= 0x100;
                    break;
                }
            }
        } catch (Exception error) {
        }
    }

    /**
     * Starts a timer that fires at once and then every 20 ms. Each run counts a tick, updates and
     * applies releases under LOCK, then requests a repaint after leaving the lock.
     */
    protected void showNotify() {
        synchronized (LOCK) {
            repaintTimer = new Timer();
            repaintTimer.schedule(new TimerTask() {
                public void run() {
                    synchronized (LOCK) {
                        ++ticks;
                        update();
                        applyReleasedKeys();
                    }
                    GameCanvas.this.repaint();
                }
            }, 0L, 20L);
        }
    }

    /**
     * Cancels the timer made in showNotify, so showNotify must have run first. Input is cleared so
     * keys held while hidden do not stay pressed.
     */
    protected void hideNotify() {
        synchronized (LOCK) {
            resetKeys();
            repaintTimer.cancel();
            repaintTimer = null;
        }
    }

    /**
     * Loops while gameThread still refers to the running thread, so setting it to another value or
     * null ends the loop at its next check.
     */
    public void run() {
        Thread currentThread = Thread.currentThread();
        try {
            long startTime = System.currentTimeMillis();
            int startFrame = frame;
            int wait = 50;
            long frameTime = System.currentTimeMillis();
            while ((gameThread == currentThread)) {
                synchronized (LOCK) {
                    update();
                    applyReleasedKeys();
                    long curTime = System.currentTimeMillis();
                    // Aims at 50 ms per frame by subtracting the time since the previous frame
                    // from 50, with a floor of 10. Example: 15 ms since the last frame gives a 35
                    // ms wait.
                    int msWait = Math.max(10, wait - (int)(curTime - frameTime));
                    frameTime = System.currentTimeMillis();
                    // render mode is fixed at build time
                    switch (5) {
                    case 1:
                        repaint();
                        try {
                            LOCK.wait(msWait);
                        } catch (InterruptedException error) {
                        }
                        break;
                    case 2:
                        repaint();
                        try {
                            LOCK.wait();
                        } catch (InterruptedException error) {
                        }
                        break;
                    case 3:
                        try {
                            LOCK.wait(msWait);
                        } catch (InterruptedException error) {
                        }
                        break;
                    case 4:
                        repaint();
                        Thread.yield();
                        break;
                    case 6:
                        try {
                            LOCK.wait(msWait);
                        } catch (InterruptedException error) {
                        }
                        break;
                    // With the selector at 5 this branch is taken, so the loop neither repaints
                    // nor waits before the frame-rate check.
                    default:
                        break;
                    }
                    // After more than ten frames, divides the elapsed ms by the frame count to get
                    // ms per frame. Example: 12 frames in 600 ms give 50 ms, so fps is 20. A zero
                    // quotient keeps the window open and avoids a division by zero.
                    if (frame - startFrame > 10) {
                        int deltaTime = ((int)(curTime - startTime)) / (frame - startFrame);
                        if (deltaTime != 0) {
                            fps = 1000 / deltaTime;
                            startTime = curTime;
                            startFrame = frame;
                        }
                    }
                }
            }
        } catch (Exception error) {
        }
    }

    public String getLeftLabel() {
        if (leftCommand == null) {
            return null;
        } else {
            return leftCommand.getLabel();
        }
    }
    
    public boolean hasCommand(Command command) {
        return ((command == leftCommand) || (command == rightCommand));
    }

    /**
     * Clears any pending release of the same bit, so a re-press before the tick cancels the queued
     * release.
     */
    private void pressAction(int action) {
        heldActions |= action;
        releasedActions &= ~action;
    }

    private void pressKey(int action) {
        pressAction(action);
        int bitIndex = bitIndex(action);
        actionTimes[bitIndex] = frame;
    }

    private void clearBit(int action) {
        heldActions &= ~action;
    }

    private void releaseKey(int action) {
        clearBit(action);
        int bitIndex = bitIndex(action);
        actionTimes[bitIndex] = -1;
    }

    /**
     * Returns the position of the highest set bit, or -1 for 0. Example: 8 shifts to 4, 2, 1 and
     * 0, four steps up from -1, giving 3.
     */
    private int bitIndex(int intValue) {
        int index = -1;
        while (intValue != 0) {
            ++index;
            intValue = intValue >> 1;
        }
        return index;
    }

    private int bitValue(int bitIndex) {
        return 1 << bitIndex;
    }

    /**
     * frame is advanced only here, and pressKey and getLatestAction rely on it growing, so an
     * override needs to keep the increment.
     */
    protected void update() {
        layers.think();
        ++frame;
    }

    protected void drawBackground(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Renders from firstLayer up to lastLayer in ascending order, so higher layers are painted
     * over lower ones.
     */
    protected void drawLayers(Graphics g) {
        for (int layer = firstLayer; layer <= lastLayer; ++layer) {
            drawLayer(g, layer);
        }
    }

    protected void drawOverlay(Graphics g) {
    }

    protected void drawLayer(Graphics g, int layer) {
        layers.render(g, layer);
    }

    /**
     * Removes the released bits from heldActions and resets the press frame of any released
     * direction in bits 0 to 3, then empties the queue.
     */
    private void applyReleasedKeys() {
        heldActions = heldActions & ~releasedActions;
        for (int action = 0; action < actionTimes.length; ++action) {
            if ((releasedActions & bitValue(action)) != 0) {
                actionTimes[action] = -1;
            }
        }
        releasedActions = 0;
    }

	/**
	 * Lets package code synchronize on the same monitor as the tick, input handling and paint.
	 */
	static Object getLock() {
		return LOCK;
	}

	static int getTicks(GameCanvas gameCanvas) {
		return gameCanvas.ticks;
	}

	static void setTicks(GameCanvas gameCanvas, int ticks) {
		gameCanvas.ticks = ticks;
	}

	/**
	 * Runs the same release step the tick runs while holding LOCK.
	 */
	static void applyReleasedOf(GameCanvas gameCanvas) {
		gameCanvas.applyReleasedKeys();
	}
}
