/*
 * Runs the menus and races of a car-racing game as two nested state machines. screenState picks
 * startup loading (0), menus (1) or race loading and racing (2), and menuState picks the screen
 * drawMenuScreen shows. render calls paintScreen every frame, and changeState, restoreState and
 * direct screenState writes move between screens. Progress, settings and unlocks live in the
 * GameConfig held in save, which is written back with ResourceLoader.saveRecord under "RALLY_DATA"
 * after each change. Background threads load the save and switch languages while the paint code
 * polls them, and a race is built by prepareRace, then scored by recordResults and applyRewards.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class RallyCanvas extends GameScreen {
   private int screenWidth;
   private int screenHeight;
   /**
    * Selection index of whatever list the current screen shows: main-menu item, car, track,
    * championship, language, help page or yes/no answer. changeState resets it on every screen
    * change, so a value only carries over between screens through savedIndex and restoreState.
    */
   public int currentIndex;
   /**
    * Null until the loading thread stores GameConfig.getInstance() through setSave. Paint state 0
    * waits on that thread, and the thread sets save before it calls changeState.
    */
   private GameConfig save = null;
   private String carName;
   private String trackName;
   private String unlockedCarId;
   private String unlockedCarName;
   private String unlockedChampionshipId;
   private String unlockedChampionshipName;
   /**
    * Track ids split from a type-2 reward event by applyRewards. State 13 only checks it for null,
    * to decide whether to show the track-unlock line.
    */
   private String[] rewardTrackIds;
   /**
    * Comma-terminated list of localized track names unlocked by applyRewards. recordResults splits
    * it again for the popup message, and drawPopup clears it when that popup closes.
    */
   private String unlockedTrackNames = null;
   /**
    * Set by prepareRace and cleared at the end of recordResults. State 11 calls recordResults on
    * every frame, so this flag makes each race's results be stored and saved once.
    */
   private boolean statsPending;
   /**
    * Frame counter: it cycles 0 to 4 for the loading dots and counts past 20 for the blinking
    * title prompt. changeState resets it to 0.
    */
   private int animFrame = 0;
   private TextFont highlightFont;
   private TextFont textFont;
   private TextFont smallTextFont;
   /**
    * Font for the highlighted name on the selection screens. Only loadFonts sets it and
    * releaseMenuImages clears it, which is why the race-end path calls loadFonts before the
    * results screen.
    */
   private TextFont activeFont;
   private TextFont blackFont;
   /**
    * Action taken by a "yes" on confirm screen 5: 22 restarts the race, 24 quits to the main menu,
    * and any other value saves and stops the MIDlet. It is set to -1 once acted on.
    */
   private int nextAction;
   /**
    * 23 makes confirm screen 5 show the reset-progress warning instead of a yes/no list. It
    * returns to -1 after the choice.
    */
   private int subAction;
   /**
    * menuState the options screen (2) goes to on confirm or back: 1 when opened from the main
    * menu, 8 from the pause menu, -1 when unset.
    */
   private int returnState = -1;
   /**
    * Race mode, set from main-menu items 0 to 2 in openMainMenuItem. prepareRace and recordResults
    * branch on it: 1 uses the current championship's cars, points and cups, 2 records distance
    * instead of lap times, and 0 uses the track's quick-race car list.
    */
   public byte mode;
   /**
    * Screen drawn by drawMenuScreen while screenState is 1.
    */
   private int menuState;
   public boolean nameInvalid = false;
   private boolean hintsEnabled = false;
   public Menu raceScreen;
   public PauseMenu currentRace;
   private Image publisherLogo;
   private Image studioLogo;
   private Image upLine;
   private Image downLine;
   private Image titleBgFrame;
   private Image titleFrame;
   private Image[] optionImages = new Image[5];
   private Image[] iconImages = new Image[9];
   private Sprite loadingSprite;
   private Sprite trackSprite;
   private Sprite arrowSprite;
   /**
    * 0 while the save loads, 1 for menus (see menuState), 2 for race loading and the race itself
    * (see stateTimer).
    */
   private int screenState = 0;
   public boolean prevSoundOn = false;
   public boolean prevVibrationOn = false;
   /**
    * Height popupHeight grows to before the popup text is shown. showPopup sets it from its width
    * argument.
    */
   private int popupTarget;
   private String popupText;
   /**
    * -1 while a popup is open (armed by showPopup), 1 after drawPopup has closed it, and 0 at
    * start and after the main-menu setup. Screens accept their own input only while it is 0 or 1.
    */
   private int popupState;
   /**
    * Current body height of the animated popup panel, shared by drawPopup and drawConfirmPopup.
    * Each frame it grows or shrinks by 25 px.
    */
   public int popupHeight = 0;
   public boolean popupClosing = false;
   public boolean showMessage = false;
   public boolean bigPopup = false;
   /**
    * Lets track select (state 4) reset the text blocks only on the first frame a popup is open.
    * drawPopup sets it back to true when that popup closes.
    */
   public boolean needsReset = true;
   /**
    * Answer chosen in drawConfirmPopup: 0 for the first yesNo entry, 1 for the second.
    */
   public int popupIndex = 0;
   /**
    * While true, championship select (state 9) draws no soft keys and ignores its own keys,
    * leaving input to a confirm popup.
    */
   public boolean waitingForEvent = false;
   /**
    * Makes state 9's confirm popup ask the restart question (kind 1) instead of the resume
    * question (kind 0). Answering the resume question with the second answer sets it.
    */
   public boolean askRestart = false;
   /**
    * 1 once the player confirmed a championship whose championshipHasOver entry is 0. State 9 then
    * keeps drawing the restart question, and drawConfirmPopup resets this to 0 when the popup
    * closes.
    */
   public int confirmChoice;
   /**
    * Set by state 9 while the current championship is past its first race, so the resume question
    * stays up until drawConfirmPopup clears it.
    */
   public boolean promptPending = false;
   /**
    * Blocks state 9's selection keys while a confirm popup is up. The first answer and changeState
    * clear it.
    */
   public boolean inputLocked = false;
   /**
    * Hides state 9's soft keys after the second answer unless confirmChoice is 1. changeState and
    * the first answer clear it.
    */
   public boolean hideSoftKeys = false;
   public boolean localeChanged;
   public String locale;
   public String prevLocale = "";
   /**
    * Counts, up to 20, the prompt frames during which the race loading screen still discards keys.
    * It is reset to 0 when loading reaches 100.
    */
   public static int keyIgnoreFrames;
   public int loadingFrame = 0;
   /**
    * Race progress: 0 to 100 in steps of 10 while the race is built, 100 to 199 while waiting for
    * a key, and 200 and above while the race runs. Pause, rotation and showNotify only pause a
    * race once it has reached 200.
    */
   private int stateTimer = 0;
   /**
    * Rotates through LocalizedStrings.loadingTips, one step per race built.
    */
   public int loadingTipIndex = 0;
   public String appVersion;
   public String appName;
   public Font titleFont;
   public Font smallFont;
   public int textColor = 30734;
   /**
    * Set by sizeChanged when width and height swap. render consumes it by switching to the
    * orientation warning (state 29).
    */
   public boolean orientationChanged = false;
   /**
    * Set by sizeChanged for any other non-square size. State 29 then leaves the warning.
    */
   public boolean revertOrientation = false;
   public Image[] mainImages = null;
   public Image[] mainImagesMid = null;
   public Image beachBg;
   public Sprite seaSprite;
   /**
    * While true, the options, confirm, language and help screens draw the plain background instead
    * of the beach scene. It is set on pausing a race and cleared on resuming or answering the
    * confirm screen.
    */
   public boolean useAltBackground = false;
   public Image titleBg;
   public Image bottomBg;
   private Image backgroundImage;
   private String backgroundPath;
   public int backgroundWidth = 0;
   /**
    * Copies of backgroundImage drawn side by side, one more than fit whole, so the last partial
    * tile covers the right edge.
    */
   public int backgroundTiles = 0;
   /**
    * True during the one-step rotation of the main-menu wheel, which drawMainMenuWheel ends.
    */
   private boolean scrolling = false;
   /**
    * Degrees added to every wheel slot during the rotation. It returns to 0 when the step
    * completes.
    */
   private int scrollOffset = 0;
   public int statBase;
   /**
    * Slide progress of the four stat rows. Each row is drawn 100 px left of its value and advances
    * 80 px per frame until it reaches its resting x; drawCarStats resets all four to 0 when the
    * last row lands.
    */
   public int slideX1;
   public int slideX2;
   public int slideX3;
   public int slideX4;
   /**
    * Set on each car change. While true, car-select input is ignored and the stat rows slide in
    * one after another.
    */
   public boolean statsAnimating = false;
   public Image barFill;
   public Image barCap;
   /**
    * Last arrow direction, 0 for left and 1 for right. drawSelection reads it when the track
    * slide-out reaches halfway.
    */
   private int selectDirection;
   /**
    * Phases of the track-change slide: slideOut moves the old scenery and name left, and slideIn
    * brings the new ones in. slideStep counts 40 px steps within a phase.
    */
   private boolean slideOut = false;
   private boolean slideIn = false;
   private int slideStep = 0;
   /**
    * Rotating car models shown on car select. The loading thread or state 3 creates it, and
    * releaseMenuImages drops it before a race.
    */
   private Menu carCarousel = null;
   /**
    * Preview built from the selected track id. It is nulled whenever the selection changes, so
    * drawSelection rebuilds it.
    */
   private Menu trackPreview = null;
   /**
    * Transform of the car shown last. It is put back on a newly built carCarousel so the model
    * keeps its pose.
    */
   private Transform selectedTransform = null;
   private Image lockImage = null;
   public Image cityImage;
   public Image forestImage;
   /**
    * Frames of arrowSprite for the idle and pressed left and right arrows. drawArrows shows an
    * idle frame, and the pressed numbers are passed to setAnimation.
    */
   public int leftIdleFrame = 1;
   public int rightIdleFrame = 0;
   public int leftPressFrame = 3;
   public int rightPressFrame = 2;
   public Image championLine;
   public Image smallCarImage;
   public Image smallFlagImage;
   public Sprite[] cupSprites = null;
   /**
    * Label and value pairs built by recordResults. Row 0 holds the title drawn in the table
    * header.
    */
   public String[][] statRows = null;
   /**
    * Y just below a panel's top bar. drawPanel writes it and callers read it to place lists inside
    * the panel.
    */
   public int contentTop = 0;
   /**
    * Id of the TextFont block the current panel or description uses. Raising it makes the next
    * draw lay text out afresh; changeState and a closing popup reset it to 0.
    */
   public int textBlockId = 0;
   public Sprite arrowPSprite;
   /**
    * Frames of arrowPSprite for the left, right, up and down arrows.
    */
   public int leftFrame = 1;
   public int rightFrame = 0;
   public int upFrame = 2;
   public int downFrame = 3;
   /**
    * Y just below a panel's bottom bar, written by drawPanel. The ru about screen draws its scroll
    * arrows around it.
    */
   public int scrollArrowY = 0;
   public Image blueBar;
   public Image blueBarFlipped;
   public Image soft1Image;
   public Image soft2Image;
   public Image exitImage;
   /**
    * One-level history written by changeState and read by restoreState. Help (17) and the
    * orientation warning (29) return through it, and any later changeState overwrites it.
    */
   private int savedScreenState;
   private int savedSubState;
   private int savedIndex;
   /**
    * Direction of the pending wheel step: true moves to the next main-menu item, false to the
    * previous one.
    */
   public boolean scrollRight = false;
   /**
    * True while that arrow's press animation plays. Track and championship select take no arrow or
    * confirm keys until it ends.
    */
   private boolean leftAnimating = false;
   private boolean rightAnimating = false;
   /**
    * True while a chosen main-menu item waits for its transition. The wheel is neither drawn nor
    * steered meanwhile.
    */
   public boolean inSetup = false;
   /**
    * Mode intro text picked in state 1. Car select shows it as a large popup while showMessage is
    * set.
    */
   public String popupMessage;
   /**
    * Progress of the hidden key sequence on the main menu. changeState clears all five steps.
    */
   public boolean cheatStep1 = false;
   public boolean cheatStep2 = false;
   public boolean cheatStep3 = false;
   public boolean cheatStep4 = false;
   public boolean cheatStep5 = false;
   public Image titleImage = null;
   /**
    * Start time in milliseconds, used by the logo screens and by the name-entry letter timeout.
    * The two never run at the same time.
    */
   public long timerStart;
   public long now;
   /**
    * True when the next logo screen must take a fresh timerStart.
    */
   public boolean timerStarting = true;
   /**
    * First textLines entry shown on the ru about screen. It moves a page at a time.
    */
   public int textScroll = 0;
   /**
    * About text wrapped by wrapText when the about screen opens. Only the ru locale draws it,
    * using the system font.
    */
   public Vector textLines = new Vector();
   public boolean canScrollUp = false;
   public boolean canScrollDown = false;
   /**
    * Thread that applies a chosen language. States 26 and 27 show a progress bar until it ends.
    */
   public Thread localeThread;
   /**
    * Thread that loads the save on startup. paintScreen state 0 starts it and watches it.
    */
   public Thread loadThread;
   /**
    * Name being typed. While it is shorter than 8 characters it ends in a '_' cursor, so it holds
    * either fewer than 8 letters plus the cursor or 8 letters and no cursor.
    */
   private StringBuffer nameBuffer = null;
   /**
    * Letters of the last digit key pressed, shown in the hint strip. selectKey refills it.
    */
   private StringBuffer keyLetters = null;
   /**
    * Digit key that filled keyLetters, -1 before the first press. Pressing the same key again
    * cycles letterIndex instead of refilling.
    */
   private int lastKeyIndex = -1;
   /**
    * Highlighted position in keyLetters. It is -1 after a refill, so the first press lands on 0.
    */
   private int letterIndex = -1;
   /**
    * Blink counter for the race-loading prompt, and a marker for name entry: changeState(19) sets
    * it to 999 so the first frame appends a cursor.
    */
   private int cursorTicks = 0;
   /**
    * True from a digit press until the highlighted letter is committed to nameBuffer, so each
    * press adds at most one letter.
    */
   private boolean canAddLetter = true;
   /**
    * Letters for each keypad digit, indexed by digit 0 to 9. Each list ends with the digit itself,
    * so cycling a key eventually yields the number.
    */
   private char[][] keyLetterTable = new char[][]{{'0'}, {'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
   /**
    * Shows the letter strip under the name. A digit press sets it, and it is cleared when the name
    * is full.
    */
   public boolean keyHintVisible = false;
   /**
    * 0 when idle and -1 after startTransition. Screens run their pending action once
    * transitionDone returns true, then set this back to 0.
    */
   private int transitionState;

   // Splits text into lines no wider than maxWidth; "~!" forces a line break.
   private Vector wrapText(String text, int maxWidth) {
      String line = "";
      int lineWidth = 0;
      // The appended marker makes the last piece end in a forced break, so the final line is
      // flushed by the same code as every other line.
      if (!text.endsWith("~!")) {
         text = text + "~!";
      }

      Vector lines = new Vector();
      if (text != null && !text.equals("")) {
         while(text != null) {
            boolean lineDone = false;
            // No space and no marker left means what remains is one unbroken fragment, or only
            // whitespace.
            if (text.indexOf(32) == -1 && text.indexOf("~!") == -1) {
               lineDone = true;
               if (text.trim().equals("")) {
                  text = null;
               } else if (line.equals("")) {
                  line = text;
                  text = null;
               }
            } else {
               String word;
               if (text.indexOf(32) != -1) {
                  // Each word keeps its trailing space, so measured widths include the gap to the
                  // next word.
                  word = text.substring(0, text.indexOf(32) + 1);
               } else {
                  word = text;
               }

               // The next word holds a forced break. The text before the marker joins the line if
               // it fits or the line is empty, and the line is closed either way; if it did not
               // fit, text stays unchanged and the next pass retries on an empty line.
               if (word.indexOf("~!") != -1) {
                  String head = text.substring(0, text.indexOf("~!"));
                  // Example with maxWidth 100 and words measuring 40 px: "GO FAST~!" takes "GO "
                  // (40), then head "FAST" (80 < 100), so a single line "GO FAST" is returned and
                  // the empty remainder ends the loop.
                  if ((lineWidth += this.smallFont.stringWidth(head)) < maxWidth || line.equals("")) {
                     line = line + head;
                     text = text.substring(text.indexOf("~!") + 2);
                  }

                  lineDone = true;
               } else if ((lineWidth += this.smallFont.stringWidth(word)) >= maxWidth && !line.equals("")) {
                  if (text.trim().equals("")) {
                     lineDone = true;
                     text = null;
                  } else {
                     lineDone = true;
                  }
               } else {
                  line = line + word;
                  text = text.substring(text.indexOf(32) + 1);
               }
            }

            // Closes a line unless both the line and the remaining text are empty, which only
            // happens once the text is used up.
            if (lineDone && (!line.equals("") || text != null)) {
               lines.addElement(line);
               line = "";
               lineWidth = 0;
            }
         }

         return lines;
      }

      return lines;
   }

   /**
    * Centres the wrapped lines with a bottom-to-top layout swapped for a rotated display:
    * screenWidth serves as the vertical extent and screenHeight as the horizontal one, as the
    * orientation warning needs. Lines are measured with smallFont in wrapText and spaced by
    * titleFont's height, and anchor 17 (HCENTER | TOP) centres each line on its x.
    */
   public final void drawWrappedText(Graphics gfx, String text, int maxWidth) {
      Vector lines = this.wrapText(text, maxWidth);
      // Example: three lines of 20 px with a screenWidth of 240 give top = (240 - 60) / 2 = 90.
      int top = this.screenWidth - lines.size() * this.titleFont.getHeight() >> 1;
      if (lines != null) {
         for(int i = 0; i < lines.size(); ++i) {
            gfx.setColor(0);
            gfx.drawString((String)lines.elementAt(i), this.screenHeight >> 1, top + this.titleFont.getHeight() * i, 17);
         }
      }

   }

   private void showPopup(String popupText, int x, int y, int width, int height) {
      // Only arms the popup. x, y and height are not stored, and width becomes the target height
      // that popupHeight grows to in drawPopup.
      this.popupState = -1;
      this.popupTarget = width;
      this.popupText = popupText;
   }

   /**
    * Call this each frame while popupState < 0. It grows popupHeight to popupTarget, accepts input,
    * and then shrinks it back. When the offset drops below zero, all popup and event state is
    * cleared.
    */
   public final void drawPopup(Graphics gfx, int style) {
      gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
      // The empty panel is drawn first, so the frame keeps animating while the text is hidden
      // during growth and shrinking.
      if (this.bigPopup) {
         this.drawPanel(gfx, LocalizedStrings.infoTitle, this.popupHeight, null, false, true);
      } else {
         this.drawPanel(gfx, null, this.popupHeight, null, false, true);
      }

      if (!this.popupClosing) {
         if (this.popupHeight < this.popupTarget) {
            // Example: a target of 90 opens in four frames (25, 50, 75, 100); the last step may
            // overshoot the target.
            this.popupHeight += 25;
            return;
         }

         this.drawSoftKeys(gfx, "image", "");
         // This key bit starts closing. The popup text is still drawn on this frame.
         if ((this.getKeyStates() & 0x400000) != 0) {
            this.clearKeys();
            this.popupClosing = true;
         }

         // These two key bits scroll the newest text block, which is the one drawPanel laid out
         // for popupText, passing false and true as the direction.
         if ((this.getKeyStates() & 0x1000) != 0) {
            this.clearKeys();
            TextFont.scrollTextBlock(TextFont.textBlockCount() - 1, false);
         } else if ((this.getKeyStates() & 0x2000) != 0) {
            this.clearKeys();
            TextFont.scrollTextBlock(TextFont.textBlockCount() - 1, true);
         }

         // The text is drawn only once the panel has reached full height.
         if (this.bigPopup) {
            this.drawPanel(gfx, LocalizedStrings.infoTitle, this.popupHeight, this.popupText, false, true);
            return;
         }

         this.drawPanel(gfx, null, this.popupHeight, this.popupText, false, true);
         return;
      }

      // Closing shrinks the panel 25 px per frame. Once it drops below zero the popup counts as
      // closed, and every popup and unlock flag is cleared.
      this.popupHeight -= 25;
      if (this.popupHeight < 0) {
         this.popupClosing = false;
         this.markPopupClosed();
         this.showMessage = false;
         // The popup is where the unlock results are shown, so they are dropped along with it.
         this.unlockedCarId = null;
         this.unlockedChampionshipId = null;
         this.unlockedTrackNames = null;
         this.bigPopup = false;
         this.needsReset = true;
         // Dropping all text blocks makes the next panel lay out its text from scratch under block
         // 0.
         TextFont.resetTextBlocks();
         this.textBlockId = 0;
      }

   }

   /**
    * Draws the question and the yesNo rows inside a clip centred on (centerX, centerY). Rows start
    * 10 px below centerY and are 15 px apart, the row at popupIndex uses highlightFont, and every
    * text is placed at x = halfWidth as passed.
    */
   private void drawChoiceBox(Graphics gfx, int centerX, int centerY, int halfWidth, int halfHeight, String title) {
      gfx.setClip(centerX - halfWidth, centerY - halfHeight, halfWidth * 2, halfHeight * 2);
      this.textFont.drawText(gfx, halfWidth, halfWidth - 15, title, 1025);

      for(int i = 0; i < LocalizedStrings.yesNo.length; ++i) {
         if (i == this.popupIndex) {
            this.highlightFont.drawText(gfx, halfWidth, centerY + 10 + i * 15, LocalizedStrings.yesNo[i], 1);
         } else {
            this.textFont.drawText(gfx, halfWidth, centerY + 10 + i * 15, LocalizedStrings.yesNo[i], 1);
         }
      }

   }

   /**
    * Yes/no popup animated like drawPopup, with height as its own target. kind 0 asks whether to
    * resume the current championship and kind 1 whether to restart the selected one. Callers draw
    * it every frame while waitingForEvent is set; the answer updates the championship flags, and
    * closing may start the transition to selectChampionship.
    */
   public final void drawConfirmPopup(Graphics gfx, String question, int height, int kind) {
      gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.drawPanel(gfx, null, this.popupHeight, null, false, false);
      if (!this.popupClosing) {
         if (this.popupHeight < height) {
            this.popupHeight += 25;
            return;
         }

         // A halfWidth of height - 4 and a halfHeight of height give a box about twice height wide
         // and tall around the screen centre.
         this.drawChoiceBox(gfx, this.screenWidth >> 1, this.screenHeight >> 1, height - 4, height, question);
         gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
         this.drawSoftKeys(gfx, "image", "");
         if ((this.getKeyStates() & 0x1000) != 0) {
            this.clearKeys();
            // Wraps around: with two answers, stepping back from 0 gives 1.
            this.popupIndex = (this.popupIndex - 1 + LocalizedStrings.yesNo.length) % LocalizedStrings.yesNo.length;
            return;
         }

         if ((this.getKeyStates() & 0x2000) != 0) {
            this.clearKeys();
            this.popupIndex = (this.popupIndex + 1) % LocalizedStrings.yesNo.length;
            return;
         }

         // The answer is applied here, and the popup then shrinks on the following frames.
         if ((this.getKeyStates() & 0x410000) != 0) {
            this.clearKeys();
            if (this.popupIndex == 0) {
               // Only the restart question changes the save here. Points drop to 0, and each cup
               // entry becomes 3; drawChampionshipSelect later passes these entries to the cup
               // sprites as animation numbers.
               if (kind != 0) {
                  // Restart the selected championship from its first race.
                  this.save.currentChampionship = this.save.championshipNames[this.currentIndex];
                  this.save.defaultTrackName = this.save.championshipTrackNames[this.currentIndex][0];
                  this.save.championshipCurPoints[this.currentIndex] = 0;

                  for(int i = 0; i < this.save.championshipCupTypes[this.currentIndex].length; ++i) {
                     this.save.championshipCupTypes[this.currentIndex][i] = 3;
                  }
               }

               // The first answer releases state 9's input. After a resume or restart, the
               // transition started below opens the race.
               this.inputLocked = false;
               this.hideSoftKeys = false;
            } else if (this.popupIndex == 1) {
               // Declining the resume question (kind 0) makes state 9 ask the restart question on
               // its next frame. Declining the restart question clears that.
               if (kind == 0) {
                  this.askRestart = true;
               } else {
                  this.askRestart = false;
               }

               // Soft keys stay visible when the restart question came from the player's own
               // confirm (confirmChoice 1).
               if (this.confirmChoice != 1) {
                  this.hideSoftKeys = true;
               }
            }

            this.popupClosing = true;
            return;
         }
      } else {
         // The panel shrinks 25 px per frame. Once it drops below 0 the popup is closed and the
         // answer's effects apply.
         this.popupHeight -= 25;
         if (this.popupHeight < 0) {
            this.popupHeight = 0;
            this.waitingForEvent = false;
            this.popupClosing = false;
            // A first answer to the resume question, or to a restart question the player asked for
            // by confirming, starts the transition. State 9 then calls selectChampionship, which
            // opens the race.
            if ((kind == 0 || this.confirmChoice == 1) && this.popupIndex == 0) {
               this.promptPending = false;
               this.startTransition(1);
            }

            // After any restart question the prompt is finished, whatever the answer.
            if (kind == 1) {
               this.promptPending = false;
            }

            this.confirmChoice = 0;
         }
      }

   }

   /**
    * Drops all four TextFonts, so loadFonts builds them again from the other font files after a
    * switch into or out of ru.
    */
   private void releaseFonts() {
      this.blackFont = null;
      this.smallTextFont = null;
      this.textFont = null;
      this.highlightFont = null;
   }

   /**
    * Creates each missing TextFont, using the "rus" font files only when locale is a recognised
    * "ru", and the default files otherwise, including when locale is unknown or null. A set
    * localeChanged forces a full rebuild first. It also creates arrowSprite and points activeFont
    * at blackFont, so it must run before car, track or championship select after releaseMenuImages
    * has cleared them.
    */
   private void loadFonts() {
      if (this.matchLocale(this.locale) != null) {
         if (this.localeChanged) {
            this.releaseFonts();
            this.localeChanged = false;
         }

         if (this.locale.equals("ru")) {
            if (this.arrowSprite == null) {
               this.arrowSprite = new Sprite("arrow0");
            }

            if (this.blackFont == null) {
               this.blackFont = new TextFont("rusblackfont", "rusblackfont", -1);
            }

            if (this.smallTextFont == null) {
               this.smallTextFont = new TextFont("russmallfont", "russmallfont", -1);
            }

            if (this.highlightFont == null) {
               this.highlightFont = new TextFont("russmallfont", "russmallfont", 1);
            }

            if (this.textFont == null) {
               this.textFont = new TextFont("russmallfont", "russmallfont", 0);
            }

            this.activeFont = this.blackFont;
         } else {
            if (this.arrowSprite == null) {
               this.arrowSprite = new Sprite("arrow0");
            }

            if (this.blackFont == null) {
               this.blackFont = new TextFont("blackfont", "blackfont", -1);
            }

            if (this.smallTextFont == null) {
               this.smallTextFont = new TextFont("smallfont", "smallfont", -1);
            }

            if (this.highlightFont == null) {
               this.highlightFont = new TextFont("smallfont", "smallfont", 1);
            }

            if (this.textFont == null) {
               this.textFont = new TextFont("smallfont", "smallfont", 0);
            }

            this.activeFont = this.blackFont;
         }
      } else {
         if (this.arrowSprite == null) {
            this.arrowSprite = new Sprite("arrow0");
         }

         if (this.blackFont == null) {
            this.blackFont = new TextFont("blackfont", "blackfont", -1);
         }

         if (this.smallTextFont == null) {
            this.smallTextFont = new TextFont("smallfont", "smallfont", -1);
         }

         if (this.highlightFont == null) {
            this.highlightFont = new TextFont("smallfont", "smallfont", 1);
         }

         if (this.textFont == null) {
            this.textFont = new TextFont("smallfont", "smallfont", 0);
         }

         this.activeFont = this.blackFont;
      }

   }

   /**
    * Same font choice as loadFonts, but it leaves arrowSprite and activeFont alone. drawPanel
    * calls it every frame, which costs nothing once all fonts exist.
    */
   private void loadFontsSimple() {
      if (this.matchLocale(this.locale) != null) {
         if (this.localeChanged) {
            this.releaseFonts();
            this.localeChanged = false;
         }

         if (this.locale.equals("ru")) {
            if (this.blackFont == null) {
               this.blackFont = new TextFont("rusblackfont", "rusblackfont", -1);
            }

            if (this.smallTextFont == null) {
               this.smallTextFont = new TextFont("russmallfont", "russmallfont", -1);
            }

            if (this.highlightFont == null) {
               this.highlightFont = new TextFont("russmallfont", "russmallfont", 1);
            }

            if (this.textFont == null) {
               this.textFont = new TextFont("russmallfont", "russmallfont", 0);
            }
         } else {
            if (this.blackFont == null) {
               this.blackFont = new TextFont("blackfont", "blackfont", -1);
            }

            if (this.smallTextFont == null) {
               this.smallTextFont = new TextFont("smallfont", "smallfont", -1);
            }

            if (this.highlightFont == null) {
               this.highlightFont = new TextFont("smallfont", "smallfont", 1);
            }

            if (this.textFont == null) {
               this.textFont = new TextFont("smallfont", "smallfont", 0);
            }
         }
      } else {
         if (this.blackFont == null) {
            this.blackFont = new TextFont("blackfont", "blackfont", -1);
         }

         if (this.smallTextFont == null) {
            this.smallTextFont = new TextFont("smallfont", "smallfont", -1);
         }

         if (this.textFont == null) {
            this.textFont = new TextFont("smallfont", "smallfont", 0);
         }

         if (this.highlightFont == null) {
            this.highlightFont = new TextFont("smallfont", "smallfont", 1);
         }

         if (this.textFont == null) {
            this.textFont = new TextFont("smallfont", "smallfont", 0);
         }
      }

   }

   /**
    * popupState 1 is the closed state that lets screens take input again.
    */
   private void markPopupClosed() {
      this.popupState = 1;
   }

   /**
    * Case-insensitive lookup in LocalizedStrings.localeCodes that returns the table's own string,
    * so callers can compare the result with equals. Returns null for null or unknown codes.
    */
   public final String matchLocale(String code) {
      if (code == null) {
         return null;
      } else {
         for(int i = 0; i < LocalizedStrings.localeCodes.length; ++i) {
            if (code.toLowerCase().equals(LocalizedStrings.localeCodes[i])) {
               return LocalizedStrings.localeCodes[i];
            }
         }

         return null;
      }
   }

   /**
    * Uses the first two characters of a locale such as "en-US". property must hold at least two
    * characters, which detectLocale's fallback value guarantees.
    */
   public final String localeFromProperty(String property) {
      return this.matchLocale(property.substring(0, 2));
   }

   public final String localeFromForced(String forced) {
      return this.matchLocale(forced);
   }

   /**
    * Sets locale from the Force-Locale application property (either capitalisation) and the
    * microedition.locale system property. "menu" gives null, which startLoadingThread turns into
    * the language list (state 27). "auto-xx" prefers the device locale and falls back to xx; any
    * other forced value is tried first, with the device locale as the fallback.
    */
   public final void detectLocale() {
      String forced = GameScreen.midlet.getAppProperty("Force-Locale");
      String forcedLower = GameScreen.midlet.getAppProperty("force-locale");
      if (forced == null && forcedLower != null) {
         forced = forcedLower;
      }

      if (forced != null) {
         forced = forced.toLowerCase();
      }

      String property;
      if ((property = System.getProperty("microedition.locale")) == null) {
         // The ten-character placeholder for a missing system property keeps substring(0, 2) in
         // localeFromProperty in range.
         property = "1111111111";
      }

      if (forced == null) {
         this.locale = this.localeFromProperty(property);
      } else if (forced.equals("menu")) {
         this.locale = null;
      } else if (forced.startsWith("auto")) {
         this.locale = this.localeFromProperty(property);
         if (this.locale == null) {
            // Example: "auto-es" with an unmatched device locale tries "es". For "auto" without a
            // '-', indexOf gives -1 and the whole string "auto" is tried.
            this.locale = this.localeFromForced(forced.substring(forced.indexOf("-") + 1));
         }
      } else {
         this.locale = this.localeFromForced(forced);
         if (this.locale == null) {
            this.locale = this.localeFromProperty(property);
         }
      }
   }

   /**
    * Loads the save and the language off the paint thread. Every branch ends in changeState, which
    * sets screenState to 1, so paintScreen leaves the loading bar as soon as the thread has chosen
    * the next screen: 0 (sound question) when a language is known, 27 (language list) when not.
    */
   private void startLoadingThread() {
      this.loadThread = new Thread(new Runnable() {
         public final void run() {
            RallyCanvas.setSave(RallyCanvas.this, GameConfig.getInstance());
            // The locale comes from the save first. The branches below decide whether it can be
            // used.
            RallyCanvas.this.locale = RallyCanvas.getSave(RallyCanvas.this).savedLocale;
            LocalizedStrings.loadLanguage();
            // "empty" is the savedLocale a fresh save holds before any language has been stored.
            if (RallyCanvas.this.locale.equals("empty")) {
               // A fresh save falls back to the forced and device properties.
               RallyCanvas.this.detectLocale();
               if (RallyCanvas.this.locale != null) {
                  new LocalizedStrings(RallyCanvas.this.locale);
                  // prevLocale records the active language, so later switches can tell whether the
                  // font files must change.
                  RallyCanvas.this.prevLocale = RallyCanvas.this.locale;
                  RallyCanvas.reloadFonts(RallyCanvas.this);
                  RallyCanvas.changeStateFor(RallyCanvas.this, 0);
               } else {
                  RallyCanvas.changeStateFor(RallyCanvas.this, 27);
               }
            } else if (RallyCanvas.this.locale.equals(RallyCanvas.this.matchLocale(RallyCanvas.this.locale))) {
               new LocalizedStrings(RallyCanvas.this.locale);
               RallyCanvas.this.prevLocale = RallyCanvas.this.locale;
               RallyCanvas.reloadFonts(RallyCanvas.this);
               RallyCanvas.changeStateFor(RallyCanvas.this, 0);
            } else {
               // A stored locale that is no longer supported is treated like a fresh save.
               RallyCanvas.this.detectLocale();
               if (RallyCanvas.this.locale != null) {
                  new LocalizedStrings(RallyCanvas.this.locale);
                  RallyCanvas.this.prevLocale = RallyCanvas.this.locale;
                  RallyCanvas.reloadFonts(RallyCanvas.this);
                  RallyCanvas.changeStateFor(RallyCanvas.this, 0);
               } else {
                  RallyCanvas.changeStateFor(RallyCanvas.this, 27);
               }
            }

            // A vibrationOff of 0 means vibration is on, the same convention the options screen
            // writes.
            RallyCanvas.setVibration(RallyCanvas.getSave(RallyCanvas.this).vibrationOff == 0);
            // A name of a single space means none has been entered. Name entry then starts editing
            // from "PLAYER", and the title screen sends such players to it.
            if (RallyCanvas.getSave(RallyCanvas.this).playerName.equals(" ")) {
               RallyCanvas.setNameBuffer(RallyCanvas.this, new StringBuffer("PLAYER"));
            } else {
               RallyCanvas.setNameBuffer(RallyCanvas.this, new StringBuffer(RallyCanvas.getSave(RallyCanvas.this).playerName));
            }

            // The letter strip starts empty until the first digit key.
            RallyCanvas.setKeyLetters(RallyCanvas.this, new StringBuffer(""));
            // The car carousel is built here in the background so car select finds it ready. A
            // stored transform is put on the item at currentIndex.
            if (RallyCanvas.getCarCarousel(RallyCanvas.this) == null || RallyCanvas.getCarCarousel(RallyCanvas.this).items == null) {
               RallyCanvas.setCarCarousel(RallyCanvas.this, new Menu(RallyCanvas.getSave(RallyCanvas.this).carNames, 0, (RallyCanvas.getScreenHeight(RallyCanvas.this) >> 1) + 10, RallyCanvas.getScreenHeight(RallyCanvas.this) / 2, RallyCanvas.getScreenWidth(RallyCanvas.this), -120, 60, -80, RallyCanvas.getSave(RallyCanvas.this).carCount));
               if (RallyCanvas.getSelectedTransform(RallyCanvas.this) != null) {
                  ((MenuItem)RallyCanvas.getCarCarousel(RallyCanvas.this).items[RallyCanvas.this.currentIndex]).owner = RallyCanvas.getSelectedTransform(RallyCanvas.this);
               }
            }

         }
      });
      this.loadThread.start();
   }

   /**
    * Per-frame dispatcher on screenState: 0 runs the startup load, 1 hands over to drawMenuScreen,
    * and 2 builds a race, waits for a key and then runs it.
    */
   public final void paintScreen(Graphics gfx) {
      gfx.getClipY();
      gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
      switch(this.screenState) {
      case 0:
         // While the thread runs, up to four 5 px dots, 8 px apart, animate at the bottom of a
         // filled screen.
         if (this.loadThread != null) {
            if (this.loadThread.isAlive()) {
               gfx.setColor(2076159);
               gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
               gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
               gfx.setColor(857296);

               for(int i = 1; i <= this.animFrame; ++i) {
                  gfx.fillRect((this.screenWidth - 40) / 2 + i * 8, this.screenHeight - 20, 5, 5);
               }

               this.animFrame = (this.animFrame + 1) % 5;
               return;
            }

            // The thread has ended. Its changeState already set screenState to 1, so clearing
            // loadThread here does not start loading again.
            try {
               Thread.yield();
               Thread.sleep(100L);
            } catch (InterruptedException e) {
            }

            this.loadThread = null;
            return;
         }

         // First frame of state 0: no thread exists yet.
         this.startLoadingThread();
         return;
      case 1:
         this.drawMenuScreen(gfx);
         return;
      case 2:
         // At 200 and above the race runs until raceScreen.finished.
         if (this.stateTimer >= 200) {
            if (!this.raceScreen.finished) {
               // The pause key works only while no popup is open. It opens pause menu 8 on the
               // plain background and stops all sound.
               if ((this.popupState == 0 || this.popupState == 1) && (this.getKeyStates() & 0x800000) != 0) {
                  this.clearKeys();
                  this.useAltBackground = true;
                  this.loadFontsSimple();
                  this.changeState(8);
                  this.raceScreen.paused = true;
                  SoundPlayer.stopAll();
                  GameScreen.musicPlaying = false;
               }

               // Music restarts on the first running frame after a resume, because pausing stopped
               // it and cleared musicPlaying.
               if (!this.raceScreen.paused && !GameScreen.musicPlaying) {
                  GameScreen.playSound("title.mid", "audio/midi", true);
                  GameScreen.musicPlaying = true;
               }

               this.raceScreen.update(gfx, this.getKeyStates());
               return;
            }

            // Race over: stop the sound, free the race screen and show the results (state 11).
            // currentRace is kept, since recordResults reads its results and lap times.
            SoundPlayer.stopAll();
            GameScreen.musicPlaying = false;
            this.clearKeys();
            this.stateTimer = 0;
            this.disposeRaceScreen();
            switch(this.mode) {
            case 0:
            case 1:
            case 2:
               // activeFont and arrowSprite were released with the menu images before the race, so
               // loadFonts restores them before the results screen.
               this.loadFonts();
               this.changeState(11);
               break;
            default:
               break;
            }

            return;
         }

         // Between 100 and 199 the race waits for a key. For the first 40 frames keys are only
         // discarded; after that the prompt blinks on cursorTicks, 8 frames shown and 8 hidden.
         if (this.stateTimer >= 100) {
            if (++this.loadingFrame >= 40) {
               this.drawLoadingScreen(gfx);
               int y = this.screenHeight - 25;
               if ((++this.cursorTicks & 8) != 0) {
                  this.highlightFont.drawText(gfx, this.screenWidth >> 1, y, LocalizedStrings.pressAnyKey, 1);
               }

               // Keys are still discarded for the first 20 prompt frames, so earlier presses do
               // not start the race at once.
               if (RallyCanvas.keyIgnoreFrames < 20) {
                  this.clearKeys();
                  ++RallyCanvas.keyIgnoreFrames;
               }

               // ~0 matches any key bit. Jumping stateTimer to 200 starts the race, and the
               // loading sprite and frame counter are reset.
               if ((this.getKeyStates() & ~0) != 0) {
                  this.clearKeys();
                  this.stateTimer = 200;
                  this.loadingSprite = null;
                  this.loadingFrame = 0;
               }

               return;
            }

            this.clearKeys();
            return;
         }

         // First frame of a new race: menu images are freed before prepareRace allocates the race
         // objects.
         if (this.stateTimer == 0) {
            this.releaseMenuImages();
            this.prepareRace();
         }

         this.drawLoadingScreen(gfx);
         // Ten frames take stateTimer from 0 to 100, and raceScreen.prepare receives the counter
         // at each step.
         this.stateTimer += 10;
         this.raceScreen.prepare(this.currentRace, this.stateTimer, this.screenWidth, this.screenHeight);
         // At 100 loading ends: the key-ignore counter restarts, the menu wallpaper is freed and
         // keys are cleared.
         if (this.stateTimer == 100) {
            RallyCanvas.keyIgnoreFrames = 0;
            this.releaseWallpaper();
            this.clearKeys();
         }

         this.clearKeys();
         break;
      default:
         break;
      }

   }

   /**
    * Draws the loading title, the loading sprite and the current tip. The sprite is created on
    * first use with animation 0 and switched to animation 1 once that finishes; nulling
    * loadingSprite, as the race start does, makes the next loading screen begin at animation 0
    * again.
    */
   private void drawLoadingScreen(Graphics gfx) {
      gfx.setColor(7652095);
      gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
      gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.smallTextFont.drawText(gfx, this.screenWidth >> 1, this.screenHeight >> 2, LocalizedStrings.loadingTitle, 1);
      if (this.loadingSprite == null) {
         this.loadingSprite = new Sprite("loading");
         this.loadingSprite.setAnimation(0);
      }

      this.loadingSprite.draw(gfx, this.screenWidth >> 1, (this.screenHeight >> 2) - 10);
      if (this.loadingSprite.finished) {
         this.loadingSprite.setAnimation(1);
      }

      int start = 0;
      // The clip is inset 5 px on each side so the tip stays off the screen edges.
      gfx.setClip(5, start, this.screenWidth - 10, this.screenHeight);
      this.smallTextFont.drawText(gfx, this.screenWidth - 10 >> 1, (this.screenHeight >> 1) - 5, LocalizedStrings.loadingTips[this.loadingTipIndex], 1);
      gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Frees the main-menu wheel, title frame and stat-bar images when leaving the main menu for a
    * mode. Each drawing method reloads them on demand.
    */
   private void releaseMainImages() {
      this.mainImages = null;
      this.mainImagesMid = null;
      this.barFill = null;
      this.barCap = null;
      this.upLine = null;
      this.downLine = null;
      this.titleBgFrame = null;
      this.titleFrame = null;
   }

   /**
    * Frees every menu image, sprite and carousel before a race so the race has the memory. Their
    * drawing code rebuilds them lazily, except activeFont and arrowSprite, which only loadFonts
    * restores.
    */
   private void releaseMenuImages() {
      this.carCarousel = null;
      this.trackPreview = null;
      int i;
      if (this.optionImages != null) {
         for(i = 0; i < this.optionImages.length; ++i) {
            this.optionImages[i] = null;
         }
      }

      if (this.iconImages != null) {
         for(i = 0; i < this.iconImages.length; ++i) {
            this.iconImages[i] = null;
         }
      }

      // Also drops the product store and its images; state 25 creates a new store when opened.
      if (MainMidlet.engine != null) {
         MainMidlet.engine.productImages = null;
         MainMidlet.engine = null;
      }

      this.upLine = null;
      this.downLine = null;
      this.titleBgFrame = null;
      this.titleFrame = null;
      this.beachBg = null;
      this.seaSprite = null;
      this.titleBg = null;
      this.mainImages = null;
      this.mainImagesMid = null;
      this.barFill = null;
      this.barCap = null;
      this.cityImage = null;
      this.forestImage = null;
      this.cupSprites = null;
      this.trackSprite = null;
      this.lockImage = null;
      this.smallCarImage = null;
      this.smallFlagImage = null;
      this.activeFont = null;
      this.arrowSprite = null;
      this.arrowPSprite = null;
   }

   /**
    * Frees the cached wallpaper. drawWallpaper reloads it because backgroundImage is null.
    */
   private void releaseWallpaper() {
      this.backgroundImage = null;
      System.gc();
   }

   /**
    * Releases the race screen if one exists. stateTimer returns to 0 in every case, so the next
    * race starts from its build step.
    */
   private void disposeRaceScreen() {
      if (this.raceScreen != null) {
         this.raceScreen.release();
         this.raceScreen = null;
         System.gc();
      }

      this.stateTimer = 0;
   }

   /**
    * Restart from confirm screen 5: stateTimer 0 makes paintScreen release the menus and build a
    * new race.
    */
   private void enterRaceState() {
      this.screenState = 2;
      this.stateTimer = 0;
   }

   /**
    * Builds the race for trackName and mode. It loads the level and config streams, collects car
    * config paths and AI levels, packs raceSetup, and creates currentRace and raceScreen. Car
    * index 0 is always the player's.
    */
   private void prepareRace() {
      this.loadingTipIndex = (this.loadingTipIndex + 1) % LocalizedStrings.loadingTips.length;
      this.statsPending = true;
      this.disposeRaceScreen();
      // In mode 1 the race is always the championship's next track, whatever trackName held.
      if (this.mode == 1) {
         this.trackName = this.save.defaultTrackName;
      }

      // Both lookups give the same value: trackSlot indexes the per-track tables and trackIndex is
      // handed to currentRace.
      int trackIndex = this.save.trackIndex(this.trackName);
      int trackSlot = this.save.trackIndex(this.trackName);
      Config levelData = new Config(ResourceLoader.openStream("/" + this.trackName + ".level"));
      Config levelConfig = new Config(ResourceLoader.openStream("/" + this.trackName + ".cfg"));
      // The mesh cache is cleared and garbage collected before the race objects are created.
      MeshSet.clearCache();
      System.gc();
      String[] configPaths = null;
      int[] levels = null;
      int opponents = 0;
      // Each mode reads a car list whose entry 0 is replaced by the player's car below, and
      // opponents is the rest. Example: four cars give three opponents and a raceSetup of 2 + 3 *
      // 3 = 11 ints.
      switch(this.mode) {
      case 0: {
         int count;
         configPaths = new String[count = this.save.trackQuickCarCount[trackSlot]];

         for(int i = 0; i < count; ++i) {
            configPaths[i] = "/" + this.save.trackQuickCarNames[trackSlot][i] + ".cfg";
         }

         levels = this.save.trackQuickCarSkills[trackSlot];
         opponents = count - 1;
         break;
      }
      case 1: {
         int championship = this.save.championshipIndex(this.save.currentChampionship);
         int count;
         configPaths = new String[count = this.save.championshipCarCount[championship]];

         for(int i = 0; i < count; ++i) {
            configPaths[i] = "/" + this.save.championshipCarNames[championship][i] + ".cfg";
         }

         levels = this.save.championshipCarSkills[championship];
         opponents = count - 1;
         break;
      }
      case 2: {
         int count;
         configPaths = new String[count = this.save.trackEnduranceCarCount[trackSlot]];

         for(int i = 0; i < count; ++i) {
            configPaths[i] = "/" + this.save.trackEnduranceCarNames[trackSlot][i] + ".cfg";
         }

         levels = this.save.trackEnduranceCarSkills[trackSlot];
         opponents = count - 1;
         break;
      }
      default:
         break;
      }

      // Layout: [0] lap count, [1] the track's trackCycleTime, then three ints per opponent. Mode
      // 2 uses 0 laps.
      int[] raceSetup = new int[2 + opponents * 3];
      switch(this.mode) {
      case 0:
         raceSetup[0] = this.save.trackCycleNum[trackSlot];
         raceSetup[1] = this.save.trackCycleTime[trackSlot];
         break;
      case 1:
         raceSetup[0] = this.save.trackCycleNum[trackSlot];
         raceSetup[1] = this.save.trackCycleTime[trackSlot];
         break;
      case 2:
         raceSetup[0] = 0;
         raceSetup[1] = this.save.trackCycleTime[trackSlot];
         break;
      default:
         break;
      }

      // Each opponent takes three slots: id, level and a random value.
      for(int i = 0; i < opponents; ++i) {
         raceSetup[2 + 3 * i] = i + 1;
         // levels[0] belongs to the player's slot, so opponent i takes levels[i + 1].
         raceSetup[2 + 3 * i + 1] = levels[i + 1];
         raceSetup[2 + 3 * i + 2] = FixedMath.random(5);
      }

      // One opponent, picked with FixedMath.random, gets its level raised by one.
      if (opponents > 0) {
         ++raceSetup[2 + 3 * FixedMath.random(opponents - 1) + 1];
      }

      // The player's car replaces entry 0 after the loops, so the mode's list decides only the
      // opponents.
      configPaths[0] = "/" + this.carName + ".cfg";
      this.currentRace = new PauseMenu(levelData, levelConfig, configPaths, raceSetup);
      this.currentRace.mode = this.mode;
      this.currentRace.trackIndex = trackIndex;
      // raceScreen draws with these two fonts. The language thread swaps them if the language
      // changes during a paused race.
      this.raceScreen = new Menu(this.smallTextFont, this.blackFont);
      System.gc();
   }

   /**
    * Takes the screen size once; all layout uses these values, and sizeChanged compares new sizes
    * against them. The version and name properties feed the about screen.
    */
   public RallyCanvas(MIDlet midlet) {
      super(midlet);
      char[][] keyboardLayout = new char[][]{{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M'}, {'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'}, {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ', ' ', ' '}};
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.appVersion = midlet.getAppProperty("MIDlet-Version");
      this.appName = midlet.getAppProperty("MIDlet-Name");
      // Only the large and small system fonts are kept in fields.
      this.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      // Menu's static screen size is set before any Menu is built.
      Menu.screenWidth = this.getWidth();
      Menu.screenHeight = this.getHeight();
   }

   /**
    * Loads "/<name>.png" through ResourceLoader.
    */
   public final Image loadPng(String name) {
      return ResourceLoader.loadImage("/" + name + ".png");
   }

   /**
    * Returns ResourceLoader's variant of the named image, or null if creating it throws.
    */
   public final Image loadVariant(String name, int variant) {
      try {
         return ResourceLoader.createVariant(name, (byte)variant);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Drops both race objects without calling raceScreen.release.
    */
   public final void releaseRace() {
      this.raceScreen = null;
      this.currentRace = null;
   }

   /**
    * Square sizes are ignored. A size with width and height swapped against the start-up size
    * means the device rotated: orientationChanged is set and sound stops. Any other size counts as
    * a return to normal and sets revertOrientation; render and state 29 consume the two flags.
    */
   public final void sizeChanged(int width, int height) {
      if (width != height) {
         if (width == this.screenHeight && height == this.screenWidth) {
            this.orientationChanged = true;
            this.revertOrientation = false;
            SoundPlayer.stopAll();
         } else {
            this.orientationChanged = false;
            this.revertOrientation = true;
         }
      }
   }

   /**
    * A rotation pauses a running race and shows the orientation warning (state 29). While
    * GameScreen.paused is set, only a "press any key" screen is drawn and the game is not
    * advanced.
    */
   public final void render(Graphics gfx) {
      if (this.orientationChanged) {
         // Only a running race is paused here. During race loading, state 29's return path
         // restores the saved state instead.
         if (this.screenState == 2 && this.stateTimer >= 200) {
            this.clearKeys();
            this.raceScreen.paused = true;
         }

         this.changeState(29);
         this.orientationChanged = false;
      }

      // While GameScreen.paused is set, sound is stopped again on every frame.
      if (GameScreen.paused) {
         SoundPlayer.stopAll();
         gfx.setClip(0, 0, this.getWidth(), this.getHeight());
         gfx.setColor(0);
         gfx.fillRect(0, 0, this.getWidth(), this.getHeight());
         this.smallTextFont.drawWithinBox(gfx, this.screenWidth >> 1, this.screenHeight >> 1, LocalizedStrings.pressAnyKey, 1025, 0, 0, this.screenWidth, this.screenHeight, 0);

         try {
            Thread.yield();
            // A 35 ms sleep per frame keeps the paused loop from spinning.
            Thread.sleep(35L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      } else {
         this.paintScreen(gfx);
      }
   }

   /**
    * Places one main-menu entry on an ellipse of radii radiusX and radiusY around (centerX,
    * centerY), then draws its image and label. The angle in degrees is scaled by 3294198 / 180
    * into the unit FixedMath.sin and cos take, and each product is shifted right by 20 to get
    * pixels. At 180 degrees the entry lands radiusX to the left of centerX, at centerY.
    */
   private void drawWheelItem(Graphics gfx, int angle, TextFont font, String label, int radiusX, int radiusY, int centerX, int centerY, int index) {
      long sin = FixedMath.sin((long)angle * 3294198L / 180L);
      int x = (int)((long)radiusX * FixedMath.cos((long)angle * 3294198L / 180L) >> 20) + centerX;
      int y = (int)((long)radiusY * sin >> 20) + centerY;
      // Full-size images for every main-menu entry load on first use. mainImagesMid holds variant
      // 0 of each, used for unselected entries.
      if (this.mainImages == null) {
         this.mainImages = new Image[LocalizedStrings.mainMenu.length];

         for(int i = 0; i < this.mainImages.length; ++i) {
            this.mainImages[i] = this.loadPng("main" + i);
         }
      }

      if (this.mainImagesMid == null) {
         this.mainImagesMid = new Image[LocalizedStrings.mainMenu.length];

         for(int i = 0; i < this.mainImagesMid.length; ++i) {
            this.mainImagesMid[i] = this.loadVariant("main" + i, 0);
         }
      }

      int width = this.mainImages[index].getWidth();
      int height = this.mainImages[index].getHeight();
      // The selected entry also draws the title frame at the right screen edge (anchor 24 is TOP |
      // RIGHT), centred vertically, with its image and label placed from the ellipse point.
      if (index == this.currentIndex) {
         if (this.titleBgFrame == null) {
            this.titleBgFrame = this.loadPng("title_bg2");
         }

         if (this.titleFrame == null) {
            this.titleFrame = this.loadPng("title_frame");
         }

         int frameHeight = this.titleBgFrame.getHeight() - 3;
         gfx.drawImage(this.titleBgFrame, this.screenWidth, this.screenHeight - frameHeight >> 1, 24);
         gfx.drawImage(this.titleFrame, this.screenWidth, this.screenHeight - frameHeight >> 1, 24);
         gfx.drawImage(this.mainImages[index], x, y + height / 2 + 5, 36);
         font.drawTextSpaced(gfx, x + width, y - 4, label, 2, -2);
      } else {
         gfx.drawImage(this.mainImagesMid[index], x + width / 2, y + height / 2, 36);
         font.drawTextSpaced(gfx, x, y - 5, label, 2, -2);
      }
   }

   /**
    * Beach scene: tiled wallpaper, the beach image at y 133, two sea sprites along the bottom,
    * then the title and bottom bars.
    */
   private void drawMenuBackground(Graphics gfx) {
      this.drawWallpaper(gfx, "/background.png");
      if (this.seaSprite == null) {
         this.seaSprite = new Sprite("sea");
      }

      if (this.beachBg == null) {
         this.beachBg = this.loadPng("beach_bg");
      }

      gfx.drawImage(this.beachBg, 0, 133, 20);
      this.seaSprite.draw(gfx, 0, this.screenHeight - 19);
      this.seaSprite.draw(gfx, this.screenWidth >> 1, this.screenHeight - 19);
      this.drawTitleBar(gfx);
      this.drawBottomBar(gfx);
   }

   /**
    * Flat fill plus the bottom bar, drawn behind menus opened from a paused race.
    */
   private void drawPlainBackground(Graphics gfx) {
      gfx.setColor(615641);
      gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.drawBottomBar(gfx);
   }

   private void drawTitleBar(Graphics gfx) {
      if (this.titleBg == null) {
         this.titleBg = this.loadPng("title_bg");
      }

      gfx.drawImage(this.titleBg, 0, 0, 0);
   }

   /**
    * Tiles bottom_bg along the bottom edge (anchor 36 is BOTTOM | LEFT). Example: a 64 px tile on
    * a 240 px screen gives 240 / 64 + 1 = 4 tiles covering 256 px.
    */
   private void drawBottomBar(Graphics gfx) {
      if (this.bottomBg == null) {
         this.bottomBg = this.loadPng("bottom_bg");
      }

      int width = this.bottomBg.getWidth();
      int tiles = this.screenWidth / width + 1;

      for(int i = 0; i < tiles; ++i) {
         gfx.drawImage(this.bottomBg, i * width, this.screenHeight, 36);
      }

   }

   /**
    * Draws the wallpaper at path, tiled across the width. The image reloads only when path differs
    * from the cached backgroundPath or after releaseWallpaper, so alternating between two paths
    * reloads on every switch.
    */
   public final void drawWallpaper(Graphics gfx, String path) {
      if (this.backgroundImage == null || this.backgroundPath == null || !path.equals(this.backgroundPath)) {
         this.backgroundImage = ResourceLoader.loadImage(path);
         this.backgroundWidth = this.backgroundImage.getWidth();
         this.backgroundTiles = this.screenWidth / this.backgroundWidth + 1;
         this.backgroundPath = path;
         System.gc();
      }

      gfx.setColor(16777215);

      for(int i = 0; i < this.backgroundTiles; ++i) {
         gfx.drawImage(this.backgroundImage, i * this.backgroundWidth, 0, 20);
      }

   }

   /**
    * Draws seven wheel slots 22 degrees apart, from 114 to 246 degrees, so slot 3 sits at 180
    * degrees, the point furthest left of the ellipse centred on the right screen edge. Slot 0
    * shows currentIndex + 3 and each next slot one item earlier, so slot 3 always shows
    * currentIndex.
    */
   public final void drawMainMenuWheel(Graphics gfx, String title, String[] items) {
      int centerX = this.screenWidth;
      this.blackFont.drawTextSpaced(gfx, this.screenWidth + title.length() * 2 - 5, 40, title, 4100, -2);
      int index = (this.currentIndex + 3 + items.length) % items.length;

      for(int slot = 0; slot < 7; ++slot) {
         int angle = slot * 22 + 114;
         // The selected item is nudged 2 degrees further round while the wheel is at rest.
         if (index == this.currentIndex && !this.scrolling) {
            this.drawWheelItem(gfx, angle + this.scrollOffset + 2, this.blackFont, items[index], 221, 100, centerX, this.screenHeight >> 1, index);
         } else {
            this.drawWheelItem(gfx, angle + this.scrollOffset, this.blackFont, items[index], 221, 100, centerX, this.screenHeight >> 1, index);
         }

         index = (index - 1 + items.length) % items.length;
      }

      // One step turns the wheel 25 degrees. That already exceeds the 22-degree slot spacing, so
      // the selection changes and the offset resets after a single frame.
      if (this.scrolling) {
         if (this.scrollRight) {
            this.scrollOffset += 25;
         } else {
            this.scrollOffset -= 25;
         }

         if (Math.abs(this.scrollOffset) > 22) {
            this.scrollOffset = 0;
            // Moving right goes to the next item and left to the previous one, both wrapping over
            // mainMenu.
            this.currentIndex = !this.scrollRight ? (this.currentIndex - 1 + LocalizedStrings.mainMenu.length) % LocalizedStrings.mainMenu.length : (this.currentIndex + 1) % LocalizedStrings.mainMenu.length;
            this.scrolling = false;
         }
      }

   }

   /**
    * White rounded box across 7/8 of the width in the lower part of the screen, holding the
    * selected track's description. The text block is laid out once per textBlockId, and
    * drawSelection raises the id when the track changes so the new description is laid out. The
    * upFrame and downFrame arrows show when TextFont.scrollHints reports 1, 2 or 3.
    */
   public final void drawDescriptionBox(Graphics gfx) {
      int x = this.screenWidth >> 4;
      int y = this.screenHeight * 7 / 12;
      int width = this.screenWidth * 7 / 8;
      int height = this.screenHeight >> 2;
      gfx.setColor(16777215);
      gfx.fillRoundRect(x, y, width, height, 10, 10);
      gfx.setColor(13428970);
      gfx.drawRoundRect(x, y, width, height, 10, 10);
      short[] block;
      if ((block = TextFont.getTextBlock(this.textBlockId)) == null) {
         int innerWidth = width - 12;
         TextFont.layoutTextBlock(LocalizedStrings.trackDescriptions[this.currentIndex], x + 6, y + 6, innerWidth, height - 12, innerWidth / 2, 0, 2049, 2, 0, 10000, this.textFont, false);
         block = TextFont.getTextBlock(this.textBlockId);
      }

      block[11] = 1;
      TextFont.drawTextBlock(gfx, this.textBlockId);
      gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
      if (this.arrowPSprite == null) {
         this.arrowPSprite = new Sprite("arrow_p");
      }

      if (TextFont.scrollHints(this.textBlockId) == 1) {
         this.arrowPSprite.drawFrame(gfx, this.screenWidth >> 1, y + 6, this.upFrame);
      } else if (TextFont.scrollHints(this.textBlockId) == 2) {
         this.arrowPSprite.drawFrame(gfx, this.screenWidth >> 1, y + height - 6, this.downFrame);
      } else if (TextFont.scrollHints(this.textBlockId) == 3) {
         this.arrowPSprite.drawFrame(gfx, this.screenWidth >> 1, y + 6, this.upFrame);
         this.arrowPSprite.drawFrame(gfx, this.screenWidth >> 1, y + height - 6, this.downFrame);
      }
   }

   // Draws the four stat bars; while animating, each row slides in before the next one starts.
   private void drawCarStats(Graphics gfx) {
      if (this.barFill == null) {
         this.barFill = this.loadPng("huitiao");
      }

      if (this.barCap == null) {
         this.barCap = this.loadPng("xuecao");
      }

      // Four stats of the selected car, drawn top to bottom and labelled by statLabels entries 1
      // to 4.
      int[] stats = new int[]{this.save.carTopSpeed[this.currentIndex], this.save.carAcceleration[this.currentIndex], this.save.carSteerWheel[this.currentIndex], this.save.carGrip[this.currentIndex]};
      int top = this.screenHeight / 5 - 24;
      int left = this.screenWidth / 5;
      // Each row is drawn 100 px left of its slide value, so with slide values reset to 0 a row
      // starts at x = -100.
      int x1 = this.slideX1 - 100;
      int x2 = this.slideX2 - 100;
      int x3 = this.slideX3 - 100;
      int x4 = this.slideX4 - 100;
      // Example with left 48 on a 240 px screen: row 1 is drawn at -100, then at -20, and on the
      // third frame its x of 60 is not below 48, so it settles at 48 and row 2 starts sliding on
      // that same frame.
      if (this.statsAnimating) {
         if (x1 < left) {
            this.blackFont.drawTextSpaced(gfx, x1, top + 20, LocalizedStrings.statLabels[1], 2, -2);
            gfx.drawImage(this.barCap, x1, top + 24 + 12, 0);

            // A row draws the cap image at its x, then 10 - stat * 2 fill images 9 px apart
            // starting at slot stat * 2. A stat of 3 draws fills in slots 6 to 9.
            for(int i = 0; i < 10 - stats[0] * 2; ++i) {
               gfx.drawImage(this.barFill, x1 + (stats[0] * 2 + i) * 9 + 1, top + 24 + 12, 0);
            }

            this.slideX1 += 80;
            return;
         }

         this.blackFont.drawTextSpaced(gfx, left, top + 20, LocalizedStrings.statLabels[1], 2, -2);
         gfx.drawImage(this.barCap, left, top + 24 + 12, 0);

         for(int i = 0; i < 10 - stats[0] * 2; ++i) {
            gfx.drawImage(this.barFill, left + (stats[0] * 2 + i) * 9 + 1, top + 24 + 12, 0);
         }

         if (x2 < left) {
            this.blackFont.drawTextSpaced(gfx, x2, top + 40, LocalizedStrings.statLabels[2], 2, -2);
            gfx.drawImage(this.barCap, x2, top + 48 + 8, 0);

            for(int i = 0; i < 10 - stats[1] * 2; ++i) {
               gfx.drawImage(this.barFill, x2 + (stats[1] * 2 + i) * 9 + 1, top + 48 + 8, 0);
            }

            this.slideX2 += 80;
            return;
         }

         this.blackFont.drawTextSpaced(gfx, left, top + 40, LocalizedStrings.statLabels[2], 2, -2);
         gfx.drawImage(this.barCap, left, top + 48 + 8, 0);

         for(int i = 0; i < 10 - stats[1] * 2; ++i) {
            gfx.drawImage(this.barFill, left + (stats[1] * 2 + i) * 9 + 1, top + 48 + 8, 0);
         }

         if (x3 < left) {
            this.blackFont.drawTextSpaced(gfx, x3, top + 60, LocalizedStrings.statLabels[3], 2, -2);
            gfx.drawImage(this.barCap, x3, top + 72 + 4, 0);

            for(int i = 0; i < 10 - stats[2] * 2; ++i) {
               gfx.drawImage(this.barFill, x3 + (stats[2] * 2 + i) * 9 + 1, top + 72 + 4, 0);
            }

            this.slideX3 += 80;
            return;
         }

         this.blackFont.drawTextSpaced(gfx, left, top + 60, LocalizedStrings.statLabels[3], 2, -2);
         gfx.drawImage(this.barCap, left, top + 72 + 4, 0);

         for(int i = 0; i < 10 - stats[2] * 2; ++i) {
            gfx.drawImage(this.barFill, left + (stats[2] * 2 + i) * 9 + 1, top + 72 + 4, 0);
         }

         if (x4 < left) {
            this.blackFont.drawTextSpaced(gfx, x4, top + 80, LocalizedStrings.statLabels[4], 2, -2);
            gfx.drawImage(this.barCap, x4, top + 96, 0);

            for(int i = 0; i < 10 - stats[3] * 2; ++i) {
               gfx.drawImage(this.barFill, x4 + (stats[3] * 2 + i) * 9 + 1, top + 96, 0);
            }

            this.slideX4 += 80;
            return;
         }

         this.blackFont.drawTextSpaced(gfx, left, top + 80, LocalizedStrings.statLabels[4], 2, -2);
         gfx.drawImage(this.barCap, left, top + 96, 0);

         for(int i = 0; i < 10 - stats[3] * 2; ++i) {
            gfx.drawImage(this.barFill, left + (stats[3] * 2 + i) * 9 + 1, top + 96, 0);
         }

         // All rows have settled: the slide values are reset so the next car change slides in from
         // -100 again.
         this.slideX4 = 0;
         this.slideX3 = 0;
         this.slideX2 = 0;
         this.slideX1 = 0;
         this.statBase = 0;
         this.statsAnimating = false;
         return;
      }

      // Without an animation all four rows are drawn in place.
      this.blackFont.drawTextSpaced(gfx, left, top + 20, LocalizedStrings.statLabels[1], 2, -2);
      gfx.drawImage(this.barCap, left, top + 24 + 12, 0);

      for(int i = 0; i < 10 - stats[0] * 2; ++i) {
         gfx.drawImage(this.barFill, left + (stats[0] * 2 + i) * 9 + 1, top + 24 + 12, 0);
      }

      this.blackFont.drawTextSpaced(gfx, left, top + 40, LocalizedStrings.statLabels[2], 2, -2);
      gfx.drawImage(this.barCap, left, top + 48 + 8, 0);

      for(int i = 0; i < 10 - stats[1] * 2; ++i) {
         gfx.drawImage(this.barFill, left + (stats[1] * 2 + i) * 9 + 1, top + 48 + 8, 0);
      }

      this.blackFont.drawTextSpaced(gfx, left, top + 60, LocalizedStrings.statLabels[3], 2, -2);
      gfx.drawImage(this.barCap, left, top + 72 + 4, 0);

      for(int i = 0; i < 10 - stats[2] * 2; ++i) {
         gfx.drawImage(this.barFill, left + (stats[2] * 2 + i) * 9 + 1, top + 72 + 4, 0);
      }

      this.blackFont.drawTextSpaced(gfx, left, top + 80, LocalizedStrings.statLabels[4], 2, -2);
      gfx.drawImage(this.barCap, left, top + 96, 0);

      for(int i = 0; i < 10 - stats[3] * 2; ++i) {
         gfx.drawImage(this.barFill, left + (stats[3] * 2 + i) * 9 + 1, top + 96, 0);
      }

   }

   /**
    * Picks the forest backdrop for the track indices listed here and the city backdrop for every
    * other track, dropping the unused image.
    */
   private void drawScenery(Graphics gfx, int x, int y) {
      int track;
      if ((track = this.save.trackIndex(this.save.trackNames[this.currentIndex])) != 2 && track != 5 && track != 6 && track != 8) {
         if (this.cityImage == null) {
            this.cityImage = this.loadPng("city");
         }

         gfx.drawImage(this.cityImage, x, y, 0);
         this.forestImage = null;
      } else {
         if (this.forestImage == null) {
            this.forestImage = this.loadPng("forest");
         }

         gfx.drawImage(this.forestImage, x, y, 0);
         this.cityImage = null;
      }
   }

   /**
    * Shared body of car select (kind 0) and track select (kind 1): title, selected name, 3D
    * preview, lock icon, arrows, and the stats or the description box.
    */
   private void drawSelection(Graphics gfx, String title, Image[] images, String[] names, int kind) {
      this.blackFont.drawTextSpaced(gfx, this.screenWidth + title.length() * 2 - 5, 32, title, 4100, -2);
      if (kind == 1) {
         // Track change, phase 1: scenery and name move left 40 px per frame. Once they pass half
         // the screen width the index steps in selectDirection, the preview and description are
         // dropped for rebuilding, and phase 2 starts. On a 240 px screen each phase takes four
         // frames.
         if (this.slideOut) {
            this.drawScenery(gfx, -this.slideStep * 40, 39);
            this.activeFont.drawTextSpaced(gfx, -this.slideStep++ * 40, 49, names[this.currentIndex], 2, -2);
            if (this.slideStep * 40 > this.screenWidth / 2) {
               if (this.selectDirection == 0) {
                  // Wraps over trackCount in both directions.
                  this.currentIndex = (this.currentIndex - 1 + this.save.trackCount) % this.save.trackCount;
               } else if (this.selectDirection == 1) {
                  this.currentIndex = (this.currentIndex + 1) % this.save.trackCount;
               }

               this.trackPreview = null;
               this.slideOut = false;
               this.slideIn = true;
               this.slideStep = 0;
               ++this.textBlockId;
            }
         } else if (this.slideIn) {
            // Phase 2: the new scenery enters from -screenWidth / 2 and stops once its x would
            // pass 0.
            this.drawScenery(gfx, -this.screenWidth / 2 + this.slideStep++ * 40, 39);
            this.activeFont.drawTextSpaced(gfx, -this.screenWidth / 2 + this.slideStep * 40, 49, names[this.currentIndex], 2, -2);
            if (-this.screenWidth / 2 + this.slideStep * 40 > 0) {
               this.slideIn = false;
               this.slideStep = 0;
            }
         } else {
            this.drawScenery(gfx, 0, 39);
            this.activeFont.drawTextSpaced(gfx, 5, 49, names[this.currentIndex], 2, -2);
         }
      }

      if (kind == 0) {
         int x = this.screenWidth >> 4;
         this.activeFont.drawTextSpaced(gfx, x, 39, names[this.currentIndex], 2, -1);
      }

      if (kind == 0) {
         // The carousel shows the selected car, and its update also receives the key states.
         this.carCarousel.select(this.currentIndex);
         gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
         this.carCarousel.update(gfx, this.getKeyStates());
         // Keeps the carousel item's transform so that a rebuilt carCarousel can restore the car's
         // orientation.
         this.selectedTransform = ((MenuItem)this.carCarousel.items[this.currentIndex]).owner;
         gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
         // carStatus 1 marks a locked car; selectCar only accepts 0.
         if (this.save.carStatus[this.currentIndex] == 1) {
            if (this.lockImage == null) {
               this.lockImage = this.loadPng("suo");
            }

            int width = this.lockImage.getWidth();
            gfx.drawImage(this.lockImage, this.screenWidth - width >> 1, this.screenHeight * 3 >> 2, 20);
         }
      } else if (kind == 1) {
         if (this.trackPreview == null) {
            String trackId = this.save.trackNames[this.currentIndex];
            // The preview is built only when missing, so it follows each change of track.
            this.trackPreview = new Menu(trackId, "2", 0, this.screenHeight >> 3, this.screenHeight / 2, this.screenWidth, -200, 120, -150, 1);
         }

         this.trackPreview.update(gfx, this.getKeyStates());
         gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
         if (this.save.trackStatus[this.currentIndex] == 1) {
            if (this.lockImage == null) {
               this.lockImage = this.loadPng("suo");
            }

            int width = this.lockImage.getWidth();
            gfx.drawImage(this.lockImage, this.screenWidth - width >> 1, (this.screenHeight >> 3) * 3, 20);
         }
      }

      // The arrows sit at the carousel's height for cars and at 3/8 of the screen height for
      // tracks.
      if (kind == 0) {
         this.drawArrows(gfx, this.screenWidth >> 3, this.screenHeight * 3 >> 2, kind);
      } else {
         this.drawArrows(gfx, this.screenWidth >> 3, (this.screenHeight >> 3) * 3, kind);
      }

      if (kind == 0) {
         this.drawCarStats(gfx);
      } else if (kind == 1) {
         this.drawDescriptionBox(gfx);
      }
   }

   /**
    * Both arrows share arrowSprite. A pressed side plays the animation set by its key handler
    * until the sprite reports finished, then setAnimation(-1) resets it and the side shows its
    * idle frame again.
    */
   private void drawArrows(Graphics gfx, int x, int y, int kind) {
      if (this.leftAnimating) {
         if (!this.arrowSprite.finished) {
            this.arrowSprite.draw(gfx, x, y);
         } else {
            this.arrowSprite.setAnimation(-1);
            this.leftAnimating = false;
         }
      } else {
         this.arrowSprite.drawFrame(gfx, x, y, this.leftIdleFrame);
      }

      if (this.rightAnimating) {
         if (!this.arrowSprite.finished) {
            this.arrowSprite.draw(gfx, this.screenWidth - x, y);
         } else {
            this.arrowSprite.setAnimation(-1);
            this.rightAnimating = false;
         }
      } else {
         this.arrowSprite.drawFrame(gfx, this.screenWidth - x, y, this.rightIdleFrame);
      }
   }

   /**
    * Draws the selected championship: its name, each race with track icon, lock, best lap and cup,
    * a tiled divider, arrows, and progress toward rewards still locked. Only three cup sprites
    * exist, so tracks must hold at most three entries.
    */
   public final void drawChampionshipSelect(Graphics gfx, String title, String[] names, int[] results, int[] lockedFlags, String[] tracks, String[] rewardIds, int[] rewardPoints, int[] rewardTypes) {
      if (this.cupSprites == null) {
         this.cupSprites = new Sprite[3];
         this.cupSprites[0] = new Sprite("cup");
         // Copies of the first cup sprite, so each row plays its own animation.
         this.cupSprites[1] = new Sprite(this.cupSprites[0]);
         this.cupSprites[2] = new Sprite(this.cupSprites[0]);
      }

      if (this.trackSprite == null) {
         this.trackSprite = new Sprite("track");
      }

      if (this.lockImage == null) {
         this.lockImage = this.loadPng("suo");
      }

      if (this.smallCarImage == null) {
         this.smallCarImage = this.loadPng("smallcar");
      }

      if (this.smallFlagImage == null) {
         this.smallFlagImage = this.loadPng("smallflag");
      }

      // lockedFlags is championshipStatus, where 1 means locked.
      int locked = lockedFlags[this.currentIndex];
      this.blackFont.drawTextSpaced(gfx, this.screenWidth + title.length() * 2 - 3, 38, title, 4100, -2);
      this.blackFont.drawTextSpaced(gfx, this.screenWidth >> 4, (this.screenHeight >> 3) + 10, names[this.currentIndex], 2, -2);
      int top = this.screenHeight * 5 >> 4;
      int rowHeight = this.screenHeight * 3 >> 4;

      for(int i = 0; i < tracks.length; ++i) {
         int track = this.save.trackIndex(tracks[i]);
         String trackTitle = LocalizedStrings.trackNames[track];
         this.trackSprite.drawFrame(gfx, (this.screenWidth >> 3) + 10, top + rowHeight * i + 10, track);
         int championship = this.save.championshipIndex(this.save.currentChampionship);
         int active = this.save.findActiveChampionshipIndex();
         int raceNumber = this.save.findTrackIndexByChampionshipName(this.save.currentChampionship, this.save.defaultTrackName);
         // A race shows a lock when the whole championship is locked, or when its
         // championshipHasOver entry is 1 and the race lies beyond the reachable one: after the
         // current race for the active championship, after the first race for any other.
         if (locked == 1 || this.save.championshipHasOver[this.currentIndex] == 1 && championship == active && i > raceNumber || this.save.championshipHasOver[this.currentIndex] == 1 && championship != active && i > 0) {
            gfx.drawImage(this.lockImage, this.screenWidth >> 3, top + rowHeight * i, 0);
         }

         // The next race to run is highlighted: the current race in the current championship, the
         // first race elsewhere.
         if (locked == 0 && (championship != this.currentIndex && i == 0 || championship == this.currentIndex && i == raceNumber)) {
            this.activeFont.drawTextSpaced(gfx, this.screenWidth / 3 - 4, top + rowHeight * i, trackTitle, 2, -2);
         } else {
            this.blackFont.drawTextSpaced(gfx, this.screenWidth / 3 - 4, top + rowHeight * i, trackTitle, 2, -2);
            gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
         }

         // Best lap of that track, formatted as mm:ss:hh.
         this.blackFont.drawTextSpaced(gfx, this.screenWidth / 3 - 15 + 10, top + rowHeight * i + 17, "   " + this.formatTime(this.save.bestLapTimes[track]), 2, -2);
         // results holds the championship's cup entries, one animation number per race.
         this.cupSprites[i].setAnimation(results[i]);
         this.cupSprites[i].draw(gfx, (this.screenWidth * 8 >> 3) - 15 + 2, top + 35 + rowHeight * i);
      }

      if (this.championLine == null) {
         this.championLine = this.loadPng("championline");
      }

      int width = this.championLine.getWidth();
      int height = this.championLine.getHeight();
      int lineWidth = this.screenWidth * 3 >> 2;
      int lineX = this.screenWidth >> 3;
      int lineY = this.screenHeight * 7 >> 3;
      // Divider tiles cover 3/4 of the width, with one extra tile for the remainder.
      int tiles = lineWidth / width + 1;

      for(int i = 0; i < tiles; ++i) {
         gfx.drawImage(this.championLine, lineX + i * width, lineY - height / 2, 0);
      }

      this.drawArrows(gfx, (this.screenWidth * 3 >> 5) - 6, lineY, 2);

      // "points/target" shows only for rewards still locked: a car icon on the left for type 0 and
      // a flag at the centre for type 1. Example: 12 points toward 30 shows "12/30".
      for(int i = 0; i < rewardIds.length; ++i) {
         if (rewardTypes[i] == 0 && this.save.carStatus[this.save.findCarIndex(rewardIds[i])] == 1) {
            int iconX = this.screenWidth / 6 - 10;
            int iconWidth = this.smallCarImage.getWidth();
            int iconHeight = this.smallCarImage.getHeight();
            gfx.drawImage(this.smallCarImage, iconX, lineY - iconHeight / 2, 0);
            this.blackFont.drawTextSpaced(gfx, iconX + iconWidth, lineY - iconHeight / 4, "" + this.save.championshipCurPoints[this.currentIndex] + "/" + rewardPoints[i], 2, -1);
         }

         if (rewardTypes[i] == 1 && this.save.championshipStatus[this.save.championshipIndex(rewardIds[i])] == 1) {
            int iconX = (this.screenWidth >> 1) + 2;
            int iconWidth = this.smallFlagImage.getWidth();
            int iconHeight = this.smallFlagImage.getHeight();
            gfx.drawImage(this.smallFlagImage, iconX, lineY - iconHeight / 2, 0);
            this.blackFont.drawTextSpaced(gfx, iconX + iconWidth, lineY - iconHeight / 4, "" + this.save.championshipCurPoints[this.currentIndex] + "/" + rewardPoints[i], 2, -1);
         }
      }

   }

   /**
    * Rows are 24 px apart, centred in [top, top + height]. A title takes one extra row. When
    * toggles is true, rows 0 to 2 are on/off switches for sound, vibration and hintsEnabled.
    */
   public final void drawMenuList(Graphics gfx, String title, String[] items, boolean toggles, TextFont font, int top, int height) {
      gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
      int y;
      if (title != null) {
         // Example: two items with a title in a 320 px area from top 0 start at y = (320 - 3 * 24)
         // / 2 = 124.
         y = top + (height - (items.length + 1) * 24) / 2;
      } else {
         y = top + (height - items.length * 24) / 2;
      }

      if (title != null) {
         font.drawText(gfx, this.screenWidth / 2, y, title, 1);
         y += 24;
      }

      int labelX;
      int slashX;
      // ru and tr labels get a 10 px gap around the centre instead of 5.
      if (!this.locale.equals("ru") && !this.locale.equals("tr")) {
         labelX = (this.screenWidth >> 1) - 5;
         slashX = labelX + 30 + 5;
      } else {
         labelX = (this.screenWidth >> 1) - 10;
         slashX = labelX + 30 + 10;
      }

      // offLabel starts 5 px right of the slash.
      int offX = slashX + 5;

      for(int i = 0; i < items.length; ++i) {
         // In toggle mode the selected row draws its label and slash in font, then onLabel and
         // offLabel with the current setting in highlightFont. Rows 3 and 4 are centred in
         // highlightFont.
         if (this.currentIndex == i) {
            if (toggles) {
               if (i <= 2) {
                  font.drawTextSpaced(gfx, slashX, y, "/", 2, 0);
                  font.drawText(gfx, labelX, y, items[i], 4);
               }

               if (this.currentIndex == 0) {
                  if (GameScreen.soundEnabled) {
                     this.highlightFont.drawTextSpaced(gfx, slashX, y, LocalizedStrings.onLabel, 4, 0);
                     font.drawTextSpaced(gfx, offX, y, LocalizedStrings.offLabel, 2, 0);
                  } else {
                     font.drawTextSpaced(gfx, slashX, y, LocalizedStrings.onLabel, 4, 0);
                     this.highlightFont.drawTextSpaced(gfx, offX, y, LocalizedStrings.offLabel, 2, 0);
                  }
               }

               if (this.currentIndex == 1) {
                  if (GameScreen.vibrationOn) {
                     this.highlightFont.drawTextSpaced(gfx, slashX, y, LocalizedStrings.onLabel, 4, 0);
                     font.drawTextSpaced(gfx, offX, y, LocalizedStrings.offLabel, 2, 0);
                  } else {
                     font.drawTextSpaced(gfx, slashX, y, LocalizedStrings.onLabel, 4, 0);
                     this.highlightFont.drawTextSpaced(gfx, offX, y, LocalizedStrings.offLabel, 2, 0);
                  }
               }

               if (this.currentIndex == 2) {
                  if (this.hintsEnabled) {
                     this.highlightFont.drawTextSpaced(gfx, slashX, y, LocalizedStrings.onLabel, 4, 0);
                     font.drawTextSpaced(gfx, offX, y, LocalizedStrings.offLabel, 2, 0);
                  } else {
                     font.drawTextSpaced(gfx, slashX, y, LocalizedStrings.onLabel, 4, 0);
                     this.highlightFont.drawTextSpaced(gfx, offX, y, LocalizedStrings.offLabel, 2, 0);
                  }
               }

               if (this.currentIndex == 3) {
                  this.highlightFont.drawTextSpaced(gfx, this.screenWidth / 2, y, items[this.currentIndex], 1, 0);
               }

               if (this.currentIndex == 4) {
                  this.highlightFont.drawTextSpaced(gfx, this.screenWidth / 2, y, items[this.currentIndex], 1, 0);
               }
            } else {
               this.highlightFont.drawTextSpaced(gfx, this.screenWidth / 2, y, items[i], 1, 0);
            }
         } else if (toggles) {
            if (i <= 2) {
               font.drawTextSpaced(gfx, slashX, y, "/", 2, 0);
               font.drawText(gfx, labelX, y, items[i], 4);
               font.drawTextSpaced(gfx, slashX, y, LocalizedStrings.onLabel, 4, 0);
               font.drawTextSpaced(gfx, offX, y, LocalizedStrings.offLabel, 2, 0);
            } else {
               font.drawTextSpaced(gfx, this.screenWidth >> 1, y, items[i], 1, 0);
            }
         } else {
            font.drawText(gfx, this.screenWidth >> 1, y, items[i], 1);
         }

         y += 24;
      }

   }

   /**
    * Lists the current championship's tracks and reward progress, centred in the clip. The start y
    * leaves 2/3 of the free height above the list. The current race is highlighted, car rewards
    * show the car's display name and championship rewards the raw id, each followed by
    * "points/target".
    */
   public final void drawChampionshipOverview(Graphics gfx, String title, String[] tracks, String[] rewards, int[] points, int[] types) {
      int y = (gfx.getClipHeight() - 24 * (tracks.length + 3)) * 2 / 3;
      this.textFont.drawText(gfx, gfx.getClipWidth() / 2, y, title, 1);
      int rowY = y + 48;

      for(int i = 0; i < tracks.length; ++i) {
         if (this.save.defaultTrackName.equals(tracks[i])) {
            this.highlightFont.drawText(gfx, gfx.getClipWidth() / 2, rowY, this.save.trackTitle(tracks[i]), 1);
         } else {
            this.textFont.drawText(gfx, gfx.getClipWidth() / 2, rowY, this.save.trackTitle(tracks[i]), 1);
         }

         rowY += 24;
      }

      for(int i = 0; i < rewards.length; ++i) {
         if (types[i] == 0) {
            this.textFont.drawText(gfx, gfx.getClipWidth() / 2, rowY, this.save.getCarDisplayName(rewards[i]) + "  " + this.save.championshipCurPoints[this.save.championshipIndex(this.save.currentChampionship)] + "/" + points[i], 1);
         }

         if (types[i] == 1) {
            this.textFont.drawText(gfx, gfx.getClipWidth() / 2, rowY, rewards[i] + "  " + this.save.championshipCurPoints[this.save.championshipIndex(this.save.currentChampionship)] + "/" + points[i], 1);
         }

         rowY += 24;
      }

   }

   /**
    * Returns "" when label already ends with ':', and ":" otherwise. Example: "Lap:" gives "" and
    * "Lap" gives ":".
    */
   private String colonSuffix(String label) {
      return label.indexOf(":", label.length() - 1) != -1 ? "" : ":";
   }

   // Stores the finished race's results once, builds the result table and saves progress.
   private void recordResults(Graphics gfx) {
      if (this.statsPending) {
         int distance = 0;

         int position;
         // The player's row is the one whose first entry is 0, since prepareRace numbers opponents
         // from 1. Its index is the finishing position, 0 for first, and its second entry is the
         // distance.
         for(position = 0; position < this.currentRace.results.length; ++position) {
            if (this.currentRace.results[position][0] == 0) {
               distance = this.currentRace.results[position][1];
               break;
            }
         }

         if (this.mode == 0) {
            int track = this.save.trackIndex(this.trackName);
            int laps;
            // currentRace.lapTimes holds running totals. The inner loop keeps only its last pass,
            // so each lap becomes its total minus the previous total. Example: totals 61000,
            // 124500 and 190000 give laps 61000, 63500 and 65500.
            int[] lapTimes = new int[laps = this.save.trackCycleNum[track]];

            for(int lap = 0; lap < laps; ++lap) {
               if (lap == 0) {
                  lapTimes[0] = this.currentRace.lapTimes[0];
               } else {
                  for(int prev = 0; prev < lap; ++prev) {
                     lapTimes[lap] = this.currentRace.lapTimes[lap] - this.currentRace.lapTimes[prev];
                  }
               }
            }

            // Any lap faster than the track record replaces it.
            for(int i = 0; i < lapTimes.length; ++i) {
               if (lapTimes[i] < this.save.bestLapTimes[track]) {
                  this.save.bestLapTimes[track] = lapTimes[i];
               }
            }

            // Table rows: track name, position (1-based), one row per lap, then the best lap.
            this.statRows = new String[3 + laps][2];
            this.statRows[0][0] = LocalizedStrings.trackNames[track];
            this.statRows[0][1] = "";
            this.statRows[1][0] = LocalizedStrings.positionLabel + this.colonSuffix(LocalizedStrings.positionLabel);
            this.statRows[1][1] = "" + (position + 1);

            for(int lap = 0; lap < laps; ++lap) {
               this.statRows[2 + lap][0] = LocalizedStrings.lapText + (lap + 1) + this.colonSuffix(LocalizedStrings.lapText);
               this.statRows[2 + lap][1] = this.formatTime(lapTimes[lap]);
            }

            this.statRows[2 + laps][0] = LocalizedStrings.bestLapLabel + this.colonSuffix(LocalizedStrings.bestLapLabel);
            this.statRows[2 + laps][1] = this.formatTime(this.save.bestLapTimes[track]);
         } else if (this.mode == 2) {
            int track = this.save.trackIndex(this.trackName);
            // Only a longer distance replaces the track's best.
            if (distance > this.save.bestDistances[track]) {
               this.save.bestDistances[track] = distance;
            }

            // One decimal place: a distance of 12345 becomes "12.3KM".
            String km = "" + distance / 1000 + "." + distance / 100 % 10 + "KM";
            String bestKm = "" + this.save.bestDistances[track] / 1000 + "." + this.save.bestDistances[track] / 100 % 10 + "KM";
            this.statRows = new String[5][2];
            this.statRows[0][0] = LocalizedStrings.trackNames[track];
            this.statRows[0][1] = "";
            this.statRows[1][0] = LocalizedStrings.nameLabel + this.colonSuffix(LocalizedStrings.nameLabel);
            this.statRows[1][1] = this.save.playerName.toUpperCase();
            this.statRows[2][0] = LocalizedStrings.timeText + this.colonSuffix(LocalizedStrings.timeText);
            this.statRows[2][1] = this.currentRace.formatTime(this.currentRace.elapsedTime);
            this.statRows[3][0] = LocalizedStrings.distanceText + this.colonSuffix(LocalizedStrings.distanceText);
            this.statRows[3][1] = km;
            this.statRows[4][0] = LocalizedStrings.bestDistanceLabel + this.colonSuffix(LocalizedStrings.bestDistanceLabel);
            this.statRows[4][1] = bestKm;
         } else if (this.mode == 1) {
            int championship = this.save.championshipIndex(this.save.currentChampionship);
            int race = this.save.findTrackIndexInChampionship(this.save.defaultTrackName, championship);
            // Adds the points for this position from the championship's points table and stores
            // the position as this race's cup entry.
            this.save.championshipCurPoints[championship] += this.save.championshipPoints[championship][position];
            this.save.championshipCupTypes[championship][race] = position;
            int track = this.save.trackIndex(this.trackName);
            int laps;
            int[] lapTimes = new int[laps = this.save.trackCycleNum[track]];

            for(int lap = 0; lap < laps; ++lap) {
               if (lap == 0) {
                  lapTimes[0] = this.currentRace.lapTimes[0];
               } else {
                  for(int prev = 0; prev < lap; ++prev) {
                     lapTimes[lap] = this.currentRace.lapTimes[lap] - this.currentRace.lapTimes[prev];
                  }
               }
            }

            // The fastest lap starts at 180000 ms, so a race with only slower laps shows 03:00:00.
            int fastest = 180000;

            for(int i = 0; i < lapTimes.length; ++i) {
               if (lapTimes[i] < this.save.bestLapTimes[track]) {
                  this.save.bestLapTimes[track] = lapTimes[i];
               }

               if (lapTimes[i] < fastest) {
                  fastest = lapTimes[i];
               }
            }

            this.statRows = new String[5][2];
            this.statRows[0][0] = LocalizedStrings.trackNames[track];
            this.statRows[0][1] = "";
            this.statRows[1][0] = LocalizedStrings.nameLabel + this.colonSuffix(LocalizedStrings.nameLabel);
            this.statRows[1][1] = this.save.playerName.toUpperCase();
            this.statRows[2][0] = LocalizedStrings.positionLabel + this.colonSuffix(LocalizedStrings.positionLabel);
            this.statRows[2][1] = "" + (position + 1);
            this.statRows[3][0] = LocalizedStrings.scoreLabel + this.colonSuffix(LocalizedStrings.scoreLabel);
            this.statRows[3][1] = "" + this.save.championshipPoints[championship][position];
            this.statRows[4][0] = LocalizedStrings.fastestLapLabel + this.colonSuffix(LocalizedStrings.fastestLapLabel);
            this.statRows[4][1] = this.currentRace.formatTime(fastest);
            // After races 0 and 1 the next track becomes the default. After race 2 the
            // championship's championshipHasOver entry is set to 0 and rewards are applied.
            if (race < 2) {
               this.save.defaultTrackName = this.save.championshipTrackNames[championship][race + 1];
            } else {
               this.save.championshipHasOver[championship] = 0;
               this.applyRewards();
               if (this.mode == 1) {
                  String message = null;
                  // Builds the popup message from the car notice, the championship notice and one
                  // notice per new track, separated by "~ ~".
                  if (this.unlockedCarId != null || this.unlockedChampionshipId != null) {
                     if (this.unlockedCarId != null) {
                        message = this.replaceMarker(LocalizedStrings.carUnlockedText, '*', this.unlockedCarName);
                     }

                     if (this.unlockedChampionshipId != null) {
                        if (message != null) {
                           message = message + "~" + " " + "~" + this.replaceMarker(LocalizedStrings.championshipUnlockedText, '*', this.unlockedChampionshipName);
                        } else {
                           message = this.replaceMarker(LocalizedStrings.championshipUnlockedText, '*', this.unlockedChampionshipName);
                        }

                        if (this.unlockedTrackNames != null) {
                           String[] parts = StringUtil.split(this.unlockedTrackNames, ',');

                           for(int i = 0; i < parts.length; ++i) {
                              message = message + "~" + " " + "~" + this.replaceMarker(LocalizedStrings.trackUnlockedText, '*', parts[i]);
                           }
                        }
                     }

                     // The target height is 3/8 of the width. showPopup has just set popupState to
                     // -1, so the test below holds and the first frame is drawn at once.
                     this.showPopup(message, this.screenWidth >> 1, this.screenHeight >> 1, this.screenWidth * 3 >> 3, this.screenWidth * 3 >> 3);
                     if (this.popupState < 0) {
                        this.drawPopup(gfx, 0);
                     }
                  }
               }
            }
         }

         // The save is written after every recorded race.
         ResourceLoader.saveRecord("RALLY_DATA", this.save.toBytes());
         this.statsPending = false;
      }
   }

   private int blueBarWidth() {
      if (this.blueBar == null) {
         this.blueBar = this.loadPng("bluetiao");
      }

      return this.blueBar.getWidth();
   }

   /**
    * Panel made of the bar image at the top, a white body of bodyHeight, and the bar flipped
    * below. contentTop and scrollArrowY are set here, and callers read them to place content, so it
    * must be drawn first.
    */
   private void drawPanel(Graphics gfx, String title, int bodyHeight, String text, boolean sideArrows, boolean scrollArrows) {
      if (this.blueBar == null) {
         this.blueBar = this.loadPng("bluetiao");
      }

      if (this.blueBarFlipped == null) {
         // The flipped copy is made once, with transform 1 (TRANS_MIRROR_ROT180 in MIDP, a
         // vertical flip).
         this.blueBarFlipped = Image.createImage(this.blueBar, 0, 0, this.blueBar.getWidth(), this.blueBar.getHeight(), 1);
      }

      this.loadFontsSimple();
      int width = this.blueBar.getWidth();
      int height = this.blueBar.getHeight();
      int left = this.screenWidth - width >> 1;
      // Centres bar, body and bar vertically. Example: a 320 px screen, body 160 and bar 30 give
      // top = (320 - 160 - 60) / 2 = 50 and contentTop 80.
      int top = this.screenHeight - bodyHeight - height * 2 >> 1;
      this.contentTop = top + height;
      gfx.drawImage(this.blueBar, left, top, 0);
      if (title != null) {
         // The title is centred in the top bar.
         this.blackFont.drawWithinBox(gfx, (this.screenWidth + 40) / 2 + title.length() - 2, top + height / 2, title, 1025, -20, 0, this.screenWidth + 40, this.screenHeight, -2);
      }

      gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
      gfx.setColor(16777215);
      gfx.fillRect(left, top + height, width, bodyHeight);
      gfx.drawImage(this.blueBarFlipped, left, top + height + bodyHeight, 0);
      this.scrollArrowY = top + height + bodyHeight + (height >> 1);
      if (sideArrows) {
         if (this.arrowPSprite == null) {
            this.arrowPSprite = new Sprite("arrow_p");
         }

         this.arrowPSprite.drawFrame(gfx, left + 10, top + 3 * height / 4, this.leftFrame);
         this.arrowPSprite.drawFrame(gfx, left + width - 10, top + 3 * height / 4, this.rightFrame);
      }

      // The scroll arrows are hidden while a popup shrinks.
      if (scrollArrows && !this.popupClosing) {
         if (this.arrowPSprite == null) {
            this.arrowPSprite = new Sprite("arrow_p");
         }

         if (TextFont.scrollHints(this.textBlockId) == 1) {
            this.arrowPSprite.drawFrame(gfx, this.screenWidth >> 1, top + bodyHeight + height * 3 / 2 - 2, this.upFrame);
         }

         if (TextFont.scrollHints(this.textBlockId) == 2) {
            this.arrowPSprite.drawFrame(gfx, this.screenWidth >> 1, top + bodyHeight + height * 3 / 2 + 2, this.downFrame);
         }

         if (TextFont.scrollHints(this.textBlockId) == 3) {
            this.arrowPSprite.drawFrame(gfx, this.screenWidth >> 1, top + bodyHeight + height * 3 / 2 - 2, this.upFrame);
            this.arrowPSprite.drawFrame(gfx, this.screenWidth >> 1, top + bodyHeight + height * 3 / 2 + 2, this.downFrame);
         }
      }

      // On the greeting screen (20) the text is drawn directly at the screen centre instead of as
      // a block.
      if (this.menuState == 20) {
         this.textFont.drawText(gfx, this.screenWidth >> 1, this.screenHeight >> 1, text, 1025);
      } else {
         if (text != null) {
            short[] block;
            // Text is laid out into a block only once per textBlockId. Resetting the blocks or
            // changing the id lays it out again with the current text.
            if ((block = TextFont.getTextBlock(this.textBlockId)) == null) {
               int innerWidth = width - 16;
               TextFont.layoutTextBlock(text, left + 8, top + height + 8, innerWidth, bodyHeight - 8, innerWidth / 2, 0, 2049, 2, 0, 5, this.textFont, false);
               block = TextFont.getTextBlock(this.textBlockId);
            }

            block[11] = 1;
            TextFont.drawTextBlock(gfx, this.textBlockId);
         }

      }
   }

   /**
    * Draws rows as a table between the top bar and its flipped copy. Row 0 goes in the header, and
    * the other rows alternate two fill colours with 2 px separators, labels on the left and values
    * right-aligned 10 px inside the right edge.
    */
   private void drawResultTable(Graphics gfx, String[][] rows, String title, int kind) {
      int rowCount = rows.length + 1;
      this.blackFont.drawTextSpaced(gfx, this.screenWidth + title.length() * 2 - 5 + 2, 38, title, 4100, -2);
      if (this.blueBar == null) {
         this.blueBar = this.loadPng("bluetiao");
      }

      if (this.blueBarFlipped == null) {
         this.blueBarFlipped = Image.createImage(this.blueBar, 0, 0, this.blueBar.getWidth(), this.blueBar.getHeight(), 1);
      }

      int width = this.blueBar.getWidth();
      int height = this.blueBar.getHeight();
      int tableHeight = height * rowCount;
      int left = this.screenWidth - width >> 1;
      int top = this.screenHeight - tableHeight >> 1;
      gfx.drawImage(this.blueBar, left, top, 0);
      this.activeFont.drawTextSpaced(gfx, left + 2, top + height / 4, rows[0][0], 2, -2);

      // The loop covers rows 1 to rows.length - 1, since rowCount - 1 equals rows.length.
      for(int row = 1; row < rowCount - 1; ++row) {
         gfx.setColor(13355979);
         gfx.fillRect(left, top + row * height + (row - 1) * 2, width, 2);
         if (row % 2 == 1) {
            gfx.setColor(16777215);
         } else {
            gfx.setColor(14408680);
         }

         gfx.fillRect(left, top + row * (height + 2), width, height);
         this.blackFont.drawTextSpaced(gfx, left + 2, top + row * (height + 2) + 4, rows[row][0], 2, -2);
         // In ru, distance values use the system font; otherwise blackFont draws them.
         if (rows[row][1].indexOf("KM") != -1) {
            if (this.locale.equals("ru")) {
               gfx.setColor(0);
               gfx.setFont(this.smallFont);
               gfx.drawString(rows[row][1], this.screenWidth - (this.screenWidth - width) / 2 - 10, top + row * (height + 2) + 4, 24);
            } else {
               this.blackFont.drawTextSpaced(gfx, this.screenWidth - (this.screenWidth - width) / 2 - 10, top + row * (height + 2) + 4, rows[row][1], 4, 0);
            }
         } else if (row == 1 && this.locale.equals("ru") && (this.mode == 1 || this.mode == 2)) {
            gfx.setColor(0);
            gfx.setFont(this.smallFont);
            gfx.drawString(this.save.playerName, this.screenWidth - (this.screenWidth - width) / 2 - 10, top + row * (height + 2) + 4, 24);
         } else {
            this.blackFont.drawTextSpaced(gfx, this.screenWidth - (this.screenWidth - width) / 2 + rows[row][1].length() * 2 - 5, top + row * (height + 2) + 4, rows[row][1], 4, -2);
         }
      }

      gfx.setColor(13355979);
      gfx.fillRect(left, top + (rowCount - 1) * height + (rowCount - 2) * 2, width, 2);
      gfx.drawImage(this.blueBarFlipped, left, top + (rowCount - 1) * (height + 2), 0);
   }

   /**
    * "image" draws the soft-key icon in that corner and "exit" draws the exit icon on the right.
    * Any other string is drawn as text with blackFont. All three icons load on first use.
    */
   public final void drawSoftKeys(Graphics gfx, String leftKey, String rightKey) {
      if (this.soft1Image == null) {
         this.soft1Image = this.loadPng("soft1");
      }

      if (this.soft2Image == null) {
         this.soft2Image = this.loadPng("soft2");
      }

      if (this.exitImage == null) {
         this.exitImage = this.loadPng("exit");
      }

      gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
      if (leftKey.equalsIgnoreCase("image")) {
         gfx.drawImage(this.soft1Image, 5, this.screenHeight - 20, 0);
      } else {
         this.blackFont.drawTextSpaced(gfx, 5, this.screenHeight - 18, leftKey, 2, -2);
      }

      if (rightKey.equalsIgnoreCase("image")) {
         gfx.drawImage(this.soft2Image, this.screenWidth - 5, this.screenHeight - 18, 24);
      } else if (rightKey.equalsIgnoreCase("exit")) {
         gfx.drawImage(this.exitImage, this.screenWidth - 5, this.screenHeight - 19, 24);
      } else {
         this.blackFont.drawTextSpaced(gfx, this.screenWidth + rightKey.length(), gfx.getClipHeight() - 18, rightKey, 4, -2);
      }
   }

   /**
    * Enters a menu screen and remembers the previous one for restoreState. currentIndex starts at
    * 0, except for the current championship on states 9 and 11 in mode 1, and 1 on confirm screen
    * 5 so it opens on the second answer. Keys, text blocks, the hidden-sequence steps and the
    * state 9 input locks are all reset.
    */
   private void changeState(int state) {
      this.savedScreenState = this.screenState;
      this.savedSubState = this.menuState;
      this.savedIndex = this.currentIndex;
      this.screenState = 1;
      this.menuState = state;
      // 999 makes name entry add its cursor on the first frame.
      if (state == 19) {
         this.cursorTicks = 999;
      }

      if (this.mode == 1 && (this.menuState == 9 || this.menuState == 11)) {
         this.currentIndex = this.save.championshipIndex(this.save.currentChampionship);
      } else {
         this.currentIndex = 0;
      }

      if (state == 5) {
         this.currentIndex = 1;
      }

      this.animFrame = 0;
      this.clearKeys();
      TextFont.resetTextBlocks();
      this.textBlockId = 0;
      this.cheatStep1 = false;
      this.cheatStep2 = false;
      this.cheatStep3 = false;
      this.cheatStep4 = false;
      this.cheatStep5 = false;
      this.hideSoftKeys = false;
      this.inputLocked = false;
   }

   /**
    * Returns to the screen saved by the last changeState. Unlike changeState it keeps textBlockId.
    */
   private void restoreState() {
      this.screenState = this.savedScreenState;
      this.menuState = this.savedSubState;
      this.currentIndex = this.savedIndex;
      this.animFrame = 0;
      this.clearKeys();
      TextFont.resetTextBlocks();
   }

   /**
    * Frees the store images before going back to the main menu; MainMidlet.engine must exist.
    */
   public final void returnToMainMenu() {
      for(int i = 0; i < MainMidlet.engine.productIds.length; ++i) {
         MainMidlet.engine.productImages[i] = null;
      }

      this.changeState(1);
   }

   /**
    * True when every character equals ch, and also for an empty text.
    */
   private boolean consistsOf(String text, char ch) {
      int count = 0;

      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == ch) {
            ++count;
         }
      }

      return count == text.length();
   }

   /**
    * Language chooser inside the options. Confirming a different language starts localeThread,
    * which state 26 waits on before returning to the options; back returns to the options
    * directly.
    */
   private void drawLanguageSettings(Graphics gfx) {
      if ((this.getKeyStates() & 0x1000) != 0) {
         this.currentIndex = (this.currentIndex - 1 + LocalizedStrings.languageNames.length) % LocalizedStrings.languageNames.length;
         this.clearKeys();
      } else if ((this.getKeyStates() & 0x2000) != 0) {
         this.currentIndex = (this.currentIndex + 1) % LocalizedStrings.languageNames.length;
         this.clearKeys();
      } else if ((this.getKeyStates() & 0x410000) != 0) {
         this.clearKeys();
         if (!this.locale.equals(LocalizedStrings.localeCodes[this.currentIndex])) {
            this.localeThread = new Thread(new Runnable() {
               public final void run() {
                  RallyCanvas.this.locale = LocalizedStrings.localeCodes[RallyCanvas.this.currentIndex];
                  // Fonts need rebuilding only when switching into or out of ru, where the font
                  // files differ.
                  RallyCanvas.this.localeChanged = RallyCanvas.this.locale.equals("ru") ^ RallyCanvas.this.prevLocale.equals("ru");
                  RallyCanvas.this.prevLocale = RallyCanvas.this.locale;
                  System.gc();
                  new LocalizedStrings(RallyCanvas.this.locale);
                  RallyCanvas.reloadFonts(RallyCanvas.this);
                  // The new language is written to the save at once.
                  RallyCanvas.getSave(RallyCanvas.this).savedLocale = RallyCanvas.this.locale;
                  ResourceLoader.saveRecord("RALLY_DATA", RallyCanvas.getSave(RallyCanvas.this).toBytes());
                  // A paused race picks up the new fonts.
                  if (RallyCanvas.this.raceScreen != null) {
                     RallyCanvas.this.raceScreen.smallFont = RallyCanvas.getSmallTextFont(RallyCanvas.this);
                     RallyCanvas.this.raceScreen.largeFont = RallyCanvas.getBlackFont(RallyCanvas.this);
                  }

               }
            });
            this.localeThread.start();
         }
      } else if ((this.getKeyStates() & 0xa00000) != 0) {
         this.clearKeys();
         this.changeState(2);
      }

      if (this.useAltBackground) {
         this.drawPlainBackground(gfx);
      } else {
         this.drawMenuBackground(gfx);
      }

      this.drawPanel(gfx, LocalizedStrings.languageLabel, this.screenHeight >> 1, null, false, false);
      this.drawLanguageList(gfx, this.smallFont, this.contentTop, LocalizedStrings.languageNames, this.textColor, 16711680);
      this.drawSoftKeys(gfx, "image", "image");
   }

   /**
    * Splits the screen height left after a margin of top above and below evenly among the names,
    * and draws each one centred (anchor 17 is HCENTER | TOP), the selected one in selectedColor.
    * Example: 320 px, top 40 and 8 names give 30 px rows.
    */
   private void drawLanguageList(Graphics gfx, Font font, int top, String[] names, int color, int selectedColor) {
      int rowHeight = (GameScreen.height - top * 2) / names.length;
      gfx.setFont(font);

      for(int i = 0; i < LocalizedStrings.languageNames.length; ++i) {
         gfx.setColor(color);
         if (i == this.currentIndex) {
            gfx.setColor(selectedColor);
         }

         gfx.drawString(LocalizedStrings.languageNames[i], GameScreen.width >> 1, top + (rowHeight - font.getHeight() >> 1) + rowHeight * i, 17);
      }

   }

   /**
    * Draws the screen and handles input for menuState. The first run goes 27 (language, when
    * needed), 0 (sound), 28 (hints), 14 and 15 (logos), 21 (title), then 19 (name entry) or 20
    * (greeting), and on to main menu 1. From there 3 (car), 4 (track) or 9 (championship) lead to
    * a race; 11 shows results, 8 is the pause menu and 5 confirms exits, restarts and resets.
    */
   public final void drawMenuScreen(Graphics gfx) {
      gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
      switch(this.menuState) {
      case 0:
         this.drawWallpaper(gfx, "/background1.png");
         this.drawMenuList(gfx, LocalizedStrings.soundText, LocalizedStrings.yesNo, false, this.smallTextFont, 0, this.screenHeight);
         this.drawSoftKeys(gfx, "image", "");
         if ((this.getKeyStates() & 0x1000) != 0) {
            this.currentIndex = (this.currentIndex - 1 + LocalizedStrings.yesNo.length) % LocalizedStrings.yesNo.length;
            this.clearKeys();
            return;
         }

         if ((this.getKeyStates() & 0x2000) != 0) {
            this.currentIndex = (this.currentIndex + 1) % LocalizedStrings.yesNo.length;
            this.clearKeys();
            return;
         }

         // Sound choice: SoundPlayer is unpaused only when sound is turned on.
         if ((this.getKeyStates() & 0x410000) != 0) {
            this.clearKeys();
            switch(this.currentIndex) {
            case 0:
               SoundPlayer.setPaused(false);
               GameScreen.soundEnabled = true;
               break;
            case 1:
               GameScreen.soundEnabled = false;
               break;
            default:
               break;
            }

            this.changeState(28);
            return;
         }
         break;
      case 1:
         // Until an item is chosen the wheel is drawn and steered. After that, inSetup skips to
         // the transition below.
         if (!this.inSetup) {
            this.drawMenuBackground(gfx);
            if (this.upLine == null) {
               this.upLine = this.loadPng("upline");
            }

            if (this.downLine == null) {
               this.downLine = this.loadPng("downline");
            }

            gfx.drawImage(this.upLine, this.screenWidth, this.screenHeight >> 1, 40);
            gfx.drawImage(this.downLine, this.screenWidth, this.screenHeight >> 1, 24);
            this.drawMainMenuWheel(gfx, LocalizedStrings.titleText, LocalizedStrings.mainMenu);
            this.drawSoftKeys(gfx, "image", "exit");
            GameScreen.playSound("title.mid", "audio/midi", false);
            // Confirm stops the title music and marks the choice; the transition runs on the
            // following frames.
            if ((this.getKeyStates() & 0x410000) != 0) {
               SoundPlayer.stopAll();
               this.clearKeys();
               this.showMessage = true;
               this.inSetup = true;
               this.transitionState = 0;
               return;
            }

            // Back leads to confirm screen 5. With nextAction neither 22 nor 24, a yes there saves
            // and stops the MIDlet.
            if ((this.getKeyStates() & 0xa00000) != 0) {
               SoundPlayer.stopAll();
               SoundPlayer.unload("title.mid");
               this.clearKeys();
               this.changeState(5);
               return;
            }

            if ((this.getKeyStates() & 0x1000) != 0) {
               this.clearKeys();
               this.scrolling = true;
               this.scrollRight = false;
               return;
            }

            if ((this.getKeyStates() & 0x2000) != 0) {
               this.clearKeys();
               this.scrolling = true;
               this.scrollRight = true;
               return;
            }

            // Hidden key sequence that unlocks every car, track and championship.
            if ((this.getPressedKeys() & 2) != 0) {
               this.clearKeys();
               this.cheatStep1 = true;
               return;
            }

            if ((this.getPressedKeys() & 8) != 0) {
               this.clearKeys();
               this.cheatStep2 = true;
               return;
            }

            if ((this.getPressedKeys() & 0x80) != 0) {
               this.clearKeys();
               this.cheatStep3 = true;
               return;
            }

            if ((this.getPressedKeys() & 0x200) != 0) {
               this.clearKeys();
               this.cheatStep4 = true;
               return;
            }

            if ((this.getPressedKeys() & 0x400) != 0) {
               this.clearKeys();
               this.cheatStep5 = true;
               return;
            }

            if ((this.getPressedKeys() & 0x800) != 0) {
               this.clearKeys();
               // The five steps may come in any order, since each only sets a flag. A status of 0
               // marks an entry as unlocked.
               if (this.cheatStep1 && this.cheatStep2 && this.cheatStep3 && this.cheatStep4 && this.cheatStep5) {
                  for(int i = 0; i < this.save.carCount; ++i) {
                     this.save.carStatus[i] = 0;
                  }

                  for(int i = 0; i < this.save.trackCount; ++i) {
                     this.save.trackStatus[i] = 0;
                  }

                  for(int i = 0; i < this.save.championshipCount; ++i) {
                     this.save.championshipStatus[i] = 0;
                  }

                  return;
               }
            }
            break;
         }

         // Transition for the chosen item. transitionDone returns true at once, so the item opens
         // on the next frame.
         if (this.transitionState == 0) {
            this.startTransition(0);
            return;
         }

         if (this.transitionState < 0 && this.transitionDone(gfx)) {
            // popupState 0 lets the next screen accept input.
            this.popupState = 0;
            this.transitionState = 0;
            if (this.currentIndex == 0) {
               this.popupMessage = LocalizedStrings.quickRaceInfo;
            } else if (this.currentIndex == 1) {
               this.popupMessage = LocalizedStrings.championshipInfo;
            } else if (this.currentIndex == 2) {
               this.popupMessage = LocalizedStrings.enduranceInfo;
            }

            // The mode intro popup shows only when hints (hintsEnabled) are turned on.
            this.showMessage = this.hintsEnabled;
            this.inSetup = false;
            this.openMainMenuItem();
            return;
         }
         break;
      case 2:
         if (this.useAltBackground) {
            this.drawPlainBackground(gfx);
         } else {
            this.drawMenuBackground(gfx);
         }

         this.drawPanel(gfx, LocalizedStrings.mainMenu[3], this.screenHeight >> 1, null, false, false);
         this.drawMenuList(gfx, null, LocalizedStrings.optionItems, true, this.textFont, this.contentTop, this.screenHeight >> 1);
         this.drawSoftKeys(gfx, "image", "image");
         if ((this.getKeyStates() & 0x410000) != 0) {
            this.clearKeys();
            // Confirming a toggle row goes to returnState. Row 3 asks to reset progress, and row 4
            // opens the language list at the current locale.
            switch(this.currentIndex) {
            case 0:
            case 1:
            case 2:
               this.changeState(this.returnState);
               this.returnState = -1;
               break;
            case 3:
               this.subAction = 23;
               this.changeState(5);
               break;
            case 4:
               this.changeState(26);

               // changeState(26) set currentIndex to 0; this loop moves it to the active language.
               for(int i = 0; i < LocalizedStrings.localeCodes.length; ++i) {
                  if (this.locale.equals(LocalizedStrings.localeCodes[i])) {
                     this.currentIndex = i;
                     return;
                  }
               }

               return;
            default:
               break;
            }

            return;
         }

         if ((this.getKeyStates() & 0xa00000) != 0) {
            this.clearKeys();
            this.changeState(this.returnState);
            this.returnState = -1;
            return;
         }

         if ((this.getKeyStates() & 0x1000) != 0) {
            this.clearKeys();
            this.currentIndex = (this.currentIndex - 1 + LocalizedStrings.optionItems.length) % LocalizedStrings.optionItems.length;
            return;
         }

         if ((this.getKeyStates() & 0x2000) != 0) {
            this.clearKeys();
            this.currentIndex = (this.currentIndex + 1) % LocalizedStrings.optionItems.length;
            return;
         }

         // This bit turns the selected setting on and 0x8000 turns it off. The confirm sound
         // plays, or the device vibrates, only when switching from off to on.
         if ((this.getKeyStates() & 0x4000) != 0) {
            this.clearKeys();
            if (this.currentIndex == 0) {
               this.prevSoundOn = GameScreen.soundEnabled;
               GameScreen.soundEnabled = true;
               SoundPlayer.setPaused(false);
               if (!this.prevSoundOn) {
                  GameScreen.playSound("confirm.mid", "audio/midi", false);
               }
            } else if (this.currentIndex == 1) {
               this.prevVibrationOn = GameScreen.vibrationOn;
               GameScreen.vibrationOn = true;
               if (!this.prevVibrationOn) {
                  GameScreen.vibrate(50);
               }
            } else if (this.currentIndex == 2) {
               this.hintsEnabled = true;
            }

            // Vibration state is stored as vibrationOff: 0 means on, 1 means off.
            // startLoadingThread reads it back the same way.
            this.save.vibrationOff = GameScreen.vibrationOn ? 0 : 1;
            ResourceLoader.saveRecord("RALLY_DATA", this.save.toBytes());
            return;
         }

         if ((this.getKeyStates() & 0x8000) != 0) {
            this.clearKeys();
            if (this.currentIndex == 0) {
               GameScreen.soundEnabled = false;
            } else if (this.currentIndex == 1) {
               GameScreen.vibrationOn = false;
            } else if (this.currentIndex == 2) {
               this.hintsEnabled = false;
            }

            this.save.vibrationOff = GameScreen.vibrationOn ? 0 : 1;
            ResourceLoader.saveRecord("RALLY_DATA", this.save.toBytes());
            return;
         }
         break;
      case 3:
         // The carousel is rebuilt after releaseMenuImages dropped it, restoring the last pose.
         if (this.carCarousel == null || this.carCarousel.items == null) {
            this.carCarousel = new Menu(this.save.carNames, 0, (this.screenHeight >> 1) + 10, this.screenHeight / 2, this.screenWidth, -120, 60, -80, this.save.carCount);
            if (this.selectedTransform != null) {
               ((MenuItem)this.carCarousel.items[this.currentIndex]).owner = this.selectedTransform;
            }
         }

         if (this.transitionState == 0) {
            this.drawMenuBackground(gfx);
            this.drawSelection(gfx, LocalizedStrings.carSelectTitle, this.optionImages, LocalizedStrings.carLabels, 0);
         }

         // Mode intro popup, armed again on every frame while showMessage holds; drawPopup clears
         // showMessage when the popup closes.
         if (this.showMessage) {
            this.bigPopup = true;
            this.showPopup(this.popupMessage, this.screenWidth >> 1, this.screenHeight >> 1, this.blueBarWidth() >> 1, this.screenHeight >> 2);
            this.drawPopup(gfx, 0);
            if ((this.getKeyStates() & 0x400000) != 0) {
               this.clearKeys();
               this.popupClosing = true;
            }
         }

         if (this.popupState == 0 || this.popupState == 1) {
            if (this.transitionState == 0) {
               this.drawSoftKeys(gfx, "image", "image");
               // No keys are taken while the stat rows slide.
               if (!this.statsAnimating) {
                  if ((this.getKeyStates() & 0x410000) != 0) {
                     this.clearKeys();
                     this.startTransition(1);
                  } else if ((this.getKeyStates() & 0xa00000) != 0) {
                     this.clearKeys();
                     this.changeState(1);
                     this.carCarousel.reset();
                  } else if ((this.getKeyStates() & 0x4000) != 0) {
                     this.clearKeys();
                     this.selectDirection = 0;
                     this.statsAnimating = true;
                     this.leftAnimating = true;
                     this.arrowSprite.setAnimation(this.leftPressFrame);
                     this.carCarousel.reset();
                     // When the last car is locked it is left out of cycling. Example: six cars
                     // with the last locked, stepping left from 0 gives (0 - 1 + 5) % 5 = 4.
                     if (this.save.carStatus[this.save.carCount - 1] == 1) {
                        this.currentIndex = (this.currentIndex - 1 + (this.save.carCount - 1)) % (this.save.carCount - 1);
                     } else {
                        this.currentIndex = (this.currentIndex - 1 + this.save.carCount) % this.save.carCount;
                     }
                  } else if ((this.getKeyStates() & 0x8000) != 0) {
                     this.clearKeys();
                     this.selectDirection = 1;
                     this.statsAnimating = true;
                     this.rightAnimating = true;
                     this.arrowSprite.setAnimation(this.rightPressFrame);
                     this.carCarousel.reset();
                     if (this.save.carStatus[this.save.carCount - 1] == 1) {
                        this.currentIndex = (this.currentIndex + 1) % (this.save.carCount - 1);
                     } else {
                        this.currentIndex = (this.currentIndex + 1) % this.save.carCount;
                     }
                  }
               }
            } else if (this.transitionState < 0 && this.transitionDone(gfx)) {
               this.selectCar();
               this.transitionState = 0;
            }
         }

         // An open popup is drawn on top and ends the frame.
         if (this.popupState < 0) {
            this.drawPopup(gfx, 0);
            return;
         }
         break;
      case 4:
         // The screen behind is drawn only while no popup is open.
         if (this.transitionState == 0 && this.popupState >= 0) {
            this.drawMenuBackground(gfx);
            this.drawSelection(gfx, LocalizedStrings.trackSelectTitle, this.iconImages, LocalizedStrings.trackNames, 1);
            gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.drawSoftKeys(gfx, "image", "image");
         }

         if (this.popupState == 0 || this.popupState == 1) {
            if (this.transitionState == 0) {
               if (!this.leftAnimating && !this.rightAnimating) {
                  if ((this.getKeyStates() & 0x410000) != 0) {
                     this.clearKeys();
                     this.startTransition(1);
                  } else if ((this.getKeyStates() & 0xa00000) != 0) {
                     this.clearKeys();
                     // Back returns to car select and drops the preview.
                     this.changeState(3);
                     this.trackPreview = null;
                  } else if ((this.getKeyStates() & 0x1000) != 0) {
                     this.clearKeys();
                     TextFont.scrollTextBlock(TextFont.textBlockCount() - 1, false);
                  } else if ((this.getKeyStates() & 0x2000) != 0) {
                     this.clearKeys();
                     TextFont.scrollTextBlock(TextFont.textBlockCount() - 1, true);
                  } else if ((this.getKeyStates() & 0x4000) != 0) {
                     this.clearKeys();
                     this.selectDirection = 0;
                     this.leftAnimating = true;
                     this.slideOut = true;
                     this.arrowSprite.setAnimation(this.leftPressFrame);
                  } else if ((this.getKeyStates() & 0x8000) != 0) {
                     this.clearKeys();
                     this.selectDirection = 1;
                     this.rightAnimating = true;
                     this.slideOut = true;
                     this.arrowSprite.setAnimation(this.rightPressFrame);
                  }
               }
            } else if (this.transitionState < 0 && this.transitionDone(gfx)) {
               this.selectTrack();
               this.transitionState = 0;
            }
         }

         if (this.popupState < 0) {
            // On a popup's first frame the old description block is dropped, so the popup text
            // gets block 0.
            if (this.needsReset) {
               TextFont.resetTextBlocks();
               this.textBlockId = 0;
               this.needsReset = false;
            }

            this.drawPopup(gfx, 0);
            this.drawBottomBar(gfx);
            this.drawSoftKeys(gfx, "image", "");
            return;
         }
         break;
      case 5:
         if (this.useAltBackground) {
            this.drawPlainBackground(gfx);
         } else {
            this.drawMenuBackground(gfx);
         }

         // The reset warning shows scrollable text. Confirm applies the reset and back cancels it.
         if (this.subAction == 23) {
            this.drawPanel(gfx, null, this.screenHeight >> 2, LocalizedStrings.resetWarning, false, true);
            this.drawSoftKeys(gfx, "image", "image");
            if ((this.getKeyStates() & 0x1000) != 0) {
               this.clearKeys();
               TextFont.scrollTextBlock(TextFont.textBlockCount() - 1, false);
            } else if ((this.getKeyStates() & 0x2000) != 0) {
               this.clearKeys();
               TextFont.scrollTextBlock(TextFont.textBlockCount() - 1, true);
            }
         } else {
            // Otherwise a yes/no list, starting on the second answer.
            this.drawPanel(gfx, null, this.screenHeight * 3 / 8, null, false, false);
            this.drawMenuList(gfx, LocalizedStrings.confirmQuestion, LocalizedStrings.yesNo, false, this.textFont, this.contentTop, (this.screenHeight >> 2) + 15);
            this.drawSoftKeys(gfx, "image", "");
            if ((this.getKeyStates() & 0x1000) != 0) {
               this.currentIndex = (this.currentIndex - 1 + LocalizedStrings.yesNo.length) % LocalizedStrings.yesNo.length;
               this.clearKeys();
            } else if ((this.getKeyStates() & 0x2000) != 0) {
               this.currentIndex = (this.currentIndex + 1) % LocalizedStrings.yesNo.length;
               this.clearKeys();
            }
         }

         if ((this.getKeyStates() & 0x410000) != 0) {
            this.clearKeys();
            // Reset: reload the default config, turn sound, vibration and hints on, keep the
            // current language and go to name entry.
            if (this.subAction == 23) {
               this.subAction = -1;
               this.save.reloadDefaultConfig();
               GameScreen.soundEnabled = true;
               GameScreen.vibrationOn = true;
               this.hintsEnabled = true;
               this.save.savedLocale = this.locale;
               this.disposeRaceScreen();
               this.loadFonts();
               this.changeState(19);
               return;
            }

            switch(this.currentIndex) {
            case 0:
               // nextAction 22 rebuilds the same race from its first step.
               if (this.nextAction == 22) {
                  this.nextAction = -1;
                  this.enterRaceState();
               } else if (this.nextAction == 24) {
                  // 24 quits to the main menu, first recording a finished race (raceState 2).
                  this.nextAction = -1;
                  if (this.raceScreen != null && this.raceScreen.raceState == 2) {
                     this.recordResults(gfx);
                  }

                  this.disposeRaceScreen();
                  this.loadFonts();
                  this.changeState(1);
               } else {
                  // Any other action records a finished race, saves the settings and stops the
                  // MIDlet.
                  if (this.raceScreen != null && this.raceScreen.raceState == 2) {
                     this.recordResults(gfx);
                  }

                  this.save.vibrationOff = GameScreen.vibrationOn ? 0 : 1;
                  ResourceLoader.saveRecord("RALLY_DATA", this.save.toBytes());
                  this.stop();
               }

               this.useAltBackground = false;
               break;
            case 1:
               // Second answer: back to the screen before the question.
               this.restoreState();
               this.nextAction = -1;
               this.subAction = -1;
               break;
            default:
               break;
            }

            return;
         }

         // Back cancels only the reset warning.
         if ((this.getKeyStates() & 0xa00000) != 0 && this.subAction == 23) {
            this.restoreState();
            this.subAction = -1;
            return;
         }
         break;
      case 8:
         SoundPlayer.stopAll();
         this.drawPlainBackground(gfx);
         this.drawPanel(gfx, LocalizedStrings.pauseTitleText, this.screenHeight >> 1, null, false, false);
         this.drawMenuList(gfx, null, LocalizedStrings.pauseItems, false, this.textFont, this.contentTop, this.screenHeight >> 1);
         this.drawSoftKeys(gfx, "image", "");
         // Pause items: resume, restart, options, quit to the main menu, help and exit. Restart,
         // quit and exit go through confirm screen 5; options and help return here.
         if ((this.getKeyStates() & 0x410000) != 0) {
            this.clearKeys();
            switch(this.currentIndex) {
            case 0:
               // Resuming frees the menu images again and clears musicPlaying so the race restarts
               // its music.
               this.raceScreen.paused = false;
               this.releaseMenuImages();
               this.screenState = 2;
               this.useAltBackground = false;
               GameScreen.musicPlaying = false;
               break;
            case 1:
               this.nextAction = 22;
               this.changeState(5);
               break;
            case 2:
               this.returnState = 8;
               this.changeState(2);
               break;
            case 3:
               this.nextAction = 24;
               this.changeState(5);
               break;
            case 4:
               this.changeState(17);
               break;
            case 5:
               this.changeState(5);
               break;
            default:
               break;
            }

            return;
         }

         if ((this.getKeyStates() & 0x1000) != 0) {
            this.clearKeys();
            this.currentIndex = (this.currentIndex - 1 + LocalizedStrings.pauseItems.length) % LocalizedStrings.pauseItems.length;
            return;
         }

         if ((this.getKeyStates() & 0x2000) != 0) {
            this.clearKeys();
            this.currentIndex = (this.currentIndex + 1) % LocalizedStrings.pauseItems.length;
            return;
         }
         break;
      case 9:
         if (this.transitionState == 0) {
            this.drawMenuBackground(gfx);
            this.drawChampionshipSelect(gfx, LocalizedStrings.mainMenu[1], LocalizedStrings.championshipNames, this.save.championshipCupTypes[this.currentIndex], this.save.championshipStatus, this.save.championshipTrackNames[this.currentIndex], this.save.eventTargets[this.currentIndex], this.save.eventConditions[this.currentIndex], this.save.eventTypes[this.currentIndex]);
            // When the current championship is past its first race, the player is asked first
            // whether to resume it.
            if (this.save.findTrackIndexByChampionshipName(this.save.currentChampionship, this.save.defaultTrackName) > 0) {
               this.promptPending = true;
            }

            if (this.promptPending) {
               this.waitingForEvent = true;
               // kind 0 asks whether to resume. After a "no", askRestart switches to the restart
               // question (kind 1).
               if (!this.askRestart) {
                  if (!this.popupClosing) {
                     this.inputLocked = true;
                  }

                  this.drawConfirmPopup(gfx, LocalizedStrings.resumeText, this.blueBarWidth() / 2, 0);
               } else {
                  if (!this.popupClosing) {
                     this.inputLocked = true;
                  }

                  this.drawConfirmPopup(gfx, this.replaceMarker(LocalizedStrings.restartQuestion, '*', LocalizedStrings.championshipNames[this.currentIndex]), this.blueBarWidth() / 2, 1);
               }
            } else if (this.confirmChoice == 0) {
               this.waitingForEvent = false;
            }
         }

         if (this.popupState == 0 || this.popupState == 1) {
            if (this.transitionState == 0) {
               if (!this.waitingForEvent) {
                  if (!this.hideSoftKeys) {
                     this.drawSoftKeys(gfx, "image", "image");
                  }

                  if (!this.rightAnimating && !this.leftAnimating && !this.inputLocked) {
                     if ((this.getKeyStates() & 0x410000) != 0) {
                        this.clearKeys();
                        // A championshipHasOver entry of 0 makes confirm ask whether to restart;
                        // otherwise the transition opens the championship.
                        if (this.save.championshipHasOver[this.currentIndex] == 0) {
                           this.confirmChoice = 1;
                           this.waitingForEvent = true;
                        } else {
                           this.startTransition(1);
                        }
                     } else if ((this.getKeyStates() & 0xa00000) != 0) {
                        this.clearKeys();
                        // Back returns to car select.
                        this.changeState(3);
                     } else if ((this.getKeyStates() & 0x4000) != 0) {
                        this.clearKeys();
                        this.selectDirection = 0;
                        this.leftAnimating = true;
                        this.arrowSprite.setAnimation(this.leftPressFrame);
                        // Changing championship drops the text blocks laid out for the previous
                        // one.
                        this.currentIndex = (this.currentIndex - 1 + this.save.championshipCount) % this.save.championshipCount;
                        TextFont.resetTextBlocks();
                        this.textBlockId = 0;
                     } else if ((this.getKeyStates() & 0x8000) != 0) {
                        this.clearKeys();
                        this.selectDirection = 1;
                        this.rightAnimating = true;
                        this.arrowSprite.setAnimation(this.rightPressFrame);
                        this.currentIndex = (this.currentIndex + 1) % this.save.championshipCount;
                        TextFont.resetTextBlocks();
                        this.textBlockId = 0;
                     }
                  }
               } else if (this.confirmChoice == 1) {
                  this.drawConfirmPopup(gfx, this.replaceMarker(LocalizedStrings.restartQuestion, '*', LocalizedStrings.championshipNames[this.currentIndex]), this.blueBarWidth() / 2, 1);
               }
            } else if (this.transitionState < 0 && this.transitionDone(gfx)) {
               this.selectChampionship();
               this.transitionState = 0;
            }
         }

         if (this.popupState < 0) {
            this.drawPopup(gfx, 0);
            return;
         }
         break;
      case 10: {
         this.drawWallpaper(gfx, "/background.png");
         // Championship overview: confirm starts the current default track.
         int championship = this.save.championshipIndex(this.save.currentChampionship);
         this.drawChampionshipOverview(gfx, this.save.currentChampionship, this.save.championshipTrackNames[championship], this.save.eventTargets[championship], this.save.eventConditions[championship], this.save.eventTypes[championship]);
         this.drawSoftKeys(gfx, "image", "image");
         if ((this.getKeyStates() & 0x410000) != 0) {
            this.clearKeys();
            this.trackName = this.save.defaultTrackName;
            this.screenState = 2;
            return;
         }

         if ((this.getKeyStates() & 0xa00000) != 0) {
            this.clearKeys();
            this.changeState(9);
            return;
         }

         // These key bits cycle currentIndex over the championship's tracks.
         if ((this.getKeyStates() & 2) != 0) {
            this.clearKeys();
            this.currentIndex = (this.currentIndex - 1 + this.save.championshipTrackCount[this.save.championshipIndex(this.save.currentChampionship)]) % this.save.championshipTrackCount[this.save.championshipIndex(this.save.currentChampionship)];
            return;
         }

         if ((this.getKeyStates() & 0x40) != 0) {
            this.clearKeys();
            this.currentIndex = (this.currentIndex + 1) % this.save.championshipTrackCount[this.save.championshipIndex(this.save.currentChampionship)];
            return;
         }
         break;
      }
      case 11:
         // Results are stored on the first frame only, and the unlock popup may open from there.
         this.recordResults(gfx);
         if (this.popupState >= 0) {
            // Confirm: modes 0 and 2 go to the main menu. In mode 1 the next race starts when
            // defaultTrackName has moved past race 0; after the final race applyRewards resets it
            // to a first race, so championship select opens instead.
            if ((this.getKeyStates() & 0x410000) != 0) {
               this.clearKeys();
               switch(this.mode) {
               case 0:
                  this.changeState(1);
                  break;
               case 1: {
                  int championship = this.save.championshipIndex(this.save.currentChampionship);
                  // screenState 2 with stateTimer at 0 builds the next race.
                  if (this.save.findTrackIndexInChampionship(this.save.defaultTrackName, championship) >= 1) {
                     this.screenState = 2;
                     break;
                  }

                  this.changeState(9);
                  break;
               }
               case 2:
                  this.changeState(1);
                  break;
               default:
                  break;
               }
            } else if ((this.getKeyStates() & 0xa00000) != 0) {
               this.clearKeys();
               switch(this.mode) {
               case 0:
               case 2:
                  this.screenState = 2;
                  break;
               case 1:
                  this.nextAction = 24;
                  this.changeState(5);
                  break;
               default:
                  break;
               }
            }

            this.drawMenuBackground(gfx);
            switch(this.mode) {
            case 0:
               if (this.statRows != null) {
                  // In ru the table has no title.
                  if (this.locale.equals("ru")) {
                     this.drawResultTable(gfx, this.statRows, "", 0);
                  } else {
                     this.drawResultTable(gfx, this.statRows, LocalizedStrings.mainMenu[0], 0);
                  }
               }

               this.drawSoftKeys(gfx, "image", LocalizedStrings.retryLabel);
               break;
            case 1:
               if (this.statRows != null) {
                  this.drawResultTable(gfx, this.statRows, LocalizedStrings.mainMenu[1], 1);
               }

               this.drawSoftKeys(gfx, "image", "image");
               break;
            case 2:
               if (this.statRows != null) {
                  this.drawResultTable(gfx, this.statRows, LocalizedStrings.mainMenu[2], 2);
               }

               this.drawSoftKeys(gfx, "image", LocalizedStrings.retryLabel);
               break;
            default:
               break;
            }
         }

         // The unlock popup covers the results until it is closed.
         if (this.popupState < 0) {
            this.drawMenuBackground(gfx);
            this.drawSoftKeys(gfx, "image", "");
            this.drawPopup(gfx, 0);
            return;
         }
         break;
      case 12:
         // Car unlock notice, followed by the championship notice when one was also unlocked.
         if ((this.getKeyStates() & 0x410000) != 0) {
            this.clearKeys();
            if (this.unlockedChampionshipId != null) {
               this.changeState(13);
            } else {
               this.changeState(9);
            }
         }

         this.drawWallpaper(gfx, "/background.png");
         this.textFont.drawText(gfx, gfx.getClipWidth() / 2, gfx.getClipHeight() / 2, LocalizedStrings.carUnlockedText, 1);
         this.drawSoftKeys(gfx, "image", "");
         return;
      case 13:
         if ((this.getKeyStates() & 0x410000) != 0) {
            this.clearKeys();
            this.changeState(9);
         }

         // Championship unlock notice, with a track line when reward tracks were set.
         this.drawWallpaper(gfx, "/background.png");
         this.textFont.drawText(gfx, 0, this.screenHeight >> 1, LocalizedStrings.championshipUnlockedText, 1);
         if (this.rewardTrackIds != null) {
            this.textFont.drawText(gfx, 0, (this.screenHeight >> 1) + 30, LocalizedStrings.trackUnlockedText, 1);
         }

         this.drawSoftKeys(gfx, "image", "");
         return;
      case 14:
         gfx.setColor(0);
         gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
         if (this.publisherLogo == null) {
            this.publisherLogo = this.loadPng("ea_logo");
         }

         gfx.drawImage(this.publisherLogo, this.screenWidth >> 1, this.screenHeight >> 1, 3);
         // Each logo takes its start time on its first frame and stays 3.5 s (first logo) or 3 s
         // (second); timerStarting is then set again for the next one.
         if (this.timerStarting) {
            this.timerStart = System.currentTimeMillis();
            this.timerStarting = false;
         }

         this.now = System.currentTimeMillis();
         if (this.now - this.timerStart > 3500L) {
            this.publisherLogo = null;
            this.changeState(15);
            this.timerStarting = true;
            return;
         }
         break;
      case 15:
         gfx.setColor(0);
         gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
         if (this.studioLogo == null) {
            this.studioLogo = this.loadPng("sb_logo");
         }

         gfx.drawImage(this.studioLogo, this.screenWidth >> 1, this.screenHeight >> 1, 3);
         if (this.timerStarting) {
            this.timerStart = System.currentTimeMillis();
            this.timerStarting = false;
         }

         this.now = System.currentTimeMillis();
         if (this.now - this.timerStart > 3000L) {
            this.studioLogo = null;
            this.changeState(21);
            this.timerStarting = true;
            return;
         }
         break;
      case 16: {
         this.drawMenuBackground(gfx);
         int visibleLines = 0;
         // The ru about text is paged by hand over textLines with the system font. Other languages
         // use a scrollable text block inside the panel.
         if (this.locale.equals("ru")) {
            this.drawPanel(gfx, LocalizedStrings.mainMenu[4], this.screenHeight >> 1, null, false, false);
            // Lines per page come from half the screen height divided by the font height.
            visibleLines = (this.screenHeight >> 1) / this.smallFont.getHeight();
            gfx.setColor(this.textColor);
            gfx.setFont(this.smallFont);

            // Stops at the end of textLines, which may hold less than a page.
            for(int i = 0; i < visibleLines && i + this.textScroll < this.textLines.size(); ++i) {
               gfx.drawString(this.textLines.elementAt(i + this.textScroll).toString(), (this.screenWidth >> 1) + 3, this.contentTop + i * this.smallFont.getHeight() + 1, 17);
            }
         } else {
            this.drawPanel(gfx, LocalizedStrings.mainMenu[4], this.screenHeight >> 1, this.appName + "~" + LocalizedStrings.versionLabel + ": " + this.appVersion + "~" + LocalizedStrings.creditText + "~" + LocalizedStrings.footerText, false, true);
         }

         this.drawSoftKeys(gfx, "", "image");
         if ((this.getKeyStates() & 0xa00000) != 0) {
            this.clearKeys();
            this.changeState(1);
         } else if ((this.getKeyStates() & 0x1000) != 0) {
            this.clearKeys();
            if (this.locale.equals("ru")) {
               // Scrolling moves a whole page and stops at 0.
               this.textScroll -= visibleLines;
               if (this.textScroll <= 0) {
                  this.textScroll = 0;
                  this.canScrollUp = false;
               } else {
                  this.canScrollUp = true;
               }
            } else {
               TextFont.scrollTextBlock(TextFont.textBlockCount() - 1, false);
            }
         } else if ((this.getKeyStates() & 0x2000) != 0) {
            this.clearKeys();
            if (this.locale.equals("ru")) {
               this.textScroll += visibleLines;
               // Stops at textLines.size() - 1 - visibleLines, and never below 0. Example: 20
               // lines with 8 per page stop at offset 11.
               if (this.textScroll >= this.textLines.size() - 1 - visibleLines) {
                  this.textScroll = Math.max(0, this.textLines.size() - 1 - visibleLines);
                  this.canScrollDown = false;
               } else {
                  this.canScrollDown = true;
               }
            } else {
               TextFont.scrollTextBlock(TextFont.textBlockCount() - 1, true);
            }
         }

         // The flags are recomputed every frame, so the arrows follow the offset.
         if (this.locale.equals("ru")) {
            if (this.textScroll <= 0) {
               this.canScrollUp = false;
            } else {
               this.canScrollUp = true;
            }

            if (this.textScroll >= this.textLines.size() - 1 - visibleLines) {
               this.canScrollDown = false;
            } else {
               this.canScrollDown = true;
            }

            if (this.arrowPSprite == null) {
               this.arrowPSprite = new Sprite("arrow_p");
            }

            if (this.canScrollUp) {
               this.arrowPSprite.drawFrame(gfx, this.screenWidth >> 1, this.scrollArrowY - 1, this.upFrame);
            }

            if (this.canScrollDown) {
               this.arrowPSprite.drawFrame(gfx, this.screenWidth >> 1, this.scrollArrowY + 1, this.downFrame);
               return;
            }
         }
         break;
      }
      case 17:
         if (this.useAltBackground) {
            this.drawPlainBackground(gfx);
         } else {
            this.drawMenuBackground(gfx);
         }

         // Help screen: a title, then a panel with the page title and its text; the side arrows
         // flip pages.
         this.blackFont.drawTextSpaced(gfx, this.screenWidth + LocalizedStrings.mainMenu[5].length() * 2 - 5, 32, LocalizedStrings.mainMenu[5], 4100, -2);

         this.drawPanel(gfx, LocalizedStrings.helpPages[this.currentIndex][0], this.screenHeight >> 1, LocalizedStrings.helpPages[this.currentIndex][1], true, true);
         this.drawSoftKeys(gfx, "", "image");
         // Confirm only clears the keys.
         if ((this.getKeyStates() & 0x410000) != 0) {
            this.clearKeys();
            return;
         }

         // Back returns to the screen that opened help, read from savedSubState.
         if ((this.getKeyStates() & 0xa00000) != 0) {
            this.clearKeys();
            this.changeState(this.savedSubState);
            return;
         }

         if ((this.getKeyStates() & 0x1000) != 0) {
            this.clearKeys();
            TextFont.scrollTextBlock(TextFont.textBlockCount() - 1, false);
            return;
         }

         if ((this.getKeyStates() & 0x2000) != 0) {
            this.clearKeys();
            TextFont.scrollTextBlock(TextFont.textBlockCount() - 1, true);
            return;
         }

         if ((this.getKeyStates() & 0x4000) != 0) {
            this.clearKeys();
            // Changing page raises textBlockId, so the new page's text is laid out.
            ++this.textBlockId;
            this.currentIndex = (this.currentIndex - 1 + LocalizedStrings.helpPages.length) % LocalizedStrings.helpPages.length;
            return;
         }

         if ((this.getKeyStates() & 0x8000) != 0) {
            this.clearKeys();
            ++this.textBlockId;
            this.currentIndex = (this.currentIndex + 1) % LocalizedStrings.helpPages.length;
            return;
         }
         break;
      case 19: {
         this.drawMenuBackground(gfx);
         // Name entry: title bar, white field with the name, optional letter strip, hint text and
         // soft keys.
         if (this.blueBar == null) {
            this.blueBar = this.loadPng("bluetiao");
         }

         int width = this.blueBar.getWidth();
         int height = this.blueBar.getHeight();
         int left = this.screenWidth - width >> 1;
         int top = this.screenHeight / 3 - 6;
         gfx.drawImage(this.blueBar, left, top, 0);
         TextFont font = this.blackFont;
         String title = LocalizedStrings.playerNameText;
         font.drawWithinBox(gfx, (this.screenWidth + 40) / 2 + title.length() - 2, top + height / 2, title, 1025, -20, 0, this.screenWidth + 40, this.screenHeight, -2);
         gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
         gfx.setColor(16777215);
         gfx.fillRect(left, top + height, width, height + 4);
         int hintHeight = (this.screenWidth >> 4) + 5;
         // First frame after changeState(19): append the cursor if there is room.
         if (this.cursorTicks == 999) {
            if (this.nameBuffer.length() < 8) {
               this.nameBuffer.append('_');
            }

            this.cursorTicks = 0;
         }

         gfx.setColor(this.textColor);
         gfx.setFont(this.smallFont);
         gfx.drawString(this.nameBuffer.toString(), GameScreen.width >> 1, top + height + (height - this.smallFont.getHeight() >> 1) + 2, 17);
         if (this.keyHintVisible) {
            gfx.setColor(7719147);
            gfx.fillRect(left, top + height * 2 + 4, width, hintHeight + 3);
            this.drawKeyLetters(gfx, left + 3, top + height * 2 + 5 + (hintHeight - this.smallFont.getHeight() >> 1));
         }

         String hint = LocalizedStrings.nameHintTop + "~" + LocalizedStrings.nameHintBottom;
         this.textFont.drawText(gfx, this.screenWidth >> 1, (this.screenHeight * 3 >> 2) - 30 * this.screenHeight / 208, hint, 1);
         // A name that is empty or only spaces, ignoring the cursor, is invalid, which disables
         // confirm and its icon.
         if (this.nameBuffer.charAt(this.nameBuffer.length() - 1) == '_') {
            if (this.nameBuffer.length() == 1) {
               this.nameInvalid = true;
            } else if (this.consistsOf(this.nameBuffer.toString().substring(0, this.nameBuffer.length() - 1), ' ')) {
               this.nameInvalid = true;
            } else {
               this.nameInvalid = false;
            }
         } else if (this.consistsOf(this.nameBuffer.toString(), ' ')) {
            this.nameInvalid = true;
         } else {
            this.nameInvalid = false;
         }

         // Confirm saves the name without its cursor and moves on to the greeting.
         if ((this.getPressedKeys() & 0x410000) != 0) {
            this.clearKeys();
            if (!this.nameInvalid) {
               if (this.nameBuffer.charAt(this.nameBuffer.length() - 1) == '_') {
                  this.save.playerName = this.nameBuffer.deleteCharAt(this.nameBuffer.length() - 1).toString();
               } else {
                  this.save.playerName = this.nameBuffer.toString();
               }

               ResourceLoader.saveRecord("RALLY_DATA", this.save.toBytes());
               this.changeState(20);
            }
         }

         this.drawSoftKeys(gfx, this.nameInvalid ? "" : "image", "exit");
         // Either of these key bits leads to the exit confirmation.
         if ((this.getPressedKeys() & 0x800000) != 0 || (this.getPressedKeys() & 0x200000) != 0) {
            this.clearKeys();
            this.changeState(5);
         }

         // Key handling runs after drawing, on every frame.
         this.handleNameInput();
         return;
      }
      case 20:
         this.drawMenuBackground(gfx);
         this.locale.equals("ru");
         // Greeting: the entered name in a small panel. Confirm opens the main menu, and back
         // opens the exit confirmation.
         this.drawPanel(gfx, LocalizedStrings.greetingTitle, this.screenHeight >> 3, null, false, false);
         gfx.setColor(this.textColor);
         gfx.setFont(this.smallFont);
         gfx.drawString(this.nameBuffer.toString(), GameScreen.width >> 1, this.contentTop + ((this.screenHeight >> 3) - this.smallFont.getHeight() >> 1), 17);
         this.drawSoftKeys(gfx, "image", "exit");
         if ((this.getKeyStates() & 0x410000) != 0) {
            this.clearKeys();
            this.changeState(1);
         }

         if ((this.getPressedKeys() & 0xa00000) != 0) {
            this.clearKeys();
            this.changeState(5);
            return;
         }
         break;
      case 21:
         if (this.titleImage == null) {
            this.titleImage = this.loadPng("title");
         }

         gfx.drawImage(this.titleImage, 0, 0, 0);
         GameScreen.playSound("title.mid", "audio/midi", false);
         // Blinks the prompt: visible for about 20 frames, hidden for a few more.
         if (this.animFrame++ > 20) {
            if (this.animFrame++ > 25) {
               this.animFrame = 0;
            }
         } else {
            this.smallTextFont.drawWithinBox(gfx, this.screenWidth >> 1, this.screenHeight * 7 >> 3, LocalizedStrings.pressAnyKey, 1025, 0, 0, this.screenWidth, this.screenHeight, 0);
         }

         // Any key leaves the title: to name entry if no name was ever entered, otherwise to the
         // greeting.
         if ((this.getKeyStates() & ~0) != 0) {
            this.clearKeys();
            SoundPlayer.stopAll();
            if (this.save.playerName.equals(" ")) {
               this.changeState(19);
            } else {
               this.changeState(20);
            }

            this.titleImage = null;
            return;
         }
         break;
      case 25:
         // Store screen: creates the store once and loads each product's image from its
         // lower-cased id, skipping images that fail. hideLocked marks the store as showing, so
         // showNotify unpauses sound afterwards.
         if (MainMidlet.engine == null) {
            MainMidlet.engine = new ProductStore((MainMidlet)GameScreen.midlet);
         }

         for(int i = 0; i < MainMidlet.engine.productIds.length; ++i) {
            try {
               if (MainMidlet.engine.productImages[i] == null) {
                  MainMidlet.engine.productImages[i] = ResourceLoader.loadImage("/" + MainMidlet.engine.productIds[i].toLowerCase() + ".png");
               }
            } catch (Exception e) {
            }
         }

         GameScreen.hideLocked = true;
         MainMidlet.engine.show();
         break;
      case 26:
         // Waits for the language thread behind the loading bar, then returns to the options.
         if (this.localeThread != null) {
            if (this.localeThread.isAlive()) {
               gfx.setColor(2076159);
               gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
               gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
               gfx.setColor(857296);

               for(int i = 1; i <= this.animFrame; ++i) {
                  gfx.fillRect((this.screenWidth - 40) / 2 + i * 8, this.screenHeight - 20, 5, 5);
               }

               this.animFrame = (this.animFrame + 1) % 5;
               return;
            }

            try {
               Thread.yield();
               Thread.sleep(100L);
            } catch (InterruptedException e) {
            }

            this.localeThread = null;
            this.changeState(2);
            return;
         }

         this.drawLanguageSettings(gfx);
         return;
      case 27:
         // First-run language list: confirm starts the thread, and when it ends the sound question
         // (state 0) follows.
         if (this.localeThread != null) {
            if (this.localeThread.isAlive()) {
               gfx.setColor(2076159);
               gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
               gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
               gfx.setColor(857296);

               for(int i = 1; i <= this.animFrame; ++i) {
                  gfx.fillRect((this.screenWidth - 40) / 2 + i * 8, this.screenHeight - 20, 5, 5);
               }

               this.animFrame = (this.animFrame + 1) % 5;
               return;
            }

            try {
               Thread.yield();
               Thread.sleep(100L);
            } catch (InterruptedException e) {
            }

            this.localeThread = null;
            this.changeState(0);
            return;
         }

         this.drawWallpaper(gfx, "/background1.png");
         this.drawLanguageList(gfx, this.smallFont, this.screenHeight >> 3, LocalizedStrings.languageNames, 16777215, 16711680);
         if ((this.getKeyStates() & 0x1000) != 0) {
            this.currentIndex = (this.currentIndex - 1 + LocalizedStrings.languageNames.length) % LocalizedStrings.languageNames.length;
            this.clearKeys();
         } else if ((this.getKeyStates() & 0x2000) != 0) {
            this.currentIndex = (this.currentIndex + 1) % LocalizedStrings.languageNames.length;
            this.clearKeys();
         } else if ((this.getKeyStates() & 0x410000) != 0) {
            this.clearKeys();
            this.localeThread = new Thread(new Runnable() {
               public final void run() {
                  RallyCanvas.this.locale = LocalizedStrings.localeCodes[RallyCanvas.this.currentIndex];
                  RallyCanvas.this.localeChanged = RallyCanvas.this.locale.equals("ru") ^ RallyCanvas.this.prevLocale.equals("ru");
                  RallyCanvas.this.prevLocale = RallyCanvas.this.locale;
                  new LocalizedStrings(RallyCanvas.this.locale);
                  RallyCanvas.reloadFonts(RallyCanvas.this);
                  RallyCanvas.getSave(RallyCanvas.this).savedLocale = RallyCanvas.this.locale;
                  ResourceLoader.saveRecord("RALLY_DATA", RallyCanvas.getSave(RallyCanvas.this).toBytes());
               }
            });
            this.localeThread.start();
         }

         // Only the left soft-key icon is drawn here.
         if (this.soft1Image == null) {
            this.soft1Image = this.loadPng("soft1");
         }

         gfx.drawImage(this.soft1Image, 5, this.screenHeight - 20, 0);
         return;
      case 28:
         // Hints question, followed by the first logo.
         this.drawWallpaper(gfx, "/background1.png");
         this.drawMenuList(gfx, LocalizedStrings.hintsQuestion, LocalizedStrings.yesNo, false, this.smallTextFont, 0, this.screenHeight);
         this.drawSoftKeys(gfx, "image", "");
         if ((this.getKeyStates() & 0x1000) != 0) {
            this.currentIndex = (this.currentIndex - 1 + LocalizedStrings.yesNo.length) % LocalizedStrings.yesNo.length;
            this.clearKeys();
            return;
         }

         if ((this.getKeyStates() & 0x2000) != 0) {
            this.currentIndex = (this.currentIndex + 1) % LocalizedStrings.yesNo.length;
            this.clearKeys();
            return;
         }

         if ((this.getKeyStates() & 0x410000) != 0) {
            this.clearKeys();
            switch(this.currentIndex) {
            case 0:
               this.hintsEnabled = true;
               break;
            case 1:
               this.hintsEnabled = false;
               break;
            default:
               break;
            }

            this.changeState(14);
            return;
         }
         break;
      case 29: {
         // The localized warning is used unless the interrupted screen was the first-run language
         // list. In that case, or when the warning is empty, the built-in English text is shown.
         String message = null;
         if (this.savedSubState != 27) {
            message = LocalizedStrings.orientationWarning;
         }

         if (message == null || message.equals("")) {
            message = "This game does not support this view mode, please switch to default view mode to have the best game experience.";
         }

         // Drawn with swapped dimensions while the screen is rotated.
         gfx.setClip(0, 0, this.screenHeight, this.screenWidth);
         gfx.setColor(255);
         gfx.fillRect(0, 0, this.screenHeight, this.screenWidth);
         gfx.setClip(0, 0, this.screenHeight, this.screenWidth);
         this.drawWrappedText(gfx, message, this.screenHeight * 7 >> 3);
         // When the screen turns back, a running race goes to the pause menu; anything else
         // returns to the screen saved by changeState(29).
         if (this.revertOrientation) {
            if (this.savedScreenState == 2 && this.stateTimer >= 200) {
               this.changeState(8);
            } else {
               this.restoreState();
            }

            this.revertOrientation = false;
            return;
         }
         break;
      }
      default:
         break;
      }

   }

   /**
    * Fills keyLetters from keyLetterTable for a newly pressed digit key and resets letterIndex.
    * Pressing the same key again changes nothing here, so pressDigit can cycle its letters. Keys
    * outside 0 to 9 are ignored.
    */
   private void selectKey(int key) {
      if (key >= 0 && key <= 9) {
         if (this.lastKeyIndex == key) {
            return;
         }

         this.keyLetters.delete(0, this.keyLetters.length());
         this.letterIndex = -1;

         for(int i = 0; i < this.keyLetterTable[key].length; ++i) {
            this.keyLetters.append(this.keyLetterTable[key][i]);
         }

         this.lastKeyIndex = key;
      }

   }

   // Shows the letters of the pressed key; a single-letter key commits at once,
   // otherwise the highlighted letter commits after 1.2 s without another press.
   private void drawKeyLetters(Graphics gfx, int x, int y) {
      for(int i = 0; i < this.keyLetters.length(); ++i) {
         if (i == this.letterIndex) {
            gfx.setColor(16711680);
            gfx.setFont(this.smallFont);
            gfx.drawString(this.keyLetters.charAt(i) + "  ", x, y, 20);
         } else {
            gfx.setColor(this.textColor);
            gfx.setFont(this.smallFont);
            gfx.drawString(this.keyLetters.charAt(i) + "  ", x, y, 20);
         }

         x += 15;
         // A key with one letter, as 0 and 1 have, commits at once. Committing swaps the cursor
         // for the letter and adds a new cursor while under 8 characters; at 8 the strip hides and
         // input stops. Example: "ABC_" plus 'D' gives "ABCD_".
         if (this.keyLetters.length() == 1 && this.canAddLetter && this.nameBuffer.length() < 9) {
            if (this.nameBuffer.charAt(this.nameBuffer.length() - 1) == '_') {
               this.nameBuffer.delete(this.nameBuffer.length() - 1, this.nameBuffer.length());
            }

            this.nameBuffer.append(this.keyLetters.charAt(this.letterIndex));
            if (this.nameBuffer.length() < 8) {
               this.nameBuffer.append('_');
            } else {
               this.keyHintVisible = false;
            }

            this.canAddLetter = false;
         }

         this.now = System.currentTimeMillis();
         // 1.2 s after the last press the highlighted letter commits the same way.
         if (this.now - this.timerStart > 1200L && this.canAddLetter && this.nameBuffer.length() < 9) {
            if (this.nameBuffer.charAt(this.nameBuffer.length() - 1) == '_') {
               this.nameBuffer.delete(this.nameBuffer.length() - 1, this.nameBuffer.length());
            }

            this.nameBuffer.append(this.keyLetters.charAt(this.letterIndex));
            if (this.nameBuffer.length() < 8) {
               this.nameBuffer.append('_');
            } else {
               this.keyHintVisible = false;
            }

            this.canAddLetter = false;
            this.cursorTicks = 0;
         }
      }

   }

   /**
    * The first press of a key highlights its first letter, and each repeat moves on, wrapping.
    * Example: key 2 pressed three times highlights 'C', a fourth time '2' and a fifth time 'A'.
    */
   private void pressDigit(int key) {
      this.selectKey(key);
      this.letterIndex = (this.letterIndex + 1) % this.keyLetters.length();
      this.cursorTicks = 0;
      this.canAddLetter = true;
   }

   /**
    * Deletes the last real character and keeps or restores the cursor. Example: "AB_" becomes
    * "A_", and a full "ABCDEFGH" becomes "ABCDEFG_". With one character left nothing is deleted.
    */
   private void deleteLetter() {
      if (this.nameBuffer.length() > 1) {
         if (this.nameBuffer.charAt(this.nameBuffer.length() - 1) == '_') {
            this.nameBuffer.delete(this.nameBuffer.length() - 2, this.nameBuffer.length() - 1);
         } else {
            this.nameBuffer.delete(this.nameBuffer.length() - 1, this.nameBuffer.length() - 0);
         }
      }

      if (this.nameBuffer.length() < 8 && this.nameBuffer.charAt(this.nameBuffer.length() - 1) != '_') {
         this.nameBuffer.append('_');
      }

   }

   /**
    * Replaces the cursor with a space and adds a new cursor while under 8 characters.
    */
   private void appendSpace() {
      if (this.nameBuffer.charAt(this.nameBuffer.length() - 1) == '_') {
         this.nameBuffer.delete(this.nameBuffer.length() - 1, this.nameBuffer.length());
      }

      this.nameBuffer.append(' ');
      if (this.nameBuffer.length() < 8) {
         this.nameBuffer.append('_');
      }

   }

   /**
    * Reads newly pressed keys. Bits 1 to 0x200 are digit keys 0 to 9 and 0x800 adds a space,
    * accepted only while the name ends with the cursor, that is, while it is not full. 0x400 or
    * 0x1000000 deletes at any length above 1, and keys are cleared at the end so each press counts
    * once.
    */
   private void handleNameInput() {
      int keys = this.getPressedKeys();
      if (this.nameBuffer.length() < 9 && this.nameBuffer.charAt(this.nameBuffer.length() - 1) == '_') {
         if ((keys & 1) != 0) {
            this.keyHintVisible = true;
            this.pressDigit(0);
            // Each press restarts the commit timeout.
            this.timerStart = System.currentTimeMillis();
         } else if ((keys & 2) != 0) {
            this.keyHintVisible = true;
            this.pressDigit(1);
            this.timerStart = System.currentTimeMillis();
         } else if ((keys & 4) != 0) {
            this.keyHintVisible = true;
            this.pressDigit(2);
            this.timerStart = System.currentTimeMillis();
         } else if ((keys & 8) != 0) {
            this.keyHintVisible = true;
            this.pressDigit(3);
            this.timerStart = System.currentTimeMillis();
         } else if ((keys & 0x10) != 0) {
            this.keyHintVisible = true;
            this.pressDigit(4);
            this.timerStart = System.currentTimeMillis();
         } else if ((keys & 0x20) != 0) {
            this.keyHintVisible = true;
            this.pressDigit(5);
            this.timerStart = System.currentTimeMillis();
         } else if ((keys & 0x40) != 0) {
            this.keyHintVisible = true;
            this.pressDigit(6);
            this.timerStart = System.currentTimeMillis();
         } else if ((keys & 0x80) != 0) {
            this.keyHintVisible = true;
            this.pressDigit(7);
            this.timerStart = System.currentTimeMillis();
         } else if ((keys & 0x100) != 0) {
            this.keyHintVisible = true;
            this.pressDigit(8);
            this.timerStart = System.currentTimeMillis();
         } else if ((keys & 0x200) != 0) {
            this.keyHintVisible = true;
            this.pressDigit(9);
            this.timerStart = System.currentTimeMillis();
         } else if ((keys & 0x800) != 0) {
            this.appendSpace();
         }
      } else {
         this.keyHintVisible = false;
      }

      if (((keys & 0x400) != 0 || (keys & 0x1000000) != 0) && this.nameBuffer.length() > 1) {
         this.deleteLetter();
      }

      this.clearKeys();
   }

   /**
    * Arms the transition. kind is not used, and transitionDone returns true at once, so the
    * pending action runs on the next frame.
    */
   private void startTransition(int kind) {
      this.transitionState = -1;
   }

   public final boolean transitionDone(Graphics gfx) {
      return true;
   }

   /**
    * Opens main-menu item currentIndex: items 0 to 2 set mode and go to car select, 3 opens the
    * options (returning here), 4 the about screen, 5 help and 6 the store. The title music is
    * unloaded in every case.
    */
   public final void openMainMenuItem() {
      switch(this.currentIndex) {
      case 0:
         this.mode = 0;
         this.changeState(3);
         this.releaseMainImages();
         break;
      case 1:
         this.mode = 1;
         this.changeState(3);
         this.releaseMainImages();
         break;
      case 2:
         this.mode = 2;
         this.changeState(3);
         this.releaseMainImages();
         break;
      case 3:
         this.returnState = 1;
         this.changeState(2);
         break;
      case 4:
         this.textScroll = 0;
         // The about text is wrapped once to the panel width with forced breaks for the ru screen;
         // two trailing breaks end it.
         this.textLines = this.wrapText(this.appName + "~!" + LocalizedStrings.versionLabel + ":" + this.appVersion + "~!" + LocalizedStrings.creditText + "~!" + LocalizedStrings.footerText + "~!~!", this.blueBarWidth());
         this.changeState(16);
         break;
      case 5:
         this.changeState(17);
         break;
      case 6:
         this.changeState(25);
         break;
      default:
         break;
      }

      SoundPlayer.unload("title.mid");
   }

   /**
    * An unlocked car is remembered, and the game goes on to track select (modes 0 and 2) or
    * championship select (mode 1), where waitingForEvent holds input until state 9 has settled any
    * resume question. A locked car gets a popup laid out in a fresh text block.
    */
   public final void selectCar() {
      if (this.save.carStatus[this.currentIndex] == 0) {
         this.carName = this.save.carNames[this.currentIndex];
         switch(this.mode) {
         case 0:
            this.changeState(4);
            break;
         case 1:
            this.changeState(9);
            this.waitingForEvent = true;
            break;
         case 2:
            this.changeState(4);
            break;
         default:
            break;
         }

         this.carCarousel.reset();
      } else {
         TextFont.resetTextBlocks();
         this.showPopup(LocalizedStrings.carLockedText, this.screenWidth >> 1, this.screenHeight >> 1, this.screenWidth * 3 >> 3, this.screenWidth * 3 >> 3);
      }
   }

   /**
    * Unlocked track: screenState 2 with stateTimer at 0 makes paintScreen build the race. A locked
    * track gets a popup.
    */
   public final void selectTrack() {
      if (this.save.trackStatus[this.currentIndex] == 0) {
         this.trackName = this.save.trackNames[this.currentIndex];
         this.screenState = 2;
      } else {
         this.showPopup(LocalizedStrings.trackLockedText, this.screenWidth >> 1, this.screenHeight >> 1, this.screenWidth * 3 >> 3, this.screenHeight >> 2);
      }
   }

   /**
    * A different championship starts at its first track; choosing the current one again keeps its
    * progress.
    */
   public final void selectChampionship() {
      if (this.save.championshipStatus[this.currentIndex] == 0) {
         if (!this.save.currentChampionship.equals(this.save.championshipNames[this.currentIndex])) {
            this.save.currentChampionship = this.save.championshipNames[this.currentIndex];
            int championship = this.save.championshipIndex(this.save.currentChampionship);
            this.save.defaultTrackName = this.save.championshipTrackNames[championship][0];
         }

         this.screenState = 2;
      } else {
         this.showPopup(LocalizedStrings.championshipLockedText, this.screenWidth >> 1, this.screenHeight >> 1, this.screenWidth * 3 >> 3, this.screenWidth * 3 >> 3);
      }
   }

   // Unlocks the cars, championships and tracks earned with the current championship's points.
   public final void applyRewards() {
      int championship = this.save.championshipIndex(this.save.currentChampionship);

      // Each event is checked against the points: type 0 unlocks a car, type 1 a championship and
      // type 2 tracks. Every type-0 or type-1 event either sets or clears its unlock id, so the
      // ids left afterwards come from the last event of that type.
      for(int i = 0; i < this.save.championshipEventCount[championship]; ++i) {
         switch(this.save.eventTypes[championship][i]) {
         case 0:
            if (this.save.championshipCurPoints[championship] >= this.save.eventConditions[championship][i] && this.save.carStatus[this.save.findCarIndex(this.save.eventTargets[championship][i])] == 1) {
               this.save.carStatus[this.save.findCarIndex(this.save.eventTargets[championship][i])] = 0;
               this.unlockedCarId = this.save.eventTargets[championship][i];
               int car = this.save.findCarIndex(this.unlockedCarId);
               this.unlockedCarName = LocalizedStrings.carLabels[car];
               break;
            }

            this.unlockedCarId = null;
            break;
         case 1:
            if (this.save.championshipCurPoints[championship] >= this.save.eventConditions[championship][i] && this.save.championshipStatus[this.save.championshipIndex(this.save.eventTargets[championship][i])] == 1) {
               this.save.championshipStatus[this.save.championshipIndex(this.save.eventTargets[championship][i])] = 0;
               this.unlockedChampionshipId = this.save.eventTargets[championship][i];
               int unlocked = this.save.championshipIndex(this.unlockedChampionshipId);
               this.unlockedChampionshipName = LocalizedStrings.championshipNames[unlocked];
               // An unlocked championship becomes current, starting at its first race.
               this.save.currentChampionship = this.unlockedChampionshipId;
               this.save.defaultTrackName = this.save.championshipTrackNames[unlocked][0];
               break;
            }

            this.unlockedChampionshipId = null;
            // Otherwise the current championship goes back to its first race.
            this.save.defaultTrackName = this.save.championshipTrackNames[championship][0];
            break;
         case 2:
            // Tracks unlock only when an earlier event in the list unlocked a championship, so
            // type-2 events must come after a type-1 event.
            if (this.unlockedChampionshipId != null) {
               this.rewardTrackIds = StringUtil.split(this.save.eventTargets[championship][i], ',');
               if (this.rewardTrackIds != null) {
                  int unlockedCount = 0;

                  for(int j = 0; j < this.rewardTrackIds.length; ++j) {
                     int track = this.save.trackIndex(this.rewardTrackIds[j]);
                     if (this.save.trackStatus[track] == 1) {
                        ++unlockedCount;
                        if (unlockedCount == 1) {
                           // unlockedTrackNames ends with a comma. StringUtil.split then gives the names
                           // for the results popup.
                           this.unlockedTrackNames = LocalizedStrings.trackNames[track] + ",";
                        } else if (unlockedCount > 1) {
                           this.unlockedTrackNames = this.unlockedTrackNames + LocalizedStrings.trackNames[track] + ",";
                        }

                        this.save.trackStatus[track] = 0;
                     }
                  }
               }
               break;
            }

            this.rewardTrackIds = null;
            break;
         default:
            break;
         }
      }

      // Finishing the last championship always resets it to its first race.
      if (this.save.championshipIndex(this.save.currentChampionship) == this.save.championshipCount - 1) {
         this.save.defaultTrackName = this.save.championshipTrackNames[this.save.championshipCount - 1][0];
      }

      ResourceLoader.saveRecord("RALLY_DATA", this.save.toBytes());
   }

   // Formats milliseconds as mm:ss:hh.
   public final String formatTime(int time) {
      // Example: 83456 ms gives "01:23:45".
      String minutes = this.twoDigits(time / 1000 / 60);
      String seconds = this.twoDigits(time / 1000 % 60);
      String hundredths = this.twoDigits(time / 10 % 100);
      return minutes + ":" + seconds + ":" + hundredths;
   }

   /**
    * Pads to two digits and drops a minus sign; values of 100 or more keep all their digits.
    */
   private String twoDigits(int value) {
      if (value < 0) {
         value = -value;
      }

      return value < 10 ? "0" + value : "" + value;
   }

   /**
    * Coming back to the foreground during a running race opens the pause menu. After the store
    * (hideLocked), sound is unpaused.
    */
   public final void showNotify() {
      super.showNotify();
      if (this.screenState == 2 && this.stateTimer >= 200) {
         this.clearKeys();
         this.changeState(8);
         this.raceScreen.paused = true;
      }

      if (GameScreen.hideLocked) {
         SoundPlayer.setPaused(false);
         GameScreen.hideLocked = false;
      }

   }

   // Replaces the first occurrence of marker with value.
   public final String replaceMarker(String text, char marker, String value) {
      StringBuffer buffer = new StringBuffer("");

      // Example: "* unlocked" with value "Rally" gives "Rally unlocked"; text without the marker
      // comes back unchanged.
      for(int i = 0; i < text.length(); ++i) {
         char ch;
         if ((ch = text.charAt(i)) == marker) {
            buffer.append(value);
            buffer.append(text.substring(i + 1));
            break;
         }

         buffer.append(ch);
      }

      return buffer.toString();
   }

   /**
    * These static accessors let the anonymous Runnables in startLoadingThread and the language
    * threads reach private fields and methods.
    */
   public static final GameConfig setSave(RallyCanvas canvas, GameConfig config) {
      canvas.save = config;
      return config;
   }

   public static final GameConfig getSave(RallyCanvas canvas) {
      return canvas.save;
   }

   public static final void reloadFonts(RallyCanvas canvas) {
      canvas.loadFonts();
   }

   public static final void changeStateFor(RallyCanvas canvas, int state) {
      canvas.changeState(state);
   }

   public static final boolean setVibration(boolean enabled) {
      GameScreen.vibrationOn = enabled;
      return enabled;
   }

   public static final StringBuffer setNameBuffer(RallyCanvas canvas, StringBuffer buffer) {
      canvas.nameBuffer = buffer;
      return buffer;
   }

   public static final StringBuffer setKeyLetters(RallyCanvas canvas, StringBuffer buffer) {
      canvas.keyLetters = buffer;
      return buffer;
   }

   public static final Menu getCarCarousel(RallyCanvas canvas) {
      return canvas.carCarousel;
   }

   public static final Menu setCarCarousel(RallyCanvas canvas, Menu menu) {
      canvas.carCarousel = menu;
      return menu;
   }

   public static final int getScreenHeight(RallyCanvas canvas) {
      return canvas.screenHeight;
   }

   public static final int getScreenWidth(RallyCanvas canvas) {
      return canvas.screenWidth;
   }

   public static final Transform getSelectedTransform(RallyCanvas canvas) {
      return canvas.selectedTransform;
   }

   public static final TextFont getSmallTextFont(RallyCanvas canvas) {
      return canvas.smallTextFont;
   }

   public static final TextFont getBlackFont(RallyCanvas canvas) {
      return canvas.blackFont;
   }
}
