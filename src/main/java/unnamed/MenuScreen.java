/*
 * Maps soft-key commands to game-state changes and picks the drawing routine for each state of a
 * GameScene. commandAction turns each command into a setState or level-start call on gameState.
 * setScreen adds the commands and sets the title and subtitle for the state being entered, and
 * removeCommandsFor takes the same commands away for the state being left, so the two must be kept
 * in step. Concrete subclasses supply every drawing and effect method, and paintState dispatches
 * to one of them by state number. start has to run first, because until createCommands runs every
 * command field is null.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import u.Main;

public abstract class MenuScreen implements CommandListener {

    // game menus & content commands
    private Command playCommand = null;
    private Command quitCommand = null;
    private Command backCommand = null;
    private Command helpCommand = null;
    private Command cancelCommand = null;
    private Command saveCommand = null;
    private Command menuCommand = null;
    private Command okCommand = null;
    private Command extraCommand = null;
    private Command continueCommand = null;

    // application reference
    public final GameScene gameState;
    /**
     * Level number last shown by refreshTexts. It starts at -1, so the first refreshLevel rebuilds
     * the texts for any level number other than -1.
     */
    private int cachedLevel = -1;

    /**
     * Screen texts, set by setScreen and refreshTexts.
     */
    protected String title = null;
    protected String subtitle = null;
    // single instance
    protected static MenuScreen instance = null;

    // constructor
    protected MenuScreen() {
        gameState = new GameScene();
    }

    // static accessor
    public static MenuScreen getInstance() {
        // Returns the instance field, which stays null until a subclass assigns it.
        return instance;
    }

    // command listener
    public void commandAction(Command command, Displayable s) {
        // Commands are matched by identity against the fields built in createCommands. Menu, ok
        // and cancel all go to state 7, which paintState draws with drawTitle.
        if (command == quitCommand) {
            Main game = Main.getInstance();
            game.destroyApp(true);
            game.notifyDestroyed();
        } else if (command == extraCommand) {
            gameState.player.useItem();
        } else if (command == menuCommand) {
            gameState.setState(7);
        } else if (command == okCommand) {
            gameState.setState(7);
        } else if (command == continueCommand) {
            // In state 6 the current level and stage restart. In any other state the current level
            // is reloaded and the game moves to state 11, which paintState draws with drawIntro.
            if (gameState.getState() == 6) {
                gameState.startLevelAt(
                        gameState.getLevel().getNumber(),
                        gameState.getLevel().getStage());
            } else {
                gameState.loadCurrentLevel();
                gameState.setState(11);
            }
        } else if (command == cancelCommand) {
            gameState.setState(7);
        } else if (command == backCommand) {
            gameState.setState(4);
        } else if (command == helpCommand) {
            gameState.setState(1);
        } else if (command == saveCommand) {
            // Restarts the current level number at stage 1, while play always starts at level 1,
            // stage 1.
            gameState.startLevelAt(gameState.getLevelNumber(), 1);
        } else if (command == playCommand) {
            gameState.startLevelAt(1, 1);
        }
    }

    /**
     * Keeps the extra command present exactly while the player has items. The hasCommand checks
     * stop it being added twice or removed when absent.
     */
    void updateExtraCommand() {
        if (gameState.player.getItemCount() > 0) {
            if (!gameState.hasCommand(extraCommand)) {
                gameState.addCommand(extraCommand);
            }
        } else if (gameState.hasCommand(extraCommand)) {
            gameState.removeCommand(extraCommand);
        }
    }

    // implemented by the concrete screen
    protected abstract void initScreen();
    protected abstract void drawPlayer(Graphics graphics, GameModel player, int frame, boolean moving);
    protected abstract void drawProjectile(Graphics graphics, int x, int y, int frame);
    protected abstract void drawSprite(byte id, int syncTime, int height,
            Graphics graphics, int y, int size);
    protected abstract void drawPanel(Panel panel, Graphics graphics);
    protected abstract void drawBackground(Graphics graphics);
    protected abstract void drawForeground(Graphics graphics);
    protected abstract void drawTitle(Graphics graphics);
    protected abstract void drawSelect(Graphics graphics);
    protected abstract void drawRunning(Graphics graphics);
    protected abstract void drawInventory(Graphics graphics);
    protected abstract void drawScore(Graphics graphics);
    protected abstract void drawPaused(Graphics graphics);
    protected abstract void drawLifeLost(Graphics graphics);
    protected abstract void drawIntro(Graphics graphics);
    protected abstract void drawStageDone(Graphics graphics);
    protected abstract void drawGameEnding(Graphics graphics);
    protected abstract void drawGameOver(Graphics graphics);
    protected abstract void showPickup(int x, int y, byte tile);
    protected abstract void showDust(int x, int y);
    protected abstract void showHit(int x, int y);
    protected abstract void showBreak(int x, int y);
    protected abstract void showFrozen(int x, int y);
    protected abstract void showStunned(Actor actor);
    protected abstract void drawEffect(Graphics graphics, int kind, int x, int y, int frame);

    /**
     * A state with no case here, such as 0, draws nothing.
     */
    void paintState(Graphics graphics) {
        switch (gameState.getState()) {
            case 1:
                drawRunning(graphics);
                break;
            case 2:
                drawInventory(graphics);
                break;
            case 3:
                drawScore(graphics);
                break;
            case 4:
                drawPaused(graphics);
                break;
            case 5:
                drawLifeLost(graphics);
                break;
            case 6:
                drawGameOver(graphics);
                break;
            case 7:
                drawTitle(graphics);
                break;
            case 8:
                drawSelect(graphics);
                break;
            case 9:
                drawGameEnding(graphics);
                break;
            case 10:
                drawStageDone(graphics);
                break;
            case 11:
                drawIntro(graphics);
                break;
        }
    }
    /**
     * Mirrors setScreen by removing the commands it added for the same state. States 5 and 11 add
     * none, so they have no case here. The optional commands are checked first because they may
     * never have been added.
     */
    void removeCommandsFor(int state) {
    	switch (state) {
        case 1:
        case 2:
        case 3:
            gameState.removeCommand(backCommand);
            if (gameState.hasCommand(extraCommand)) {
                gameState.removeCommand(extraCommand);
            }
            break;
        case 4:
            gameState.removeCommand(helpCommand);
            gameState.removeCommand(menuCommand);
            break;
        case 6:
            gameState.removeCommand(continueCommand);
            gameState.removeCommand(okCommand);
            break;
        case 7:
            gameState.removeCommand(playCommand);
            gameState.removeCommand(quitCommand);
            break;
        case 8:
            if (gameState.hasCommand(saveCommand)) {
                gameState.removeCommand(saveCommand);
            }
            gameState.removeCommand(cancelCommand);
            break;
        case 10:
            gameState.removeCommand(okCommand);
            if (gameState.hasCommand(continueCommand)) {
                gameState.removeCommand(continueCommand);
            }
            break;
        }
    }

    protected String getText(int textId) {
        return GameData.getInstance().getText(textId);
    }
    /**
     * Takes the state being entered. States 6 and 10 also store the player's score as the level's
     * best when it beats the stored value.
     */
    void setScreen(int state) {
        GameData store = GameData.getInstance();
        GameModel player = gameState.player;
        switch (state) {
        case 1:
        case 2:
        case 3:
            gameState.addCommand(backCommand);
            if (gameState.player.getItemCount() > 0) {
                gameState.addCommand(extraCommand);
            }
            break;
        case 4:
            title = getText(12);
            subtitle = buildStatusText();
            gameState.addCommand(helpCommand);
            gameState.addCommand(menuCommand);
            break;
        case 5:
            title = getText(13) +' '+ player.getHeartCount();
            subtitle = buildStatusText();
            gameState.playSound(10);
            break;
        case 6: {
            gameState.playSound(2);
            title = store.getText(14);
            subtitle = buildStatusText();
            int levelNumber = gameState.getLevel().getNumber();
            if (gameState.player.getScore() > store.getValue(levelNumber)) {
                store.setValue(levelNumber, gameState.player.getScore());
            }
            gameState.addCommand(continueCommand);
            gameState.addCommand(okCommand);
            break;
        }
        case 7:
            // Records the current step in savedTicks on the way back to the title.
            gameState.savedTicks = gameState.getStep();
            gameState.addCommand(playCommand);
            gameState.addCommand(quitCommand);
            break;
        case 8:
            cachedLevel = gameState.getLevelNumber();
            refreshTexts();
            // Offers the save command only for levels 1 and below, the same rule refreshLevel
            // applies.
            if (cachedLevel <= 1) {
                gameState.addCommand(saveCommand);
            }
            gameState.addCommand(cancelCommand);
            break;
        case 10: {
            int levelNumber = gameState.getLevel().getNumber();
            int value = player.getLives();
            title = getText(26);
            subtitle = buildStatusText();
            if (gameState.player.getScore() > store.getValue(levelNumber)) {
                store.setValue(levelNumber, gameState.player.getScore());
            }
            // Offers continue only when the player has at most one life left.
            if (value <= 1) {
                gameState.addCommand(continueCommand);
            }
            gameState.addCommand(okCommand);
            gameState.playSound(12);
            break;
        }
        case 11: {
            int value = player.getLives();
            // Builds the title from text 15, a space, the life count and a colon, so with 3 lives
            // it ends in " 3:". The subtitle is the stored string indexed by the life count.
            title = getText(15) +' '+ value +':';
            subtitle = store.getString(player.getLives());
            gameState.playSound(10);
            break;
        }
        }
    }
    
    /**
     * When the level number has changed, adds or removes the save command and rebuilds the texts;
     * when it is unchanged, does nothing.
     */
    protected void refreshLevel() {
        int displayed = gameState.getLevelNumber();
        if (displayed != cachedLevel) {
            cachedLevel = displayed;
            if (cachedLevel <= 1) {
                if (!gameState.hasCommand(saveCommand)) {
                    gameState.addCommand(saveCommand);
                }
            } else if (gameState.hasCommand(saveCommand)) {
                gameState.removeCommand(saveCommand);
            }
            refreshTexts();
        }
    }

    private String buildStatusText() {
        return getText(17) +": "+ gameState.player.getScore();
    }

    /**
     * Sets the title to the stored string for the level. Levels 1 and below show text 2 and the
     * best score when one above zero is stored, or else an empty subtitle; higher levels show text
     * 27.
     */
    private void refreshTexts() {
        GameData gameStore = GameData.getInstance();
        title = gameStore.getString(cachedLevel);
        if (cachedLevel <= 1) {
            int best = gameStore.getValue(cachedLevel);
            if (best > 0) {
                subtitle = getText(2) +": "+ best;
            } else {
                subtitle = "";
            }
        } else {
            subtitle = getText(27);
        }
    }

    /**
     * Takes the labels from the text store. Quit and ok are EXIT, back is CANCEL, help and cancel
     * are BACK and the rest are SCREEN, all with priority 1.
     */
    private void createCommands() {
        GameData gameStore = GameData.getInstance();
        // new commands
        playCommand = new Command(gameStore.getText(3), Command.SCREEN, 1);
        quitCommand = new Command(gameStore.getText(4), Command.EXIT, 1);
        backCommand = new Command(gameStore.getText(5), Command.CANCEL, 1);
        helpCommand = new Command(gameStore.getText(6), Command.BACK, 1);
        cancelCommand = new Command(gameStore.getText(7), Command.BACK, 1);
        saveCommand = new Command(gameStore.getText(8), Command.SCREEN, 1);
        menuCommand = new Command(gameStore.getText(9), Command.SCREEN, 1);
        okCommand = new Command(gameStore.getText(10), Command.EXIT, 1);
        extraCommand = new Command(gameStore.getText(11), Command.SCREEN, 1);
        continueCommand = new Command(gameStore.getText(16), Command.SCREEN, 1);
    }

    /**
     * Creates the commands and resets the text store before the first setState(7) and before the
     * listener is registered.
     */
    public void start() {
        initScreen();
        createCommands();
        GameData.getInstance().reset();
        gameState.setState(7);
        gameState.setCommandListener(this);
    }
    /**
     * Empty hooks that subclasses may override.
     */
    public void onPause() {
    }
    public void onResume() {
    }
}
