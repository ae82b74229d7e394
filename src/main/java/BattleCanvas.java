/*
 * Runs a turn-based tactics game inside a fixed 128×128 area of a full-screen MIDP canvas. A
 * background thread in run() advances a state machine each tick (updateState, and updateBattle for
 * the battlefield), then forces a synchronous repaint that drawCurrentScreen renders according to
 * the state. Key callbacks only record codes in static fields, and the next tick consumes and
 * clears them. Stages and story come from resource files, and units live in one Vector whose
 * indices are stored in unitGrid and in the linked victory and defeat conditions. Saves go to a
 * six-record RecordStore, and every action resolves through hpChange values that are shown first
 * and applied later.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all instances share the same geometry, state and images, and the
 * constructor rewrites them. FullCanvas gives the whole screen, soft keys included, to this
 * canvas.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {
    private static Sound sound;
    private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Font used for menus and text panels. drawBattle switches to smallFont while it draws and
     * restores this font at the end, and drawCurrentScreen resets it after every frame.
     */
    public static Font font;
    private static MIDMain midlet;
    /**
     * Top-left corner of the 128×128 play area, which is centred on the screen. For example, a
     * 176×208 screen gives originX 24 and originY 40.
     */
    private static int originX;
    private static int originY;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Size of the centred battle message frame drawn by drawBattleMessage. showBattleMessage wraps
     * its text to panelWidth - 16 = 80 pixels.
     */
    private static int panelWidth;
    private static int panelHeight;
    private static int fontHeight;
    /**
     * Highlighted entry and entry count of the current menu or save-slot list. Navigation in
     * handleMenuInput wraps between 0 and menuCount - 1.
     */
    private static int menuIndex;
    private static int menuCount;
    /**
     * Scroll position whose unit depends on the state. In the chapter text (state 16) it counts
     * pixels; elsewhere it is the index of the first text line or list entry shown.
     */
    private static int scrollOffset;
    /**
     * Highlighted list entry for state 11. popupY serves as that list's first shown row, which
     * keeps the entry visible.
     */
    private static int listIndex;
    private static int currentUnit;
    /**
     * Pixel offset of the map inside the view, kept between 128 - mapCols*16 (horizontally) or 92
     * - mapRows*10 (vertically) and 0. Tiles are 16×10 pixels, and the bottom 36 rows of the play
     * area hold the status panel, which leaves 92 rows for the map.
     */
    private static int mapOffsetY;
    private static int mapOffsetX;
    /**
     * Extra shift added by centerOn. loadResources sets these to 8 and 1, so a centred unit's cell
     * lands at x 64, y 42 of the map view.
     */
    private static int centerOffsetX;
    private static int centerOffsetY;
    private static final String[] mainMenuItems = new String[]{"开始游戏", "载入游戏", "游戏信息", "退出游戏"};
    private static final String[] battleMenuItems = new String[]{"下一部队", "回合结束", "胜负条件", "保存游戏", "载入游戏", "游戏信息", "结束战斗"};
    private static final String[] returnMenuItems = new String[]{"返回战场", "回合结束", "胜负条件", "保存游戏", "载入游戏", "游戏信息", "结束战斗"};
    /**
     * Labels for the six save slots, filled once by loadSaveSlotNames and patched by saveGame.
     * Index 0 is the automatic slot written at the start of each enemy phase.
     */
    private static String[] saveSlotNames;
    /**
     * Highlighted entry and size of the battle action popup built in handleFire. Both are public
     * so other classes can read them.
     */
    public static int optionIndex;
    public static int optionCount;
    /**
     * Size and map-relative position of the action popup. popupY also serves as the first visible
     * row of the state 11 list.
     */
    private static int popupWidth;
    private static int popupHeight;
    private static int popupY;
    private static int popupX;
    /**
     * Codes listed in the action popup: 0 attacks, 1 ends the unit's turn, and any other value is
     * the unit's skill plus one. Each code is labelled through MIDMain.getActionName.
     */
    private static byte[] menuOptions;
    /**
     * Top-level screen state read by updateState and drawCurrentScreen. Examples: 20 main menu, 25
     * battle menu, 30 save list, 31 load list, 40 battlefield, 42 and 43 story scenes.
     */
    public static int state;
    /**
     * State handled on the previous tick. Handlers compare it with their own number to run
     * one-time setup when a state is first entered.
     */
    private static int lastState;
    /**
     * Number of lines that fit in the text panel. The save and load lists use half of it, because
     * each entry takes two lines.
     */
    private static int visibleRows;
    /**
     * Rows shown at once in the state 11 list.
     */
    private static int listRows;
    /**
     * State that the message, timed and scrolling screens (18, 19 and 16) switch to when they
     * finish.
     */
    private static int returnState;
    /**
     * Battle sub-state that a battle message (21) or an event or death-line page (47) returns to
     * once its timer runs out or a key is pressed.
     */
    private static int battleReturnState;
    /**
     * Battlefield sub-state. 0–4 are the player's selection steps, 10–13 the enemy AI, 20–25 phase
     * and day changes, 30–35 action animation and resolution, and 40–49 event text, death lines
     * and the end of battle. Only values below 10 accept cursor input.
     */
    private static int battleState;
    /**
     * Victory and defeat condition text built by readStageFile. It is shown before the battle
     * and again from the battle menu.
     */
    private static String conditionsText;
    /**
     * Title of the state 18 panel. It is also reused to hold the current story line and the
     * level-up message.
     */
    private static String dialogText;
    /**
     * Alternates between 0 and 1 every fourth tick. It is passed to UnitStats.getFrameId to switch
     * unit sprite frames.
     */
    private static short frameFlip;
    /**
     * Map cell under the cursor, as column and row. Cursor moves are bounded by mapCols and
     * mapRows, so it stays inside the map.
     */
    private static int cursorCol;
    private static int cursorRow;
    /**
     * Animation counter bumped every battle tick. It wraps after 4 during action effects (battle
     * states 30 and 33) and after 9 otherwise; its return to 0 marks the end of an effect.
     */
    private static int unitAnimFrame;
    /**
     * Tick counter that drives blinking and animation phases. It is reset to 0 after passing 2^30,
     * so shifts and masks on it stay non-negative.
     */
    private static int tickCount;
    /**
     * Direction held down: -2 up, -1 left, 1 right, 2 down, 0 none. keyReleased clears it, so
     * handlers can keep repeating a move while the key stays down.
     */
    private static int heldKey;
    /**
     * Direction from the latest key press, using the same codes as heldKey. Handlers act on it
     * once and clear it, which gives an immediate first step before auto-repeat starts.
     */
    private static int pressedKey;
    /**
     * Lowest defence plus hp among the player units the AI can reach this turn. The starting value
     * of 1000 means no target has been found yet.
     */
    private static int lowestStrength;
    /**
     * Index of the unit in the target cell of the current action, or -1 when that cell is empty.
     */
    private static int targetUnit;
    /**
     * Cell the AI aims its action at. Battle state 12 copies it to the cursor.
     */
    private static int targetCol;
    private static int targetRow;
    /**
     * Best total heal value the AI has found for a unit whose frame is 4. A value above 0 means
     * that unit heals instead of attacking.
     */
    private static int bestScore;
    /**
     * 0 during the player phase and 1 during the enemy phase. It decides where battle states 34
     * and 43 continue after an action.
     */
    private static int attackPhaseFlag;
    /**
     * Current battle day, starting at 1. It is set to 255 after victory so that all remaining
     * victory events play.
     */
    private static int dayCount;
    /**
     * Story chapter and stage number. It selects the story block in s.bin and the stage file
     * /res/s<chapter>.bin.
     */
    private static int chapter;
    /**
     * Skill used by the current action, 0 for a plain attack. Reach, area, damage factors and
     * effect sprites all depend on it.
     */
    private static int currentSkill;
    /**
     * Next entry of eventTexts to show. Events are consumed strictly in order.
     */
    private static int eventIndex;
    /**
     * Stage terrain codes indexed [row][column]. Codes below 10 other than 8 can be walked on,
     * codes 10–35 carry an object sprite, and codes 8, 34 and 35 animate.
     */
    private static byte[][] terrain;
    /**
     * Map height and width in cells; readStageFile rejects anything above 40.
     */
    private static int mapRows;
    private static int mapCols;
    /**
     * All units of the stage. A unit's position in this Vector is its identity in unitGrid, in the
     * linked conditions, in selectedUnit and in targetUnit, so elements are only removed between
     * battles, by removeFallenUnits.
     */
    private static Vector units;
    /**
     * Pairs of (kind, parameter) read from the stage file. For victory kinds 1, 3 and 4 and defeat
     * kind 1, linkConditions turns the parameter from a unit type into an index in units.
     */
    private static byte[][] victoryConds;
    private static byte[][] defeatConds;
    /**
     * For each event, the speaker id used for the portrait and name, and the day the event
     * triggers on. A day of -1 marks events played after victory.
     */
    private static byte[] eventSpeakers;
    private static String[] eventTexts;
    private static byte[] eventDays;
    private static String stageName;
    /**
     * Raw story bytes of the current chapter. nextStoryLine reads them sequentially from
     * scriptPos.
     */
    private static byte[] storyData;
    /**
     * Speaker ids shown in the four portrait positions of the story scene; 0 means the position is
     * empty.
     */
    private static byte[] portraitSlots;
    /**
     * High nibble of the last story record's flag byte. A change of this value starts a fade.
     */
    private static int sceneGroup;
    private static int scriptPos;
    /**
     * Speaker of the current story line. 201 draws the line in a centred narration frame, and 202
     * shows it as a scrolling chapter text.
     */
    private static int speakerId;
    /**
     * Current text split into lines by wrapText. Every state that displays text shares it.
     */
    private static Vector textLines;
    // neighbour offsets ordered by distance from the centre cell
    private static byte[][] neighbourOffsets = new byte[][]{{0, 0}, {-1, 0}, {0, -1}, {1, 0}, {0, 1}, {-1, -1}, {1, -1}, {1, 1}, {-1, 1}, {-2, 0}, {0, -2}, {2, 0}, {0, 2}, {-2, -1}, {-1, -2}, {2, -1}, {1, -2}, {1, 2}, {2, 1}, {-1, 2}, {-2, 1}, {-3, 0}, {0, -3}, {3, 0}, {0, 3}, {-3, -1}, {-2, -2}, {-1, -3}, {1, -3}, {2, -2}, {3, -1}, {3, 1}, {2, 2}, {1, 3}, {-1, 3}, {-2, 2}, {-3, 1}, {-4, 0}, {0, -4}, {4, 0}, {0, 4}};
    /**
     * Indexed by a 4-bit mask of neighbouring tiles minus 1 (bit 0 left, 1 up, 2 right, 3 down, as
     * in neighbourOffsets 1–4). drawTile uses the entry as the transition tile index.
     */
    private static byte[] edgeTiles = new byte[]{0, 1, 4, 2, 8, 5, 10, 3, 7, 9, 13, 6, 12, 11, 14};
    /**
     * True while the canvas is hidden or the game is quitting. run() exits at its next check, and
     * paint draws nothing.
     */
    private static volatile boolean paused;
    /**
     * Set before each repaint and cleared at the end of paint. run() spins on it so that it never
     * updates state while a frame is still being drawn; volatile, so the spin sees paint clear it.
     */
    private static volatile boolean painted;
    private static boolean inBattle;
    /**
     * While true, states 3, 18 and 19 keep waiting. keyPressed clears it; in state 18 only the
     * matching soft key does.
     */
    private static boolean waitingForKey;
    /**
     * Target frame length in milliseconds. run() sleeps for whatever part of it the update and
     * paint did not use.
     */
    private static int delay;
    /**
     * Auto-repeat phase for held keys. It throttles how often a held direction acts.
     */
    private static int repeatToggle;
    /**
     * Redraw request flag. handleFire also reuses it as a marker for "a unit was selected".
     */
    private static boolean needsRedraw;
    /**
     * Last soft or confirm key code (-6, -7, 53 or -10). keyPressed stores it, and the state
     * handlers clear it after acting on it.
     */
    private static int softKey;
    /**
     * Countdown in ticks for timed screens and messages. A value of -1 never reaches 0, so the
     * screen waits for a key.
     */
    private static int timer;
    /**
     * Number of units killed by the current action. Battle state 33 uses it to decide the
     * experience gain.
     */
    private static int killCount;
    private static Random random;
    private static long frameStart;
    /**
     * Scratch loop counters shared by many static methods. A callee such as drawFrame or markRange
     * may overwrite them, so a caller must not rely on them keeping a value across such calls.
     */
    private static int loopIndex;
    private static int loopRow;
    private static int loopStep;
    private static int innerIndex;
    /**
     * Scratch values reused by almost every method; they carry no meaning between calls.
     */
    private static int work;
    private static int aux;
    /**
     * Scratch pixel coordinates shared by the drawing code and a few state handlers. The AI also
     * uses cellX and cellY to hold its chosen standing cell within one tick.
     */
    private static int drawX;
    private static int drawY;
    private static int endCol;
    private static int endRow;
    private static int cellX;
    private static int cellY;
    /**
     * Rectangle that clipTo intersects every request with. Outside transitions it covers the whole
     * play area.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    /**
     * Transition state. fadeStart is the starting count (positive fades to black, negative reveals
     * the screen), and fadeCounter moves it toward 0 one step per tick. fadeSteps is the step at
     * which a cell is full size, and fadeCellSize is the cell size in pixels.
     */
    private static int fadeCounter;
    private static int fadeCellSize;
    private static int fadeStart;
    private static int fadeSteps;
    /**
     * Whether a finished timed or message screen starts a fade when it returns.
     */
    private static boolean fadeOnReturn;
    /**
     * Whether a finished fade-out is followed by a fade-in of the next screen.
     */
    private static boolean fadeReverse;
    /**
     * Images loaded by load(). The stage and story images (title, city, map tiles, units) are
     * dropped by releaseImages between phases.
     */
    private static Image titleImage;
    private static Image backdropImage;
    private static Image heroImage;
    private static Image selectorImage;
    private static Image arrowImage;
    private static Image infoImage;
    private static Image yesNoImage;
    private static Image numberImage;
    private static Image fightImage;
    private static Image effectImage;
    private static Image smallNumberImage;
    private static Image manImage;
    private static Image mapTileImage;
    private static Image mapTileImage2;
    private static Image shadowImage;
    private static Image borderImage;
    private static Image cityImage;
    /**
     * Unit acting now. During the enemy phase it walks through units in index order.
     */
    private static int selectedUnit;
    /**
     * Cell the selected unit started its move from. It is used to undo the move and as the saved
     * position of a unit that is in the middle of an action.
     */
    private static int moveCol;
    private static int moveRow;
    /**
     * Types of the units that fell in the last action, up to 10. Their death lines play one after
     * another.
     */
    private static byte[] defeatedIds;
    private static byte defeatedCount;
    private static byte defeatedIndex;
    /**
     * Unit index for each cell [row][column], or -1 when empty. Only units with hp above 0 are
     * entered.
     */
    private static byte[][] unitGrid;
    /**
     * Per-cell scratch values [row][column]. They hold movement points left (positive = reachable,
     * negative = occupied, -100 = blocked), 1 for cells in attack or skill range, and the ±50
     * marks the AI adds.
     */
    private static byte[][] moveGrid;
    public static final byte[][] unitTemplates = new byte[][]{{72, 68, 80, 0, 4}, {75, 82, 110, 25, 4}, {90, 77, 100, 20, 6}, {95, 75, 105, 15, 5}, {96, 74, 105, 20, 6}, {90, 78, 100, 20, 4}, {99, 80, 115, 15, 5}, {70, 72, 100, 25, 4}, {92, 81, 110, 20, 6}, {85, 73, 95, 15, 5}, {80, 83, 120, 20, 4}, {90, 73, 105, 15, 5}, {99, 81, 125, 10, 6}, {92, 78, 110, 10, 5}, {87, 80, 112, 15, 5}, {81, 78, 95, 20, 4}, {88, 84, 115, 10, 6}, {90, 76, 110, 15, 5}, {82, 75, 100, 25, 4}};

    /**
     * Loads an image from the /res folder with the given name appended, and returns null when
     * creation fails.
     */
    private static Image load(String name) {
        try {
            return Image.createImage(new StringBuffer().append("/res").append(name).toString());
        } catch (Exception e) {
            System.out.println("img error");
            return null;
        }
    }

    /**
     * Sets up screen geometry, the fade state and the first title image, then shows the canvas.
     * paused starts true and MIDMain.threadStopped is set, so the first showNotify starts the game thread.
     */
    public BattleCanvas(MIDMain owner) {
        state = 0;
        lastState = -1;
        battleState = 0;
        tickCount = 0;
        resetFade();
        paused = true;
        MIDMain.threadStopped = true;
        midlet = owner;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // Centres the play area; on a screen 128 pixels wide, originX is 0.
        originX = screenWidth - 128 >> 1;
        originY = screenHeight - 128 >> 1;
        clipX = originX;
        clipY = originY;
        clipW = 128;
        clipH = 128;
        // Seeds the generator with the current time so damage rolls and enemy frames differ
        // between runs.
        random = new Random(new Date().getTime());
        font = smallFont;
        fontHeight = font.getHeight();
        panelWidth = 96;
        panelHeight = 50;
        painted = false;
        titleImage = load("/first.png");
        MIDMain.display.setCurrent(this);
    }

    /**
     * Starts an 8-step transition on a 35-pixel grid, with cells reaching full size at step 5.
     * With reverse true, run() follows the fade-out with a fade-in.
     */
    private static void startFade(boolean reverse) {
        fadeStart = 8;
        fadeSteps = 5;
        fadeCellSize = 35;
        fadeCounter = fadeStart;
        fadeOnReturn = false;
        fadeReverse = reverse;
    }

    /**
     * Ends any transition and resets the fade clip to the whole play area.
     */
    private static void resetFade() {
        fadeStart = 0;
        fadeCounter = 0;
        setClipRect(originX, originY, 128, 128);
        fadeReverse = false;
    }

    /**
     * Stores the rectangle that clipTo intersects with. During a transition it is the part of a
     * grid cell currently being revealed or blacked out.
     */
    private static void setClipRect(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    /**
     * Sets the graphics clip to the intersection of the given rectangle with the stored clip
     * rectangle. For example, x 120, width 20 against a stored band from 0 to 128 becomes x 120,
     * width 8. Drawing routed through it therefore stays inside the transition mask.
     */
    private static void clipTo(Graphics graphics, int x, int y, int w, int h) {
        if (x + w >= clipX && clipX + clipW >= x && y + h >= clipY && clipY + clipH >= y) {
            if (x < clipX) {
                if ((w = w + x - clipX) > clipW) {
                    w = clipW;
                }

                x = clipX;
            } else if (clipW + clipX < w + x) {
                w = clipW + clipX - x;
            }

            if (y < clipY) {
                if ((h -= clipY - y) > clipH) {
                    h = clipH;
                }

                y = clipY;
            } else if (clipH + clipY < h + y) {
                h = clipH + clipY - y;
            }

            graphics.setClip(x, y, w, h);
            return;
        }
        // No overlap: an empty clip hides whatever is drawn next.
        graphics.setClip(0, 0, 0, 0);
    }

    /**
     * Scrolls the map so the unit's cell sits at x 64, y 42 of the view, clamped to the map edges,
     * and moves the cursor onto it. Example: unit.col 10 on a 12-column map gives 64 - 160 = -96,
     * which is clamped to 128 - 192 = -64.
     */
    private static void centerOn(int index) {
        UnitStats unit = (UnitStats) units.elementAt(index);
        mapOffsetX = 56 - unit.col * 16 + centerOffsetX;
        mapOffsetY = 41 - unit.row * 10 + centerOffsetY;
        if (mapOffsetX > 0) {
            mapOffsetX = 0;
        } else if (mapOffsetX < 128 - mapCols * 16) {
            mapOffsetX = 128 - mapCols * 16;
        }

        if (mapOffsetY > 0) {
            mapOffsetY = 0;
        } else if (mapOffsetY < 92 - mapRows * 10) {
            mapOffsetY = 92 - mapRows * 10;
        }
        cursorCol = unit.col;
        cursorRow = unit.row;
        needsRedraw = true;
    }

    /**
     * Centres on the first living player unit in Vector order. If there is none, the view does not
     * change.
     */
    private static void focusFirstUnit() {
        for (loopIndex = 0; loopIndex < units.size(); loopIndex++) {
            if (((UnitStats) units.elementAt(loopIndex)).side == 0 && ((UnitStats) units.elementAt(loopIndex)).hp > 0) {
                centerOn(loopIndex);
                return;
            }
        }
    }

    /**
     * Handles the confirm key during the player phase. It moves battleState through 0 (pick a
     * unit), 1 (pick a destination), 2 (pick an action) and 3 (pick a target).
     */
    private static void handleFire() {
        switch (battleState) {
            case 0: {
                // Remembers the starting cell so that cancelMove can put the unit back.
                moveCol = cursorCol;
                moveRow = cursorRow;
                byte unitIndex;
                if ((unitIndex = unitGrid[moveRow][moveCol]) != -1) {
                    needsRedraw = false;
                    // Only a player unit that has not acted can be picked. Any other unit leaves
                    // needsRedraw false and falls through to cancelMove, which opens the info
                    // screen.
                    if (((UnitStats) units.elementAt(unitIndex)).side == 0 && ((UnitStats) units.elementAt(unitIndex)).moveState == 0) {
                        selectedUnit = unitIndex;
                        for (loopRow = 0; loopRow < mapRows; loopRow++) {
                            for (loopIndex = 0; loopIndex < mapCols; loopIndex++) {
                                moveGrid[loopRow][loopIndex] = 0;
                            }
                        }
                        // Seeding the origin with movePoints keeps it positive, so staying in
                        // place is a valid destination, and markReachable cannot overwrite it.
                        moveGrid[moveRow][moveCol] = ((UnitStats) units.elementAt(unitIndex)).movePoints;
                        markReachable(moveCol, moveRow, ((UnitStats) units.elementAt(unitIndex)).movePoints, 0);
                        battleState = 1;
                        needsRedraw = true;
                    }

                    // needsRedraw is still false only when the cell held a unit that could not be
                    // selected.
                    if (!needsRedraw) {
                        cancelMove();
                        return;
                    }
                }
                break;
            }
            case 1:
                // Positive cells are empty and reachable. Occupied cells hold negative values and
                // are refused.
                if (moveGrid[cursorRow][cursorCol] > 0) {
                    // Moves the unit now; cancelMove in state 2 reverses this using moveCol and
                    // moveRow.
                    unitGrid[moveRow][moveCol] = -1;
                    unitGrid[cursorRow][cursorCol] = (byte) selectedUnit;
                    ((UnitStats) units.elementAt(selectedUnit)).row = (byte) cursorRow;
                    ((UnitStats) units.elementAt(selectedUnit)).col = (byte) cursorCol;
                    int canAttack = 0;
                    int canCast = 0;
                    // Attack is offered if any non-player unit sits within the first 'attackReach'
                    // entries of neighbourOffsets. For example, attackReach 4 checks only the four
                    // orthogonal neighbours and attackReach 8 adds the diagonals.
                    for (int step = 1; step <= ((UnitStats) units.elementAt(selectedUnit)).attackReach; step++) {
                        int y = cursorRow + neighbourOffsets[step][1];
                        int x = cursorCol + neighbourOffsets[step][0];
                        if (y >= 0 && y < mapRows && x >= 0 && x < mapCols) {
                            work = unitGrid[y][x];
                            if (work >= 0 && ((UnitStats) units.elementAt(work)).side != 0) {
                                canAttack = 1;
                                break;
                            }
                        }
                    }
                    // Skills need at least 1 mp. Codes 22–25 are always offered; other skills only
                    // when a side 1 unit is within getSkillReach offsets, or, for codes 7 and up,
                    // within getSkillArea offsets of such a cell.
                    if (((UnitStats) units.elementAt(selectedUnit)).mp > 0) {
                        currentSkill = ((UnitStats) units.elementAt(selectedUnit)).skill;
                        if (currentSkill >= 22 && currentSkill <= 25) {
                            canCast = 1;
                        } else {
                            int area = MIDMain.getSkillArea(currentSkill);
                            int reach = MIDMain.getSkillReach(currentSkill);
                            for (int step = 1; step <= reach; step++) {
                                int y = cursorRow + neighbourOffsets[step][1];
                                int x = cursorCol + neighbourOffsets[step][0];
                                if (y >= 0 && y < mapRows && x >= 0 && x < mapCols) {
                                    work = unitGrid[y][x];
                                    if (work >= 0 && ((UnitStats) units.elementAt(work)).side == 1) {
                                        canCast = 1;
                                        break;
                                    }
                                    if (currentSkill >= 7) {
                                        for (loopStep = 1; loopStep <= area; loopStep++) {
                                            int targetY = y + neighbourOffsets[loopStep][1];
                                            int targetX = x + neighbourOffsets[loopStep][0];
                                            if (targetY >= 0 && targetY < mapRows && targetX >= 0 && targetX < mapCols) {
                                                work = unitGrid[targetY][targetX];
                                                if (work >= 0 && ((UnitStats) units.elementAt(work)).side == 1) {
                                                    canCast = 1;
                                                    break;
                                                }
                                            }
                                        }
                                        if (canCast == 1) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    battleState = 2;
                    // Builds the popup: an attack entry and a skill entry when they are available,
                    // then the end-turn entry, which is always last. optionCount is therefore 1 to
                    // 3.
                    menuOptions = new byte[canCast + canAttack + 1];
                    optionCount = 0;
                    if (canAttack > 0) {
                        menuOptions[optionCount++] = 0;
                    }
                    if (canCast > 0) {
                        menuOptions[optionCount++] = (byte) (((UnitStats) units.elementAt(unitGrid[cursorRow][cursorCol])).skill + 1);
                    }
                    menuOptions[optionCount++] = 1;
                    popupWidth = 0;
                    for (loopIndex = 0; loopIndex < optionCount; loopIndex++) {
                        work = menuOptions[loopIndex];
                        work = smallFont.stringWidth(MIDMain.getActionName(work));
                        if (work > popupWidth) {
                            popupWidth = work;
                        }
                    }
                    // Popup width is the widest label plus 46 pixels of border and arrow space.
                    // Height example: 3 options with a 12-pixel font give 3*13+26 = 65.
                    popupWidth += 46;
                    popupHeight = optionCount * (fontHeight + 1) + 26;
                    optionIndex = 0;
                    // Places the popup just right of and below the unit's cell, then pulls it back
                    // inside the 128×92 map view if it would stick out.
                    popupX = cursorCol * 16 + 16 - 1 + mapOffsetX;
                    popupY = cursorRow * 10 + 10 - 1 + mapOffsetY;
                    if (popupX + popupWidth > 128) {
                        popupX = 128 - popupWidth - 1;
                    }
                    if (popupY + popupHeight > 92) {
                        popupY = 92 - popupHeight - 1;
                    }
                    needsRedraw = true;
                    return;
                }
                break;
            case 2:
                // Attack marks only the weapon range around the unit as targetable, then waits for
                // a target in state 3.
                if (menuOptions[optionIndex] == 0) {
                    currentSkill = 0;
                    for (loopRow = 0; loopRow < mapRows; loopRow++) {
                        for (loopIndex = 0; loopIndex < mapCols; loopIndex++) {
                            moveGrid[loopRow][loopIndex] = 0;
                        }
                    }
                    moveGrid[cursorRow][cursorCol] = 1;
                    markRange(cursorCol, cursorRow, ((UnitStats) units.elementAt(selectedUnit)).attackReach);
                    battleState = 3;
                    needsRedraw = true;
                    return;
                }
                // Ends the unit's turn without acting.
                if (menuOptions[optionIndex] == 1) {
                    ((UnitStats) units.elementAt(selectedUnit)).moveState = 1;
                    endUnitTurn();
                    return;
                }
                currentSkill = ((UnitStats) units.elementAt(selectedUnit)).skill;
                for (loopRow = 0; loopRow < mapRows; loopRow++) {
                    for (loopIndex = 0; loopIndex < mapCols; loopIndex++) {
                        moveGrid[loopRow][loopIndex] = 0;
                    }
                }
                // Skills 4–6 act at once around the caster and spend 1 mp. Other skills mark
                // getSkillReach offsets as targets and wait for state 3.
                switch (currentSkill) {
                    case 4:
                    case 5:
                    case 6:
                        unitAnimFrame = 0;
                        battleState = 30;
                        if (((UnitStats) units.elementAt(selectedUnit)).mp > 0) {
                            ((UnitStats) units.elementAt(selectedUnit)).mp--;
                            return;
                        }
                        return;
                    default:
                        moveGrid[cursorRow][cursorCol] = 1;
                        markRange(cursorCol, cursorRow, MIDMain.getSkillReach(currentSkill));
                        battleState = 3;
                        needsRedraw = true;
                        return;
                }
            case 3:
                // A target is accepted only inside the marked range, and only if the skill's area
                // (offsets 0 to getSkillArea around the cursor, or the cursor's cell alone for the
                // joint attacks 1–3, whose target is that cell's unit) holds a suitable unit. That
                // means an opposing unit for codes below 22, or a player unit for codes 22 and up;
                // otherwise the key is ignored.
                if (moveGrid[cursorRow][cursorCol] > 0) {
                    targetUnit = unitGrid[cursorRow][cursorCol];
                    aux = 0;
                    for (loopStep = 0; loopStep <= (currentSkill >= 1 && currentSkill <= 3 ? 0 : MIDMain.getSkillArea(currentSkill)); loopStep++) {
                        int y = cursorRow + neighbourOffsets[loopStep][1];
                        int x = cursorCol + neighbourOffsets[loopStep][0];
                        if (y >= 0 && y < mapRows && x >= 0 && x < mapCols) {
                            work = unitGrid[y][x];
                            if (work >= 0) {
                                if (currentSkill < 22 && ((UnitStats) units.elementAt(work)).side != 0) {
                                    aux = 1;
                                    break;
                                }
                                if (currentSkill >= 22 && ((UnitStats) units.elementAt(work)).side == 0) {
                                    aux = 1;
                                    break;
                                }
                            }
                        }
                    }
                    // Starts the effect animation. A skill spends 1 mp when the unit has any; a
                    // plain attack is free.
                    if (aux == 1) {
                        unitAnimFrame = 0;
                        battleState = 30;
                        needsRedraw = true;
                        if (currentSkill != 0 && ((UnitStats) units.elementAt(selectedUnit)).mp > 0) {
                            ((UnitStats) units.elementAt(selectedUnit)).mp--;
                            return;
                        }
                    }
                }
                break;
            case 4:
                // Finishes the unit's turn.
                endUnitTurn();
                break;
            default:
                break;
        }
    }

    /**
     * Handles the back key during the player phase by stepping back one selection stage, undoing
     * the move when needed.
     */
    private static void cancelMove() {
        switch (battleState) {
            case 0:
                // Nothing is selected, so the full unit and terrain info screen (state 12) opens.
                state = 12;
                return;
            case 1:
                battleState = 0;
                needsRedraw = true;
                break;
            case 2:
                for (loopRow = 0; loopRow < mapRows; loopRow++) {
                    for (loopIndex = 0; loopIndex < mapCols; loopIndex++) {
                        moveGrid[loopRow][loopIndex] = 0;
                    }
                }
                // Undoes the move: clears the new cell, restores the unit to moveCol/moveRow and
                // recomputes its reachable cells so state 1 looks as it did before.
                unitGrid[((UnitStats) units.elementAt(selectedUnit)).row][((UnitStats) units.elementAt(selectedUnit)).col] = -1;
                ((UnitStats) units.elementAt(selectedUnit)).row = (byte) moveRow;
                ((UnitStats) units.elementAt(selectedUnit)).col = (byte) moveCol;
                cursorCol = moveCol;
                cursorRow = moveRow;
                unitGrid[moveRow][moveCol] = (byte) selectedUnit;
                drawX = cursorCol * 16 + mapOffsetX;
                drawY = cursorRow * 10 + mapOffsetY;
                // Recentres only when the origin cell lies outside the view.
                if (drawX < 0 || drawX + 16 > 128 || drawY < 0 || drawY + 10 > 128) {
                    centerOn(selectedUnit);
                }
                moveGrid[moveRow][moveCol] = ((UnitStats) units.elementAt(selectedUnit)).movePoints;
                markReachable(moveCol, moveRow, ((UnitStats) units.elementAt(selectedUnit)).movePoints, 0);
                battleState = 1;
                needsRedraw = true;
                return;
            case 3:
                // Leaves target selection: puts the cursor back on the unit and reopens the action
                // popup.
                cursorRow = ((UnitStats) units.elementAt(selectedUnit)).row;
                cursorCol = ((UnitStats) units.elementAt(selectedUnit)).col;
                drawX = cursorCol * 16 + mapOffsetX;
                drawY = cursorRow * 10 + mapOffsetY;
                if (drawX < 0 || drawX + 16 > 128 || drawY < 0 || drawY + 10 > 128) {
                    centerOn(selectedUnit);
                }
                battleState = 2;
                needsRedraw = true;
                return;
            default:
                break;
        }
    }

    /**
     * Stops the game thread through paused and sets MIDMain.quitting.
     */
    private static void quitGame() {
        paused = true;
        MIDMain.quitting = true;
    }

    /**
     * Draws the battlefield in layers: terrain and objects, the cursor and area highlights, the
     * bottom status panel, then the overlay for the current battleState (popup, effects, hp
     * changes, message or event text).
     */
    private static void drawBattle(Graphics graphics) {
        // Nothing is drawn while battle state 25 writes the automatic save.
        if (battleState == 25) {
            return;
        }
        graphics.setFont(smallFont);
        drawTerrain(graphics);
        // Repaints the objects of the topmost visible row, and the overhang of the row beneath it,
        // after the terrain pass.
        drawX = -mapOffsetX / 16;
        endCol = (128 - mapOffsetX + 16 - 1) / 16;
        drawY = -mapOffsetY / 10;
        for (loopIndex = drawX; loopIndex < endCol; loopIndex++) {
            cellX = originX + mapOffsetX + loopIndex * 16;
            cellY = originY + mapOffsetY + drawY * 10;
            drawUnitAt(graphics, loopIndex, drawY, cellX, cellY, 0);
            drawUnitAt(graphics, loopIndex, drawY + 1, cellX, cellY, 1);
        }
        // The selector is hidden while the popup is open and during action resolution (30 and up).
        if (battleState != 2 && battleState < 30) {
            // While an area skill (code 7 or more) is being aimed, every cell of its area around
            // the cursor gets the selector too.
            if (battleState == 3 && currentSkill >= 7) {
                for (loopIndex = 1; loopIndex <= MIDMain.getSkillArea(currentSkill); loopIndex++) {
                    cellY = cursorRow + neighbourOffsets[loopIndex][1];
                    cellX = cursorCol + neighbourOffsets[loopIndex][0];
                    if (cellY >= 0 && cellY < mapRows && cellX >= 0 && cellX < mapCols) {
                        drawX = originX + mapOffsetX + cellX * 16 - 1;
                        drawY = originY + mapOffsetY + cellY * 10 - 1;
                        // Empty cells with flat terrain use the short 18×12 selector frames 0 and
                        // 1. Occupied cells and object cells use the 18×18 frames 2 and 3, placed
                        // 6 pixels higher. (tickCount >> 1 & 1) switches frames every second tick.
                        if (terrain[cellY][cellX] <= 9 && unitGrid[cellY][cellX] == -1) {
                            clipTo(graphics, drawX, drawY, 18, 12);
                            graphics.drawImage(selectorImage, drawX - (tickCount >> 1 & 1) * 18, drawY, 20);
                        } else {
                            clipTo(graphics, drawX, drawY + 10 - 16, 18, 18);
                            graphics.drawImage(selectorImage, drawX - ((tickCount >> 1 & 1) + 2) * 18, drawY + 10 - 16, 20);
                        }
                        clipTo(graphics, originX, originY, 128, 128);
                        // Redraws the top of the sprite from the row below so it stays in front of
                        // the selector.
                        drawUnitAt(graphics, cellX, cellY + 1, drawX + 1, drawY + 1, 1);
                    }
                }
            }
            drawX = originX + mapOffsetX + cursorCol * 16 - 1;
            drawY = originY + mapOffsetY + cursorRow * 10 - 1;
            if (terrain[cursorRow][cursorCol] <= 9 && unitGrid[cursorRow][cursorCol] == -1) {
                clipTo(graphics, drawX, drawY, 18, 12);
                graphics.drawImage(selectorImage, drawX - (tickCount >> 1 & 1) * 18, drawY, 20);
            } else {
                clipTo(graphics, drawX, drawY + 10 - 16, 18, 18);
                graphics.drawImage(selectorImage, drawX - ((tickCount >> 1 & 1) + 2) * 18, drawY + 10 - 16, 20);
            }
            clipTo(graphics, originX, originY, 128, 128);
            drawUnitAt(graphics, cursorCol, cursorRow + 1, drawX + 1, drawY + 1, 1);
        }
        graphics.setColor(0);
        clipTo(graphics, originX, originY, 128, 128);
        // Status panel: a 128×38 frame in style 2 over the bottom of the play area.
        drawFrame(graphics, originX, originY + 128 - 36 - 2, 128, 38, 2);
        // The panel shows the cell under the cursor, except while a battle message (21), a day
        // change (22 or 23) or event text (40 and up) is shown.
        if (battleState < 21 || battleState > 23 && battleState < 40) {
            drawY = originY + 128 - 36;
            drawX = originX;
            drawTile(graphics, cursorCol, cursorRow, drawX + 27, drawY + 20, 1);
            work = unitGrid[cursorRow][cursorCol];
            if (work != -1 && ((UnitStats) units.elementAt(work)).hp > 0) {
                clipTo(graphics, drawX + 6, drawY + 4, 20, 24);
                // Portrait column comes from portraitIndex; side 1 units use the lower strip.
                graphics.drawImage(heroImage, drawX + 6 - portraitIndex(((UnitStats) units.elementAt(work)).type) * 20,
                        drawY + 4 - (((UnitStats) units.elementAt(work)).side == 1 ? 24 : 0), 20);
                String name = MIDMain.getUnitName(((UnitStats) units.elementAt(work)).type);
                clipTo(graphics, 0, 0, screenWidth, screenHeight);
                drawX += 3;
                // Status word for a unit that has finished (moveState 1) or is confused (moveState 10).
                if (((UnitStats) units.elementAt(work)).moveState == 1) {
                    drawOutlinedText(graphics, "完毕", drawX + 100 - 2, drawY + 3, 0, 16724787, 20);
                } else if (((UnitStats) units.elementAt(work)).moveState == 10) {
                    drawOutlinedText(graphics, "混乱", drawX + 100, drawY + 3, 0, 16724787, 20);
                }
                graphics.setColor(0);
                // mp and hp icons come from infoImage columns 2 and 3. Each is followed by the
                // current value right-aligned and the maximum left-aligned around separator glyph
                // 10 of the digit strip.
                clipTo(graphics, drawX + 16 + 26, drawY + 6 + fontHeight, 11, 11);
                graphics.drawImage(infoImage, drawX + 16 + 26 - 22, drawY + 6 + fontHeight, 20);
                clipTo(graphics, drawX + 16 + 61, drawY + 6 + fontHeight, 11, 11);
                graphics.drawImage(infoImage, drawX + 16 + 61 - 33, drawY + 6 + fontHeight, 20);
                drawNumber(graphics, ((UnitStats) units.elementAt(work)).mp, drawX + 16 + 47, drawY + 8 + fontHeight, false);
                drawNumber(graphics, ((UnitStats) units.elementAt(work)).getMaxMp(), drawX + 16 + 51, drawY + 8 + fontHeight, true);
                drawNumber(graphics, ((UnitStats) units.elementAt(work)).hp, drawX + 16 + 87, drawY + 8 + fontHeight, false);
                drawNumber(graphics, ((UnitStats) units.elementAt(work)).getMaxHp(), drawX + 16 + 91, drawY + 8 + fontHeight, true);
                clipTo(graphics, drawX + 16 + 47, drawY + 8 + fontHeight, 5, 8);
                graphics.drawImage(numberImage, drawX + 16 + 47 - 50, drawY + 8 + fontHeight, 20);
                clipTo(graphics, drawX + 16 + 87, drawY + 8 + fontHeight, 5, 8);
                graphics.drawImage(numberImage, drawX + 16 + 87 - 50, drawY + 8 + fontHeight, 20);
                clipTo(graphics, 0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                drawOutlinedText(graphics, name, drawX + 27, drawY + 3, 0, 16777011, 20);
            } else {
                clipTo(graphics, 0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                // On an empty cell the terrain name is drawn instead, anchored at its bottom-left
                // (anchor 36).
                drawOutlinedText(graphics, MIDMain.getTerrainName(terrain[cursorRow][cursorCol]), drawX + 35, drawY + 15, 0, 16777011, 36);
            }
        }
        // Action popup, with an arrow beside the highlighted option; (tickCount >> 2 & 1) << 1
        // moves the arrow 0 or 2 pixels.
        if (battleState == 2) {
            drawFrame(graphics, originX + popupX, originY + popupY, popupWidth, popupHeight, 1);
            clipTo(graphics, 0, 0, screenWidth, screenHeight);
            cellX = originX + popupX + 12;
            cellY = originY + popupY + 12;
            for (loopIndex = 0; loopIndex < optionCount; loopIndex++) {
                work = menuOptions[loopIndex];
                drawOutlinedText(graphics, MIDMain.getActionName(work), cellX + 21, cellY + 1, 0, 16777011, 20);
                if (optionIndex == loopIndex) {
                    graphics.drawImage(arrowImage, cellX + ((tickCount >> 2 & 1) << 1), cellY + 2, 20);
                }
                cellY += fontHeight + 1;
            }
        } else if (battleState == 30) {
            // Effect sprites on every unit the action touches, animated by unitAnimFrame. The
            // sprite column depends on the skill.
            int area = MIDMain.getSkillArea(currentSkill);
            for (int step = 0; step <= area; step++) {
                int y = cursorRow + neighbourOffsets[step][1];
                int x = cursorCol + neighbourOffsets[step][0];
                if (y >= 0 && y < mapRows && x >= 0 && x < mapCols) {
                    work = unitGrid[y][x];
                    if (work >= 0) {
                        // Healing codes 22 and up show the effect on the caster's side, at sprite
                        // column 28.
                        if (currentSkill >= 22) {
                            if (((UnitStats) units.elementAt(work)).side == ((UnitStats) units.elementAt(selectedUnit)).side) {
                                cellX = originX + mapOffsetX + x * 16;
                                cellY = originY + mapOffsetY + y * 10;
                                clipTo(graphics, cellX + 5, cellY - 4, 14, 16);
                                graphics.drawImage(fightImage, cellX + 5 - 28 - (unitAnimFrame & 1) * 14, cellY - 4, 20);
                            }
                        } else if (currentSkill >= 1 && currentSkill <= 3) {
                            // Codes 1–3 show effects on the non-confused units that are not on the
                            // target's side, each moved half a cell toward the target.
                            if (((UnitStats) units.elementAt(work)).side != ((UnitStats) units.elementAt(targetUnit)).side && ((UnitStats) units.elementAt(work)).moveState != 10) {
                                cellX = originX + mapOffsetX + x * 16;
                                if (x > cursorCol) {
                                    cellX -= 8;
                                } else if (x < cursorCol) {
                                    cellX += 8;
                                }
                                cellY = originY + mapOffsetY + y * 10;
                                if (y > cursorRow) {
                                    cellY -= 5;
                                } else if (y < cursorRow) {
                                    cellY += 5;
                                }
                                clipTo(graphics, cellX + 5, cellY - 4, 14, 16);
                                graphics.drawImage(fightImage, cellX + 5 - (unitAnimFrame & 1) * 14, cellY - 4, 20);
                            }
                        } else if (((UnitStats) units.elementAt(work)).side != ((UnitStats) units.elementAt(selectedUnit)).side) {
                            // Other actions show effects on units opposing the caster, at column
                            // 56, 84 or 112 for codes 13–15, 16–18 and 19–21, and at 0 otherwise.
                            cellX = originX + mapOffsetX + x * 16;
                            cellY = originY + mapOffsetY + y * 10;
                            clipTo(graphics, cellX + 5, cellY - 4, 14, 16);
                            if (currentSkill >= 13 && currentSkill <= 15) {
                                work = 56;
                            } else if (currentSkill >= 16 && currentSkill <= 18) {
                                work = 84;
                            } else if (currentSkill >= 19 && currentSkill <= 21) {
                                work = 112;
                            } else {
                                work = 0;
                            }
                            graphics.drawImage(fightImage, cellX + 5 - work - (unitAnimFrame & 1) * 14, cellY - 4, 20);
                        }
                    }
                }
            }
            clipTo(graphics, 0, 0, screenWidth, screenHeight);
        } else if (battleState == 33) {
            // Floating hp changes. Losses are drawn on a box that sinks with unitAnimFrame; gains
            // start 4 pixels lower on a box that rises.
            for (loopIndex = 0; loopIndex < units.size(); loopIndex++) {
                if (((UnitStats) units.elementAt(loopIndex)).hp > 0 && ((UnitStats) units.elementAt(loopIndex)).hpChange != 0) {
                    cellX = originX + mapOffsetX + ((UnitStats) units.elementAt(loopIndex)).col * 16;
                    cellY = originY + mapOffsetY + ((UnitStats) units.elementAt(loopIndex)).row * 10 + 10 - 16;
                    if (((UnitStats) units.elementAt(loopIndex)).hpChange < 0) {
                        graphics.setColor(32768);
                    } else {
                        cellY += 4;
                        graphics.setColor(8388656);
                    }
                    graphics.fillRect(cellX + 3, cellY + 2 + (((UnitStats) units.elementAt(loopIndex)).hpChange < 0 ? unitAnimFrame : -unitAnimFrame), 17, 8);
                    drawSmallNumber(graphics, ((UnitStats) units.elementAt(loopIndex)).hpChange, cellX + 20, cellY + 3 + (((UnitStats) units.elementAt(loopIndex)).hpChange < 0 ? unitAnimFrame : -unitAnimFrame));
                }
            }
            graphics.setColor(0);
        } else if (battleState == 21) {
            drawBattleMessage(graphics);
        } else if (battleState == 40 || battleState == 42 || battleState == 47) {
            // Event text (40 and 47) or death lines (42, or 47 returning to 43): the speaker's
            // portrait plus up to two lines starting at scrollOffset.
            int x = originX + 6;
            work = textLines.size() - scrollOffset;
            if (work > 2) {
                work = 2;
            }
            int y = originY + 128 - 36 + 6;
            graphics.setColor(16777215);
            clipTo(graphics, x, y, 20, 24);
            // Death lines take the portrait from defeatedIds and events from eventSpeakers. Ids
            // above 50 use the lower portrait strip.
            if (battleState != 42 && (battleReturnState != 43 || battleState != 47)) {
                graphics.drawImage(heroImage, x - portraitIndex(eventSpeakers[eventIndex]) * 20, y - (eventSpeakers[eventIndex] > 50 ? 24 : 0), 20);
            } else {
                graphics.drawImage(heroImage, x - portraitIndex(defeatedIds[defeatedIndex]) * 20, y - (defeatedIds[defeatedIndex] > 50 ? 24 : 0), 20);
            }
            clipTo(graphics, originX, originY, 128, 128);
            // Centres the text in the two-line space; when only one line is left, textY moves down
            // by half a line.
            int textY = originY + 128 - 36 + 6 + ((2 - work) * (fontHeight + 1) >> 1);
            x += 26;
            for (loopIndex = 0; loopIndex < work; loopIndex++) {
                graphics.drawString(textLines.elementAt(scrollOffset + loopIndex).toString(), x, textY, 20);
                textY += fontHeight + 1;
            }
            graphics.setColor(0);
        }
        // Back-key icon in the corner while the player is in the middle of a selection.
        if (battleState == 1 || battleState == 2 || battleState == 3) {
            clipTo(graphics, originX + 128 - 11, originY + 128 - 11, 11, 11);
            graphics.drawImage(yesNoImage, originX + 128 - 11 - 13, originY + 128 - 11, 20);
            clipTo(graphics, 0, 0, screenWidth, screenHeight);
        }
        graphics.setFont(font);
    }

    /**
     * Draws the visible terrain row by row from top to bottom, so each row's tall objects overlap
     * the row above. It then draws the objects of the row just below the view so their tops show
     * at the bottom edge.
     */
    private static void drawTerrain(Graphics graphics) {
        drawX = -mapOffsetX / 16;
        drawY = -mapOffsetY / 10;
        endCol = (128 - mapOffsetX + 16 - 1) / 16;
        // Visible-range example: mapOffsetY -25 gives first row 2 and endRow (92 + 25 + 9) / 10 =
        // 12. Java's remainder then starts cellY at originY - 5, so the first row is partly hidden.
        endRow = (92 - mapOffsetY + 10 - 1) / 10;
        aux = originX + mapOffsetX % 16;
        cellY = originY + mapOffsetY % 10;
        for (loopRow = drawY; loopRow < endRow; loopRow++) {
            cellX = aux;
            for (loopIndex = drawX; loopIndex < endCol; loopIndex++) {
                drawTile(graphics, loopIndex, loopRow, cellX, cellY, 0);
                cellX += 16;
            }
            cellY += 10;
        }
        cellX = aux;
        for (loopIndex = drawX; loopIndex < endCol; loopIndex++) {
            drawUnitAt(graphics, loopIndex, endRow, cellX, cellY, 0);
            cellX += 16;
        }
        needsRedraw = false;
    }

    /**
     * Draws one terrain cell at (x, y), clipped to 16×10. When layer is 0 it adds the
     * reachable-cell shade, and then any object or unit standing on the cell.
     */
    private static void drawTile(Graphics graphics, int col, int row, int x, int y, int layer) {
        graphics.setClip(x, y, 16, 10);
        work = terrain[row][col];
        // Codes 10–18 and 34 and up get plain ground 1 underneath; drawUnitAt draws the object
        // itself.
        if (work >= 10 && work <= 18 || work >= 34) {
            work = 1;
        }
        if (work < 3) {
            int edges = 0;
            // Ground codes 0–2 that touch codes 3–5 or 8 get a transition tile. Each such
            // neighbour in directions 1–4 sets one bit; for example, only an upper neighbour gives
            // mask 2 and edgeTiles[1] = 1.
            for (int dir = 1; dir <= 4; dir++) {
                int nx = col + neighbourOffsets[dir][0];
                int ny = row + neighbourOffsets[dir][1];
                if (nx >= 0 && nx < terrain[0].length && ny >= 0 && ny < terrain.length
                        && (terrain[ny][nx] >= 3 && terrain[ny][nx] <= 5 || terrain[ny][nx] == 8)) {
                    edges |= 1 << dir - 1;
                }
            }
            if (edges == 0) {
                graphics.drawImage(mapTileImage, x - work * 16, y, 20);
            } else {
                // Transition indexes below 13 come from the second tile row. Indexes 13 and 14
                // come from the first row at columns 11 and 12.
                work = edgeTiles[edges - 1];
                if (work < 13) {
                    graphics.drawImage(mapTileImage, x - work * 16, y - 10, 20);
                } else {
                    graphics.drawImage(mapTileImage, x - (work - 2) * 16, y, 20);
                }
            }
        } else if (work == 8) {
            // Code 8 animates through columns 8, 9 and 10, changing every fourth tick.
            graphics.drawImage(mapTileImage, x - (work + (tickCount >> 2) % 3) * 16, y, 20);
        } else if (work < 10) {
            // Codes 3 and 9 are drawn from columns 5 and 3; codes 4–7 use their own column.
            if (work == 3) {
                work = 5;
            } else if (work == 9) {
                work = 3;
            }
            graphics.drawImage(mapTileImage, x - work * 16, y, 20);
        }
        // Shades reachable or targetable cells while moving or aiming; odd rows use the second
        // shade frame.
        if (layer == 0 && (battleState == 1 || battleState == 3) && moveGrid[row][col] > 0) {
            graphics.drawImage(shadowImage, x, y - (row & 1) * 10, 20);
        }
        drawUnitAt(graphics, col, row, x, y, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the object or unit in a cell. Layer 0 draws the 16-pixel sprite starting 6 pixels
     * above the cell. Layer 1 shifts it one cell lower and clips it to the strip that reaches up
     * into the cell above. Rows or columns past the map's end are skipped.
     */
    private static void drawUnitAt(Graphics graphics, int col, int row, int x, int y, int layer) {
        if (row < terrain.length && col < terrain[0].length) {
            work = terrain[row][col];
            if (work >= 10 && work <= 35) {
                graphics.setClip(x, y - 6 + (layer == 0 ? 0 : 10), 16, 16 - (layer == 0 ? 0 : 9));
                // Object sprites come from mapTileImage2. Codes 10–17 are in the top row, and
                // 18–33 run eight per row starting at row 1 (for example, 27 is column 1 of row
                // 2). Codes 34–35 are 3-frame animations in row 3, with phases offset by code.
                if (work == 18) {
                    graphics.drawImage(mapTileImage2, x, y - 6 + (layer == 0 ? 0 : 10) - 16, 20);
                } else if (work <= 17) {
                    graphics.drawImage(mapTileImage2, x - (work - 10) * 16, y - 6 + (layer == 0 ? 0 : 10), 20);
                } else if (work <= 33) {
                    graphics.drawImage(mapTileImage2, x - (work - 18 & 7) * 16,
                            y - 6 + (layer == 0 ? 0 : 10) - ((work - 18 >> 3) + 1) * 16, 20);
                } else {
                    graphics.drawImage(mapTileImage2, x - ((work - 34) * 3 + ((tickCount >> 1) + (work - 34)) % 3) * 16,
                            y - 6 + (layer == 0 ? 0 : 10) - 48, 20);
                }
            }
            // Units are drawn only on cells without an object. The player side uses the top sprite
            // row and other sides the row below it.
            if (work < 10 || work > 35) {
                work = unitGrid[row][col];
                if (work != -1 && ((UnitStats) units.elementAt(work)).hp > 0) {
                    graphics.setClip(x + 2, y - 6 + (layer == 0 ? 0 : 10), 14, 16 - (layer == 0 ? 0 : 10));
                    if (((UnitStats) units.elementAt(work)).side == 0) {
                        graphics.drawImage(manImage, x + 2 - ((UnitStats) units.elementAt(work)).getFrameId(frameFlip) * 14, y - 6 + (layer == 0 ? 0 : 10), 20);
                    } else {
                        graphics.drawImage(manImage, x + 2 - ((UnitStats) units.elementAt(work)).getFrameId(frameFlip) * 14,
                                y - 6 + (layer == 0 ? 0 : 10) - 16, 20);
                    }
                    // Small marker over a unit that has finished (moveState 1, frame 0) or is confused
                    // (moveState 10, frame 1).
                    if (((UnitStats) units.elementAt(work)).moveState == 1) {
                        graphics.setClip(x + 3, y - 6 + (layer == 0 ? 0 : 10) + 2, 8, 9);
                        graphics.drawImage(effectImage, x + 3, y - 6 + (layer == 0 ? 0 : 10) + 2, 20);
                        return;
                    }
                    if (((UnitStats) units.elementAt(work)).moveState == 10) {
                        graphics.setClip(x + 3, y - 6 + (layer == 0 ? 0 : 10) + 2, 8, 9);
                        graphics.drawImage(effectImage, x + 3 - 8, y - 6 + (layer == 0 ? 0 : 10) + 2, 20);
                    }
                }
            }
        }
    }

    /**
     * Draws a titled text page. Outside states 30/31 it draws plain wrapped lines on the backdrop.
     * In the save (30) and load (31) lists each slot label takes two lines, with an arrow at
     * menuIndex.
     */
    private static void drawTextPanel(Graphics graphics, String title, int count) {
        if (state != 30 && state != 31) {
            graphics.drawImage(backdropImage, originX + 64, originY + 64, 3);
            cellX = originX + 25;
            cellY = originY + fontHeight + 14;
            work = visibleRows;
        } else {
            drawFrame(graphics, originX, originY, 128, 128, 1);
            cellX = originX + 1;
            cellY = originY + fontHeight + 18;
            work = visibleRows >> 1;
        }
        drawOutlinedText(graphics, title, originX + 64, originY + 10, 0, 16777011, 17);
        graphics.setFont(smallFont);
        // Shows at most the rows that fit, and fewer near the end of the text.
        if (count - scrollOffset < work) {
            work = count - scrollOffset;
        }
        for (int line = 0; line < work; line++) {
            if (state != 30 && state != 31) {
                clipTo(graphics, cellX - 1, cellY - 1, 116, 116);
                drawOutlinedText(graphics, textLines.elementAt(scrollOffset + line).toString(), cellX, cellY, 0, 16777011, 20);
            } else {
                if (scrollOffset + line == menuIndex) {
                    graphics.drawImage(arrowImage, cellX + ((tickCount >> 2 & 1) << 1), cellY + 2, 20);
                }
                String slot;
                // Slot labels put '*' between the stage name and the day, and the day goes on the
                // next line. The save list adds 1 to skip slot 0, the automatic slot.
                aux = (slot = saveSlotNames[scrollOffset + line + (state == 30 ? 1 : 0)]).indexOf('*');
                if (aux > 0) {
                    drawOutlinedText(graphics, slot.substring(0, aux), cellX + 12, cellY + 1, 0, 16777011, 20);
                    drawOutlinedText(graphics, slot.substring(aux + 1), cellX + 50, cellY + 1 + fontHeight + 1, 0, 16777011, 20);
                } else {
                    drawOutlinedText(graphics, slot, cellX + 12, cellY + 1, 0, 16777011, 20);
                }
            }
            // List entries advance two lines plus 3 pixels; text pages advance one line plus 1.
            cellY += fontHeight + (state != 30 && state != 31 ? 1 : fontHeight + 3);
        }
        clipTo(graphics, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Centred battle message: a panelWidth × panelHeight frame in the 92-pixel map view, with the
     * wrapped lines centred inside it.
     */
    private static void drawBattleMessage(Graphics graphics) {
        drawFrame(graphics, originX + (128 - panelWidth >> 1), originY + (92 - panelHeight >> 1), panelWidth, panelHeight, 1);
        graphics.setFont(font);
        graphics.setColor(16777215);
        work = textLines.size();
        int y = originY + (92 - work * (fontHeight + 1) >> 1);
        for (loopIndex = 0; loopIndex < work; loopIndex++) {
            graphics.drawString(textLines.elementAt(loopIndex).toString(), originX + 64, y, 17);
            y += fontHeight + 1;
        }
        graphics.setColor(0);
    }

    /**
     * Draws a bordered box. Style 1 fills inside a 2-pixel inset, style 2 fills from 2 pixels
     * below the top, and 0 draws only the border. Edges are tiled from borderImage in 32-pixel
     * horizontal and 24-pixel vertical pieces; corners are 17×7.
     */
    private static void drawFrame(Graphics graphics, int x, int y, int w, int h, int style) {
        if (style > 0) {
            graphics.setColor(9068569);
            graphics.setClip(x, y, w, h);
            if (style == 1) {
                graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
            } else {
                graphics.fillRect(x, y + 2, w, h);
            }
            graphics.setColor(0);
        }
        // Piece count example: for w 128, (128 - 34) / 32 = 2, so three top pieces are drawn at
        // offsets 0, 32 and 64, each clipped to what is left of the 94-pixel span between the
        // corners.
        int hCount = (w - 34) / 32;
        loopIndex = 0;
        int hOffset = 0;
        while (loopIndex <= hCount) {
            drawX = x + 17 + hOffset;
            cellX = w - 34 - hOffset;
            clipTo(graphics, drawX, y, cellX, 5);
            graphics.drawImage(borderImage, drawX, y - 14, 20);
            clipTo(graphics, drawX, y + h - 5, cellX, 5);
            graphics.drawImage(borderImage, drawX, y + h - 5 - 19, 20);
            loopIndex++;
            hOffset += 32;
        }
        int vCount = (h - 14) / 24;
        int vOffset = 0;
        loopIndex = 0;
        while (loopIndex <= vCount) {
            drawY = y + 7 + vOffset;
            cellY = h - 14 - vOffset;
            clipTo(graphics, x, drawY, 5, cellY);
            graphics.drawImage(borderImage, x - 34, drawY, 20);
            clipTo(graphics, x + w - 5, drawY, 5, cellY);
            graphics.drawImage(borderImage, x + w - 5 - 39, drawY, 20);
            loopIndex++;
            vOffset += 24;
        }
        // Corners are drawn last so they cover the ends of the tiled edges.
        clipTo(graphics, x, y, 17, 7);
        graphics.drawImage(borderImage, x, y, 20);
        clipTo(graphics, x + w - 17, y, 17, 7);
        graphics.drawImage(borderImage, x + w - 34, y, 20);
        clipTo(graphics, x, y + h - 7, 17, 7);
        graphics.drawImage(borderImage, x, y + h - 7 - 7, 20);
        clipTo(graphics, x + w - 17, y + h - 7, 17, 7);
        graphics.drawImage(borderImage, x + w - 34, y + h - 7 - 7, 20);
        clipTo(graphics, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Full-screen info page (state 12): the stage name and day and the cursor cell's terrain. For
     * a unit it adds the portrait, level, attack, defence, movement points, mp, hp, skill and a
     * status word.
     */
    private static void drawUnitInfo(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(originX, originY, 128, 128);
        drawFrame(graphics, originX, originY, 128, 128, 1);
        drawOutlinedText(graphics, stageName, originX + 64, originY + 6, 0, 16777011, 17);
        drawOutlinedText(graphics, new StringBuffer().append("第 ").append(dayCount).append(" 日").toString(), originX + 64, originY + 7 + fontHeight, 0,
                16777011, 17);
        graphics.setColor(0);
        drawX = originX + 6;
        drawY = originY + (fontHeight << 1) + 9;
        drawTile(graphics, cursorCol, cursorRow, drawX, drawY, 1);
        clipTo(graphics, originX, originY, 128, 128);
        drawOutlinedText(graphics, new StringBuffer().append("地形: ").append(MIDMain.getTerrainName(terrain[cursorRow][cursorCol])).toString(), drawX + 27, drawY,
                0, 16777011, 20);
        work = unitGrid[cursorRow][cursorCol];
        if (work != -1) {
            drawY += 15;
            clipTo(graphics, drawX, drawY, 20, 24);
            graphics.drawImage(heroImage, drawX - portraitIndex(((UnitStats) units.elementAt(work)).type) * 20,
                    drawY - (((UnitStats) units.elementAt(work)).type > 50 ? 24 : 0), 20);
            clipTo(graphics, drawX + 25, drawY + 2 + fontHeight, 22, 11);
            graphics.drawImage(infoImage, drawX + 25 - 44, drawY + 2 + fontHeight, 20);
            clipTo(graphics, drawX + 25, drawY + 14 + fontHeight, 11, 11);
            graphics.drawImage(infoImage, drawX + 25, drawY + 14 + fontHeight, 20);
            clipTo(graphics, drawX + 25, drawY + 26 + fontHeight, 11, 11);
            graphics.drawImage(infoImage, drawX + 25 - 11, drawY + 26 + fontHeight, 20);
            clipTo(graphics, drawX + 25, drawY + 38 + fontHeight, 11, 11);
            graphics.drawImage(infoImage, drawX + 25 - 88, drawY + 38 + fontHeight, 20);
            clipTo(graphics, drawX + 65, drawY + 14 + fontHeight, 11, 11);
            graphics.drawImage(infoImage, drawX + 65 - 22, drawY + 14 + fontHeight, 20);
            clipTo(graphics, drawX + 65, drawY + 26 + fontHeight, 11, 11);
            graphics.drawImage(infoImage, drawX + 65 - 33, drawY + 26 + fontHeight, 20);
            drawNumber(graphics, ((UnitStats) units.elementAt(work)).level, drawX + 49, drawY + 4 + fontHeight, true);
            drawNumber(graphics, ((UnitStats) units.elementAt(work)).getAttack(), drawX + 38, drawY + 16 + fontHeight, true);
            drawNumber(graphics, ((UnitStats) units.elementAt(work)).getDefense(), drawX + 38, drawY + 28 + fontHeight, true);
            drawNumber(graphics, ((UnitStats) units.elementAt(work)).movePoints, drawX + 38, drawY + 40 + fontHeight, true);
            drawNumber(graphics, ((UnitStats) units.elementAt(work)).mp, drawX + 92, drawY + 16 + fontHeight, false);
            drawNumber(graphics, ((UnitStats) units.elementAt(work)).hp, drawX + 92, drawY + 28 + fontHeight, false);
            drawNumber(graphics, ((UnitStats) units.elementAt(work)).getMaxMp(), drawX + 101, drawY + 16 + fontHeight, true);
            drawNumber(graphics, ((UnitStats) units.elementAt(work)).getMaxHp(), drawX + 101, drawY + 28 + fontHeight, true);
            // Experience is shown only for player heroes (side 0, type below 100).
            if (((UnitStats) units.elementAt(work)).side == 0 && ((UnitStats) units.elementAt(work)).type < 100) {
                clipTo(graphics, drawX + 65, drawY + 2 + fontHeight, 22, 11);
                graphics.drawImage(infoImage, drawX + 65 - 66, drawY + 2 + fontHeight, 20);
                drawNumber(graphics, ((UnitStats) units.elementAt(work)).exp, drawX + 89, drawY + 4 + fontHeight, true);
            }
            clipTo(graphics, drawX + 94, drawY + 16 + fontHeight, 5, 8);
            graphics.drawImage(numberImage, drawX + 94 - 50, drawY + 16 + fontHeight, 20);
            clipTo(graphics, drawX + 94, drawY + 28 + fontHeight, 5, 8);
            graphics.drawImage(numberImage, drawX + 94 - 50, drawY + 28 + fontHeight, 20);
            clipTo(graphics, originX, originY, 128, 128);
            drawOutlinedText(graphics, MIDMain.getUnitName(((UnitStats) units.elementAt(work)).type), drawX + 25, drawY, 0, 16777011, 20);
            drawOutlinedText(graphics,
                    new StringBuffer().append("法术: ").append(MIDMain.getSkillName(((UnitStats) units.elementAt(work)).skill)).toString(),
                    drawX + 25, drawY + 63, 0, 16777011, 20);
            if (((UnitStats) units.elementAt(work)).moveState == 1) {
                drawOutlinedText(graphics, "完毕", drawX + 99 - 2, drawY, 0, 16777011, 20);
            } else if (((UnitStats) units.elementAt(work)).moveState == 10) {
                drawOutlinedText(graphics, "混乱", drawX + 99, drawY, 0, 16777011, 20);
            } else {
                drawOutlinedText(graphics, "待命", drawX + 95, drawY, 0, 16777011, 20);
            }
        }
        clipTo(graphics, originX + 128 - 11, originY + 128 - 11, 11, 11);
        graphics.drawImage(yesNoImage, originX + 128 - 11 - 13, originY + 128 - 11, 20);
        clipTo(graphics, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Story scene (state 43): the city picture, portraits in up to four positions, and the current
     * speaker's text beside their portrait. Speaker 201 gets a centred frame instead.
     */
    private static void drawStoryScene(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(originX, originY, 128, 128);
        endRow = originY + (128 - cityImage.getHeight() >> 1);
        graphics.drawImage(cityImage, originX, endRow, 20);
        // Only the picture is drawn while a scene-change fade runs.
        if (fadeCounter != 0) {
            return;
        }
        // Slot bit 0 picks the left (x 6) or right (x 101) portrait position, and bit 1 picks the
        // upper or lower 52-pixel band.
        for (int slot = 0; slot < 4; slot++) {
            if (portraitSlots[slot] > 0) {
                int x = originX + 6 + (slot & 1) * 95;
                int y = endRow + (slot >> 1) * (cityImage.getHeight() - 52);
                drawFrame(graphics, originX, y, 128, 52, 1);
                clipTo(graphics, x, y + 12, 20, 24);
                graphics.drawImage(heroImage, x - portraitIndex(portraitSlots[slot]) * 20, y + 12 - (portraitSlots[slot] > 50 ? 24 : 0), 20);
            }
        }
        // Text sits beside the speaker's portrait (to its right for even slots, to its left for
        // odd ones), three lines at a time, centred in the band.
        if (speakerId != 201) {
            graphics.setColor(16777215);
            loopIndex = 0;
            while (loopIndex < 4) {
                if (portraitSlots[loopIndex] == speakerId) {
                    clipTo(graphics, originX, originY, 128, 128);
                    work = textLines.size() - scrollOffset;
                    if (work > 3) {
                        work = 3;
                    }
                    int x;
                    if ((loopIndex & 1) == 0) {
                        x = originX + 28;
                    } else {
                        x = originX + 6;
                    }
                    int top;
                    if (loopIndex >> 1 == 0) {
                        top = endRow + 1;
                    } else {
                        top = endRow + (cityImage.getHeight() - 52) + 1;
                    }
                    int y = top + ((3 - work) * (fontHeight + 1) >> 1);
                    for (loopIndex = 0; loopIndex < work; loopIndex++) {
                        graphics.drawString(textLines.elementAt(scrollOffset + loopIndex).toString(), x, y + 6 + (fontHeight + 1) * loopIndex, 20);
                    }
                    break;
                }
                loopIndex++;
            }
        } else {
            // Narration: up to three lines centred in a 120×52 frame in the middle of the play
            // area.
            drawFrame(graphics, originX + 4, originY + 38, 120, 52, 1);
            clipTo(graphics, originX, originY, 128, 128);
            graphics.setColor(16777215);
            work = textLines.size() - scrollOffset;
            if (work > 3) {
                work = 3;
            }
            int y = originY + (128 - work * (fontHeight + 1) >> 1);
            int x = originX + 64;
            for (loopIndex = 0; loopIndex < work; loopIndex++) {
                graphics.drawString(textLines.elementAt(scrollOffset + loopIndex).toString(), x, y + (fontHeight + 1) * loopIndex, 17);
            }
        }
        graphics.setColor(0);
    }

    /**
     * Opens the scrollable message panel (state 18) with the text wrapped to 85 pixels. time is in
     * milliseconds, counted in 100 ms ticks, so 1500 gives 15; a negative time waits for a key. A
     * null text goes straight to next.
     */
    private static void showMessage(String title, String text, int time, int next, boolean fade) {
        if (text != null && text != "") {
            dialogText = title;
            showInfoText(text);
            if (time >= 0) {
                timer = time / 100;
            } else {
                timer = -1;
            }
            state = 18;
            scrollOffset = 0;
            returnState = next;
            fadeOnReturn = fade;
            return;
        }
        state = next;
    }

    /**
     * Shows a short message in the battle panel (battle state 21), then returns to battle state
     * next after time milliseconds (in 100 ms ticks) or a key. A negative time allows up to 6000
     * ticks.
     */
    private static void showBattleMessage(String text, int time, int next) {
        if (text != null && text != "") {
            wrapText(text, panelWidth - 16, smallFont);
            if (time >= 0) {
                timer = time / 100;
            } else {
                timer = 6000;
            }
            battleState = 21;
            battleReturnState = next;
            return;
        }
        battleState = next;
    }

    /**
     * Draws one transition frame. The play area is split into 35-pixel cells, and in each cell a
     * centred rectangle grows with progress; columns and rows further right and down start later,
     * so the change sweeps diagonally.
     */
    private static void drawTransition(Graphics graphics) {
        if (fadeCounter == 0) {
            setClipRect(originX, originY, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(originX, originY, 128, 128);
        } else {
            // For example, 4 columns and 4 rows of 35-pixel cells cover 128 pixels each way.
            int cols = (128 + fadeCellSize - 1) / fadeCellSize;
            int rows = ((state == 3 ? 110 : 128) + fadeCellSize - 1) / fadeCellSize;
            for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
                for (int colIndex = 0; colIndex < cols; colIndex++) {
                    // Progress per cell, e.g. fadeStart 8, fadeSteps 5, counter 7 and 4 columns:
                    // column 0 gets 8-7-0 = 1 (a 7-pixel square), column 3 gets 1 - 9/4 = -1
                    // (nothing yet). At counter 0 every cell reaches 5, a full 35-pixel square.
                    aux = Math.abs(fadeStart) - fadeSteps;
                    work = Math.abs(fadeStart) - Math.abs(fadeCounter) - colIndex * aux / cols;
                    if (work > fadeSteps) {
                        work = fadeSteps;
                    }
                    aux = Math.abs(fadeStart) - Math.abs(fadeCounter) - rowIndex * aux / rows;
                    if (aux > fadeSteps) {
                        aux = fadeSteps;
                    }
                    if (work > aux) {
                        work = aux;
                    } else {
                        aux = work;
                    }
                    if (work > 0) {
                        setClipRect(originX + colIndex * fadeCellSize + (fadeCellSize >> 1) - work * fadeCellSize / (fadeSteps << 1),
                                originY + rowIndex * fadeCellSize + (fadeCellSize >> 1) - aux * fadeCellSize / (fadeSteps << 1),
                                work * fadeCellSize / fadeSteps, aux * fadeCellSize / fadeSteps);
                        clipTo(graphics, clipX, clipY, clipW, clipH);
                        // A positive start fades out by filling the rectangles black; a negative
                        // start reveals the current screen inside them.
                        if (fadeStart > 0) {
                            graphics.setColor(0);
                            graphics.fillRect(originX, originY, 128, 128);
                        } else {
                            drawCurrentScreen(graphics);
                        }
                    }
                }
            }
        }
        clipTo(graphics, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the absolute value of a number with the 5×8 digit strip. With leftAlign the first
     * digit starts at x, otherwise the last digit ends at x. For example, 123 left-aligned draws 3
     * at x+10, 2 at x+5 and 1 at x.
     */
    private static void drawNumber(Graphics graphics, long value, int x, int y, boolean leftAlign) {
        if (value == 0L) {
            if (!leftAlign) {
                x -= 5;
            }
            clipTo(graphics, x, y, 5, 8);
            graphics.drawImage(numberImage, x, y, 20);
        } else {
            long abs;
            long rest = abs = Math.abs(value);
            int digits = 0;
            while (rest > 0L) {
                rest /= 10L;
                digits++;
            }
            int digitX;
            // Digits are drawn from last to first, so the start position is that of the last
            // digit.
            if (leftAlign) {
                digitX = x + (digits - 1) * 5;
            } else {
                digitX = x - 5;
            }
            for (int n = 0; n < digits; n++) {
                int digit;
                if (abs == 0L) {
                    digit = 0;
                } else {
                    digit = (int) (abs % 10L);
                    abs /= 10L;
                }
                clipTo(graphics, digitX, y, 5, 8);
                graphics.drawImage(numberImage, digitX - digit * 5, y, 20);
                digitX -= 5;
            }
        }
        clipTo(graphics, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Game loop. Each pass advances the fade or the current state, paints synchronously, waits for
     * paint to finish, then sleeps for the rest of delay. Every exit sets MIDMain.threadStopped so
     * showNotify knows to start a new thread.
     */
    public final void run() {
        while (true) {
            if (paused) {
                MIDMain.threadStopped = true;
                return;
            }
            frameStart = System.currentTimeMillis();
            // When a fade has run down (outside state 3), a reversing fade-out becomes the
            // matching fade-in, and any other fade is cleared.
            if (fadeCounter == 0 && state != 3 && fadeStart != 0) {
                if (fadeStart > 0 && fadeReverse) {
                    fadeStart = -fadeStart;
                    fadeCounter = fadeStart;
                } else {
                    resetFade();
                }
                delay = 90;
            } else {
                work = fadeCounter;
                if (fadeCounter != 0) {
                    if (fadeCounter > 0) {
                        fadeCounter--;
                    } else {
                        fadeCounter++;
                    }
                }
                // During a fade only the counter moves, except in state 3, which keeps updating.
                if (state != 3 && work != 0) {
                    delay = 90;
                } else {
                    updateState();
                }
            }
            if (paused) {
                MIDMain.threadStopped = true;
                return;
            }
            // Handshake with paint: paint clears painted when it finishes, and the spin loop waits
            // for that. Pausing breaks the wait.
            painted = true;
            this.repaint();
            this.serviceRepaints();
            while (painted) {
                if (paused) {
                    MIDMain.threadStopped = true;
                    return;
                }
            }
            if (paused) {
                MIDMain.threadStopped = true;
                return;
            }
            // Sleeps only for the remainder; for example, delay 120 with 30 ms already spent
            // sleeps 90.
            if (System.currentTimeMillis() - frameStart < delay) {
                try {
                    Thread.sleep(delay - (System.currentTimeMillis() - frameStart));
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Advances the top-level state by one tick. Handlers set delay for the next frame, and many of
     * them run setup once on entry by checking and then updating lastState.
     */
    private void updateState() {
        switch (state) {
            case 0:
                // The first tick only records the state, so the splash screen is painted before
                // the loading below starts.
                if (lastState != 0) {
                    lastState = 0;
                    delay = 1;
                    return;
                }
                // Text panel rows are (110 - fontHeight - 2) / (fontHeight + 1); for a 12-pixel
                // font that is 96 / 13 = 7.
                visibleRows = (110 - fontHeight - 2) / (fontHeight + 1);
                listRows = 6;
                needsRedraw = false;
                menuIndex = 0;
                menuCount = mainMenuItems.length;
                saveSlotNames = null;
                // Room for ten death lines per action.
                defeatedIds = new byte[10];
                softKey = 0;
                readSettings();
                titleImage = load("/logo.png");
                initSaveStore();
                state = 1;
                // The logo stays up for 2.5 seconds.
                delay = 2500;
                return;
            // Goes straight on to the loading state 100.
            case 1:
                delay = 1;
                state = 100;
                lastState = 1;
                return;
            // Title screen: state 3 sees lastState 2 and starts waiting for a key.
            case 2:
                lastState = 2;
                state = 3;
                return;
            // Entered from state 2, it starts waiting. Once any key clears waitingForKey, the main
            // menu opens.
            case 3:
                delay = 1;
                if (lastState == 2) {
                    waitingForKey = true;
                } else if (!waitingForKey) {
                    state = 20;
                    menuIndex = 0;
                    menuCount = mainMenuItems.length;
                }
                lastState = 3;
                return;
            // Victory: counts the chapter and shows the win message, then battle state 48 tidies
            // up and continues with state 6.
            case 4:
                chapter++;
                state = 40;
                showBattleMessage("我军胜利！", 5000, 48);
                return;
            // Defeat: shows the loss message, then battle state 49 leads to state 7.
            case 5:
                state = 40;
                showBattleMessage("我军失败...", 5000, 49);
                inBattle = false;
                return;
            case 6:
                // After the last chapter the ending text scrolls and the game returns to the title
                // (state 2); otherwise the next story chapter loads (state 41).
                if (chapter >= 7) {
                    inBattle = false;
                    dialogText = "";
                    titleImage = load("/title.png");
                    showScrollText(new StringBuffer()
                            .append("恶魔之王阿克蒙德率领的燃烧军团被击退了，艾泽拉斯大陆又恢复了本来的面貌，世界再次归于平静，然而这种平静只是暂时的，当下一次灾难降临的时候，又会有新的英雄诞生，他们将会再次拯救这个世界。")
                            .append(dialogText).toString(), 2);
                    return;
                }
                state = 41;
                delay = 1;
                return;
            // Defeat text scrolls, then the game returns to the title (state 2).
            case 7:
                inBattle = false;
                titleImage = load("/title.png");
                showScrollText("恶魔之王阿克蒙德的阴谋得逞了！", 2);
                return;
            // Shows the stage name, then hands over to the timed screen for 5 seconds before state
            // 13 prepares the battle.
            case 10:
                lastState = 10;
                delay = 1;
                showTimedScreen(5000, 13, false);
                return;
            // Unit info screen: keeps sprites animating and returns to the battlefield on any soft
            // or confirm key.
            case 12:
                tickCount++;
                if (tickCount > 1073741823) {
                    tickCount = 0;
                }
                if ((tickCount & 3) == 0) {
                    frameFlip = (short) (frameFlip + 1 & 1);
                    needsRedraw = true;
                }
                if (softKey != -7 && softKey != -6 && softKey != KEY_NUM5 && softKey != -10) {
                    break;
                }
                // Back to the battlefield with input cleared, so the same key is not handled
                // twice.
                state = 40;
                softKey = 0;
                pressedKey = 0;
                repeatToggle = 0;
                return;
            // Prepares a new battle. It scales non-player units to the player heroes' average
            // level, loads the map graphics and shows the conditions, then opens the battlefield
            // at battle state 23 (day announcement).
            case 13: {
                delay = 1;
                int levelSum = 0;
                int heroCount = 0;
                for (loopStep = 0; loopStep < units.size(); loopStep++) {
                    if (((UnitStats) units.elementAt(loopStep)).side == 0 && ((UnitStats) units.elementAt(loopStep)).type < 100) {
                        levelSum += ((UnitStats) units.elementAt(loopStep)).level;
                        heroCount++;
                    }
                }
                int scaled;
                // Rounded average, e.g. levels 3, 4 and 4 give 110 / 3 = 36; the remainder 6 is at
                // least 5, so it rounds up to 46, which gives 4.
                if ((scaled = levelSum * 10 / heroCount) % 10 >= 5) {
                    scaled += 10;
                }
                int averageLevel = scaled / 10;
                // Enemy heroes get average + 2 and a random frame 0–2, other enemies get average +
                // 1, and player-side type 100 units get the average. All of them lose their
                // experience and have resetHp and resetMp called.
                for (loopStep = 0; loopStep < units.size(); loopStep++) {
                    if (((UnitStats) units.elementAt(loopStep)).side != 0) {
                        if (((UnitStats) units.elementAt(loopStep)).type < 100) {
                            ((UnitStats) units.elementAt(loopStep)).level = (byte) (averageLevel + 2);
                            ((UnitStats) units.elementAt(loopStep)).frame = (byte) randomInt(3);
                        } else {
                            ((UnitStats) units.elementAt(loopStep)).level = (byte) (averageLevel + 1);
                        }
                        ((UnitStats) units.elementAt(loopStep)).exp = 0;
                        ((UnitStats) units.elementAt(loopStep)).resetHp();
                        ((UnitStats) units.elementAt(loopStep)).resetMp();
                    } else if (((UnitStats) units.elementAt(loopStep)).type == 100) {
                        ((UnitStats) units.elementAt(loopStep)).level = (byte) averageLevel;
                        ((UnitStats) units.elementAt(loopStep)).exp = 0;
                        ((UnitStats) units.elementAt(loopStep)).resetHp();
                        ((UnitStats) units.elementAt(loopStep)).resetMp();
                    }
                }
                listIndex = 0;
                frameFlip = 0;
                menuIndex = 0;
                tickCount = 0;
                eventIndex = 0;
                needsRedraw = true;
                battleState = 23;
                // Map sprite sheets are loaded only now, after the story images have been
                // released.
                loadMapImages();
                listIndex = 0;
                popupY = 0;
                // Conditions panel with no time limit. It closes on key -6 because battleState is
                // 23, and then the battle begins.
                showMessage(stageName, conditionsText, -1, 40, false);
                return;
            }
            // Scrolling chapter text: 2 pixels per 125 ms tick, 6 while down is pressed. It ends
            // once the last line has passed the 110-pixel window, or on key -7.
            case 16:
                lastState = state;
                if (pressedKey == 2 || heldKey == 2) {
                    scrollOffset += 4;
                    pressedKey = 0;
                }
                delay = 125;
                scrollOffset += 2;
                if (scrollOffset - 110 < textLines.size() * (fontHeight + 1) && softKey != -7) {
                    break;
                }
                state = returnState;
                waitingForKey = false;
                delay = 1;
                scrollOffset = 0;
                softKey = 0;
                return;
            // Message panel: up and down scroll one line per tick. The panel closes when timer
            // reaches 0 or the matching soft key clears waitingForKey, then returns to
            // returnState, with a fade if asked.
            case 18:
                delay = 100;
                if (lastState != 18) {
                    waitingForKey = true;
                }
                lastState = 18;
                if (timer > 0) {
                    timer--;
                }
                // Negative codes scroll up. Scrolling stops at the top, or once the last line is
                // visible.
                if (pressedKey >= 0 && heldKey >= 0) {
                    if ((pressedKey > 0 || heldKey > 0) && scrollOffset + visibleRows < textLines.size()) {
                        scrollOffset++;
                    }
                } else if (scrollOffset > 0) {
                    scrollOffset--;
                }
                pressedKey = 0;
                if (timer != 0 && waitingForKey) {
                    break;
                }
                waitingForKey = false;
                delay = 1;
                state = returnState;
                scrollOffset = 0;
                softKey = 0;
                pressedKey = 0;
                // Fades only when the caller asked for it; for example, showMessage is called with
                // fade false throughout this class.
                if (fadeOnReturn) {
                    startFade(true);
                }
                heldKey = 0;
                return;
            // Timed screen: like state 18 without scrolling. Any key ends it, since keyPressed
            // clears waitingForKey outside state 18, and so does the timer.
            case 19:
                delay = 100;
                if (lastState != 19) {
                    waitingForKey = true;
                }
                lastState = 19;
                if (timer > 0) {
                    timer--;
                }
                if (timer != 0 && waitingForKey) {
                    break;
                }
                waitingForKey = false;
                delay = 1;
                state = returnState;
                softKey = 0;
                pressedKey = 0;
                heldKey = 0;
                if (fadeOnReturn) {
                    startFade(true);
                    return;
                }
                break;
            // Menu and slot-list states share one handler, running at 120 ms per tick.
            case 20:
            case 25:
            case 30:
            case 31:
                tickCount++;
                if (tickCount > 1073741823) {
                    tickCount = 0;
                }
                delay = 120;
                lastState = state;
                handleMenuInput();
                softKey = 0;
                return;
            case 40:
                updateBattle();
                return;
            // Loads the current chapter's story and the city picture, then plays the story line by
            // line in states 42 and 43.
            case 41:
                lastState = 41;
                delay = 1;
                textLines = null;
                portraitSlots = null;
                portraitSlots = new byte[4];
                loadStory(chapter);
                scriptPos = 0;
                sceneGroup = -1;
                state = 42;
                titleImage = null;
                cityImage = load("/city.png");
                return;
            case 42:
                lastState = 42;
                delay = 1;
                // The current line still has more than three unseen lines, so the next page is
                // shown.
                if (textLines != null && textLines.size() - scrollOffset > 3 && speakerId != 202) {
                    scrollOffset += 3;
                    state = 43;
                    return;
                }
                // Reads the next story record. Narration (201) is wrapped to 100 pixels and text
                // beside a portrait to 94; 202 lines become a scrolling title.
                if (storyData != null && scriptPos < storyData.length) {
                    textLines = null;
                    dialogText = null;
                    dialogText = nextStoryLine();
                    if (dialogText != null && dialogText.compareTo("") != 0) {
                        scrollOffset = 0;
                        if (speakerId == 202) {
                            showScrollText(dialogText, 42);
                            return;
                        }
                        if (speakerId == 201) {
                            wrapText(dialogText, 100, smallFont);
                        } else {
                            wrapText(dialogText, 94, smallFont);
                        }
                        state = 43;
                        return;
                    }
                    // A record with no text is skipped, and the next tick reads the following one.
                    break;
                }
                // Story finished: loads the stage with full unit records, links the conditions to
                // unit indices, centres on a player unit and fades into the stage-name screen.
                cityImage = null;
                loadStage(0);
                linkConditions();
                focusFirstUnit();
                needsRedraw = true;
                startFade(true);
                state = 10;
                return;
            // Each story page is shown for up to 4 seconds, or until a key is pressed.
            case 43:
                showTimedScreen(4000, 42, false);
                break;
            // Loading screen: the first tick loads the shared images with progress repaints, and
            // the second moves on to the title.
            case 100:
                if (lastState != 100) {
                    lastState = 100;
                    loadResources();
                    requestRedraw(100);
                    delay = 1000;
                    titleImage = null;
                    titleImage = load("/title.png");
                    return;
                }
                tickCount = 0;
                state = 2;
                return;
            default:
                break;
        }
    }

    /**
     * Switches to the timed screen (state 19) for time milliseconds, counted in 100 ms ticks, then
     * to next. A negative time waits for a key.
     */
    private static void showTimedScreen(int time, int next, boolean fade) {
        if (time >= 0) {
            timer = time / 100;
        } else {
            timer = -1;
        }
        state = 19;
        returnState = next;
        fadeOnReturn = fade;
    }

    /**
     * Menu input for states 11, 20, 25, 30 and 31. Key -7 backs out; -6, 53 (key 5) and -10
     * confirm; other keys move the highlight, with held-key repeat every second tick.
     */
    private void handleMenuInput() {
        if (softKey == -7) {
            switch (state) {
                // Back in state 11 applies the same level scaling as state 13, then goes straight
                // into battle at battle state 23.
                case 11: {
                    int levelSum = 0;
                    int heroCount = 0;
                    for (loopStep = 0; loopStep < units.size(); loopStep++) {
                        if (((UnitStats) units.elementAt(loopStep)).side == 0 && ((UnitStats) units.elementAt(loopStep)).type < 100) {
                            levelSum += ((UnitStats) units.elementAt(loopStep)).level;
                            heroCount++;
                        }
                    }
                    int scaled;
                    if ((scaled = levelSum * 10 / heroCount) % 10 >= 5) {
                        scaled += 10;
                    }
                    int averageLevel = scaled / 10;
                    for (loopStep = 0; loopStep < units.size(); loopStep++) {
                        if (((UnitStats) units.elementAt(loopStep)).side != 0) {
                            if (((UnitStats) units.elementAt(loopStep)).type < 100) {
                                ((UnitStats) units.elementAt(loopStep)).level = (byte) (averageLevel + 2);
                                ((UnitStats) units.elementAt(loopStep)).frame = (byte) randomInt(3);
                            } else {
                                ((UnitStats) units.elementAt(loopStep)).level = (byte) (averageLevel + 1);
                            }
                            ((UnitStats) units.elementAt(loopStep)).exp = 0;
                            ((UnitStats) units.elementAt(loopStep)).resetHp();
                            ((UnitStats) units.elementAt(loopStep)).resetMp();
                        } else if (((UnitStats) units.elementAt(loopStep)).type == 100) {
                            ((UnitStats) units.elementAt(loopStep)).level = (byte) averageLevel;
                            ((UnitStats) units.elementAt(loopStep)).exp = 0;
                            ((UnitStats) units.elementAt(loopStep)).resetHp();
                            ((UnitStats) units.elementAt(loopStep)).resetMp();
                        }
                    }
                    listIndex = 0;
                    frameFlip = 0;
                    menuIndex = 0;
                    tickCount = 0;
                    eventIndex = 0;
                    needsRedraw = true;
                    battleState = 23;
                    state = 40;
                    return;
                }
                // Back from the main menu returns to the title screen.
                case 20:
                    state = 2;
                    break;
                // Back from the battle menu returns to the battlefield.
                case 25:
                    state = 40;
                    break;
                // Leaving the save or load list returns to the battle menu with the matching entry
                // highlighted, or to the main menu outside battle.
                case 30:
                case 31:
                    if (inBattle) {
                        menuCount = battleMenuItems.length;
                        menuIndex = state == 30 ? 3 : 4;
                        state = 25;
                        break;
                    }
                    menuCount = mainMenuItems.length;
                    menuIndex = 1;
                    state = 20;
                    break;
                default:
                    break;
            }
            return;
        }
        // Any key other than back or confirm: a fresh press acts at once, and a held key acts on
        // every second tick.
        if (softKey != -6 && softKey != KEY_NUM5 && softKey != -10) {
            work = 0;
            if (pressedKey != 0) {
                work = pressedKey;
                pressedKey = 0;
                repeatToggle = 0;
            } else if (heldKey != 0) {
                repeatToggle = repeatToggle + 1 & 1;
                if (repeatToggle == 0) {
                    work = heldKey;
                }
            }
            if (work < 0) {
                // In state 11 only left and right move listIndex, and popupY scrolls so the entry
                // stays within the listRows window.
                if (state == 11) {
                    if (work == -1) {
                        listIndex--;
                        if (listIndex < 0) {
                            listIndex = menuCount - 1;
                            popupY = listIndex - listRows + 1;
                        } else if (listIndex < popupY) {
                            popupY = listIndex;
                        }
                    }
                } else {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = menuCount - 1;
                    }
                }
            } else if (work > 0) {
                if (state == 11) {
                    if (work == 1) {
                        listIndex++;
                        if (listIndex >= menuCount) {
                            listIndex = 0;
                            popupY = 0;
                        } else if (listIndex >= popupY + listRows) {
                            popupY = listIndex - listRows + 1;
                        }
                    }
                } else {
                    menuIndex++;
                    if (menuIndex >= menuCount) {
                        menuIndex = 0;
                    }
                }
            }
            // Slot lists scroll so that menuIndex stays within the visible half of visibleRows.
            if (state >= 30) {
                if (menuIndex < scrollOffset) {
                    scrollOffset = menuIndex;
                    return;
                }
                aux = visibleRows >> 1;
                if (menuIndex >= scrollOffset + aux) {
                    scrollOffset = menuIndex - aux + 1;
                }
            }
            return;
        }
        switch (state) {
            case 11:
                ((UnitStats) units.elementAt(currentUnit)).nextFrame();
                break;
            case 20:
                switch (menuIndex) {
                    // New game: chapter 0 with ten starting units of types 0–9, then the opening
                    // text leads into story state 41.
                    case 0:
                        units = null;
                        units = new Vector();
                        chapter = 0;
                        for (loopIndex = 0; loopIndex < 10; loopIndex++) {
                            UnitStats unit;
                            (unit = new UnitStats()).setType(loopIndex);
                            units.addElement(unit);
                        }
                        showScrollText("在这片燃烧的大陆上又将发生什么样的故事呢.......", 41);
                        break;
                    // Loading from the main menu lists all six slots, including the automatic one.
                    case 1:
                        loadSaveSlotNames();
                        menuCount = saveSlotNames.length;
                        menuIndex = 0;
                        scrollOffset = 0;
                        state = 31;
                        break;
                    case 2:
                        showGameInfo();
                        break;
                    case 3:
                        quitGame();
                        break;
                    default:
                        break;
                }
                break;
            case 25:
                switch (menuIndex) {
                    // Next unit: jumps to the first living player unit that has not acted and is
                    // not under the cursor, or recentres on the unit under the cursor if there is
                    // none.
                    case 0:
                        if (battleState == 0) {
                            loopIndex = 0;
                            while (loopIndex < units.size()) {
                                if (((UnitStats) units.elementAt(loopIndex)).side == 0 && ((UnitStats) units.elementAt(loopIndex)).hp > 0
                                        && ((UnitStats) units.elementAt(loopIndex)).moveState == 0 && loopIndex != unitGrid[cursorRow][cursorCol]) {
                                    centerOn(loopIndex);
                                    break;
                                }
                                loopIndex++;
                            }
                            if (loopIndex >= units.size()) {
                                centerOn(unitGrid[cursorRow][cursorCol]);
                            }
                        }
                        state = 40;
                        break;
                    // Ends the player phase; battle state 20 starts the enemy phase.
                    case 1:
                        state = 40;
                        battleState = 20;
                        break;
                    case 2:
                        needsRedraw = true;
                        showMessage(stageName, conditionsText, -1, 25, false);
                        break;
                    // The save list offers slots 1–5 only, because slot 0 is written
                    // automatically.
                    case 3:
                        loadSaveSlotNames();
                        menuIndex = 0;
                        menuCount = saveSlotNames.length - 1;
                        scrollOffset = 0;
                        state = 30;
                        break;
                    case 4:
                        loadSaveSlotNames();
                        menuIndex = 0;
                        menuCount = saveSlotNames.length;
                        scrollOffset = 0;
                        state = 31;
                        break;
                    case 5:
                        showGameInfo();
                        break;
                    // Quits the battle: drops the map images and returns to the title.
                    case 6:
                        releaseImages();
                        titleImage = null;
                        titleImage = load("/title.png");
                        inBattle = false;
                        state = 2;
                        break;
                    default:
                        break;
                }
                break;
            // Writes the chosen slot, offset by one because the list skips slot 0.
            case 30:
                loadSaveSlotNames();
                saveGame(menuIndex + 1);
                menuIndex = 0;
                state = 40;
                break;
            // A loaded battle restarts the player's turn. If a player unit is still ready, battle
            // state 22 runs the day's events before the player's turn.
            case 31:
                if (loadGame(menuIndex)) {
                    loadMapImages();
                    state = 40;
                    menuIndex = 0;
                    endUnitTurn();
                    if (battleState == 0) {
                        battleState = 22;
                    }
                    break;
                }
                // A failed load shows a message for 1.5 seconds, then goes back to the load list.
                showMessage("魔兽战记之燃烧入侵", "记录不存在，或记录数据错误！", 1500, 31, false);
                break;
            default:
                break;
        }
    }

    /**
     * Paints one frame synchronously, which shows progress between the slow loads in
     * loadResources.
     */
    private void requestRedraw(int progress) {
        painted = true;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Restarts the game thread when the canvas becomes visible again, if the old thread has
     * exited, and clears input so stale keys do nothing.
     */
    public final void showNotify() {
        if (paused) {
            paused = false;
            if (MIDMain.threadStopped) {
                System.gc();
                MIDMain.threadStopped = false;
                heldKey = 0;
                pressedKey = 0;
                softKey = 0;
                new Thread(this).start();
            }
        }
    }

    /**
     * Pausing when hidden makes run() exit at its next check.
     */
    public final void hideNotify() {
        paused = true;
        if (sound != null) {
            sound.stop();
        }
    }

    /**
     * Draws the current screen, or the transition frame while a fade runs or a fade-out has
     * reached black but not yet turned around. Clearing painted then releases run().
     */
    protected final void paint(Graphics graphics) {
        if (paused) {
            return;
        }
        // fadeStart above 0 with counter 0 means a fade-out has just finished, so the area stays
        // black.
        if (fadeCounter == 0 && fadeStart <= 0) {
            drawCurrentScreen(graphics);
        } else {
            drawTransition(graphics);
        }
        painted = false;
    }

    /**
     * Draws text with a one-pixel outline: four offset copies in the outline colour, then the text
     * itself in colour.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outline, int color, int anchor) {
        graphics.setColor(outline);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Renders the screen for state. Font, colour and stroke are reset before and after, so one
     * state's settings do not leak into the next.
     */
    private static void drawCurrentScreen(Graphics graphics) {
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.setStrokeStyle(Graphics.SOLID);
        switch (state) {
            case 0:
                graphics.drawImage(titleImage, originX + 64, originY + 64, 3);
                break;
            case 2:
            case 3:
                graphics.setColor(0);
                graphics.fillRect(originX, originY, 128, 128);
                graphics.drawImage(titleImage, originX + 64, originY + 64, 3);
                break;
            // Stage name screen; the name stays hidden until the fade finishes.
            case 10:
                graphics.setColor(12386303);
                graphics.fillRect(originX, originY, 128, 128);
                graphics.setColor(0);
                graphics.drawImage(backdropImage, originX + 64, originY + 64, 3);
                if (fadeCounter != 0) {
                    return;
                }
                graphics.setColor(0);
                drawOutlinedText(graphics, stageName, originX + 64, originY + (128 - fontHeight >> 1), 0, 16777011, 17);
                break;
            case 12:
                drawUnitInfo(graphics);
                break;
            case 16:
                drawScrollText(graphics);
                break;
            // Message panel. The corner icon shows which soft key closes it (the left corner when
            // battleState is 23, the right otherwise), matching keyPressed.
            case 18:
                drawTextPanel(graphics, dialogText, textLines.size());
                if (battleState != 23) {
                    graphics.setClip(originX + 128 - 11, originY + 128 - 11, 11, 11);
                    graphics.drawImage(yesNoImage, originX + 128 - 11 - 13, originY + 128 - 11, 20);
                    break;
                }
                graphics.setClip(originX, originY + 128 - 11, 13, 11);
                graphics.drawImage(yesNoImage, originX, originY + 128 - 11, 20);
                break;
            // Main and battle menus, with icons in both bottom corners. The battle menu's first
            // entry label switches to returnMenuItems once a unit has been selected.
            case 20:
            case 25:
                graphics.drawImage(backdropImage, originX + 64, originY + 64, 3);
                graphics.setClip(originX, originY + 128 - 11, 13, 11);
                graphics.drawImage(yesNoImage, originX, originY + 128 - 11, 20);
                graphics.setClip(originX + 128 - 11, originY + 128 - 11, 11, 11);
                graphics.drawImage(yesNoImage, originX + 128 - 11 - 13, originY + 128 - 11, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                cellX = originX + 40;
                loopRow = originY + (128 - menuCount * (fontHeight + 2) >> 1);
                for (loopIndex = 0; loopIndex < menuCount; loopIndex++) {
                    String item;
                    if (state == 20) {
                        item = mainMenuItems[loopIndex];
                    } else {
                        item = battleState == 0 ? battleMenuItems[loopIndex] : returnMenuItems[loopIndex];
                    }
                    drawOutlinedText(graphics, item, cellX, loopRow, 0, 16777011, 20);
                    if (menuIndex == loopIndex) {
                        graphics.drawImage(arrowImage, originX + 25 + ((tickCount >> 2 & 1) << 1), loopRow + 1, 20);
                    }
                    loopRow += fontHeight + 2;
                }
                graphics.setColor(0);
                break;
            case 30:
                drawTextPanel(graphics, "记载", menuCount);
                break;
            case 31:
                drawTextPanel(graphics, "载入", menuCount);
                graphics.setClip(originX, originY + 128 - 11, 13, 11);
                graphics.drawImage(yesNoImage, originX, originY + 128 - 11, 20);
                graphics.setClip(originX + 128 - 11, originY + 128 - 11, 11, 11);
                graphics.drawImage(yesNoImage, originX + 128 - 11 - 13, originY + 128 - 11, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                break;
            case 40:
                if (paused) {
                    break;
                }
                drawBattle(graphics);
                break;
            case 43:
                drawStoryScene(graphics);
                break;
            // Loading screen: the title picture is drawn only on the first tick.
            case 100:
                drawX = originX;
                drawY = originY + (128 - titleImage.getHeight() >> 1);
                if (lastState != 100) {
                    graphics.drawImage(titleImage, drawX, drawY, 20);
                }
                break;
            default:
                break;
        }
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.setStrokeStyle(Graphics.SOLID);
    }

    /**
     * Turns key presses into the shared input fields. While waitingForKey is set, a key only ends
     * the wait (or scrolls, in state 18). Otherwise soft and confirm keys go to softKey, and
     * directions (from game actions or digits 2/4/6/8) go to heldKey and pressedKey.
     */
    public final void keyPressed(int keyCode) {
        if (waitingForKey) {
            if (state == 18) {
                int gameAction;
                // In state 18, up or 2 and down or 8 scroll. Key -7 closes the panel only when
                // battleState is not 23, and key -6 only when it is 23.
                if ((gameAction = this.getGameAction(keyCode)) != UP && keyCode != KEY_NUM2) {
                    if (gameAction != DOWN && keyCode != KEY_NUM8) {
                        if (battleState != 23 && keyCode == -7) {
                            waitingForKey = false;
                        } else if ((battleState != 23 || keyCode != -7) && battleState == 23 && keyCode == -6) {
                            waitingForKey = false;
                        }
                    } else {
                        heldKey = 2;
                        pressedKey = 2;
                    }
                } else {
                    heldKey = -2;
                    pressedKey = -2;
                }
                return;
            }
            waitingForKey = false;
            return;
        }
        if (keyCode != -6 && keyCode != KEY_NUM5 && keyCode != -7 && keyCode != -10) {
            // Directions are ignored outside states 7–40 and 60 and up.
            if (state >= 7 && state <= 40 || state >= 60) {
                switch (this.getGameAction(keyCode)) {
                    case UP:
                        heldKey = -2;
                        pressedKey = -2;
                        return;
                    case LEFT:
                        heldKey = -1;
                        pressedKey = -1;
                        return;
                    case RIGHT:
                        heldKey = 1;
                        pressedKey = 1;
                        return;
                    case DOWN:
                        heldKey = 2;
                        pressedKey = 2;
                        return;
                    default:
                        switch (keyCode) {
                            case KEY_NUM2:
                                heldKey = -2;
                                pressedKey = -2;
                                return;
                            case KEY_NUM4:
                                heldKey = -1;
                                pressedKey = -1;
                                return;
                            case KEY_NUM6:
                                heldKey = 1;
                                pressedKey = 1;
                                return;
                            case KEY_NUM8:
                                heldKey = 2;
                                pressedKey = 2;
                                break;
                            default:
                                break;
                        }
                        break;
                }
            }
            return;
        }
        softKey = keyCode;
    }

    /**
     * Any release stops the held direction; pressedKey is left for its handler to consume.
     */
    public final void keyReleased(int keyCode) {
        heldKey = 0;
    }

    /**
     * Computes the centring offsets and loads the shared images, repainting between groups to show
     * progress.
     */
    private void loadResources() {
        centerOffsetX = 8;
        // 8 is even, so ((128 - 128) & 0xfe) is 0 and (16 - 0) >> 1 gives 8. Likewise 12 gives (10
        // - (8 & 0xfe)) >> 1 = 1.
        if ((centerOffsetX & 1) == 0) {
            centerOffsetX = 16 - (128 - centerOffsetX * 16 & 0xfe) >> 1;
        } else {
            centerOffsetX = -(128 - centerOffsetX * 16 >> 1);
        }
        centerOffsetY = 12;
        if ((centerOffsetY & 1) == 0) {
            centerOffsetY = 10 - (128 - centerOffsetY * 10 & 0xfe) >> 1;
        } else {
            centerOffsetY = -(128 - centerOffsetY * 10 >> 1);
        }
        heroImage = load("/hero.png");
        selectorImage = load("/sel.png");
        yesNoImage = load("/yesno.png");
        infoImage = load("/info.png");
        numberImage = load("/num.png");
        fightImage = load("/fight.png");
        requestRedraw(45);
        smallNumberImage = load("/snum.png");
        shadowImage = load("/shadow.png");
        arrowImage = load("/arrow.png");
        requestRedraw(55);
        borderImage = load("/bd.png");
        requestRedraw(80);
        effectImage = load("/e.png");
        backdropImage = load("/tback.png");
        requestRedraw(90);
    }

    /**
     * Drops the large stage and story images so their memory can be reclaimed.
     */
    private static void releaseImages() {
        titleImage = null;
        cityImage = null;
        mapTileImage = null;
        mapTileImage2 = null;
        manImage = null;
    }

    /**
     * Loads the battlefield tile, object and unit sprite sheets after releasing the previous ones.
     */
    private static void loadMapImages() {
        releaseImages();
        mapTileImage = load("/map.png");
        mapTileImage2 = load("/map2.png");
        manImage = load("/man.png");
    }

    /**
     * After a battle, keeps only player units whose type is not 100, with hp set to 0, and removes
     * all others. The index advances only when an element stays.
     */
    private static void removeFallenUnits() {
        if (units == null) {
            return;
        }
        loopIndex = 0;
        while (loopIndex < units.size()) {
            if (((UnitStats) units.elementAt(loopIndex)).side == 0 && ((UnitStats) units.elementAt(loopIndex)).type != 100) {
                ((UnitStats) units.elementAt(loopIndex)).hp = 0;
                loopIndex++;
                continue;
            }
            units.removeElementAt(loopIndex);
        }
    }

    /**
     * Loads the current chapter's stage (mode 1 skips the unit records, for save loading),
     * rebuilds unitGrid from the living units and resets the per-battle counters.
     */
    private void loadStage(int mode) {
        readStageFile(0, chapter, mode);
        unitGrid = new byte[mapRows][mapCols];
        moveGrid = new byte[mapRows][mapCols];
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                unitGrid[y][x] = -1;
                moveGrid[y][x] = 0;
            }
        }
        for (int n = 0; n < units.size(); n++) {
            if (((UnitStats) units.elementAt(n)).hp > 0) {
                unitGrid[((UnitStats) units.elementAt(n)).row][((UnitStats) units.elementAt(n)).col] = (byte) n;
            }
        }
        System.gc();
        inBattle = true;
        dayCount = 1;
        mapOffsetY = 0;
        mapOffsetX = 0;
        frameFlip = 0;
        tickCount = 0;
        unitAnimFrame = 0;
        attackPhaseFlag = 0;
        cursorRow = 0;
        cursorCol = 0;
        heldKey = 0;
        defeatedCount = 0;
        defeatedIndex = 0;
    }

    /**
     * Loads one chapter's story bytes from /res/s.bin into storyData. Returns 0, or -1 on a read
     * error or a chapter outside the file.
     */
    private int loadStory(int chapterIndex) {
        textLines = null;
        stageName = null;
        terrain = null;
        victoryConds = null;
        defeatConds = null;
        conditionsText = null;
        eventSpeakers = null;
        eventDays = null;
        eventTexts = null;
        unitGrid = null;
        moveGrid = null;
        storyData = null;
        System.gc();
        byte[] header = new byte[4];
        try {
            InputStream in;
            (in = this.getClass().getResourceAsStream("/res/s.bin")).read(header, 0, 4);
            // Fails when the third header byte is negative. The fourth header byte is the chapter
            // count.
            if (header[2] < 0) {
                in.close();
                return -1;
            }
            if (header[3] <= chapterIndex) {
                return -1;
            }
            // Skips to this chapter's entry in the table of 2-byte offsets after the 4-byte
            // header. For example, chapter 2 skips 4 bytes and reads offsets 2 and 3 as start and
            // end, leaving the stream at 2*2+8 = 12.
            if (chapterIndex > 0) {
                byte[] skip = new byte[chapterIndex * 2];
                in.read(skip, 0, skip.length);
                header = new byte[4];
            }
            in.read(header, 0, 4);
            short start = MIDMain.readShort(header, 0);
            short end = MIDMain.readShort(header, 2);
            // start counts from the beginning of the file, so the gap up to it is skipped.
            if (start > chapterIndex * 2 + 8) {
                byte[] skip = new byte[start - (chapterIndex * 2 + 8)];
                in.read(skip, 0, skip.length);
            }
            // Reads exactly the chapter's bytes, from start up to end.
            storyData = new byte[end - start];
            in.read(storyData, 0, storyData.length);
            in.close();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Reads one story record at scriptPos: an unsigned speaker id; a flag byte whose high nibble
     * is the scene and whose low two bits are the portrait slot; a length in characters; then two
     * bytes per character. Example: length 5 reads 10 text bytes and advances scriptPos by 13.
     */
    private String nextStoryLine() {
        speakerId = storyData[scriptPos];
        if (speakerId < 0) {
            speakerId += 256;
        }
        work = storyData[scriptPos + 1];
        // A new scene group starts a fade and is remembered.
        if ((work & 0xf0) != sceneGroup) {
            startFade(true);
            sceneGroup = (byte) (work & 0xf0);
        }
        // Narration and title records clear every portrait.
        if (speakerId != 201 && speakerId != 202) {
            portraitSlots[work & 3] = (byte) speakerId;
        } else {
            for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                portraitSlots[loopIndex] = 0;
            }
        }
        int length;
        if ((length = storyData[scriptPos + 2]) < 0) {
            length += 256;
        }
        int byteLength = length << 1;
        String line = MIDMain.decodeString(storyData, scriptPos + 3, scriptPos + 3 + byteLength - 1);
        scriptPos += byteLength + 3;
        // Spoken lines get the speaker's name and ": " added in front.
        if (speakerId != 201 && speakerId != 202 && line != null && line.compareTo("") != 0) {
            line = new StringBuffer().append(MIDMain.getUnitName(speakerId)).append(": ").append(line).toString();
        }
        return line;
    }

    /**
     * Parses /res/s<stageNumber>.bin: name, map size, terrain, unit records, victory and defeat
     * conditions and events, building the conditions text along the way. Returns 0, or -1 on a bad
     * name length, map size, unit, victory or defeat count, or a read error; fields read before
     * the failure stay set.
     */
    private int readStageFile(int offset, int stageNumber, int mode) {
        textLines = null;
        stageName = null;
        terrain = null;
        victoryConds = null;
        defeatConds = null;
        conditionsText = null;
        eventSpeakers = null;
        eventDays = null;
        eventTexts = null;
        unitGrid = null;
        moveGrid = null;
        System.gc();
        byte[] header = new byte[4];

        try {
            InputStream is;
            (is = this.getClass().getResourceAsStream(new StringBuffer()
                    .append("/res/s")
                    .append(stageNumber)
                    .append(".bin")
                    .toString())).read(header, 0, 4);

            int nameLength;
            // The name length is given in characters, two bytes each.
            if ((nameLength = header[3] << 1) <= 0) {
                is.close();
                return -1;
            }

            byte[] nameBytes = new byte[nameLength];
            is.read(nameBytes, 0, nameLength);
            stageName = MIDMain.decodeString(nameBytes, 0, nameBytes.length - 1);

            byte[] size = new byte[2];
            is.read(size, 0, 2);
            mapCols = size[0];
            mapRows = size[1];

            // Maps larger than 40 cells in either direction are rejected.
            if (mapCols < 0 || mapCols > 40 || mapRows < 0 || mapRows > 40) {
                is.close();
                return -1;
            }

            byte[] tiles = new byte[mapCols * mapRows];
            is.read(tiles, 0, tiles.length);
            terrain = new byte[mapRows][mapCols];
            for (int y = 0; y < mapRows; y++) {
                System.arraycopy(tiles, y * mapCols, terrain[y], 0, mapCols);
            }

            // tiles is reused as a one-byte buffer for the unit count.
            is.read(tiles, 0, 1);
            byte unitCount;
            if ((unitCount = tiles[0]) <= 0) {
                is.close();
                return -1;
            }

            byte[] record = new byte[4];
            for (int n = 0; n < unitCount; n++) {
                is.read(record, 0, 4);
                // Mode 1 reads and discards the unit records, because the units come from the
                // save.
                if (mode != 1) {
                    UnitStats stats;
                    (stats = new UnitStats()).init(record);
                    // A unit type already in the list (a returning hero) is reset from the record
                    // instead of being added again; type 100 units are always added.
                    if (stats.type != 100) {
                        work = units.size();
                        int found;
                        for (found = 0; found < work && stats.type != ((UnitStats) units.elementAt(found)).type; found++) {
                        }
                        if (found < work) {
                            ((UnitStats) units.elementAt(found)).reset(record);
                            continue;
                        }
                    }
                    units.addElement(stats);
                }
            }

            // Read victory conditions
            is.read(record, 0, 1);
            byte victoryCount;
            if ((victoryCount = record[0]) <= 0) {
                is.close();
                return -1;
            }

            // Victory kinds: 1 a linked unit falling, 3 and 4 a linked unit reaching the places
            // checked in checkSpecialWin, 2 holding out for a number of days, anything else all
            // enemies gone. Kinds 1/3/4 add no line when no unit of that type exists.
            StringBuffer buffer = new StringBuffer("胜利条件:\n");
            byte[] victoryBytes = new byte[victoryCount << 1];
            is.read(victoryBytes, 0, victoryBytes.length);
            victoryConds = new byte[victoryCount][2];

            for (int n = 0; n < victoryCount; n++) {
                for (int m = 0; m < 2; m++) {
                    victoryConds[n][m] = victoryBytes[(n << 1) + m];
                }

                if (victoryConds[n][0] == 1 || victoryConds[n][0] == 3 || victoryConds[n][0] == 4) {
                    for (int m = 0; m < units.size(); m++) {
                        if (((UnitStats) units.elementAt(m)).type == victoryConds[n][1]) {
                            buffer.append("  ");
                            buffer.append(n + 1);
                            buffer.append(".");
                            buffer.append(MIDMain.getUnitName(((UnitStats) units.elementAt(m)).type));
                            if (victoryConds[n][0] == 1) {
                                buffer.append("撤退\n");
                                break;
                            }
                            if (victoryConds[n][0] == 3) {
                                buffer.append("到达村庄\n");
                                break;
                            }
                            buffer.append("到达桥\n");
                            break;
                        }
                    }
                } else if (victoryConds[n][0] == 2) {
                    buffer.append("  ");
                    buffer.append(n + 1);
                    buffer.append(".坚持");
                    buffer.append(victoryConds[n][1]);
                    buffer.append("回合\n");
                } else {
                    buffer.append("  ");
                    buffer.append(n + 1);
                    buffer.append(".敌全灭\n");
                }
            }

            // Read defeat conditions
            is.read(victoryBytes, 0, 1);
            byte defeatCount;
            if ((defeatCount = victoryBytes[0]) <= 0) {
                is.close();
                return -1;
            }

            // Defeat kinds: 1 a linked unit falling, 2 a day limit, anything else losing every
            // player unit.
            buffer.append("失败条件:\n");
            byte[] defeatBytes = new byte[defeatCount << 1];
            is.read(defeatBytes, 0, defeatBytes.length);
            defeatConds = new byte[defeatCount][2];

            for (int n = 0; n < defeatCount; n++) {
                for (int m = 0; m < 2; m++) {
                    defeatConds[n][m] = defeatBytes[(n << 1) + m];
                }

                if (defeatConds[n][0] == 1) {
                    for (int m = 0; m < units.size(); m++) {
                        if (((UnitStats) units.elementAt(m)).type == defeatConds[n][1]) {
                            buffer.append("  ");
                            buffer.append(n + 1);
                            buffer.append(".");
                            buffer.append(MIDMain.getUnitName(((UnitStats) units.elementAt(m)).type));
                            buffer.append("撤退\n");
                            break;
                        }
                    }
                } else if (defeatConds[n][0] == 2) {
                    buffer.append("  ");
                    buffer.append(n + 1);
                    buffer.append(".超过");
                    buffer.append(defeatConds[n][1]);
                    buffer.append("回合\n");
                } else {
                    buffer.append("  ");
                    buffer.append(n + 1);
                    buffer.append(".全军覆没\n");
                }
            }

            conditionsText = buffer.toString();

            // Read events
            is.read(defeatBytes, 0, 1);
            byte eventCount;
            // Zero events are allowed; only a negative count fails.
            if ((eventCount = defeatBytes[0]) < 0) {
                is.close();
                return -1;
            }

            eventSpeakers = new byte[eventCount];
            eventDays = new byte[eventCount];
            eventTexts = new String[eventCount];

            for (int n = 0; n < eventCount; n++) {
                byte[] eventHeader = new byte[3];
                is.read(eventHeader, 0, 3);
                eventSpeakers[n] = eventHeader[0];
                eventDays[n] = eventHeader[1];
                byte[] textBytes = new byte[eventHeader[2] << 1];
                is.read(textBytes, 0, textBytes.length);
                eventTexts[n] = MIDMain.decodeString(textBytes, 0, textBytes.length - 1);
            }

            is.close();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Makes sure the "save" store holds six records (ids 1–6). Missing ones are padded with 1-byte
     * placeholders, which loadSaveSlotNames shows as empty slots.
     */
    private static void initSaveStore() {
        try {
            RecordStore rs;
            work = (rs = RecordStore.openRecordStore("save", true)).getNumRecords();
            if (work < 6) {
                byte[] buf = new byte[1];
                for (loopIndex = work; loopIndex < 6; loopIndex++) {
                    rs.addRecord(buf, 0, 1);
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the battle to record slot+1. Bytes 1–6 hold a zero flag, chapter, day, map size and
     * name length; then come the encoded stage name, a unit count and 20 bytes per saved unit. The
     * cached slot label is updated too.
     */
    private static void saveGame(int slot) {
        if (slot == 0) {
            saveSlotNames[slot] = new StringBuffer().append("自.").append(stageName).append("*第").append(dayCount).append("日").toString();
        } else {
            saveSlotNames[slot] = new StringBuffer().append(slot).append(".").append(stageName).append("*第").append(dayCount).append("日").toString();
        }

        // Saved units are every living unit plus fallen player units other than type 100, the same
        // set that removeFallenUnits keeps.
        int savedCount = 0;
        for (int n = 0; n < units.size(); n++) {
            if (((UnitStats) units.elementAt(n)).hp > 0 || ((UnitStats) units.elementAt(n)).type != 100 && ((UnitStats) units.elementAt(n)).side == 0) {
                savedCount++;
            }
        }

        // Size example: a 4-character name and 3 units need 7 + 8 + 1 + 60 = 76 bytes.
        byte[] data;
        (data = new byte[savedCount * 20 + (stageName.length() << 1) + 8])[1] = 0;
        data[2] = (byte) chapter;
        data[3] = (byte) dayCount;
        data[4] = (byte) mapCols;
        data[5] = (byte) mapRows;
        data[6] = (byte) (stageName.length() << 1);
        System.arraycopy(MIDMain.encodeString(stageName), 0, data, 7, data[6]);
        int pos = data[6] + 7;
        data[pos++] = (byte) savedCount;

        for (int n = 0; n < units.size(); n++) {
            if (((UnitStats) units.elementAt(n)).hp > 0 || ((UnitStats) units.elementAt(n)).type != 100 && ((UnitStats) units.elementAt(n)).side == 0) {
                System.arraycopy(((UnitStats) units.elementAt(n)).toBytes(), 0, data, pos, 20);
                // A unit in the middle of its action gets bytes 16 and 17 of its record, its column
                // and row, overwritten with moveCol and moveRow, its starting cell.
                if (battleState != 0 && battleState != 25 && selectedUnit == n) {
                    data[pos + 16] = (byte) moveCol;
                    data[pos + 17] = (byte) moveRow;
                }
                pos += 20;
            }
        }

        // A failed write drops the cached labels, so the list is read back from the store and
        // shows what the slot really holds.
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore("save", true)).setRecord(slot + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            saveSlotNames = null;
        }
    }

    /**
     * Restores a slot. It rebuilds units from the record, reloads the stage without its unit
     * records, checks that the map size matches, restores the day and event position, and relinks
     * the conditions. Returns false on a size mismatch or any exception, such as the index error
     * an empty 1-byte record causes.
     */
    private boolean loadGame(int slot) {
        System.gc();
        boolean loaded;

        try {
            RecordStore store;
            byte[] record = (store = RecordStore.openRecordStore("save", true)).getRecord(slot + 1);
            store.closeRecordStore();
            chapter = record[2];
            byte savedDay = record[3];
            byte savedCols = record[4];
            byte savedRows = record[5];
            units = null;
            units = new Vector();
            int pos = record[6] + 7;
            byte count = record[pos++];
            for (int n = 0; n < count; n++) {
                UnitStats unit;
                (unit = new UnitStats()).readFrom(record, pos);
                units.addElement(unit);
                pos += 20;
            }

            this.loadStage(1);
            // A save whose map size differs from the stage file is refused.
            if (mapCols != savedCols || mapRows != savedRows) {
                return false;
            }

            dayCount = savedDay;

            // Moves from the stage's first event past those whose day is at most the saved day,
            // stopping at a -1 (victory) event.
            eventIndex = 0;
            while (eventIndex < eventTexts.length && eventDays[eventIndex] <= dayCount && eventDays[eventIndex] >= 0) {
                eventIndex++;
            }

            // Rebuilds the occupancy grid from the restored units.
            for (int y = 0; y < mapRows; y++) {
                for (int x = 0; x < mapCols; x++) {
                    unitGrid[y][x] = -1;
                }
            }

            for (int n = 0; n < units.size(); n++) {
                if (((UnitStats) units.elementAt(n)).hp > 0) {
                    unitGrid[((UnitStats) units.elementAt(n)).row][((UnitStats) units.elementAt(n)).col] = (byte) n;
                }
            }

            linkConditions();
            focusFirstUnit();
            loaded = true;
        } catch (Exception e) {
            loaded = false;
        }

        return loaded;
    }

    /**
     * Replaces the unit-type parameter of victory kinds 1, 3, 4 and defeat kind 1 with the index
     * of the first unit of that type, or -1 when there is none. It must run after units is final,
     * and only once per stage load, because the parameter is overwritten.
     */
    private static void linkConditions() {
        for (int n = 0; n < victoryConds.length; n++) {
            if (victoryConds[n][0] == 1 || victoryConds[n][0] == 3 || victoryConds[n][0] == 4) {
                int m;
                for (m = 0; m < units.size(); m++) {
                    if (((UnitStats) units.elementAt(m)).type == victoryConds[n][1]) {
                        victoryConds[n][1] = (byte) m;
                        break;
                    }
                }
                if (m >= units.size()) {
                    victoryConds[n][1] = -1;
                }
            }
        }

        for (int n = 0; n < defeatConds.length; n++) {
            if (defeatConds[n][0] == 1) {
                int m;
                for (m = 0; m < units.size(); m++) {
                    if (((UnitStats) units.elementAt(m)).type == defeatConds[n][1]) {
                        defeatConds[n][1] = (byte) m;
                        break;
                    }
                }
                if (m >= units.size()) {
                    defeatConds[n][1] = -1;
                }
            }
        }
    }

    /**
     * Builds the six slot labels once. Slot 0 gets a fixed prefix and the others their number,
     * followed by the stage name and day from records of at least 5 bytes, or a "no record" text.
     */
    private static void loadSaveSlotNames() {
        if (saveSlotNames != null) {
            return;
        }
        saveSlotNames = new String[6];
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            for (int slot = 0; slot < 6; slot++) {
                StringBuffer buffer = new StringBuffer();
                if (slot == 0) {
                    buffer.append("自");
                } else {
                    buffer.append(slot);
                }
                byte[] record;
                if ((record = store.getRecord(slot + 1)).length < 5) {
                    buffer.append(".无记录");
                } else {
                    byte day = record[3];
                    byte nameLength = record[6];
                    buffer.append(".");
                    // Name bytes run from 7 to nameLength + 6, with an inclusive end as in the
                    // other decodeString calls.
                    buffer.append(MIDMain.decodeString(record, 7, nameLength + 6));
                    buffer.append("*第");
                    buffer.append(day);
                    buffer.append("日");
                }
                saveSlotNames[slot] = buffer.toString();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Portrait column for an id: 1–49 map to columns 0–48, 51–99 also to 0–48 (callers draw those
     * from the lower strip), and 100 and up to column 10. For example, 53 gives 2.
     */
    private static byte portraitIndex(byte id) {
        if (id < 50) {
            return (byte) (id - 1);
        }
        if (id < 100) {
            return (byte) (id - 51);
        }
        return 10;
    }

    /**
     * Reads the first record of the "para" store into a 9-byte buffer, ignoring errors.
     */
    private static void readSettings() {
        byte[] buffer = new byte[9];

        try {
            RecordStore store;
            (store = RecordStore.openRecordStore("para", true)).getRecord(1, buffer, 0);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Wraps a message to the 85-pixel panel width using the menu font.
     */
    private static void showInfoText(String text) {
        wrapText(text, 85, font);
    }

    /**
     * Splits text into textLines with MIDMain.wrapText, which returns 0 when the rest fits. A
     * newline just before the break is left out of the line, and the remainder starts after it.
     */
    private static void wrapText(String text, int width, Font lineFont) {
        textLines = null;
        textLines = new Vector();
        while (true) {
            int breakAt;
            if ((breakAt = MIDMain.wrapText(text, lineFont, width, false)) == 0) {
                textLines.addElement(text);
                return;
            }
            String line;
            // For example, a break after "ab\n" stores "ab" and continues with the text after the
            // newline.
            if (text.charAt(breakAt - 1) == '\n') {
                line = text.substring(0, breakAt - 1);
            } else {
                line = text.substring(0, breakAt);
            }
            textLines.addElement(line);
            text = text.substring(breakAt, text.length());
        }
    }

    /**
     * Builds the help text with the controls and rules and shows it in the message panel,
     * returning to the battle menu (25) in battle or the main menu (20) otherwise.
     */
    private static void showGameInfo() {
        String keys = "操作按键:\n 人物移动的范围和地点。\n  方向键或2,4,6,8键——控制人物移动。\n  左软键——返回菜单。\n  右软键——显示部队信息或撤消前一次操作\n";
        showMessage("游戏信息",
                new StringBuffer().append("魔兽战记之燃烧入侵 \n").append(keys)
                        .append("客服电话: \n(000)00000000\nEmail: \nservice@studio.example\n游戏说明:\n  战棋类游戏，运用己方的人物攻击敌人，每个人物会不同的法术。\n  人物在战斗中可以获得经验，经验达到一定程度就会提升等级，同时攻击力、防御力等能力也获得提升。达到一定的等级还能学习更高级的法术。\n")
                        .toString(), -1, inBattle ? 25 : 20, false);
    }

    /**
     * Starts the scrolling text screen (state 16) and continues with next when it ends. A null
     * text jumps straight to next.
     */
    private static void showScrollText(String text, int next) {
        if (text != null && text != "") {
            showInfoText(text);
            state = 16;
            scrollOffset = 0;
            returnState = next;
            return;
        }
        state = next;
    }

    private static void drawScrollText(Graphics graphics) {
        graphics.drawImage(backdropImage, originX + 64, originY + 64, 3);
        if (fadeCounter != 0) {
            return;
        }

        drawX = originX + 24;
        graphics.setClip(drawX - 1, originY + 9, 87, 110);
        int first;
        if ((first = (scrollOffset - 110) / (fontHeight + 1)) < 0) {
            first = 0;
        }

        int last;
        if ((last = scrollOffset / (fontHeight + 1)) >= textLines.size()) {
            last = textLines.size() - 1;
        }

        drawY = originY + 9 + 110 - scrollOffset + first * (fontHeight + 1);

        for (loopIndex = first; loopIndex <= last; loopIndex++) {
            drawOutlinedText(graphics, textLines.elementAt(loopIndex).toString(), drawX + 43, drawY, 0, 16777011, 17);
            drawY += fontHeight + 1;
        }

        graphics.setClip(originX + 128 - 11, originY + 128 - 11, 11, 11);
        graphics.drawImage(yesNoImage, originX + 128 - 11 - 13, originY + 128 - 11, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Checks the outcome after units fall. It returns -(n+1) if defeat condition n is met (kind 0:
     * every player unit down; kind 1: the linked unit fell), else n+1 for victory condition n
     * (kind 0: all non-player units down; kind 1: the linked unit fell), else 0. Defeat is checked
     * first.
     */
    private static int checkConditions() {
        for (loopStep = 0; loopStep < defeatConds.length; loopStep++) {
            if (defeatConds[loopStep][0] == 0) {
                innerIndex = 0;
                // Skips non-player and fallen units; reaching the end means every player unit is
                // down.
                while (innerIndex < units.size() && (((UnitStats) units.elementAt(innerIndex)).side != 0 || ((UnitStats) units.elementAt(innerIndex)).hp <= 0)) {
                    innerIndex++;
                }
                if (innerIndex >= units.size()) {
                    return -(loopStep + 1);
                }
            } else if (defeatConds[loopStep][0] == 1 && ((UnitStats) units.elementAt(defeatConds[loopStep][1])).hp <= 0) {
                return -(loopStep + 1);
            }
        }

        // Victory conditions are scanned from last to first.
        for (loopStep = victoryConds.length - 1; loopStep >= 0; loopStep--) {
            if (victoryConds[loopStep][0] == 0) {
                innerIndex = 0;
                while (innerIndex < units.size() && (((UnitStats) units.elementAt(innerIndex)).side == 0 || ((UnitStats) units.elementAt(innerIndex)).hp <= 0)) {
                    innerIndex++;
                }
                if (innerIndex >= units.size()) {
                    return loopStep + 1;
                }
            } else if (victoryConds[loopStep][0] == 1 && ((UnitStats) units.elementAt(victoryConds[loopStep][1])).hp <= 0) {
                return loopStep + 1;
            }
        }

        return 0;
    }

    /**
     * Day limits: defeat kind 2 is met when dayCount reaches its value, and victory kind 2
     * likewise. Defeat is checked first.
     */
    private static int checkDayConditions() {
        for (loopStep = 0; loopStep < defeatConds.length; loopStep++) {
            if (defeatConds[loopStep][0] == 2 && dayCount >= defeatConds[loopStep][1]) {
                return -(loopStep + 1);
            }
        }

        for (loopStep = 0; loopStep < victoryConds.length; loopStep++) {
            if (victoryConds[loopStep][0] == 2 && dayCount >= victoryConds[loopStep][1]) {
                return loopStep + 1;
            }
        }

        return 0;
    }

    /**
     * Location wins: returns 3 when a kind 3 condition's linked unit stands on terrain code 9, 4
     * when a kind 4 unit stands on code 6 or 7, and 0 otherwise.
     */
    private static int checkSpecialWin() {
        for (loopStep = 0; loopStep < victoryConds.length; loopStep++) {
            if (victoryConds[loopStep][0] == 3 || victoryConds[loopStep][0] == 4) {
                byte tile = terrain[((UnitStats) units.elementAt(victoryConds[loopStep][1])).row][((UnitStats) units.elementAt(victoryConds[loopStep][1])).col];
                if (victoryConds[loopStep][0] == 3 && tile == 9) {
                    return 3;
                }

                if (victoryConds[loopStep][0] == 4 && (tile == 6 || tile == 7)) {
                    return 4;
                }
            }
        }

        return 0;
    }

    /**
     * Draws up to three digits of the absolute value with the 4×6 digit strip, right-aligned so
     * the last digit starts 5 pixels left of x.
     */
    private static void drawSmallNumber(Graphics graphics, long value, int x, int y) {
        if (value == 0L) {
            x -= 5;
            graphics.setClip(x, y, 4, 6);
            graphics.drawImage(smallNumberImage, x, y, 20);
        } else {
            if (value < 0L) {
                value = -value;
            }

            int digits;
            if (value >= 100L) {
                digits = 3;
            } else if (value >= 10L) {
                digits = 2;
            } else {
                digits = 1;
            }

            int digitX = x - 5;

            for (int n = 0; n < digits; n++) {
                int digit;
                if (value == 0L) {
                    digit = 0;
                } else {
                    digit = (int) (value % 10L);
                    value /= 10L;
                }

                graphics.setClip(digitX, y, 4, 6);
                graphics.drawImage(smallNumberImage, digitX - digit * 4, y, 20);
                digitX -= 5;
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Sets a heal as the unit's hpChange, capped so hp does not pass its maximum, and returns 1
     * when some hp is restored. Example: hp 90 of 100 healed by 25 gives 115, so hpChange is 25 -
     * 15 = 10.
     */
    private static int applyHpChange(int index, int amount) {
        int changed = 0;
        int total = ((UnitStats) units.elementAt(index)).hp + amount;
        ((UnitStats) units.elementAt(index)).hpChange = (short) amount;
        if (total > ((UnitStats) units.elementAt(index)).getMaxHp()) {
            ((UnitStats) units.elementAt(index)).hpChange -= total - ((UnitStats) units.elementAt(index)).getMaxHp();
        }

        if (((UnitStats) units.elementAt(index)).hpChange > 0) {
            changed++;
        }

        return changed;
    }

    /**
     * Rolls damage from attacker to defender, subtracts it from the defender's pending hpChange and
     * returns 1 so callers count a hit. The base is (difference + 30) / 2 + 4, or the flatter
     * (difference + 60) / 10 + 1 below -30. A random factor of 450–550 per 500 varies it by about
     * 10%, then the skill scales it.
     */
    private static byte computeDamage(int attacker, int defender) {
        int difference;
        int base;
        if ((difference = ((UnitStats) units.elementAt(attacker)).getAttack() - ((UnitStats) units.elementAt(defender)).getDefense()) < -30) {
            base = (difference + 60) / 10 + 1;
        } else {
            base = (difference + 30) / 2 + 4;
        }

        work = Math.abs(random.nextInt()) % 7;
        int damage;
        // Example: attack 90 against defence 75 gives base (15 + 30) / 2 + 4 = 26. Roll 0 gives
        // 26*450/500 = 23 and roll 6 gives 28. Damage is never below 1.
        if ((damage = base * (500 + (work - 3) * 50 / 3) / 500) <= 0) {
            damage = 1;
        }

        // Skills 1 and 4 halve the damage, 2 and 5 take two thirds, and 3 and 6 keep it whole.
        if (currentSkill >= 1 && currentSkill <= 6) {
            if (currentSkill != 1 && currentSkill != 4) {
                if (currentSkill == 2 || currentSkill == 5) {
                    damage = (damage << 1) / 3;
                }
            } else {
                damage >>= 1;
            }
        } else if (currentSkill >= 7 && currentSkill <= 9) {
            // Skills 7, 8 and 9 multiply the damage by 1.5, 2 and 2.5.
            if (currentSkill == 7) {
                damage = damage * 3 >> 1;
            } else if (currentSkill == 8) {
                damage <<= 1;
            } else {
                damage = damage * 5 >> 1;
            }

            // these skills also cost the caster some of its own hit points
            ((UnitStats) units.elementAt(attacker)).hpChange = (short) (-((UnitStats) units.elementAt(attacker)).getMaxHp() * (8 + randomInt(5)) / 100);
            // The self-cost never exceeds the caster's current hp, so at most it brings the caster
            // to exactly 0.
            if (((UnitStats) units.elementAt(attacker)).hp + ((UnitStats) units.elementAt(attacker)).hpChange <= 0) {
                ((UnitStats) units.elementAt(attacker)).hpChange = (short) -((UnitStats) units.elementAt(attacker)).hp;
            }
        } else if (currentSkill >= 10 && currentSkill <= 12) {
            // Skill 10 takes two thirds and 11 three quarters; 12–15 are unchanged.
            if (currentSkill == 10) {
                damage = (damage << 1) / 3;
            } else if (currentSkill == 11) {
                damage = damage * 3 >> 2;
            }
        } else if (currentSkill >= 16 && currentSkill <= 21) {
            // Skills 16 and 19 take two thirds, 17 and 20 three quarters, and 18 and 21 full
            // damage.
            if (currentSkill != 16 && currentSkill != 19) {
                if (currentSkill == 17 || currentSkill == 20) {
                    damage = damage * 3 >> 2;
                }
            } else {
                damage = (damage << 1) / 3;
            }
        }

        if (damage < 1) {
            damage = 1;
        }

        ((UnitStats) units.elementAt(defender)).hpChange -= damage;
        // A blow that, with the damage already pending from the same action, brings the
        // defender's current hp to 0 or below is capped at that hp and counts as a kill.
        if (((UnitStats) units.elementAt(defender)).hp + ((UnitStats) units.elementAt(defender)).hpChange <= 0) {
            ((UnitStats) units.elementAt(defender)).hpChange = (short) -((UnitStats) units.elementAt(defender)).hp;
            killCount++;
        }

        return 1;
    }

    /**
     * Decides what follows a player unit's action: battle state 24 (victory) when a location
     * condition is met, 0 while any living player unit has not acted, otherwise 20 to start the
     * enemy phase.
     */
    private static void endUnitTurn() {
        battleState = 0;
        if (checkSpecialWin() == 0) {
            for (loopStep = 0; loopStep < units.size(); loopStep++) {
                if (((UnitStats) units.elementAt(loopStep)).side == 0 && ((UnitStats) units.elementAt(loopStep)).moveState == 0 && ((UnitStats) units.elementAt(loopStep)).hp > 0) {
                    battleState = 0;
                    return;
                }
            }

            battleState = 20;
            return;
        }
        battleState = 24;
    }

    /**
     * Flood-fills moveGrid from (x, y) with movement points. Each orthogonal step stores the
     * points left on entry: positive for empty cells, negative for occupied ones (which cannot be
     * a destination), and -100 for blocked terrain (code 10 and up, or 8). A cell is redone only
     * when reached with more points. Example: points 3 marks distance 1 with 3, distance 2 with 2
     * and distance 3 with 1.
     */
    private static void markReachable(int x, int y, int points, int side) {
        for (int dir = 1; dir <= 4; dir++) {
            int nx = x + neighbourOffsets[dir][0];
            int ny = y + neighbourOffsets[dir][1];
            if (nx >= 0 && nx < mapCols && ny >= 0 && ny < mapRows && moveGrid[ny][nx] > -100 && Math.abs(moveGrid[ny][nx]) < points) {
                if (terrain[ny][nx] < 10 && terrain[ny][nx] != 8) {
                    // Opposing units block movement; their cell is marked but not expanded. Allied
                    // cells are marked negative yet still passed through.
                    if (unitGrid[ny][nx] > -1 && ((UnitStats) units.elementAt(unitGrid[ny][nx])).side != side) {
                        moveGrid[ny][nx] = (byte) -points;
                    } else {
                        if (unitGrid[ny][nx] > -1) {
                            moveGrid[ny][nx] = (byte) -points;
                        } else {
                            moveGrid[ny][nx] = (byte) points;
                        }

                        if (points > 1) {
                            // movement stops next to an enemy unit
                            int next;
                            for (next = 1; next <= 4; next++) {
                                int ax = nx + neighbourOffsets[next][0];
                                int ay = ny + neighbourOffsets[next][1];
                                byte occupant;
                                if (ax >= 0 && ax < mapCols && ay >= 0 && ay < mapRows && (occupant = unitGrid[ay][ax]) > -1
                                        && ((UnitStats) units.elementAt(occupant)).side != side) {
                                    break;
                                }
                            }
                            if (next > 4) {
                                markReachable(nx, ny, points - 1, side);
                            }
                        }
                    }
                } else {
                    moveGrid[ny][nx] = -100;
                }
            }
        }
    }

    /**
     * Marks the cells at neighbourOffsets 1 to count around (x, y) as targets (value 1). count 4
     * gives the orthogonal neighbours and 8 adds the diagonals.
     */
    private static void markRange(int x, int y, int count) {
        for (loopStep = 1; loopStep <= count; loopStep++) {
            cellX = x + neighbourOffsets[loopStep][0];
            cellY = y + neighbourOffsets[loopStep][1];
            if (cellX >= 0 && cellX < mapCols && cellY >= 0 && cellY < mapRows) {
                moveGrid[cellY][cellX] = 1;
            }
        }
    }

    /**
     * Returns a random integer from 0 to bound - 1.
     */
    private static int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * One battlefield tick: updates the animation counters, then handles cursor and popup input
     * for battle states below 10, or otherwise runs the automatic step of the current battle
     * state.
     */
    private static void updateBattle() {
        delay = 120;
        lastState = 40;
        tickCount++;
        if (tickCount > 1073741823) {
            tickCount = 0;
        }
        if ((tickCount & 3) == 0) {
            frameFlip = (short) (frameFlip + 1 & 1);
            needsRedraw = true;
        }
        // Even ticks also request a redraw so the selector animation keeps updating.
        if ((tickCount & 1) == 0) {
            needsRedraw = true;
        }
        unitAnimFrame++;
        if (battleState != 30 && battleState != 33) {
            if (unitAnimFrame > 9) {
                unitAnimFrame = 0;
            }
        } else if (unitAnimFrame > 4) {
            unitAnimFrame = 0;
        } else {
            needsRedraw = true;
        }
        // Player input: key -6 opens the battle menu, confirm keys go to handleFire, -7 to
        // cancelMove, and directions move the popup highlight or the cursor.
        if (battleState < 10) {
            if (softKey == -6) {
                menuIndex = 0;
                menuCount = battleMenuItems.length;
                state = 25;
            } else if (softKey != KEY_NUM5 && softKey != -10) {
                if (softKey == -7) {
                    cancelMove();
                } else {
                    work = 0;
                    if (pressedKey != 0) {
                        work = pressedKey;
                        pressedKey = 0;
                        repeatToggle = 0;
                    } else if (heldKey != 0) {
                        // A held direction repeats from the second tick on, and then every tick.
                        repeatToggle++;
                        if (repeatToggle > 1) {
                            work = heldKey;
                        }
                    }
                    if (battleState == 2) {
                        if (work != 0) {
                            unitAnimFrame = 0;
                        }
                        switch (work) {
                            case -2:
                            case -1:
                                optionIndex--;
                                if (optionIndex < 0) {
                                    optionIndex = optionCount - 1;
                                }
                                break;
                            case 1:
                            case 2:
                                optionIndex++;
                                if (optionIndex >= optionCount) {
                                    optionIndex = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // The cursor moves one cell. The map scrolls by a cell when the cursor
                        // would leave the view and stops at the map edges.
                        switch (work) {
                            case -2:
                                if (cursorRow > 0) {
                                    cursorRow--;
                                    if (mapOffsetY + cursorRow * 10 < 0 && mapOffsetY != 0) {
                                        mapOffsetY += 10;
                                        if (mapOffsetY > 0) {
                                            mapOffsetY = 0;
                                            break;
                                        }
                                        needsRedraw = true;
                                    }
                                }
                                break;
                            case -1:
                                if (cursorCol > 0) {
                                    cursorCol--;
                                    if (mapOffsetX + cursorCol * 16 < 0 && mapOffsetX != 0) {
                                        mapOffsetX += 16;
                                        if (mapOffsetX > 0) {
                                            mapOffsetX = 0;
                                            break;
                                        }
                                        needsRedraw = true;
                                    }
                                }
                                break;
                            case 1:
                                if (cursorCol < mapCols - 1) {
                                    cursorCol++;
                                    // Moving right scrolls once the cell's right edge passes 128,
                                    // never below 128 - mapCols*16; for example, a 12-column map
                                    // stops at -64.
                                    if (mapOffsetX + (cursorCol + 1) * 16 > 128) {
                                        work = 128 - mapCols * 16;
                                        if (mapOffsetX != work) {
                                            mapOffsetX -= 16;
                                            if (mapOffsetX < work) {
                                                if (mapOffsetX / 16 + 1 != work / 16) {
                                                    needsRedraw = true;
                                                }
                                                mapOffsetX = work;
                                                break;
                                            }
                                            needsRedraw = true;
                                        }
                                    }
                                }
                                break;
                            case 2:
                                if (cursorRow < mapRows - 1) {
                                    cursorRow++;
                                    // Moving down uses the 92-pixel map view and the limit 92 -
                                    // mapRows*10.
                                    if (mapOffsetY + (cursorRow + 1) * 10 > 92) {
                                        work = 92 - mapRows * 10;
                                        if (mapOffsetY != work) {
                                            mapOffsetY -= 10;
                                            if (mapOffsetY < work) {
                                                if (mapOffsetY / 10 + 1 != work / 10) {
                                                    needsRedraw = true;
                                                }
                                                mapOffsetY = work;
                                                break;
                                            }
                                            needsRedraw = true;
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else {
                handleFire();
            }
            softKey = 0;
            return;
        }
        switch (battleState) {
            // Starts the turn of enemy unit selectedUnit. Units on the player side, finished or
            // dead are skipped. Otherwise the view centres on the unit and its reach is computed
            // with side 1.
            case 10:
                delay = 1;
                unitAnimFrame = 0;
                targetUnit = 0;
                cellY = 0;
                cellX = 0;
                lowestStrength = 1000;
                if (((UnitStats) units.elementAt(selectedUnit)).side != 0 && ((UnitStats) units.elementAt(selectedUnit)).moveState == 0 && ((UnitStats) units.elementAt(selectedUnit)).hp > 0) {
                    centerOn(selectedUnit);
                    for (int y = 0; y < mapRows; y++) {
                        for (int x = 0; x < mapCols; x++) {
                            moveGrid[y][x] = 0;
                        }
                    }
                    // Its own cell is first set to the full movePoints so the flood fill cannot
                    // overwrite it, then to 1 so staying in place remains a candidate.
                    moveGrid[((UnitStats) units.elementAt(selectedUnit)).row][((UnitStats) units.elementAt(selectedUnit)).col] = ((UnitStats) units.elementAt(selectedUnit)).movePoints;
                    markReachable(((UnitStats) units.elementAt(selectedUnit)).col, ((UnitStats) units.elementAt(selectedUnit)).row, ((UnitStats) units.elementAt(selectedUnit)).movePoints, 1);
                    moveGrid[((UnitStats) units.elementAt(selectedUnit)).row][((UnitStats) units.elementAt(selectedUnit)).col] = 1;
                    battleState = 11;
                    return;
                }
                battleState = 13;
                return;
            case 11: {
                // enemy AI: pick the best reachable cell to heal from or attack from
                delay = 10;
                int healCol = 0;
                int healRow = 0;
                int fromCol = 0;
                int fromRow = 0;
                bestScore = 0;
                // Every positive cell is a candidate standing cell. Each target cell is scored
                // only once, because scoring adds ±50 and later checks skip magnitudes of 50 or
                // more.
                for (int y = 0; y < mapRows; y++) {
                    for (int x = 0; x < mapCols; x++) {
                        if (moveGrid[y][x] > 0) {
                            // Units with frame 4 consider healing. For each cell within
                            // getSkillReach offsets, they sum the missing hp of non-player units in
                            // the getSkillArea area, each capped at what the heal would restore.
                            if (((UnitStats) units.elementAt(selectedUnit)).frame == 4) {
                                for (int step = 0; step <= MIDMain.getSkillReach(((UnitStats) units.elementAt(selectedUnit)).skill); step++) {
                                    int targetY = y + neighbourOffsets[step][1];
                                    int targetX = x + neighbourOffsets[step][0];
                                    if (targetY >= 0 && targetY < mapRows && targetX >= 0 && targetX < mapCols && Math.abs(moveGrid[targetY][targetX]) < 50) {
                                        int score = 0;
                                        for (int area = 0; area <= MIDMain.getSkillArea(((UnitStats) units.elementAt(selectedUnit)).skill); area++) {
                                            int areaY = targetY + neighbourOffsets[area][1];
                                            int areaX = targetX + neighbourOffsets[area][0];
                                            byte occupant;
                                            if (areaY >= 0 && areaY < mapRows && areaX >= 0 && areaX < mapCols
                                                    && (occupant = unitGrid[areaY][areaX]) >= 0) {
                                                int missing = 0;
                                                if (((UnitStats) units.elementAt(occupant)).side != 0) {
                                                    missing = ((UnitStats) units.elementAt(occupant)).getMaxHp() - ((UnitStats) units.elementAt(occupant)).hp;
                                                }
                                                if (area == 0) {
                                                    work = 50;
                                                } else if (area <= 4) {
                                                    work = 40;
                                                } else {
                                                    work = 30;
                                                }
                                                // The heal cap grows 10% per level above 1; for
                                                // example, the centre cell at level 3 gives 50 +
                                                // 2*50/10 = 60.
                                                work += (((UnitStats) units.elementAt(selectedUnit)).level - 1) * work / 10;
                                                if (missing > work) {
                                                    missing = work;
                                                }
                                                score += missing;
                                            }
                                        }
                                        if (score > bestScore) {
                                            bestScore = score;
                                            healRow = targetY;
                                            healCol = targetX;
                                            fromCol = x;
                                            fromRow = y;
                                        }
                                        if (moveGrid[targetY][targetX] > 0) {
                                            moveGrid[targetY][targetX] += 50;
                                        } else {
                                            moveGrid[targetY][targetX] -= 50;
                                        }
                                    }
                                }
                            } else {
                                // Otherwise the unit attacks. Among player units within range of a
                                // standing cell it picks the one with the lowest defence plus hp,
                                // standing on the first cell found that reaches it.
                                for (int step = 1; step <= ((UnitStats) units.elementAt(selectedUnit)).attackReach; step++) {
                                    int targetY = y + neighbourOffsets[step][1];
                                    int targetX = x + neighbourOffsets[step][0];
                                    if (targetY >= 0 && targetY < mapRows && targetX >= 0 && targetX < mapCols) {
                                        byte occupant = unitGrid[targetY][targetX];
                                        if (Math.abs(moveGrid[targetY][targetX]) < 50 && occupant != -1) {
                                            int strength;
                                            if (((UnitStats) units.elementAt(occupant)).side == 0 && (strength = ((UnitStats) units.elementAt(occupant))
                                                    .getDefense() + ((UnitStats) units.elementAt(occupant)).hp) < lowestStrength) {
                                                lowestStrength = strength;
                                                targetUnit = occupant;
                                                cellY = y;
                                                cellX = x;
                                            }
                                            if (moveGrid[targetY][targetX] > 0) {
                                                moveGrid[targetY][targetX] += 50;
                                            } else {
                                                moveGrid[targetY][targetX] -= 50;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                delay = 200;
                // Nothing to heal or attack: the unit finishes without moving.
                if (bestScore <= 0 && lowestStrength == 1000) {
                    ((UnitStats) units.elementAt(selectedUnit)).moveState = 1;
                    battleState = 13;
                    return;
                }
                // Healing wins whenever it scored, and is carried out as skill 25.
                if (bestScore > 0) {
                    targetCol = healCol;
                    targetRow = healRow;
                    cellX = fromCol;
                    cellY = fromRow;
                    currentSkill = 25;
                } else {
                    currentSkill = 0;
                    targetCol = ((UnitStats) units.elementAt(targetUnit)).col;
                    targetRow = ((UnitStats) units.elementAt(targetUnit)).row;
                }
                // Moves the unit and centres the view; the chosen target is shown next tick, after
                // a 400 ms pause.
                unitGrid[((UnitStats) units.elementAt(selectedUnit)).row][((UnitStats) units.elementAt(selectedUnit)).col] = -1;
                ((UnitStats) units.elementAt(selectedUnit)).col = (byte) cellX;
                ((UnitStats) units.elementAt(selectedUnit)).row = (byte) cellY;
                unitGrid[cellY][cellX] = (byte) selectedUnit;
                battleState = 12;
                delay = 400;
                centerOn(selectedUnit);
                return;
            }
            // Puts the cursor on the target and starts the effect animation.
            case 12:
                cursorCol = targetCol;
                cursorRow = targetRow;
                unitAnimFrame = 0;
                battleState = 30;
                delay = 10;
                return;
            // Advances to the next enemy unit that is alive and has not acted. After the last one,
            // the phase ends.
            case 13:
                delay = 10;
                selectedUnit++;
                while (selectedUnit < units.size() && (((UnitStats) units.elementAt(selectedUnit)).side == 0 || ((UnitStats) units.elementAt(selectedUnit)).moveState != 0
                        || ((UnitStats) units.elementAt(selectedUnit)).hp <= 0)) {
                    selectedUnit++;
                }
                if (selectedUnit >= units.size()) {
                    battleState = 20;
                    return;
                }
                battleState = 10;
                return;
            // First pass (player phase over) announces the enemy phase and saves automatically
            // through battle state 25. Second pass (enemy phase over) checks the day limits,
            // readies all units, starts the next day and announces it.
            case 20:
                delay = 1;
                currentSkill = 0;
                if (attackPhaseFlag == 0) {
                    selectedUnit = 0;
                    attackPhaseFlag = 1;
                    showBattleMessage("敌军行动", 1000, 25);
                    return;
                }
                work = checkDayConditions();
                if (work > 0) {
                    battleState = 24;
                    return;
                }
                if (work < 0) {
                    state = 5;
                    return;
                }
                // New day: every unit may act again.
                for (int n = 0; n < units.size(); n++) {
                    ((UnitStats) units.elementAt(n)).moveState = 0;
                }
                focusFirstUnit();
                attackPhaseFlag = 0;
                dayCount++;
                showBattleMessage(new StringBuffer().append("第 ").append(dayCount).append(" 日").toString(), 1000, 22);
                return;
            // Message wait: ends when the timer runs out or a soft key or direction key has been
            // pressed.
            case 21:
            case 47:
                delay = 100;
                if (timer > 0) {
                    timer--;
                }
                if (softKey == 0 && pressedKey == 0 && timer != 0) {
                    break;
                }
                battleState = battleReturnState;
                softKey = 0;
                pressedKey = 0;
                heldKey = 0;
                return;
            case 22:
                // Events fire at the start of the day after their stored day (an event with day 0
                // fires at the start of day 1), up to day 100.
                if (eventIndex < eventTexts.length && eventDays[eventIndex] == dayCount - 1 && dayCount <= 100) {
                    battleState = 45;
                    return;
                }
                showBattleMessage("我军行动", 1000, 0);
                return;
            // At battle start, announces the current day.
            case 23:
                showBattleMessage(new StringBuffer().append("第 ").append(dayCount).append(" 日").toString(), 1000, 22);
                return;
            // Victory: dayCount 255 marks the epilogue. Events with day -1 play first, then state
            // 4.
            case 24:
                dayCount = 255;
                while (eventIndex < eventTexts.length && eventDays[eventIndex] != -1) {
                    eventIndex++;
                }
                if (eventIndex < eventTexts.length) {
                    battleState = 45;
                    return;
                }
                state = 4;
                return;
            // Automatic save in slot 0, then the enemy AI starts at battle state 10 behind a
            // half-second timed screen.
            case 25:
                delay = 1;
                loadSaveSlotNames();
                saveGame(0);
                battleState = 10;
                showTimedScreen(500, 40, false);
                return;
            // Waits for the effect animation to finish, i.e. for unitAnimFrame to return to 0.
            case 30:
            case 31:
                if (unitAnimFrame == 0) {
                    battleState = 32;
                    return;
                }
                break;
            // Resolves the action at the cursor into pending hpChange values and marks the actor as
            // finished.
            case 32: {
                for (int y = 0; y < mapRows; y++) {
                    for (int x = 0; x < mapCols; x++) {
                        moveGrid[y][x] = 0;
                    }
                }
                int hits = 0;
                killCount = 0;
                // Skills 1–3 are joint attacks: every non-confused living unit of the actor's side
                // within getSkillArea offsets of the target strikes it. When exactly one such
                // unit is found, the actor makes a plain attack (skill 0) instead.
                if (currentSkill >= 1 && currentSkill <= 3) {
                    work = 0;
                    for (int step = 1; step <= MIDMain.getSkillArea(currentSkill); step++) {
                        int y = cursorRow + neighbourOffsets[step][1];
                        int x = cursorCol + neighbourOffsets[step][0];
                        if (y >= 0 && y < mapRows && x >= 0 && x < mapCols) {
                            aux = unitGrid[y][x];
                            if (aux >= 0 && ((UnitStats) units.elementAt(aux)).side == ((UnitStats) units.elementAt(selectedUnit)).side
                                    && ((UnitStats) units.elementAt(aux)).moveState != 10 && ((UnitStats) units.elementAt(aux)).hp > 0) {
                                work++;
                            }
                        }
                    }
                    if (work == 1) {
                        currentSkill = 0;
                        hits = computeDamage(selectedUnit, targetUnit);
                    } else {
                        for (int step = 1; step <= MIDMain.getSkillArea(currentSkill); step++) {
                            int y = cursorRow + neighbourOffsets[step][1];
                            int x = cursorCol + neighbourOffsets[step][0];
                            if (y >= 0 && y < mapRows && x >= 0 && x < mapCols) {
                                aux = unitGrid[y][x];
                                if (aux >= 0 && ((UnitStats) units.elementAt(aux)).side == ((UnitStats) units.elementAt(selectedUnit)).side
                                        && ((UnitStats) units.elementAt(aux)).moveState != 10 && ((UnitStats) units.elementAt(aux)).hp > 0) {
                                    hits += computeDamage(aux, targetUnit);
                                }
                            }
                        }
                    }
                } else if (currentSkill >= 4 && currentSkill <= 6) {
                    // Skills 4–6 hit every living opposing unit in the ring around the cursor,
                    // which is the caster's own cell.
                    for (int step = 1; step <= MIDMain.getSkillArea(currentSkill); step++) {
                        int y = cursorRow + neighbourOffsets[step][1];
                        int x = cursorCol + neighbourOffsets[step][0];
                        if (y >= 0 && y < mapRows && x >= 0 && x < mapCols) {
                            aux = unitGrid[y][x];
                            if (aux >= 0 && ((UnitStats) units.elementAt(aux)).side != ((UnitStats) units.elementAt(selectedUnit)).side
                                    && ((UnitStats) units.elementAt(aux)).hp > 0) {
                                hits += computeDamage(selectedUnit, aux);
                            }
                        }
                    }
                } else {
                    // Other skills and attacks act on the area from offset 0 to getSkillArea
                    // around the cursor: codes 22–25 heal allies, and the rest damage opponents.
                    for (int step = 0; step <= MIDMain.getSkillArea(currentSkill); step++) {
                        int y = cursorRow + neighbourOffsets[step][1];
                        int x = cursorCol + neighbourOffsets[step][0];
                        if (y >= 0 && y < mapRows && x >= 0 && x < mapCols) {
                            aux = unitGrid[y][x];
                            if (aux >= 0) {
                                if (currentSkill >= 22 && currentSkill <= 25) {
                                    if (((UnitStats) units.elementAt(aux)).side == ((UnitStats) units.elementAt(selectedUnit)).side
                                            && ((UnitStats) units.elementAt(aux)).moveState != 10 && ((UnitStats) units.elementAt(aux)).hp > 0) {
                                        // Heal amounts by ring: skill 25 gives 50, 40 or 30; codes
                                        // 22–24 give 35, 25 or 20 plus 10 per code above 22, so
                                        // code 23 heals 45 at the centre.
                                        if (currentSkill == 25) {
                                            if (step == 0) {
                                                work = 50;
                                            } else if (step <= 4) {
                                                work = 40;
                                            } else {
                                                work = 30;
                                            }
                                        } else if (step == 0) {
                                            work = 35 + (currentSkill - 22) * 10;
                                        } else if (step <= 4) {
                                            work = 25 + (currentSkill - 22) * 10;
                                        } else {
                                            work = 20 + (currentSkill - 22) * 10;
                                        }
                                        // Then adds 10% per level above 1 and a random extra of up
                                        // to 10%; for example, 45 at level 4 becomes 58, plus 0–5.
                                        work += (((UnitStats) units.elementAt(selectedUnit)).level - 1) * work / 10;
                                        work += randomInt(work / 10 + 1);
                                        hits += applyHpChange(aux, work);
                                    }
                                } else if (((UnitStats) units.elementAt(aux)).side != ((UnitStats) units.elementAt(selectedUnit)).side
                                        && ((UnitStats) units.elementAt(aux)).hp > 0) {
                                    hits += computeDamage(selectedUnit, aux);
                                }
                            }
                        }
                    }
                }
                ((UnitStats) units.elementAt(selectedUnit)).moveState = 1;
                // With no hp change to show, goes straight to the experience and level checks.
                unitAnimFrame = 0;
                if (hits > 0) {
                    battleState = 33;
                    return;
                }
                battleState = 35;
                return;
            }
            // After the numbers finish, player heroes gain 24 experience if the action killed a
            // unit, otherwise 11.
            case 33:
                if (unitAnimFrame == 0) {
                    if (((UnitStats) units.elementAt(selectedUnit)).type < 100 && ((UnitStats) units.elementAt(selectedUnit)).side == 0) {
                        if (killCount > 0) {
                            ((UnitStats) units.elementAt(selectedUnit)).exp += 24;
                        } else {
                            ((UnitStats) units.elementAt(selectedUnit)).exp += 11;
                        }
                    }
                    battleState = 35;
                    return;
                }
                break;
            // Applies pending hp changes, removes fallen units from the grid and queues their
            // death lines, then recentres on the actor. It continues with the death lines first,
            // then the outcome checks if anyone fell, otherwise the next unit or turn step.
            case 34: {
                int fallen = 0;
                for (int n = 0; n < units.size(); n++) {
                    // Only living units with a pending change are updated; each change is applied
                    // once and then cleared.
                    if (((UnitStats) units.elementAt(n)).hp > 0 && ((UnitStats) units.elementAt(n)).hpChange != 0) {
                        ((UnitStats) units.elementAt(n)).hp += ((UnitStats) units.elementAt(n)).hpChange;
                        if (((UnitStats) units.elementAt(n)).hp <= 0) {
                            fallen++;
                            unitGrid[((UnitStats) units.elementAt(n)).row][((UnitStats) units.elementAt(n)).col] = -1;
                            moveGrid[((UnitStats) units.elementAt(n)).row][((UnitStats) units.elementAt(n)).col] = 1;
                            if (((UnitStats) units.elementAt(n)).type != 100) {
                                // Type 100 units get no death line; other fallen units queue their
                                // type in defeatedIds.
                                defeatedIds[defeatedCount] = ((UnitStats) units.elementAt(n)).type;
                                defeatedCount++;
                            }
                        }
                        ((UnitStats) units.elementAt(n)).hpChange = 0;
                    }
                }
                // Moves the cursor back to the actor and recentres if its cell is off screen.
                cursorCol = ((UnitStats) units.elementAt(selectedUnit)).col;
                cursorRow = ((UnitStats) units.elementAt(selectedUnit)).row;
                drawX = cursorCol * 16 + mapOffsetX;
                drawY = cursorRow * 10 + mapOffsetY;
                if (drawX < 0 || drawX + 16 > 128 || drawY < 0 || drawY + 10 > 128) {
                    centerOn(selectedUnit);
                }
                delay = 1;
                // The player phase continues with endUnitTurn, the enemy phase with battle state
                // 13.
                if (attackPhaseFlag == 0) {
                    needsRedraw = true;
                    if (defeatedCount > 0) {
                        battleState = 46;
                        return;
                    }
                    if (fallen > 0) {
                        work = checkConditions();
                        if (work == 0) {
                            endUnitTurn();
                            return;
                        }
                        if (work > 0) {
                            battleState = 24;
                            return;
                        }
                        state = 5;
                        return;
                    }
                    endUnitTurn();
                    return;
                }
                if (defeatedCount > 0) {
                    needsRedraw = true;
                    battleState = 46;
                    return;
                }
                if (fallen > 0) {
                    work = checkConditions();
                    if (work == 0) {
                        needsRedraw = true;
                        battleState = 13;
                        return;
                    }
                    if (work > 0) {
                        battleState = 24;
                        return;
                    }
                    state = 5;
                    return;
                }
                needsRedraw = true;
                battleState = 13;
                return;
            }
            case 35:
                // level up while experience allows, learning stronger skills at levels 4 and 8
                loopStep = 0;
                innerIndex = 0;
                // Each 100 experience gives a level, and missing hp and mp stay the same while the
                // maximums grow. Skills come in groups of three: at levels 4–7 the first skill of
                // a group upgrades once, and from level 8 the first or second; for example, skill
                // 7 becomes 8 at level 4 and 9 at level 8.
                while (((UnitStats) units.elementAt(selectedUnit)).exp >= 100) {
                    ((UnitStats) units.elementAt(selectedUnit)).exp -= 100;
                    work = ((UnitStats) units.elementAt(selectedUnit)).getMaxMp() - ((UnitStats) units.elementAt(selectedUnit)).mp;
                    aux = ((UnitStats) units.elementAt(selectedUnit)).getMaxHp() - ((UnitStats) units.elementAt(selectedUnit)).hp;
                    ((UnitStats) units.elementAt(selectedUnit)).level++;
                    ((UnitStats) units.elementAt(selectedUnit)).mp = (short) (((UnitStats) units.elementAt(selectedUnit)).getMaxMp() - work);
                    ((UnitStats) units.elementAt(selectedUnit)).hp = (short) (((UnitStats) units.elementAt(selectedUnit)).getMaxHp() - aux);
                    if (((UnitStats) units.elementAt(selectedUnit)).level >= 8) {
                        if ((((UnitStats) units.elementAt(selectedUnit)).skill - 1) % 3 < 2) {
                            ((UnitStats) units.elementAt(selectedUnit)).skill++;
                            innerIndex = 1;
                        }
                    } else if (((UnitStats) units.elementAt(selectedUnit)).level >= 4 && (((UnitStats) units.elementAt(selectedUnit)).skill - 1) % 3 < 1) {
                        ((UnitStats) units.elementAt(selectedUnit)).skill++;
                        innerIndex = 1;
                    }
                    loopStep++;
                }
                // Announces the new level before battle state 34 applies the hp changes.
                if (loopStep > 0) {
                    dialogText = new StringBuffer().append(MIDMain.getUnitName(((UnitStats) units.elementAt(selectedUnit)).type)).append("成为")
                            .append(((UnitStats) units.elementAt(selectedUnit)).level).append("级").toString();
                    showBattleMessage(dialogText, 1000, 34);
                    return;
                }
                battleState = 34;
                return;
            // Event page: shown for up to 40 ticks of 100 ms, then battle state 41.
            case 40:
                delay = 100;
                timer = 40;
                battleReturnState = 41;
                battleState = 47;
                return;
            // With more than two lines left, shows the next page; otherwise moves on to the next
            // event that is due, or finishes.
            case 41:
                delay = 1;
                if (textLines.size() - scrollOffset > 2) {
                    scrollOffset += 2;
                    battleState = 40;
                    return;
                }
                eventIndex++;
                // After victory (dayCount 255) every remaining event plays; otherwise only those
                // due on this day.
                if (eventIndex < eventTexts.length && (dayCount == 255 || eventDays[eventIndex] == dayCount - 1)) {
                    battleState = 45;
                    return;
                }
                if (dayCount == 255) {
                    state = 4;
                    return;
                }
                battleState = 22;
                return;
            // Death-line page, with the same timing, then battle state 43.
            case 42:
                delay = 100;
                timer = 40;
                battleReturnState = 43;
                battleState = 47;
                return;
            // Moves through the remaining pages and fallen units. After the last death line the
            // queue is reset and the battle outcome is checked.
            case 43:
                delay = 1;
                if (textLines.size() - scrollOffset > 2) {
                    scrollOffset += 2;
                    battleState = 42;
                    return;
                }
                defeatedIndex++;
                if (defeatedIndex >= defeatedCount) {
                    defeatedIndex = 0;
                    defeatedCount = 0;
                    work = checkConditions();
                    if (work == 0) {
                        needsRedraw = true;
                        if (attackPhaseFlag == 0) {
                            endUnitTurn();
                            return;
                        }
                        battleState = 13;
                        return;
                    }
                    if (work > 0) {
                        battleState = 24;
                        return;
                    }
                    state = 5;
                    return;
                }
                battleState = 46;
                return;
            // Prepares an event: the speaker's name and the event text, wrapped to 94 pixels.
            case 45:
                delay = 1;
                scrollOffset = 0;
                wrapText(new StringBuffer().append(MIDMain.getUnitName(eventSpeakers[eventIndex])).append(": ").append(eventTexts[eventIndex]).toString(), 94, smallFont);
                battleState = 40;
                return;
            // Prepares a death line from MIDMain.getUnitQuote for the next fallen unit type.
            case 46:
                delay = 1;
                scrollOffset = 0;
                wrapText(new StringBuffer().append(MIDMain.getUnitName(defeatedIds[defeatedIndex])).append(":").append(MIDMain.getUnitQuote(defeatedIds[defeatedIndex])).toString(), 94, smallFont);
                battleState = 42;
                return;
            // Victory clean-up: keeps the surviving heroes, drops the stage images, then goes to
            // state 6.
            case 48:
                removeFallenUnits();
                releaseImages();
                delay = 1;
                state = 6;
                return;
            // Defeat clean-up, then state 7.
            case 49:
                removeFallenUnits();
                releaseImages();
                delay = 1;
                state = 7;
                break;
            default:
                break;
        }
    }
}
