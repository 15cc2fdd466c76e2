/*
 * Runs a menu-driven phrasebook with a byte-coded menu tree, word-indexed texts, a multiple-choice
 * quiz, bookmarks, help text and a popup command menu, all held in static fields that init fills
 * from resources. process reads ScreenCanvas.key, or a pointer event it first turns into a key,
 * and changes state, while draw repaints only when Redraw is set, except for animations that
 * update on every call. Each deeper screen is pushed by nextScreen, which saves the current
 * selection, scroll heights, widths and tree positions into stack, menuStack and titleStack, and
 * is popped by backScreen, which restores them. formatScreen walks the menu bytes and string
 * tables to build menuTitles for the new screen, and drawMenu and drawMenuItem lay those lines out
 * around the current item. The chosen languages and bookmarks are saved to a record store whose
 * name is derived from a CRC of device properties.
 */
package com.jalrorel.phrasebookdemo;

import com.jalrorel.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Game {

    /**
     * True while a screen-width change reformats the screen stack on a background thread; draw
     * shows only the progress bar and process returns at once while it is set.
     */
    public static boolean isResizeProgress = false;

    /**
     * One of the MENU_* values or the unnamed value 3, which marks a list with one item opened in
     * place; getScreenType derives it from state and stackIndex.
     */
    static int screenType = 0;
    /**
     * Current state constant; it holds -100 until init changes it.
     */
    public static int state = -100;
    public static boolean isPaused = false;
    /**
     * Depth of every per-level array allocated in init, so it bounds how many screens can be
     * pushed with nextScreen.
     */
    private static int MAX_SCREEN_DEEP = 10;

    /**
     * The two title fonts are reassigned in init to the same objects as blackFont and whiteFont,
     * so glyph loads on one affect both.
     */
    public static ImageFont blackFont = new ImageFont();
    public static ImageFont whiteFont = new ImageFont();
    public static ImageFont titleWhiteFont = new ImageFont();
    public static ImageFont titleBlackFont = new ImageFont();

    // screen areas for the pointer: soft keys, scroll bar, menu items
    static int[][][] stilusInfo;
    static final int STILUS_LEFT_SOFT = 0;
    static final int STILUS_RIGHT_SOFT = 1;
    static final int STILUS_MAIN_MENU = 2;
    static final int STILUS_SOFT_MENU = 0;
    static final int STILUS_SCROLL = 1;
    static final int STILUS_SCROLL_BACK = 0;
    static final int STILUS_SCROLL_CURSOR = 1;
    /**
     * Despite the W and H names, the third and fourth fields hold the right and bottom edges,
     * because setStilusInfo adds width and height to x and y before storing them.
     */
    static final int STILUS_X_INFO = 0;
    static final int STILUS_Y_INFO = 1;
    static final int STILUS_W_INFO = 2;
    static final int STILUS_H_INFO = 3;
    static final int STILUS_INFO_COUNT = 4;

    /**
     * Indexed by the CSS image constants; init fills 18 slots, each possibly null when neither a
     * PNG nor a JPG resource loads.
     */
    static Image[] imageList;

    // font indexes needed by each language
    static int[][] fontInfo;

    /**
     * Read from /res/menu; initLangIndexes compares them with the first two characters of the
     * device locale, and the demo message appends the current one to a request.
     */
    static String[] langNames;

    /**
     * Running end positions of the article packs. For pack sizes 100 and 80 it holds {100, 180},
     * so getArticleString finds article 150 in pack 1.
     */
    static int[] stringIndexList;
    /**
     * Menu strings that are not reserved, each an array of indexes into words; formatText turns
     * them into lines.
     */
    static short[][] strings;
    static String[] words;
    /**
     * The first menuStringCount strings of the language file, used for fixed labels such as popup
     * commands and quiz titles; menuReservedStrings holds the same strings already turned into
     * words.
     */
    static short[][] menuReserved;
    static String[][] menuReservedStrings;
    /**
     * The one article pack in memory; articleWords is its word list and currStringIndex marks
     * where the pack ends in the global article numbering.
     */
    static short[][] articleStrings;
    static String[] articleWords;

    static String[] screenTitle;

    /**
     * Menu tree in pre-order: a positive byte is a submenu with that many children following it,
     * and a negative byte is an article list holding minus that many articles.
     */
    static byte[] menu;

    /**
     * Holds key:value rows read from /res/res.dat; loadSoftKey replaces the four SMS entries with
     * decoded and country-selected values.
     */
    static Hashtable translateTable;

    // states
    public static final int SHOW_MAIN_MENU_STATE = 0;
    public static final int TUTOR_STATE = 1;
    public static final int BOOKMARK_STATE = 2;
    public static final int MENU_OPEN_STATE = 3;
    /**
     * Shares its value with MENU_OPEN_STATE, so both names refer to the popup menu state.
     */
    public static final int POPUP_STATE = 3;
    public static final int SETTINGS_STATE = 4;
    public static final int HELP_STATE = 5;
    public static final int ADD_BOOKMARK_STATE = 6;
    public static final int MESSAGE_STATE = 7;
    public static final int RIGHT_TUTOR_STATE = 8;
    public static final int INIT_SIZE_CHANGE_STATE = 9;

    public static final int GAME_INIT_STATE = -3;
    public static final int GAME_PROGRESS_STATE = -2;

    // screen types
    public static final int MENU_HELP = 0;
    public static final int MENU_OPEN = 2;
    public static final int MENU_ARTICLE = 4;
    public static final int MENU_TRANSLATE = 5;
    public static final int MENU_TUTORIAL = 6;
    public static final int MENU_BOOKMARK = 7;
    public static final int MENU_EXIT = 8;
    public static final int MENU_POPUP = 9;
    public static final int MENU_MESSAGE = 10;

    // menu item icons
    public static final int DEFAULT_MENU_ICON = 0;
    public static final int OPEN_MENU_ICON = 1;
    public static final int OPEN_MENU_STATE_ICON = 2;
    public static final int ARTICLE_ICON = 3;
    public static final int BLANK_ICON = 4;
    public static final int CHECK_ICON = 5;

    /**
     * menuStack[k], titleStack[k] and stack[k] describe the screen one level below k, saved by
     * nextScreen when level k was pushed; backScreen reads them back when leaving level k.
     */
    static String[][][][] menuStack;
    static String[][] titleStack;
    public static final int STACK_INDEX_CURR_ITEM = 0;
    public static final int STACK_TOP_CONTENT_HEIGHT = 1;
    public static final int STACK_BOTTOM_CONTENT_HEIGHT = 2;
    public static final int STACK_MAX_CHILD_WIDTH = 3;
    public static final int STACK_ARTICLE_POS = 4;
    public static final int STACK_MENU_POS = 5;
    public static final int STACK_STRING_POS = 6;
    public static final int STACK_STATE = 7;
    /**
     * Eight ints per level, addressed by the STACK_* constants above.
     */
    static int[][] stack;

    /**
     * Index into menuTitles of the highlighted item; in help and message screens it is instead the
     * first visible text line.
     */
    static int currItem;
    static int stackIndex = -1;
    /**
     * Pixel height of all items above currItem including gaps; bottomContentHeight is the height
     * of the whole list. Scroll placement and the scroll cursor both use these two values.
     */
    static int topContentHeight = 0;
    static int bottomContentHeight = 0;
    /**
     * Largest first-line index that still fills the text area; -1 asks drawMainMenu to compute it
     * on the next draw.
     */
    static int lastTextScrollLine;
    static int maxChildWidth;
    static int articleIndex;
    static int menuIndex;
    static int stringIndex;
    static int strHelpNumber;
    static boolean isAboutMenu;
    static int[] portSet;
    public static Random random;

    /**
     * For each level and each child: the child's position in menu, in strings, and its base
     * article index, filled by formatScreen and read by nextScreen when that child is entered.
     */
    static int[][] stringChildStack;
    static int[][] menuChildStack;
    static int[][] articleChildStack;
    /**
     * Formatted labels of the popup commands in the same order as popupCommand; popupIndex is the
     * highlighted one and popupState is the state to return to when the popup closes.
     */
    static String[][][] popupMenuTitles;
    static int popupCommandSize;
    static int[] popupCommand;
    static int popupIndex;
    static int popupState;

    static String[] currWordList;

    /**
     * screenBottom, screenTop, screenItemY and screenItemHeight are written by drawMenu on every
     * draw and read by tryToScrollItem to decide whether a key press scrolls inside a tall item.
     */
    static boolean isOpenItem;
    static int screenBottom;
    static long addBookmarkTimer;
    static int addBookmarkPos;
    static int addBookmarkHeight;
    static int bookmarkTickWidth;
    static int openMenuMargin;
    static int rightScreenMargin;
    static int lastOpenStateMenuWidth;
    static int mainMenuImageWidth;

    static Vector bookmarkList;
    static Image[] flagImageList;

    static int screenTop;
    static int screenItemHeight;
    static int screenItemY;
    /**
     * Vertical gap between items: 5 pixels, or 0 in help and message states, set whenever a screen
     * is pushed or popped.
     */
    static int menuOffset;
    /**
     * Key that last changed the current item; drawMenu uses it once to reset menuItemOffset and
     * then sets it back to KEY_NONE.
     */
    static int menuNewElement;
    static int searchStackIndex = 0;

    /**
     * Scratch stacks for nextChildPos: per nesting level, how many children have been passed and
     * how many there are.
     */
    static int[] searchItemStack;
    static int[] searchCountStack;

    // tutor
    static int currTutorRightArticle;
    static int maxTutorVariant;
    static int currTutorVariant;
    /**
     * Article offsets, counted in steps of lang_count from tutorStartSearchIndex, of the questions
     * chosen for this round; tutorTable holds each question's DOT_* result colour.
     */
    static int[] tutorVariant;
    static int[] tutorTable;
    static int tutorRightAnswers;
    static String[][] tutorReply;
    static int tutorStartSearchIndex;
    static int tutorEndSearchIndex;
    static int messageState;
    static String messageText;
    static int messageColor;
    static boolean tutorVisibleTask;
    static long rightTutorTimer;
    static int flashState;
    static long tutorTimer;
    static int flashTutorTask;

    /**
     * Indexes of the source and target languages; lang_count is the number of languages per
     * article, fromLangCount the number selectable as source.
     */
    static int fromLangIndex;
    static int toLangIndex;
    static int lang_count;
    static int fromLangCount;
    private static Image imgSplash;
    static boolean isAppSplash;

    /**
     * Two-step pointer selection: a tap sets JUST_CLICK, the next process pass sets PROCESS and
     * keeps KEY_FIRE, and the pass after that acts on the item.
     */
    static final int MOUSE_ITEM_CLICK_NONE = 0;
    static final int MOUSE_ITEM_JUST_CLICK = 1;
    static final int MOUSE_ITEM_PROCESS = 2;
    /**
     * Root menu positions after the shift applied in process when fromLangCount is 1 and
     * lang_count is 2.
     */
    public static final int SETTINGS_MENU = 1;
    public static final int BOOKMARK_MENU = 2;
    public static final int HELP_MENU = 3;
    public static final int ABOUT_MENU = 4;
    public static final int EXIT_MENU = 5;
    public static final int POPUP_BOOKMARK = 0;
    public static final int POPUP_TUTOR = 1;
    public static final int POPUP_NEXT = 2;
    public static final int POPUP_DELETE = 3;
    public static final int POPUP_EXIT = 4;
    public static final int BOOKMARK_ITEM = 2;
    public static final int BOOKMARK_LEVEL = 4;

    /**
     * Indexes into menuReserved and menuReservedStrings for fixed texts.
     */
    static final int RAZGOVORNIK = 0;
    static final int POPUP_ZACLADKI = 5;
    static final int POPUP_TRENER = 6;
    static final int POPUP_VIBOR = 7;
    static final int POPUP_UDILIT = 8;
    static final int POPUP_VICHOD = 9;
    /**
     * Maps each POPUP_* command, used as the index, to the menuReserved string that labels it in
     * the popup.
     */
    static int[] popupMenuItem = {POPUP_ZACLADKI, POPUP_TRENER, POPUP_VIBOR, POPUP_UDILIT, POPUP_VICHOD};
    static final int POPUP_V_PADDING = 3;
    static final int ARTICLE_V_PADDING = 2;
    static final int DOT_GREY = 0;
    static final int DOT_GREEN = 1;
    static final int DOT_RED = 2;
    static final int MESSAGE_TUTOR_ERROR_STATE = 0;
    static final int MESSAGE_END_TUTOR_STATE = 1;
    static final int MESSAGE_DEMO_STATE = 2;
    /**
     * Pixels moved per key press while scrolling inside an item taller than the visible area.
     */
    static final int SCROLL_STEP = 10;
    static final int TUTOR_MAX_VARIANT = 4;
    static final int TUTOR_MAX_TASK = 10;
    static final int TRENER = 1;
    static final int TRENER_RESULT = 2;
    static final int TRENER_WIN = 3;
    static final int TRENER_RIGHT = 4;
    /**
     * Blink period of the flashing quiz dot and how long a correct answer is shown, both measured
     * against Main.oldTime.
     */
    static long MAX_TUTOR_INTERVAL_TIME = 100L;
    static long MAX_TUTOR_RIGHT_TIME = 1024L;
    static final int PORTSET_MAIN_MENU_TOP_MARGIN = 0;
    static final int PORTSET_MAIN_MENU_VPADDING = 1;
    /**
     * The bookmark image is revealed ADD_BOOKMARK_SPEED pixels per process call and then held for
     * ADD_BOOKMARK_TIME before the previous state returns.
     */
    static final int ADD_BOOKMARK_SPEED = 10;
    static final int ADD_BOOKMARK_TIME = 1000;
    static final int MAX_RESIZE_PROGRESS = 60;

    /**
     * Screen type per stack level for ordinary states: root, submenu, list with an item opened in
     * place, article list, translation. BOOKMARK_STATE reads two entries further, so its level 1
     * is an article list and level 2 a translation.
     */
    static int[] screenTypeList = {-100, MENU_OPEN, 3, MENU_ARTICLE, MENU_TRANSLATE, -1};

    /**
     * Two gradient colours per dot: DOT_* times two gives the first colour's index, for example
     * DOT_RED reads entries 4 and 5.
     */
    static int[] dotColors = {
        /* DOT_GREY */ CSS.TUTOR_GREY_GRAD1, CSS.TUTOR_GREY_GRAD2,
        /* DOT_GREEN */ CSS.TUTOR_GREEN_GRAD1, CSS.TUTOR_GREEN_GRAD2,
        /* DOT_RED */ CSS.TUTOR_RED_GRAD1, CSS.TUTOR_RED_GRAD2
    };
    /**
     * Extra vertical shift applied to every drawn item; tryToScrollItem changes it in SCROLL_STEP
     * pixels to move through an item taller than the view.
     */
    static int menuItemOffset = 0;

    public static boolean Redraw = true;

    static int softWidth;
    static int softHeight;
    static int menuIconWidth;
    static int formatTextWidth;
    static String[][][] menuTitles;
    static int currStringIndex;
    static int demoStringIndex;
    static int article_v_padding;
    /**
     * CRC-32 lookup table, built on the first getUniqueID call.
     */
    static int[] crcTable;
    static int mouseClickItem;
    static int mouseDragDiff;
    static int mouseItemClickState;
    static boolean redrawScroll;
    static boolean isMouseProcess;
    static int sizeChangedState;
    static int menuStringCount;
    /**
     * Number of showProgressBar calls so far; drawProgressBar compares it with 20 during startup
     * and with MAX_RESIZE_PROGRESS during a resize.
     */
    static int progress = 0;

    /**
     * Order matters throughout: languages are read and restored before the menu, article pack and
     * fonts are loaded, and images must exist before their sizes fix the layout values.
     * showProgressBar is called between steps so the GAME_PROGRESS_STATE screen advances.
     */
    public static final void init() throws Exception {
        redrawScroll = false;
        state = GAME_INIT_STATE;
        // In GAME_INIT_STATE draw paints imgSplash, which drawSplashs sets for each image in turn.
        drawSplashs(new String[] {"/res/jourist", "/res/logo" });
        state = GAME_PROGRESS_STATE;
        Redraw = true;
        progress = 0;
        showProgressBar();
        random = new Random(System.currentTimeMillis());
        fromLangIndex = 0;
        toLangIndex = 1;
        try {
            // /res/menu holds in order: port settings, language counts and names, menu length,
            // per-language font lists, black font data, menu bytes, reserved string count and
            // article pack sizes. The reads must follow that order exactly.
            DataInputStream in = new DataInputStream(new BufferedInputStream("/res/menu"));
            portSet = new int[in.readByte()];
            for(int i=0;i<portSet.length; i++) portSet[i] = in.readByte();
            fromLangCount = in.readByte();
            lang_count = in.readByte();
            langNames = new String[fromLangCount];
            for(int i=0; i<langNames.length; i++) langNames[i] = in.readUTF();
            // Runs once langNames is known, so the locale can choose the languages; loadRMS below
            // later overwrites them with any saved choice.
            initLangIndexes();
            showProgressBar();
            // Only sized here; the bytes follow the font data in the file and are read by
            // in.read(menu) further down.
            menu = new byte[in.readShort()];
            fontInfo = new int[in.readByte()][];
            for(int i=0; i<fontInfo.length; i++) {
                fontInfo[i] = new int[in.readByte()];
                for(int j=0;j<fontInfo[i].length; j++) {
                    fontInfo[i][j] = in.readByte();
                }
            }
            showProgressBar();
            // The white font is a copy of the black one with a different glyph path, and the title
            // fonts alias the body fonts.
            blackFont.init(in);
            blackFont.fontPath = "/res/blackfont/";
            titleBlackFont = blackFont;
            whiteFont = blackFont.copyFont("/res/whitefont/");
            titleWhiteFont = whiteFont;
            showProgressBar();
            in.read(menu);
            showProgressBar();
            menuStringCount = in.readByte();
            stringIndexList = new int[in.readShort()];
            // Converts stored pack sizes into running ends: sizes 100, 80, 120 give {100, 180,
            // 300}.
            for(int i=0, total=0;i<stringIndexList.length; i++) {
                stringIndexList[i] = (total += in.readShort());
            }
            in.close();
            System.gc();
            showProgressBar();
            // words are set in readMenu
            bookmarkList = new Vector();
            demoStringIndex = 0;
            // bookmarkList must exist first because loadRMS appends saved bookmarks to it; the
            // restored language indexes then decide which menu language readMenu loads.
            loadRMS(getUniqueID());
            showProgressBar();
            readMenu();
            showProgressBar();
            // Makes pack 0 the cached pack and sets currStringIndex to its end, the state
            // getArticleString expects.
            loadStringPack(0);
            showProgressBar();
            currStringIndex = stringIndexList[0];
            currWordList = words;
            articleIndex = menuIndex = stringIndex = 0;
            loadSoftKey("/res/res.dat");
            showProgressBar();

        } catch(Exception e) {

        }
        showProgressBar();
        // Loads the glyph sets both chosen languages need, for each of the two font objects.
        loadFont(blackFont);
        showProgressBar();
        loadFont(whiteFont);
        showProgressBar();
        imageList = new Image[18];
        imageList[CSS.ARROW_IMAGE] = loadImage("/res/arrowLang");
        imageList[CSS.MENU_SELECT_ARROW_IMAGE] = loadImage("/res/arrowA");
        imageList[CSS.MENU_UNSELECT_ARROW_IMAGE] = loadImage("/res/arrowP");

        imageList[CSS.MENU_SELECT_DOT_IMAGE] = loadImage("/res/dotA");
        showProgressBar();
        imageList[CSS.MENU_UNSELECT_DOT_IMAGE] = loadImage("/res/dotP");
        imageList[CSS.MENU_SELECT_ITEM_IMAGE] = loadImage("/res/itemA");
        imageList[CSS.MENU_UNSELECT_ITEM_IMAGE] = loadImage("/res/itemP");

        imageList[CSS.MENU_SELECT_BLANK_IMAGE] = loadImage("/res/blankA");
        imageList[CSS.MENU_UNSELECT_BLANK_IMAGE] = loadImage("/res/blankP");
        showProgressBar();
        imageList[CSS.MENU_SELECT_CHECK_IMAGE] = loadImage("/res/checkA");
        imageList[CSS.MENU_UNSELECT_CHECK_IMAGE] = loadImage("/res/checkP");
        imageList[CSS.MENU_ADD_BOOKMARK_IMAGE] = loadImage("/res/addbook");
        imageList[CSS.MENU_UNSELECT_MINUS_IMAGE] = loadImage("/res/minusA");
        imageList[CSS.MAP_IMAGE] = loadImage("/res/imgMap");
        showProgressBar();
        imageList[CSS.SOFT_MENU_IMAGE] = loadImage("/res/butMenu");
        imageList[CSS.SOFT_BACK_IMAGE] = loadImage("/res/butBack");
        imageList[CSS.SOFT_EXIT_IMAGE] = loadImage("/res/butExit");
        imageList[CSS.SOFT_OK_IMAGE] = loadImage("/res/butOK");
        isResizeProgress = false;
        // One flag per language, loaded from /res/flag0 upward.
        flagImageList = new Image[lang_count];
        for(int i=0;i<lang_count; i++) {
            flagImageList[i] = loadImage("/res/flag" + i);
        }
        showProgressBar();

        mouseItemClickState = MOUSE_ITEM_CLICK_NONE;
        // Menu icons are laid out in a square as large as the longer side of the blank icon;
        // children of an opened item are indented by that size plus 5.
        mainMenuImageWidth = Math.max(imageList[CSS.MENU_SELECT_BLANK_IMAGE].getWidth(), imageList[CSS.MENU_SELECT_BLANK_IMAGE].getHeight());
        openMenuMargin = mainMenuImageWidth + 5;
        stack = new int[MAX_SCREEN_DEEP][8];

        menuStack = new String[MAX_SCREEN_DEEP][][][];
        titleStack = new String[MAX_SCREEN_DEEP][];
        menuChildStack = new int[MAX_SCREEN_DEEP][];
        stringChildStack = new int[MAX_SCREEN_DEEP][];
        articleChildStack = new int[MAX_SCREEN_DEEP][];
        tutorVariant = new int[TUTOR_MAX_TASK];
        tutorTable = new int[TUTOR_MAX_TASK];
        searchItemStack = new int[MAX_SCREEN_DEEP];
        searchCountStack = new int[MAX_SCREEN_DEEP];
        stackIndex = -1;
        currItem = 0;
        mouseClickItem  = -1;
        // Slot STILUS_MAIN_MENU is left null here and is allocated by nextScreen and backScreen
        // for each screen's item count.
        stilusInfo = new int[3 /* soft keys, scroll bar and the main menu */ ][][];
        // Slot STILUS_SOFT_MENU holds both soft keys as items STILUS_LEFT_SOFT and
        // STILUS_RIGHT_SOFT. Slot STILUS_SCROLL holds the scroll bar track and cursor. Slot
        // STILUS_MAIN_MENU is reallocated for each screen's items.
        stilusInfo[STILUS_SOFT_MENU] = new int[2][STILUS_INFO_COUNT];
        stilusInfo[STILUS_SCROLL] = new int[2][STILUS_INFO_COUNT];
        showProgressBar();
        softWidth = imageList[CSS.SOFT_EXIT_IMAGE].getWidth();
        softHeight = imageList[CSS.SOFT_EXIT_IMAGE].getHeight() + 4;
        showProgressBar();
        menuIndex = 0;
        stringIndex = 0;

        // With stackIndex at -1 this pushes level 0; since the level is 0 no child position is
        // read, so the root is formatted from menu position 0.
        nextScreen(0, true);
        showProgressBar();
        // Larger than initPopup ever fills: it adds at most four commands.
        popupCommand = new int[10];
        state = SHOW_MAIN_MENU_STATE;

        Redraw = true;
    }

    /**
     * read menu strings and words for the current language
     */
    private static void readMenu() {
        // /res/menu<fromLangIndex> holds a total string count, the reserved strings, the remaining
        // strings and then the word list; every string is a byte length followed by that many word
        // indexes.
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream("/res/menu"+fromLangIndex));
            menuReserved = new short[menuStringCount][];
            // The stored count includes the reserved strings, so they are subtracted to size the
            // rest.
            int stringCount = in.readShort() - menuStringCount;
            for( int i=0; i<menuStringCount; i++ ) {
                menuReserved[i] = new short[in.readByte()];
                for( int j=0; j< menuReserved[i].length; j++ ) {
                    menuReserved[i][j] = in.readShort();
                }
            }
            strings = new short[stringCount][];
            for( int i=0; i<strings.length; i++ ) {
                strings[i] = new short[in.readByte()];
                for( int j=0; j<strings[i].length; j++ ) {
                    strings[i][j] = in.readShort();
                }
            }
            words = new String[in.readShort()];
            for( int i=0; i<words.length; i++ ) {
                words[i] = in.readUTF();
            }
            menuReservedStrings = new String[menuReserved.length][];
            for(int i=0; i<menuReserved.length; i++ ) {
                // Reserved strings are resolved to words at once because they are drawn directly
                // as labels and titles.
                menuReservedStrings[i] = getString(words, menuReserved[i]);
            }
            currWordList = words;
            in.close();
            System.gc();
        } catch( Exception e) {

        }
    }

    /**
     * Three paths: during a resize only the splash and progress bar, during a pointer drag with
     * nothing else pending only the scroll bar, and otherwise the state's screen.
     */
    public static final void draw() {
        if(isResizeProgress) {
            // The black background and splash are painted once per Redraw; the progress bar is
            // repainted on every call so it tracks progress.
            if ( Redraw) {
                ScreenCanvas.g.setColor(0);
                ScreenCanvas.g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
                Redraw = false;
                imgSplash = loadImage("/res/splash");
                if(imgSplash != null) {
                    ScreenCanvas.g.drawImage(imgSplash, ScreenCanvas.screenWidth >> 1, ScreenCanvas.screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
                    imgSplash = null;
                    System.gc();
                }
            }
            drawProgressBar();
        } else if( ScreenCanvas.mouse == ScreenCanvas.MOUSE_DRAG && !Redraw && redrawScroll) {
            // pointer dragged: only the scroll bar changes
            drawOnlyScroll();
            redrawScroll = false;
        }
        else {
            switch(state) {
                case GAME_INIT_STATE: {
                    ScreenCanvas.g.setColor(0xffffff);
                    // Clears a fixed 500 by 500 pixel area rather than the measured screen size.
                    ScreenCanvas.g.fillRect(0, 0, 500, 500);
                    if(imgSplash != null) {
                        ScreenCanvas.g.drawImage(imgSplash, ScreenCanvas.screenWidth >> 1, ScreenCanvas.screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } break;
                case GAME_PROGRESS_STATE: {
                    if (Redraw) {
                        Redraw = false;
                        drawGradient(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight, CSS.PROGRESS_SCREEN_GRAD1, CSS.PROGRESS_SCREEN_GRAD2);
                        imgSplash = loadImage("/res/splash");
                        // isAppSplash also tells drawProgressBar whether to place the bar at the
                        // bottom under the splash or centred on its own.
                        isAppSplash = imgSplash != null;
                        if(isAppSplash) {
                            ScreenCanvas.g.drawImage(imgSplash, ScreenCanvas.screenWidth >> 1, ScreenCanvas.screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
                            imgSplash = null;
                            System.gc();
                        }
                    }
                    drawProgressBar();
                } break;
                case SHOW_MAIN_MENU_STATE:
                case TUTOR_STATE:
                case BOOKMARK_STATE:
                case SETTINGS_STATE:
                case HELP_STATE: {
                    if (Redraw) {
                        Redraw = false;
                        drawMainScreen();
                        drawMainMenu();
                    }
                } break;
                // The popup is drawn over the screen it came from: the popup level is popped to
                // redraw that screen with its own state, then pushed again so popupMenuTitles and
                // the tap areas match the popup.
                case MENU_OPEN_STATE: {
                    if(Redraw) {
                        state = popupState;
                        backScreen();
                        drawMainScreen();
                        drawMainMenu();
                        state = MENU_OPEN_STATE;
                        nextScreen(0, false);
                        drawPopupMenu();
                        Redraw = false;
                    }
                } break;
                case ADD_BOOKMARK_STATE: {
                    drawAddBookmark();
                } break;
                // The flashing dot updates on every call while the message box is drawn only on
                // Redraw, without drawMainScreen, so it overlays the screen underneath.
                case MESSAGE_STATE: {
                    if( messageState == MESSAGE_END_TUTOR_STATE || messageState == MESSAGE_TUTOR_ERROR_STATE) {
                        drawFlashTutorBar();
                    }
                    if (Redraw) {
                        Redraw = false;
                        drawMainMenu();
                    }
                } break;
                case RIGHT_TUTOR_STATE: {
                    drawFlashTutorBar();
                } break;
                // Stays black until the resize thread puts the saved state back.
                case INIT_SIZE_CHANGE_STATE: {
                    if(Redraw) {
                        Redraw = false;
                        ScreenCanvas.g.setColor(0);
                        ScreenCanvas.g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
                    }
                } break;
            }
        }
    }

    /**
     * Total height starts at minus one gap so that n items get n-1 gaps. Two one-line items with
     * font height 12 and gap 4 give -4+16+16 = 28, and the box sits 10 pixels above the soft key
     * bar.
     */
    static void drawPopupMenu() {
        int popupMenuOffset = portSet[POPUP_V_PADDING];
        int popupHeight = -popupMenuOffset;
        int fontHeight = blackFont.height;
        for(int i=0; i<popupCommandSize; i++) {
            popupHeight += (popupMenuTitles[i].length * fontHeight + popupMenuOffset);
        }
        // popup background
        ScreenCanvas.g.setColor(CSS.POPUP_MENU_NONEACTIVE_BG);
        int drawX = 5;
        int drawY = (ScreenCanvas.screenHeight - softHeight - popupHeight - 10);
        ScreenCanvas.g.fillRect(drawX + 1, drawY, maxChildWidth + 10, popupHeight + 10);
        ScreenCanvas.g.setColor(0xFFFFFF);
        ScreenCanvas.g.drawRect(drawX, drawY, maxChildWidth+1+10, popupHeight+10);
        int textX = drawX + 1 + 5;
        int textY = drawY + 5;
        for( int i=0; i<popupCommandSize; i++ ) {
            String[][] curr = popupMenuTitles[i];
            int currItemHeight = curr.length * fontHeight + popupMenuOffset;
            if( i == popupIndex ) {
                // The highlight and the tap area start half a gap above the text so the gap is
                // split between neighbouring items.
                drawGradient(textX - 5, textY - (popupMenuOffset >> 1),
                    maxChildWidth + 10, currItemHeight, CSS.MAIN_MENU_SELECT_GRAD1, CSS.MAIN_MENU_SELECT_GRAD2);
            }
            setStilusInfo(STILUS_MAIN_MENU, i, textX - 5, textY - (popupMenuOffset >> 1),
                maxChildWidth + 10, currItemHeight);
            for(int j=0; j<curr.length; j++) {
                whiteFont.drawString(curr[j], textX, textY, Graphics.TOP | Graphics.LEFT);
                textY += fontHeight;
            }
            textY += popupMenuOffset;
        }
        drawSoft();
    }

    /**
     * A pointer event is translated into a key first, so the rest of the method handles only keys.
     * The key is cleared at the end unless clearKey is false, which keeps KEY_FIRE for the next
     * call.
     */
    public static final void process() {
        if( isResizeProgress ) return;
        if( ScreenCanvas.mouse != ScreenCanvas.MOUSE_NONE && isMouseProcess ) stilusProcess();
        boolean clearKey = true;
        switch(state) {
            case SHOW_MAIN_MENU_STATE:
            case TUTOR_STATE:
            case BOOKMARK_STATE:
            case SETTINGS_STATE:
            case HELP_STATE: {
                switch(ScreenCanvas.key) {
                    case ScreenCanvas.KEY_LEFT:
                    // Left or the right soft key goes back. In TUTOR_STATE only the right soft key
                    // leaves; elsewhere back works only above the root.
                    case ScreenCanvas.KEY_SOFT_RIGHT: { // back
                        // In the quiz only the right soft key leaves; in other states back needs
                        // stackIndex above 0 so the root is never popped.
                        if( state == TUTOR_STATE ? ScreenCanvas.key == ScreenCanvas.KEY_SOFT_RIGHT : stackIndex > 0) {
                            if(state == TUTOR_STATE || state == HELP_STATE) {
                                state = SHOW_MAIN_MENU_STATE;
                            }
                            backScreen();
                            // The opened-in-place list has a different item count from the saved
                            // list, so the scroll height is rebuilt from the restored currItem.
                            if( screenType == MENU_OPEN ) {
                                initTopContentHeight();
                            }
                        }
                    } break;
                    case ScreenCanvas.KEY_RIGHT:
                    case ScreenCanvas.KEY_FIRE: { // select
                        if( screenType != MENU_ARTICLE || !checkDemo() ) {
                            if( state == MESSAGE_STATE ) {
                                processMessageState();
                            }
                            else if(mouseItemClickState == MOUSE_ITEM_JUST_CLICK) {
                                mouseItemClickState = MOUSE_ITEM_PROCESS;
                                clearKey = false;
                            }
                            else {
                                // Second pass: the tapped item becomes current, its scroll height
                                // is rebuilt, and pointer handling is reset before the selection
                                // runs.
                                if( mouseItemClickState == MOUSE_ITEM_PROCESS ) {
                                    mouseItemClickState = MOUSE_ITEM_CLICK_NONE;
                                    currItem = mouseClickItem;
                                    initTopContentHeight();
                                    mouseClickItem = -1;
                                    ScreenCanvas.mouse = ScreenCanvas.MOUSE_NONE;
                                    isMouseProcess = false;
                                    Main.sleep(100L);
                                }
                                if( state == SHOW_MAIN_MENU_STATE || state == BOOKMARK_STATE || state == SETTINGS_STATE) {
                                    int selectItemIndex = currItem;
                                    boolean isChildProcess = true;
                                    // Items with children on a submenu screen are opened in place:
                                    // injectChild pushes a level whose list has the children
                                    // inserted under the item.
                                    if( screenType == MENU_OPEN && menuItemChildCount(currItem) > 0 ) {
                                        injectChild();
                                        isChildProcess = false;
                                    }
                                    else if( state == SETTINGS_STATE && screenType == 3 && isOpenChildSelect(currItem, false) ) {
                                        isChildProcess = false;
                                        // with two languages the other side changes automatically
                                        boolean isAutoChange = fromLangCount == 2 && lang_count == 2;
                                        // With one source language the list leaves out the source,
                                        // so indexes at or above it are shifted by one. With
                                        // fromLangIndex 1, item 1 selects language 0 and item 2
                                        // selects language 2.
                                        if( fromLangCount == 1 ) {
                                            int realIndex = currItem - 1;
                                            realIndex += realIndex < fromLangIndex? 0 : 1;
                                            toLangIndex = realIndex;
                                        }
                                        else if( stack[stackIndex][STACK_INDEX_CURR_ITEM] == 0 ) {
                                            if( fromLangIndex != currItem - 1 ) {
                                                fromLangIndex = currItem - 1;
                                                changeMenuLang();
                                            }
                                            if( isAutoChange ) {
                                                toLangIndex = (fromLangIndex == 0? 1 : 0);
                                            }
                                        }
                                        else {
                                            toLangIndex = currItem - 2;
                                            if( isAutoChange ) {
                                                fromLangIndex = (toLangIndex == 0? 1 : 0);
                                                changeMenuLang();
                                            }
                                        }
                                        // The language pair changed, so both fonts reload their
                                        // glyph sets before the choice is saved.
                                        loadFont(blackFont);
                                        loadFont(whiteFont);
                                        saveToRMS(getUniqueID());
                                    }
                                    else if( screenType == 3 && !isOpenChildSelect(currItem, false) ) {
                                        isChildProcess = false;

                                        int thisCurrItem = currItem;
                                        int prevCurrItem = stack[stackIndex][STACK_INDEX_CURR_ITEM];
                                        if( currItem <= prevCurrItem ) {
                                            selectItemIndex = currItem;
                                        }
                                        else {
                                            selectItemIndex = currItem - childCount();
                                        }
                                        int thisContentHeight = topContentHeight;
                                        backScreen();
                                        // If the restored item differs from the one selected, a
                                        // different item was chosen and is opened in turn; if it
                                        // is the same, the header itself was selected, so the
                                        // group only closes and the old scroll is kept.
                                        if( currItem != thisCurrItem ) {
                                            currItem = selectItemIndex;
                                            injectChild();
                                            initTopContentHeight();
                                        }
                                        else {
                                            topContentHeight = thisContentHeight;
                                        }
                                    }

                                    // Root item 0 goes down through the general child branch; the
                                    // others are commands. With one source language and two
                                    // languages the root has one item fewer, so the index is
                                    // shifted by one.
                                    if( stackIndex == 0 && currItem != 0) {
                                        // main menu items
                                        int menuItem = currItem + (fromLangCount == 1 && lang_count == 2? 1 : 0);
                                        switch(menuItem) {
                                            case SETTINGS_MENU: {
                                                state = SETTINGS_STATE;
                                                nextScreen(currItem, true);
                                                currItem = 0;
                                            } break;
                                            case BOOKMARK_MENU: {
                                                isAboutMenu = false;
                                                initBookmarkMenu();
                                            } break;
                                            case HELP_MENU:
                                            case ABOUT_MENU: {
                                                isAboutMenu = menuItem == ABOUT_MENU;
                                                state = HELP_STATE;
                                                strHelpNumber = -1;
                                                nextScreen(0, true);
                                                currItem = 0;
                                                lastTextScrollLine = -1;
                                            } break;
                                            case EXIT_MENU: {
                                                Main.isActive = false;
                                            } break;
                                        }
                                    }
                                    else if( isChildProcess && menuItemChildCount(selectItemIndex) > 0 ) {
                                        nextScreen(selectItemIndex, true);
                                        currItem = 0;
                                    }
                                }
                                else if( state == TUTOR_STATE) {
                                    // currTutorRightArticle is 1-based among the answers that
                                    // follow the task at item 0, so a select on the task counts as
                                    // answer 1. The result message compares tutorRightAnswers with
                                    // maxTutorVariant.
                                    boolean isRight = (currItem == 0? 1 : currItem) == currTutorRightArticle;
                                    // The answer's dot turns green or red. A right answer on a
                                    // question before the last blinks that dot in
                                    // RIGHT_TUTOR_STATE and loads the next question at once; a
                                    // wrong one shows the correct answer in a message.
                                    tutorTable[currTutorVariant] = isRight? DOT_GREEN : DOT_RED;
                                    tutorRightAnswers += (isRight? 1 : 0);
                                    if( currTutorVariant == maxTutorVariant - 1 ) {
                                        initTutorMessage(true, isRight);
                                    }
                                    else {
                                        if( isRight ) {
                                            flashTutorTask = currTutorVariant;
                                            currTutorVariant++;
                                            nextTutorTask();
                                            state = RIGHT_TUTOR_STATE;
                                            rightTutorTimer = Main.oldTime + MAX_TUTOR_RIGHT_TIME;
                                        }
                                        else {
                                            initTutorMessage(false, false);
                                        }
                                    }
                                }
                            }
                        }
                        Redraw = true;
                    } break;
                    // tryToScrollItem may only move menuItemOffset inside a tall item and return
                    // currItem unchanged, in which case the selection stays. The quiz jump sets
                    // currItem itself, so the two values match and nothing more is done.
                    case ScreenCanvas.KEY_UP: { // up
                        int newItem = tryToScrollItem(false);
                        if( currItem != newItem ) {
                            if( --currItem < 0 ) {
                                currItem = 0;
                                topContentHeight = 0;
                            }
                            else {
                                menuNewElement = ScreenCanvas.key;
                                // Moving up removes the height of the item that becomes current,
                                // plus one gap, from the height above it.
                                topContentHeight -= getItemHeight(currItem) + menuOffset;
                            }
                        }
                        Redraw = true;
                    } break;
                    case ScreenCanvas.KEY_DOWN: { // down
                        int newItem = tryToScrollItem(true);
                        if( currItem != newItem ) {
                            // Help text stops at lastTextScrollLine so the last page stays full;
                            // past the end the increment is undone.
                            if( ++currItem < menuTitles.length && (state != HELP_STATE || currItem <= lastTextScrollLine) ) {
                                menuNewElement = ScreenCanvas.key;
                                topContentHeight += getItemHeight(currItem - 1) + menuOffset;
                            }
                            else {
                                currItem--;
                            }
                        }
                        Redraw = true;
                    } break;
                    // The popup level is pushed only if initPopup found commands; popupState
                    // remembers the state to return to.
                    case ScreenCanvas.KEY_SOFT_LEFT: { // popup menu
                        initPopup();
                        if(popupCommandSize > 0) {
                            popupState = state;
                            state = MENU_OPEN_STATE;
                            nextScreen(0, false);
                            Redraw = true;
                        }
                    } break;
                }
            } break;
            case MENU_OPEN_STATE: {
                switch(ScreenCanvas.key) {
                    case ScreenCanvas.KEY_UP: {
                        if( --popupIndex < 0 ) popupIndex = 0;
                        Redraw = true;
                    } break;
                    case ScreenCanvas.KEY_DOWN: {
                        if( ++popupIndex >= popupCommandSize) popupIndex = popupCommandSize - 1;
                        Redraw = true;
                    } break;
                    // The popup level is popped first, so each command acts on the restored screen
                    // and its currItem.
                    case ScreenCanvas.KEY_FIRE:
                    case ScreenCanvas.KEY_SOFT_LEFT: {
                        backScreen();
                        state = popupState;
                        screenType = getScreenType();
                        switch(popupCommand[popupIndex]) {
                            case POPUP_BOOKMARK: {
                                if(!checkDemo()) {
                                    addBookmark();
                                }
                            } break;
                            case POPUP_TUTOR: {
                                if(!checkDemo()) {
                                    initTutorState();
                                }
                            } break;
                            case POPUP_NEXT: {
                                // Next replays the selection as KEY_FIRE through a nested process
                                // call on the restored screen.
                                ScreenCanvas.key = ScreenCanvas.KEY_FIRE;
                                process();
                            } break;
                            // currItem on the bookmark list is the bookmark's position in
                            // bookmarkList. After the removal the list is rebuilt and the
                            // selection moves up one, staying at 0 for the first item.
                            case POPUP_DELETE: {
                                if( screenType == MENU_TRANSLATE ) {
                                    backScreen(); // leave the article
                                }
                                int deletItem = currItem;
                                deleteBookmark();
                                backScreen(); // leave the old bookmark list
                                initBookmarkMenu();
                                deletItem--;
                                if( deletItem < 0 ) deletItem = 0;
                                currItem = deletItem;
                                popupState = state;
                                initBookmarkAnim();
                            } break;
                            case POPUP_EXIT: {
                                Main.isActive = false;
                                Redraw = false;
                                return;
                            }
                        }
                    } break;
                    case ScreenCanvas.KEY_SOFT_RIGHT: {
                        state = popupState;
                        backScreen();
                    } break;
                }
            } break;
            // The first phase steps addBookmarkPos down until it reaches 0; then a deadline is set
            // and the old state returns once it passes. A 30-pixel image starts at 45 and needs
            // five steps.
            case ADD_BOOKMARK_STATE: {
                if(addBookmarkTimer == -1L) {
                    if(addBookmarkPos <= 0) {
                        addBookmarkTimer = Main.oldTime + ADD_BOOKMARK_TIME;
                    }
                    else {
                        addBookmarkPos -= ADD_BOOKMARK_SPEED;
                    }
                }
                else if( Main.oldTime > addBookmarkTimer ) {
                    state = popupState;
                    Redraw = true;
                }
            } break;
            case MESSAGE_STATE:
                switch( ScreenCanvas.key ) {
                    case ScreenCanvas.KEY_UP: {
                        if( --currItem < 0 ) {
                            currItem = 0;
                            topContentHeight = 0;
                        }
                        else {
                            topContentHeight -= getItemHeight(currItem) + menuOffset;
                        }
                        Redraw = true;
                    } break;
                    // Text scrolling is limited by lastTextScrollLine, as in help.
                    case ScreenCanvas.KEY_DOWN: {
                        if( ++currItem < menuTitles.length && currItem <= lastTextScrollLine ) {
                            topContentHeight += getItemHeight(currItem - 1) + menuOffset;
                        }
                        else {
                            currItem--;
                        }
                        Redraw = true;
                    } break;
                    default: {
                        // Any other key closes the message, except that the demo message reacts
                        // only to key codes 9, 10 and 11.
                        if( ScreenCanvas.key != -1 && (messageState != MESSAGE_DEMO_STATE ||
                            ScreenCanvas.key == 10 || ScreenCanvas.key == 11 || ScreenCanvas.key == 9) ) {
                            processMessageState();
                        }
                    } break;
                }
                break;
            // After a right answer the quiz screen returns once rightTutorTimer has passed.
            case RIGHT_TUTOR_STATE: {
                if( Main.oldTime > rightTutorTimer ) {
                    state = TUTOR_STATE;
                }
            } break;
        }
        ScreenCanvas.key = clearKey? ScreenCanvas.KEY_NONE : ScreenCanvas.key;
    }

    public static final void pauseGame() {
        Redraw = true;
    }

    /**
     * Tries a PNG resource, then a JPG, and returns null if neither loads.
     */
    static Image loadImage(String fileName) {
        Image img = null;
        try {
            img = Image.createImage(fileName + ".png");
        } catch (final Exception e) {
            try {
                img = Image.createImage(fileName + ".jpg");
            } catch (final Exception e1) {}
        }
        return img;
    }

    /**
     * Draws the background, the map image at root only, the border bands, the soft keys, the
     * source arrow target flags and the title.
     */
    private static void drawMainScreen() {
        int yDraw = portSet[PORTSET_MAIN_MENU_TOP_MARGIN] + titleBlackFont.height;
        drawGradient(0, 0, ScreenCanvas.screenWidth,
            ScreenCanvas.screenHeight, CSS.MAIN_MENU_BG_GRAD2, CSS.MAIN_MENU_BG_GRAD1);
        if(stackIndex == 0 && imageList[CSS.MAP_IMAGE] != null) {
            ScreenCanvas.g.drawImage(imageList[CSS.MAP_IMAGE], ScreenCanvas.screenWidth >> 1, ScreenCanvas.screenHeight - softHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }
        ScreenCanvas.g.setColor(CSS.MAIN_MENU_BORDER_COLOR);
        ScreenCanvas.g.fillRect(0, yDraw, ScreenCanvas.screenWidth, 5);
        ScreenCanvas.g.fillRect(0, yDraw, 5, ScreenCanvas.screenHeight);
        ScreenCanvas.g.fillRect(ScreenCanvas.screenWidth - rightScreenMargin, yDraw, rightScreenMargin, ScreenCanvas.screenHeight);
        drawSoft();
        // language flags
        int xDraw = 5;
        // Moves up one pixel so the flags sit directly above the border band at yDraw.
        yDraw--;
        ScreenCanvas.g.drawImage(flagImageList[fromLangIndex], xDraw, yDraw, Graphics.BOTTOM | Graphics.LEFT);
        xDraw += flagImageList[0].getWidth() + 5;
        ScreenCanvas.g.drawImage(imageList[CSS.ARROW_IMAGE],xDraw, yDraw - (flagImageList[fromLangIndex].getHeight() >> 1) , Graphics.LEFT | Graphics.VCENTER);
        xDraw += imageList[CSS.ARROW_IMAGE].getWidth() + 5;
        ScreenCanvas.g.drawImage(flagImageList[toLangIndex], xDraw, yDraw, Graphics.BOTTOM | Graphics.LEFT);
        int leftImageWidth = xDraw + flagImageList[toLangIndex].getWidth();
        // The title is the quiz label in TUTOR_STATE, the root item chosen on level 0 below the
        // root (menuStack[1] and stack[1] store level 0), or the root label. drawTitle skips it if
        // it is wider than the space left of the flags.
        drawTitle ((state == TUTOR_STATE? menuReservedStrings[TRENER] : (stackIndex != 0? menuStack[1][stack[1][STACK_INDEX_CURR_ITEM]][0] : menuReservedStrings[RAZGOVORNIK])),
            titleBlackFont, ScreenCanvas.screenWidth - 5, portSet[PORTSET_MAIN_MENU_TOP_MARGIN], Graphics.TOP |
            Graphics.RIGHT, (ScreenCanvas.screenWidth - (rightScreenMargin + 5) - leftImageWidth));
    }

    static void drawSoft() {
        drawGradient(0, ScreenCanvas.screenHeight - softHeight, ScreenCanvas.screenWidth, softHeight, CSS.MAIN_MENU_BORDER_COLOR, CSS.MAIN_MENU_GRAD_COLOR);
        // Help screens get no left soft key. A demo message shows OK instead of the menu button.
        if( screenType != MENU_HELP) {
            ScreenCanvas.g.drawImage(imageList[state == MESSAGE_STATE && messageState == MESSAGE_DEMO_STATE ? CSS.SOFT_OK_IMAGE : CSS.SOFT_MENU_IMAGE], 5, ScreenCanvas.screenHeight - 2,
                Graphics.BOTTOM | Graphics.LEFT);
            setStilusInfo(STILUS_SOFT_MENU,STILUS_LEFT_SOFT,0,ScreenCanvas.screenHeight - softHeight, softWidth, softHeight);
        }
        // The right soft key is Back below the root and Exit in the popup and the tutor.
        if( stackIndex != 0 || state == MENU_OPEN_STATE || state == TUTOR_STATE ){
            ScreenCanvas.g.drawImage(imageList[state != MENU_OPEN_STATE && state != TUTOR_STATE? CSS.SOFT_BACK_IMAGE : CSS.SOFT_EXIT_IMAGE], ScreenCanvas.screenWidth - rightScreenMargin ,
                ScreenCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            setStilusInfo(STILUS_SOFT_MENU,STILUS_RIGHT_SOFT,ScreenCanvas.screenWidth - softWidth - rightScreenMargin ,
                ScreenCanvas.screenHeight - softHeight, softWidth, softHeight);
        }
    }

    /**
     * Resets the scroll to the top and totals the list height. The total starts at minus one gap,
     * so three 20-pixel items with gap 5 give -5+75 = 70; an opened item that is the parent's last
     * item keeps the trailing gap.
     */
    static void initMenu() {
        isOpenItem = false;
        menuNewElement = ScreenCanvas.KEY_NONE;
        bottomContentHeight = (screenType == 3 && stack[stackIndex][STACK_INDEX_CURR_ITEM] + 1 == menuStack[stackIndex].length? 0 : -menuOffset);
        topContentHeight = 0;
        for(int i=0; i<menuTitles.length; i++) {
            bottomContentHeight += getItemHeight(i) + menuOffset;
        }
    }

    /**
     * Screen types choose the layout: plain text for help, quiz bar and answers, a centred message
     * box, or a list.
     */
    private static void drawMainMenu() {
        switch( screenType ) {
            case MENU_HELP: {
                // plain text
                int x = portSet[PORTSET_MAIN_MENU_VPADDING] + 5;
                int topY = portSet[PORTSET_MAIN_MENU_VPADDING] + portSet[PORTSET_MAIN_MENU_TOP_MARGIN] + titleWhiteFont.height + 5;
                int maxHeight = ScreenCanvas.screenHeight - softHeight - portSet[PORTSET_MAIN_MENU_VPADDING] - topY;
                int visibleLine = maxHeight / blackFont.height;
                int lastLine = Math.min(currItem + visibleLine, menuTitles.length);
                // Computed once per screen: 40 lines with 10 visible give 30, the last line that
                // can start the view.
                if(lastTextScrollLine == -1) {
                    lastTextScrollLine = menuTitles.length - visibleLine;
                }
                int y = topY;
                for(int i=currItem; i<lastLine; i++) {
                    blackFont.drawString(menuTitles[i][0], x, y, Graphics.TOP | Graphics.LEFT);
                    y += blackFont.height;
                }
                drawScroll(topY, topY + maxHeight, maxHeight);
            } break;
            case MENU_TUTORIAL: {
                int x = 15;
                int y = portSet[PORTSET_MAIN_MENU_TOP_MARGIN] + blackFont.height;
                int currDrawX = ScreenCanvas.screenWidth - (rightScreenMargin + 5) - 20;
                // The quiz bar replaces the usual top area, drawn over a gradient one soft-key
                // height tall.
                drawGradient(0, y, ScreenCanvas.screenWidth, softHeight, CSS.MAIN_MENU_GRAD_COLOR, CSS.MAIN_MENU_BORDER_COLOR);
                drawTutorBar();
                y += softHeight + 5;
                int maxHeight = ScreenCanvas.screenHeight - softHeight - portSet[PORTSET_MAIN_MENU_VPADDING] - y;

                drawMenu(x, y, maxHeight);
                y += (portSet[PORTSET_MAIN_MENU_VPADDING] - 5);
                maxHeight -= (portSet[PORTSET_MAIN_MENU_VPADDING] - 5);
                drawScroll(y, y + maxHeight, maxHeight);
            } break;
            case MENU_MESSAGE: {
                if( messageState == MESSAGE_DEMO_STATE ) {
                    drawGradient(0,0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight, CSS.MAIN_MENU_BG_GRAD2, CSS.MAIN_MENU_BG_GRAD1);
                    drawSoft();
                }
                int x = ScreenCanvas.screenWidth >> 1;
                // The box is as tall as the text, but no taller than the screen minus twice the
                // soft-key height, and is rounded down to whole lines so it can be centred.
                int maxHeight = Math.min(ScreenCanvas.screenHeight - (softHeight<<1), bottomContentHeight);
                int visibleLine = maxHeight /blackFont.height;
                int fittedHeight = visibleLine * blackFont.height;
                int topY = (ScreenCanvas.screenHeight - fittedHeight) >> 1;
                int lastLine = Math.min(currItem + visibleLine, menuTitles.length);
                if(lastTextScrollLine == -1) {
                    lastTextScrollLine = menuTitles.length - visibleLine;
                }
                int y = topY;
                ScreenCanvas.g.setColor(messageColor);
                // The coloured frame extends 4 pixels beyond the text and the white fill 2 pixels,
                // leaving a 2-pixel coloured border; a 3-pixel strip at the right is added when
                // the text scrolls.
                ScreenCanvas.g.fillRect(x - (maxChildWidth>> 1) - 2 - 2, y - 2 - 2, maxChildWidth + 8,
                    fittedHeight + 8);
                if(bottomContentHeight > fittedHeight) {
                    ScreenCanvas.g.fillRect((maxChildWidth >> 1) + x + 2 + 2, y - 2 - 2, 3, fittedHeight + 8);
                }
                ScreenCanvas.g.setColor(0xffffff);
                ScreenCanvas.g.fillRect(x - (maxChildWidth>> 1) - 2, y - 2, maxChildWidth + 4,
                    fittedHeight + 4);
                for(int i=currItem; i<lastLine; i++) {
                    blackFont.drawString(menuTitles[i][0], x, y, Graphics.TOP | Graphics.HCENTER);
                    y += blackFont.height;
                }
                y = topY + fittedHeight;
                drawMessageScroll(y - fittedHeight, y, fittedHeight);
            }
            break;
            default: {
                int y = portSet[PORTSET_MAIN_MENU_VPADDING] + portSet[PORTSET_MAIN_MENU_TOP_MARGIN] + titleWhiteFont.height + 5;
                int x;
                // Article lists centre the column of text boxes; outside bookmarks they also show
                // the section title and a separator band above the list.
                if( screenType == MENU_ARTICLE ) {
                    if(state != BOOKMARK_STATE) {
                        // section title
                        blackFont.drawString(screenTitle, 5 +
                            ((ScreenCanvas.screenWidth - 5 - rightScreenMargin) >> 1), y, Graphics.TOP | Graphics.HCENTER);
                        y = portSet[PORTSET_MAIN_MENU_VPADDING] + blackFont.height + y;
                        ScreenCanvas.g.setColor(CSS.MAIN_MENU_BORDER_COLOR);
                        ScreenCanvas.g.fillRect(0, y, ScreenCanvas.screenWidth, 5);
                        y += (5 + portSet[PORTSET_MAIN_MENU_VPADDING]);
                    }
                    x = 5 + ((ScreenCanvas.screenWidth - 5 - rightScreenMargin - maxChildWidth) >> 1) - 5;
                }
                else {
                    x = 15;
                }
                int maxHeight = ScreenCanvas.screenHeight - softHeight - portSet[PORTSET_MAIN_MENU_VPADDING] - y;
                drawMenu(x, y, maxHeight);
                drawScroll(y, y + maxHeight, maxHeight);
            } break;
        }
    }

    /**
     * The current item is centred in the view unless that would leave space above the first item
     * or below the last. With a 200-pixel view, 40 pixels above and a 20-pixel item, 40+10 is
     * under 100, so the list starts at the top.
     */
    static void drawMenu(int x, int topY, int maxHeight) {
        // the current item is centered unless the list touches an edge
        int drawYMask = Graphics.VCENTER;
        int maxContentHeight = maxHeight >> 1;
        int y = topY + maxContentHeight + (maxHeight & 1);
        int bottomY = topY + maxHeight;
        screenTop = topY;
        screenBottom = topY + maxHeight + 1;
        int itemHalfHeight = getItemHeight(currItem) >> 1;
        if( topContentHeight + itemHalfHeight >= maxContentHeight && bottomContentHeight > maxHeight) {
            if( topContentHeight + maxContentHeight + itemHalfHeight >= bottomContentHeight) {
                // bottom of the list
                y = bottomY - (bottomContentHeight - topContentHeight);
                drawYMask = Graphics.TOP;
            }
        }
        else {
            // top of the list
            y = topY + topContentHeight;
            drawYMask = Graphics.TOP;
        }
        // Every item's tap area is cleared first, so items left undrawn cannot be hit;
        // drawMenuItem sets the areas of drawn ones.
        for( int i=0; i<menuTitles.length; i++ ) {
            setStilusInfo(STILUS_MAIN_MENU, i, -1,-1,-1,-1);
        }
        ScreenCanvas.g.setClip(0, topY, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight - softHeight - topY - portSet[PORTSET_MAIN_MENU_VPADDING]);
        // Root lists use the title fonts. Translation screens use the unselected font for both so
        // neither language is highlighted.
        ImageFont selectFont = (stackIndex == 0? titleWhiteFont : whiteFont);
        ImageFont unselectFont = (stackIndex == 0? titleBlackFont : blackFont);
        if( screenType == MENU_TRANSLATE ) {
            selectFont = unselectFont;
        }
        int currItemHeight = getItemHeight(currItem);
        int selectItemHeight = currItemHeight;
        int currCenterY;
        // Converts the anchor into the current item's centre line, which the loops for the items
        // above and below start from.
        if(drawYMask == Graphics.TOP) {
            currCenterY = y + (currItemHeight >> 1);
        }
        else if(drawYMask == Graphics.VCENTER) {
            currCenterY = y;
        }
        else {
            currCenterY = y + currItemHeight;
        }
        // Records the current item's top for tryToScrollItem, clamped to one pixel above the view.
        screenItemY = currCenterY - (currItemHeight >> 1) + ((currItemHeight & 1) == 1 ? 0 : 1);
        int diff = screenTop + 1 -screenItemY;
        screenItemY = Math.max(screenItemY, screenTop - 1);
        screenItemHeight = currItemHeight;
        // On the first draw after a move, an item taller than the view gets an offset that brings
        // its top into view (moving down) or the reverse (moving up); otherwise the offset is
        // cleared.
        if(menuNewElement != ScreenCanvas.KEY_NONE) {
            if( currItemHeight > screenBottom - screenTop ) {
                if( menuNewElement != ScreenCanvas.KEY_DOWN) diff = -diff;
                menuItemOffset = diff;
            }
            else {
                menuItemOffset = diff = 0;
            }
            menuNewElement = ScreenCanvas.KEY_NONE;
        }
        // current item
        drawMenuItem(currItem, x, y, (mouseClickItem != -1 && mouseClickItem != currItem ?
            unselectFont : selectFont), drawYMask);

        // items above
        int yDraw = currCenterY - (selectItemHeight >> 1) - menuOffset;
        int item = currItem - 1;
        int itemHeight = getItemHeight(item) + menuOffset;
        // Draws upward while the next item still reaches into the view, anchoring each by its
        // bottom edge.
        while( yDraw + itemHeight > topY && item >= 0 ) {
            int drawnHeight = drawMenuItem( item , x, yDraw, (mouseClickItem == item? selectFont : unselectFont), Graphics.BOTTOM);
            yDraw -= menuOffset + drawnHeight;
            item--;
        }

        // items below
        yDraw = currCenterY + (selectItemHeight >> 1) + (selectItemHeight & 1);
        yDraw += menuOffset;
        item = currItem + 1;
        // Draws downward from just below the current item until the view's bottom or the list's
        // end.
        while( yDraw < bottomY && item < menuTitles.length ) {
            int drawnHeight = drawMenuItem( item , x, yDraw,
                (mouseClickItem == item? selectFont : unselectFont),
                Graphics.TOP);
            yDraw += menuOffset + drawnHeight;
            item++;
        }

        ScreenCanvas.g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
    }

    /**
     * Repaints the track and the cursor from their stored tap areas, turning the stored edges back
     * into widths; nothing is drawn until drawScroll has set the cursor.
     */
    static void drawOnlyScroll() {
        if( stilusInfo[STILUS_SCROLL][STILUS_SCROLL_CURSOR][STILUS_X_INFO] != -1 ) {
            ScreenCanvas.g.setColor(CSS.MAIN_MENU_BORDER_COLOR);
            int[] scrollInfo = stilusInfo[STILUS_SCROLL][STILUS_SCROLL_BACK];
            ScreenCanvas.g.fillRect(scrollInfo[STILUS_X_INFO], scrollInfo[STILUS_Y_INFO], scrollInfo[STILUS_W_INFO] - scrollInfo[STILUS_X_INFO], scrollInfo[STILUS_H_INFO] - scrollInfo[STILUS_Y_INFO]);
            ScreenCanvas.g.setColor(CSS.SCROLL_COLOR);
            scrollInfo = stilusInfo[STILUS_SCROLL][STILUS_SCROLL_CURSOR];
            ScreenCanvas.g.fillRect(scrollInfo[STILUS_X_INFO], scrollInfo[STILUS_Y_INFO], scrollInfo[STILUS_W_INFO] - scrollInfo[STILUS_X_INFO], scrollInfo[STILUS_H_INFO] - scrollInfo[STILUS_Y_INFO]);
        }
    }

    static void drawScroll(int top, int bottom, int height) {
        // When the content fits, the track's x is set to twice the screen width, so taps cannot
        // fall inside it.
        if( bottomContentHeight <= height )  stilusInfo[STILUS_SCROLL][STILUS_SCROLL_BACK][STILUS_X_INFO] = ScreenCanvas.screenWidth << 1;
        else {
            final int article_offset = portSet[PORTSET_MAIN_MENU_VPADDING];
            top -= article_offset;
            bottom += article_offset;
            height += article_offset << 1;
            int width = rightScreenMargin - 2;
            int h = CSS.SCROLL_HEIGHT;
            int x = (ScreenCanvas.screenWidth - rightScreenMargin) + 1;
            // The track is extended by the padding at both ends, and the cursor is clamped so it
            // never passes the bottom.
            int y = getCursorPos(currItem, top, height);
            if( y + h > bottom ) y = bottom - h;
            ScreenCanvas.g.setColor(CSS.SCROLL_COLOR);
            // During a drag the cursor keeps the place stilusProcess gave it instead of the
            // computed one.
            if( ScreenCanvas.mouse != ScreenCanvas.MOUSE_DRAG ) {
                setStilusInfo(STILUS_SCROLL, STILUS_SCROLL_CURSOR, x , y, rightScreenMargin, h);
            }
            setStilusInfo(STILUS_SCROLL, STILUS_SCROLL_BACK, x , top, rightScreenMargin, (bottom - top));
            int[] scrollInfo = stilusInfo[STILUS_SCROLL][STILUS_SCROLL_CURSOR];
            if(scrollInfo[STILUS_X_INFO] != -1) {
                ScreenCanvas.g.fillRect(scrollInfo[STILUS_X_INFO], scrollInfo[STILUS_Y_INFO], scrollInfo[STILUS_W_INFO] - scrollInfo[STILUS_X_INFO], scrollInfo[STILUS_H_INFO] - scrollInfo[STILUS_Y_INFO]);
            }
            else {
                ScreenCanvas.g.fillRect(x, y, width, h);
            }
        }
    }

    /**
     * Draws only a white cursor beside the message box, when the text is taller than the box; it
     * registers no tap area.
     */
    static void drawMessageScroll(int top, int bottom, int height) {
        if( bottomContentHeight > height ) {
            final int padding = 2;
            bottom += padding;
            height += padding << 1;
            int width = rightScreenMargin - 4;
            int h = CSS.SCROLL_HEIGHT;
            int x = ((ScreenCanvas.screenWidth + maxChildWidth) >> 1) + 4;
            int y = getCursorPos(currItem, top - padding, height);
            if( y + h > bottom ) y = bottom - h;
            ScreenCanvas.g.setColor(0xffffff);
            ScreenCanvas.g.fillRect(x, y, width, h);
        }
    }

    /**
     * for current item return the item height in pixels
     * @param item
     * @return
     */
    static int getItemHeight(int item) {
        // Item -1 is the screen title. Height is lines times font height plus a per-type padding:
        // two lines at 12 with padding 2 give 26 in a menu, or the icon size if that is larger.
        int res = (item == -1 ? screenTitle.length : menuTitles[item].length) * (stackIndex == 0 ? titleWhiteFont.height : blackFont.height);
        switch(screenType) {
            case MENU_HELP:
            case MENU_MESSAGE: break;
            case MENU_ARTICLE: res += (portSet[ARTICLE_V_PADDING] << 1); break;
            case MENU_TRANSLATE: res += (portSet[ARTICLE_V_PADDING] << 1) + flagImageList[0].getHeight(); break;
            // The quiz question also includes one gap and 5 pixels for the separator drawn beneath
            // it.
            case MENU_TUTORIAL: res += (portSet[ARTICLE_V_PADDING] << 1); if(item == 0) res += menuOffset + 5;  break;
            default: res += portSet[ARTICLE_V_PADDING]; res = Math.max(res, menuIconWidth);  break;
        }
        return res;
    }

    /**
     * Pushes a level without the usual initMenu, then inserts the children's menu, string and
     * article positions and titles after the opened item. A four-item parent with item 1 holding
     * three children becomes a seven-item list with children at 2 to 4; the parent's selection and
     * scroll are kept.
     */
    static void injectChild() {
        nextScreen(currItem, false);
        menuChildStack[stackIndex] = insertToArray(menuChildStack[stackIndex -1], menuChildStack[stackIndex],currItem);
        articleChildStack[stackIndex] = insertToArray(articleChildStack[stackIndex -1], articleChildStack[stackIndex],currItem);
        stringChildStack[stackIndex] = insertToArray(stringChildStack[stackIndex -1], stringChildStack[stackIndex], currItem);
        menuTitles = insertToShortArray(menuStack[stackIndex], menuTitles, currItem);
        initMenu();
        currItem = stack[stackIndex][STACK_INDEX_CURR_ITEM];
        topContentHeight = stack[stackIndex][STACK_TOP_CONTENT_HEIGHT];
        stilusInfo[STILUS_MAIN_MENU] = new int[menuTitles.length][STILUS_INFO_COUNT];
    }

    /**
     * @return item height
     */
    static int drawMenuItem(int item, int x, int y, ImageFont currFont, int drawMask) {
        // Returns the drawn height so callers can space the next item. A pending tap shows the
        // tapped item highlighted in place of currItem.
        y += menuItemOffset;
        int menuCurrItem;
        if( mouseClickItem != -1 ) menuCurrItem = mouseClickItem;
        else menuCurrItem = currItem;
        int currMaxChildWidth = maxChildWidth;
        int drawImageType = DEFAULT_MENU_ICON;
        // -1 - none, 0 - opened item, 1 - child of the opened item
        int openMenuElementType = -1;
        // In an opened list, children are indented with a dot icon, the opened item shows a minus
        // icon, and other items use the parent's saved width.
        if( screenType == 3) {
            drawImageType = OPEN_MENU_ICON;
            if(isOpenChildSelect(item, false)) {
                x += openMenuMargin;
                drawImageType = ARTICLE_ICON;
                openMenuElementType = 1;
            }
            else if( item == stack[stackIndex][STACK_INDEX_CURR_ITEM]) {
                drawImageType = OPEN_MENU_STATE_ICON;
                openMenuElementType = 0;
            }
            else {
                currMaxChildWidth = stack[stackIndex][STACK_MAX_CHILD_WIDTH];
            }
        }
        else if( screenType == MENU_OPEN ) {
            drawImageType = OPEN_MENU_ICON;
        }

        // In settings, children show check marks by the same index mapping process uses to apply a
        // choice.
        if( state == SETTINGS_STATE && openMenuElementType == 1 ) {
            if( fromLangCount == 1 ) {
                int realIndex = item - 1;
                realIndex += realIndex < fromLangIndex? 0 : 1;
                drawImageType = realIndex == toLangIndex ? CHECK_ICON : BLANK_ICON;
            }
            else if( stack[stackIndex][STACK_INDEX_CURR_ITEM] == 0 ) {
                drawImageType = (item == fromLangIndex + 1? CHECK_ICON : BLANK_ICON);
            }
            else {
                drawImageType = (item == toLangIndex + 2? CHECK_ICON : BLANK_ICON);
            }
        }

        String[][] itemText = menuTitles[item];
        int fontHeight = blackFont.height;
        boolean isTutorTask = screenType == MENU_TUTORIAL && item == 0;
        int currItemHeight = getItemHeight(item);
        if( screenType == MENU_ARTICLE || screenType == MENU_TUTORIAL ||
            screenType == MENU_TRANSLATE) {
            if( screenType == MENU_TUTORIAL ||
                screenType == MENU_TRANSLATE ) {
                currMaxChildWidth = ScreenCanvas.screenWidth - (rightScreenMargin + 5) - 30;
            }
            // Converts the caller's anchor into the item's top edge.
            if( drawMask == Graphics.VCENTER ) {
                y -= (currItemHeight >> 1);
            }
            else if( drawMask == Graphics.BOTTOM) {
                y -= currItemHeight;
            }
            // Translation boxes draw the source flag above item 0 and the target flag above the
            // others; the flag height is taken off the box and added back before the height is
            // returned.
            if(screenType == MENU_TRANSLATE) {
                int flagImageIndex;
                if(item == 0) flagImageIndex = fromLangIndex;
                else flagImageIndex = toLangIndex;
                ScreenCanvas.g.drawImage(flagImageList[flagImageIndex], x,
                    y, Graphics.TOP | Graphics.LEFT);
                int flagImageHeight = flagImageList[flagImageIndex].getHeight();
                y += flagImageHeight;
                currItemHeight -= flagImageHeight;
            }
            else if( isTutorTask ) {
                currItemHeight = (menuTitles[item].length * blackFont.height) + (portSet[ARTICLE_V_PADDING] << 1);
            }
            setStilusInfo(STILUS_MAIN_MENU, item, x, y, currMaxChildWidth + 10, currItemHeight);

            // In the quiz, the first answer is highlighted while the question is current, and item
            // 0 itself never is; elsewhere the highlight is the current item, except on
            // translation screens.
            if( screenType == MENU_TUTORIAL ? ((menuCurrItem == 0 && item == 1) || (item == menuCurrItem && menuCurrItem != 0 ) ) :
                (item == menuCurrItem && screenType != MENU_TRANSLATE) ) {
                drawGradient(x, y, currMaxChildWidth + 10, currItemHeight, CSS.MAIN_MENU_SELECT_GRAD1, CSS.MAIN_MENU_SELECT_GRAD2);
            }
            else {
                drawGradient(x, y, currMaxChildWidth + 10, currItemHeight,
                    CSS.ARTICLE_GRAD1, (isTutorTask ? CSS.TUTOR_TASK_GRAD2 : CSS.ARTICLE_GRAD2));
            }
            ScreenCanvas.g.setColor( (isTutorTask ? CSS.TUTOR_BOTTOM :
                ((item == menuCurrItem && screenType != MENU_TRANSLATE) ||
                (screenType == MENU_TUTORIAL && menuCurrItem == 0 && item == 1) ? CSS.BOTTOM_SELECT : CSS.BOTTOM_UNSELECT)));
            ScreenCanvas.g.fillRect(x, y + currItemHeight - CSS.BOTTOM_HEIGHT, currMaxChildWidth + 10, CSS.BOTTOM_HEIGHT);
            int drawY = portSet[ARTICLE_V_PADDING] + y;
            if(screenType == MENU_TUTORIAL) {
                if(menuCurrItem == 0 && item == 1) currFont = whiteFont;
                if(item == menuCurrItem && item == 0)  currFont = blackFont;
            }
            for(int i=0;i<itemText.length; i++) {
                currFont.drawString(itemText[i], x + 5, drawY, Graphics.TOP | Graphics.LEFT);
                drawY += fontHeight;
            }

            if(screenType == MENU_TRANSLATE) {
                int flagImageHeight = flagImageList[item].getHeight();
                currItemHeight += flagImageHeight;
            }
            // The separator sits one gap below the question box, and the returned height is
            // getItemHeight(0), which includes that gap and the separator.
            if( isTutorTask) {
                // separator under the task
                int separatorY = y + (currItemHeight + menuOffset);
                ScreenCanvas.g.setColor(CSS.MAIN_MENU_BORDER_COLOR);
                ScreenCanvas.g.fillRect(0, separatorY, ScreenCanvas.screenWidth, 5);
                currItemHeight = getItemHeight(0);
            }
        }
        else {
            int textHeight = (itemText.length * fontHeight);
            textHeight += portSet[ARTICLE_V_PADDING];

            // The icon is centred against the text. If the text is shorter than the icon the text
            // moves down instead: text 14 and icon 20 give -3, so the text moves down 3 plus half
            // the padding and the icon stays at 0.
            int imageYOffset = (textHeight - menuIconWidth) >> 1;
            int textYOffset = 0;
            if(imageYOffset <= 0 ) {
                textYOffset = -imageYOffset;
            }
            textYOffset += (portSet[ARTICLE_V_PADDING] >> 1);
            int selectorWidth = currMaxChildWidth + 5;
            if(imageYOffset <= 0) {
                imageYOffset = 0;
            }

            if( drawMask == Graphics.VCENTER ) {
                y -= (currItemHeight >> 1);
            }
            else if( drawMask == Graphics.BOTTOM) {
                y -= currItemHeight;
            }
            // The opened item's panel is widened to at least the saved width plus 4: 60 against a
            // saved 70 gives diff -12, extra 14, width 74. Its children reuse that width through
            // lastOpenStateMenuWidth.
            if( openMenuElementType >= 0 ) {
                if( openMenuElementType == 0 ) {
                    selectorWidth += openMenuMargin;
                    lastOpenStateMenuWidth = selectorWidth;
                    int diff = (selectorWidth - stack[stackIndex][STACK_MAX_CHILD_WIDTH]) - 2;
                    int extraWidth = 0;
                    if( diff < 0 ) {
                        diff = -diff;
                        extraWidth = diff + 2;
                    }
                    selectorWidth += extraWidth;
                    lastOpenStateMenuWidth = selectorWidth;
                }
                else {
                    selectorWidth = lastOpenStateMenuWidth - openMenuMargin;
                }
                int xDraw = x + menuIconWidth + 2 - ((openMenuElementType == 0 ? 0 : openMenuMargin));
                int xWidth = selectorWidth + (openMenuElementType != 0 ? openMenuMargin : 0);
                ScreenCanvas.g.setColor(CSS.OPEN_MENU_BG_COLOR);
                ScreenCanvas.g.fillRect(xDraw, y, xWidth, currItemHeight + 5);
                // frame lines
                ScreenCanvas.g.setColor(CSS.OPEN_MENU_BOUND_COLOR);
                // Only the last child gets the panel's bottom border; every panel row gets the
                // right border.
                boolean isLastItem = openMenuElementType > 0 && (item == stack[stackIndex][STACK_INDEX_CURR_ITEM] + childCount());
                if( isLastItem ) {
                    ScreenCanvas.g.fillRect(xDraw, (y + currItemHeight + 5) - 2, xWidth, 2);
                }
                ScreenCanvas.g.fillRect(xDraw + xWidth, y, 2, currItemHeight + 5);
            }
            if(item == menuCurrItem ) {
                int currX = x + menuIconWidth + 2;
                // The highlight height: the icon plus twice the offset, keeping odd parity.
                int selectHeight = menuIconWidth + (imageYOffset<<1) + (imageYOffset & 1);
                drawGradient(currX, y, selectorWidth, selectHeight, CSS.MAIN_MENU_SELECT_GRAD1, CSS.MAIN_MENU_SELECT_GRAD2);
                drawMainMenuImage(x, y + imageYOffset, menuIconWidth, drawImageType, true);
            }
            else {
                drawMainMenuImage(x, y + imageYOffset, menuIconWidth, drawImageType, false);
            }
            int stilusWidth = selectorWidth + menuIconWidth + 2;
            setStilusInfo(STILUS_MAIN_MENU,item,x,y, stilusWidth, menuIconWidth + (imageYOffset <<1) + (imageYOffset & 1));
            int drawY = y + textYOffset;
            for(int i=0;i<itemText.length; i++) {
                currFont.drawString(itemText[i], x + menuIconWidth + 5, drawY, Graphics.TOP | Graphics.LEFT);
                drawY += fontHeight;
            }
        }
        return currItemHeight;
    }

    private static void drawMainMenuImage(int x, int y, int size, int type, boolean isSelect) {
        int xCenter = x + (size >> 1);
        int yCenter = y + (size >> 1);
        // Each selected icon's CSS index is followed by its unselected one, so adding 1 picks the
        // unselected version; the minus icon uses one image in both cases.
        int imageIndex = isSelect ? 0 : 1;
        switch(type) {
            case DEFAULT_MENU_ICON: imageIndex+=CSS.MENU_SELECT_ARROW_IMAGE; break;
            case OPEN_MENU_ICON: imageIndex+=CSS.MENU_SELECT_ITEM_IMAGE; break;
            case OPEN_MENU_STATE_ICON: imageIndex = CSS.MENU_UNSELECT_MINUS_IMAGE ; break;
            case ARTICLE_ICON: imageIndex+=CSS.MENU_SELECT_DOT_IMAGE; break;
            case BLANK_ICON: imageIndex+=CSS.MENU_SELECT_BLANK_IMAGE; break;
            case CHECK_ICON: imageIndex+=CSS.MENU_SELECT_CHECK_IMAGE; break;
        }
        ScreenCanvas.g.drawImage(imageList[imageIndex], xCenter, yCenter,Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Splits a word-indexed string into lines.
     * Each line is packed in an int: bits 0-7 first word, 8-15 char offset in the first word,
     * 16-23 last word, 24-31 char offset in the last word (negative if the last word is whole).
     */
    static String[][] formatText(short[] str, ImageFont font, int width) {
        // Greedy fill with the font's space width between words. At width 50, with words of 20, 20
        // and 20 and a space of 5, the third word overflows at 70, so lines are words 0-1 and word
        // 2, and formatTextWidth is 45.
        formatTextWidth = 0;
        Vector lineIndex = new Vector();
        int lineWidth = 0;
        int totalWordCount = str.length;
        int wordInfo = 0;
        int minusWidth = font.charWidth('-');
        for( int i=0; i<totalWordCount; i++) {
            int wordWidth = font.stringWidth(currWordList[str[i]]);
            lineWidth += wordWidth;
            if(lineWidth > width) {
                // A word wider than the line is broken char by char with a hyphen. If the break
                // would come within its first three chars and other words precede it, the line
                // ends before the word instead.
                if( wordWidth >= width) {
                    // the word itself is too long and gets hyphenated
                    String currWord = currWordList[str[i]];
                    int currLineWidth = lineWidth - wordWidth;
                    int needWidth = width - minusWidth;
                    int restWidth = wordWidth;
                    int wordSize = currWord.length();
                    for(int breakPos=0; breakPos<wordSize; breakPos++) {
                        int charWidth = font.charWidth(currWord.charAt(breakPos));
                        currLineWidth += charWidth;
                        if( currLineWidth > needWidth) {
                            if( breakPos <= 2 && i != 0) {
                                lineIndex.addElement(new Integer(i - 1 << 16 | wordInfo));
                                wordInfo = i;
                                currLineWidth = wordWidth - restWidth + charWidth;
                            }
                            else {
                                wordInfo |= breakPos - 1 << 24 | i << 16;
                                lineIndex.addElement(new Integer(wordInfo));
                                wordInfo = breakPos - 1 << 8 | i;
                                if( restWidth <= needWidth) break;
                                currLineWidth = charWidth;
                            }
                        }
                        restWidth -= charWidth;
                    }
                    // After hyphenation the width is taken as the full hyphen-adjusted width, and
                    // the fragment's end marker 0xff gives -1 in bits 24-31, meaning the last part
                    // runs to the end of the word.
                    formatTextWidth = needWidth;
                    lineWidth = -font.spaceWidth;
                    wordInfo |= 0xff000000 | i << 16;
                    lineIndex.addElement(new Integer(wordInfo));
                    wordInfo = i + 1;
                }
                else {
                    lineIndex.addElement(new Integer(i - 1 << 16 | wordInfo));
                    formatTextWidth = Math.max(formatTextWidth, lineWidth - wordWidth - font.spaceWidth);
                    lineWidth = wordWidth;
                    wordInfo = i;
                }
            }
            lineWidth += font.spaceWidth;
        }
        formatTextWidth = Math.max(formatTextWidth, lineWidth - font.spaceWidth);
        // The words after the last break form the final line; a word that ended in hyphenation
        // already set wordInfo past the end.
        if(wordInfo < totalWordCount) {
            lineIndex.addElement(new Integer(totalWordCount - 1 << 16 | wordInfo));
        }
        int lineCount = lineIndex.size();
        String[][] res = new String[lineCount][];
        // The length of the string's last word, checked below for punctuation; it is left at 0
        // when there is only one word on one line.
        int lastWordLength = (lineCount > 1 || totalWordCount > 1 ? currWordList[str[totalWordCount - 1]].length() : 0);
        for(int i=0; i<lineCount; i++) {
            int lineInfo = ((Integer) lineIndex.elementAt(i)).intValue();
            int leftWord = lineInfo & 0xff;
            // Word positions and offsets are unpacked from 8-bit fields, and bits 24-31 give a
            // signed end offset.
            int rightWord = (lineInfo >> 16) & 0xff;
            int wordCount = rightWord - leftWord + 1;
            res[i] = new String[wordCount];
            int rightOffset = lineInfo >> 24;
            int leftOffset = (lineInfo >> 8) & 0xff;
            if((wordCount > 1) || rightOffset < 0) {
                res[i][0] = (leftOffset != 0 ? currWordList[str[leftWord]].substring(leftOffset) : currWordList[str[leftWord]]);
                // Fills the middle words, index wordCount-2 down to 1; the ends are set above and
                // below.
                for(int j = wordCount - 1;--j >= 1;) {
                    res[i][j] = currWordList[str[leftWord + j]];
                }
            }
            // An end offset of 0 keeps the whole last word; a positive one cuts a fragment from
            // the start offset and adds a hyphen.
            if(rightOffset >= 0) {
                res[i][wordCount - 1] = (rightOffset != 0 ? (currWordList[str[rightWord]].substring(leftOffset, rightOffset) + "-") :
                    currWordList[str[rightWord]]);
            }
            // a trailing punctuation word is glued to the previous word
            char lastChar = lastWordLength == 1? res[i][wordCount - 1].charAt(0) : ' ';
            if(i == lineCount - 1 && (lastWordLength == 3 && res[i][wordCount - 1].equals("...") ||
                lastWordLength == 1 && (lastChar == '!' || lastChar == '?' || lastChar == '.' ||
                lastChar == ';'))) {
                String lastWord = res[i][wordCount - 1];
                // A lone final punctuation word is joined to the word before it: on the same line,
                // or at the end of the previous line, which removes the last line and adds the
                // mark's width.
                if(wordCount != 1) {
                    String[] newLine = new String[res[i].length - 1];
                    System.arraycopy(res[i], 0, newLine,0,newLine.length);
                    newLine[newLine.length - 1] += lastWord;
                    res[i] = newLine;
                }
                else {
                    res[i - 1][res[i - 1].length - 1] += lastWord;
                    String[][] trimmed = new String[lineCount - 1][];
                    System.arraycopy(res, 0, trimmed, 0, lineCount - 1);
                    formatTextWidth += font.stringWidth(lastWord);
                    res = trimmed;
                }
            }
        }
        return res;
    }

    static String[][] formatText(String str, ImageFont font, int width) {
        // Adds a final newline if missing so the last segment ends like the others.
        String inString = (str.charAt(str.length() - 1) == '\n'? str :( str + "\n"));
        int itemWidth = width;
        int strWidth = inString.length();
        Vector preText = new Vector();
        formatTextWidth = 0;
        int start = 0;
        while(start < strWidth) {
            int currTokenWidth = 0;
            int currCharWidth = 0;
            int j;
            // Scans forward until the width is exceeded (the overflowing char is left for the next
            // line) or a newline is reached.
            for(j=start + 1; j <= strWidth; j++ ) {
                currCharWidth = font.charWidth(inString.charAt(j-1));
                currTokenWidth += currCharWidth;
                if( currTokenWidth > itemWidth ) {
                    // this char moves to the next line
                    j--;
                    break;
                }
                if( inString.charAt(j-1) == '\n' ) {
                    break;
                }
            }
            formatTextWidth = Math.max(currTokenWidth - currCharWidth, formatTextWidth);
            int scanEnd = j;
            // search backwards for a break position
            for(; j > start; j--) {
                boolean doBreak = false;
                switch(inString.charAt(j-1)) {
                    case '\n':
                    case ' ': {
                        // token without the space or newline
                        preText.addElement(inString.substring(start, j - 1));
                        doBreak = true;
                    } break;
                    case '&':
                    case ',':
                    case '-':
                    case '.':
                    case ':':
                    case ';':
                    case '@': {
                        preText.addElement(inString.substring(start, j));
                        doBreak = true;
                    } break;
                }
                if( doBreak ) break;
            }

            // No break point fits, so the line is cut one char before the scan end and a hyphen is
            // added.
            if( j == start && scanEnd > start ) {
                // no break position fits
                j = scanEnd-1;
                preText.addElement(inString.substring(start, j) + "-");
            }
            // Leading spaces of the next line are skipped.
            for(start = j; start < inString.length() && inString.charAt(start) == ' '; start++) {}
        }
        String[][] res = new String[preText.size()][1];
        for(int j=0; j<res.length; j++) {
            res[j][0] = (String) preText.elementAt(j);
        }
        System.gc();
        return res;
    }

    /**
     * Sets up a round over the articles under one menu item: its first article, the next sibling's
     * first article, one entry per language per article, and up to TUTOR_MAX_TASK distinct random
     * questions.
     */
    static void initTutorState() {
        tutorRightAnswers = 0;
        currTutorVariant = 0;
        maxTutorVariant = 0;
        int thisStackIndex = stackIndex;
        int thisCurrItem = currItem;
        // From an article list or an opened item the quiz covers the parent item, stored one level
        // down.
        if( screenType == MENU_ARTICLE || screenType == 3 && currItem == stack[stackIndex][STACK_INDEX_CURR_ITEM]) {
            // called from an article list or an opened menu item
            thisStackIndex = stackIndex - 1;
            thisCurrItem = stack[stackIndex][STACK_INDEX_CURR_ITEM];
        }
        tutorStartSearchIndex = articleChildStack[thisStackIndex][thisCurrItem];
        // If the item is last among its siblings, climbs levels until one has a next sibling;
        // stack[k] holds level k-1's selection, so taking it and then decrementing moves to the
        // parent's next sibling.
        for(thisCurrItem++; articleChildStack[thisStackIndex].length <= thisCurrItem; thisCurrItem = stack[thisStackIndex--][STACK_INDEX_CURR_ITEM] + 1) {
        }
        tutorEndSearchIndex = articleChildStack[thisStackIndex][thisCurrItem] - lang_count;
        // From 30 to a next sibling at 60 with three languages: end 57, and (57+3-30)/3 gives 10
        // questions.
        int tutorTotalTask = (tutorEndSearchIndex + lang_count - tutorStartSearchIndex) / lang_count;
        maxTutorVariant = Math.min(TUTOR_MAX_TASK, tutorTotalTask);
        for(int i=0; i<maxTutorVariant; i++) {
            tutorVariant[i] = -1;
        }
        for(int i=0; i<maxTutorVariant; i++) {
            int elem;
            do {
                elem = getRandomInt(0, tutorTotalTask-1);
            } while(isExist(tutorVariant, i+1, elem));
            tutorVariant[i] = elem;
            tutorTable[i] = DOT_GREY;
        }
        state = TUTOR_STATE;
        nextScreen(0, true);
        initTutorVisibleFlag();
    }

    /**
     * Returns a value from low to high inclusive.
     */
    public static final int getRandomInt(int low, int high) {
        return Math.abs(random.nextInt()) % (high - low + 1) + low;
    }

    /**
     * Record layout: source and target bytes, bookmark count, each bookmark as a short, then
     * demoStringIndex XORed with param. The first save adds record 1; later saves overwrite it.
     */
    private static void saveToRMS(int param) {
        try {
            RecordStore myStore = RecordStore.openRecordStore("hs" + param, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeByte(fromLangIndex);
            dos.writeByte(toLangIndex);
            int bookmarkListSize = bookmarkList.size();
            dos.writeShort(bookmarkListSize);
            for(int i=0;i<bookmarkListSize; i++) {
                dos.writeShort(((Integer)bookmarkList.elementAt(i)).intValue());
            }

            dos.writeInt(demoStringIndex ^ param);
            byte[] data = baos.toByteArray();
            if( myStore.getNumRecords() != 0) {
                myStore.setRecord(1, data, 0, data.length);
            }
            else {
                myStore.addRecord(data, 0, data.length);
            }
            myStore.closeRecordStore();
            dos.close();
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the layout saveToRMS writes. A missing store makes openRecordStore throw, and that is
     * caught, so defaults stay.
     */
    private static void loadRMS(int param) {
        try {
            RecordStore myStore = RecordStore.openRecordStore("hs" + param, false);
            if( myStore.getNumRecords() > 0 ) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(myStore.getRecord(1)));
                fromLangIndex = dis.readByte() ;
                toLangIndex = dis.readByte();
                int bookMarkItemSize = dis.readShort();
                for(int i=0; i<bookMarkItemSize; i++) {
                    bookmarkList.addElement(new Integer(dis.readUnsignedShort()));
                }
                demoStringIndex = (dis.readInt() ^ param);
                dis.close();
            }
            myStore.closeRecordStore();
            System.gc();
        } catch( Exception e) {
        }
    }

    /**
     * Commands in order: Next (except on translations), Quiz (menus and lists outside bookmarks
     * and settings), Bookmark (article and translation screens outside bookmarks and settings),
     * Delete (bookmark list and translation), then Exit at root. Help gets none.
     */
    static void initPopup() {
        popupIndex = 0;
        popupCommandSize = 0;
        if( screenType != MENU_HELP) {
            if( screenType != MENU_TRANSLATE ) {
                popupCommand[popupCommandSize++] = POPUP_NEXT;
            }
            switch( screenType ) {
                case MENU_OPEN:
                case 3:
                case MENU_ARTICLE:
                case MENU_TRANSLATE: {
                    if( state != BOOKMARK_STATE && state != SETTINGS_STATE ) {
                        if( screenType != MENU_TRANSLATE ) {
                            popupCommand[popupCommandSize++] = POPUP_TUTOR;
                        }
                        if( screenType == MENU_ARTICLE || screenType == MENU_TRANSLATE ) {
                            popupCommand[popupCommandSize++] = POPUP_BOOKMARK;
                        }
                    }
                    else if( state == BOOKMARK_STATE ) {
                        popupCommand[popupCommandSize++] = POPUP_DELETE;
                    }
                } break;
            }
            if( stackIndex == 0 ) {
                popupCommand[popupCommandSize++] = POPUP_EXIT;
            }
        }
    }

    static void addBookmark() {
        // A bookmark is the base article index of the chosen article: the list's articleIndex plus
        // the item times lang_count. From a translation, the item comes from the list level below.
        int currArticlePos = articleIndex + (screenType == MENU_ARTICLE? currItem : stack[stackIndex][STACK_INDEX_CURR_ITEM]) * lang_count;
        boolean isExist = false;
        // Duplicates are not added again, but the animation runs either way.
        for(int i=bookmarkList.size();--i>=0; ) {
            if( currArticlePos == ((Integer)bookmarkList.elementAt(i)).intValue() ) {
                isExist = true;
                break;
            }
        }
        if( !isExist ) {
            bookmarkList.addElement(new Integer(currArticlePos));
            saveToRMS(getUniqueID());
        }
        initBookmarkAnim();
    }

    static void deleteBookmark() {
        bookmarkList.removeElementAt(currItem);
        saveToRMS(getUniqueID());
    }

    /**
     * @return text width for the current screen type
     */
    static int getScreenWidth() {
        if( demoStringIndex != 0 && state == SHOW_MAIN_MENU_STATE && demoStringIndex != (lang_count << 32 | fromLangCount) ) menuIndex >>= 1;

        // Text width for each screen type, subtracting the margins, icons and indents its layout
        // draws.
        switch(screenType) {
            case MENU_HELP:
                return ScreenCanvas.screenWidth - (rightScreenMargin + 5) - (portSet[PORTSET_MAIN_MENU_VPADDING] << 1);
            case 3: {
                int start = openMenuMargin + 15 + menuIconWidth + 5;
                int end = ScreenCanvas.screenWidth - rightScreenMargin - 5 - 2;
                return end - start;
            }
            case MENU_ARTICLE:
            case MENU_TRANSLATE:
                return ScreenCanvas.screenWidth - (rightScreenMargin + 5) - 30;
            case MENU_TUTORIAL:
                return ScreenCanvas.screenWidth - blackFont.spaceWidth - (rightScreenMargin + 5) - 30;
            case MENU_POPUP:
                return (ScreenCanvas.screenWidth - 5 >> 1) - 5;
            case MENU_MESSAGE:
                return ScreenCanvas.screenWidth - 5 - rightScreenMargin - 40;
            default: {
                int start = menuIconWidth + 15 + 5;
                int end = ScreenCanvas.screenWidth - rightScreenMargin - 5;
                return end - start;
            }
        }
    }

    /**
     * skips the subtree starting at menuPos
     * @return article pos << 32 | menu pos << 16 | string pos
     */
    static long nextChildPos(int menuPos, int stringPos, int articlePos) {
        // Walks the subtree at menuPos in pre-order and returns the positions just past it. For 2,
        // -3, -1 with lang_count 2, it passes three menu bytes and three strings and advances the
        // articles by 8.
        int newMenuPos = menuPos;
        int newStringPos = stringPos;
        int newArticlePos = articlePos;
        searchStackIndex = 0;
        searchItemStack[0] = 0;
        searchCountStack[0] = 0;
        do {
            int currChild = menu[newMenuPos];
            if( currChild > 0) {
                searchItemStack[++searchStackIndex] = 0;
                searchCountStack[searchStackIndex] = currChild;
                newStringPos++;
            }
            else {
                // article list: -currChild articles
                newStringPos++;
                newArticlePos -= lang_count * currChild;
                searchItemStack[searchStackIndex]++;
            }
            // A level whose children are all passed is closed, together with any completed
            // parents; the loop ends when level 0 is reached.
            if(searchItemStack[searchStackIndex] == searchCountStack[searchStackIndex]) {
                // climb up while levels are complete
                while( --searchStackIndex > 0 &&
                    searchItemStack[searchStackIndex] + 1 >= searchCountStack[searchStackIndex]) {
                }
                searchItemStack[searchStackIndex]++;
            }
            newMenuPos++;
        } while( searchStackIndex != 0 );
        // The article index takes the upper 32 bits and menu and string positions 16 bits each, so
        // both must fit in 16 bits.
        return (long) newArticlePos << 32 | (long) newMenuPos << 16 | newStringPos;
    }

    /**
     * Children of the current screen's node: the submenu count or the article list's size.
     */
    static int childCount() {
        int res = menu[menuIndex];
        return res >= 0? res : -res;
    }

    /**
     * Reads the child's menu byte from the per-level positions, so an article list counts its
     * articles as children.
     */
    static int menuItemChildCount(int index) {
        int res = 0;
        // Translation screens and the types after them have no children.
        if( screenType < MENU_TRANSLATE ) {
            res = menu[menuChildStack[stackIndex][index]];
        }
        return res >= 0? res : -res;
    }

    /**
     * Quiz, popup, help and message have fixed types; other states use the table by level, shifted
     * by two for bookmarks.
     */
    static int getScreenType() {
        switch(state) {
            case TUTOR_STATE: return MENU_TUTORIAL;
            case BOOKMARK_STATE: return screenTypeList[stackIndex + 2];
            case MENU_OPEN_STATE: return MENU_POPUP;
            case HELP_STATE: return MENU_HELP;
            case MESSAGE_STATE: return MENU_MESSAGE;
            default: return screenTypeList[stackIndex];
        }
    }

    /**
     * The argument is unused; the result depends only on the next level.
     */
    static int getChildScreenType(int childIndex) {
        return screenTypeList[stackIndex + 1];
    }

    /**
     * create menuTitles and title
     */
    static void formatScreen() {
        // Builds menuTitles, and in some branches the child position arrays, for the screen just
        // pushed, tracking the widest line in maxChildWidth.
        maxChildWidth = 0;
        int screenWidth = getScreenWidth();
        if(state == MENU_OPEN_STATE) {
            popupMenuTitles = new String[popupCommandSize][][];
            for(int i=0; i<popupCommandSize; i++) {
                popupMenuTitles[i] = formatText(menuReserved[popupMenuItem[popupCommand[i]]], blackFont, screenWidth);
                maxChildWidth = Math.max(maxChildWidth, formatTextWidth);
            }
        }
        else if( state == MESSAGE_STATE) {
            // Message and help texts become one-line items so the text code can scroll them line
            // by line.
            String[][] formatHelpText = formatText(messageText, blackFont, screenWidth);
            messageText = null;
            menuTitles = new String[formatHelpText.length][1][1];
            for(int i=0; i<menuTitles.length; i++) {
                menuTitles[i][0][0] = formatHelpText[i][0];
            }
            maxChildWidth = formatTextWidth;
        }
        else if( state == TUTOR_STATE ) {
            // Each question shows up to four answers drawn at random from the whole range, all
            // distinct, with slot 0 holding the right one at first.
            int childCount = Math.min(TUTOR_MAX_VARIANT, maxTutorVariant);
            int[] currTaskVariant = new int[childCount];
            for(int i=1; i<childCount; i++) {
                currTaskVariant[i] = -1;
            }
            currTaskVariant[0] = tutorVariant[currTutorVariant];
            int tutorTotalTask = (tutorEndSearchIndex + lang_count - tutorStartSearchIndex) / lang_count;
            for(int i=1; i<childCount; i++) {
                int elem;
                do {
                    elem = getRandomInt(0, tutorTotalTask-1);
                } while(isExist(currTaskVariant, i+1, elem));
                currTaskVariant[i] = elem;
            }
            // put the right answer at a random position
            currTutorRightArticle = getRandomInt(0, childCount - 1);
            currTaskVariant[0] = currTaskVariant[currTutorRightArticle];
            currTaskVariant[currTutorRightArticle] = tutorVariant[currTutorVariant];
            currTutorRightArticle++;
            menuTitles = new String[childCount + 1][][];
            currWordList = articleWords;
            for(int i=0; i<childCount; i++) {
                int currArticleIndex = tutorStartSearchIndex + currTaskVariant[i]*lang_count;
                // Answers are in the target language; the question is the right article in the
                // source language.
                menuTitles[i+1] = formatText(getArticleString(toLangIndex + currArticleIndex), blackFont, screenWidth);
                maxChildWidth = Math.max(maxChildWidth, formatTextWidth);
                if( currTutorRightArticle == i+1) {
                    // the task text
                    menuTitles[0] = formatText(getArticleString(currArticleIndex + fromLangIndex), blackFont, screenWidth);
                    maxChildWidth = Math.max(maxChildWidth, formatTextWidth);
                }
            }
            currWordList = words;
        }
        else if( state == BOOKMARK_STATE ) {
            // The bookmark list has one entry per bookmark in source-language text and stores each
            // bookmark as that child's article index, which the translation screen then opens.
            if( screenType == MENU_ARTICLE ) {
                int childCount = bookmarkList.size();
                menuTitles = new String[childCount][][];
                menuChildStack[stackIndex] = new int[childCount];
                stringChildStack[stackIndex] = new int[childCount];
                articleChildStack[stackIndex] = new int[childCount];
                currWordList = articleWords;
                for (int i=0; i<childCount; i++) {
                    int newArticlePos = ((Integer)bookmarkList.elementAt(i)).intValue();
                    menuTitles[i] = formatText(getArticleString(fromLangIndex + newArticlePos), blackFont, screenWidth);
                    maxChildWidth = Math.max(maxChildWidth, formatTextWidth);
                    articleChildStack[stackIndex][i] = newArticlePos;
                }
                currWordList = words;
            }
            else if( screenType == MENU_TRANSLATE ) {
                int childCount = 2;
                menuTitles = new String[childCount][][];
                currWordList = articleWords;
                for(int i=0; i<childCount; i++) {
                    menuTitles[i] = formatText(getArticleString(articleIndex + (i==0? fromLangIndex : toLangIndex)), blackFont, screenWidth);
                    maxChildWidth = Math.max(maxChildWidth, formatTextWidth);
                }
                currWordList = words;
            }
        }
        else if( state == HELP_STATE ) {
            String text;
            if( isAboutMenu ) {
                String version = Util.getVersion();
                String baseVersion = "1.0";
                text = loadLine("/res/about", fromLangIndex);
                if( version != null && !version.equals( baseVersion) ) {
                    int pos = text.indexOf(baseVersion);
                    if( pos != -1 ) {
                        text = text.substring(0, pos) + version + text.substring(pos + baseVersion.length());
                    }
                }
            }
            else {
                text = loadLine("/res/help", fromLangIndex);
            }
            String[][] formatHelpText = formatText(text, blackFont, screenWidth);
            menuTitles = new String[formatHelpText.length][1][1];
            for(int i=0; i<menuTitles.length; i++) {
                menuTitles[i][0][0] = formatHelpText[i][0];
            }
            maxChildWidth = formatTextWidth;
        }
        else if( screenType < MENU_ARTICLE ) {
            screenTitle = getString(words, strings[stringIndex]);
            int childCount = childCount();
            menuTitles = new String[childCount][][];
            menuChildStack[stackIndex] = new int[childCount];
            stringChildStack[stackIndex] = new int[childCount];
            articleChildStack[stackIndex] = new int[childCount];
            int newMenuPos = menuIndex+1;
            int newStringPos = stringIndex+1;
            int newArticlePos = articleIndex;
            ImageFont font = (stackIndex == 0 ? titleBlackFont : blackFont);
            for( int i=0; i<childCount; i++) {
                menuTitles[i] = formatText(strings[newStringPos], font, screenWidth);
                maxChildWidth = Math.max(maxChildWidth, formatTextWidth);
                menuChildStack[stackIndex][i] = newMenuPos;
                stringChildStack[stackIndex][i] = newStringPos;
                articleChildStack[stackIndex][i] = newArticlePos;
                long pos = nextChildPos(newMenuPos, newStringPos, newArticlePos);
                newArticlePos = (int) (pos >> 32);
                newMenuPos = (int) (pos >> 16) & 0xffff;
                newStringPos = (int) (pos & 0xffff);
            }
        }
        else if( screenType == MENU_ARTICLE ) {
            int newMenuPos = menuIndex;
            int childCount = -menu[newMenuPos];
            int skipChild = lang_count;
            menuTitles = new String[childCount][][];
            menuChildStack[stackIndex] = new int[childCount];
            stringChildStack[stackIndex] = new int[childCount];
            articleChildStack[stackIndex] = new int[childCount];
            currWordList = articleWords;
            for(int i=0, newArticlePos = articleIndex + fromLangIndex; i<childCount; i++ ) {
                menuTitles[i] = formatText(getArticleString(newArticlePos), blackFont, screenWidth);
                maxChildWidth = Math.max(maxChildWidth, formatTextWidth);
                articleChildStack[stackIndex][i] = articleIndex;
                newArticlePos += skipChild;
            }
            currWordList = words;
        }
        else {
            // article with translation
            int childCount = 2;
            menuTitles = new String[childCount][][];
            currWordList = articleWords;
            // currItem is still the item chosen on the list, because nextScreen has not reset it
            // yet.
            int newArticlePos = articleIndex + currItem * lang_count;
            for(int i=0; i<childCount; i++) {
                menuTitles[i] = formatText(getArticleString((i==0? fromLangIndex : toLangIndex) + newArticlePos), blackFont, screenWidth);
                maxChildWidth = Math.max(maxChildWidth, formatTextWidth);
            }
            currWordList = words;
        }
    }

    /**
     * Restores the screen below from stack, then lowers the level; reaching level 0 always resets
     * the state to the main menu.
     */
    static void backScreen() {
        currItem = stack[stackIndex][STACK_INDEX_CURR_ITEM];
        topContentHeight = stack[stackIndex][STACK_TOP_CONTENT_HEIGHT];
        bottomContentHeight = stack[stackIndex][STACK_BOTTOM_CONTENT_HEIGHT];
        maxChildWidth = stack[stackIndex][STACK_MAX_CHILD_WIDTH];
        articleIndex = stack[stackIndex][STACK_ARTICLE_POS];
        menuIndex = stack[stackIndex][STACK_MENU_POS];
        stringIndex = stack[stackIndex][STACK_STRING_POS];
        menuTitles = menuStack[stackIndex];
        screenTitle = titleStack[stackIndex];
        menuOffset = state != HELP_STATE && state != MESSAGE_STATE ? 5 : 0;
        if( --stackIndex <= 0 ) {
            stackIndex = 0;
            state = SHOW_MAIN_MENU_STATE;
        }
        menuIconWidth = mainMenuImageWidth;
        screenType = getScreenType();
        stilusInfo[STILUS_MAIN_MENU] = new int[menuTitles.length][STILUS_INFO_COUNT];
        menuNewElement = ScreenCanvas.KEY_DOWN;
        Redraw = true;
    }

    /**
     * Saves the current screen one level up, moves to the chosen child's positions for menu
     * navigation (popup, quiz, help and message keep them), then formats the new screen.
     */
    static void nextScreen(int item, boolean isInitMenu) {
        stackIndex++;
        stack[stackIndex][STACK_INDEX_CURR_ITEM] = currItem;
        stack[stackIndex][STACK_TOP_CONTENT_HEIGHT] = topContentHeight;
        stack[stackIndex][STACK_BOTTOM_CONTENT_HEIGHT] = bottomContentHeight;
        stack[stackIndex][STACK_MAX_CHILD_WIDTH] = maxChildWidth;
        stack[stackIndex][STACK_ARTICLE_POS] = articleIndex;
        stack[stackIndex][STACK_MENU_POS] = menuIndex;
        stack[stackIndex][STACK_STRING_POS] = stringIndex;
        stack[stackIndex][STACK_STATE] = state;
        menuStack[stackIndex] = menuTitles;
        titleStack[stackIndex] = screenTitle;
        menuOffset = state != HELP_STATE && state != MESSAGE_STATE ? 5 : 0;
        if( stackIndex != 0 && state != MENU_OPEN_STATE && state != TUTOR_STATE && state != HELP_STATE && state != MESSAGE_STATE ) {
            menuIndex = menuChildStack[stackIndex - 1][item];
            stringIndex = stringChildStack[stackIndex - 1][item];
            articleIndex = articleChildStack[stackIndex - 1][item];
        }
        menuIconWidth = mainMenuImageWidth;
        screenType = getScreenType();
        formatScreen();
        if( isInitMenu ) {
            initMenu();
        }
        // The tap array is resized to the new item count, and the cursor x of -1 tells drawScroll
        // it has no position yet.
        stilusInfo[STILUS_MAIN_MENU] = new int[state == MENU_OPEN_STATE ? popupMenuTitles.length : menuTitles.length][STILUS_INFO_COUNT];
        setStilusInfo(STILUS_SCROLL, STILUS_SCROLL_CURSOR, -1, -1, -1, -1);
        menuNewElement = ScreenCanvas.KEY_DOWN;
        Redraw = true;
    }

    /**
     * An opened item's children are at header+1 through header+childCount: with header 2 and three
     * children, items 3 to 5, or 2 to 5 with withHeader.
     */
    static boolean isOpenChildSelect(int item, boolean withHeader) {
        int headerIndex = stack[stackIndex][STACK_INDEX_CURR_ITEM];
        return (withHeader ? item >= headerIndex : item > headerIndex) && item <= childCount() + headerIndex;
    }

    /**
     * Inserts addSource after position index. With source {a,b,c}, addSource {x,y} and index 0 the
     * result is {a,x,y,b,c}.
     */
    static int[] insertToArray(int[] source, int[] addSource, int index) {
        int[] res = new int[source.length + addSource.length];
        System.arraycopy(source, 0, res, 0, index + 1);
        System.arraycopy(addSource, 0, res, index + 1, addSource.length);
        System.arraycopy(source, index + 1, res, index + 1 + addSource.length, source.length - index - 1);
        return res;
    }

    static String[][][] insertToShortArray(String[][][] source, String[][][] addSource, int index) {
        String[][][] res = new String[source.length + addSource.length][][];
        System.arraycopy(source, 0, res, 0, index + 1);
        System.arraycopy(addSource, 0, res, index + 1, addSource.length);
        System.arraycopy(source, index + 1, res, index + 1 + addSource.length, source.length - index - 1);
        return res;
    }

    /**
     * @param index article pos
     * @return
     */
    static short[] getArticleString(int index) {
        // The loaded pack covers the indexes from currStringIndex minus its length up to
        // currStringIndex. Otherwise the pack is found by linear search and loaded: with ends
        // {100,180}, index 150 reads entry 50 of pack 1.
        int leftBound = currStringIndex - articleStrings.length;
        if(index >= currStringIndex || index < leftBound) {
            int fileIndex = 0;
            for(;index >= stringIndexList[fileIndex];) {
                fileIndex++;
            }
            loadStringPack(fileIndex);
            currStringIndex = stringIndexList[fileIndex];
            leftBound = currStringIndex - articleStrings.length;
            // If article words are in use, they switch to the new pack's array.
            if(currWordList != words) currWordList = articleWords;
        }
        return articleStrings[index - leftBound];
    }

    /**
     * load article pack with the given index
     * @param index
     */
    static void loadStringPack(int index) {
        try {
            // /res/article<index> holds a string count, each string as a byte length and shorts,
            // then the word count and UTF words.
            DataInputStream in = new DataInputStream(new BufferedInputStream("/res/article" + index));
            articleStrings = new short[in.readShort()][];
            for( int i=0; i<articleStrings.length; i++ ) {
                articleStrings[i] = new short[in.readByte()];
                for(int j=0; j<articleStrings[i].length; j++ ) {
                    articleStrings[i][j] = in.readShort();
                }
            }
            articleWords = new String[in.readShort()];
            for(int i=0; i<articleWords.length; i++) {
                articleWords[i] = in.readUTF();
            }
            in.close();
            System.gc();
        } catch( Exception e ) {

        }
    }

    static String[] getString(String[] dict, short[] string) {
        String[] res = new String[string.length];
        for(int i=0; i<res.length; i++) {
            res[i] = dict[string[i]];
        }
        return res;
    }

    /**
     * Joins the lines and words with single spaces, so updateStackScreen can reflow titles for a
     * new width.
     */
    static String mergeString(String[][] formatString) {
        String res = "";
        int length = formatString.length - 1;
        for(int i=0; i < length; i++)  {
            res += mergeString(formatString[i]) + " ";
        }
        return res + mergeString(formatString[length]);
    }

    static String mergeString(String[] formatString) {
        String res = "";
        int length = formatString.length - 1;
        for(int i=0; i < length; i++)  {
            res += (formatString[i] + " ");
        }
        return res + formatString[length];
    }

    /**
     * @return true if elem is among the first arraySize elements
     */
    static boolean isExist( int[] array , int arraySize, int elem ) {
        boolean res = false;
        for( int i=0; i< arraySize; i++ ) {
            if( array[i] == elem ) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Both forward to ScreenCanvas.drawGradient; the flag chooses the vertical or horizontal
     * direction.
     */
    static void drawGradient(int left, int top, int width, int height, int color2, int color1) {
        ScreenCanvas.drawGradient(true, left, top, width, height, color2, color1);
    }

    static void drawHorizontalGradient(int left, int top, int width, int height, int color2, int color1) {
        ScreenCanvas.drawGradient(false, left, top, width, height, color2, color1);
    }

    /**
     * Swaps one dot's colour pair every interval. Geometry matches drawTutorBar: width 176, margin
     * 5, offset 4 and ten questions give 12-pixel dots from x 10.
     */
    static void drawFlashTutorBar() {
        if( Main.oldTime - tutorTimer > MAX_TUTOR_INTERVAL_TIME ) {
            tutorTimer = Main.oldTime;
            flashState = flashState == 0? 1 : 0;
            int offset = CSS.TUTOR_DOT_OFFSET;
            int width = (ScreenCanvas.screenWidth - (rightScreenMargin + 5) - offset) / maxTutorVariant;
            width -= offset;
            int height = softHeight - (CSS.TUTOR_DOT_VMARGIN << 1);
            int x = (ScreenCanvas.screenWidth - 5 - rightScreenMargin + offset - (width + offset) * maxTutorVariant)>>1;
            x += 5;
            int y = portSet[PORTSET_MAIN_MENU_TOP_MARGIN] + blackFont.height + CSS.TUTOR_DOT_VMARGIN;
            int baseColor = (tutorTable[flashTutorTask] == DOT_GREEN ? 0x00ff00 : 0xff0000);
            int color1 = flashState == 0 ? 0xFFFFFF : baseColor;
            int color2 = flashState == 0 ? baseColor : 0xFFFFFF;
            drawGradient(x + (width + offset)* flashTutorTask, y, width, height, color1, color2);
        }
    }

    static void drawTutorBar() {
        int offset = CSS.TUTOR_DOT_OFFSET;
        int width = (ScreenCanvas.screenWidth - (rightScreenMargin + 5) - offset) / maxTutorVariant;
        width -= offset;
        int height = softHeight - (CSS.TUTOR_DOT_VMARGIN << 1);
        int x = (ScreenCanvas.screenWidth - 5 - rightScreenMargin + offset - (width + offset) * maxTutorVariant)>>1;
        x += 5;
        int y = portSet[PORTSET_MAIN_MENU_TOP_MARGIN] + blackFont.height + CSS.TUTOR_DOT_VMARGIN;
        for(int i=0; i<maxTutorVariant; i++) {
            int color = tutorTable[i];
            drawGradient(x, y, width, height, dotColors[color << 1], dotColors[(color << 1) + 1]);
            x += width + offset;
        }
    }

    /**
     * Builds the next question and resets scroll and the quiz layout flag; currTutorVariant must
     * be advanced first.
     */
    static void nextTutorTask( ) {
        formatScreen();
        initMenu();
        initTutorVisibleFlag();
    }

    /**
     * reload the menu in the new language and rebuild the screen stack
     */
    static void changeMenuLang() {
        // Reloads strings in the new language and rebuilds every level by replaying the saved
        // selections from the root. The last level is opened in place, as the settings language
        // list is when this runs.
        int currentItem = currItem;
        readMenu();
        int[] history = new int[stackIndex + 1];
        for(int i=0; i<history.length; i++) {
            history[i]= stack[i][STACK_INDEX_CURR_ITEM];
        }
        stackIndex = -1;

        menuIndex = articleIndex = stringIndex = 0;
        for(int i=0; i< history.length - 1; i++ ) {
            currItem = history[i];
            initTopContentHeight();
            nextScreen(currItem, true);
        }
        currItem = history[history.length - 1];
        injectChild();
        currItem = currentItem;
        initTopContentHeight();
        // Applies the same widening as drawMenuItem so the opened panel has its width before the
        // first draw.
        int selectorWidth = maxChildWidth + 5 + openMenuMargin;
        lastOpenStateMenuWidth = selectorWidth;
        int diff = (selectorWidth - stack[stackIndex][STACK_MAX_CHILD_WIDTH]) - 2;
        int extraWidth = 0;
        if( diff < 0 ) {
            diff = -diff;
            extraWidth = diff + 2;
        }
        selectorWidth += extraWidth;
        lastOpenStateMenuWidth = selectorWidth;
    }

    /**
     * Loads the glyph sets both languages need and frees any other loaded set from index 2 up.
     * Sets 0 and 1 are base images loaded once from fontPath.
     */
    static void loadFont(ImageFont font) {
        Vector addFontList =  new Vector();
        Vector removeFontList = new Vector();
        int[] currFontIndexList = fontInfo[fromLangIndex];
        for(int i=0; i<currFontIndexList.length; i++) {
            Integer curr = new Integer(currFontIndexList[i]);
            if( !addFontList.contains(curr)) {
                addFontList.addElement(curr);
            }
        }
        currFontIndexList = fontInfo[toLangIndex];
        for(int i=0; i<currFontIndexList.length; i++) {
            Integer curr = new Integer(currFontIndexList[i]);
            if( !addFontList.contains(curr)) {
                addFontList.addElement(curr);
            }
        }
        for(int i=2; i<font.imageList.length; i++) {
            if( font.imageList[i] != null && !vectorContains(removeFontList, i) && !vectorContains(addFontList, i) ) {
                removeFontList.addElement(new Integer(i));
            }
        }
        int[] loadList = new int[addFontList.size()];
        for(int i=0; i<loadList.length; i++) {
            loadList[i] = ((Integer) addFontList.elementAt(i)).intValue();
        }
        int[] removeList = new int[removeFontList.size()];
        for(int i=0;i<removeList.length; i++) {
            removeList[i] = ((Integer) removeFontList.elementAt(i)).intValue();
        }
        font.loadFonts(loadList, removeList);
        if( font.imageList[0] == null ) {
            font.imageList[0] = loadImage(font.fontPath+"0");
            font.imageList[1] = loadImage( font.fontPath+"1");
        }
    }

    static boolean vectorContains(Vector vector, int value) {
        int i = vector.size();
        while(--i >= 0) {
            if(((Integer)vector.elementAt(i)).intValue() == value) return true;
        }
        return false;
    }

    /**
     * Reads UTF strings up to stringNumber and keeps the last. With strHelpNumber set, it cuts one
     * newline-separated part: part 2 of a\nb\nc\nd is \nc.
     */
    static String loadLine(String path, int stringNumber) {
        String res = "";
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(path));
            for(int i=0; i<=stringNumber; i++) res = in.readUTF();
            in.close();
        } catch(Exception e) { }
        if(strHelpNumber != -1) {
            String search = "\n";
            int oldPos = 0;
            int newPos = res.indexOf(search);
            for( int i=0; i<strHelpNumber; i++ ) {
                oldPos = newPos;
                newPos = res.indexOf(search, oldPos + 1);
            }
            res = res.substring(oldPos, newPos);
        }
        System.gc();
        return res;
    }

    /**
     * Stores the area as x, y, right edge, bottom edge.
     */
    static void setStilusInfo(int menuType, int item, int x, int y, int w, int h) {
        stilusInfo[menuType][item][STILUS_X_INFO] = x;
        stilusInfo[menuType][item][STILUS_Y_INFO] = y;
        stilusInfo[menuType][item][STILUS_W_INFO] = x + w;
        stilusInfo[menuType][item][STILUS_H_INFO] = y + h;
    }

    /**
     * true if the pointer lies in the stilusInfo[menuType][item] area
     * @param menuType
     * @param item
     */
    static boolean isStilusInArea(int menuType, int item) {
        // Edges count as inside.
        int[] info = stilusInfo[menuType][item];
        return (ScreenCanvas.iPointerXPos >= info[STILUS_X_INFO] &&
            ScreenCanvas.iPointerXPos <= info[STILUS_W_INFO] &&
            ScreenCanvas.iPointerYPos >= info[STILUS_Y_INFO] &&
            ScreenCanvas.iPointerYPos <= info[STILUS_H_INFO]);
    }

    static void stilusProcess() {
        // MOUSE_DRAG is a drag on the scroll cursor; anything else is a tap.
        isMouseProcess = false;
        if(ScreenCanvas.mouse == ScreenCanvas.MOUSE_DRAG) {
            // dragging the scroll cursor changes currItem
            int[] scrollInfo = stilusInfo[STILUS_SCROLL][STILUS_SCROLL_CURSOR];
            int cursorHeight = scrollInfo[STILUS_H_INFO] - scrollInfo[STILUS_Y_INFO];
            mouseDragDiff = 0;
            if(mouseDragDiff >= 0 && mouseDragDiff <= cursorHeight) {
                int topY = stilusInfo[STILUS_SCROLL][STILUS_SCROLL_BACK][STILUS_Y_INFO];
                int bottomY = stilusInfo[STILUS_SCROLL][STILUS_SCROLL_BACK][STILUS_H_INFO];
                int oldCursorPos = scrollInfo[STILUS_Y_INFO];
                int newCursorPos = ScreenCanvas.iPointerYPos - mouseDragDiff;
                if( oldCursorPos != newCursorPos ) {
                    int oldCurrItem = currItem;
                    redrawScroll = true;
                    int yItem = getCursorPos(currItem, topY, bottomY - topY);
                    int testPos = newCursorPos;
                    boolean downDirSearch = yItem < testPos ;
                    currItem -= (downDirSearch? 1 : -1);
                    int prevItemHeight = 0;
                    int lastElemIndex = screenType == MENU_HELP? lastTextScrollLine :menuTitles.length - 1;
                    int yItemAt;
                    int nextItemY;
                    do {
                        currItem += (downDirSearch? 1 : -1);
                        topContentHeight += prevItemHeight * (downDirSearch? 1 : -1);
                        int itemHeight = getItemHeight(currItem - (downDirSearch? 0 : 1));
                        prevItemHeight = menuOffset + itemHeight;
                        yItemAt = getCursorPos(currItem, topY, bottomY - topY);
                        topContentHeight += getItemHeight(currItem) + menuOffset;
                        nextItemY = (currItem != lastElemIndex?
                            getCursorPos(currItem+1, topY, bottomY - topY) : bottomContentHeight);
                        topContentHeight -= (getItemHeight(currItem) + menuOffset);
                    } while( (yItemAt > testPos || testPos > nextItemY) && (currItem != 0 || downDirSearch)
                        && (!downDirSearch || currItem != lastElemIndex) );
                    // A full redraw happens only if the item changed; otherwise only the scroll
                    // bar is repainted.
                    Redraw = oldCurrItem != currItem;
                    if(newCursorPos < topY) newCursorPos = topY;
                    if(newCursorPos + cursorHeight > bottomY) newCursorPos = bottomY - cursorHeight;
                    scrollInfo[STILUS_Y_INFO] = newCursorPos;
                    scrollInfo[STILUS_H_INFO] = newCursorPos + cursorHeight;
                }
            }
        }
        else {
            ScreenCanvas.mouse = ScreenCanvas.MOUSE_NONE;
            // Taps on the soft keys become the soft keys.
            ScreenCanvas.key =  (isStilusInArea(STILUS_SOFT_MENU, STILUS_LEFT_SOFT) ? ScreenCanvas.KEY_SOFT_LEFT :
                    (isStilusInArea(STILUS_SOFT_MENU, STILUS_RIGHT_SOFT) ? ScreenCanvas.KEY_SOFT_RIGHT : ScreenCanvas.KEY_NONE));
            if( ScreenCanvas.key == ScreenCanvas.KEY_NONE ) {
                // click on a menu item
                int selectIndex = -1;
                for(int i=0; i<stilusInfo[STILUS_MAIN_MENU].length; i++) {
                    if(isStilusInArea(STILUS_MAIN_MENU,i)) {
                        selectIndex = i;
                        break;
                    }
                }
                // Taps on the quiz question, or outside every item, are ignored.
                if( state == TUTOR_STATE && selectIndex == 0 || selectIndex == -1) return;
                if( state == MENU_OPEN_STATE ) {
                    popupIndex = selectIndex;
                }
                else if( currItem != selectIndex ) {
                    // On level 1 of the main menu a tap only moves the selection; elsewhere it
                    // starts the two-step selection.
                    if( state == SHOW_MAIN_MENU_STATE && stackIndex == 1 ) {
                        currItem = selectIndex;
                        initTopContentHeight();
                    }
                    else {
                        mouseItemClickState = MOUSE_ITEM_JUST_CLICK;
                        mouseClickItem = selectIndex;
                        isMouseProcess = true;
                        int[] info = stilusInfo[STILUS_MAIN_MENU][selectIndex];
                        // scroll to the item if it is not fully visible
                        int topY = stilusInfo[STILUS_SCROLL][STILUS_SCROLL_BACK][STILUS_Y_INFO];
                        int bottomY = stilusInfo[STILUS_SCROLL][STILUS_SCROLL_BACK][STILUS_H_INFO];
                        int yTopSelect = info[STILUS_Y_INFO];
                        int yBotSelect = info[STILUS_H_INFO];
                        // A tapped item partly outside the track is made current so the list
                        // scrolls to show it.
                        if( topY > yTopSelect || bottomY < yBotSelect ) {
                            mouseClickItem = selectIndex;
                            currItem = selectIndex;
                            initTopContentHeight();
                        }
                    }
                }
                // Even a tap on the current item becomes KEY_FIRE, so it selects at once.
                ScreenCanvas.key = ScreenCanvas.KEY_FIRE;
            }
        }
    }

    /**
     * Lists place the cursor by scroll share; text by line share. View 100, cursor 10, 45 above,
     * total 200 and item 20 give 90*45/180 = 22 below top.
     */
    static int getCursorPos(int item, int topY, int visibleHeight) {
        return (screenType != MENU_HELP && screenType != MENU_MESSAGE ?
            ((visibleHeight - CSS.SCROLL_HEIGHT) * topContentHeight / (bottomContentHeight - getItemHeight(item))) :
            ((visibleHeight - CSS.SCROLL_HEIGHT) * item) / lastTextScrollLine ) + topY;
    }

    /**
     * Skips the title instead of clipping it when it is too wide.
     */
    static void drawTitle(String[] str, ImageFont font, int x, int y, int mask, int maxWidth) {
        if( font.stringWidth(str) <= maxWidth) {
            font.drawString(str, x, y, mask);
        }
    }

    /**
     * split a <name>:<value> row into the hashtable
     * @param table
     * @param dataString
     */
    static void setRowStringToHash(Hashtable table, String dataString) {
        // Splits at the first colon and trims both parts, needing a non-empty key and value: "A:
        // b" stores "b" under "A".
        int pos = dataString.indexOf(":");
        if(pos > 0 && pos < dataString.length() - 1)
            table.put(dataString.substring(0, pos).trim(), dataString.substring(pos + 1).trim());
    }

    static int getIntegerFromHash(Hashtable table,String key, int defaultValue)
    {
        String val = (String) table.get(key);
        // A missing key gives the default; a value that is not a number makes parseInt throw.
        return (val != null ? Integer.parseInt(val) : defaultValue);
    }

    /**
     * get string from table, default value if missing
     * @param table
     * @param key
     * @param defaultValue
     * @return
     */
    static String getStringFromHash(Hashtable table, String key, String defaultValue)
    {
        String val = (String) table.get(key);
        return (val != null ? val : defaultValue);
    }

    static void loadSoftKey(String path) {
        // Reads key:value rows from path until readUTF throws at the end of the stream, then
        // closes it.
        translateTable = new Hashtable();
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(path));
            String line;
            try {
                while(true) {
                    line = in.readUTF();
                    if(line == null) break; else setRowStringToHash(translateTable, line);
                }
            } finally {
                in.close();
            }
        } catch(Exception e) {}
        // The right screen margin is fixed at 5 pixels.
        rightScreenMargin = 5;
        String[] smsParam =  new String [] {
            "SMSC", "SMS_NUM", "SMS_MSG", "SMS_PRICE"
        };
        for(int i=0; i<smsParam.length; i++) {
            String param = smsParam[i];
            String value = getStringFromHash(translateTable, param, null);
            if (value != null) {
                String realValue = null;
                ByteArrayInputStream bais = null;
                DataInputStream dis = null;
                try
                {
                    // hex string, xor 215, read as UTF
                    byte[] byteBuf = hexToBytes(value, 215, true);
                    if (byteBuf != null)
                    {
                        bais = new ByteArrayInputStream(byteBuf);
                        dis = new DataInputStream(bais);
                        realValue = dis.readUTF();
                    }
                }
                catch (Exception e)
                {
                }
                finally
                {
                    try
                    {
                        if (dis != null) dis.close();
                        if (bais != null) bais.close();
                    }
                    catch (Exception e) {}
                }
                translateTable.put(param, realValue);
            }
        }
        String countriesCodes = getStringFromHash(translateTable, "SMSC", null);
        if( countriesCodes != null ){
            // The device SMS centre, without a plus sign, is matched against the country prefixes,
            // and the first match picks the entries at the same position in the lists.
            String smsCC = Util.getSmsCenter();
            if (smsCC != null) {
                if (smsCC.startsWith("+")) smsCC = smsCC.substring(1);
                String[] numbers = split( getStringFromHash(translateTable,"SMS_NUM",""), '|');
                String[] sms = split( getStringFromHash(translateTable,"SMS_MSG",""),'|');
                String[] countries = split( countriesCodes,'|');
                String[] prices = split( getStringFromHash(translateTable,"SMS_PRICE",""),'|');

                for (int i = 0; i < countries.length; i++) {
                    if (smsCC.startsWith(countries[i])) {
                        translateTable.put("SMS_NUM", numbers[i]);
                        translateTable.put("SMS_MSG", sms[i]);
                        translateTable.put("SMS_PRICE", prices[i]);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Uses the first two locale characters; on a match that language becomes the source and the
     * target is 0, or 1 when the source is 0.
     */
    static void initLangIndexes() {
        try {
            String local = Util.getLocale();
            if( local == null || local.length() < 2 ) return;
            local = local.substring(0, 2);
            for(int i=0; i<langNames.length; i++) {
                if( local.equals(langNames[i]) ) {
                    fromLangIndex = i;
                    toLangIndex = fromLangIndex != 0 ? 0 : 1;
                    break;
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * bookmark list, or the help text if there are no bookmarks
     */
    static void initBookmarkMenu() {
        // Empty bookmarks open help part 9 in place of a list.
        if(bookmarkList.size() > 0) {
            state = BOOKMARK_STATE;
            nextScreen(0, true);
            currItem = 0;
        }
        else {
            state = HELP_STATE;
            strHelpNumber = 9;
            nextScreen(0, true);
            currItem = 0;
            lastTextScrollLine = -1;
        }
    }

    static void initBookmarkAnim() {
        state = ADD_BOOKMARK_STATE;
        addBookmarkTimer = -1L;
        addBookmarkHeight = imageList[CSS.MENU_ADD_BOOKMARK_IMAGE].getHeight();
        // The reveal starts at one and a half heights, the full image width, so nothing shows, and
        // shrinks to 0.
        addBookmarkPos = (addBookmarkHeight>>1) * 3;
        bookmarkTickWidth = addBookmarkHeight / 3;
    }

    static void drawAddBookmark() {
        int height = addBookmarkHeight;
        int width = (height>>1) * 3;
        int x = ((ScreenCanvas.screenWidth - width) >> 1);
        int y = (ScreenCanvas.screenHeight - height) >> 1;
        int offset = bookmarkTickWidth >> 1;
        drawGradient(x - 1 - offset, y - 1 - offset, width + 2 + offset,
            height + 2 + (offset << 1), CSS.MAIN_MENU_BG_GRAD1, CSS.MAIN_MENU_BG_GRAD2);
        ScreenCanvas.g.setColor(CSS.MAIN_MENU_BORDER_COLOR);
        ScreenCanvas.g.drawRect(x - 1 - offset,  y - 1 - offset, width + 2 + offset,
            height + 2 + (offset << 1));
        // The clip shows the image's left part, widening as addBookmarkPos falls.
        ScreenCanvas.g.setClip(x,y, width - addBookmarkPos, height + 2 + (offset << 1));
        ScreenCanvas.g.drawImage(imageList[CSS.MENU_ADD_BOOKMARK_IMAGE], x, y, Graphics.TOP | Graphics.LEFT);
        ScreenCanvas.g.setClip(0,0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
    }

    /**
     * Width changes reformat on a thread while draw shows black, then the progress bar. Otherwise
     * only a redraw is requested.
     */
    static void sizeChanged(boolean isWidthChanged) {
        if( isWidthChanged && stackIndex >= 0 && !isResizeProgress ) {
            sizeChangedState = state;
            state = INIT_SIZE_CHANGE_STATE;
            new Thread() {
                public void run() {
                    Game.state = Game.sizeChangedState;
                    Game.isResizeProgress = true;
                    Game.Redraw = true;
                    Game.progress = 0;
                    long currTime = Main.oldTime;
                    Game.updateStackScreen();
                    // keep the progress bar visible for a while
                    if( ((Main.oldTime - currTime) >> 10) < 1L || Game.progress < MAX_RESIZE_PROGRESS ) {
                        int breakCount = 5;
                        int progressDelta = (MAX_RESIZE_PROGRESS - Game.progress) / breakCount;
                        for(int i=0; i<breakCount; i++) {
                            Game.progress += progressDelta;
                            Game.showProgressBar();
                            Main.sleep(50L);
                        }
                    }
                    Game.isResizeProgress = false;
                    Game.Redraw = true;
                }
            }.start();
        }
        else {
            Redraw = true;
        }
    }

    /**
     * reformat all screens in the stack for the new width
     */
    static void updateStackScreen() {
        progress = 0;
        if( state == HELP_STATE ) {
            backScreen();
            state = HELP_STATE;
            nextScreen(0, true);
            currItem = 0;
            lastTextScrollLine = -1;
        }
        else {
            int currScreenState = state;
            String[][][] currMenuTitles = menuTitles;
            int currStackIndex = stackIndex;
            int oldCurrItem = currItem;
            // Each pushed level reflows its saved titles with the width of the screen it belonged
            // to. stackIndex is lowered by one so getScreenType sees that screen's level, then
            // raised to reach its arrays.
            for(stackIndex = 1; stackIndex <= currStackIndex; stackIndex++ ) {
                stackIndex--;
                state = stack[stackIndex][STACK_STATE];
                screenType = getScreenType();
                int screenWidth = getScreenWidth();
                showProgressBar();
                stackIndex++;
                currItem = stack[stackIndex][STACK_INDEX_CURR_ITEM];
                maxChildWidth = 0;
                int menuItems = menuStack[stackIndex].length;
                for(int i=0;i<menuItems; i++) {
                    menuStack[stackIndex][i] = formatText(mergeString(menuStack[stackIndex][i]), blackFont, screenWidth);
                    maxChildWidth = Math.max(maxChildWidth, formatTextWidth);
                    showProgressBar();
                }
                menuTitles = menuStack[stackIndex];
                menuOffset = state != HELP_STATE && state != MESSAGE_STATE ? 5 : 0;
                menuIconWidth = mainMenuImageWidth;
                initMenu();
                initTopContentHeight();
                stack[stackIndex][STACK_TOP_CONTENT_HEIGHT] = topContentHeight;
                stack[stackIndex][STACK_BOTTOM_CONTENT_HEIGHT] = bottomContentHeight;
                stack[stackIndex][STACK_MAX_CHILD_WIDTH] = maxChildWidth;
                if( screenType == 3 ) updateOpenStateScreen();
            }
            showProgressBar();
            state = currScreenState;
            stackIndex = currStackIndex;
            menuTitles = currMenuTitles;
            maxChildWidth = 0;
            currItem = oldCurrItem;
            screenType = getScreenType();
            int screenWidth = getScreenWidth();
            // Message screens are closed instead of reflowed; popups keep their titles.
            if( state == MESSAGE_STATE) {
                processMessageState();
            }
            else if( state != MENU_OPEN_STATE ) {
                for(int i=0;i<menuTitles.length; i++) {
                    menuTitles[i] = formatText(mergeString(menuTitles[i]), blackFont, screenWidth);
                    maxChildWidth = Math.max(maxChildWidth, formatTextWidth);
                    showProgressBar();
                }
                menuOffset = state != HELP_STATE && state != MESSAGE_STATE ? 5 : 0;
                menuIconWidth = mainMenuImageWidth;
                initMenu();
                initTopContentHeight();
                if( screenType == 3 ) updateOpenStateScreen();
            }
        }
    }

    /**
     * Widens the opened panel as drawMenuItem does, reading the saved width one stack entry lower.
     */
    static void updateOpenStateScreen() {
        stackIndex--;
        int selectorWidth = maxChildWidth + 5 + openMenuMargin;
        lastOpenStateMenuWidth = selectorWidth;
        int diff = (selectorWidth - stack[stackIndex][STACK_MAX_CHILD_WIDTH]) - 2;
        int extraWidth = 0;
        if( diff < 0 ) {
            diff = -diff;
            extraWidth = diff + 2;
        }
        selectorWidth += extraWidth;
        lastOpenStateMenuWidth = selectorWidth;
        stackIndex++;
    }

    /**
     * Heights 20 and 30 above item 2 with gap 5 give 60.
     */
    static void initTopContentHeight() {
        topContentHeight = 0;
        for(int j=0; j< currItem; j++) {
            topContentHeight += getItemHeight(j) + menuOffset;
        }
    }

    /**
     * draw a message in the center of the screen on a framed background
     * @param message
     * @param color
     */
    static void drawMessage(String[][] message, int color) {
        // Draws a box sized by formatTextWidth from the last formatText call, so the message must
        // have been formatted just before.
        int fontHeight = blackFont.height;
        int xDraw = (ScreenCanvas.screenWidth - 5 - rightScreenMargin >> 1) + 5;
        int textHeight = message.length * fontHeight;
        int yDraw = (ScreenCanvas.screenHeight - textHeight) >> 1;
        ScreenCanvas.g.setColor(color);
        ScreenCanvas.g.fillRect(xDraw - (formatTextWidth>> 1) - 2 - 2, yDraw - 2 - 2, formatTextWidth + 8,
            textHeight + 8);
        ScreenCanvas.g.setColor(0xffffff);
        ScreenCanvas.g.fillRect(xDraw - (formatTextWidth>> 1) - 2, yDraw - 2, formatTextWidth + 4,
            textHeight + 4);
        for(int i=0; i<message.length; i++) {
            blackFont.drawString(message[i], xDraw, yDraw, Graphics.TOP | Graphics.HCENTER);
            yDraw += fontHeight;
        }
    }

    /**
     * Pops the message level, restoring the state saved beneath it.
     */
    static void processMessageState() {
        state = stack[stackIndex - 1][STACK_STATE];
        backScreen();
        switch(messageState) {
            case MESSAGE_TUTOR_ERROR_STATE: {
                // After a wrong answer the quiz continues with the next question, or pops the quiz
                // too if none remain.
                if( ++currTutorVariant < maxTutorVariant ) {
                    state = TUTOR_STATE;
                    nextTutorTask();
                    break;
                }
                state = stack[stackIndex - 1][STACK_STATE];
                backScreen();
            } break;
            case MESSAGE_END_TUTOR_STATE: {
                state = stack[stackIndex - 1][STACK_STATE];
                backScreen();
            } break;
            case MESSAGE_DEMO_STATE: {
                // Only key codes 10 and 9 act; any other key leaves the demo message unchanged.
                if( ScreenCanvas.key != 10 && ScreenCanvas.key != 9 ) {
                    break;
                }
                String number = getStringFromHash(translateTable, "SMS_NUM", null);
                String message = getStringFromHash(translateTable, "SMS_MSG", null);
                if (number != null && message != null
                    && SMSHandler.isSupported() && SMSHandler.sendMessage(number, message))
                {
                    // Successful sending saves a new demoStringIndex; otherwise a web page is
                    // requested.
                    demoStringIndex = lang_count << 32 | fromLangCount;
                    saveToRMS(getUniqueID());
                }
                else
                {
                    // no SMS support: open the web page instead
                    try
                    {
                        Main.platformRequest("http://wap.phrasebook.example/f/redir/phrase_book?lang="
                            + langNames[fromLangIndex]);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            } break;
        }
    }

    static void initTutorMessage(boolean isEndTutor, boolean isLastTrue) {
        state = MESSAGE_STATE;
        messageState = (isEndTutor ? MESSAGE_END_TUTOR_STATE : MESSAGE_TUTOR_ERROR_STATE);
        // A perfect score shows the win line and score; otherwise a wrong answer shows the correct
        // one, and the last question adds the score. The frame is the right or error colour.
        String resultMessage = mergeString(menuReservedStrings[TRENER_RESULT]) + ":\n" + tutorRightAnswers + "/" + maxTutorVariant;
        messageText = (tutorRightAnswers == maxTutorVariant ? mergeString(menuReservedStrings[TRENER_WIN]) + "!!!\n" +
            resultMessage : ((!isLastTrue ? (mergeString(menuReservedStrings[TRENER_RIGHT]) + ":\n" +
                mergeString(menuTitles[currTutorRightArticle])) + "\n" : "") +  (isEndTutor ? resultMessage : "")) );
        messageColor = (tutorRightAnswers == maxTutorVariant ? CSS.MESSAGE_RIGHT_BG : CSS.MESSAGE_ERROR_BG);
        nextScreen(0, true);
        currItem = 0;
        lastTextScrollLine = -1;
        tutorTimer = -1L;
        flashTutorTask = currTutorVariant;
    }

    /**
     * scrolls inside a tall item before moving to the next one
     * @return the item that should become current
     */
    static int tryToScrollItem(boolean isDown) {
        // Moving past an item taller than the view first scrolls it by SCROLL_STEP, and the
        // selection changes only once its edge is in view.
        int item = currItem;
        int itemY = screenItemY + menuItemOffset;
        if( isDown ) {
            if( screenItemHeight + itemY > screenBottom ) {
                menuItemOffset -= SCROLL_STEP;
            }
            else {
                item++;
            }
            // When the question and first answer both fit, down from the question skips to item 2,
            // since item 1 is already highlighted; up reverses that.
            if( screenType == MENU_TUTORIAL && tutorVisibleTask && currItem == 0 ) {
                item = 2;
                currItem = item;
                topContentHeight += getItemHeight(0) + getItemHeight(1) + (menuOffset << 1);
            }
        }
        else {
            if( currItem != 0 || itemY <= screenTop ) {
                if( itemY < screenTop ) {
                    menuItemOffset += SCROLL_STEP;
                }
                else {
                    item--;
                }
            }
            if( screenType == MENU_TUTORIAL && currItem == 2 && item == 1 && itemY - menuOffset - getItemHeight(0) > screenTop ) {
                item = 0;
                currItem = item;
                topContentHeight -= getItemHeight(0) + getItemHeight(1) + (menuOffset << 1);
            }
        }
        return item;
    }

    /**
     * True when the bar, question, gap and first answer fit above the soft keys.
     */
    static void initTutorVisibleFlag() {
        currItem = 0;
        tutorVisibleTask = portSet[PORTSET_MAIN_MENU_TOP_MARGIN] + blackFont.height + softHeight + 5 + getItemHeight(0) + menuOffset
            + getItemHeight(1) < ScreenCanvas.screenHeight - softHeight - portSet[PORTSET_MAIN_MENU_VPADDING];
    }

    /**
     * Each loaded splash shows for 1500 ms.
     */
    static void drawSplashs(String[] splashList) {
        for(int i=0; i<splashList.length; i++) {
            imgSplash = loadImage(splashList[i]);
            if(imgSplash != null) {
                Main.libCanvas.Redraw();
                Main.sleep(1500L);
                imgSplash = null;
                System.gc();
            }
        }
    }

    static void showProgressBar() {
        progress++;
        Main.libCanvas.Redraw();
    }

    /**
     * With a splash the bar is full width at the bottom; otherwise two-thirds wide and centred:
     * 160 of 240 from x 40, and 10 of 20 fills 80.
     */
    static void drawProgressBar() {
        int progressWidth = ScreenCanvas.screenWidth - (isAppSplash ? 0 : ScreenCanvas.screenWidth / 3);
        int progressHeight = CSS.PROGRESS_HEIGHT;
        int x = ScreenCanvas.screenWidth - progressWidth >> 1;
        int y;
        if(isAppSplash) {
            y = ScreenCanvas.screenHeight - progressHeight;
        }
        else {
            y = ScreenCanvas.screenHeight - progressHeight >> 1;
        }
        ScreenCanvas.g.setColor(CSS.PROGRESS_BG_COLOR);
        ScreenCanvas.g.fillRect(x, y, progressWidth, progressHeight);
        ScreenCanvas.g.setColor(CSS.PROGRESS_FG_COLOR);
        int maxProgress = isResizeProgress ? MAX_RESIZE_PROGRESS : 20;
        int realWidth = progress * progressWidth / maxProgress;
        realWidth = Math.min(realWidth, progressWidth);
        ScreenCanvas.g.fillRect(x, y, realWidth, progressHeight);
    }

    /**
     * CRC32 of the platform name and font metrics
     */
    static int getUniqueID() {
        // Builds a string from the platform property and three fonts' metrics, then takes its
        // CRC-32; the result names the store and masks the saved demo value.
        String prefix;
        try {
            prefix = System.getProperty("microedition.platform");
            if(prefix == null) {
                prefix = "";
            }
            int[] fontList = {20, 10, 5};
            for(int i=0; i<fontList.length; i++) {
                Font font = Font.getFont(0, i == 1 ? 1 : 0, fontList[i]);
                if(font != null) {
                    prefix = prefix + font.stringWidth(prefix) + new Integer(font.getHeight()).toString()
                        + new Integer(font.getBaselinePosition()).toString();
                }
            }
        } catch(Exception e) {
            prefix = "error";
        }
        if(crcTable == null) {
            crcTable = new int[256];
            for(int n=0; n<crcTable.length; n++) {
                int c = n;
                for(int k=0; k<8; k++) {
                    if((c & 1) != 0) {
                        c = 0xedb88320 ^ c >>> 1;
                    }
                    else {
                        c >>>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        int c = -1;
        int end = prefix.length();
        for(int i=0; i<end; i++) {
            c = crcTable[(prefix.charAt(i) ^ c) & 0xff] ^ c >>> 8;
        }
        return ~c;
    }

    /**
     * Keeps empty fields: "a||b" gives a, empty and b; no delimiter gives the whole string.
     */
    static String[] split(String string, char delim) {
        Vector list = new Vector();
        int pos = 0;
        int lastPos = 0;
        while(pos >= 0) {
            pos = string.indexOf(delim, lastPos);
            list.addElement(pos >= 0 ? string.substring(lastPos, pos) : string.substring(lastPos));
            lastPos = pos + 1;
        }
        String[] res = new String[list.size()];
        for(int i=0; i<res.length; i++) {
            res[i] = (String) list.elementAt(i);
        }
        return res;
    }

    /**
     * With withLength the output starts with a big-endian length, so readUTF can read it; each hex
     * pair is XORed: "0A0B" with 1 gives 0x0B and 0x0A.
     */
    static byte[] hexToBytes(String strHex, int xorParam, boolean withLength) {
        int delta = 0;
        int strLen = strHex.length() >> 1;
        if(withLength) {
            delta = 2;
        }
        byte[] bRet = new byte[strLen + delta];
        if(withLength) {
            bRet[0] = (byte) ((0xff00 & strLen) >> 8);
            bRet[1] = (byte) (strLen & 0xff);
        }
        int i = 0;
        int ib = delta;
        while(i < strHex.length()) {
            int ah = getHexValue(strHex.charAt(i)) << 4;
            int al = getHexValue(strHex.charAt(i + 1));
            bRet[ib] = (byte) ((ah & 0xf0 | al & 0xf) ^ xorParam);
            i += 2;
            ib++;
        }
        return bRet;
    }

    static int getHexValue(int code) {
        // Digits give 0-9, letters from 10 in either case, anything else 0.
        return code >= 48 && code <= 57 ? code - 48
            : code >= 65 && code <= 90 ? code - 65 + 10 : code >= 97 && code <= 122 ? code - 97 + 10 : 0;
    }

    static boolean checkDemo() {
        // Returns false unconditionally, so every checkDemo guard lets its action proceed.
        return false;
    }
}
