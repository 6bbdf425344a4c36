import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Each run* method is one screen, called with a phase: 0 sets it up, 1 handles one tick of input,
 * 2 paints and 3 tears down. All state lives in static fields.
 */
public final class GameScreen extends GameCanvas implements Runnable
{

    public static Random random = new Random();
    public static Image backBuffer;
    public static Graphics graphics;
    public static Graphics screenGraphics;
    public static int tempInts[];
    public static int gameState;
    public static int count;
    public static int stateParam;
    public static byte dataTables[][];
    public static Sprite sprites[];
    public static byte mapTables[][];
    public static String strings[];
    public static int mapMode;
    public static boolean unlockAll;
    public static int selectedUnit;
    public static int difficultyLevel;
    public static int recordSlots[];
    public static boolean firstVisit;
    public static byte currentTier;
    public static int menuItemIds[];
    public static String menuItemLabels[];
    public static int menuSelection;
    public static int loopCounter;
    public static long lastFrameTime;
    public static byte pendingState;
    public static int currentState;
    public static int previousState;
    public static int nextState;
    public static int stateTimer;
    public static int scrollX;
    public static int scrollY;
    public static int scrollLimit;
    public static byte languageIndex;
    public static boolean paused;
    public static boolean isRunning;
    public static boolean hasFocus;
    public static int keyCode;
    public static boolean animating2;
    public static short shortData[];
    public static boolean soundOn;
    public static int creditsScroll;
    public static byte musicStarted;
    public static byte levelRatings[];
    public static byte tierIntroSeen[];
    public static byte hasAnyFlag;
    public static int recordScores[];
    public static byte bonusLevelStates[];
    public static Graphics canvasGraphics;
    public static int flags;
    public static int inputHold;
    public static int keyPressed;
    public static int inputReleased;
    public static int keysHeld;
    public static boolean needsRepaint;
    /**
     * Scratch state for the screen being shown. runBattleTurn and runRosterScreen each allocate it
     * on setup, use its slots differently and null it on teardown.
     */
    public static int turnState[];

    /**
     * Level map. turnState holds the curtain height in [0] (0 to 100), a tick countdown in [1] and
     * the running action in [2]. Pending actions are a stack in [4..], with its size in [3].
     */
    public static final void runBattleTurn(int i)
    {
        if(i == 0)
        {
            // Ten ints leave room for six stacked actions; buildActionMenu pushes at most five.
            turnState = new int[10];
            selectedUnit = 0;
            // difficultyLevel is the y of the scrolling description text. 194 is the bottom of its
            // panel, so the text starts just out of view and rises.
            difficultyLevel = 194;

            sprites[10].setAnimation(0, 1, true);
            updateSlotCursor(selectedUnit);
            updateSlotSelection(selectedUnit);
            buildActionMenu();
            advanceMenuAction();
            
            playSound(1, -1);
            needsRepaint = true;
        }

        if(i == 1)
        {
            switch(turnState[2])
            {
            case 4:
                // This runs before the main switch. When unlockAll is set, the 0x800 key marks the
                // selected cell and the tier intro as seen on the same tick as any navigation.
                if(unlockAll && (keyPressed & 0x800) != 0)
                {
                    markCell(currentTier, selectedUnit, 5);
                    tierIntroSeen[currentTier] = 1;
                }
                break;
            }

            switch(turnState[2])
            {
            // Intro step: it waits until some slot rated -1 has its animation report checkFrame,
            // then moves on to the next action.
            case 0: 
                boolean ready = false;
                for(int slot = 0; slot < 7; slot++)
                    if(levelRatings[currentTier * 7 + slot] == -1 && sprites[12].checkFrame(2 + slot))
                        ready = true;

                if(ready)
                    advanceMenuAction();
                break;

            case 1: 
                // Notices 1 to 3 stay up for 40 ticks, the count set by advanceMenuAction, because
                // turnState[1] drops by one each tick below.
                if(turnState[1] <= 0)
                {
                    advanceMenuAction();
                    tierIntroSeen[currentTier] = 1;
                    saveProgress();
                }
                break;

            case 2: 
                if(turnState[1] <= 0)
                {
                    advanceMenuAction();
                    hasAnyFlag = 0;
                    saveProgress();
                }
                break;

            case 3: 
                if(turnState[1] <= 0)
                {
                    advanceMenuAction();
                    acknowledgeUnlocks();
                    saveProgress();
                }
                break;

            case 5: 
                // The curtain opens 20 per tick, so from 0 it reaches 100 in five ticks.
                // advanceMenuAction then pops the notice that was waiting behind it.
                turnState[0] += 20;
                if(turnState[0] >= 100)
                {
                    turnState[0] = 100;
                    advanceMenuAction();
                }
                break;

            case 4: 
                int direction = -1;

                if((keyPressed & 0x4004) != 0)
                    direction = 2;
                else
                if((keyPressed & 0x20100) != 0)
                    direction = 3;

                // This chain is separate from the up/down test, so a left or right press overrides
                // up or down. Fire and back are read only when neither left nor right is pressed.
                if((keyPressed & 0x8010) != 0)
                    direction = 4;
                else
                if((keyPressed & 0x10040) != 0)
                    direction = 5;
                else
                if((keyPressed & 0x41020) != 0)
                {
                    if(mapMode == 0)
                    {
                        // A rating of -2 blocks entry. A rating of -1 is set to 0 and saved on
                        // first entry, which ends its appear animation on later visits.
                        if(levelRatings[currentTier * 7 + selectedUnit] != -2)
                        {
                            playSound(7, 0);
                            startLevel(selectedUnit + 5, currentTier);
                            if(levelRatings[currentTier * 7 + selectedUnit] == -1)
                            {
                                levelRatings[currentTier * 7 + selectedUnit] = 0;
                                saveProgress();
                            }
                        }
                    } else
                    if(mapMode == 1)
                    {
                        // Mode 1 offers a slot once any of the three tiers (7 slots each) rates it
                        // 1 or higher.
                        if(levelRatings[0 + selectedUnit] >= 1 || levelRatings[7 + selectedUnit] >= 1 || levelRatings[14 + selectedUnit] >= 1 || unlockAll)
                        {
                            playSound(7, 0);
                            pushScreen(60);
                            requestPopScreen();
                        }
                    } else
                    if(mapMode == 2)
                        if(bonusLevelStates[mapSlotToIndex(selectedUnit)] != 0 || unlockAll && (selectedUnit == 1 || selectedUnit == 3 || selectedUnit == 5 || selectedUnit == 6))
                        {
                            playSound(7, 0);
                            startLevel(selectedUnit + 5, (byte)9);
                        }
                } else
                if((keyPressed & 0x2000) != 0)
                {
                    stopCurrentSound();
                    saveProgress();
                    // Saves before leaving, so ratings and flags changed on this screen persist.
                    pushScreen(mapMode == 0 ? 59 : 2);
                    requestPopScreen();
                }

                if(direction >= 0)
                {
                    // neighbouring slot in the chosen direction, stored one-based
                    int target = mapTables[2][selectedUnit * 6 + direction] - 1;
                    // A neighbour equal to the slot itself means there is no move that way. The
                    // cursor, text position and selection change only on a real move.
                    if(target != selectedUnit)
                    {
                        updateSlotCursor(target);
                        difficultyLevel = 194;
                        selectedUnit = target;
                        updateSlotSelection(selectedUnit);
                    }
                }
                break;
            }

            // This counts down on every tick whatever the action, so it can go below zero while
            // browsing. Only the notice states read it.
            turnState[1]--;
            needsRepaint = true;

            // Clears all input so that a press acts on one tick only.
            inputHold = 0;
            inputReleased = 0;
            keyPressed = 0;
            keysHeld = 0;
        }

        if(i == 2 && needsRepaint)
        {
            // The screen is 208x204: the map fills the top 194 rows and a 10-row black bar sits
            // below it.
            canvasGraphics.setClip(0, 0, 208, 204);
            canvasGraphics.setColor(8437819);
            canvasGraphics.fillRect(0, 0, 208, 194);
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 194, 208, 10);
            canvasGraphics.setClip(0, 0, 208, 194);
            sprites[10].paintFrame(canvasGraphics, 0, 0, 0, 0, 0, 0);
            canvasGraphics.setClip(0, 0, 208, 204);
            canvasGraphics.setColor(16052850);
            // Starts at y -8, so only its lower 8 rows show, as a strip along the top edge.
            canvasGraphics.fillRect(0, -8, 208, 16);
            sprites[4].paintFrame(canvasGraphics, 3, 104, 0, 0, 0, 0);
            sprites[1].setPalette(0);
            // Anchor 3 is HCENTER | VCENTER, so the name is centred on (104, 8); 104 is half the
            // 208-pixel width.
            sprites[1].drawString(canvasGraphics, strings[79 + selectedUnit], 104, 8, 3);

            canvasGraphics.setClip(0, 0, 208, 204);

            for(int slot = 0; slot < 7; slot++)
            {
                // This is the same availability test as in updateSlotCursor and the fire handler;
                // change them together.
                if(mapMode == 0 && levelRatings[currentTier * 7 + slot] != -2 || mapMode == 1 && (levelRatings[0 + slot] >= 1 || levelRatings[7 + slot] >= 1 || levelRatings[14 + slot] >= 1) || mapMode == 2 && bonusLevelStates[mapSlotToIndex(slot)] != 0)
                    sprites[12].paintFrame(canvasGraphics, 0 + slot, 0, 0, 0, 0, 0);
                
                // Cleared slots other than the selected one get a marker frame; the selected one
                // shows its stars instead.
                if(mapMode == 0 && slot != selectedUnit && levelRatings[currentTier * 7 + slot] >= 1)
                    sprites[12].paintFrame(canvasGraphics, 33 + slot, 0, 0, 0, 0, 0);

                if(mapMode == 0 && levelRatings[currentTier * 7 + slot] == -1)
                {
                    // Map coordinates are signed bytes. & 0xFF reads them as 0 to 255, so a stored
                    // -48 gives x 208.
                    sprites[12].paintAnimation(canvasGraphics, 2 + slot, mapTables[2][slot * 6 + 0] & 0xFF, mapTables[2][slot * 6 + 1] & 0xFF, 0, 0, 0);
                    sprites[12].updateAnimation(2 + slot, animating2);
                }
            }

            sprites[11].paintFrame(canvasGraphics, 1, 104, 194, 0, 0, 0);
            sprites[12].paintAnimation(canvasGraphics, 1, mapTables[2][selectedUnit * 6 + 0] & 0xFF, mapTables[2][selectedUnit * 6 + 1] & 0xFF, 0, 0, 0);
            sprites[12].updateAnimation(1, animating2);

            if(mapMode == 0 && levelRatings[currentTier * 7 + selectedUnit] != -2)
            {
                // Centres the stars, 8 px apart, on the slot. Rating 3 at x 100 starts at 100 - 12
                // = 88, giving 88, 96 and 104.
                int xx = (mapTables[2][selectedUnit * 6 + 0] & 0xFF) - levelRatings[currentTier * 7 + selectedUnit] * 8 / 2;
                for(int star = 0; star < levelRatings[currentTier * 7 + selectedUnit]; star++)
                    sprites[12].paintFrame(canvasGraphics, 29, xx + star * 8, mapTables[2][selectedUnit * 6 + 1] & 0xFF, 0, 0, 0);
            }

            canvasGraphics.setColor(16777215);
            canvasGraphics.fillRect(57, 165, 151, 29);
            canvasGraphics.setClip(57, 169, 151, 25);
            // The text is clipped to rows 169 to 194 and moves up one pixel per paint.
            sprites[2].drawWrappedString(canvasGraphics, strings[89 + selectedUnit], 132, difficultyLevel, 151, -1, -1, 17, 0, true);

            difficultyLevel--;

            // This call gets null for Graphics and is used only for its return value, added to y
            // as a height. Once the text's bottom is above the panel top at 165, it restarts from
            // 194.
            if(difficultyLevel + sprites[2].drawWrappedString(null, strings[89 + selectedUnit], 0, 0, 151, -1, -1, 20, 1, true) < 165)
                difficultyLevel = 194;

            canvasGraphics.setClip(0, 0, 208, 204);
            sprites[1].setPalette(1);

            // Action 5 opens the curtain without text. Actions 1, 2 and 3 show notices from
            // strings 172, 76 and 77.
            if(turnState[2] == 5)
                drawNoticeCurtain(canvasGraphics, -1, false);
            else
            if(turnState[2] == 1)
                drawNoticeCurtain(canvasGraphics, 172, true);
            else
            if(turnState[2] == 2)
                drawNoticeCurtain(canvasGraphics, 76, true);
            else
            if(turnState[2] == 3)
                drawNoticeCurtain(canvasGraphics, 77, true);
            
            sprites[1].setPalette(0);

            drawSelectionMarkers(canvasGraphics, true);
        }

        if(i == 3)
        {
            turnState = null;
            clearMenu();
        }
    }

    public static final void updateSlotCursor(int i)
    {
        if(mapMode == 0 && levelRatings[currentTier * 7 + i] != -2 || mapMode == 1 && (levelRatings[0 + i] >= 1 || levelRatings[7 + i] >= 1 || levelRatings[14 + i] >= 1) || mapMode == 2 && bonusLevelStates[mapSlotToIndex(i)] != 0)
            sprites[12].setAnimation(1, 2, true);
        else
            sprites[12].setAnimation(1, 3, true);
    }

    /**
     * Actions run in reverse push order: 0 (intro) first, then 1, 2 and 3 as their conditions
     * allow, and 4, the interactive map, last. This also resets the curtain to closed.
     */
    public static final void buildActionMenu()
    {
        turnState[0] = 0;
        turnState[3] = 0;
        pushMenuAction(4);

        if(anyUnlocked())
            pushMenuAction(3);
        if(hasAnyFlag == 1)
            pushMenuAction(2);
        if(mapMode == 0 && tierIntroSeen[currentTier] == 0)
        {
            pushMenuAction(1);
            pushMenuAction(0);
        }
    }

    // actions are kept as a stack in turnState[4..], with its size in turnState[3]
    public static final void pushMenuAction(int i)
    {
        turnState[4 + turnState[3]++] = i;
    }

    /**
     * Starts the next action and rearms the 40-tick countdown. Notices 1 to 3 are held behind
     * action 5 until the curtain reaches 100; the stack is popped only after that.
     */
    public static final void advanceMenuAction()
    {
        turnState[1] = 40;
        // Peeks at the top without popping, so the notice stays queued while the curtain opens.
        int i = turnState[4 + turnState[3] - 1];
        if(turnState[0] < 100 && (i == 1 || i == 2 || i == 3))
            turnState[2] = 5;
        else
        {
            turnState[2] = turnState[4 + --turnState[3]];
            // On the first visit, reaching the map pushes screen 53, then 52 or 2 depending on
            // Loader.calledFromGame, and stops the sound.
            if(turnState[2] == 4 && firstVisit)
            {
                pushScreen(53);
                if(Loader.calledFromGame)
                    pushScreen(52);
                else
                    pushScreen(2);
                requestPopScreen();
                stopCurrentSound();
            }
        }
        // Slots rated -1 play animation 4 once during the intro and loop animation 5 otherwise.
        for(int slot = 0; slot < 7; slot++)
            if(levelRatings[currentTier * 7 + slot] == -1)
            {
                if(turnState[2] == 0)
                    sprites[12].setAnimation(2 + slot, 4, false);
                else
                    sprites[12].setAnimation(2 + slot, 5, true);
            }


        if(turnState[2] == 4)
            updateSlotSelection(selectedUnit);
        else
            setSelection(-1, -1);
    }

    public static final void drawNoticeCurtain(Graphics graphics, int i, boolean bool)
    {
        // Shift binds looser than minus, so y is (204 - h) / 2 and the band stays centred. h = 100
        // gives rows 52 to 151.
        graphics.setClip(0, 204 - turnState[0] >> 1, 208, turnState[0]);
        int bandOffset = 0;
        // Fills the band with strips of frame 3, 15 px apart. The inner loop runs once, for column
        // 0.
        for(int row = 0; row < turnState[0]; row += 15)
            for(int column = 0; column < 1; column++)
            {
                sprites[9].paintFrame(graphics, 3, column * 225, (204 - turnState[0] >> 1) + row, 0, 0, 0);
            }
        
        graphics.setClip(0, 0, 208, 204);
        if(bool)
        {
            sprites[1].drawWrappedString(graphics, strings[74], 104, 52, 208, -1, -1, 3, 0, true);
            sprites[2].drawWrappedString(graphics, strings[i], 104, 102, 208, -1, -1, 3, 0, true);
        }
    }

    public static final void updateSlotSelection(int i)
    {
        if(mapMode == 0 && levelRatings[currentTier * 7 + i] == -2 || mapMode == 1 && levelRatings[0 + i] < 1 && levelRatings[7 + i] < 1 && levelRatings[14 + i] < 1 || mapMode == 2 && bonusLevelStates[i] == 0)
            setSelection(-1, 1);
        else
            setSelection(0, 1);
    }

    /**
     * Bonus menu of four items. The item kind is 1 for state 0, 2 for states 1 and 2, and 0
     * otherwise.
     */
    public static final void runItemMenu(int i)
    {
        Sprite sprite = sprites[1];
        if(i == 0)
        {
            initMenu(-1, 1, 0);
            for(int item = 0; item < 4; item++)
            {
                int kind = 0;
                if(bonusLevelStates[item] == 0)
                    kind = 1;
                else
                if(bonusLevelStates[item] == 1 || bonusLevelStates[item] == 2)
                    kind = 2;
                addMenuItemWithKind(strings[79 + recordSlots[item]], item, kind);
            }
            updateSlotSelection(menuSelection);
            needsRepaint = true;
        }

        if(i == 1)
        {
            if((keyPressed & 0x20100) != 0)
            {
                moveSelectionDown();
                updateSlotSelection(menuSelection);
            } else
            if((keyPressed & 0x4004) != 0)
            {
                moveSelectionUp();
                updateSlotSelection(menuSelection);
            } else
            if((keyPressed & 0x41020) != 0)
            {
                if(bonusLevelStates[menuSelection] != 0 || unlockAll)
                {
                    if(bonusLevelStates[menuSelection] == 1 || bonusLevelStates[menuSelection] == 2)
                    {
                        // Entering a state 1 or 2 item sets it to 3 and saves it, so it shows as
                        // kind 0 the next time the menu is built.
                        bonusLevelStates[menuSelection] = 3;
                        saveProgress();
                    }
                    stopCurrentSound();
                    playSound(7, 0);
                    selectedUnit = recordSlots[menuSelection];
                    startLevel(recordSlots[menuSelection] + 5, (byte)9);
                }
            } else
            if((keyPressed & 0x2000) != 0)
            {
                pushScreen(2);
                requestPopScreen();
            }

            needsRepaint = true;

            inputHold = 0;
            inputReleased = 0;
            keyPressed = 0;
            keysHeld = 0;
        }

        if(i == 2 && needsRepaint)
        {
            sprite.setPalette(0);
            drawBackdropBands(canvasGraphics);
            drawMessagePanel(canvasGraphics, strings[9]);

            sprites[12].paintFrame(canvasGraphics, 7 + recordSlots[menuSelection], 50, 80, 0, 0, 0);

            sprite.drawString(canvasGraphics, "~1" + strings[7], 120, 74, 3);
            // Items 2 and 3 show the score without the " M" suffix. "~" + 0 concatenates to "~0".
            sprite.drawString(canvasGraphics, "~2" + recordScores[menuSelection] + "~" + 0 + (menuSelection == 3 || menuSelection == 2 ? "" : " M"), 120, 88, 3);

            drawMenuList(canvasGraphics, sprite, 104, 140, 20);

            drawSelectionMarkers(canvasGraphics, true);
        }

        if(i == 3)
            clearMenu();
    }

    /**
     * Only map slots 1, 3, 5 and 6 have bonus entries, stored at 0 to 3. Any other slot gives -1,
     * which is not a valid index.
     */
    public static final int mapSlotToIndex(int i)
    {
        if(i == 1)
            return 0;
        if(i == 3)
            return 1;
        if(i == 5)
            return 2;
        if(i == 6)
            return 3;
        return -1;
    }

    public static final void runTutorialPrompt(int i)
    {
        if(i == 0)
        {
            Loader.open(strings[45], -1);
            // musicStarted is set and saved only the first time this screen opens.
            if(musicStarted == 0)
            {
                musicStarted = 1;
                saveProgress();
            }
        }

        if(i == 1)
        {
            // Turns the pressed key into a code for Loader.handleKey, or 0 when none matches. A
            // true result leaves the screen.
            int helpKey = 0;
            if((keyPressed & 0x4004) != 0) 
                helpKey = 21;
            else
            if((keyPressed & 0x20100) != 0)
                helpKey = 32;
            else
            if((keyPressed & 0x8010) != 0)
                helpKey = 23;
            else
            if((keyPressed & 0x10040) != 0)
                helpKey = 24;
            else
            if((keyPressed & 0x2000) != 0)
                helpKey = 26;
            else
            if((keyPressed & 0x41020) != 0)
                helpKey = 25;
            else if((keyPressed & 0x400) != 0)
                helpKey = 11;
            
            boolean bool;
            if(bool = Loader.handleKey(helpKey))
            {
                pushScreen(2);
                requestPopScreen();
            }

            inputHold = 0;
            inputReleased = 0;
            keyPressed = 0;
            keysHeld = 0;
        }

        if(i == 2)
            Loader.paint(canvasGraphics);
    }

    public static final void runMessageScreen(int t)
    {
        if(t == 0)
        {
            setSelection(0, -1);
            needsRepaint = true;
        }

        if(t == 1)
        {
            if((keyPressed & 0x41020) != 0)
            {
                // Clearing firstVisit stops advanceMenuAction from redirecting on later visits to
                // the map.
                if(firstVisit)
                    firstVisit = false;
                requestPopScreen();
            }

            inputHold = 0;
            inputReleased = 0;
            keyPressed = 0;
            keysHeld = 0;
        }

        if(t == 2 && needsRepaint)
        {
            drawBackdropBands(canvasGraphics);
            sprites[1].drawWrappedString(canvasGraphics, strings[191], 104, 102, 200, -1, -1, 3, 0, true);
            drawSelectionMarkers(canvasGraphics, true);
        }
    }

    public static final void runCreditsScreen(int i)
    {
        if(i == 0)
        {
            String v = "~1" + strings[71] + "|" + "~" + 1 + strings[72] + "~" + 0 + strings[73];
            int versionPos;
            // Swaps the five-character "X.X.X" placeholder for the MIDlet-Version property. The
            // test is > 0, but v starts with "~1", so a placeholder is never at 0.
            if((versionPos = v.indexOf("X.X.X")) > 0)
            {
                String version = ((MIDlet)GloftFABA.instance).getAppProperty("MIDlet-Version");
                v = v.substring(0, versionPos) + version + v.substring(versionPos + 5, v.length());
            }

            initScroll(v, 208, 184, 0, creditsScroll);
            setSelection(-1, 1);
        }

        if(i == 1)
        {
            int step = 0;
            // Up and down use keysHeld, so holding them scrolls 10 per tick; with no key the text
            // drifts 1 per tick. Input is cleared only when leaving.
            if((keysHeld & 0x4004) != 0) 
                step = -10;
            else
            if((keysHeld & 0x20100) != 0)
                step = 10;
            else
            if((keyPressed & 0x2000) != 0)
            {
                pushScreen(2);
                requestPopScreen();

                inputHold = 0;
                inputReleased = 0;
                keyPressed = 0;
                keysHeld = 0;
            } else
                step = 1;
            scrollBy(step);
        }

        if(i == 2)
        {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 208, 204);

            // The clip keeps the scrolling text between y 10 and 194.
            canvasGraphics.setClip(0, 10, 208, 184);
            drawScroll(canvasGraphics, 104, 10, creditsScroll);
            canvasGraphics.setClip(0, 0, 208, 204);

            drawSelectionMarkers(canvasGraphics, false);
        }

        if(i == 3)
            runGc();
    }

    public static final void runOptionsScreen(int i)
    {
        if(i == 0)
        {
            initMenu(-1, 1, 0);
            addMenuItem(strings[32], 0, true);
            addMenuItem(strings[33], 1, true);

            // Preselects the second item.
            menuSelection = 1;
            setSelection(0, -1);
            needsRepaint = true;
        }

        if(i == 1)
        {
            if((keyPressed & 0x20100) != 0)
                moveSelectionDown();
            else if((keyPressed & 0x4004) != 0)
                moveSelectionUp();
            else if((keyPressed & 0x41020) != 0)
                switch(menuItemIds[menuSelection])
                {
                case 0:
                    soundOn = true;
                    requestPopScreen();
                    break;
                case 1:
                    soundOn = false;
                    requestPopScreen();
                    break;
                }

            inputHold = 0;
            inputReleased = 0;
            keyPressed = 0;
            keysHeld = 0;
            needsRepaint = true;
        }

        if(i == 2 && needsRepaint)
        {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 208, 204);
            sprites[1].drawString(canvasGraphics, strings[38], 104, 66, 17);
            drawMenuList(canvasGraphics, sprites[1], 104, 121, 20);
            drawSelectionMarkers(canvasGraphics, true);
        }

        if(i == 3)
            clearMenu();
    }

    public static final void runToggleScreen(int i)
    {
        if(i == 0)
        {
            initMenu(-1, 1, 0);
            addMenuItem(strings[32], 0, true);
            addMenuItem(strings[33], 1, true);

            menuSelection = 1;
            setSelection(0, 1);
            needsRepaint = true;
        }

        if(i == 1)
        {
            if((keyPressed & 0x20100) != 0)
                moveSelectionDown();
            else if((keyPressed & 0x4004) != 0)
                moveSelectionUp();
            else if((keyPressed & 0x41020) != 0)
                switch(menuItemIds[menuSelection])
                {
                case 0:
                    // Flips bit 0 of flags and returns early, skipping the input reset and repaint
                    // request below.
                    flags ^= 1;
                    menuSelection = 0;
                    return;
                case 1:
                    pushScreen(2);
                    requestPopScreen();
                    break;
                }
            else if((keyPressed & 0x2000) != 0)
            {
                pushScreen(2);
                requestPopScreen();
            }

            inputHold = 0;
            inputReleased = 0;
            keyPressed = 0;
            keysHeld = 0;
            needsRepaint = true;
        }

        if(i == 2 && needsRepaint)
        {
            drawBackdropBands(canvasGraphics);
            drawMessagePanel(canvasGraphics, strings[15]);

            sprites[1].setPalette(0);
            sprites[1].drawWrappedString(canvasGraphics, strings[37], 104, 70, 200, -1, -1, 17, 0, true);

            drawMenuList(canvasGraphics, sprites[1], 104, 130, 20);
            drawSelectionMarkers(canvasGraphics, true);
        }

        if(i == 3)
            clearMenu();
    }

    public static final void runSoundScreen(int i)
    {
        if(i == 0)
        {
            initMenu(-1, 1, 0);
            addMenuItem(soundOn == true ? strings[25] : strings[26], 0, true);
            addMenuItem(strings[18], 2, true);

            setSelection(0, 1);
            needsRepaint = true;
        }

        if(i == 1)
        {
            if((keyPressed & 0x20100) != 0)
                moveSelectionDown();
            else if((keyPressed & 0x4004) != 0)
                moveSelectionUp();
            else if((keyPressed & 0x41020) != 0)
                switch(menuItemIds[menuSelection])
                {
                case 0:
                    soundOn = !soundOn;

                    playSound(7, 0);

                    // Updates the label in place, so the menu need not be rebuilt.
                    menuItemLabels[menuSelection] = soundOn == true ? strings[25] : strings[26];
                    break;
                case 2:
                    pushScreen(63);
                    requestPopScreen();
                    break;
                }
            else if((keyPressed & 0x2000) != 0)
            {
                pushScreen(2);
                requestPopScreen();
            }

            inputHold = 0;
            inputReleased = 0;
            keyPressed = 0;
            keysHeld = 0;
            needsRepaint = true;
        }

        if(i == 2 && needsRepaint)
        {
            drawBackdropBands(canvasGraphics);
            drawMessagePanel(canvasGraphics, strings[11]);
            drawMenuList(canvasGraphics, sprites[1], 104, 110, 20);
            drawSelectionMarkers(canvasGraphics, true);
        }

        if(i == 3)
            clearMenu();
    }

    /**
     * Records screen. turnState[0] is the page: 0 to 2 are tiers, and 3 is the records list,
     * offered only when anyFlagSet. turnState[1] is the first row shown.
     */
    public static final void runRosterScreen(int i)
    {
        if(i == 0)
        {
            turnState = new int[11];

            sprites[8].setAnimation(0, 1, true);
            sprites[8].setAnimation(1, 2, true);
            sprites[8].setAnimation(2, 3, true);
            sprites[8].setAnimation(3, 4, true);

            turnState[0] = 0;

            setSelection(-1, 1);
            needsRepaint = true;
        }

        if(i == 1)
        {
            if((keyPressed & 0x2000) != 0)
            {
                pushScreen(2);
                requestPopScreen();
            } else if((keyPressed & 0x8010) != 0)
            {
                turnState[1] = 0;
                turnState[0]--;

                // Left wraps from page 0 to the last available page: 3 with the flag, 2 without.
                if(turnState[0] < 0)
                    if(anyFlagSet())
                        turnState[0] = 3;
                    else
                        turnState[0] = 2;
                needsRepaint = true;
            } else if((keyPressed & 0x10040) != 0)
            {
                turnState[1] = 0;
                turnState[0]++;

                // Right skips page 3 when no flag is set, and wraps past 3 to 0.
                if(turnState[0] == 3 && !anyFlagSet())
                        turnState[0] = 0;

                if(turnState[0] > 3)
                    turnState[0] = 0;
                needsRepaint = true;
            } else if((keyPressed & 0x4004) != 0)
            {
                turnState[1]--;
                if(turnState[1] < 0)
                    turnState[1] = 0;
                needsRepaint = true;
            } else if((keyPressed & 0x20100) != 0)
            {
                turnState[1]++;
                // Three rows show at once, so the first row tops out at the count minus 3: 4 - 3 =
                // 1 on the records page, 7 - 3 = 4 on tier pages.
                if(turnState[0] == 3)
                {
                    if(turnState[1] > 1)
                        turnState[1] = 1;
                } else if(turnState[1] > 4)
                    turnState[1] = 4;
                needsRepaint = true;
            }

            inputHold = 0;
            inputReleased = 0;
            keyPressed = 0;
            keysHeld = 0;
        }

        // Not gated on needsRepaint, so the arrow animations keep moving.
        if(i == 2)
        {
            sprites[1].setPalette(0);

            drawBackdropBands(canvasGraphics);
            drawMessagePanel(canvasGraphics, strings[10]);

            boolean bool = true;
            if(turnState[0] == 3)
            {
                drawScreenHeader(canvasGraphics, strings[9]);
                for(int row = 0; row < 4 - turnState[1] && row < 3; row++)
                {
                    sprites[1].setPalette(0);
                    sprites[1].drawString(canvasGraphics, strings[79 + recordSlots[row + turnState[1]]], 104, 100 + row * 35, 3);
                    sprites[1].setPalette(2);
                    sprites[1].drawString(canvasGraphics, "" + recordScores[row + turnState[1]], 104, 100 + row * 35 + 16, 3);
                }
                // The down arrow hides once the last entry is on screen.
                if(turnState[1] + 3 >= 4)
                    bool = false;
            } else
            {
                drawScreenHeader(canvasGraphics, strings[39 + turnState[0]]);
                for(int row = 0; row < 7 - turnState[1] && row < 3; row++)
                {
                    sprites[1].setPalette(0);
                    sprites[1].drawString(canvasGraphics, strings[79 + row + turnState[1]], 104, 100 + row * 35, 3);

                    // Stars are centred on x 104, so rating 2 starts at 96. A negative rating
                    // draws none.
                    int starX = 104 - levelRatings[turnState[0] * 7 + (row + turnState[1])] * 8 / 2;
                    for(int star = 0; star < levelRatings[turnState[0] * 7 + (row + turnState[1])]; star++)
                        sprites[12].paintFrame(canvasGraphics, 30, starX + star * 8, 100 + row * 35 + 16, 0, 0, 0);
                }
                if(turnState[1] + 3 >= 7)
                    bool = false;
            }

            if(turnState[1] > 0)
            {
                sprites[8].paintAnimation(canvasGraphics, 0, 104, 90, 0, 0, 0);
                sprites[8].updateAnimation(0, animating2);
            }

            if(bool)
            {
                sprites[8].paintAnimation(canvasGraphics, 1, 104, 194, 0, 0, 0);
                sprites[8].updateAnimation(1, animating2);
            }

            drawSelectionMarkers(canvasGraphics, true);
        }

        if(i == 3)
        {
            sprites[1].setPalette(0);
            turnState = null;
        }
    }

    /**
     * Draws the title centred at y 70 between two animated arrows at x 20 and 188, each 84 px from
     * the centre at 104.
     */
    public static final void drawScreenHeader(Graphics graphics, String title)
    {
        sprites[1].setPalette(1);
        sprites[1].drawString(graphics, title, 104, 70, 3);
        sprites[8].paintAnimation(graphics, 2, 20, 70, 0, 0, 0);
        sprites[8].updateAnimation(2, animating2);
        sprites[8].paintAnimation(graphics, 3, 188, 70, 0, 0, 0);
        sprites[8].updateAnimation(3, animating2);
    }
}
