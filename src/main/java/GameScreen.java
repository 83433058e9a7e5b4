/*
 * Draws and drives the game's menu and overlay screens on a 240 by 320 canvas. A numeric state
 * chooses which screen paint draws and how handleKey reacts. handleKey moves selection and scroll
 * and calls setState, which records the previous state, resets or restores list positions, and
 * saves MenuScreen data when the upgrade screen is left. paint reads the same fields and clamps
 * them to what fits. Shared helpers build panels from frames of the loaded bundles:
 * drawHeaderPanel returns the inner Rect that the list and text painters lay rows into, and
 * drawTiled repeats a frame under a clip. loadResources must run before any drawing, and
 * loadSprites before screens that use the title bundle or the cover image.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All layout assumes a 240 by 320 screen, and those two sizes are written inline throughout rather
 * than read from the canvas, so a different screen size means changing every such constant.
 */
public class GameScreen {
   /**
    * Set by the constructor to the most recently built screen. Drawing code calls drawBanner and
    * levelIndexOf through it, even from inside instance methods.
    */
   public static GameScreen instance = null;
   /**
    * Number of the screen being shown; paint and handleKey compare it against fixed values, and
    * setState is the only method here that assigns it. The start value 10 opens on the two-choice
    * screen whose confirm key leads to the main menu.
    */
   private int state = 10;
   /**
    * State before the last setState call. Text pages return to it on a back key, so going back is
    * one level deep: every setState overwrites it, including the call that goes back.
    */
   private int previousState = 10;
   /**
    * Loaded by loadSprites and drawn full screen behind the main menu carousel; it is null again
    * after releaseImages.
    */
   private Image coverImage = null;
   /**
    * String ids of the carousel entries. handleKey decides what to open from the id under
    * menuIndex, not from its position, so entries can be reordered as long as the ids still match
    * the checks there.
    */
   private int[] mainMenuItems = null;
   /**
    * String ids of the pause menu rows; handleKey state 4 acts on the id of the selected row.
    */
   private int[] pauseMenuItems = null;
   /**
    * menuIndex is the carousel entry now shown and nextMenuIndex the target of a slide started by
    * handleKey. They differ while a slide runs, and paint copies nextMenuIndex into menuIndex once
    * the slide time has passed.
    */
   private int menuIndex = 0;
   private int nextMenuIndex = 0;
   /**
    * Pixel widths in fontPrimary of the current label and the target label; they are the two ends
    * of the animated bar width in paint.
    */
   private int menuTextWidth = 0;
   private int nextMenuTextWidth = 0;
   /**
    * Entry list position captured on entering state 9 and put back when state 8 is entered again
    * from anywhere but the main menu.
    */
   private int savedSelection = 0;
   private int savedScroll = 0;
   /**
    * Parallel arrays with one slot per upgrade row: the name string id, the icon frame in
    * interfaceBundle, and the key passed to MenuScreen.getLevelValue and setLevelValue. The key
    * also picks which description state 16 shows.
    */
   private int[] upgradeNameIds = null;
   private int[] upgradeIcons = null;
   private int[] upgradeKeys = null;
   /**
    * Level name ids, one for each entry of levelStarts; handleKey state 7 also switches on these
    * exact ids to find a stage, so all three lists change together.
    */
   int[] levelNameIds = null;
   private int[] optionItems = null;
   private int[] difficultyItems = null;
   /**
    * First stage of each level in ascending order, as levelIndexOf needs for its scan.
    */
   private int[] levelStarts = null;
   /**
    * Points bought per upgrade row during the current shop visit and not yet written to
    * MenuScreen. Each point costs one coin, taken from MenuScreen at once, and setState(6) zeroes
    * the whole array.
    */
   private int[] pendingUpgrades = null;
   /**
    * Upgrade key whose description state 16 shows; the values 0 to 4 each pick a string, and any
    * other value paints an empty text.
    */
   private int shownUpgrade = 0;
   /**
    * gameTimeMs when the current carousel slide started; paint and handleKey both measure the
    * elapsed time from it.
    */
   private long menuChangeTime = 0L;
   /**
    * Sprite bundles from interface.obj, where entries[n] gives the width and height of frame n.
    * interfaceBundle holds the panel, marker and upgrade frames, iconBundle the entry icons,
    * pictureBundle the dialogue portraits and titleBundle the header, footer and carousel strips.
    */
   public ItemBundle interfaceBundle = null;
   private ItemBundle titleBundle = null;
   private ItemBundle pictureBundle = null;
   private ItemBundle iconBundle = null;
   /**
    * Shared by every list and text screen: scroll is the first visible row or line and selection
    * the highlighted row. handleKey changes them without bounds and the painters clamp them to the
    * current content each frame, so a value can be out of range between a key press and the next
    * paint.
    */
   private int scroll = 0;
   public int selection = 0;
   /**
    * Length of a carousel slide in milliseconds; the label swaps to the target at the halfway
    * point, 200 ms.
    */
   private long menuAnimDuration = 400L;
   /**
    * Vertical offset of the carousel label from the top of its bar; the text is drawn a further 5
    * pixels down.
    */
   private int menuTextOffset = 6;
   /**
    * Most wrapped lines drawChoiceDialog shows at once; any further lines are reached by
    * scrolling.
    */
   private int dialogLines = 5;
   /**
    * Offsets of the soft key symbols from the top-left of the soft key frame 28, for the left and
    * right corners.
    */
   private int softKeyLeftX = 5;
   private int softKeyLeftY = 13;
   private int softKeyRightX = 18;
   private int softKeyRightY = 13;
   /**
    * Vertical shift of the header strip; a negative value moves it up past the top edge, and the
    * panel below and the returned content Rect move with it.
    */
   private int headerOffset = -3;
   /**
    * The title text box starts titleMargin in from each side, so it is 240 - 2 * 58 = 124 pixels
    * wide, at height titleY.
    */
   private int titleMargin = 58;
   private int titleY = 5;
   /**
    * entryIconX is the icon's x inside an entry row; entryIconPadding is how far the icon rises
    * above its frame, and twice it is added to or taken from row heights.
    */
   private int entryIconX = 8;
   private int entryIconPadding = 6;
   /**
    * Upgrade row frame height and the extra gap between rows, giving a row pitch of 9 + 43 = 52,
    * then the icon position relative to each row's y.
    */
   private int rowHeight = 9;
   private int rowGap = 43;
   private int rowIconX = 9;
   private int rowIconY = -7;

   /**
    * Publishes this object through instance; nothing is loaded until loadResources runs.
    */
   public GameScreen() {
      instance = this;
   }

   /**
    * Builds the item tables, loads and caches three bundles, and starts the carousel on its first
    * entry with no slide pending. It needs GameCanvas.instance and fontPrimary ready, and it must
    * run before paint, because every painter reads interfaceBundle.
    */
   public final void loadResources() {
      // Pause rows are built here and again in setState(0), with the same ids both times.
      pauseMenuItems = new int[]{3, 71, 7, 22};
      // With reachedStage not 0 the main menu gets item 3 in front. setState(0) rebuilds the same
      // arrays, so a change of reachedStage shows on the next return to this menu.
      if (MenuScreen.reachedStage == 0) {
         mainMenuItems = new int[]{1, 44, 72, 5, 8, 7, 9};
      } else {
         mainMenuItems = new int[]{3, 1, 44, 72, 5, 8, 7, 9};
      }

      // The five upgrade arrays and pendingUpgrades must keep the same length, since rows index
      // them all with one index.
      upgradeNameIds = new int[]{49, 50, 51, 52, 53};
      upgradeIcons = new int[]{31, 6, 17, 35, 30};
      upgradeKeys = new int[]{0, 1, 2, 3, 4};
      pendingUpgrades = new int[]{0, 0, 0, 0, 0};
      optionItems = new int[]{74, 23, 14};
      difficultyItems = new int[]{75, 76, 77};
      levelNameIds = new int[]{127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140};
      levelStarts = new int[]{0, 3, 5, 7, 9, 10, 13, 15, 17, 21, 22, 24, 26, 28};
      // Setting menuChangeTime to now with nextMenuIndex equal to menuIndex makes the first 400 ms
      // a slide from an entry to itself, and handleKey ignores carousel keys until that time has
      // passed.
      menuChangeTime = GameCanvas.instance.gameTimeMs;
      menuIndex = 0;
      nextMenuIndex = menuIndex;
      interfaceBundle = Resources.loadImage("interface.obj", "interface.png");
      Resources.cacheImage(interfaceBundle);
      iconBundle = Resources.loadImage("interface.obj", "interface_1.png");
      Resources.cacheImage(iconBundle);
      pictureBundle = Resources.loadImage("interface.obj", "picture.png");
      Resources.cacheImage(pictureBundle);
      // Both widths start at the first entry's width, so the bar keeps one size until the first
      // slide begins.
      menuTextWidth = GameCanvas.fontPrimary.stringWidth(Resources.getString(mainMenuItems[menuIndex]));
      nextMenuTextWidth = GameCanvas.fontPrimary.stringWidth(Resources.getString(mainMenuItems[menuIndex]));
   }

   /**
    * Loads the title bundle and the cover only when they are not already held, so repeated calls
    * load nothing twice; releaseImages undoes both.
    */
   public final void loadSprites() {
      if (titleBundle == null) {
         titleBundle = Resources.loadImage("interface.obj", "interface_3.png");
         Resources.cacheImage(titleBundle);
      }

      if (coverImage == null) {
         coverImage = Resources.loadCover("cover.jpg");
      }
   }

   /**
    * Frees the title bundle and the cover and nulls them so a later loadSprites reloads them.
    * Header panels and the carousel read both, so they must not be painted until loadSprites runs
    * again.
    */
   public final void releaseImages() {
      if (titleBundle != null) {
         Resources.evictImage(titleBundle);
         titleBundle = null;
      }

      if (coverImage != null) {
         Resources.releaseCover("cover.jpg");
         coverImage = null;
      }
   }

   /**
    * Returns the index of the last levelStarts value not above stage. A stage below the first
    * start gives 0, and one past the last start gives the last index. With the table in
    * loadResources, 8 lies between 7 and 9 and gives 3, while 28 or more gives 13. levelStarts
    * must be ascending.
    */
   public final int levelIndexOf(int stage) {
      for(int i = 0; i != levelStarts.length; ++i) {
         if (levelStarts[i] > stage) {
            return i > 0 ? i - 1 : 0;
         }
      }

      return levelStarts.length - 1;
   }

   /**
    * Draws the screen for the current state through a chain of independent checks, each screen
    * painting its own background, mostly through drawHeaderPanel. Painting also writes state:
    * several branches clamp selection and scroll, and the carousel branch finishes slides by
    * updating menuIndex and menuTextWidth.
    */
   public final void paint(Graphics graphics) {
      // Text pages 2, 3, 9 and 16 go through drawTextList, which scrolls by scroll and does not
      // use selection.
      if (state == 2) {
         drawTextList(graphics, drawHeaderPanel(graphics, Resources.getString(7), true, false), Resources.getString(42), false);
      }

      if (state == 16) {
         Rect rect = drawHeaderPanel(graphics, Resources.getString(47), true, false);
         String text = "";
         // Upgrade keys 0 to 4 pick description strings 55 to 59; any other key leaves the text
         // empty.
         if (shownUpgrade == 0) {
            text = Resources.getString(55);
         }

         if (shownUpgrade == 1) {
            text = Resources.getString(56);
         }

         if (shownUpgrade == 2) {
            text = Resources.getString(57);
         }

         if (shownUpgrade == 3) {
            text = Resources.getString(58);
         }

         if (shownUpgrade == 4) {
            text = Resources.getString(59);
         }

         drawTextList(graphics, rect, text, false);
      }

      // Shows the title and description of the entry picked in the list, indexed by savedSelection
      // because setState(9) copied selection there before this page took over scroll.
      if (state == 9) {
         drawTextList(graphics, drawHeaderPanel(graphics, Resources.getString(MenuScreen.entryTitles[savedSelection]), true, false), Resources.getString(MenuScreen.entryDescriptions[savedSelection]), false);
      }

      if (state == 3) {
         drawTextList(graphics, drawHeaderPanel(graphics, Resources.getString(8), true, false), Resources.getString(41), false);
      }

      // Two-choice screen: a wrapped message, a gap, then options 12 and 13 with the banner under
      // the selected one. totalHeight reserves four extra lines for the gap and the two options,
      // so the whole block sits near the vertical centre of the panel.
      if (state == 10 || state == 13) {
         Rect rect = drawHeaderPanel(graphics, Resources.getString(23), false, true);
         String[] lines = GameCanvas.fontSecondary.wrap(Resources.getString(20), rect.width);
         int totalHeight = lines.length * GameCanvas.fontSecondary.lineHeight + 4 * GameCanvas.fontSecondary.lineHeight;
         int y = rect.y + (rect.height - totalHeight) / 2;

         for(int i = 0; i != lines.length; ++i) {
            // Text is drawn half a line above y so that it lines up with the banner, which
            // drawBanner centres on y.
            drawCenteredText(graphics, y - GameCanvas.fontSecondary.lineHeight / 2, lines[i], GameCanvas.fontSecondary);
            y += GameCanvas.fontSecondary.lineHeight;
         }

         y += GameCanvas.fontPrimary.lineHeight << 1;
         // Only two options exist, so selection is held to 0 or 1 here whatever handleKey did.
         selection = RmsStore.clamp(selection, 0, 1);
         if (selection == 0) {
            instance.drawBanner(graphics, y, 120);
         }

         drawCenteredText(graphics, y - GameCanvas.fontSecondary.lineHeight / 2, Resources.getString(12), GameCanvas.fontSecondary);
         y += GameCanvas.fontPrimary.lineHeight;
         if (selection == 1) {
            instance.drawBanner(graphics, y, 120);
         }

         drawCenteredText(graphics, y - GameCanvas.fontSecondary.lineHeight / 2, Resources.getString(13), GameCanvas.fontSecondary);
      }

      // Same layout as states 10 and 13 with title 9 and message 21; in handleKey, option 0 here
      // starts the game and option 1 goes back to the main menu.
      if (state == 15) {
         Rect rect = drawHeaderPanel(graphics, Resources.getString(9), false, true);
         String[] lines = GameCanvas.fontSecondary.wrap(Resources.getString(21), rect.width);
         int totalHeight = lines.length * GameCanvas.fontSecondary.lineHeight + 4 * GameCanvas.fontSecondary.lineHeight;
         int y = rect.y + (rect.height - totalHeight) / 2;

         for(int i = 0; i != lines.length; ++i) {
            drawCenteredText(graphics, y - GameCanvas.fontSecondary.lineHeight / 2, lines[i], GameCanvas.fontSecondary);
            y += GameCanvas.fontSecondary.lineHeight;
         }

         y += GameCanvas.fontPrimary.lineHeight << 1;
         selection = RmsStore.clamp(selection, 0, 1);
         if (selection == 0) {
            instance.drawBanner(graphics, y, 120);
         }

         drawCenteredText(graphics, y - GameCanvas.fontSecondary.lineHeight / 2, Resources.getString(12), GameCanvas.fontSecondary);
         y += GameCanvas.fontPrimary.lineHeight;
         if (selection == 1) {
            instance.drawBanner(graphics, y, 120);
         }

         drawCenteredText(graphics, y - GameCanvas.fontSecondary.lineHeight / 2, Resources.getString(13), GameCanvas.fontSecondary);
      }

      if (state == 11) {
         // Options list with three rows; handleKey maps the rows to the difficulty list, the sound
         // screen and the main menu.
         drawScrollList(graphics, drawHeaderPanel(graphics, Resources.getString(5), true, true), optionItems, optionItems.length);
      }

      if (state == 12) {
         // Difficulty list; setState(12) preselects the row of the stored difficulty, and only the
         // -6 key in handleKey stores a new one.
         drawScrollList(graphics, drawHeaderPanel(graphics, Resources.getString(74), true, false), difficultyItems, difficultyItems.length);
      }

      if (state == 7) {
         // Only levels up to the one holding selectedStage are listed. For example, selectedStage
         // 8 gives levelIndexOf 3, so four rows show.
         drawScrollList(graphics, drawHeaderPanel(graphics, Resources.getString(44), true, true), levelNameIds, levelIndexOf(MenuScreen.selectedStage) + 1);
      }

      // Entry list: each row is a frame, an icon and a title drawn by drawMenuItem, with as many
      // rows as fit after room is kept for the marker frames at the bottom.
      if (state == 8) {
         Rect rect = drawHeaderPanel(graphics, Resources.getString(72), true, false);
         // The content area grows 3 pixels upward for this list only.
         rect.y -= 3;
         rect.height += 3;
         // Row pitch is the icon height plus twice entryIconPadding plus 9/16 of a line; with a 30
         // pixel icon, padding 6 and a 16 pixel line that is 30 + 12 + 9 = 51.
         int itemHeight = iconBundle.entries[1].height + (entryIconPadding << 1) + GameCanvas.fontSecondary.lineHeight * 9 / 16;
         int visibleCount = (rect.height - interfaceBundle.entries[53].height) / itemHeight;
         // The first step stops the window running past the end, the clamps bound both values, and
         // the last two steps move the window just enough to include selection. With 10 entries, 4
         // visible, selection 7 and scroll 2, offset is 5, so scroll becomes 4 and rows 4 to 7
         // show.
         if (scroll + visibleCount > MenuScreen.entryIcons.length) {
            scroll = MenuScreen.entryIcons.length - visibleCount;
         }

         scroll = RmsStore.clamp(scroll, 0, MenuScreen.entryIcons.length - 1);
         selection = RmsStore.clamp(selection, 0, MenuScreen.entryIcons.length - 1);
         int offset = selection - scroll;
         if (offset < 0) {
            scroll = selection;
         }

         if (offset >= visibleCount) {
            scroll = selection - visibleCount + 1;
         }

         int index = scroll;
         int y = rect.y;
         // When every entry fits, the rows are centred in the panel instead of starting at its
         // top.
         if (MenuScreen.entryIcons.length <= visibleCount) {
            y = rect.y + (rect.height - MenuScreen.entryIcons.length * itemHeight) / 2 + GameCanvas.fontSecondary.lineHeight / 2;
         }

         // index can run past the last entry when few remain; those slots are skipped without
         // moving y down.
         for(int i = 0; i != visibleCount; ++i) {
            if (index >= 0 && index < MenuScreen.entryIcons.length) {
               String label = Resources.getString(MenuScreen.entryTitles[index]);
               if (selection == index) {
                  drawMenuItem(graphics, label, index, y, true, rect.width);
               } else {
                  drawMenuItem(graphics, label, index, y, false, rect.width);
               }

               y += itemHeight;
            }

            ++index;
         }

         // Markers show when rows are hidden above or below the window, and both are centred
         // together at the panel bottom.
         boolean showUp = false;
         boolean showDown = false;
         if (scroll > 0) {
            showUp = true;
         }

         if (scroll + visibleCount < MenuScreen.entryIcons.length) {
            showDown = true;
         }

         int arrowsWidth = 0;
         if (showUp) {
            arrowsWidth += interfaceBundle.entries[53].width;
         }

         if (showDown) {
            arrowsWidth += interfaceBundle.entries[52].width;
         }

         int arrowY = rect.bottom() - interfaceBundle.entries[53].height;
         // The combined marker width is centred: with both markers 16 wide, arrowX starts at (240
         // - 32) / 2 = 104 and the down marker follows at 120.
         int arrowX = (240 - arrowsWidth) / 2;
         if (showUp) {
            TextRenderer.drawFrame(graphics, interfaceBundle, 53, false, arrowX, arrowY);
            arrowX += interfaceBundle.entries[53].width;
         }

         if (showDown) {
            TextRenderer.drawFrame(graphics, interfaceBundle, 52, false, arrowX, arrowY);
         }
      }

      // Upgrade shop: a header line with the selected upgrade's name and the coin count, a
      // separator, then one row per upgrade showing either its level marks or a locked text.
      if (state == 6) {
         selection = RmsStore.clamp(selection, 0, upgradeNameIds.length - 1);
         // Rows from maxUpgrades on are locked. The limit comes from MenuScreen.upgradeLimits for
         // the level holding selectedStage, and it falls back to 1 when that index has no entry.
         int levelIndex = instance.levelIndexOf(MenuScreen.selectedStage);
         int maxUpgrades = 1;
         if (levelIndex >= 0 && levelIndex < MenuScreen.upgradeLimits.length) {
            maxUpgrades = MenuScreen.upgradeLimits[levelIndex];
         }

         Rect rect = drawHeaderPanel(graphics, Resources.getString(71), true, true);
         // Insets the content by a quarter line on each side and half a line at the top, keeping
         // the bottom edge where it was.
         rect.x += GameCanvas.fontSecondary.lineHeight / 4;
         rect.width -= GameCanvas.fontSecondary.lineHeight / 2;
         rect.y += GameCanvas.fontSecondary.lineHeight / 2;
         rect.height -= GameCanvas.fontSecondary.lineHeight / 2;
         String name = Resources.getString(upgradeNameIds[selection]);
         // The name gets the width left after the coin frame 68 and two lines of spacing; frame 69
         // and the coin count are placed to its right.
         int nameWidth = rect.width - interfaceBundle.entries[68].width - (GameCanvas.fontSecondary.lineHeight << 1);
         int nameY = (interfaceBundle.entries[68].height - GameCanvas.fontPrimary.lineHeight) / 2;
         TextRenderer.drawTextInBox(graphics, name, GameCanvas.fontPrimary, GameCanvas.instance.gameTimeMs, 20, false, true, rect.x, rect.y + nameY, nameWidth, GameCanvas.fontPrimary.lineHeight);
         TextRenderer.drawFrame(graphics, interfaceBundle, 69, false, rect.x + nameWidth + GameCanvas.fontSecondary.lineHeight / 2, rect.y);
         String coins = "" + MenuScreen.getCoins();
         int coinsY = (interfaceBundle.entries[68].height - GameCanvas.fontSecondary.lineHeight) / 2;
         TextRenderer.drawText(graphics, rect.x + nameWidth + GameCanvas.fontSecondary.lineHeight + interfaceBundle.entries[68].width, rect.y + coinsY, coins, GameCanvas.fontSecondary);
         int separatorY = interfaceBundle.entries[68].height + GameCanvas.fontSecondary.lineHeight / 4;
         // The clip is reset to the whole screen before the direct fillRect, so the separator
         // draws across the full content width.
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(5026303);
         graphics.fillRect(rect.x, rect.y + separatorY, rect.width, 1);
         // Rows start below the header by frame 68's width plus a line; the same amount is taken
         // off again after the rows so the markers sit at the panel bottom.
         rect.y += interfaceBundle.entries[68].width + GameCanvas.fontSecondary.lineHeight;
         int itemHeight = rowHeight + rowGap;
         // Rows fit in the height left after the marker frame and the separator. With 260 pixels
         // of content, a 16 pixel marker and separatorY 30, (260 - 16 - 30) / 52 gives 4 rows, so
         // one of the five upgrades scrolls.
         int visibleCount = (rect.height - interfaceBundle.entries[53].height - separatorY) / itemHeight;
         if (scroll + visibleCount > upgradeNameIds.length) {
            scroll = upgradeNameIds.length - visibleCount;
         }

         scroll = RmsStore.clamp(scroll, 0, upgradeNameIds.length - 1);
         int offset = selection - scroll;
         if (offset < 0) {
            scroll = selection;
         }

         if (offset >= visibleCount) {
            scroll = selection - visibleCount + 1;
         }

         int index = scroll;
         int y = rect.y;
         if (upgradeNameIds.length <= visibleCount) {
            y = rect.y + (rect.height - upgradeNameIds.length * itemHeight) / 2 + GameCanvas.fontSecondary.lineHeight / 2;
         }

         // The adjust markers of the selected row sit in a slot four frame-76 widths wide at the
         // right of each row; the bar and the locked text are narrowed by the same amount.
         int arrowsX = rect.x + rect.width - (interfaceBundle.entries[76].width << 2);

         for(int i = 0; i != visibleCount; ++i) {
            if (index >= 0 && index < upgradeNameIds.length) {
               // Every row gets the plain frame; the selected row then gets the highlighted frame
               // over it, which reaches past it on both sides, plus the two adjust markers.
               drawFrame(graphics, rowHeight, y, rect.width, rect.x, false);
               if (selection == index) {
                  drawFrame(graphics, rowHeight, y, rect.width, rect.x, true);
                  int arrowOffset = (interfaceBundle.entries[70].height - interfaceBundle.entries[76].height) / 2;
                  TextRenderer.drawFrame(graphics, interfaceBundle, 76, false, arrowsX, y + rowIconY + arrowOffset);
                  TextRenderer.drawFrame(graphics, interfaceBundle, 75, false, arrowsX + interfaceBundle.entries[76].width * 3 / 2, y + rowIconY + arrowOffset);
               }

               int iconWidth = interfaceBundle.entries[6].width;
               int icon = upgradeIcons[index];
               // The icon is centred in a slot as wide as frame 6, over a background of frame 70
               // tiled to that slot.
               int iconX = (iconWidth - interfaceBundle.entries[icon].width) / 2;
               drawTiled(graphics, interfaceBundle, 70, new Rect(rect.x + rowIconX, y + rowIconY, iconWidth, interfaceBundle.entries[70].height));
               TextRenderer.drawFrame(graphics, interfaceBundle, icon, false, rect.x + rowIconX + iconX, y + rowIconY);
               if (index < maxUpgrades) {
                  int barWidth = rect.width - iconWidth - rowIconX - (interfaceBundle.entries[76].width << 2);
                  int barX = rect.x + iconWidth + rowIconX;
                  // The bar is split into five equal steps and each mark is centred in its step;
                  // with barWidth 150 the step is 30 and mark 2 centres at barX + 75.
                  int step = barWidth / 5;
                  int markY = (interfaceBundle.entries[70].height - interfaceBundle.entries[73].height) / 2;

                  for(int mark = 0; mark != 5; ++mark) {
                     // level counts saved points plus pending ones, and marks 0 to level are
                     // filled with frame 74. Level 0 therefore already fills one mark, and level
                     // 4, the cap handleKey enforces, fills all five.
                     int level = MenuScreen.getLevelValue(upgradeKeys[index]) + pendingUpgrades[index];
                     int markX = barX + step * mark + step / 2 - interfaceBundle.entries[73].width / 2;
                     if (mark <= level) {
                        TextRenderer.drawFrame(graphics, interfaceBundle, 74, false, markX, y + rowIconY + markY);
                     } else {
                        TextRenderer.drawFrame(graphics, interfaceBundle, 73, false, markX, y + rowIconY + markY);
                     }
                  }
               } else {
                  // A locked row shows string 48 in the space the bar would use.
                  int textX = rect.x + iconWidth + rowIconX;
                  int textWidth = rect.width - iconWidth - rowIconX - (interfaceBundle.entries[76].width << 2);
                  int textY = (interfaceBundle.entries[70].height - GameCanvas.fontSecondary.lineHeight) / 2;
                  TextRenderer.drawTextInBox(graphics, Resources.getString(48), GameCanvas.fontSecondary, GameCanvas.instance.gameTimeMs, 20, false, true, textX, y + rowIconY + textY, textWidth, GameCanvas.fontSecondary.lineHeight);
               }

               y += itemHeight;
            }

            ++index;
         }

         // Takes off the header offset added before the rows, so the marker position below uses
         // the panel's real bottom.
         rect.y -= interfaceBundle.entries[68].width + GameCanvas.fontSecondary.lineHeight;
         boolean showUp = false;
         boolean showDown = false;
         if (scroll > 0) {
            showUp = true;
         }

         if (scroll + visibleCount < upgradeNameIds.length) {
            showDown = true;
         }

         int arrowsWidth = 0;
         if (showUp) {
            arrowsWidth += interfaceBundle.entries[53].width;
         }

         if (showDown) {
            arrowsWidth += interfaceBundle.entries[52].width;
         }

         int arrowY = rect.bottom() - interfaceBundle.entries[53].height;
         int arrowX = (240 - arrowsWidth) / 2;
         if (showUp) {
            TextRenderer.drawFrame(graphics, interfaceBundle, 53, false, arrowX, arrowY);
            arrowX += interfaceBundle.entries[53].width;
         }

         if (showDown) {
            TextRenderer.drawFrame(graphics, interfaceBundle, 52, false, arrowX, arrowY);
         }
      }

      // Confirmation screen reached from the main menu entry with id 1 when progress exists;
      // option 0 clears progress in handleKey.
      if (state == 14) {
         drawDialog(graphics);
      }

      // Pause menu, acted on by row id in handleKey.
      if (state == 4) {
         drawScrollList(graphics, drawHeaderPanel(graphics, Resources.getString(43), false, true), pauseMenuItems, pauseMenuItems.length);
      }

      // Carousel main menu: the cover image, a footer strip, a bar whose middle part takes the
      // width of the label, and the label itself.
      if (state == 0) {
         graphics.setClip(0, 0, 240, 320);
         graphics.drawImage(coverImage, 0, 0, 0);
         long elapsed = GameCanvas.instance.gameTimeMs - menuChangeTime;
         String label = Resources.getString(mainMenuItems[menuIndex]);
         // During the second half of a slide the target label is drawn, so the text swaps at 200
         // ms while the bar keeps resizing.
         if (elapsed < menuAnimDuration && elapsed > menuAnimDuration / 2L) {
            label = Resources.getString(mainMenuItems[nextMenuIndex]);
         }

         // The bar width comes from RmsStore.computeCurve, given the old width, the new width, the
         // slide length, the elapsed time and 10.
         int barWidth = RmsStore.computeCurve(menuTextWidth, nextMenuTextWidth, menuAnimDuration, elapsed, 10L);
         int footerY = 320 - titleBundle.entries[29].height;
         drawTiled(graphics, titleBundle, 29, new Rect(0, footerY, 240, titleBundle.entries[29].height));
         int barY = 320 - titleBundle.entries[1].height;
         TextRenderer.drawFrame(graphics, titleBundle, 1, false, 0, barY);
         TextRenderer.drawFrame(graphics, titleBundle, 2, false, titleBundle.entries[1].width, barY);
         TextRenderer.drawFrame(graphics, titleBundle, 8, false, 240 - titleBundle.entries[8].width, barY);
         TextRenderer.drawFrame(graphics, titleBundle, 7, false, 240 - titleBundle.entries[8].width - titleBundle.entries[7].width, barY);
         // Frame 10 is tiled between the fixed end frames 1 and 2 on the left and 7 and 8 on the
         // right.
         int left = titleBundle.entries[1].width + titleBundle.entries[2].width;
         int right = 240 - titleBundle.entries[7].width - titleBundle.entries[8].width;
         drawTiled(graphics, titleBundle, 10, new Rect(left, barY, right - left, titleBundle.entries[10].height));
         // Caps frame the fill: with barWidth 100 the fill spans x 70 to 170, frame 3 starts at
         // 170, and frame 6 is placed one frame-3 width left of 70.
         int capLeft = (240 - barWidth) / 2 - titleBundle.entries[3].width;
         int capRight = capLeft + barWidth + titleBundle.entries[3].width;
         TextRenderer.drawFrame(graphics, titleBundle, 6, false, capLeft, barY);
         TextRenderer.drawFrame(graphics, titleBundle, 3, false, capRight, barY);
         int fillX = (240 - barWidth) / 2;
         drawTiled(graphics, titleBundle, 5, new Rect(fillX, barY, barWidth, titleBundle.entries[5].height));
         int textY = barY + menuTextOffset;
         // Once the slide time is up, the target becomes current and its width is stored, so the
         // next slide starts from this label's width.
         if (elapsed < menuAnimDuration) {
            TextRenderer.drawText(graphics, (240 - GameCanvas.fontPrimary.stringWidth(label)) / 2, textY + 5, label, GameCanvas.fontPrimary);
            TextRenderer.resetClip();
         } else {
            if (nextMenuIndex != menuIndex) {
               menuIndex = nextMenuIndex;
            }

            menuTextWidth = GameCanvas.fontPrimary.stringWidth(Resources.getString(mainMenuItems[menuIndex]));
            String current = Resources.getString(mainMenuItems[menuIndex]);
            TextRenderer.drawText(graphics, (240 - menuTextWidth) / 2, textY + 5, current, GameCanvas.fontPrimary);
         }

         // The right soft key graphic is drawn over the footer.
         drawBottomIcons(graphics);
      }

   }

   /**
    * Same two-choice layout as states 10 and 15, but with both soft keys shown, two reserved lines
    * instead of four, and a gap of one line before the options.
    */
   private void drawDialog(Graphics graphics) {
      Rect rect = drawHeaderPanel(graphics, Resources.getString(24), true, true);
      String[] lines = GameCanvas.fontSecondary.wrap(Resources.getString(25), rect.width);
      int totalHeight = lines.length * GameCanvas.fontSecondary.lineHeight + 2 * GameCanvas.fontSecondary.lineHeight;
      int y = rect.y + (rect.height - totalHeight) / 2;

      for(int i = 0; i != lines.length; ++i) {
         drawCenteredText(graphics, y - GameCanvas.fontSecondary.lineHeight / 2, lines[i], GameCanvas.fontSecondary);
         y += GameCanvas.fontSecondary.lineHeight;
      }

      y += GameCanvas.fontPrimary.lineHeight;
      selection = RmsStore.clamp(selection, 0, 1);
      if (selection == 0) {
         instance.drawBanner(graphics, y, 120);
      }

      drawCenteredText(graphics, y - GameCanvas.fontSecondary.lineHeight / 2, Resources.getString(12), GameCanvas.fontSecondary);
      y += GameCanvas.fontPrimary.lineHeight;
      if (selection == 1) {
         instance.drawBanner(graphics, y, 120);
      }

      drawCenteredText(graphics, y - GameCanvas.fontSecondary.lineHeight / 2, Resources.getString(13), GameCanvas.fontSecondary);
   }

   /**
    * Draws a panel eight lines tall, centred on screen, holding label and value rows from
    * MenuScreen.instance. The values are right-aligned against the same margin the labels start
    * from.
    */
   public final void drawStats(Graphics graphics) {
      // With a 16 pixel line the panel is 128 tall and starts at y (320 - 128) / 2 = 96.
      int height = 8 * GameCanvas.fontSecondary.lineHeight;
      int y = (320 - height) / 2;
      int leftSpace = interfaceBundle.entries[59].width;
      drawFrame(graphics, height, y, 240, 0, false);
      drawCenteredText(graphics, y, Resources.getString(6), GameCanvas.fontSecondary);
      y += GameCanvas.fontSecondary.lineHeight / 2;
      y += GameCanvas.fontSecondary.lineHeight;
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(5026303);
      // Separator lines are inset by frame 59's width on each side, matching the text margin.
      graphics.fillRect(leftSpace, y, 240 - (leftSpace << 1), 1);
      y += GameCanvas.fontSecondary.lineHeight / 2;
      TextRenderer.drawText(graphics, leftSpace, y, Resources.getString(141), GameCanvas.fontSecondary);
      String score = "" + MenuScreen.instance.bestScore;
      TextRenderer.drawText(graphics, 240 - leftSpace - GameCanvas.fontSecondary.stringWidth(score), y, score, GameCanvas.fontSecondary);
      y += GameCanvas.fontSecondary.lineHeight;
      TextRenderer.drawText(graphics, leftSpace, y, Resources.getString(144), GameCanvas.fontSecondary);
      score = "" + MenuScreen.instance.livesLeft;
      TextRenderer.drawText(graphics, 240 - leftSpace - GameCanvas.fontSecondary.stringWidth(score), y, score, GameCanvas.fontSecondary);
      // The gold value is MenuScreen's total minus its spent amount.
      int gold = MenuScreen.instance.getTotal() - MenuScreen.instance.getSpent();
      y += GameCanvas.fontSecondary.lineHeight;
      TextRenderer.drawText(graphics, leftSpace, y, Resources.getString(145), GameCanvas.fontSecondary);
      score = "" + gold;
      TextRenderer.drawText(graphics, 240 - leftSpace - GameCanvas.fontSecondary.stringWidth(score), y, score, GameCanvas.fontSecondary);
      y += GameCanvas.fontSecondary.lineHeight;
      TextRenderer.drawText(graphics, leftSpace, y, Resources.getString(142), GameCanvas.fontSecondary);
      score = "" + MenuScreen.instance.kills;
      TextRenderer.drawText(graphics, 240 - leftSpace - GameCanvas.fontSecondary.stringWidth(score), y, score, GameCanvas.fontSecondary);
      y += GameCanvas.fontSecondary.lineHeight;
      y += GameCanvas.fontSecondary.lineHeight / 2;
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(5026303);
      graphics.fillRect(leftSpace, y, 240 - (leftSpace << 1), 1);
      y += GameCanvas.fontSecondary.lineHeight / 2;
      TextRenderer.drawText(graphics, leftSpace, y, Resources.getString(143), GameCanvas.fontSecondary);
      // The last row, below a second separator, shows kills plus assists.
      int scorePts = MenuScreen.instance.kills + MenuScreen.instance.assists;
      score = "" + scorePts;
      TextRenderer.drawText(graphics, 240 - leftSpace - GameCanvas.fontSecondary.stringWidth(score), y, score, GameCanvas.fontSecondary);
   }

   /**
    * Centres str across the 240 pixel screen; y is passed through unchanged, so callers place the
    * line themselves.
    */
   public static void drawCenteredText(Graphics graphics, int y, String str, BitmapFont font) {
      TextRenderer.drawText(graphics, (240 - font.stringWidth(str)) / 2, y, str, font);
   }

   /**
    * Switches screens and prepares the new one, in an order that matters. previousState is saved
    * first, the menu tables are rebuilt for state 0, and leaving the upgrade screen saves
    * MenuScreen. Then the list position is reset, restored or kept depending on the state, and a
    * few states preset their data.
    */
   public final void setState(int newState) {
      previousState = state;
      state = newState;
      if (state == 0) {
         pauseMenuItems = new int[]{3, 71, 7, 22};
         if (MenuScreen.reachedStage == 0) {
            mainMenuItems = new int[]{1, 44, 72, 5, 8, 7, 9};
         } else {
            mainMenuItems = new int[]{3, 1, 44, 72, 5, 8, 7, 9};
         }
      }

      // Any change of state made while on the upgrade screen saves MenuScreen, including the move
      // to its description page.
      if (previousState == 6) {
         MenuScreen.instance.save();
      }

      // Screens in this list always open at row 0 with no scroll, so coming back from a text page
      // to the pause menu, for example, starts on its first row again.
      if (newState == 1 || newState == 2 || newState == 3 || newState == 4 || state == 5 || state == 6 || state == 7 || state == 10 || state == 14 || state == 11) {
         scroll = 0;
         selection = 0;
      }

      // An entry from the main menu resets the entry list. Coming back from 9 restores the
      // selection and scroll the list had when the entry was opened.
      if (state == 8) {
         if (previousState == 0) {
            scroll = 0;
            selection = 0;
         } else {
            scroll = savedScroll;
            selection = savedSelection;
         }
      }

      // Stores the list position before the detail page uses scroll for its own text.
      if (state == 9) {
         savedSelection = selection;
         savedScroll = scroll;
      }

      if (newState == 3) {
         GameCanvas.instance.midlet.getAppProperty("MIDlet-Version");
      }

      // Pending points are cleared on every entry to the shop; the confirm and back keys write
      // them to MenuScreen before the shop is left that way.
      if (newState == 6) {
         for(int i = 0; i != pendingUpgrades.length; ++i) {
            pendingUpgrades[i] = 0;
         }
      }

      // Preselects the row of the stored difficulty; other difficulty values leave selection as it
      // was.
      if (newState == 12) {
         if (MenuScreen.instance.difficulty == 0) {
            selection = 0;
         }

         if (MenuScreen.instance.difficulty == 1) {
            selection = 1;
         }

         if (MenuScreen.instance.difficulty == 2) {
            selection = 2;
         }
      }

   }

   /**
    * Applies one key press to the current state. The carousel is handled first; states 2, 3, 9 and
    * 16 return to previousState on back keys; other states act on their confirm and back keys in a
    * chain. The later blocks then run for whatever state is current and move scroll or selection
    * with KEY_NUM2 and KEY_NUM8, so a state set earlier in the same call can also receive the key.
    */
   public final void handleKey(int keyCode) {
      if (state == 0) {
         long elapsed = GameCanvas.instance.gameTimeMs - menuChangeTime;
         // Keys are ignored until the previous slide has run for longer than menuAnimDuration.
         if (elapsed > menuAnimDuration) {
            // KEY_NUM4 and KEY_NUM6 only pick the target entry; paint moves menuIndex onto it once
            // the slide ends.
            if (keyCode == Canvas.KEY_NUM4) {
               nextMenuIndex = menuIndex - 1;
               menuChangeTime = GameCanvas.instance.gameTimeMs;
            }

            if (keyCode == Canvas.KEY_NUM6) {
               nextMenuIndex = menuIndex + 1;
               menuChangeTime = GameCanvas.instance.gameTimeMs;
            }

            // Moving left from entry 0 wraps to the last entry, and moving right from the last
            // entry wraps to 0.
            if (nextMenuIndex < 0) {
               nextMenuIndex = mainMenuItems.length - 1;
            }

            if (nextMenuIndex >= mainMenuItems.length) {
               nextMenuIndex = 0;
            }

            // Recomputed on every accepted key, even one that starts no slide, so the target width
            // always matches nextMenuIndex.
            nextMenuTextWidth = GameCanvas.fontPrimary.stringWidth(Resources.getString(mainMenuItems[nextMenuIndex]));
            if (keyCode == -7 || keyCode == Canvas.KEY_NUM5) {
               if (mainMenuItems[menuIndex] == 1) {
                  // Entry 1 asks for confirmation in state 14 when any stage has been reached;
                  // otherwise it calls GameCanvas.returnToMenu directly.
                  if (MenuScreen.reachedStage != 0) {
                     setState(14);
                  } else {
                     GameCanvas.instance.returnToMenu();
                  }
               }

               if (mainMenuItems[menuIndex] == 3) {
                  // Entry 3 sets the selected stage to the furthest stage reached before calling
                  // returnToMenu.
                  MenuScreen.selectedStage = MenuScreen.reachedStage;
                  GameCanvas.instance.returnToMenu();
               }

               if (mainMenuItems[menuIndex] == 9) {
                  setState(15);
               }

               if (mainMenuItems[menuIndex] == 7) {
                  setState(2);
               }

               if (mainMenuItems[menuIndex] == 5) {
                  setState(11);
               }

               if (mainMenuItems[menuIndex] == 8) {
                  setState(3);
               }

               if (mainMenuItems[menuIndex] == 44) {
                  setState(7);
               }

               // The return after opening the entry list keeps the later state 8 block from also
               // taking KEY_NUM5, which would open an entry at once.
               if (mainMenuItems[menuIndex] == 72) {
                  setState(8);
                  return;
               }
            }
         }
      } else if (state != 2 && state != 3 && state != 9 && state != 16) {
         if (state == 10) {
            // Leaving this screen always goes to the main menu; only option 0 also enables sound
            // and calls SoundPlayer.play(0).
            if (keyCode == -7 || keyCode == Canvas.KEY_NUM5) {
               setState(0);
               if (selection == 0) {
                  SoundPlayer.setEnabled(true);
                  SoundPlayer.play(0);
               }

               return;
            }
         } else if (state == 11) {
            if (keyCode == -6) {
               setState(0);
               return;
            }

            // Option rows 0, 1 and 2 open the difficulty list, the sound screen and the main menu.
            if (keyCode == -7 || keyCode == Canvas.KEY_NUM5) {
               if (selection == 0) {
                  setState(12);
               } else if (selection == 1) {
                  setState(13);
               } else if (selection == 2) {
                  setState(0);
               }
            }
         } else if (state == 12) {
            // The difficulty list commits only on -6, storing the highlighted row and saving
            // before going back to the options list; confirm keys do nothing here.
            if (keyCode == -6) {
               if (selection == 0) {
                  MenuScreen.instance.difficulty = 0;
               }

               if (selection == 1) {
                  MenuScreen.instance.difficulty = 1;
               }

               if (selection == 2) {
                  MenuScreen.instance.difficulty = 2;
               }

               MenuScreen.instance.save();
               setState(11);
            }
         } else if (state == 13) {
            // Option 0 enables sound and plays, option 1 disables it and stops playback; either
            // one returns to the options list.
            if (keyCode == -7 || keyCode == Canvas.KEY_NUM5) {
               if (selection == 0) {
                  SoundPlayer.setEnabled(true);
                  SoundPlayer.play(0);
               }

               if (selection == 1) {
                  SoundPlayer.setEnabled(false);
                  SoundPlayer.stop();
               }

               setState(11);
            }
         } else if (state == 15) {
            if (keyCode == -7 || keyCode == Canvas.KEY_NUM5) {
               if (selection == 0) {
                  GameCanvas.instance.startGame();
               }

               if (selection == 1) {
                  setState(0);
               }
            }
         } else if (state == 14) {
            // Option 0 clears progress: both stage fields go to 0, and MenuScreen is reset and
            // saved before returnToMenu is called.
            if (keyCode == -7 || keyCode == Canvas.KEY_NUM5) {
               if (selection == 0) {
                  MenuScreen.selectedStage = 0;
                  MenuScreen.reachedStage = 0;
                  MenuScreen.instance.reset();
                  MenuScreen.instance.save();
                  GameCanvas.instance.returnToMenu();
               }

               if (selection == 1) {
                  setState(0);
               }
            }

            if (keyCode == -6) {
               setState(0);
            }
         } else if (state == 7) {
            // The switch maps the chosen level name to its first stage, repeating the values in
            // levelStarts, so the two must change together.
            if (keyCode == Canvas.KEY_STAR || keyCode == -7 || keyCode == Canvas.KEY_NUM5) {
               int levelName = levelNameIds[selection];
               int stage = 0;
               switch (levelName) {
                  case 127:
                     stage = 0;
                     break;
                  case 128:
                     stage = 3;
                     break;
                  case 129:
                     stage = 5;
                     break;
                  case 130:
                     stage = 7;
                     break;
                  case 131:
                     stage = 9;
                     break;
                  case 132:
                     stage = 10;
                     break;
                  case 133:
                     stage = 13;
                     break;
                  case 134:
                     stage = 15;
                     break;
                  case 135:
                     stage = 17;
                     break;
                  case 136:
                     stage = 21;
                     break;
                  case 137:
                     stage = 22;
                     break;
                  case 138:
                     stage = 24;
                     break;
                  case 139:
                     stage = 26;
                     break;
                  case 140:
                     stage = 28;
                     break;
                  default:
                     break;
               }

               // The stage picked by the switch becomes selectedStage before returnToMenu is
               // called.
               MenuScreen.selectedStage = stage;
               GameCanvas.instance.returnToMenu();
            }

            if (keyCode == -6) {
               setState(0);
            }
         }
      } else if (keyCode == Canvas.KEY_STAR || keyCode == -6 || keyCode == Canvas.KEY_NUM5) {
         setState(previousState);
         return;
      }

      if (state == 4) {
         // In the pause menu KEY_NUM2 and KEY_NUM8 also move scroll, but drawScrollList pulls
         // scroll back so the selection stays visible.
         if (keyCode == Canvas.KEY_NUM2) {
            --scroll;
         }

         if (keyCode == Canvas.KEY_NUM8) {
            ++scroll;
         }

         if (keyCode == -7 || keyCode == Canvas.KEY_NUM5) {
            if (pauseMenuItems[selection] == 3) {
               GameCanvas.instance.returnToMenu();
               return;
            }

            if (pauseMenuItems[selection] == 71) {
               setState(6);
               return;
            }

            if (pauseMenuItems[selection] == 7) {
               setState(2);
               return;
            }

            // Row 22 goes back to the main menu and calls SoundPlayer.play(0).
            if (pauseMenuItems[selection] == 22) {
               setState(0);
               SoundPlayer.play(0);
               return;
            }
         }
      }

      if (state == 6) {
         // Back keeps the points bought: the pending values are added to the saved levels before
         // returning to the pause menu, and that setState call saves them because the previous
         // state is 6.
         if (keyCode == -6) {
            for(int i = 0; i != pendingUpgrades.length; ++i) {
               MenuScreen.setLevelValue(upgradeKeys[i], MenuScreen.getLevelValue(upgradeKeys[i]) + pendingUpgrades[i]);
            }

            setState(4);
            return;
         }

         // The same lock limit as in paint, recomputed here so that locked rows cannot be changed.
         int levelIndex = instance.levelIndexOf(MenuScreen.selectedStage);
         int maxUpgrades = 1;
         if (levelIndex >= 0 && levelIndex < MenuScreen.upgradeLimits.length) {
            maxUpgrades = MenuScreen.upgradeLimits[levelIndex];
         }

         if (selection < maxUpgrades) {
            // KEY_NUM4 refunds one pending point and its coin; points already saved cannot be sold
            // back.
            if (keyCode == Canvas.KEY_NUM4 && pendingUpgrades[selection] > 0) {
               --pendingUpgrades[selection];
               MenuScreen.setCoins(MenuScreen.getCoins() + 1);
            }

            // KEY_NUM6 buys a point only with a coin in hand and while saved plus pending stays
            // below 4. With saved 3, pending 0 and 2 coins, one press gives level 4 and 1 coin,
            // and a second press is refused.
            if (keyCode == Canvas.KEY_NUM6 && MenuScreen.getCoins() > 0 && MenuScreen.getLevelValue(upgradeKeys[selection]) + pendingUpgrades[selection] < 4) {
               ++pendingUpgrades[selection];
               MenuScreen.setCoins(MenuScreen.getCoins() - 1);
            }

            // Confirm commits all pending points, then opens the description of the selected
            // upgrade. Coming back calls setState(6), which zeroes pendingUpgrades, so the
            // committed points are not added a second time.
            if (keyCode == -7 || keyCode == Canvas.KEY_NUM5) {
               for(int i = 0; i != pendingUpgrades.length; ++i) {
                  MenuScreen.setLevelValue(upgradeKeys[i], MenuScreen.getLevelValue(upgradeKeys[i]) + pendingUpgrades[i]);
               }

               shownUpgrade = upgradeKeys[selection];
               setState(16);
               return;
            }
         }
      }

      if (state == 16 && (keyCode == -6 || keyCode == Canvas.KEY_NUM5)) {
         setState(6);
         return;
      }

      // Entry list: -6 returns to the main menu and confirm opens the detail page for the
      // highlighted entry.
      if (state == 8) {
         if (keyCode == -6) {
            setState(0);
            return;
         }

         if (keyCode == -7 || keyCode == Canvas.KEY_NUM5) {
            setState(9);
            return;
         }
      }

      // Text pages scroll by one line per key press; drawTextList clamps scroll on each frame.
      if (state == 1 || state == 2 || state == 3 || state == 9 || state == 16) {
         if (keyCode == Canvas.KEY_NUM2) {
            --scroll;
         }

         if (keyCode == Canvas.KEY_NUM8) {
            ++scroll;
         }
      }

      // List screens move the highlight by one row; the painters clamp it, so pressing up on row 0
      // leaves -1 only until the next paint.
      if (state == 4 || state == 5 || state == 6 || state == 7 || state == 8 || state == 10 || state == 11 || state == 12 || state == 13 || state == 14 || state == 15) {
         if (keyCode == Canvas.KEY_NUM2) {
            --selection;
         }

         if (keyCode == Canvas.KEY_NUM8) {
            ++selection;
         }
      }

   }

   /**
    * Fills rect with copies of one frame from its top-left corner, under a clip set to rect and
    * restored afterwards. The loops run while x and y are at most the far edge, so the last column
    * and row are cut by the clip: with width 50 and tile width 16, tiles go at 0, 16, 32 and 48,
    * and the last one shows 2 pixels. The frame needs a positive width and height, or the loops
    * never end.
    */
   private static void drawTiled(Graphics graphics, ItemBundle bundle, int frame, Rect rect) {
      Rect previousClip = TextRenderer.getClip();
      TextRenderer.setClip(rect.x, rect.y, rect.width, rect.height);
      int startX = rect.x;
      int startY = rect.y;
      int endX = startX + rect.width;
      int endY = startY + rect.height;
      int tileHeight = bundle.entries[frame].height;
      int tileWidth = bundle.entries[frame].width;

      for(int y = startY; y <= endY; y += tileHeight) {
         for(int x = startX; x <= endX; x += tileWidth) {
            TextRenderer.drawFrame(graphics, bundle, frame, false, x, y);
         }
      }

      TextRenderer.restoreClip(previousClip);
   }

   /**
    * Draws a highlight bar of the given width, centred across the screen with its vertical middle
    * at y. Caps 29 and 33 sit just outside the span and frame 32 is tiled across it; with width
    * 120 the span runs from x 60 to 180.
    */
   public final void drawBanner(Graphics graphics, int y, int width) {
      int x = (240 - width) / 2;
      int top = y - interfaceBundle.entries[29].height / 2;
      TextRenderer.drawFrame(graphics, interfaceBundle, 29, false, x - interfaceBundle.entries[29].width, top);
      TextRenderer.drawFrame(graphics, interfaceBundle, 33, false, x + width, top);
      drawTiled(graphics, interfaceBundle, 32, new Rect(x, top, width, interfaceBundle.entries[32].height));
   }

   /**
    * Transition screen driven by progress: a full-screen colour fill below 50, then between 50 and
    * 200 a band whose edge and red level come from RmsStore.stepTowards. From 150 on it adds a
    * panel with the title centred in it.
    */
   public final void drawTitleScreen(Graphics graphics, int progress, String title) {
      BitmapFont font = GameCanvas.fontSecondary;
      if (progress < 50) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(16646143);
         graphics.fillRect(0, 0, 240, 320);
      }

      if (progress > 50 && progress < 200) {
         int top = RmsStore.stepTowards(progress - 50, 0L, 0, 160, 150);
         int red = RmsStore.stepTowards(progress - 50, 0L, 253, 130, 150);
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(red, 255, 255);
         // The band spans from top to 320 - top, so it is symmetric about y 160 and vanishes when
         // top reaches 160.
         graphics.fillRect(0, top, 240, 320 - (top << 1));
      }

      if (progress < 150) {
         return;
      }

      // border is the difference between the corner and edge frame heights. The panel content is
      // frame 4's height less two borders, centred vertically, and top marks its upper border.
      int border = interfaceBundle.entries[56].height - interfaceBundle.entries[57].height;
      int height = interfaceBundle.entries[4].height - (border << 1);
      int top = (320 - height) / 2 - border;
      drawBackdropRows(graphics, height);
      int frameHeight = interfaceBundle.entries[4].height;
      int textY = (frameHeight - font.lineHeight) / 2;
      // The title is centred in the screen width less frame 59's width.
      TextRenderer.drawText(graphics, (240 - interfaceBundle.entries[59].width - font.stringWidth(title)) / 2, top + textY, title, font);
   }

   /**
    * Uses the same progress stages as drawTitleScreen, then draws an entry card with caption 73,
    * the entry's title and its icon. Icon frame 24 stands in for entries that are not unlocked.
    */
   public final void drawLevelEntry(Graphics graphics, int progress, int entry) {
      if (progress < 50) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(16646143);
         graphics.fillRect(0, 0, 240, 320);
      }

      if (progress > 50 && progress < 200) {
         int top = RmsStore.stepTowards(progress - 50, 0L, 0, 160, 150);
         int red = RmsStore.stepTowards(progress - 50, 0L, 253, 130, 150);
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(red, 255, 255);
         graphics.fillRect(0, top, 240, 320 - (top << 1));
      }

      if (progress < 150) {
         return;
      }

      int border = interfaceBundle.entries[56].height - interfaceBundle.entries[57].height;
      // The card height counts one extra line for the caption, so top sits half a line higher than
      // the title screen panel.
      int top = (320 - (interfaceBundle.entries[4].height - (border << 1) + GameCanvas.fontSecondary.lineHeight)) / 2 - border;
      String entryName = Resources.getString(MenuScreen.entryTitles[entry]);
      // The frame holds two primary lines plus the icon height less twice the padding; the icon
      // overhangs the frame by the padding.
      int frameHeight = iconBundle.entries[1].height - (entryIconPadding << 1) + (GameCanvas.fontPrimary.lineHeight << 1);
      int frameY = top + interfaceBundle.entries[56].height;
      drawFrame(graphics, frameHeight, frameY, 240, 0, false);
      int icon = MenuScreen.entryIcons[entry];
      if (!MenuScreen.entryUnlocked[entry]) {
         icon = 24;
      }

      int captionY = frameY + GameCanvas.fontPrimary.lineHeight / 3;
      TextRenderer.drawTextInBox(graphics, Resources.getString(73), GameCanvas.fontPrimary, GameCanvas.instance.gameTimeMs, 20, false, true, GameCanvas.fontPrimary.lineHeight, captionY, 240 - GameCanvas.fontPrimary.lineHeight, GameCanvas.fontPrimary.lineHeight);
      int nameY = captionY + GameCanvas.fontPrimary.lineHeight * 3 / 2;
      int textY = (interfaceBundle.entries[4].height - GameCanvas.fontSecondary.lineHeight) / 2;
      int nameX = iconBundle.entries[1].width + GameCanvas.fontSecondary.lineHeight / 2;
      int nameWidth = 240 - iconBundle.entries[1].width - GameCanvas.fontSecondary.lineHeight;
      TextRenderer.drawTextInBox(graphics, entryName, GameCanvas.fontSecondary, GameCanvas.instance.gameTimeMs, 20, false, true, nameX, nameY + textY, nameWidth, GameCanvas.fontSecondary.lineHeight);
      TextRenderer.drawFrame(graphics, iconBundle, icon, false, entryIconX, nameY - entryIconPadding);
   }

   /**
    * Draws one entry list row centred across width, with the highlighted frame when selected: the
    * frame, the icon at entryIconX from the row's left edge, and the label in the space after the
    * icon.
    */
   private void drawMenuItem(Graphics graphics, String label, int index, int y, boolean selected, int width) {
      // The frame is shorter than the icon by twice the padding, and the icon is drawn the padding
      // above the frame, so it reaches past both edges.
      int frameHeight = iconBundle.entries[1].height - (entryIconPadding << 1);
      int frameY = y + interfaceBundle.entries[56].height;
      drawFrame(graphics, frameHeight, frameY, width, (240 - width) / 2, selected);
      int icon = MenuScreen.entryIcons[index];
      if (!MenuScreen.entryUnlocked[index]) {
         icon = 24;
      }

      int textY = (interfaceBundle.entries[4].height - GameCanvas.fontSecondary.lineHeight) / 2;
      int textX = (240 - width) / 2 + iconBundle.entries[1].width + GameCanvas.fontSecondary.lineHeight / 2;
      int textWidth = width - iconBundle.entries[1].width - GameCanvas.fontSecondary.lineHeight;
      TextRenderer.drawTextInBox(graphics, label, GameCanvas.fontSecondary, GameCanvas.instance.gameTimeMs, 20, false, true, textX, frameY + textY, textWidth, GameCanvas.fontSecondary.lineHeight);
      TextRenderer.drawFrame(graphics, iconBundle, icon, false, (240 - width) / 2 + entryIconX, frameY - entryIconPadding);
   }

   /**
    * Message strip at the top of the screen: wrapped text on a filled bar, with frame 12 tiled
    * along its lower edge. progress sets the strip's vertical position.
    */
   public final void drawMessageBar(Graphics graphics, int progress, int extra, String message) {
      BitmapFont font = GameCanvas.fontSecondary;
      int top = 0;
      // Lines wrap to the screen less two line heights, and the bar is one line taller than the
      // text; three lines of 16 give a bar 64 tall.
      String[] lines = font.wrap(message, 240 - (font.lineHeight << 1));
      int height = lines.length * font.lineHeight + font.lineHeight;
      // slides in during the first 175 ticks and out again after 2325
      if (progress < 175) {
         // Outside the slides top is 0, so between 175 and 2325 the bar rests fully on screen. The
         // far end of each slide is minus the bar height plus the edge frame, which puts
         // everything above the screen.
         top = RmsStore.computeCurve(-height - interfaceBundle.entries[12].height, 0L, 175, progress, 10L);
      }

      if (progress > 2325) {
         top = RmsStore.computeCurve(0L, -height - interfaceBundle.entries[12].height, 175, progress - 2325, 10L);
      }

      drawTiled(graphics, interfaceBundle, 12, new Rect(0, top + height, 240, interfaceBundle.entries[12].height));
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(929355);
      graphics.fillRect(0, top, 240, height);
      int y = top + font.lineHeight / 2;

      for(int i = 0; i != lines.length; ++i) {
         drawCenteredText(graphics, y, lines[i], font);
         y += font.lineHeight;
      }

   }

   /**
    * Paints a full-screen page background: a solid fill, a tiled footer, optional soft key frames,
    * the header strip with the title, and a bordered panel between header and footer. Returns a
    * new Rect for the panel's inner area, which callers may shrink or move freely.
    */
   private Rect drawHeaderPanel(Graphics graphics, String title, boolean leftSoftKey, boolean rightSoftKey) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(929355);
      graphics.fillRect(0, 0, 240, 320);
      int footerY = 320 - titleBundle.entries[25].height;
      drawTiled(graphics, titleBundle, 25, new Rect(0, footerY, 240, titleBundle.entries[25].height));
      if (leftSoftKey) {
         // The left soft key uses the same frame 28 as drawBottomIcons on the right, drawn with
         // the flag set, with symbol 27 offset inside it.
         TextRenderer.drawFrame(graphics, titleBundle, 28, true, 0, 320 - titleBundle.entries[28].height);
         TextRenderer.drawFrame(graphics, titleBundle, 27, false, softKeyLeftX, 320 - titleBundle.entries[28].height + softKeyLeftY);
      }

      if (rightSoftKey) {
         drawBottomIcons(graphics);
      }

      // The header background is tiled first, then end frames 2 on both sides, caps 6 and 3, and
      // fill 5 between the caps; the title is drawn over them.
      drawTiled(graphics, titleBundle, 29, new Rect(0, headerOffset, 240, titleBundle.entries[29].height));
      TextRenderer.drawFrame(graphics, titleBundle, 2, false, 0, 0);
      TextRenderer.drawFrame(graphics, titleBundle, 2, true, 240 - titleBundle.entries[2].width, 0);
      int left = titleBundle.entries[2].width;
      int right = 240 - titleBundle.entries[2].width - titleBundle.entries[3].width;
      TextRenderer.drawFrame(graphics, titleBundle, 6, false, left, 0);
      TextRenderer.drawFrame(graphics, titleBundle, 3, false, right, 0);
      int fillX = left + titleBundle.entries[6].width;
      drawTiled(graphics, titleBundle, 5, new Rect(fillX, 0, right - fillX, titleBundle.entries[5].height));
      TextRenderer.drawTextInBox(graphics, title, GameCanvas.fontPrimary, GameCanvas.instance.gameTimeMs, 20, false, true, titleMargin, titleY, 240 - (titleMargin << 1), GameCanvas.fontPrimary.lineHeight);
      // The panel content height is the screen less the footer, the header, headerOffset and two
      // corner heights, and its top sits one corner height below the header.
      drawScrollPanel(graphics, 320 - titleBundle.entries[25].height - titleBundle.entries[29].height - headerOffset - (interfaceBundle.entries[36].height << 1), titleBundle.entries[29].height + headerOffset + interfaceBundle.entries[36].height);
      // The inner Rect starts one side-frame width in from each side and one edge height below the
      // header.
      return new Rect(interfaceBundle.entries[59].width, titleBundle.entries[29].height + headerOffset + interfaceBundle.entries[57].height, 240 - (interfaceBundle.entries[59].width << 1), 320 - titleBundle.entries[25].height - titleBundle.entries[29].height + headerOffset - (interfaceBundle.entries[57].height << 1));
   }

   /**
    * Draws a bordered panel across the full screen width around a content area of the given height
    * starting at y. Corners 36, 56, 54 and 55 sit outside the content, edges 57 and 58 are tiled
    * between them, and sides 59 and 60 run along the content height, all over a fill colour.
    */
   public final void drawScrollPanel(Graphics graphics, int height, int y) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(929355);
      // inset is how far the fill reaches past the content into the top and bottom borders, so no
      // gap shows behind them.
      int inset = interfaceBundle.entries[36].height - interfaceBundle.entries[26].height;
      graphics.fillRect(interfaceBundle.entries[26].height, y - inset, 240 - (interfaceBundle.entries[26].height << 1), height + (inset << 1));
      TextRenderer.drawFrame(graphics, interfaceBundle, 36, false, 0, y - interfaceBundle.entries[36].height);
      TextRenderer.drawFrame(graphics, interfaceBundle, 56, false, 240 - interfaceBundle.entries[56].width, y - interfaceBundle.entries[56].height);
      TextRenderer.drawFrame(graphics, interfaceBundle, 54, false, 0, y + height);
      TextRenderer.drawFrame(graphics, interfaceBundle, 55, false, 240 - interfaceBundle.entries[55].width, y + height);
      drawTiled(graphics, interfaceBundle, 57, new Rect(interfaceBundle.entries[36].width, y - interfaceBundle.entries[36].height, 240 - (interfaceBundle.entries[36].width << 1), interfaceBundle.entries[57].height));
      drawTiled(graphics, interfaceBundle, 58, new Rect(interfaceBundle.entries[36].width, y + height + interfaceBundle.entries[54].height - interfaceBundle.entries[58].height, 240 - (interfaceBundle.entries[36].width << 1), interfaceBundle.entries[58].height));
      drawTiled(graphics, interfaceBundle, 59, new Rect(0, y, interfaceBundle.entries[59].width, height));
      drawTiled(graphics, interfaceBundle, 60, new Rect(240 - interfaceBundle.entries[60].width, y, interfaceBundle.entries[60].width, height));
   }

   /**
    * Draws a bordered box of the given width at xOff, with content height tall from y. The plain
    * style uses frames 11, 45, 13, 14, 26, 12, 37 and 43. The highlighted style uses the panel
    * frames of drawScrollPanel and is widened so that it surrounds the plain box when drawn at the
    * same place.
    */
   public final void drawFrame(Graphics graphics, int height, int y, int width, int xOff, boolean highlighted) {
      if (!highlighted) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(929355);
         int inset = interfaceBundle.entries[36].height - interfaceBundle.entries[26].height;
         graphics.fillRect(interfaceBundle.entries[26].height + xOff, y - inset, width - (interfaceBundle.entries[26].height << 1), height + (inset << 1));
         TextRenderer.drawFrame(graphics, interfaceBundle, 11, false, xOff, y - interfaceBundle.entries[11].height);
         TextRenderer.drawFrame(graphics, interfaceBundle, 45, false, width - interfaceBundle.entries[45].width + xOff, y - interfaceBundle.entries[45].height);
         TextRenderer.drawFrame(graphics, interfaceBundle, 13, false, xOff, y + height); // bottom left corner
         TextRenderer.drawFrame(graphics, interfaceBundle, 14, false, width - interfaceBundle.entries[14].width + xOff, y + height);
         drawTiled(graphics, interfaceBundle, 26, new Rect(interfaceBundle.entries[11].width + xOff, y - interfaceBundle.entries[11].height, width - (interfaceBundle.entries[11].width << 1), interfaceBundle.entries[26].height));
         drawTiled(graphics, interfaceBundle, 12, new Rect(interfaceBundle.entries[11].width + xOff, y + height + interfaceBundle.entries[13].height - interfaceBundle.entries[12].height, width - (interfaceBundle.entries[11].width << 1), interfaceBundle.entries[12].height));
         drawTiled(graphics, interfaceBundle, 37, new Rect(xOff, y, interfaceBundle.entries[37].width, height)); // left border
         drawTiled(graphics, interfaceBundle, 43, new Rect(width - interfaceBundle.entries[43].width + xOff, y, interfaceBundle.entries[43].width, height)); // right border
         return;
      }

      // The highlighted box is wider by w36 - w11 on each side; the shift applies to that
      // difference because << binds weaker than -. With w36 10 and w11 6, x moves 4 left and the
      // width grows by 8.
      int x = xOff - (interfaceBundle.entries[36].width - interfaceBundle.entries[11].width);
      int outerWidth = width + (interfaceBundle.entries[36].width - interfaceBundle.entries[11].width << 1);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(929355);
      graphics.fillRect(interfaceBundle.entries[57].height + x, y - interfaceBundle.entries[57].height, outerWidth - (interfaceBundle.entries[57].height << 1), height + (interfaceBundle.entries[57].height << 1));
      TextRenderer.drawFrame(graphics, interfaceBundle, 36, false, x, y - interfaceBundle.entries[36].height);
      TextRenderer.drawFrame(graphics, interfaceBundle, 56, false, outerWidth - interfaceBundle.entries[56].width + x, y - interfaceBundle.entries[56].height);
      TextRenderer.drawFrame(graphics, interfaceBundle, 54, false, x, y + height);
      TextRenderer.drawFrame(graphics, interfaceBundle, 55, false, outerWidth - interfaceBundle.entries[55].width + x, y + height);
      drawTiled(graphics, interfaceBundle, 57, new Rect(interfaceBundle.entries[36].width + x, y - interfaceBundle.entries[36].height, outerWidth - (interfaceBundle.entries[36].width << 1), interfaceBundle.entries[57].height));
      drawTiled(graphics, interfaceBundle, 58, new Rect(interfaceBundle.entries[36].width + x, y + height + interfaceBundle.entries[54].height - interfaceBundle.entries[58].height, outerWidth - (interfaceBundle.entries[36].width << 1), interfaceBundle.entries[58].height));
      drawTiled(graphics, interfaceBundle, 59, new Rect(x, y, interfaceBundle.entries[59].width, height));
      drawTiled(graphics, interfaceBundle, 60, new Rect(outerWidth - interfaceBundle.entries[60].width + x, y, interfaceBundle.entries[60].width, height));
   }

   /**
    * Draws count entries of items as centred text rows two lines apart, with the banner under the
    * selected one and markers when not all rows fit. It pulls scroll and selection into valid
    * ranges as it goes, so handleKey can move them freely.
    */
   public final void drawScrollList(Graphics graphics, Rect rect, int[] items, int count) {
      rect.x += GameCanvas.fontSecondary.lineHeight / 2;
      rect.width -= GameCanvas.fontSecondary.lineHeight;
      rect.y += GameCanvas.fontSecondary.lineHeight / 2;
      rect.height -= GameCanvas.fontSecondary.lineHeight;
      int itemHeight = GameCanvas.fontSecondary.lineHeight << 1;
      int visibleCount = (rect.height - interfaceBundle.entries[53].height) / itemHeight;
      // With count 6, 4 rows visible, scroll 5 and selection 5: the first step drops scroll to 2,
      // offset is then 3 so it stays, and rows 2 to 5 show.
      if (scroll + visibleCount > count) {
         scroll = count - visibleCount;
      }

      // With count 0 both clamps are skipped.
      if (count > 0) {
         scroll = RmsStore.clamp(scroll, 0, count - 1);
         selection = RmsStore.clamp(selection, 0, count - 1);
      }

      int offset = selection - scroll;
      if (offset < 0) {
         scroll = selection;
      }

      if (offset >= visibleCount) {
         scroll = selection - visibleCount + 1;
      }

      int index = scroll;
      int y = rect.y;
      // Rows are centred vertically when all of items fits in the window.
      if (items.length <= visibleCount) {
         y = rect.y + (rect.height - items.length * itemHeight) / 2 + GameCanvas.fontSecondary.lineHeight / 2;
      }

      // margin is four lines wide; each text box starts at half of it and spans the screen less
      // the full margin.
      int margin = GameCanvas.fontSecondary.lineHeight << 2;

      for(int i = 0; i != visibleCount; ++i) {
         if (index >= 0 && index < count) {
            int textWidth = GameCanvas.fontSecondary.stringWidth(Resources.getString(items[index]));
            // The banner width follows the text, cut down for text too wide for the screen less
            // the margin.
            if (textWidth > 240 - (GameCanvas.fontSecondary.lineHeight << 2)) {
               textWidth = 240 - margin - GameCanvas.fontSecondary.lineHeight;
            }

            TextRenderer.drawTextInBox(graphics, Resources.getString(items[index]), GameCanvas.fontSecondary, GameCanvas.instance.gameTimeMs, 20, false, true, margin / 2, y, 240 - margin, GameCanvas.fontSecondary.lineHeight);
            if (selection == index) {
               // The banner is centred half a line below the row's y, a quarter of the margin
               // wider than the text.
               instance.drawBanner(graphics, y + GameCanvas.fontSecondary.lineHeight / 2, textWidth + margin / 4);
            }

            y += itemHeight;
         }

         ++index;
      }

      boolean showUp = false;
      boolean showDown = false;
      // Unlike the other lists, these markers follow selection: up when it is not on the first
      // row, down when it is not on the last, and none when every row fits.
      if (selection > 0) {
         showUp = true;
      }

      if (selection < count - 1) {
         showDown = true;
      }

      if (visibleCount >= count) {
         showDown = false;
         showUp = false;
      }

      int arrowsWidth = 0;
      if (showUp) {
         arrowsWidth += interfaceBundle.entries[53].width;
      }

      if (showDown) {
         arrowsWidth += interfaceBundle.entries[52].width;
      }

      int arrowY = rect.bottom() - interfaceBundle.entries[53].height;
      int arrowX = (240 - arrowsWidth) / 2;
      if (showUp) {
         TextRenderer.drawFrame(graphics, interfaceBundle, 53, false, arrowX, arrowY);
         arrowX += interfaceBundle.entries[53].width;
      }

      if (showDown) {
         TextRenderer.drawFrame(graphics, interfaceBundle, 52, false, arrowX, arrowY);
      }

   }

   /**
    * Wraps text to the inset width and shows the lines from scroll on, one per line height, with
    * markers when lines lie above or below the window.
    */
   private void drawTextList(Graphics graphics, Rect rect, String text, boolean unusedFlag) {
      rect.x += GameCanvas.fontSecondary.lineHeight / 2;
      rect.width -= GameCanvas.fontSecondary.lineHeight;
      rect.y += GameCanvas.fontSecondary.lineHeight / 2;
      rect.height -= GameCanvas.fontSecondary.lineHeight;
      String[] lines = GameCanvas.fontSecondary.wrap(text, rect.width);
      int visibleCount = (rect.height - interfaceBundle.entries[53].height) / GameCanvas.fontSecondary.lineHeight;
      // With 20 lines and room for 8, scroll is capped at 12; with fewer lines than fit it goes
      // negative and the clamp makes it 0.
      if (scroll + visibleCount > lines.length) {
         scroll = lines.length - visibleCount;
      }

      scroll = RmsStore.clamp(scroll, 0, lines.length - 1);
      int index = scroll;
      int y = rect.y;

      for(int i = 0; i != visibleCount; ++i) {
         if (index >= 0 && index < lines.length) {
            TextRenderer.drawText(graphics, rect.x, y, lines[index], GameCanvas.fontSecondary);
            y += GameCanvas.fontSecondary.lineHeight;
         }

         ++index;
      }

      boolean showUp = false;
      boolean showDown = false;
      if (scroll > 0) {
         showUp = true;
      }

      if (scroll + visibleCount < lines.length) {
         showDown = true;
      }

      int arrowsWidth = 0;
      if (showUp) {
         arrowsWidth += interfaceBundle.entries[53].width;
      }

      if (showDown) {
         arrowsWidth += interfaceBundle.entries[52].width;
      }

      int arrowY = rect.bottom() - interfaceBundle.entries[53].height;
      int arrowX = (240 - arrowsWidth) / 2;
      if (showUp) {
         TextRenderer.drawFrame(graphics, interfaceBundle, 53, false, arrowX, arrowY);
         arrowX += interfaceBundle.entries[53].width;
      }

      if (showDown) {
         TextRenderer.drawFrame(graphics, interfaceBundle, 52, false, arrowX, arrowY);
      }

   }

   /**
    * Centres a scroll panel whose content is height tall vertically on the screen.
    */
   private void drawBackdropRows(Graphics graphics, int height) {
      drawScrollPanel(graphics, height, (320 - height) / 2);
   }

   /**
    * Dialogue box: speaker picks a portrait frame from pictureBundle and a name, up to dialogLines
    * wrapped lines show from scroll, and the box height follows the number of lines shown.
    * Speakers outside 0 to 5 keep portrait 1 and an empty name.
    */
   public final void drawChoiceDialog(Graphics graphics, String text, int speaker) {
      BitmapFont font = GameCanvas.fontSecondary;
      int width = 240 - (interfaceBundle.entries[56].width << 1);
      String[] lines = font.wrap(text, width - font.lineHeight / 2);
      int portrait = 1;
      String speakerName = "";
      if (speaker == 0) {
         portrait = 2;
         speakerName = "\u9ea6\u514b\u8fc8";
      }

      if (speaker == 1) {
         portrait = 1;
         speakerName = "\u52a9\u624b";
      }

      if (speaker == 2) {
         portrait = 3;
         speakerName = "\u6d1b\u514b\u8428\u59ae";
      }

      if (speaker == 3) {
         portrait = 4;
         speakerName = "\u6bc1\u706d\u8005";
      }

      if (speaker == 4) {
         portrait = 5;
         speakerName = "\u795e\u7ecf\u75c5\u8fea\u96f7\u514b";
      }

      if (speaker == 5) {
         portrait = 6;
         speakerName = "\u6307\u6325\u5b98";
      }

      // Scroll is capped so the last window is full, then clamped to at least 0 when there are
      // fewer lines than dialogLines.
      if (scroll + dialogLines > lines.length) {
         scroll = lines.length - dialogLines;
      }

      scroll = RmsStore.clamp(scroll, 0, lines.length - 1);
      int visibleLines = lines.length;
      if (visibleLines > dialogLines) {
         visibleLines = dialogLines;
      }

      int padding = font.lineHeight << 1;
      boolean showUp = false;
      boolean showDown = false;
      if (scroll > 0) {
         showUp = true;
      }

      if (scroll + dialogLines < lines.length) {
         showDown = true;
      }

      // The height adds the shown lines, two lines of padding, the portrait, the difference
      // between the bottom corner and edge heights, and a marker row when scrolling is possible.
      int height = visibleLines * font.lineHeight + padding + pictureBundle.entries[portrait].height + (interfaceBundle.entries[54].height - interfaceBundle.entries[58].height);
      if (showUp || showDown) {
         height += interfaceBundle.entries[52].height;
      }

      // top matches the y that drawBackdropRows gives the panel content, so text and portrait line
      // up with it.
      int top = (320 - height) / 2;
      drawBackdropRows(graphics, height);
      int headerY = top - interfaceBundle.entries[36].height + interfaceBundle.entries[57].height;
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(5026303);
      // A separator runs under the portrait, starting at the portrait's middle and ending one
      // side-frame width from the right.
      graphics.fillRect(interfaceBundle.entries[59].width + pictureBundle.entries[portrait].width / 2, headerY + pictureBundle.entries[portrait].height - 1, 240 - (interfaceBundle.entries[59].width << 1) - pictureBundle.entries[portrait].width / 2, 1);
      TextRenderer.drawFrame(graphics, pictureBundle, portrait, false, interfaceBundle.entries[59].width, headerY);
      int index = scroll;
      int y = top + pictureBundle.entries[portrait].height + padding / 2;

      for(int i = 0; i != dialogLines; ++i) {
         if (index >= 0 && index < lines.length) {
            drawCenteredText(graphics, y, lines[index], font);
            y += font.lineHeight;
         }

         ++index;
      }

      // The speaker name is centred on the portrait's height, to the right of the portrait plus
      // two side-frame widths.
      int nameY = headerY + (pictureBundle.entries[portrait].height - GameCanvas.fontPrimary.lineHeight) / 2;
      int nameX = (interfaceBundle.entries[59].width << 1) + pictureBundle.entries[portrait].width;
      TextRenderer.drawTextInBox(graphics, speakerName, GameCanvas.fontPrimary, GameCanvas.instance.gameTimeMs, 20, false, true, nameX, nameY, 240 - interfaceBundle.entries[59].width * 3 - pictureBundle.entries[portrait].width, GameCanvas.fontPrimary.lineHeight);
      int arrowsWidth = 0;
      if (showUp) {
         arrowsWidth += interfaceBundle.entries[53].width;
      }

      if (showDown) {
         arrowsWidth += interfaceBundle.entries[52].width;
      }

      // The markers sit at the bottom of the computed box height.
      int arrowY = top + height - interfaceBundle.entries[52].height;
      int arrowX = (240 - arrowsWidth) / 2;
      if (showUp) {
         TextRenderer.drawFrame(graphics, interfaceBundle, 53, false, arrowX, arrowY);
         arrowX += interfaceBundle.entries[53].width;
      }

      if (showDown) {
         TextRenderer.drawFrame(graphics, interfaceBundle, 52, false, arrowX, arrowY);
      }

   }

   /**
    * Draws frame 34 centred near the top with value to its right, then a border around the whole
    * screen.
    */
   public final void drawScore(Graphics graphics, int value) {
      int x = (240 - interfaceBundle.entries[34].width) / 2;
      int y = interfaceBundle.entries[34].height / 2;
      TextRenderer.drawFrame(graphics, interfaceBundle, 34, false, x, y);
      TextRenderer.drawText(graphics, x + interfaceBundle.entries[34].width * 3 / 2, y, "" + value, GameCanvas.fontSecondary);
      graphics.setClip(0, 0, 240, 320);
      graphics.drawRect(0, 0, 240, 320);
      // blinking border
      if (GameCanvas.instance.gameTimeMs % 200 > 100) {
         graphics.setColor(13959967);
      } else {
         graphics.setColor(16762368);
      }

      graphics.drawRect(1, 1, 238, 318);
      graphics.drawRect(2, 2, 236, 316);
   }

   /**
    * Right soft key: frame 28 in the bottom-right corner with frame 30 offset inside it by
    * softKeyRightX and softKeyRightY.
    */
   private void drawBottomIcons(Graphics graphics) {
      TextRenderer.drawFrame(graphics, titleBundle, 28, false, 240 - titleBundle.entries[28].width, 320 - titleBundle.entries[28].height);
      TextRenderer.drawFrame(graphics, titleBundle, 30, false, 240 - titleBundle.entries[28].width + softKeyRightX, 320 - titleBundle.entries[28].height + softKeyRightY);
   }

   /**
    * Places frame 51 in the bottom-right corner, inset by a quarter of its own size; a 40 by 40
    * frame lands at x 190 and y 270.
    */
   public final void drawCornerIcon(Graphics graphics) {
      TextRenderer.drawFrame(graphics, interfaceBundle, 51, false, 240 - interfaceBundle.entries[51].width - interfaceBundle.entries[51].width / 4, 320 - interfaceBundle.entries[51].height - interfaceBundle.entries[51].height / 4);
   }
}
