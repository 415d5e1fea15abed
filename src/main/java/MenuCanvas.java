/*
 * Runs the game's front end as a state machine keyed by screenState: splash and intro, main and
 * pause menus, text pages, race results, mode and team choice, the two-handset host and join
 * waits, a global scorecard fetched over HTTP, and a country picker. paint draws whatever
 * screenState names. Some states are passing steps: painting them acts and then moves to another
 * state, for example sound toggling, exit, and the handoff to the game screen. keyPressed and
 * handleFire move between states, and tick drives the slide and spinner animations, keeps the
 * music going and repaints. Game, scores, profile and network objects are reached through the
 * midlet, which this canvas shares with the other screens.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MenuCanvas extends Canvas {
    /**
     * Owning midlet. It supplies screen size and centre, the game canvas, the score and profile
     * stores, the display, and the host and search objects used for two-player games.
     */
    FormulaFirestorm midlet;
    /**
     * Set by LEFT/RIGHT on the team screen: 1 steps to the next team, 2 to the previous one. tick
     * reads it when the slide-out animation ends.
     */
    int turnDirection;
    /**
     * Team-screen slide position. From 0 to 140 the car slides in and stops; above 140 it slides
     * out until 380, then wraps to 0. The car is drawn at x = 260 - slideOffset, so 140 puts it at
     * x 120, the centre of a 240-wide screen.
     */
    int slideOffset;
    /**
     * Frame counter for the connecting screens (states 40 and 41). tick steps it through 0..33 and
     * wraps it back to 0.
     */
    int animTick;
    /**
     * Index into deviceNames of the handset highlighted on the join screen.
     */
    int selectedPlayer;
    /**
     * Current screen number. It drives both paint and input. Main-menu picks map to 10..16,
     * pause-menu picks to 20..23, results use 24..29, game setup uses 30..32, the network waits
     * use 40 and 41, the country picker is 60, and 61 and 62 hand the display to the game.
     */
    int screenState;
    /**
     * Width in pixels of the splash progress bar. Each splash paint adds 5, so the bar reaches 100
     * and leaves the splash after 20 paints.
     */
    int loadProgress;
    /**
     * Highlighted row, shared by the main, pause and result menus. handleFire turns it into a
     * state: 10 + index from the main menu, 20 + index from the pause menu.
     */
    int menuIndex;
    /**
     * 0 means music on, 1 means off. State 12 flips it.
     */
    int soundState;
    /**
     * First scorecard line shown. keyPressed keeps it between 0 and 5.
     */
    int scrollOffset;
    /**
     * Entry count read from the end of the scorecard response. It sizes scoreLines.
     */
    int scoreCount;
    /**
     * Row on the create/join menu: 0 creates a game, 1 joins one.
     */
    int joinIndex;
    /**
     * Row on the mode menu: 0 is single player, 1 is multiplayer.
     */
    int modeChoice;
    /**
     * Chosen team, 0..3, in the order blue, green, red, yellow. The team screen and the ranking
     * screen both use this order to pick car images.
     */
    int teamIndex;

    /**
     * Scorecard lines split out of the server response by parseScores. State 28 reads them.
     */
    String[] scoreLines;
    /**
     * Handset names found by the Bluetooth search. They are re-read on every paint of state 41 and
     * stay null until the search reports some.
     */
    String[] deviceNames;

    /**
     * Set on the first connecting-screen frame after the other handset is known. That first frame
     * zeroes animTick so the progress bar fills from empty. The flag also hides the cancel label.
     */
    boolean started;
    /**
     * True when this handset hosts the game. The time screen (24) draws the blue ranking car for a
     * host and the green one otherwise.
     */
    boolean creatingGame;
    /**
     * Set when FIRE picks a handset on the join screen. The next paint of state 41 connects to
     * that handset and clears the flag, so each press makes one connect call.
     */
    boolean pendingJoin;

    /**
     * Two bitmap-font palettes. drawMenuItems uses index 0 for the highlighted item and index 1
     * for the rest.
     */
    private static final int[][] fontColors = {{0, 0xFFE2AB, 0}, {0, 0xFFFFFF, 0}};

    /**
     * Upper-case digits for the two hex characters of each percent-escape.
     */
    private static final String HEX = "0123456789ABCDEF";

    BitmapFont font;
    /**
     * Raw scorecard response body. fetchScores builds it and parseScores consumes it as it splits.
     */
    private String response;
    /**
     * Intro MIDI player. It stays null if it could not be created. Every start and stop call on it
     * is wrapped in a catch, so a missing player only means silence.
     */
    Player music;
    /**
     * Digit images 0..9, indexed by digit value, used to draw the four-digit score on state 25.
     */
    Image[] scoreDigits = new Image[10];
    /**
     * Three spinner frames for the connecting screens. animTick 0..9 shows the first, 10..19 the
     * second and 20..31 the third.
     */
    Image spinnerFrame1;
    Image spinnerFrame2;
    Image spinnerFrame3;
    /**
     * Empty bar frame. Up to ten progressTick images are drawn inside it, 8 pixels apart, starting
     * at x 81.
     */
    Image progressBar;
    Image progressTick;
    Image teamBg;
    Image cursorImage;
    Image buttonBg;
    Image introBg;
    Image menuBg;
    Image logo;
    Image pressIcon;
    /**
     * Large car images shown on the team-selection screen.
     */
    Image carBlue;
    Image carGreen;
    Image carRed;
    Image carYellow;
    /**
     * Small car images used for the finishing order (state 26) and the race-time screen (state
     * 24).
     */
    Image rankCarBlue;
    Image rankCarGreen;
    Image rankCarRed;
    Image rankCarYellow;
    Image scoreLabel;

    /**
     * The order of this array matters. Entry i leads to state 10 + i, and entry 2 is relabelled by
     * the sound toggle so it shows the current setting.
     */
    String[] mainMenuItems = {"Start Game", "Instructions", "Sound ON", "Top Score", "Global Scorecard", "About Blowfish Games", "Exit"};
    /**
     * Entry i leads to state 20 + i: continue, new game, main menu, exit.
     */
    String[] pauseMenuItems = {"Continue Game", "New Game", "Main menu", "Exit"};
    String[] modeItems = {"Single Player", "Multi Player"};
    String[] resultItems = {"Submit Score", "Play again"};
    String[] joinItems = {"create game", "join game"};

    String[] globalInfoLines = {"Retrieval of Global", "Scorecard will depend", "on carrier networks", "and handset compatibility"};
    String[] submitInfoLines = {"Submit your score to", "compete with gamers", "all round the globe.", "(This feature will", "depend on carrier ", "networks and handset", "compatibility.)"};
    String[] aboutLines = {"Did you know that Fugu", "is a fatal delicacy?", "Now experience the same", "heart pounding but yet", "deliciously prepared", "menu of games @", "www.blowfishgames.example.", "What r u waiting for?", "Get Hooked!"};
    String[] instructionLines = {"Use 4&6 to control your", "sleigh. Acceleration is", "automatic and you need", "to complete 5 laps in", "the shortest time to", "set a high score"};
    /**
     * Letters for the country picker, index-aligned with the rows of countries (row 0 is 'a', row
     * 25 is 'z').
     */
    String[] alphabet = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
    /**
     * Selected letter, 0..25. It picks both the highlighted letter and the countries row.
     */
    int letterIndex;
    /**
     * Selected entry within countries[letterIndex]. It is reset to 0 whenever the letter changes,
     * because rows differ in length.
     */
    int countryIndex;
    String[][] countries;

    /**
     * Loads the connecting-screen font and images, then the menu images, the country table and the
     * intro music. Failures are caught at every stage, so construction always finishes; any image
     * or player that failed stays null.
     */
    public MenuCanvas(FormulaFirestorm midlet) {
        this.midlet = midlet;

        try {
            // All five loads share one try, so the first failure leaves that field and every later
            // one in this block null.
            font = BitmapFont.load("/a_font.fnt", fontColors);
            spinnerFrame1 = Image.createImage("/connecting/l1.png");
            spinnerFrame2 = Image.createImage("/connecting/l2.png");
            spinnerFrame3 = Image.createImage("/connecting/l3.png");
            progressBar = Image.createImage("/connecting/bar.png");
            progressTick = Image.createImage("/connecting/red.png");
        } catch (Exception e) {
        }
        // Loaded after the block above on purpose. A failure there does not stop the menu images
        // from loading.
        loadImages();

        // Countries grouped by initial letter, one row per letter a..z
        countries = new String[][]{
                {"Algeria", "Argentina", "Armenia", "Australia", "Austria", "Azerbaijan", "other"},
                {"Bahrain", "Bangladesh", "Belgium", "Bolivia", "Bosnia", "Botswana", "Brazil", "Brunei", "Bulgaria", "other"},
                {"Cambodia", "Canada", "Chile", "China", "Colombia", "Croatia", "Cuba", "Cyprus", "Czech Republic", "other"},
                {"Denmark", "other"},
                {"Ecuador", "Egypt", "Estonia", "Ethiopia", "other"},
                {"Finland", "France", "other"},
                {"Germany", "Ghana", "Greece", "other"},
                {"Hong Kong", "Hungary", "other"},
                {"India", "Indonesia", "Iran", "Ireland", "Israel", "Italy", "other"},
                {"Jamaica", "Japan", "Jordan", "other"},
                {"Kazakhstan", "Kenya", "Kuwait", "other"},
                {"Latvia", "Lebanon", "Libya", "Lithuania", "other"},
                {"Macao", "Macedonia", "Malaysia", "Mauritius", "Mexico", "Morocco", "other"},
                {"Namibia", "Nepal", "Netherlands", "New Zealand", "Nigeria", "Norway", "other"},
                {"Oman", "other"},
                {"Pakistan", "Paraguay", "Peru", "Philippines", "Poland", "Portugal", "other"},
                {"Qatar", "other"},
                {"Romania", "Russia", "other"},
                {"Saudi Arabia", "Serbia", "Singapore", "Slovakia", "Slovenia", "South Africa", "Spain", "Sri Lanka", "Sweden", "Switzerland", "Syria", "other"},
                {"Taiwan", "Tanzania", "Thailand", "Turkey", "other"},
                {"Uganda", "Ukraine", "United Arab Emirates", "United Kingdom", "United States", "Uruguay", "other"},
                {"Venezuela", "Vietnam", "other"},
                {"other"},
                {"other"},
                {"Yemen", "other"},
                {"Zambia", "Zimbabwe", "other"}
        };

        try {
            // The player is prefetched here so that tick can start it at once. An I/O or media
            // error is only printed, and music stays null.
            music = Manager.createPlayer(getClass().getResourceAsStream("/sound/intro.mid"), "audio/midi");
            music.prefetch();
            music.realize();
        } catch (IOException e) {
            System.out.println(e);
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the digit, background, car, button and label images used by the menu screens. They are
     * all in one try, so the first missing resource stops loading and leaves the remaining fields
     * null.
     */
    final void loadImages() {
        try {
            for (int i = 0; i < scoreDigits.length; i++) {
                // Loads /sbg/0.png through /sbg/9.png into the matching slots, so scoreDigits[d]
                // draws digit d.
                scoreDigits[i] = Image.createImage("/sbg/" + i + ".png");
            }
            logo = Image.createImage("/fuguLogo.png");
            introBg = Image.createImage("/intro.png");
            menuBg = Image.createImage("/menubg.png");
            pressIcon = Image.createImage("/pess.png");
            carBlue = Image.createImage("/carB.png");
            carGreen = Image.createImage("/carG.png");
            carRed = Image.createImage("/carR.png");
            carYellow = Image.createImage("/carY.png");
            rankCarBlue = Image.createImage("/ranking/carB.png");
            rankCarGreen = Image.createImage("/ranking/carG.png");
            rankCarRed = Image.createImage("/ranking/carR.png");
            rankCarYellow = Image.createImage("/ranking/carY.png");
            cursorImage = Image.createImage("/btn0.png");
            buttonBg = Image.createImage("/btn.png");
            scoreLabel = Image.createImage("/score.png");
            teamBg = Image.createImage("/teambg.png");
        } catch (Exception e) {
        }
    }

    /**
     * Drops the menu images so their memory can be reclaimed before the game screen takes over in
     * states 61 and 62. The font, spinner and progress images are kept. Screens that draw these
     * images need loadImages to run again before they are painted.
     */
    private void releaseImages() {
        for (int i = 0; i < scoreDigits.length; i++) {
            scoreDigits[i] = null;
        }
        logo = null;
        introBg = null;
        menuBg = null;
        pressIcon = null;
        carBlue = null;
        carGreen = null;
        carRed = null;
        carYellow = null;
        rankCarBlue = null;
        rankCarGreen = null;
        rankCarRed = null;
        rankCarYellow = null;
        cursorImage = null;
        buttonBg = null;
        scoreLabel = null;
        teamBg = null;
    }

    /**
     * Draws each line centred on x, stepping down lineSpacing pixels per line. For example, the
     * six instruction lines start at y 140 with spacing 14, so the last one lands at y 210.
     */
    private void drawTextBlock(Graphics g, String[] lines, int x, int y, int lineSpacing) {
        for (int i = 0; i < lines.length; i++) {
            TextRenderer.drawText(g, lines[i], x, y + i * lineSpacing, TextRenderer.CENTER, TextRenderer.normalColor);
        }
    }

    /**
     * Draws one button per item, 25 pixels apart from startY. Even rows are shifted 10 pixels left
     * of centre and odd rows 10 right, giving a zig-zag column. The selected row uses font colour
     * 0 and gets the cursor image; the others use colour 1. With seven main-menu items from y 110,
     * the last button sits at y 260.
     */
    private void drawMenuItems(Graphics g, String[] items, int selected, int startY) {
        for (int i = 0; i < items.length; i++) {
            if (i == selected) {
                if (i % 2 == 0) {
                    g.drawImage(buttonBg, midlet.centerX - 10, startY + i * 25, Graphics.TOP | Graphics.HCENTER);
                    font.setColorIndex(0);
                    font.drawText(g, items[i].toUpperCase(), midlet.centerX - 10, startY + i * 25 + 4, Graphics.TOP | Graphics.HCENTER, -1);
                    // The cursor sits at fixed x 170 for left-shifted rows and 190 for
                    // right-shifted rows, 6 pixels above the button top.
                    g.drawImage(cursorImage, 170, startY + i * 25 - 6, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawImage(buttonBg, midlet.centerX + 10, startY + i * 25, Graphics.TOP | Graphics.HCENTER);
                    font.setColorIndex(0);
                    font.drawText(g, items[i].toUpperCase(), midlet.centerX + 10, startY + i * 25 + 4, Graphics.TOP | Graphics.HCENTER, -1);
                    g.drawImage(cursorImage, 190, startY + i * 25 - 6, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                if (i % 2 == 0) {
                    g.drawImage(buttonBg, midlet.centerX - 10, startY + i * 25, Graphics.TOP | Graphics.HCENTER);
                    font.setColorIndex(1);
                    font.drawText(g, items[i].toUpperCase(), midlet.centerX - 10, startY + i * 25 + 4, Graphics.TOP | Graphics.HCENTER, -1);
                } else {
                    g.drawImage(buttonBg, midlet.centerX + 10, startY + i * 25, Graphics.TOP | Graphics.HCENTER);
                    font.setColorIndex(1);
                    font.drawText(g, items[i].toUpperCase(), midlet.centerX + 10, startY + i * 25 + 4, Graphics.TOP | Graphics.HCENTER, -1);
                }
            }
        }
    }

    /**
     * Same zig-zag drawing as drawMenuItems, but shows at most four rows of a longer list.
     */
    private void drawScrollingMenu(Graphics g, String[] items, int selected, int startY) {
        int maxVisible = 4;
        if (items.length < maxVisible) {
            maxVisible = items.length;
        }
        // The window starts at 0 until the selection passes the fourth row. After that it scrolls
        // so the selection stays on the last visible row. With six devices and selection 5,
        // scrollStart is 5 - 3 = 2, rows show items 2..5, and row 3 is highlighted.
        int scrollStart = 0;
        if (selected >= maxVisible) {
            scrollStart = selected - (maxVisible - 1);
        }
        for (int i = 0; i < maxVisible; i++) {
            if (i == selected - scrollStart) {
                if (i % 2 == 0) {
                    g.drawImage(buttonBg, midlet.centerX - 10, startY + i * 25, Graphics.TOP | Graphics.HCENTER);
                    font.setColorIndex(0);
                    font.drawText(g, items[i + scrollStart].toUpperCase(), midlet.centerX - 10, startY + i * 25 + 4, Graphics.TOP | Graphics.HCENTER, -1);
                    g.drawImage(cursorImage, 170, startY + i * 25 - 6, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawImage(buttonBg, midlet.centerX + 10, startY + i * 25, Graphics.TOP | Graphics.HCENTER);
                    font.setColorIndex(0);
                    font.drawText(g, items[i + scrollStart].toUpperCase(), midlet.centerX + 10, startY + i * 25 + 4, Graphics.TOP | Graphics.HCENTER, -1);
                    g.drawImage(cursorImage, 190, startY + i * 25 - 6, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                if (i % 2 == 0) {
                    g.drawImage(buttonBg, midlet.centerX - 10, startY + i * 25, Graphics.TOP | Graphics.HCENTER);
                    font.setColorIndex(1);
                    font.drawText(g, items[i + scrollStart].toUpperCase(), midlet.centerX - 10, startY + i * 25 + 4, Graphics.TOP | Graphics.HCENTER, -1);
                } else {
                    g.drawImage(buttonBg, midlet.centerX + 10, startY + i * 25, Graphics.TOP | Graphics.HCENTER);
                    font.setColorIndex(1);
                    font.drawText(g, items[i + scrollStart].toUpperCase(), midlet.centerX + 10, startY + i * 25 + 4, Graphics.TOP | Graphics.HCENTER, -1);
                }
            }
        }
    }

    /**
     * Draws the screen for screenState. Several states do not draw at all: they act and set a new
     * state, which the next tick's repaint then shows.
     */
    public final void paint(Graphics g) {
        switch (screenState) {
            case 0:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, midlet.screenWidth, midlet.screenHeight);
                // The bar grows on each paint. The exit test is exact equality, which works
                // because 5 steps from 0 always land on 100.
                loadProgress += 5;
                g.drawImage(logo, midlet.centerX, midlet.centerY, Graphics.VCENTER | Graphics.HCENTER);
                g.setColor(0xFF0000);
                // A red track 100 pixels wide is painted first, then the black fill loadProgress
                // pixels wide over it.
                g.fillRect(70, 250, 100, 8);
                g.setColor(0);
                g.fillRect(70, 250, loadProgress, 8);
                if (loadProgress == 100) {
                    screenState = 1;
                    loadProgress = 0;
                }
                break;
            case 1:
                g.drawImage(introBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawMenuItems(g, mainMenuItems, menuIndex, 110);
                break;
            case 3:
                g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawMenuItems(g, pauseMenuItems, menuIndex, 100);
                break;
            // Start Game. A resumable game skips the setup screens and resumes through state 61;
            // otherwise play goes to the mode menu (30).
            case 10:
                if (midlet.game.resumable) {
                    screenState = 61;
                } else {
                    screenState = 30;
                }
                break;
            case 11:
                g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(4, 80, 139);
                g.fillRect(24, 102, 192, 168);
                drawTextBlock(g, instructionLines, midlet.centerX, 140, 14);
                g.setColor(0);
                g.fillRect(0, 306, 240, 14);
                TextRenderer.drawText(g, "BACK(#)", 195, 309, 0, TextRenderer.normalColor);
                break;
            case 12:
                // The menu label shows the new setting after the flip. repaint is called because
                // the menu must be drawn again under state 2 right away.
                if (soundState == 0) {
                    try {
                        music.stop();
                    } catch (Exception e) {
                    }
                    soundState = 1;
                    mainMenuItems[2] = "Sound OFF";
                    screenState = 2;
                    repaint();
                } else {
                    try {
                        music.start();
                    } catch (Exception e) {
                    }
                    soundState = 0;
                    mainMenuItems[2] = "Sound ON";
                    screenState = 2;
                    repaint();
                }
                break;
            // Top-five table: a black header band, then five rows in alternating greys, with a
            // white divider at x 88 splitting rank from score. The six text rows run from y 126 to
            // 226 in steps of 20.
            case 13:
                g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                g.fillRect(24, 120, 192, 20);
                g.setColor(62, 62, 62);
                g.fillRect(24, 140, 192, 20);
                g.fillRect(24, 180, 192, 20);
                g.fillRect(24, 220, 192, 20);
                g.setColor(42, 42, 42);
                g.fillRect(24, 160, 192, 20);
                g.fillRect(24, 200, 192, 20);
                g.setColor(255, 255, 255);
                g.fillRect(88, 120, 2, 120);
                String[] rankLabels = {"Top5", "1", "2", "3", "4", "5"};
                // Reads the first five entries of topScores, so the score store must hold at least
                // five.
                String[] rankValues = {"Score", "" + midlet.scores.topScores[0], "" + midlet.scores.topScores[1], "" + midlet.scores.topScores[2], "" + midlet.scores.topScores[3], "" + midlet.scores.topScores[4]};
                for (int i = 0; i < rankLabels.length; i++) {
                    TextRenderer.drawText(g, rankLabels[i], 56, 126 + i * 20, TextRenderer.CENTER, TextRenderer.normalColor);
                    TextRenderer.drawText(g, rankValues[i], 158, 126 + i * 20, TextRenderer.CENTER, TextRenderer.normalColor);
                }
                g.setColor(0);
                g.fillRect(0, 306, 240, 14);
                TextRenderer.drawText(g, "BACK(#)", 195, 309, 0, TextRenderer.normalColor);
                break;
            case 14:
                g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(4, 80, 139);
                g.fillRect(24, 102, 192, 168);
                drawTextBlock(g, globalInfoLines, midlet.centerX, 140, 14);
                g.setColor(0);
                g.fillRect(0, 306, 240, 14);
                TextRenderer.drawText(g, "BACK(#)", 195, 309, 0, TextRenderer.normalColor);
                // On this screen the left soft key fetches the global scorecard and the right one
                // returns to the main menu (see keyPressed).
                TextRenderer.drawText(g, "(*)CONTINUE", 5, 309, 0, TextRenderer.normalColor);
                break;
            case 15:
                g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(4, 80, 139);
                g.fillRect(24, 102, 192, 168);
                drawTextBlock(g, aboutLines, midlet.centerX, 120, 14);
                g.setColor(0);
                g.fillRect(0, 306, 240, 14);
                TextRenderer.drawText(g, "BACK(#)", 195, 309, 0, TextRenderer.normalColor);
                break;
            // Exit: ends the midlet from inside paint.
            case 16:
                midlet.destroyApp(false);
                midlet.notifyDestroyed();
                break;
            // Continue: goes through state 10, which resumes the game when it is resumable.
            case 20:
                screenState = 10;
                break;
            // New Game: clears resumable first, so state 10 routes to mode selection instead of
            // resuming.
            case 21:
                midlet.game.resumable = false;
                screenState = 10;
                menuIndex = 0;
                break;
            // Main menu: the pause-menu index is reset so the main menu opens on its first item.
            case 22:
                menuIndex = 0;
                screenState = 2;
                break;
            case 23:
                screenState = 16;
                break;
            // Race time after a game. Minutes get a leading "0" but no padding beyond that, so the
            // layout assumes fewer than ten minutes. For example, 1 minute, 5 seconds and 7
            // hundredths shows as 01:05:07.
            case 24:
                g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (creatingGame) {
                    g.drawImage(rankCarBlue, 120, 140, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawImage(rankCarGreen, 120, 140, Graphics.TOP | Graphics.HCENTER);
                }
                g.setColor(0);
                g.fillRect(83, 200, 72, 18);
                g.setColor(0x353535);
                g.drawRect(83, 200, 72, 18);
                // Seconds and hundredths show two digits each, as the rival times on screen 26 do.
                TextRenderer.drawText(g, "0" + midlet.game.minutes + ":" + twoDigits(midlet.game.seconds) + ":" + twoDigits(midlet.game.hundredths), midlet.centerX, 206, TextRenderer.CENTER, TextRenderer.normalColor);
                g.drawImage(buttonBg, midlet.centerX, 298, Graphics.TOP | Graphics.HCENTER);
                font.setColorIndex(1);
                font.drawText(g, "Enter".toUpperCase(), midlet.centerX, 303, Graphics.TOP | Graphics.HCENTER, -1);
                break;
            // Result screen: the score is drawn as four digit images at x 78, 99, 120 and 141,
            // padded with leading zeros.
            case 25:
                g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(scoreLabel, midlet.centerX, 110, Graphics.TOP | Graphics.HCENTER);
                if (midlet.game.score < 10) {
                    g.drawImage(scoreDigits[0], 78, 145, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(scoreDigits[0], 99, 145, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(scoreDigits[0], 120, 145, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(scoreDigits[midlet.game.score], 141, 145, Graphics.TOP | Graphics.LEFT);
                } else if (midlet.game.score >= 10 && midlet.game.score < 100) {
                    String scoreStr = "" + midlet.game.score;
                    g.drawImage(scoreDigits[0], 78, 145, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(scoreDigits[0], 99, 145, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(scoreDigits[Integer.parseInt(scoreStr.substring(0, 1))], 120, 145, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(scoreDigits[Integer.parseInt(scoreStr.substring(1))], 141, 145, Graphics.TOP | Graphics.LEFT);
                } else if (midlet.game.score >= 100 && midlet.game.score < 1000) {
                    String scoreStr = "" + midlet.game.score;
                    g.drawImage(scoreDigits[0], 78, 145, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(scoreDigits[Integer.parseInt(scoreStr.substring(0, 1))], 99, 145, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(scoreDigits[Integer.parseInt(scoreStr.substring(1, 2))], 120, 145, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(scoreDigits[Integer.parseInt(scoreStr.substring(2))], 141, 145, Graphics.TOP | Graphics.LEFT);
                } else if (midlet.game.score >= 1000 && midlet.game.score < 10000) {
                    String scoreStr = "" + midlet.game.score;
                    g.drawImage(scoreDigits[Integer.parseInt(scoreStr.substring(0, 1))], 78, 145, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(scoreDigits[Integer.parseInt(scoreStr.substring(1, 2))], 99, 145, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(scoreDigits[Integer.parseInt(scoreStr.substring(2, 3))], 120, 145, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(scoreDigits[Integer.parseInt(scoreStr.substring(3))], 141, 145, Graphics.TOP | Graphics.LEFT);
                }
                drawMenuItems(g, resultItems, menuIndex, 250);
                break;
            case 26: {
                g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Player's finishing place, from comparing the race time with the fixed rival times below
                int rank = 0;
                // The rank counts how many of the three fixed rival times (01:48:63, 01:56:01,
                // 01:58:80) the race time is slower than, from 0 for first to 3 for last. Two
                // minutes or more is always last. A time equal to a rival's counts as ahead of it.
                // For example, 1:57:30 passes the 56-second check but not the 58-second one, so it
                // ranks 2 (third place).
                if (midlet.game.minutes >= 2) {
                    rank = 3;
                } else if (midlet.game.minutes == 1 && midlet.game.seconds >= 48) {
                    if (midlet.game.seconds == 48) {
                        if (midlet.game.hundredths > 63) {
                            rank = 1;
                        } else {
                            rank = 0;
                        }
                    } else if (midlet.game.seconds >= 56) {
                        if (midlet.game.seconds == 56) {
                            if (midlet.game.hundredths > 1) {
                                rank = 2;
                            } else {
                                rank = 1;
                            }
                        } else if (midlet.game.seconds >= 58) {
                            if (midlet.game.seconds == 58) {
                                if (midlet.game.hundredths > 80) {
                                    rank = 3;
                                } else {
                                    rank = 2;
                                }
                            } else {
                                rank = 3;
                            }
                        } else {
                            rank = 2;
                        }
                    } else {
                        rank = 1;
                    }
                }
                // Four places run top to bottom in a zig-zag: (48,103), (124,143), (48,183),
                // (124,223). The player's car takes the place at rank. The rivals fill the rest in
                // the order opponent2, opponent1, opponent3.
                int y1, x1, y2, x2, y3, x3, y4, x4;
                if (rank == 0) {
                    y1 = 103; x1 = 48;
                    y2 = 143; x2 = 124;
                    y3 = 183; x3 = 48;
                    y4 = 223; x4 = 124;
                } else if (rank == 1) {
                    y2 = 103; x2 = 48;
                    y1 = 143; x1 = 124;
                    y3 = 183; x3 = 48;
                    y4 = 223; x4 = 124;
                } else if (rank == 2) {
                    y2 = 103; x2 = 48;
                    y3 = 143; x3 = 124;
                    y1 = 183; x1 = 48;
                    y4 = 223; x4 = 124;
                } else {
                    y2 = 103; x2 = 48;
                    y3 = 143; x3 = 124;
                    y4 = 183; x4 = 48;
                    y1 = 223; x1 = 124;
                }
                // Each car image is chosen from its team number using the same 0..3 order as the
                // team screen. A team outside 0..3 draws nothing.
                switch (teamIndex) {
                    case 0:
                        g.drawImage(rankCarBlue, x1, y1, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        g.drawImage(rankCarGreen, x1, y1, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        g.drawImage(rankCarRed, x1, y1, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        g.drawImage(rankCarYellow, x1, y1, Graphics.TOP | Graphics.LEFT);
                        break;
                }
                switch (midlet.game.opponent1.team) {
                    case 0:
                        g.drawImage(rankCarBlue, x3, y3, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        g.drawImage(rankCarGreen, x3, y3, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        g.drawImage(rankCarRed, x3, y3, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        g.drawImage(rankCarYellow, x3, y3, Graphics.TOP | Graphics.LEFT);
                        break;
                }
                switch (midlet.game.opponent2.team) {
                    case 0:
                        g.drawImage(rankCarBlue, x2, y2, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        g.drawImage(rankCarGreen, x2, y2, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        g.drawImage(rankCarRed, x2, y2, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        g.drawImage(rankCarYellow, x2, y2, Graphics.TOP | Graphics.LEFT);
                        break;
                }
                switch (midlet.game.opponent3.team) {
                    case 0:
                        g.drawImage(rankCarBlue, x4, y4, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        g.drawImage(rankCarGreen, x4, y4, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        g.drawImage(rankCarRed, x4, y4, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        g.drawImage(rankCarYellow, x4, y4, Graphics.TOP | Graphics.LEFT);
                        break;
                }
                // Each time box sits 50 pixels below its car place. The text is drawn at the box
                // centres, x 83 and 159.
                g.setColor(0);
                g.fillRect(47, 153, 72, 18);
                g.fillRect(123, 193, 72, 18);
                g.fillRect(47, 233, 72, 18);
                g.fillRect(123, 273, 72, 18);
                g.setColor(0x353535);
                g.drawRect(47, 153, 72, 18);
                g.drawRect(123, 193, 72, 18);
                g.drawRect(47, 233, 72, 18);
                g.drawRect(123, 273, 72, 18);
                // The rival times always appear in the same order by position. Only the player's
                // own time moves, into the box that matches its rank.
                if (rank == 0) {
                    TextRenderer.drawText(g, "0" + midlet.game.minutes + ":" + twoDigits(midlet.game.seconds) + ":" + twoDigits(midlet.game.hundredths), 83, 159, TextRenderer.CENTER, TextRenderer.normalColor);
                    TextRenderer.drawText(g, "01:48:63", 159, 199, TextRenderer.CENTER, TextRenderer.normalColor);
                    TextRenderer.drawText(g, "01:56:01", 83, 239, TextRenderer.CENTER, TextRenderer.normalColor);
                    TextRenderer.drawText(g, "01:58:80", 159, 279, TextRenderer.CENTER, TextRenderer.normalColor);
                } else if (rank == 1) {
                    TextRenderer.drawText(g, "01:48:63", 83, 159, TextRenderer.CENTER, TextRenderer.normalColor);
                    TextRenderer.drawText(g, "0" + midlet.game.minutes + ":" + twoDigits(midlet.game.seconds) + ":" + twoDigits(midlet.game.hundredths), 159, 199, TextRenderer.CENTER, TextRenderer.normalColor);
                    TextRenderer.drawText(g, "01:56:01", 83, 239, TextRenderer.CENTER, TextRenderer.normalColor);
                    TextRenderer.drawText(g, "01:58:80", 159, 279, TextRenderer.CENTER, TextRenderer.normalColor);
                } else if (rank == 2) {
                    TextRenderer.drawText(g, "01:48:63", 83, 159, TextRenderer.CENTER, TextRenderer.normalColor);
                    TextRenderer.drawText(g, "01:56:01", 159, 199, TextRenderer.CENTER, TextRenderer.normalColor);
                    TextRenderer.drawText(g, "0" + midlet.game.minutes + ":" + twoDigits(midlet.game.seconds) + ":" + twoDigits(midlet.game.hundredths), 83, 239, TextRenderer.CENTER, TextRenderer.normalColor);
                    TextRenderer.drawText(g, "01:58:80", 159, 279, TextRenderer.CENTER, TextRenderer.normalColor);
                } else {
                    TextRenderer.drawText(g, "01:48:63", 83, 159, TextRenderer.CENTER, TextRenderer.normalColor);
                    TextRenderer.drawText(g, "01:56:01", 159, 199, TextRenderer.CENTER, TextRenderer.normalColor);
                    TextRenderer.drawText(g, "01:58:80", 83, 239, TextRenderer.CENTER, TextRenderer.normalColor);
                    // Only the last-place slot handles ten or more minutes, because slow times
                    // only ever rank there.
                    if (midlet.game.minutes < 10) {
                        TextRenderer.drawText(g, "0" + midlet.game.minutes + ":" + twoDigits(midlet.game.seconds) + ":" + twoDigits(midlet.game.hundredths), 159, 279, TextRenderer.CENTER, TextRenderer.normalColor);
                    } else {
                        TextRenderer.drawText(g, "" + midlet.game.minutes + ":" + twoDigits(midlet.game.seconds) + ":" + twoDigits(midlet.game.hundredths), 159, 279, TextRenderer.CENTER, TextRenderer.normalColor);
                    }
                }
                g.drawImage(buttonBg, midlet.centerX, 298, Graphics.TOP | Graphics.HCENTER);
                font.setColorIndex(1);
                font.drawText(g, "Next".toUpperCase(), midlet.centerX, 303, Graphics.TOP | Graphics.HCENTER, -1);
                break;
            }
            // Global scorecard page: five alternating grey rows, 25 pixels tall, starting at y
            // 130.
            case 28:
                g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(4, 80, 139);
                g.fillRect(15, 102, 210, 168);
                TextRenderer.drawText(g, "GLOBAL SCORECARD", midlet.centerX, 117, TextRenderer.CENTER, TextRenderer.normalColor);
                g.setColor(42, 42, 42);
                g.fillRect(34, 130, 172, 25);
                g.fillRect(34, 180, 172, 25);
                g.fillRect(34, 230, 172, 25);
                g.setColor(62, 62, 62);
                g.fillRect(34, 155, 172, 25);
                g.fillRect(34, 205, 172, 25);
                // Shows up to five lines from scrollOffset and stops early at the end of
                // scoreLines. scoreLines must already be set, which parseScores does before it
                // switches to this state.
                for (int i = 0; i < 5 && i + scrollOffset < scoreLines.length; i++) {
                    TextRenderer.drawText(g, scoreLines[i + scrollOffset], midlet.centerX, 140 + i * 25, TextRenderer.CENTER, TextRenderer.normalColor);
                }
                // Arrow glyphs in this text face. One shows when the list can scroll back. The
                // other shows while scrollOffset is below 5, the same limit keyPressed uses.
                if (scrollOffset > 0) {
                    TextRenderer.drawText(g, "}", midlet.centerX, 265, TextRenderer.CENTER, TextRenderer.normalColor);
                }
                if (scrollOffset < 5) {
                    TextRenderer.drawText(g, "{", midlet.centerX, 259, TextRenderer.CENTER, TextRenderer.normalColor);
                }
                g.setColor(0);
                g.fillRect(0, 306, 240, 14);
                TextRenderer.drawText(g, "BACK(#)", 195, 309, 0, TextRenderer.normalColor);
                break;
            // Submit prompt. '*' opens the profile screen to submit the score; '#' declines,
            // saving locally only when the score beats a top-five entry.
            case 29:
                g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(4, 80, 139);
                g.fillRect(24, 102, 192, 168);
                drawTextBlock(g, submitInfoLines, midlet.centerX, 120, 14);
                g.setColor(0);
                g.fillRect(0, 306, 240, 14);
                TextRenderer.drawText(g, "No(#)", 195, 309, 0, TextRenderer.normalColor);
                TextRenderer.drawText(g, "(*)Yes", 5, 309, 0, TextRenderer.normalColor);
                break;
            case 30:
                g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                font.setColorIndex(1);
                font.drawText(g, "Select Mode".toUpperCase(), midlet.centerX, 100, Graphics.TOP | Graphics.HCENTER, -1);
                drawMenuItems(g, modeItems, modeChoice, 120);
                g.setColor(0);
                g.fillRect(0, 260, 240, 60);
                TextRenderer.drawText(g, "If your handset does not", midlet.centerX, 265, TextRenderer.CENTER, TextRenderer.normalColor);
                TextRenderer.drawText(g, "permit you to create a game", midlet.centerX, 278, TextRenderer.CENTER, TextRenderer.normalColor);
                TextRenderer.drawText(g, "Ask your friend to create the", midlet.centerX, 291, TextRenderer.CENTER, TextRenderer.normalColor);
                TextRenderer.drawText(g, "game and then join in", midlet.centerX, 304, TextRenderer.CENTER, TextRenderer.normalColor);
                TextRenderer.drawText(g, "BACK(#)", 195, 309, 0, TextRenderer.normalColor);
                break;
            // Team selection. Only the car slides, since its x comes from slideOffset; the team
            // name stays centred.
            case 31:
                g.drawImage(teamBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                font.setColorIndex(1);
                switch (teamIndex) {
                    case 0:
                        g.drawImage(carBlue, 260 - slideOffset, 155, Graphics.TOP | Graphics.HCENTER);
                        font.drawText(g, "Team Dasher".toUpperCase(), midlet.centerX, 294, Graphics.TOP | Graphics.HCENTER, -1);
                        break;
                    case 1:
                        g.drawImage(carGreen, 260 - slideOffset, 155, Graphics.TOP | Graphics.HCENTER);
                        font.drawText(g, "Team Comet".toUpperCase(), midlet.centerX, 294, Graphics.TOP | Graphics.HCENTER, -1);
                        break;
                    case 2:
                        g.drawImage(carRed, 260 - slideOffset, 155, Graphics.TOP | Graphics.HCENTER);
                        font.drawText(g, "Team Rudolph".toUpperCase(), midlet.centerX, 294, Graphics.TOP | Graphics.HCENTER, -1);
                        break;
                    case 3:
                        g.drawImage(carYellow, 260 - slideOffset, 155, Graphics.TOP | Graphics.HCENTER);
                        font.drawText(g, "Team Vixen".toUpperCase(), midlet.centerX, 294, Graphics.TOP | Graphics.HCENTER, -1);
                        break;
                }
                break;
            case 32:
                g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawMenuItems(g, joinItems, joinIndex, 120);
                g.setColor(0);
                g.fillRect(0, 260, 240, 60);
                TextRenderer.drawText(g, "If your handset does not", midlet.centerX, 265, TextRenderer.CENTER, TextRenderer.normalColor);
                TextRenderer.drawText(g, "permit you to create a game", midlet.centerX, 278, TextRenderer.CENTER, TextRenderer.normalColor);
                TextRenderer.drawText(g, "Ask your friend to create the", midlet.centerX, 291, TextRenderer.CENTER, TextRenderer.normalColor);
                TextRenderer.drawText(g, "game and then join in", midlet.centerX, 304, TextRenderer.CENTER, TextRenderer.normalColor);
                TextRenderer.drawText(g, "BACK(#)", 195, 309, 0, TextRenderer.normalColor);
                break;
            // Host waiting screen. Until the host reports an opponent name, a three-tick window
            // sweeps across the bar every 4 animTicks as a busy indicator. At animTick 32 and 33
            // neither a spinner frame nor ticks are drawn.
            case 40:
                g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFF0000);
                g.fillRect(50, 110, 140, 100);
                g.setColor(0xFFFFFF);
                g.drawRect(50, 110, 140, 100);
                String opponentName = midlet.host.getOpponentName();
                if (opponentName != null) {
                    // The first frame that sees a name zeroes animTick, so the bar below fills
                    // from empty rather than from wherever the sweep was.
                    if (!started) {
                        animTick = 0;
                    }
                    started = true;
                    if (animTick < 10) {
                        g.drawImage(spinnerFrame1, midlet.centerX, 120, Graphics.TOP | Graphics.HCENTER);
                    } else if (animTick >= 10 && animTick < 20) {
                        g.drawImage(spinnerFrame2, midlet.centerX, 120, Graphics.TOP | Graphics.HCENTER);
                    } else if (animTick >= 20 && animTick < 32) {
                        g.drawImage(spinnerFrame3, midlet.centerX, 120, Graphics.TOP | Graphics.HCENTER);
                    }
                    g.drawImage(progressBar, 76, 150, Graphics.TOP | Graphics.LEFT);
                    // Fill bar: tick k (x = 81 + 8k) shows once animTick exceeds 3k. For example,
                    // at animTick 10 the ticks at 81, 89, 97 and 105 are drawn.
                    if (animTick > 0) g.drawImage(progressTick, 81, 153, Graphics.TOP | Graphics.LEFT);
                    if (animTick > 3) g.drawImage(progressTick, 89, 153, Graphics.TOP | Graphics.LEFT);
                    if (animTick > 6) g.drawImage(progressTick, 97, 153, Graphics.TOP | Graphics.LEFT);
                    if (animTick > 9) g.drawImage(progressTick, 105, 153, Graphics.TOP | Graphics.LEFT);
                    if (animTick > 12) g.drawImage(progressTick, 113, 153, Graphics.TOP | Graphics.LEFT);
                    if (animTick > 15) g.drawImage(progressTick, 121, 153, Graphics.TOP | Graphics.LEFT);
                    if (animTick > 18) g.drawImage(progressTick, 129, 153, Graphics.TOP | Graphics.LEFT);
                    if (animTick > 21) g.drawImage(progressTick, 137, 153, Graphics.TOP | Graphics.LEFT);
                    if (animTick > 24) g.drawImage(progressTick, 145, 153, Graphics.TOP | Graphics.LEFT);
                    if (animTick > 27) g.drawImage(progressTick, 153, 153, Graphics.TOP | Graphics.LEFT);
                    // Once the bar is full, the race starts through state 62. This happens about
                    // 31 ticks after the opponent appears.
                    if (animTick >= 31) {
                        screenState = 62;
                    }
                    TextRenderer.drawText(g, opponentName, midlet.centerX, 170, TextRenderer.CENTER, TextRenderer.normalColor);
                    TextRenderer.drawText(g, "has joined the game.", midlet.centerX, 183, TextRenderer.CENTER, TextRenderer.normalColor);
                } else {
                    if (animTick < 10) {
                        g.drawImage(spinnerFrame1, midlet.centerX, 120, Graphics.TOP | Graphics.HCENTER);
                    } else if (animTick >= 10 && animTick < 20) {
                        g.drawImage(spinnerFrame2, midlet.centerX, 120, Graphics.TOP | Graphics.HCENTER);
                    } else if (animTick >= 20 && animTick < 32) {
                        g.drawImage(spinnerFrame3, midlet.centerX, 120, Graphics.TOP | Graphics.HCENTER);
                    }
                    g.drawImage(progressBar, 76, 150, Graphics.TOP | Graphics.LEFT);
                    if (animTick < 4) {
                        g.drawImage(progressTick, 81, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 89, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 97, 153, Graphics.TOP | Graphics.LEFT);
                    } else if (animTick >= 4 && animTick < 8) {
                        g.drawImage(progressTick, 89, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 97, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 105, 153, Graphics.TOP | Graphics.LEFT);
                    } else if (animTick >= 8 && animTick < 12) {
                        g.drawImage(progressTick, 97, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 105, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 113, 153, Graphics.TOP | Graphics.LEFT);
                    } else if (animTick >= 12 && animTick < 16) {
                        g.drawImage(progressTick, 105, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 113, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 121, 153, Graphics.TOP | Graphics.LEFT);
                    } else if (animTick >= 16 && animTick < 20) {
                        g.drawImage(progressTick, 113, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 121, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 129, 153, Graphics.TOP | Graphics.LEFT);
                    } else if (animTick >= 20 && animTick < 24) {
                        g.drawImage(progressTick, 121, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 129, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 137, 153, Graphics.TOP | Graphics.LEFT);
                    } else if (animTick >= 24 && animTick < 28) {
                        g.drawImage(progressTick, 129, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 137, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 145, 153, Graphics.TOP | Graphics.LEFT);
                    } else if (animTick >= 28 && animTick < 32) {
                        g.drawImage(progressTick, 137, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 145, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 153, 153, Graphics.TOP | Graphics.LEFT);
                    }
                    TextRenderer.drawText(g, "Waiting for opponent", midlet.centerX, 170, TextRenderer.CENTER, TextRenderer.normalColor);
                    TextRenderer.drawText(g, "player to join the game.", midlet.centerX, 183, TextRenderer.CENTER, TextRenderer.normalColor);
                }
                g.setColor(0);
                g.fillRect(0, 260, 240, 60);
                TextRenderer.drawText(g, "If your handset does not", midlet.centerX, 265, TextRenderer.CENTER, TextRenderer.normalColor);
                TextRenderer.drawText(g, "permit you to create a game", midlet.centerX, 278, TextRenderer.CENTER, TextRenderer.normalColor);
                TextRenderer.drawText(g, "Ask your friend to create the", midlet.centerX, 291, TextRenderer.CENTER, TextRenderer.normalColor);
                TextRenderer.drawText(g, "game and then join in", midlet.centerX, 304, TextRenderer.CENTER, TextRenderer.normalColor);
                // Cancel is offered only until the opponent has joined.
                if (!started) {
                    TextRenderer.drawText(g, "Cancel(#)", 190, 309, 0, TextRenderer.normalColor);
                }
                break;
            // Join screen with three views. It shows the connected fill bar when a connection
            // exists, the handset list when names are known, and the searching animation
            // otherwise.
            case 41:
                g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                deviceNames = midlet.search.getDeviceNames();
                // The connect call runs inside paint, on the frame after FIRE set pendingJoin,
                // using the handset highlighted at that time.
                if (pendingJoin) {
                    midlet.search.connect(deviceNames[selectedPlayer]);
                    pendingJoin = false;
                }
                if (midlet.search.connected) {
                    g.setColor(0xFF0000);
                    g.fillRect(50, 110, 140, 100);
                    g.setColor(0xFFFFFF);
                    g.drawRect(50, 110, 140, 100);
                    if (!started) {
                        animTick = 0;
                    }
                    started = true;
                    if (animTick < 10) {
                        g.drawImage(spinnerFrame1, midlet.centerX, 120, Graphics.TOP | Graphics.HCENTER);
                    } else if (animTick >= 10 && animTick < 20) {
                        g.drawImage(spinnerFrame2, midlet.centerX, 120, Graphics.TOP | Graphics.HCENTER);
                    } else if (animTick >= 20 && animTick < 32) {
                        g.drawImage(spinnerFrame3, midlet.centerX, 120, Graphics.TOP | Graphics.HCENTER);
                    }
                    g.drawImage(progressBar, 76, 150, Graphics.TOP | Graphics.LEFT);
                    if (animTick > 0) g.drawImage(progressTick, 81, 153, Graphics.TOP | Graphics.LEFT);
                    if (animTick > 3) g.drawImage(progressTick, 89, 153, Graphics.TOP | Graphics.LEFT);
                    if (animTick > 6) g.drawImage(progressTick, 97, 153, Graphics.TOP | Graphics.LEFT);
                    if (animTick > 9) g.drawImage(progressTick, 105, 153, Graphics.TOP | Graphics.LEFT);
                    if (animTick > 12) g.drawImage(progressTick, 113, 153, Graphics.TOP | Graphics.LEFT);
                    if (animTick > 15) g.drawImage(progressTick, 121, 153, Graphics.TOP | Graphics.LEFT);
                    if (animTick > 18) g.drawImage(progressTick, 129, 153, Graphics.TOP | Graphics.LEFT);
                    if (animTick > 21) g.drawImage(progressTick, 137, 153, Graphics.TOP | Graphics.LEFT);
                    if (animTick > 24) g.drawImage(progressTick, 145, 153, Graphics.TOP | Graphics.LEFT);
                    if (animTick > 27) g.drawImage(progressTick, 153, 153, Graphics.TOP | Graphics.LEFT);
                    if (animTick >= 31) {
                        screenState = 62;
                    }
                    TextRenderer.drawText(g, "Connection sucessful!", midlet.centerX, 170, TextRenderer.CENTER, TextRenderer.normalColor);
                    TextRenderer.drawText(g, "Ready to Play.", midlet.centerX, 183, TextRenderer.CENTER, TextRenderer.normalColor);
                } else if (deviceNames != null) {
                    font.setColorIndex(0);
                    font.drawText(g, "DEVICE NAME", midlet.centerX, 100, Graphics.TOP | Graphics.HCENTER, -1);
                    drawScrollingMenu(g, deviceNames, selectedPlayer, 120);
                } else {
                    g.setColor(0xFF0000);
                    g.fillRect(50, 110, 140, 100);
                    g.setColor(0xFFFFFF);
                    g.drawRect(50, 110, 140, 100);
                    if (animTick < 10) {
                        g.drawImage(spinnerFrame1, midlet.centerX, 120, Graphics.TOP | Graphics.HCENTER);
                    } else if (animTick >= 10 && animTick < 20) {
                        g.drawImage(spinnerFrame2, midlet.centerX, 120, Graphics.TOP | Graphics.HCENTER);
                    } else if (animTick >= 20 && animTick < 32) {
                        g.drawImage(spinnerFrame3, midlet.centerX, 120, Graphics.TOP | Graphics.HCENTER);
                    }
                    g.drawImage(progressBar, 76, 150, Graphics.TOP | Graphics.LEFT);
                    if (animTick < 4) {
                        g.drawImage(progressTick, 81, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 89, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 97, 153, Graphics.TOP | Graphics.LEFT);
                    } else if (animTick >= 4 && animTick < 8) {
                        g.drawImage(progressTick, 89, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 97, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 105, 153, Graphics.TOP | Graphics.LEFT);
                    } else if (animTick >= 8 && animTick < 12) {
                        g.drawImage(progressTick, 97, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 105, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 113, 153, Graphics.TOP | Graphics.LEFT);
                    } else if (animTick >= 12 && animTick < 16) {
                        g.drawImage(progressTick, 105, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 113, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 121, 153, Graphics.TOP | Graphics.LEFT);
                    } else if (animTick >= 16 && animTick < 20) {
                        g.drawImage(progressTick, 113, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 121, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 129, 153, Graphics.TOP | Graphics.LEFT);
                    } else if (animTick >= 20 && animTick < 24) {
                        g.drawImage(progressTick, 121, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 129, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 137, 153, Graphics.TOP | Graphics.LEFT);
                    } else if (animTick >= 24 && animTick < 28) {
                        g.drawImage(progressTick, 129, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 137, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 145, 153, Graphics.TOP | Graphics.LEFT);
                    } else if (animTick >= 28 && animTick < 32) {
                        g.drawImage(progressTick, 137, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 145, 153, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(progressTick, 153, 153, Graphics.TOP | Graphics.LEFT);
                    }
                    TextRenderer.drawText(g, "Connecting through", midlet.centerX, 170, TextRenderer.CENTER, TextRenderer.normalColor);
                    TextRenderer.drawText(g, "Bluetooth, please wait...", midlet.centerX, 183, TextRenderer.CENTER, TextRenderer.normalColor);
                }
                g.setColor(0);
                g.fillRect(0, 260, 240, 60);
                TextRenderer.drawText(g, "If your handset does not", midlet.centerX, 265, TextRenderer.CENTER, TextRenderer.normalColor);
                TextRenderer.drawText(g, "permit you to create a game", midlet.centerX, 278, TextRenderer.CENTER, TextRenderer.normalColor);
                TextRenderer.drawText(g, "Ask your friend to create the", midlet.centerX, 291, TextRenderer.CENTER, TextRenderer.normalColor);
                TextRenderer.drawText(g, "game and then join in", midlet.centerX, 304, TextRenderer.CENTER, TextRenderer.normalColor);
                // Back is hidden once connected, because the race is about to start.
                if (!midlet.search.connected) {
                    TextRenderer.drawText(g, "Back(#)", 195, 309, 0, TextRenderer.normalColor);
                }
                break;
            case 60:
                // Country picker: a scrolling letter bar on top, the countries for the chosen letter below
                g.setColor(0xE9E9E9);
                g.fillRect(0, 0, 240, 320);
                TextRenderer.drawText(g, "select your country", midlet.centerX, 10, TextRenderer.CENTER, Font.STYLE_PLAIN, TextRenderer.dimColor);
                TextRenderer.drawText(g, "{", 42, 30, TextRenderer.CENTER, Font.STYLE_PLAIN, TextRenderer.dimColor);
                TextRenderer.drawText(g, "}", 199, 30, TextRenderer.CENTER, Font.STYLE_PLAIN, TextRenderer.dimColor);
                // The letter bar shows 15 of the 26 letters, 10 pixels apart from x 50. Up to 'o'
                // (index 14) the window is a..o with the selection highlighted in place. After
                // that, the window slides so the selection stays in the rightmost slot. For
                // example, letterIndex 20 ('u') shows g..u, with u highlighted at x 190.
                for (int i = 0; i < 15; i++) {
                    if (letterIndex < 15) {
                        if (i == letterIndex) {
                            TextRenderer.drawText(g, alphabet[i], 50 + i * 10, 30, TextRenderer.CENTER, Font.STYLE_PLAIN, TextRenderer.selectedColor);
                        } else {
                            TextRenderer.drawText(g, alphabet[i], 50 + i * 10, 30, TextRenderer.CENTER, Font.STYLE_PLAIN, TextRenderer.dimColor);
                        }
                    } else if (i == 14) {
                        TextRenderer.drawText(g, alphabet[i + (letterIndex - 14)], 50 + i * 10, 30, TextRenderer.CENTER, Font.STYLE_PLAIN, TextRenderer.selectedColor);
                    } else {
                        TextRenderer.drawText(g, alphabet[i + (letterIndex - 14)], 50 + i * 10, 30, TextRenderer.CENTER, Font.STYLE_PLAIN, TextRenderer.dimColor);
                    }
                }
                // Countries are listed 10 pixels apart from y 50. The longest row, 'S' with 12
                // entries, ends at y 160.
                for (int i = 0; i < countries[letterIndex].length; i++) {
                    if (i == countryIndex) {
                        TextRenderer.drawText(g, countries[letterIndex][i], midlet.centerX, 50 + i * 10, TextRenderer.CENTER, Font.STYLE_PLAIN, TextRenderer.selectedColor);
                    } else {
                        TextRenderer.drawText(g, countries[letterIndex][i], midlet.centerX, 50 + i * 10, TextRenderer.CENTER, Font.STYLE_PLAIN, TextRenderer.dimColor);
                    }
                }
                g.drawImage(pressIcon, midlet.centerX, 280, Graphics.TOP | Graphics.HCENTER);
                break;
            // Resume: frees the menu images and gives the display back to the game without
            // resetting it, so the paused race continues. Clearing resumable means the next Start
            // Game goes through setup instead.
            case 61:
                releaseImages();
                midlet.game.prepare();
                midlet.game.resumable = false;
                midlet.game.paused = false;
                midlet.loop.state = 1;
                midlet.display.setCurrent(midlet.game);
                break;
            // New race: same handoff as 61, but finished is cleared and reset is called after
            // prepare, so play starts over.
            case 62:
                midlet.game.finished = false;
                releaseImages();
                midlet.game.prepare();
                midlet.game.resumable = false;
                midlet.game.reset();
                midlet.display.setCurrent(midlet.game);
                midlet.loop.state = 1;
                break;
        }
    }

    /**
     * Handles directions, FIRE and soft keys for the current screen. keyPressed never repaints;
     * the change shows on the next tick. Any exception is caught and ignored, leaving whatever
     * state changes were made before it.
     */
    public final void keyPressed(int key) {
        try {
            switch (getGameAction(key)) {
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    if (screenState == 2) {
                        // Wraps upward: index 0 becomes length - 1 (for the main menu, 0 becomes
                        // 6), and any other index steps down by one.
                        menuIndex = (menuIndex <= 0) ? menuIndex + mainMenuItems.length - 1 : menuIndex - 1;
                        return;
                    }
                    if (screenState == 3) {
                        menuIndex = (menuIndex <= 0) ? menuIndex + pauseMenuItems.length - 1 : menuIndex - 1;
                        return;
                    }
                    // Moves up the handset list and wraps from the first name to the last. The
                    // next paint of state 41 scrolls the window to match.
                    if (screenState == 41 && deviceNames != null) {
                        selectedPlayer--;
                        if (selectedPlayer == -1) {
                            selectedPlayer = deviceNames.length - 1;
                            return;
                        }
                        break;
                    }
                    if (screenState == 32) {
                        joinIndex = (joinIndex <= 0) ? joinIndex + joinItems.length - 1 : joinIndex - 1;
                        return;
                    }
                    // These two-item menus do not wrap: UP only moves from row 1 to row 0.
                    if (screenState == 30 && modeChoice == 1) {
                        modeChoice--;
                        return;
                    }
                    if (screenState == 25 && menuIndex == 1) {
                        menuIndex--;
                        return;
                    }
                    if (screenState == 28) {
                        if (scrollOffset > 0) {
                            scrollOffset--;
                            return;
                        }
                        break;
                    }
                    // Wraps within the current letter's row, so the last entry is reachable by
                    // pressing up from the first.
                    if (screenState == 60) {
                        countryIndex = (countryIndex <= 0) ? countryIndex + countries[letterIndex].length - 1 : countryIndex - 1;
                        return;
                    }
                    break;
                case Canvas.LEFT:
                case Canvas.KEY_NUM4:
                    // A turn is accepted only while the car is at rest (140). Pushing the offset
                    // to 150 is what starts the slide-out in tick, which only advances offsets
                    // above 140.
                    if (screenState == 31 && slideOffset == 140) {
                        slideOffset += 10;
                        turnDirection = 2;
                        return;
                    }
                    if (screenState == 60) {
                        // Letters wrap, 'a' to 'z'. The country is reset because the new row may
                        // be shorter.
                        letterIndex = (letterIndex <= 0) ? letterIndex + 25 : letterIndex - 1;
                        countryIndex = 0;
                        return;
                    }
                    break;
                case Canvas.RIGHT:
                case Canvas.KEY_NUM6:
                    if (screenState == 31 && slideOffset == 140) {
                        slideOffset += 10;
                        turnDirection = 1;
                        return;
                    }
                    if (screenState == 60) {
                        letterIndex = (letterIndex >= 25) ? 0 : letterIndex + 1;
                        countryIndex = 0;
                        return;
                    }
                    break;
                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    if (screenState == 2) {
                        // Wraps downward: the last index goes back to 0.
                        menuIndex = (menuIndex >= mainMenuItems.length - 1) ? 0 : menuIndex + 1;
                        return;
                    }
                    if (screenState == 3) {
                        menuIndex = (menuIndex >= pauseMenuItems.length - 1) ? 0 : menuIndex + 1;
                        return;
                    }
                    if (screenState == 41 && deviceNames != null) {
                        selectedPlayer++;
                        if (selectedPlayer == deviceNames.length) {
                            selectedPlayer = 0;
                            return;
                        }
                        break;
                    }
                    if (screenState == 32) {
                        joinIndex = (joinIndex >= joinItems.length - 1) ? 0 : joinIndex + 1;
                        return;
                    }
                    if (screenState == 30 && modeChoice == 0) {
                        modeChoice++;
                        return;
                    }
                    if (screenState == 25 && menuIndex == 0) {
                        menuIndex++;
                        return;
                    }
                    if (screenState == 28) {
                        // Stops at 5, the same limit that decides when paint shows the down arrow.
                        if (scrollOffset < 5) {
                            scrollOffset++;
                            return;
                        }
                        break;
                    }
                    if (screenState == 60) {
                        countryIndex = (countryIndex >= countries[letterIndex].length - 1) ? 0 : countryIndex + 1;
                        return;
                    }
                    break;
                case Canvas.FIRE:
                case Canvas.KEY_NUM5:
                    handleFire();
                    return;
                default:
                    // Soft keys: -6 / '*' on the left, -7 / '#' on the right
                    if ((key == -6 && screenState == 14) || (key == Canvas.KEY_STAR && screenState == 14)) {
                        // The whole HTTP fetch runs inside this key event. The call returns only
                        // once the response has been read and parsed, or has failed.
                        fetchScores();
                    } else if ((key == -7 && screenState == 14) || (key == Canvas.KEY_POUND && screenState == 14)) {
                        screenState = 2;
                    } else if ((key == -6 && screenState == 29) || (key == Canvas.KEY_STAR && screenState == 29)) {
                        // The profile screen is opened in submitting mode. After the country pick
                        // (state 60), it goes on to RaceScreen instead of back to the main menu.
                        midlet.profile.submitting = true;
                        midlet.display.setCurrent(midlet.profile);
                    } else if ((key == -7 && screenState == 32) || (key == Canvas.KEY_POUND && screenState == 32)) {
                        screenState = 30;
                    } else if ((key == -7 && screenState == 40) || (key == Canvas.KEY_POUND && screenState == 40)) {
                        midlet.host.close();
                        screenState = 2;
                    } else if ((key == -7 && screenState == 41) || (key == Canvas.KEY_POUND && screenState == 41)) {
                        // Closes the search's link before leaving. The host case above closes the
                        // host the same way.
                        midlet.search.link.close();
                        screenState = 2;
                    } else if ((key == -7 && screenState == 29) || (key == Canvas.KEY_POUND && screenState == 29)) {
                        // True when the score beats at least one of the five stored top scores,
                        // which is the same as beating the lowest. Only then are profile and
                        // scores saved. Either way the main menu follows.
                        if (midlet.scores.topScores[0] < midlet.game.score || midlet.scores.topScores[1] < midlet.game.score || midlet.scores.topScores[2] < midlet.game.score || midlet.scores.topScores[3] < midlet.game.score || midlet.scores.topScores[4] < midlet.game.score) {
                            midlet.profile.save();
                            midlet.scores.save();
                            screenState = 2;
                        } else {
                            screenState = 2;
                        }
                    } else if (key == -6 || key == Canvas.KEY_STAR) {
                        handleFire();
                    } else if ((key == -7 || key == Canvas.KEY_POUND) && (screenState == 11 || screenState == 13 || screenState == 15 || screenState == 28 || screenState == 30)) {
                        screenState = 2;
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Requests the global scorecard for this game, passing the player's name and email as
     * percent-encoded query values. It reads the whole body into response and hands it to
     * parseScores. Any failure returns to the main menu. The stream and connection are closed in
     * finally.
     */
    private void fetchScores() {
        HttpConnection conn = null;
        InputStream responseStream = null;
        try {
            // Cleared first so a repeated fetch does not append to the previous body.
            response = "";
            String url = "http://www.blowfishgames.example/backend/globalhighscore1.asp?game=" + midlet.gameId + "&name=" + urlEncode(midlet.profile.name) + "&email=" + urlEncode(midlet.profile.email);
            conn = (HttpConnection) Connector.open(url);
            responseStream = conn.openInputStream();
            // Length and status code are queried but not used. The body is read until end of
            // stream either way.
            conn.getLength();
            conn.getResponseCode();
            int b;
            while ((b = responseStream.read()) != -1) {
                // Each byte becomes one char, so the body is treated as single-byte text.
                response = response + (char) b;
            }
            parseScores();
        } catch (Exception e) {
            screenState = 2;
            e.printStackTrace();
        } finally {
            // Closed on success and failure alike, so no fetch leaves its connection open.
            try {
                if (responseStream != null) {
                    responseStream.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Pads to at least two characters: 7 gives "07", 48 stays "48".
     */
    static String twoDigits(int value) {
        return (value < 10 ? "0" : "") + value;
    }

    // Percent-encodes a value for use as a query parameter
    static String urlEncode(String value) throws UnsupportedEncodingException {
        // The value goes through "" + value, so a null turns into the text "null". It is then
        // encoded as UTF-8.
        byte[] bytes = ("" + value).getBytes("UTF-8");
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a signed byte into 0..255, so c >> 4 and c & 0xF are both
            // valid HEX indexes.
            int c = bytes[i] & 0xFF;
            // Letters, digits and - _ . ~ pass through unchanged; every other byte becomes %XX.
            // For example, "a b" becomes "a%20b", and "é" (UTF-8 C3 A9) becomes "%C3%A9".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~') {
                out.append((char) c);
            } else {
                out.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xF));
            }
        }
        return out.toString();
    }

    // Response holds entries separated by "~~", followed by '{' and the entry count
    private void parseScores() {
        // Splits response into scoreLines, then shows the scorecard on this canvas. Any error is
        // printed and the screen stays where it was.
        try {
            // The count is parsed from everything after the first '{'. If there is no '{', indexOf
            // returns -1, so the whole body is parsed as a number, which throws for normal text
            // and leaves the screen unchanged.
            scoreCount = Integer.parseInt(response.substring(response.indexOf('{') + 1));
            int entries = 0;
            // Counts "~~" separators, stepping past each one so overlapping matches are not
            // counted twice.
            for (int p = response.indexOf("~~"); p != -1; p = response.indexOf("~~", p + 2)) {
                entries++;
            }
            // Allows at most one more than the separator count and rejects negatives, so the array
            // below is never sized from an out-of-range value.
            if (scoreCount < 0 || scoreCount > entries + 1) {
                throw new IllegalArgumentException("Unexpected entry count: " + scoreCount);
            }
            // Example: "A~~B~~{2" gives count 2 and two separators. The loop stores "A" and then
            // "B"; the remaining "{2" has no separator and is never stored.
            scoreLines = new String[scoreCount];
            int i = 0;
            while (response.indexOf("~~") != -1) {
                scoreLines[i] = response.substring(0, response.indexOf("~~"));
                // Consumes response as it goes, so the body can be parsed only once per fetch.
                response = response.substring(response.indexOf("~~") + 2);
                // The slot index stops at count - 1, so any extra entries overwrite the last slot.
                if (i < scoreCount - 1) {
                    i++;
                }
            }
            // Shown once every entry is stored, so a scorecard of one or none shows too.
            screenState = 28;
            // Shown through the midlet's menu-canvas reference, as it would be after another
            // screen was current.
            midlet.display.setCurrent(midlet.menuCanvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * FIRE action for the current screen; states with no case ignore it. Most cases just set the
     * next screen. The network cases create the host or search object, and the country case saves
     * the profile.
     */
    private void handleFire() {
        switch (screenState) {
            case 1:
                screenState = 2;
                break;
            case 2:
                // Main menu index 0..6 maps to states 10..16. The shared index is reset only when
                // leaving for a game, so the setup and result menus open on their first row.
                screenState = menuIndex + 10;
                if (screenState == 10) {
                    menuIndex = 0;
                }
                break;
            case 3:
                // Pause menu index 0..3 maps to states 20..23, which paint then turns into
                // continue, new game, main menu or exit.
                screenState = menuIndex + 20;
                break;
            case 11:
                screenState = 2;
                break;
            case 13:
                screenState = 2;
                break;
            case 15:
                screenState = 2;
                break;
            case 24:
                screenState = 25;
                menuIndex = 0;
                break;
            // Row 0 submits the score (29); row 1 plays again through mode selection (30).
            case 25:
                if (menuIndex == 0) {
                    screenState = 29;
                } else {
                    screenState = 30;
                    menuIndex = 0;
                }
                break;
            case 26:
                screenState = 25;
                break;
            case 28:
                screenState = 2;
                break;
            case 30:
                // Both paths reset team and slide. On the team screen, offset 0 means the car
                // enters from the right edge (x 260).
                if (modeChoice == 0) {
                    screenState = 31;
                    teamIndex = 0;
                    slideOffset = 0;
                } else {
                    screenState = 32;
                    teamIndex = 0;
                    slideOffset = 0;
                }
                break;
            case 31:
                // The race starts only while the car is at rest, so a press during a slide is
                // ignored.
                if (slideOffset == 140) {
                    screenState = 62;
                }
                break;
            case 32:
                // Clears the connecting-animation state from any earlier attempt. The waiting
                // screen then starts its sweep from tick 0.
                animTick = 0;
                started = false;
                if (joinIndex == 0) {
                    creatingGame = true;
                    // A new host object and screen 40 for creating a game; a new search object and
                    // screen 41 for joining.
                    midlet.host = new GameHost();
                    screenState = 40;
                } else {
                    pendingJoin = false;
                    creatingGame = false;
                    selectedPlayer = 0;
                    midlet.search = new BluetoothSearch();
                    screenState = 41;
                }
                break;
            case 41:
                // Only marks the join. The connect call itself happens in the next paint of state
                // 41.
                if (deviceNames != null) {
                    pendingJoin = true;
                }
                break;
            case 60:
                // Stores the picked country, saves the profile, then builds the score store's
                // record as name, email and country, each followed by "::", and saves it.
                midlet.profile.country = countries[letterIndex][countryIndex];
                midlet.profile.save();
                midlet.scores.record = midlet.profile.name + "::" + midlet.profile.email + "::" + midlet.profile.country + "::";
                midlet.scores.save();
                if (midlet.profile.submitting) {
                    midlet.raceScreen = new RaceScreen(midlet);
                    midlet.display.setCurrent(midlet.raceScreen);
                } else {
                    screenState = 2;
                }
                break;
        }
    }

    /**
     * Advances one frame. On the team screen it moves the slide; on the connecting screens it
     * cycles animTick. It also keeps the music running when sound is on, and repaints every time.
     */
    public final void tick() {
        if (screenState == 31) {
            // Slide-in: offsets 0..130 step by 10 and stop at 140. An offset of exactly 140 is
            // left alone until a turn key pushes it to 150.
            if (slideOffset >= 0 && slideOffset < 140) {
                slideOffset += 10;
            } else if (slideOffset > 140 && slideOffset < 380) {
                // Slide-out: from 150 it takes 23 ticks to reach 380. It then wraps to 0 and steps
                // the team, wrapping 3 to 0 or 0 to 3, and the new car slides in over 14 ticks.
                slideOffset += 10;
                if (slideOffset == 380) {
                    slideOffset = 0;
                    if (turnDirection == 1) {
                        if (teamIndex < 3) {
                            teamIndex++;
                        } else {
                            teamIndex = 0;
                        }
                    } else if (turnDirection == 2) {
                        if (teamIndex > 0) {
                            teamIndex--;
                        } else {
                            teamIndex = 3;
                        }
                    }
                }
            }
        } else if (screenState == 40 || screenState == 41) {
            // Cycles 0..33. The connecting screens use 0..31 for drawing, and 31 is the point
            // where the filled bar starts the race.
            animTick++;
            if (animTick == 34) {
                animTick = 0;
            }
        }

        // Music is not started on the splash or the country picker, and is not stopped there
        // either. start on a playing player does nothing, and after the end of the media start
        // plays from the beginning, so calling it each tick keeps the intro looping while sound is
        // on.
        if (screenState != 0 && screenState != 60 && soundState == 0) {
            try {
                music.start();
            } catch (Exception e) {
            }
        }
        repaint();
    }
}
