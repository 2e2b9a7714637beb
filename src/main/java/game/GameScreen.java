/*
 * Runs the game's front-end screen: cover, main menu, settings, help and an info panel, the track
 * map, the garage, the upgrade shop and the purchase flows, all drawn over a slowly turning 3D
 * stage with the chosen car on it. init builds the scene and chooses the first state, using a
 * finished race's result when one is passed in. render runs once per frame: it first steps the
 * scripted tutorial keyed on the player's tutorialStep, then draws and handles input for the
 * current state. Every state change goes through exitState, which hides the leaving state's
 * widgets, then enterState, which builds the new one and stores state only at its end. selection
 * is one shared cursor that most state entries reset.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.MenuGroup;
import unnamed.ModelNode;
import unnamed.ScriptLoader;
import unnamed.Style;
import unnamed.Util;
import unnamed.Widget;

/**
 * Reads and writes the inherited fields state, selection, trackIndex, kind, gameMode, result,
 * blinkTimer, moneyPrompt and billingType, which it does not declare itself.
 */
public final class GameScreen extends BaseScreen {
    /**
     * Cover art for state 1. enterState(1) loads it and exitState from state 1 drops it, so it is
     * held only while the cover is up. render skips drawing it when it is null.
     */
    private Image coverImage;

    /**
     * The 3D layer holding the camera, whose z offset follows cameraDistance. init adds it as a
     * layer and release removes it.
     */
    private Scene3D scene;

    /**
     * Shared model from slot 0 of GameState's model list. init resets it, and it is turned a
     * little every frame once the cover is gone.
     */
    private ModelNode stage;

    /**
     * The car drawn on the stage. It shows garageIndex, and setupModel is called again whenever
     * the garage browses or a tutorial step swaps cars.
     */
    private VehicleView car;

    /**
     * The car on display, as an index into the player's cars table. It can differ from currentCar
     * while browsing. In the garage, currentCar is set from it only when a race or the upgrade
     * shop is chosen.
     */
    private byte garageIndex;

    /**
     * Race mode for each reachable track, one byte per index 0..unlockedTrack. Each entry is
     * filled from Util.random(3) whenever init runs, and some tutorial steps overwrite entries.
     * The map shows the value, and a race started from the map uses it.
     */
    private byte[] trackModes;

    /**
     * Camera z offset. It is 12 on the menu side and eased to 8 in the garage, moving 0.5 per
     * frame each way, so going from 12 to 8 takes eight frames.
     */
    private float cameraDistance;

    /**
     * Number of main menu tabs that enterState(2) configures, walked as st0..st5.
     */
    private byte tabCount = 6;

    /**
     * Upgrade prices for the current car. Rows are upgrade slots 0..2 and columns are levels 0..9.
     * upgradeTable records which script table the rows came from, so showUpgrade reloads only when
     * the car needs a different table.
     */
    private short[][] upgradePrices;
    private int upgradeTable;

    /**
     * Set when a tutorial step opens the dialog. While it is true, the tutorial switch in render
     * is skipped, so the same prompt is not set up again every frame. advanceTutorial clears it.
     */
    private boolean dialogOpen;

    /**
     * The scene layer is removed before its reference is cleared. car is released here, so
     * calling this twice would fail on the null car.
     */
    public final void release() {
        removeLayer(scene);
        scene = null;
        coverImage = null;
        car.release();
        car = null;
        super.release();
    }

    /**
     * Builds the 3D scene, loads the current car and picks the starting state. savedState is null
     * on a fresh start. Otherwise it carries the finished race as [0] kind, [1] race mode, [2]
     * track and [3] result, where 1 means a win.
     */
    public final boolean init(byte[] savedState) {
        // Drops any layers left from an earlier build so the new scene is the only one.
        clearLayers();

        // Starts at the menu distance, which the camera placement below uses.
        cameraDistance = 12.0f;

        scene = new Scene3D((byte) 0);
        // Field of view 90, the screen's aspect ratio, and near and far planes at 1 and 500. The
        // float cast keeps the division from truncating: on a 640 by 360 screen it gives about
        // 1.78 instead of 1.
        scene.setPerspective(90.0f, (float) Util.screenWidth / Util.screenHeight, 1.0f, 500.0f);
        // The camera sits 2 up and cameraDistance back on z. updateTransform applies the new
        // position.
        scene.camera.setTranslation(0.0f, 2.0f, cameraDistance);
        scene.updateTransform();
        addLayer(scene);
        setCamera(scene);
        stage = GameState.getInstance().models[0];
        stage.reset();

        // Garage browsing starts on the car the player last chose.
        garageIndex = getPlayer().currentCar;

        car = new VehicleView();
        car.setModel(garageIndex);
        car.setPhase((byte) 2);
        // Writes the player's money, as text, into st3 of widget g0.
        getWidget("g0").find("st3").setText(12, "" + getPlayer().money, 8, 15);

        // The view covers the whole screen from its top-left corner.
        viewX = 0;

        viewY = 0;
        screenWidth = (short) Util.screenWidth;
        screenHeight = (short) Util.screenHeight;
        // Fresh start: every reachable track gets a random race mode, the map will open on the
        // furthest unlocked track, and control goes to the cover screen.
        if (savedState == null) {
            // There is one race mode entry per reachable track, so the array covers indices
            // 0..unlockedTrack.
            trackModes = new byte[getPlayer().unlockedTrack + 1];
            for (int i = 0; i < trackModes.length; i++) {
                trackModes[i] = (byte) Util.random(3);
            }
            trackIndex = getPlayer().unlockedTrack;
            // exitState tidies up the current state's widgets first, then enterState(1) loads the
            // cover image.
            exitState((byte) 1);
        } else {
            // Kept from the finished race so the tutorial steps and the map can still read them.
            result = savedState[3];
            kind = savedState[0];
            gameMode = savedState[1];
            // Win path, applied only for kind 0. For example, winning track 3 moves trackIndex to
            // 4. Once tutorialStep is past 17, if track 4 is already unlocked (say unlockedTrack
            // is 6), the map returns to track 6. Otherwise a message names track 4, and
            // unlockedTrack becomes 4 below.
            if (result == 1) {
                if (kind == 0) {
                    // At tutorialStep 0 or 1, a win leaves trackIndex as it was.
                    if (getPlayer().tutorialStep > 1) {
                        // Track 11 is the last of the twelve map slots, so only wins on tracks
                        // 0..10 move on to a next track.
                        if (savedState[2] < 11) {
                            trackIndex = (byte) (savedState[2] + 1);
                            if (getPlayer().tutorialStep > 17) {
                                if (trackIndex <= getPlayer().unlockedTrack) {
                                    trackIndex = getPlayer().unlockedTrack;
                                } else {
                                    showMessage(Util.format(121, Util.getText(GameState.getInstance().trackData[trackIndex][13])), (byte) 0);
                                }
                            }
                        } else {
                            // Winning the last track keeps it selected. allTracksCleared makes its
                            // message appear only once.
                            trackIndex = savedState[2];
                            if (!getPlayer().allTracksCleared) {
                                getPlayer().allTracksCleared = true;
                                showMessage(Util.getText(123), (byte) 0);
                            }
                        }
                    }
                    // Unlocking happens before trackModes is resized below, so the newly unlocked
                    // track gets its own race mode entry.
                    if (trackIndex > getPlayer().unlockedTrack) {
                        getPlayer().unlockedTrack = trackIndex;
                    }
                }
            } else {
                // Loss path. During the tutorial, losing at step 9 or step 15 jumps to the retry
                // steps 23 or 25. Their dialogs lead into steps 24 and 26, which rewind the
                // tutorial.
                if (!getPlayer().tutorialDone) {
                    switch (getPlayer().tutorialStep) {
                        case 9:
                            getPlayer().tutorialStep = 23;
                            break;

                        case 15:
                            getPlayer().tutorialStep = 25;
                            break;
                    }
                }
                // Once all twelve tracks are unlocked, the map stays on the lost track; otherwise
                // it goes back to the frontier track.
                if (getPlayer().unlockedTrack == 11) {
                    trackIndex = savedState[2];
                } else {
                    trackIndex = getPlayer().unlockedTrack;
                }
            }
            // After every race all tracks are rolled again, not only a newly unlocked one.
            trackModes = new byte[getPlayer().unlockedTrack + 1];
            for (int i = 0; i < trackModes.length; i++) {
                trackModes[i] = (byte) Util.random(3);
            }
            // RaceScene.confirmChoice picks the next screen: 0 opens the track map and any other
            // value opens the main menu.
            if (RaceScene.confirmChoice == 0) {
                exitState((byte) 6);
            } else {
                exitState((byte) 2);
            }
        }

        // Passes a number from Util.random(4), as text, as the music name.
        GameState.getInstance().playMusic("" + Util.random(4));
        layout();

        return true;
    }

    /**
     * Called once per frame with the elapsed timestep. Order: poll input, let the tutorial switch
     * state if it needs to, return early unless GameState is in state 9, draw the 3D view, handle
     * the current state's screen, then finish with endFrame and the overlay.
     */
    public final void render(int timestep, Graphics g) {
        pollInput();

        // Scripted tutorial prompts, driven by the player's tutorial step
        if (!isMessageShown() && !dialogOpen && !getPlayer().tutorialDone) {
            // Dialog steps only open the dialog. The step number advances when the player
            // dismisses it in the state 6, 7 or 8 handlers, through advanceTutorial.
            switch (getPlayer().tutorialStep) {
                // Step 0, on the map. Sets up the first scripted race on track 2 with car 17,
                // hands control to GameState state 12 and moves to step 1.
                case 0:
                    if (state == 6) {
                        showScreen("world", false);

                        kind = 0;
                        gameMode = 0;
                        trackIndex = 2;
                        getPlayer().currentCar = 17;
                        // cars[c][0] is the owned flag, and cars[c][1..3] are the levels of
                        // upgrade slots 0..2, as the upgrade shop reads them. This line sets slot
                        // 0 of car 17 to level 7.
                        getPlayer().cars[17][1] = 7;
                        GameState.getInstance().setState((byte) 12);
                        advanceTutorial();
                    }
                    break;
                // Step 1 selects track 0 on the map with race mode 1, refreshes the map and moves
                // straight on to step 2.
                case 1:
                    if (state == 6) {
                        trackIndex = 0;
                        selection = trackIndex;
                        trackModes[trackIndex] = 1;
                        getWidget("world").find("ta0").setText(Util.getText(GameState.getInstance().trackData[selection][13] + 12));
                        refreshWorld();

                        advanceTutorial();
                    }
                    break;
                // Steps 2, 3 and 4 each open one dialog on the map and then wait. The state 6
                // handler advances the step when the player dismisses the dialog.
                case 2:
                    if (state == 6) {
                        getWidget("dialog").find("ta0").setColor(0xffff);
                        getWidget("dialog").find("ta0").setStyle(Style.NORMAL);
                        getWidget("dialog").find("ta0").setText(Util.getText(85));
                        showScreen("dialog", true);
                        dialogOpen = true;
                    }
                    break;
                case 3:
                    if (state == 6) {
                        getWidget("dialog").find("ta0").setStyle(Style.NORMAL);
                        getWidget("dialog").find("ta0").setText(Util.getText(86));
                        showScreen("dialog", true);
                        dialogOpen = true;
                    }
                    break;
                case 4:
                    if (state == 6) {
                        getWidget("dialog").find("ta0").setColor(0xffff);
                        getWidget("dialog").find("ta0").setStyle(Style.NORMAL);
                        getWidget("dialog").find("ta0").setText(Util.getText(87));
                        showScreen("dialog", true);
                        // The money is credited when the dialog opens. dialogOpen then keeps this
                        // case from running again before the dialog is dismissed.
                        getPlayer().addMoney(1500000);
                        dialogOpen = true;
                    }
                    break;
                // Step 5, on any screen but the garage. Makes car 5 current and shows it, takes
                // gameMode from the current track's race mode, opens the garage and moves to step
                // 6.
                case 5:
                    if (state != 7) {
                        kind = 0;
                        gameMode = trackModes[trackIndex];
                        getPlayer().currentCar = 5;
                        garageIndex = getPlayer().currentCar;
                        car.setupModel(garageIndex);
                        exitState((byte) 7);
                        advanceTutorial();
                    }
                    break;
                case 6:
                    if (state == 7) {
                        // Step 6 waits until car 5 is owned, which happens when it is bought in
                        // the garage.
                        if (getPlayer().cars[5][0] == 1 && !isMessageShown()) {
                            getWidget("dialog").find("ta0").setColor(0xffa8);
                            getWidget("dialog").find("ta0").setStyle(Style.NORMAL);
                            getWidget("dialog").find("ta0").setText(Util.getText(88));
                            showScreen("dialog", true);
                            dialogOpen = true;
                        }
                    }
                    break;
                case 7:
                    if (state == 7) {
                        getWidget("dialog").find("ta0").setColor(0xffa8);
                        getWidget("dialog").find("ta0").setStyle(Style.NORMAL);
                        getWidget("dialog").find("ta0").setText(Util.getText(89));
                        showScreen("dialog", true);
                        dialogOpen = true;
                    }
                    break;
                // Step 8 runs on any screen. It hides the garage, hands control to GameState state
                // 12 and moves to step 9.
                case 8:
                    showScreen("garage", false);
                    GameState.getInstance().setState((byte) 12);
                    advanceTutorial();
                    break;
                // Step 9 sets up the second race: track 1 with race mode 2, and car 6 given to the
                // player and made current. It also sets car 17's slot 0 to level 7.
                case 9:
                    if (state == 6) {
                        trackIndex = 1;
                        selection = trackIndex;
                        trackModes[trackIndex] = 2;
                        refreshWorld();
                        getWidget("dialog").find("ta0").setColor(0xffff);
                        getWidget("dialog").find("ta0").setStyle(Style.NORMAL);
                        getWidget("dialog").find("ta0").setText(Util.getText(90));
                        showScreen("dialog", true);
                        getPlayer().cars[17][1] = 7;
                        getPlayer().cars[6][0] = 1;
                        getPlayer().currentCar = 6;
                        dialogOpen = true;
                    }
                    break;
                case 10:
                    if (state == 6) {
                        getWidget("dialog").find("ta0").setStyle(Style.NORMAL);
                        getWidget("dialog").find("ta0").setText(Util.getText(91));
                        showScreen("dialog", true);
                        dialogOpen = true;
                    }
                    break;
                case 11:
                    if (state == 6) {
                        getWidget("dialog").find("ta0").setStyle(Style.NORMAL);
                        getWidget("dialog").find("ta0").setText(Util.getText(92));
                        showScreen("dialog", true);
                        dialogOpen = true;
                    }
                    break;
                case 12:
                    if (state == 6) {
                        getWidget("dialog").find("ta0").setStyle(Style.NORMAL);
                        getWidget("dialog").find("ta0").setText(Util.getText(93));
                        showScreen("dialog", true);
                        dialogOpen = true;
                    }
                    break;
                // Step 13 works like step 5 but keeps the player's current car.
                case 13:
                    if (state != 7) {
                        kind = 0;
                        gameMode = trackModes[trackIndex];
                        garageIndex = getPlayer().currentCar;
                        car.setupModel(garageIndex);
                        exitState((byte) 7);
                        advanceTutorial();
                    }
                    break;
                case 14:
                    if (state == 7) {
                        getWidget("dialog").find("ta0").setStyle(Style.NORMAL);
                        getWidget("dialog").find("ta0").setColor(0xffa8);
                        getWidget("dialog").find("ta0").setText(Util.getText(94));
                        showScreen("dialog", true);
                        dialogOpen = true;
                    }
                    break;

                // Step 15 switches the current track to race mode 0 before opening its dialog.
                case 15:
                    if (state == 6) {
                        trackModes[trackIndex] = 0;
                        refreshWorld();
                        getWidget("dialog").find("ta0").setColor(0xffff);
                        getWidget("dialog").find("ta0").setStyle(Style.NORMAL);
                        getWidget("dialog").find("ta0").setText(Util.getText(108));
                        showScreen("dialog", true);
                        dialogOpen = true;
                    }
                    break;

                case 16:
                    if (state == 6) {
                        getWidget("dialog").find("ta0").setStyle(Style.NORMAL);
                        getWidget("dialog").find("ta0").setText(Util.getText(109));
                        showScreen("dialog", true);
                        dialogOpen = true;
                    }
                    break;

                case 17:
                    if (state == 7) {
                        getWidget("dialog").find("ta0").setStyle(Style.NORMAL);
                        getWidget("dialog").find("ta0").setColor(0xffa8);
                        getWidget("dialog").find("ta0").setText(Util.getText(110));
                        showScreen("dialog", true);
                        dialogOpen = true;
                    }
                    break;

                case 18:
                    if (state == 7) {
                        getWidget("dialog").find("ta0").setColor(0xffa8);
                        getWidget("dialog").find("ta0").setText(Util.getText(111));
                        showScreen("dialog", true);
                        dialogOpen = true;
                    }
                    break;

                // Steps 19 and 20 run on the upgrade screen. Step 20's dialog waits until slot 0
                // of the current car is exactly at level 1.
                case 19:
                    if (state == 8) {
                        getWidget("dialog").find("ta0").setColor(0xffa8);
                        getWidget("dialog").find("ta0").setStyle(Style.NORMAL);
                        getWidget("dialog").find("ta0").setText(Util.getText(112));
                        showScreen("dialog", true);
                        dialogOpen = true;
                    }
                    break;

                case 20:
                    if (state == 8 && getPlayer().cars[getPlayer().currentCar][1] == 1) {
                        getWidget("dialog").find("ta0").setStyle(Style.NORMAL);
                        getWidget("dialog").find("ta0").setColor(0xffa8);
                        getWidget("dialog").find("ta0").setText(Util.getText(113));
                        showScreen("dialog", true);
                        dialogOpen = true;
                    }
                    break;

                case 21:
                    if (state == 7) {
                        getWidget("dialog").find("ta0").setColor(0xffa8);
                        getWidget("dialog").find("ta0").setStyle(Style.NORMAL);
                        getWidget("dialog").find("ta0").setText(Util.getText(114));
                        showScreen("dialog", true);
                        dialogOpen = true;
                    }
                    break;

                // Step 22 ends the tutorial. From then on the whole switch is skipped.
                case 22:
                    getPlayer().tutorialDone = true;
                    break;

                // Steps 23 and 25 are the retry dialogs that init sets after a lost race.
                // Dismissing them moves on to step 24 or 26.
                case 23:
                    if (state == 6) {
                        getWidget("dialog").find("ta0").setColor(0xffff);
                        getWidget("dialog").find("ta0").setStyle(Style.NORMAL);
                        getWidget("dialog").find("ta0").setText(Util.getText(117));
                        showScreen("dialog", true);
                        dialogOpen = true;
                    }
                    break;

                // Step 24 restarts from step 7 on track 0, with race mode 1 and car 5. It sets the
                // step itself instead of calling advanceTutorial, so it clears dialogOpen by hand.
                case 24:
                    if (state != 7) {
                        kind = 0;
                        gameMode = 1;
                        trackIndex = 0;
                        getPlayer().currentCar = 5;
                        garageIndex = getPlayer().currentCar;
                        car.setupModel(garageIndex);
                        getPlayer().tutorialStep = 7;
                        exitState((byte) 7);
                        dialogOpen = false;
                    }
                    break;

                case 25:
                    if (state == 6) {
                        getWidget("dialog").find("ta0").setColor(0xffff);
                        getWidget("dialog").find("ta0").setStyle(Style.NORMAL);
                        getWidget("dialog").find("ta0").setText(Util.getText(117));
                        showScreen("dialog", true);
                        dialogOpen = true;
                    }
                    break;

                // Step 26 sets up the retry and, like step 24, writes the step and clears
                // dialogOpen itself.
                case 26:
                    if (state != 7) {
                        kind = 0;
                        gameMode = 2;
                        trackIndex = 1;
                        garageIndex = getPlayer().currentCar;
                        car.setupModel(garageIndex);
                        // This is the retry after losing the step 15 race, rewinding to step 14
                        // with race mode 2 (the chase) on track 1.
                        getPlayer().tutorialStep = 14;
                        exitState((byte) 7);
                        dialogOpen = false;
                    }
                    break;
            }
        }

        // Drawing and state input run only while GameState is in state 9. The tutorial above still
        // runs in other states, and returning here also skips endFrame and the overlay.
        if (GameState.getInstance().getState() != 9) {
            return;
        }

        clearScreen(g);

        // The 3D view is drawn in every state after the cover. stage.rotate gets 10 scaled by
        // timestep/1000, so a timestep of 50 turns it by 0.5. The car is advanced by the same
        // timestep before it is drawn.
        if (state > 1) {
            drawLayers(g);
            beginFrame();
            stage.rotate(10.0f * timestep / 1000f);
            stage.render(viewport);
            car.advance(timestep);
            car.render(viewport);
            viewport.releaseTarget();
        }

        switch (state) {
            // Cover screen. Key mask 1, or a touch anywhere on the screen, goes to the main menu.
            case 1: {
                if (coverImage != null) {
                    Util.drawImage(g, coverImage, 0, 0);
                }

                if (isKeyPressed(1) || isTouched(0, 0, Util.screenWidth, Util.screenHeight)) {
                    exitState((byte) 2);
                }

                // blinkTimer counts up by timestep, and the prompt is drawn while the timer is
                // under 500. With a timestep of 100, the text shows on four frames and hides on
                // six. On the next frame the timer is reset to 0 and nothing is drawn.
                if (blinkTimer < 1000) {
                    blinkTimer += timestep;

                    if (blinkTimer < 500) {
                        // Text 8 is centred across the screen, the shift by 1 halving the spare
                        // width. It sits one font height plus 30 above the bottom edge.
                        Util.drawText(g, Util.getText(8), (Util.screenWidth - Util.textWidth(8)) >> 1, Util.screenHeight - Util.fontHeight() - 30, 0xffffff, null);
                    }
                } else {
                    blinkTimer = 0;
                }
                break;
            }

            case 2: {
                // The first frame in state 2 only shows the menu, routes input to its list gl0 and
                // leaves the switch. Input handling starts on the next frame.
                if (!getWidget("mainmenu").isVisible()) {
                    clearInput();
                    setInputListener(getWidget("mainmenu").find("gl0"));
                    showScreen("mainmenu", true);
                    break;
                }

                // Eases the camera back out to 12 after the garage pulled it in to 8.
                if (cameraDistance < 12.0f) {
                    cameraDistance += 0.5f;
                    scene.camera.setTranslation(0.0f, 2.0f, cameraDistance);
                    scene.updateTransform();
                }

                // While a message is up, the list gets no input, and each way out of the message
                // connects gl0 again before closing it. The box at (182,184) quits. Key mask
                // 0x40000 or the box at (370,185) only closes the message.
                if (isMessageShown()) {
                    setInputListener(null);

                    if (isTouched(182, 184, 84, 53)) {
                        setInputListener(getWidget("mainmenu").find("gl0"));
                        closeMessage();
                        GameState.getInstance().quit();
                    } else if (isKeyPressed(0x40000) || isTouched(370, 185, 90, 53)) {
                        setInputListener(getWidget("mainmenu").find("gl0"));
                        closeMessage();
                    }

                    // With key mask 196640 or the lower-left box, isConfirmSelected decides
                    // between quitting and only closing.
                    if (isKeyPressed(196640) || isTouched(0, 290, 80, 70)) {
                        setInputListener(getWidget("mainmenu").find("gl0"));
                        if (isConfirmSelected()) {
                            closeMessage();
                            GameState.getInstance().quit();
                        } else {
                            closeMessage();
                        }
                    }
                } else {
                    // Without a message, the same inputs or a touch on the list area act on the
                    // list's selected index. Index 0 opens the track map, 1 settings, 2 help, 3
                    // the info panel, 4 the platform link and 5 the quit message.
                    if (isKeyPressed(196640) || isTouched(258, 63, 118, 193) || isTouched(0, 290, 80, 70)) {
                        switch (((MenuGroup) getWidget("mainmenu").find("gl0")).getSelectedIndex()) {
                            case 0:
                                exitState((byte) 6);
                                break;

                            case 1:
                                exitState((byte) 3);
                                break;

                            case 2:
                                exitState((byte) 4);
                                break;

                            case 3:
                                exitState((byte) 5);
                                break;

                            case 4:
                                AppHost.getInstance().openPlatformUrl();
                                break;

                            case 5:
                                showMessage(Util.getText(6), (byte) 1);
                                break;
                        }
                    }
                }
            }
            break;

            // Settings, with two rows. A touch on a row selects it and toggles it at once. The key
            // or the lower-left box toggles the selected row. Each label's text id is offset by
            // the setting's value: 79 + settings[0] and 78 + settings[1].
            case 3: {
                if (isTouched(186, 121, 268, 36)) {
                    selection = 0;
                    selectIndex("config", selection);
                    GameState.getInstance().toggleSoundLevel();
                    getWidget("config").find("st4").setText(Util.getText(79 + GameState.getInstance().settings[0]));
                } else if (isTouched(186, 201, 268, 36)) {
                    selection = 1;
                    selectIndex("config", selection);
                    GameState.getInstance().toggleOption();
                    getWidget("config").find("st5").setText(Util.getText(78 + GameState.getInstance().settings[1]));
                } else if (isKeyPressed(196640) || isTouched(0, 290, 80, 70)) {
                    if (selection == 0) {
                        GameState.getInstance().toggleSoundLevel();
                        getWidget("config").find("st4").setText(Util.getText(79 + GameState.getInstance().settings[0]));
                    } else if (selection == 1) {
                        GameState.getInstance().toggleOption();
                        getWidget("config").find("st5").setText(Util.getText(78 + GameState.getInstance().settings[1]));
                    }
                } else {
                    // Key mask 4100 moves up a row and 8448 moves down. selection stays within
                    // 0..1.
                    if (isKeyPressed(4100)) {
                        if (selection > 0) {
                            selection--;
                        }

                        selectIndex("config", selection);
                    } else if (isKeyPressed(8448)) {
                        if (selection <= 0) {
                            selection++;
                        }

                        selectIndex("config", selection);
                    } else if (isKeyPressed(0x40000) || isTouched(560, 290, 80, 70)) {
                        // Shows the main menu's st4 again, which states 3, 4 and 5 hide on entry.
                        getWidget("mainmenu").find("st0").getChild(0).find("st4").setVisible(true);
                        exitState((byte) 2);
                    }
                }
                break;
            }

            // Help has three pages, 0..2, tracked in selection and shown by a "< n/3 >" counter.
            // Pages 0 and 1 use texts 83 and 84, and page 2 uses text 122. The icons st5..st9 show
            // only on page 0. Key mask 16400 or the left box pages back; 32832 or the right box
            // pages forward.
            case 4: {
                if (isKeyPressed(16400) || isTouched(121, 123, 177, 207)) {
                    if (selection > 0) {
                        selection--;
                    }

                    getWidget("help").find("ta0").setStyle(Style.NORMAL);
                    getWidget("help").find("ta0").setText(Util.getText(83 + selection));
                    getWidget("help").find("st4").setText("< " + (selection + 1) + "/3 >");
                    if (selection == 0) {
                        getWidget("help").find("st5").setVisible(true);
                        getWidget("help").find("st6").setVisible(true);
                        getWidget("help").find("st7").setVisible(true);
                        getWidget("help").find("st8").setVisible(true);
                        getWidget("help").find("st9").setVisible(true);
                    } else if (selection == 1) {
                        getWidget("help").find("st5").setVisible(false);
                        getWidget("help").find("st6").setVisible(false);
                        getWidget("help").find("st7").setVisible(false);
                        getWidget("help").find("st8").setVisible(false);
                        getWidget("help").find("st9").setVisible(false);
                    }
                } else if (isKeyPressed(32832) || isTouched(344, 123, 143, 207)) {
                    if (selection < 2) {
                        selection++;
                    }

                    getWidget("help").find("ta0").setStyle(Style.NORMAL);
                    if (selection == 2) {
                        getWidget("help").find("ta0").setText(Util.getText(122));
                    } else {
                        getWidget("help").find("ta0").setText(Util.getText(83 + selection));
                    }
                    getWidget("help").find("st4").setText("< " + (selection + 1) + "/3 >");
                    if (selection == 0) {
                        getWidget("help").find("st5").setVisible(true);
                        getWidget("help").find("st6").setVisible(true);
                        getWidget("help").find("st7").setVisible(true);
                        getWidget("help").find("st8").setVisible(true);
                        getWidget("help").find("st9").setVisible(true);
                    } else if (selection == 1) {
                        getWidget("help").find("st5").setVisible(false);
                        getWidget("help").find("st6").setVisible(false);
                        getWidget("help").find("st7").setVisible(false);
                        getWidget("help").find("st8").setVisible(false);
                        getWidget("help").find("st9").setVisible(false);
                    }
                } else if (isKeyPressed(0x40000) || isTouched(560, 290, 80, 70)) {
                    getWidget("mainmenu").find("st0").getChild(0).find("st4").setVisible(true);
                    getWidget("help").find("st5").setVisible(false);
                    getWidget("help").find("st6").setVisible(false);
                    getWidget("help").find("st7").setVisible(false);
                    getWidget("help").find("st8").setVisible(false);
                    getWidget("help").find("st9").setVisible(false);
                    exitState((byte) 2);
                }
                break;
            }

            // The info panel only waits for the back input.
            case 5: {
                if (isKeyPressed(0x40000) || isTouched(560, 290, 80, 70)) {
                    getWidget("mainmenu").find("st0").getChild(0).find("st4").setVisible(true);
                    exitState((byte) 2);
                }
                break;
            }

            // Track map. The box at (182,184), or a confirmed choice, closes a message here and
            // returns to the main menu. Any other answer only closes it.
            case 6: {
                if (isMessageShown()) {
                    if (isTouched(182, 184, 84, 53)) {
                        closeMessage();
                        exitState((byte) 2);
                    }

                    if (isKeyPressed(196640) || isTouched(0, 290, 80, 70)) {
                        if (isConfirmSelected()) {
                            closeMessage();
                            exitState((byte) 2);
                        } else {
                            closeMessage();
                        }
                    }
                } else {
                    // A tutorial dialog takes the input first, and dismissing it advances the
                    // step.
                    if (getWidget("dialog").isVisible()) {
                        if (isKeyPressed(196640) || isTouched(110, 97, 422, 142) || isTouched(0, 290, 80, 70)) {
                            showScreen("dialog", false);
                            advanceTutorial();
                        }
                    } else {
                        // Confirming copies the selected track into trackIndex and its race mode
                        // into gameMode, then opens the garage.
                        boolean confirmed = false;
                        if (isKeyPressed(196640) || isTouched(0, 290, 80, 70)) {
                            confirmed = true;
                            // The race uses the race mode rolled for that track when the screen
                            // was built, not a fresh roll.
                            trackIndex = selection;
                            gameMode = trackModes[trackIndex];
                        }

                        if (confirmed) {
                            exitState((byte) 7);
                        } else {
                            // Track browsing is locked until tutorialStep 15 and bounded to
                            // 0..unlockedTrack. With unlockedTrack 4, for example, the cursor
                            // stops at 4.
                            if ((isKeyPressed(16400) || isTouched(28, 123, 136, 107)) && getPlayer().tutorialStep >= 15) {
                                if (selection > 0) {
                                    selection--;
                                    refreshWorld();
                                }
                            } else if ((isKeyPressed(32832) || isTouched(480, 123, 136, 107)) && getPlayer().tutorialStep >= 15) {
                                if (selection < getPlayer().unlockedTrack) {
                                    selection++;
                                    refreshWorld();
                                }
                            } else if (isKeyPressed(0x40000) || isTouched(560, 290, 80, 70)) {
                                clearInput();
                                showMessage("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", (byte) 1);
                            }
                        }
                    }
                }
            }
            break;

            // Garage. The camera moves in to 8 over successive frames.
            case 7: {
                if (cameraDistance > 8.0f) {
                    cameraDistance -= 0.5f;
                    scene.camera.setTranslation(0.0f, 2.0f, cameraDistance);
                    scene.updateTransform();
                }

                // The box at (182,184), or a confirmed choice, buys the car at selection if money
                // still covers carData[selection][2] * 10000 (an entry of 5 costs 50000). A
                // purchase marks the car owned, takes the money, hides price badge st2, sets the
                // owned title, announces the purchase and saves.
                if (isMessageShown()) {
                    if (isTouched(182, 184, 84, 53)) {
                        closeMessage();

                        int n = GameState.getInstance().carData[selection][2] * 10000;
                        if (getPlayer().money >= n) {
                            getPlayer().cars[selection][0] = 1;
                            getPlayer().addMoney(-n);
                            getWidget("garage").find("st2").setVisible(false);
                            getWidget("garage").find("ta0").setText(Util.getText(39 + selection));
                            setTitle(62);
                            showMessage(Util.format(74, Util.getText(39 + selection)), (byte) 0);
                            getPlayer().save();
                        }
                    } else if (isTouched(270, 185, 100, 50)) {
                        closeMessage();
                    } else if (isKeyPressed(196640) || isTouched(0, 290, 80, 70)) {
                        if (isConfirmSelected()) {
                            closeMessage();

                            int n = GameState.getInstance().carData[selection][2] * 10000;
                            if (getPlayer().money >= n) {
                                getPlayer().cars[selection][0] = 1;
                                getPlayer().addMoney(-n);
                                getWidget("garage").find("st2").setVisible(false);
                                getWidget("garage").find("ta0").setText(Util.getText(39 + selection));
                                setTitle(62);
                                showMessage(Util.format(74, Util.getText(39 + selection)), (byte) 0);
                                getPlayer().save();
                            }
                        } else {
                            // Declining after a short-of-money notice with soundMode 1 opens
                            // purchase state 10. moneyPrompt is cleared so this happens only once
                            // per notice.
                            closeMessage();
                            if (moneyPrompt) {
                                moneyPrompt = false;
                                if (GameState.getInstance().soundMode == 1) {
                                    exitState((byte) 10);
                                }
                            }
                        }
                    }
                } else {
                    if (getWidget("dialog").isVisible()) {
                        if (isKeyPressed(196640) || isTouched(110, 97, 422, 142) || isTouched(0, 290, 80, 70)) {
                            showScreen("dialog", false);
                            advanceTutorial();
                        }
                    } else {
                        // Choosing a car that is not owned: below index 26, the price is checked
                        // and either the buy question or the short-of-money text is shown. Cars at
                        // index 26 and up have no price here and open purchase state 11 when
                        // soundMode is 1.
                        if (isKeyPressed(196640) || isTouched(0, 290, 80, 70)) {
                            if (getPlayer().cars[selection][0] == 0) {
                                if (selection < 26) {
                                    int n = GameState.getInstance().carData[selection][2] * 10000;
                                    Util.trace(n);
                                    if (getPlayer().money >= n) {
                                        showMessage(Util.format(73, n), (byte) 1);
                                    } else {
                                        showMessage(Util.getText(75), (byte) 0);
                                        if (GameState.getInstance().soundMode == 1) {
                                            moneyPrompt = true;
                                        }
                                    }
                                } else {
                                    if (GameState.getInstance().soundMode == 1) {
                                        exitState((byte) 11);
                                    } else {
                                        showMessage("\u6b64\u8f66\u672a\u5f00\u542f", (byte) 0);
                                    }
                                }
                            } else {
                                // Choosing an owned car: if soundMode is not 0 and the car may
                                // enter the current race mode, it becomes currentCar and control
                                // passes to GameState state 12. With soundMode 0, purchase state 9
                                // opens.
                                if (GameState.getInstance().soundMode != 0) {
                                    // carData[car][13] flags which race mode the car may not
                                    // enter: 1 blocks mode 2, and 0 blocks mode 1.
                                    if (gameMode == 2 && GameState.getInstance().carData[selection][13] == 1) {
                                        showMessage(Util.getText(115), (byte) 0);
                                    } else if (gameMode == 1 && GameState.getInstance().carData[selection][13] == 0) {
                                        showMessage(Util.getText(116), (byte) 0);
                                    } else {
                                        getPlayer().currentCar = garageIndex;
                                        showScreen("garage", false);
                                        GameState.getInstance().setState((byte) 12);
                                    }
                                } else {
                                    exitState((byte) 9);
                                }
                            }
                        } else {
                            // Key mask 1, or the bottom box once tutorialStep is past 17, opens
                            // the upgrade shop for an owned car. The car is made current first so
                            // the shop reads its levels.
                            if (isKeyPressed(1) || (isTouched(190, 300, 268, 60) && getPlayer().tutorialStep > 17)) {
                                if (getPlayer().cars[selection][0] == 1) {
                                    getPlayer().currentCar = garageIndex;
                                    exitState((byte) 8);
                                } else {
                                    showMessage(Util.getText(72), (byte) 0);
                                }
                            } else if ((isKeyPressed(32832) || isTouched(440, 108, 107, 132)) && getPlayer().tutorialStep >= 15) {
                                selection++;
                                if (selection == getPlayer().cars.length) {
                                    selection = 0;
                                }
                                Widget garage = getWidget("garage");

                                garageIndex = selection;
                                car.setupModel(garageIndex);

                                if (getPlayer().cars[selection][0] == 0) {
                                    garage.find("st2").setVisible(true);
                                    garage.find("st4").setVisible(false);
                                    if (selection < 26) {
                                        garage.find("ta0").setText(Util.getText(39 + selection) + "\\" + Util.format(71, GameState.getInstance().carData[selection][2] * 10000));
                                    } else {
                                        garage.find("ta0").setText(Util.getText(39 + selection) + "\\" + Util.getText(118));
                                    }
                                    setTitle(60);
                                } else {
                                    garage.find("st2").setVisible(false);
                                    if (getPlayer().tutorialStep > 17) {
                                        garage.find("st4").setVisible(true);
                                        garage.find("st4").setColor(0xffff);
                                        garage.find("st4").setText(Util.format(120, getPlayer().getCarScore(selection)));
                                    }
                                    garage.find("st4").setVisible(getPlayer().tutorialStep > 17);
                                    garage.find("st4").setColor(0xffff);
                                    garage.find("ta0").setText(Util.getText(39 + selection));
                                    setTitle(62);
                                }
                            } else if ((isKeyPressed(16400) || isTouched(77, 108, 107, 132)) && getPlayer().tutorialStep >= 15) {
                                selection--;
                                if (selection < 0) {
                                    selection = (byte) (getPlayer().cars.length - 1);
                                }
                                Widget garage = getWidget("garage");

                                garageIndex = selection;
                                car.setupModel(garageIndex);

                                if (getPlayer().cars[selection][0] == 0) {
                                    garage.find("st2").setVisible(true);
                                    garage.find("st4").setVisible(false);
                                    if (selection < 26) {
                                        garage.find("ta0").setText(Util.getText(39 + selection) + "\\" + Util.format(71, GameState.getInstance().carData[selection][2] * 10000));
                                    } else {
                                        garage.find("ta0").setText(Util.getText(39 + selection) + "\\" + Util.getText(118));
                                    }

                                    setTitle(60);
                                } else {
                                    garage.find("st2").setVisible(false);
                                    if (getPlayer().tutorialStep > 17) {
                                        garage.find("st4").setVisible(true);
                                        garage.find("st4").setColor(0xffff);
                                        garage.find("st4").setText(Util.format(120, getPlayer().getCarScore(selection)));

                                    }
                                    garage.find("ta0").setText(Util.getText(39 + selection));
                                    setTitle(62);
                                }
                            } else if (isKeyPressed(0x40000) || isTouched(560, 290, 80, 70)) {
                                // Back returns to the map from tutorialStep 17 on. Before that
                                // step it resets the tutorial to step 0, with no money and cars 5
                                // and 6 unowned, and goes to the main menu.
                                if (getPlayer().tutorialStep >= 17) {
                                    exitState((byte) 6);
                                } else {
                                    getPlayer().tutorialStep = 0;
                                    getPlayer().money = 0;
                                    getPlayer().cars[5][0] = 0;
                                    getPlayer().cars[6][0] = 0;
                                    exitState((byte) 2);
                                }
                            }
                        }
                    }
                }
            }
            break;

            // Upgrade shop. Dismissing a message works as in the garage: after a short-of-money
            // notice with soundMode 1, purchase state 10 opens.
            case 8: {
                if (isMessageShown()) {
                    if (isKeyPressed(196640) || isTouched(270, 185, 100, 50)) {
                        if (isConfirmSelected()) {
                            closeMessage();
                        } else {
                            closeMessage();
                            if (moneyPrompt) {
                                moneyPrompt = false;
                                if (GameState.getInstance().soundMode == 1) {
                                    exitState((byte) 10);
                                }
                            }
                        }
                    }
                } else {
                    if (getWidget("dialog").isVisible()) {
                        if (isKeyPressed(196640) || isTouched(110, 97, 422, 142) || isTouched(0, 290, 70, 70)) {
                            showScreen("dialog", false);
                            advanceTutorial();
                        }
                    } else {
                        // Buys the next level of the selected slot, which is stored in
                        // cars[currentCar][slot + 1] and capped at 10. The cost is
                        // upgradePrices[slot][level] times 100 for levels 0..6 and times 1000 for
                        // levels 7..9, so level 7 with an entry of 12 costs 12000. On success the
                        // level goes up, the money goes down, and the bar and cost label are
                        // redrawn.
                        if (isKeyPressed(196640) || isTouched(0, 290, 80, 70)) {
                            if (getPlayer().cars[getPlayer().currentCar][selection + 1] < 10) {
                                byte i = getPlayer().cars[getPlayer().currentCar][selection + 1];
                                int n;
                                if (i < 7) {
                                    n = upgradePrices[selection][i] * 100;
                                } else {
                                    n = upgradePrices[selection][i] * 1000;
                                }
                                if (getPlayer().money >= n) {
                                    getPlayer().cars[getPlayer().currentCar][selection + 1]++;
                                    getPlayer().addMoney(-n);
                                    refreshSlot(selection);
                                    refreshUpgradeCost();
                                } else {
                                    showMessage(Util.getText(75), (byte) 0);
                                    if (GameState.getInstance().soundMode == 1) {
                                        moneyPrompt = true;
                                    }
                                }
                            } else {
                                showMessage(Util.getText(70), (byte) 0);
                            }
                        } else {
                            // Back saves the player, keeping the new levels, and returns to the
                            // garage.
                            if (isKeyPressed(0x40000) || isTouched(560, 290, 80, 70)) {
                                getPlayer().save();
                                exitState((byte) 7);
                            } else if (isTouched(186, 201, 268, 36)) {
                                selection = 0;
                                selectIndex("upgrade", selection);
                                refreshUpgradeCost();

                                if (getPlayer().cars[getPlayer().currentCar][selection + 1] < 10) {
                                    byte i = getPlayer().cars[getPlayer().currentCar][selection + 1];
                                    int n;
                                    if (i < 7) {
                                        n = upgradePrices[selection][i] * 100;
                                    } else {
                                        n = upgradePrices[selection][i] * 1000;
                                    }
                                    if (getPlayer().money >= n) {
                                        getPlayer().cars[getPlayer().currentCar][selection + 1]++;
                                        getPlayer().addMoney(-n);
                                        refreshSlot(selection);
                                        refreshUpgradeCost();
                                    } else {
                                        showMessage(Util.getText(75), (byte) 0);
                                        if (GameState.getInstance().soundMode == 1) {
                                            moneyPrompt = true;
                                        }
                                    }
                                } else {
                                    showMessage(Util.getText(70), (byte) 0);
                                }
                            } else if (isTouched(186, 239, 268, 36)) {
                                selection = 1;
                                selectIndex("upgrade", selection);
                                refreshUpgradeCost();

                                if (getPlayer().cars[getPlayer().currentCar][selection + 1] < 10) {
                                    byte i = getPlayer().cars[getPlayer().currentCar][selection + 1];
                                    int n;
                                    if (i < 7) {
                                        n = upgradePrices[selection][i] * 100;
                                    } else {
                                        n = upgradePrices[selection][i] * 1000;
                                    }
                                    if (getPlayer().money >= n) {
                                        getPlayer().cars[getPlayer().currentCar][selection + 1]++;
                                        getPlayer().addMoney(-n);
                                        refreshSlot(selection);
                                        refreshUpgradeCost();
                                    } else {
                                        showMessage(Util.getText(75), (byte) 0);
                                        if (GameState.getInstance().soundMode == 1) {
                                            moneyPrompt = true;
                                        }
                                    }
                                } else {
                                    showMessage(Util.getText(70), (byte) 0);
                                }
                            } else if (isTouched(186, 277, 268, 36)) {
                                selection = 2;
                                selectIndex("upgrade", selection);
                                refreshUpgradeCost();

                                if (getPlayer().cars[getPlayer().currentCar][selection + 1] < 10) {
                                    byte i = getPlayer().cars[getPlayer().currentCar][selection + 1];
                                    int n;
                                    if (i < 7) {
                                        n = upgradePrices[selection][i] * 100;
                                    } else {
                                        n = upgradePrices[selection][i] * 1000;
                                    }
                                    if (getPlayer().money >= n) {
                                        getPlayer().cars[getPlayer().currentCar][selection + 1]++;
                                        getPlayer().addMoney(-n);
                                        refreshSlot(selection);
                                        refreshUpgradeCost();
                                    } else {
                                        showMessage(Util.getText(75), (byte) 0);
                                        if (GameState.getInstance().soundMode == 1) {
                                            moneyPrompt = true;
                                        }
                                    }
                                } else {
                                    showMessage(Util.getText(70), (byte) 0);
                                }
                            } else if (isKeyPressed(4100)) {
                                if (selection > 0) {
                                    selection--;
                                }

                                selectIndex("upgrade", selection);
                                refreshUpgradeCost();
                            } else if (isKeyPressed(8448)) {
                                if (selection < 2) {
                                    selection++;
                                }

                                selectIndex("upgrade", selection);
                                refreshUpgradeCost();
                            }
                        }
                    }
                }
            }
            break;

            // The purchase states hand every frame to updatePurchase.
            case 9:
            case 10:
            case 11:
                updatePurchase();
                break;
        }

        // Every frame that passed the state 9 check ends with endFrame and the overlay.
        endFrame();
        drawOverlay(g, timestep);
    }

    /**
     * Hides what the current state showed, then calls enterState. States 9 to 11 need no clean-up
     * here.
     */
    protected final void exitState(byte nextState) {
        switch (state) {
            case 1:
                // Lets the cover image go once the cover is left.
                coverImage = null;
                break;

            case 2:
                setHint(6);
                // Detaches the menu list from input so it stops reacting in other states.
                setInputListener(null);
                showScreen("mainmenu", false);
                break;

            case 3:
                showScreen("config", false);
                break;

            case 4:
            // The info panel also lives in the help widget.
            case 5:
                showScreen("help", false);
                break;

            case 6:
                showScreen("world", false);
                break;

            case 7:
                showScreen("garage", false);
                break;

            case 8:
                showScreen("upgrade", false);
                break;
        }

        enterState(nextState);
    }

    /**
     * Builds the screen for newState and stores it in state only at the end, so each case can
     * still read the old state. Calling it directly skips exitState's clean-up.
     */
    public final void enterState(byte newState) {
        switch (newState) {
            case 1:
                coverImage = Util.loadImage("/data/gfx/", "cover");
                break;

            case 2:
                // Puts the menu cursor on the item that opened the state being left: from state 3
                // item 1, from 4 item 2, from 5 item 3, and from anything else item 0.
                switch (state) {
                    case 3:
                        selection = 1;
                        break;

                    case 4:
                        selection = 2;
                        break;

                    case 5:
                        selection = 3;
                        break;

                    default:
                        selection = 0;
                        break;
                }

                setBackground(8);
                setTitle(5);
                setHint(-1);

                Widget menu = getWidget("mainmenu");
                ((MenuGroup) menu.find("gl0")).setSelectedIndex(selection);
                ((MenuGroup) menu.find("gl0")).setItemSpacing(155);
                // With item 0 selected, entry st0 moves up 20 from where it currently sits.
                if (selection == 0) {
                    menu.find("gl0").getChild(0).find("st0").setY(menu.find("gl0").getChild(0).find("st0").getY() - 20);
                }
                // st5 is hidden here and shown again when the loop reaches tab 5.
                menu.find("gl0").getChild(0).find("st5").setVisible(false);

                // Sets two frame sequences per tab: tab i uses frames i + 20 and i + 30, so tab 2
                // gets 22 and 32. Tab 4 instead uses 25 and 35, and tab 5 uses 24 and 34.
                for (int i = 0; i < tabCount; i++) {
                    Widget item = getWidget("mainmenu").find("gl0").getChild(0).find("st" + i).getChild(0);
                    if (i == 4) {
                        item.find("st1").setSequence(0, 25);
                        item.find("st2").setSequence(0, 35);
                    } else if (i == 5) {
                        getWidget("mainmenu").find("gl0").getChild(0).find("st5").setVisible(true);
                        item.find("st1").setSequence(0, 24);
                        item.find("st2").setSequence(0, 34);
                    } else {
                        item.find("st1").setSequence(0, i + 20);
                        item.find("st2").setSequence(0, i + 30);
                    }
                }
                break;

            case 3:
                // Hides main menu item st4 while settings, help or the info panel is open. Each
                // back handler shows it again.
                getWidget("mainmenu").find("st0").getChild(0).find("st4").setVisible(false);

                Widget panel = getWidget("config");
                panel.find("st2").setColor(0xffff);
                panel.find("st3").setColor(0xffff);
                panel.find("st4").setColor(0xffff);
                panel.find("st5").setColor(0xffff);
                // The labels use the same text id offsets as the settings handler.
                panel.find("st4").setText(Util.getText(79 + GameState.getInstance().settings[0]));
                panel.find("st5").setText(Util.getText(78 + GameState.getInstance().settings[1]));

                selection = 0;
                selectIndex("config", selection);
                showScreen("config", true);
                break;

            case 4:
                getWidget("mainmenu").find("st0").getChild(0).find("st4").setVisible(false);

                // Help opens on page 0, with the counter, text 83 and the five icons.
                selection = 0;
                panel = getWidget("help");
                panel.find("st4").setVisible(true);
                panel.find("st2").setVisible(false);
                panel.find("ta0").setStyle(Style.NORMAL);
                panel.find("ta0").setColor(0xffff);
                panel.find("st4").setColor(0xffff);
                panel.find("st5").setSequence(0, 118);
                panel.find("st6").setSequence(0, 118);
                panel.find("st7").setSequence(0, 117);
                panel.find("st8").setSequence(0, 119);
                panel.find("st9").setSequence(0, 116);
                panel.find("st5").setVisible(true);
                panel.find("st6").setVisible(true);
                panel.find("st7").setVisible(true);
                panel.find("st8").setVisible(true);
                panel.find("st9").setVisible(true);
                panel.find("ta0").setText(Util.getText(83));
                panel.find("st4").setText("< " + (selection + 1) + "/3 >");

                showScreen("help", true);
                break;

            // The info panel reuses the help widget with the counter and icons hidden and a fixed
            // text.
            case 5:
                getWidget("mainmenu").find("st0").getChild(0).find("st4").setVisible(false);

                selection = 0;
                panel = getWidget("help");
                panel.find("st5").setVisible(false);
                panel.find("st6").setVisible(false);
                panel.find("st7").setVisible(false);
                panel.find("st8").setVisible(false);
                panel.find("st9").setVisible(false);
                panel.find("st4").setVisible(false);
                panel.find("st2").setVisible(false);
                panel.find("ta0").setColor(0xffff);
                panel.find("ta0").setText("\u6781\u901f\u5929\u5802-\u4ea1\u547d\u5929\u6daf\\"
                        + "\u53d1\u884c\u5546\uff1a\u793a\u4f8b\u53d1\u884c\\"
                        + "\u5f00\u53d1\u5546\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4\\"
                        + "\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000\\"
                        + "\u5ba2\u670dEmail\uff1aservice@mail.example");
                showScreen("help", true);
                break;

            case 6:
                // The map opens on trackIndex, which init or a confirmed selection set.
                selection = trackIndex;

                setBackground(9);
                setTitle(5);
                refreshWorld();

                showScreen("world", true);
                break;

            case 7:
                // The garage opens on the car last shown.
                selection = garageIndex;

                panel = getWidget("garage");
                panel.find("ta0").setColor(0xffff);
                // For a car that is not owned, price badge st2 shows and the text adds the price
                // carData[selection][2] * 10000, or text 118 for index 26 and up. For an owned
                // car, the score line shows once tutorialStep is past 17.
                if (getPlayer().cars[selection][0] == 0) {
                    panel.find("st2").setVisible(true);
                    panel.find("st4").setVisible(false);
                    if (selection < 26) {
                        getWidget("garage").find("ta0").setText(Util.getText(39 + selection) + "\\" + Util.format(71, GameState.getInstance().carData[selection][2] * 10000));
                    } else {
                        getWidget("garage").find("ta0").setText(Util.getText(39 + selection) + "\\" + Util.getText(118));
                    }
                    setTitle(60);
                } else {
                    panel.find("st2").setVisible(false);
                    if (getPlayer().tutorialStep > 17) {
                        panel.find("st4").setVisible(true);
                        panel.find("st4").setColor(0xffff);
                        panel.find("st4").setText(Util.format(120, getPlayer().getCarScore(selection)));
                    }
                    panel.find("ta0").setText(Util.getText(39 + selection));
                    setTitle(62);
                }

                // st3 appears from tutorialStep 17 on.
                if (getPlayer().tutorialStep < 17) {
                    panel.find("st3").setVisible(false);
                } else {
                    panel.find("st3").setVisible(true);
                }

                setHint(6);

                setBackground(10);
                showScreen("garage", true);
                break;

            case 8:
                // showUpgrade reads state, which still holds the old value here, to decide whether
                // to reset the cursor.
                showUpgrade();
                break;

            // The three purchase states pass fixed arguments to showPurchase. State 11 uses a
            // second set when billingType is not 0.
            case 9:
                showPurchase(0, 2, 1, 95, 0);
                break;

            case 10:
                showPurchase(1, 2, 1, 96, 0);
                break;

            case 11:
                if (billingType == 0) {
                    showPurchase(2, 2, 2, 97, 26);
                } else {
                    showPurchase(2, 4, 1, 97, 26);
                }
                break;
        }

        state = newState;
    }

    /**
     * Redraws the track map. Only tracks 0..unlockedTrack are shown, and only the one at selection
     * gets its marker and race mode badge. trackModes[i] must be 0, 1 or 2, because it indexes
     * the three-entry colour table below.
     */
    private void refreshWorld() {
        Widget world = getWidget("world");
        // Twelve track slots: widgets st2..st13 stand for tracks 0..11.
        for (int i = 0; i < 12; i++) {
            if (i <= getPlayer().unlockedTrack) {
                world.find("st" + (i + 2)).setVisible(true);

                if (selection == i) {
                    world.find("st" + (i + 2)).getChild(0).find("st1").setVisible(true);
                    world.find("st" + (i + 2)).getChild(0).find("st2").setVisible(true);
                    // Each race mode takes two adjacent frames. For example, mode 2 gives
                    // frames 47 and 48, and mode 0 gives 43 and 44.
                    world.find("st" + (i + 2)).getChild(0).find("st2").setSequence(0, 43 + (trackModes[i] << 1));
                    world.find("st" + (i + 2)).getChild(0).find("st2").setSequence(1, 44 + (trackModes[i] << 1));
                } else {
                    world.find("st" + (i + 2)).getChild(0).find("st1").setVisible(false);
                    world.find("st" + (i + 2)).getChild(0).find("st2").setVisible(false);
                }
            } else {
                world.find("st" + (i + 2)).setVisible(false);
            }
        }

        int[] colors = {
            0xffff, 0xff, 0xff0000
        };

        // st14 shows the text referenced by trackData[selection][13], and st15 shows the race mode
        // label, text 12 + mode, coloured from the table.
        world.find("st14").setColor(0xffd700);
        world.find("st14").setText(Util.getText(GameState.getInstance().trackData[selection][13]));
        world.find("st15").setColor(colors[trackModes[selection]]);
        world.find("st15").setText(Util.getText(12 + trackModes[selection]));

        world.find("ta0").setColor(0xffffff);
        world.find("ta0").setStyle(Style.NORMAL);
        // Text 27 gets the race mode text, 9 + mode, and an amount from trackData[selection][10 +
        // mode]. The amount is multiplied by 5000 on tracks before the frontier and by 10000 on
        // the frontier track, so an entry of 3 gives 15000 or 30000.
        if (selection < getPlayer().unlockedTrack) {
            String[] args = {
                Util.getText(9 + trackModes[selection]), GameState.getInstance().trackData[selection][10 + trackModes[selection]] * 5000 + ""
            };
            world.find("ta0").setText(Util.format(27, args));
        } else {
            String[] args = {
                Util.getText(9 + trackModes[selection]), GameState.getInstance().trackData[selection][10 + trackModes[selection]] * 10000 + ""
            };
            world.find("ta0").setText(Util.format(27, args));
        }
        // Marks the selected track in the world widget.
        selectIndex("world", selection);
    }

    /**
     * Builds the upgrade screen for currentCar and loads its price table when needed.
     */
    private void showUpgrade() {
        // Coming from the garage, the cursor starts on slot 0. Coming back from a purchase state,
        // it keeps its slot.
        if (state == 7) {
            selection = 0;
        }

        // The price table is loaded while the field is null or holds another car's table. It is
        // chosen by carTable[currentCar][10] - 1, so a value of 1 selects table 0. If the script
        // fails to load, the field stays as it was and the next visit tries again.
        int table = (GameState.getInstance().carData[getPlayer().currentCar][10] - 1);
        if (upgradePrices == null || upgradeTable != table) {
            ScriptLoader loader = ScriptLoader.getInstance();
            if (loader.load("/data/script/plus", "3d")) {
                upgradePrices = loader.getTables()[table];
                upgradeTable = table;
            }
        }

        setBackground(11);
        setTitle(61);

        selectIndex("upgrade", selection);
        Widget upgrade = getWidget("upgrade");
        // Each of slots 0..2 gets a label colour, a 500 repeat delay on its button and a redrawn
        // bar.
        for (int i = 0; i < 3; i++) {
            upgrade.find("st" + (i + 3)).setColor(0xffffff);
            upgrade.find("bt" + i).setRepeatDelay(500);
            refreshSlot(i);
        }

        upgrade.find("st1").setColor(0xffff);
        // The cost label reads upgradePrices, so it is set only after the table load above.
        refreshUpgradeCost();
        upgrade.find("st9").setColor(0xffff);
        // st9 names the current car with text 39 + currentCar, the same id scheme the garage uses.
        upgrade.find("st9").setText(Util.getText(39 + getPlayer().currentCar));

        showScreen("upgrade", true);
    }

    /**
     * Sets cost label st1 for the selected slot at its current level, by the same price rule as
     * buying. At level 10 it shows text 70 instead.
     */
    private void refreshUpgradeCost() {
        Widget upgrade = getWidget("upgrade");
        byte level = getPlayer().cars[getPlayer().currentCar][selection + 1];
        if (level < 7) {
            int cost = upgradePrices[selection][level] * 100;
            upgrade.find("st1").setText(Util.format(69, cost));
        } else if (level < 10) {
            int cost = upgradePrices[selection][level] * 1000;
            upgrade.find("st1").setText(Util.format(69, cost));
        } else {
            upgrade.find("st1").setText(Util.getText(70));
        }
    }

    /**
     * Redraws a slot's ten-segment bar. Segments below the level use frame 15 and the rest use
     * frame 14, so level 4 fills segments 0..3.
     */
    private void refreshSlot(int slot) {
        // The bar for a slot is child 0 of st(6 + slot); slot 1, for example, is st7.
        Widget bar = getWidget("upgrade").find("st" + (6 + slot)).getChild(0);
        byte level = getPlayer().cars[getPlayer().currentCar][slot + 1];
        for (int j = 0; j < 10; j++) {
            if (j < level) {
                bar.find("st" + j).setSequence(0, 15);
            } else {
                bar.find("st" + j).setSequence(0, 14);
            }
        }
    }

    /**
     * Moves to the next tutorial step and clears dialogOpen so that step's prompt can open. The
     * dialog handlers call it on dismissal, and some steps call it directly.
     */
    private void advanceTutorial() {
        getPlayer().tutorialStep++;
        dialogOpen = false;
    }
}
