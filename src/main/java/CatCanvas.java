/*
 * Runs a keypad-and-touch virtual cat game on a canvas that must be 360 pixels wide. The
 * constructor shows the canvas and starts run, whose loop paints synchronously about every 200 ms.
 * paint is a state machine on state: it reads keys that keyPressed collected and clears them at
 * the end of every frame, while pointerPressed handles taps on the same screens directly. In the
 * game state, input calls changeAction to lazily load an action's frames, drawCat advances one
 * frame per paint and plays sounds, and clearImages frees the frames before the cat returns to
 * idle action 0. Recording goes through an AudioRecorder created on the first paint.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Serves both as the Runnable that drives the frame loop and as the PlayerListener of every sound
 * player it creates.
 */
public final class CatCanvas extends Canvas
  implements Runnable, PlayerListener
{
  /**
   * Set by the constructor before the frame thread starts, because run repaints through it.
   */
  public static CatCanvas instance = null;
  /**
   * Fixed logical size used for all layout; paint only draws game screens when getWidth() is 360,
   * so this width always matches the real width then.
   */
  private static int screenWidth = 360;
  private static int screenHeight = 640;
  /**
   * Assigned at the start of run, before its first repaint; the menu, dialogs, recording overlay
   * and ticker all draw with it.
   */
  private static Font font;
  /**
   * Picks the key layout in keyCodeToMask; the static block sets it to 1.
   */
  private static int keyMode;
  /**
   * The Graphics from the paint call in progress; the dialog states and drawAuthors draw through
   * it, so it is only meaningful during paint.
   */
  private static Graphics graphics;
  /**
   * Action code that selects what drawCat draws: 0 idle blink, 1 drinkImages, 2 footLeftImages, 3
   * happyImages, 5 listenImages, 6 sneezeImages, 7 stomachImages, 8 yawnImages, 9 knockoutImages,
   * 10 sayImages.
   */
  private int action = 0;

  /**
   * Frame arrays are filled lazily by changeAction and emptied by clearImages; their lengths set
   * how long each action runs, e.g. 15 drink frames end action 1 after 15 paints.
   */
  private Image[] blinkImages = new Image[2];
  private Image[] drinkImages = new Image[15];
  private Image[] footLeftImages = new Image[8];
  private Image[] happyImages = new Image[5];
  private Image[] knockoutImages = new Image[13];
  private Image[] listenImages = new Image[5];
  private Image[] sneezeImages = new Image[4];
  private Image[] stomachImages = new Image[5]; private Image[] yawnImages = new Image[5];
  private Image[] sayImages = new Image[2];
  /**
   * Eight side buttons loaded by loadCatImages; drawCat puts indices 0 to 3 in the left column and
   * 4 to 7 in the right.
   */
  private Image[] buttonImages = new Image[8];
  /**
   * Four-frame highlight ring drawn over the button of the last started action, advancing one
   * frame per paint.
   */
  private Image[] ringImages = new Image[4];
  /**
   * Drawn at both ends of the menu bar; pointerPressed's left and right zones in state 0 cover
   * them.
   */
  private Image an1Image;
  private Image an2Image;
  /**
   * Menu background, dropped while the game loads and reloaded when the player returns to the
   * menu.
   */
  private Image coverImage;
  private Image bgImage;
  private int ringFrame = 0;
  /**
   * Centre of the ring highlight: x is the column (24 or screenWidth - 30) and y one of 101, 161,
   * 221 or 281 plus baseY, matching the button for the action just started.
   */
  private int spriteX;
  private int spriteY;
  /**
   * Counts loading frames in state 22: at 5 the cat images load, and once it passes 25 the game
   * starts.
   */
  private int coverTimer = 0;
  /**
   * Incremented once per full paint; the record tap zone needs it above 15 and then resets it to
   * 0, so taps on that zone fewer than 16 frames apart are ignored.
   */
  public static int frameCount;
  /**
   * Origin of the button rows and side-button tap zones; loadCatImages sets 120 and 180.
   */
  private int baseX;
  private int baseY;
  /**
   * Origin of the tap zones on the cat's body; loadCatImages sets 60 and 160.
   */
  private int offsetX;
  private int offsetY;
  /**
   * Cat frames are drawn centred (anchor 3) at (catX, catY + catOffsetY), which is (180, 340)
   * after loadCatImages; head-hit frames sit 40 px lower.
   */
  private int catX;
  private int catY;
  private int catOffsetY;
  /**
   * Index of the next frame of the current action; changeAction resets it to 0.
   */
  private int frameIndex;
  /**
   * -1 while not recording and 1 while recording; it is flipped by negation, so it must stay at
   * one of these two values.
   */
  public static int recordState;
  /**
   * hitCounter counts drawn frames of action 9, so a nonzero value means a head hit is already
   * showing; idleCounter counts idle frames since the last changeAction.
   */
  private int hitCounter = 0; private int idleCounter;
  /**
   * Ticks left for a recording, decremented once per frame by the listen action while recording;
   * it is shown divided by 10, and recording ends when the value reaches 9, since 9 / 10 is 0.
   */
  private int recordTimeLeft = 300;
  /**
   * Set by a head hit that arrives while action 9 is already showing; it makes action 9 run its
   * full frame sequence.
   */
  private boolean knockoutRequested = false;
  /**
   * Sub-frame counter that holds each frame of actions 3, 6 and 8 for several paints; changeAction
   * does not reset it.
   */
  private int tick = 0;

  /**
   * Indexed by drawCat: 0 stomach, 1 foot, 2 sneeze, 3 yawn, 4 happy, 5 and 6 head hit, 7 and 8
   * drink.
   */
  private String[] soundFiles = { "p_belly1.wav", "p_foot3.wav", "p_sneeze.wav", "p_yawn2_11a.wav", "purr.wav", "slap1.wav", "p_stars2s.wav", "p_drink_milk.wav", "pour_milk.wav", "p_meuu.wav" };

  /**
   * Checked before every playSound call in drawCat.
   */
  private static boolean soundEnabled = true;
  private int canvasWidth;
  /**
   * Key bit masks: keysHeld gathers presses from the UI thread, keysDown holds the bits newly set
   * this frame, and keysPrev holds the bits seen in the previous frame.
   */
  private static int keysHeld;
  private static int keysDown;
  private static int keysPrev;
  private static int keysReleased;
  /**
   * Screen state: 96 initial, 0 menu, 22 loading, 1 game, 3 help, 4 credits, 5 exit dialog, 6
   * back-to-menu dialog.
   */
  private int state = 0;
  private long lastFrameTime;
  private int keyDelay;
  /**
   * Counted once per loop pass in run; animTick % 3 chooses one, two or three dots after the
   * recording label.
   */
  private int animTick;
  /**
   * 0 while the recorder is idle and 1 while it records; it always changes together with a
   * startRecording or stopRecording call.
   */
  static int recordMode;
  private AudioRecorder recorder;
  /**
   * Horizontal offset of the scrolling help ticker.
   */
  private int scrollX = 0;
  /**
   * Ticker text shown while not recording; its numbers match the digit keys 1 to 8 handled in
   * paint's game state.
   */
  private String helpText = "1: Удар в пузо  2: Удар по голове 3: Зевать 4: По лапам 5: Погладить 6: Пчехнуть 7: Запись и воспроизведение 8: Выпить молоко";

  /**
   * Shows one item at a time; menuIndex wraps within 0 to 3, and selecting index 0, 1, 2 or 3
   * moves to state 22, 3, 4 or 5.
   */
  private String[] mainMenuItems = { "Новая игра", "Помощь игры", "Авторы", "Выйти из игры ?" };
  private int menuIndex = 0;

  /**
   * Lines of the credits screen, each drawn centred, 25 px apart from y 20.
   */
  private String[] authorItems = { "Автор перевода", "Перевод на русский от NORDLIS", "http://forum.example/index.php?showuser=10001", "", "" };

  /**
   * drawPagedText splits this text at each newline and at 300 px, so a doubled newline gives an
   * empty line.
   */
  private String helpPageText = "Помощь: \n\n1: Удар в пузо  \n\n2: Удар по голове  \n\n3: Зевать 4: По лапам \n\n5: Погладить \n\n6: Пчехнуть \n\n7: Запись и воспроизведение \n\n8: Выпить млоко";

  /**
   * Built on the first visit to the help screen and kept for later visits; pageIndex is the shown
   * page, and pageCount is the line count divided by linesPerPage, rounded up.
   */
  private String[] pageLines = null;
  private int pageIndex = 0;
  private int linesPerPage = 0;
  private int pageCount = 0;
  /**
   * Used both to measure line widths and to draw the help text, so the wrapping matches what is
   * drawn.
   */
  private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private char pageSeparator = '\n';

  /**
   * Loads the menu images and ignores load errors, then registers the instance, sets state 96,
   * shows the canvas and starts the frame thread; instance has to be set before start because run
   * repaints through it.
   */
  public CatCanvas()
  {
    setFullScreenMode(true);
    try {
      if (this.coverImage == null) {
        this.coverImage = Image.createImage("/fengmian.png");
      }

      if (this.an1Image == null) {
        this.an1Image = Image.createImage("/an1.png");
      }
      if (this.an2Image == null)
        this.an2Image = Image.createImage("/an2.png");
    }
    catch (Exception e) {
    }
    instance = this;
    new SupportedFormats();
    this.state = 96;
    Display.getDisplay(JMIDlet.midlet).setCurrent(this);
    new Thread(this).start();
  }

  /**
   * Called once per loop pass in run; it draws the current state and handles that state's keys,
   * and it ends by clearing all key bits.
   */
  public final void paint(Graphics g)
  {
    this.canvasWidth = getWidth();
    // Any other width only shows a warning and returns early, skipping frameCount, key handling
    // and clearKeys.
    if (this.canvasWidth != 360) {
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(16777215);
      g.drawString("Эта игра не поддерживает кросс экран", getWidth() / 2, getHeight() / 2, 17);
      return;
    }
    frameCount += 1;
    System.out.println("" + frameCount);
    graphics = g;
    // Keeps only bits that were not set last frame; e.g. keysHeld 4 with keysPrev 0 gives keysDown
    // 4, which is one press of key 2.
    keysDown = ~keysPrev & keysHeld;
    keysPrev = keysHeld;
    switch (this.state) {
    // Loading screen: the cover is dropped every frame, cat assets load on the 5th frame, and the
    // game starts on the 26th, about five seconds later.
    case 22:
      this.coverImage = null;
      System.gc();
      System.out.println("Очистить изображение обложки");
      this.coverTimer += 1;
      if (this.coverTimer == 5)
        loadCatImages();
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(16777215);
      g.setFont(font);
      g.drawString("Загрузка...", screenWidth / 2, screenHeight / 2, 17);
      if (this.coverTimer > 25) {
        this.state = 1;
        this.coverTimer = 0;
      }
      break;
    case 0:
      clearScreen(g, 0);
      if ((this.coverImage != null) || (this.an1Image != null) || (this.an2Image != null)) {
        g.drawImage(this.coverImage, 0, 0, 0);

        g.drawImage(this.an1Image, 35, 533, 0);
        g.drawImage(this.an2Image, 280, 533, 0);
      }
      g.setFont(font);
      g.setColor(11184640);
      // The bar spans x 94 to 268 and y 533 to 599, between the arrow images at 35 and 280, which
      // matches the tap zones in pointerPressed.
      g.fillRect(screenWidth / 2 - 86, 533, 175, 67);
      g.setColor(0);
      g.drawString(this.mainMenuItems[this.menuIndex], screenWidth / 2, 550, 17);

      // Each mask joins a navigation bit with a digit bit, so up, left, key 2 or key 4 move back;
      // down, right, key 8 or key 6 move forward; and the left soft key, fire or key 5 select. The
      // list wraps between 0 and 3.
      if ((isKeyDown(1028)) || (isKeyDown(4112))) {
        clearKeys();
        this.menuIndex -= 1;
        if (this.menuIndex < 0) {
          this.menuIndex = 3;
        }
      } else if ((isKeyDown(2304)) || (isKeyDown(8256))) {
        clearKeys();
        this.menuIndex += 1;
        if (this.menuIndex > 3) {
          this.menuIndex = 0;
        }
      } else if ((isKeyDown(32768)) || (isKeyDown(16416))) {
        clearKeys();
        // Maps the shown item to the next state, using the same table as a tap on the bar.
        switch (this.menuIndex) {
        case 0:
          this.state = 22;
          break;
        case 1:
          this.state = 3;
          break;
        case 2:
          this.state = 4;
          break;
        case 3:
          this.state = 5;
        }
      }
      break;
    case 3:
      drawPagedText(g, this.helpPageText);
      break;
    case 4:
      drawAuthors();
      break;
    // Game screen: drawCat runs first, so a time-out it sets is already seen by the recording
    // switch below in the same frame.
    case 1:
      drawCat(g);
      // Action keys only work while not recording and outside action 10. Bits 2 to 256 are keys 1
      // to 8, and because the navigation masks also carry 4, 256, 16, 64 and 32, the up, down,
      // left, right and fire keys act here as keys 2, 8, 4, 6 and 5.
      if ((recordState == -1) && (this.action != 10))
      {
        // The right soft key opens the back-to-menu dialog.
        if (isKeyDown(65536)) {
          this.state = 6;
        }
        else if (isKeyDown(2)) {
          if (this.action == 0) {
            this.spriteX = 24;
            this.spriteY = (101 + this.baseY);
            changeAction(7);
          }
        }
        else if (isKeyDown(4)) {
          this.spriteX = 24;
          this.spriteY = (161 + this.baseY);
          changeAction(9);
          if (this.hitCounter != 0)
            this.knockoutRequested = true;
        }
        else if (isKeyDown(8)) {
          if (this.action == 0) {
            this.spriteX = 24;
            this.spriteY = (221 + this.baseY);
            changeAction(8);
          }
        }
        else if (isKeyDown(16)) {
          if (this.action == 0) {
            this.spriteX = 24;
            this.spriteY = (281 + this.baseY);
            changeAction(2);
          }
        }
        else if (isKeyDown(32)) {
          if (this.action == 0) {
            this.spriteX = (screenWidth - 30);
            this.spriteY = (101 + this.baseY);
            changeAction(3);
          }
        }
        else if (isKeyDown(64)) {
          if (this.action == 0) {
            this.spriteX = (screenWidth - 30);
            this.spriteY = (161 + this.baseY);
            changeAction(6);
          }
        }
        else if ((isKeyDown(256)) &&
          (this.action == 0)) {
          this.spriteX = (screenWidth - 30);
          this.spriteY = (281 + this.baseY);
          changeAction(1);
        }

      }
      // Checked outside the not-recording test so key 7 can also end a recording; it flips
      // recordState and starts the listen action only from idle.
      if ((isKeyDown(128)) && (this.action != 10)) {
        recordState = -recordState;
        if (this.action == 0) {
          this.spriteX = (screenWidth - 30);
          this.spriteY = (221 + this.baseY);
          changeAction(5);
        }
      }

      // recordMode 0 starts the recorder on the same key 7 press that flipped recordState to 1.
      switch (recordMode) {
      case 0:
        if ((!isKeyDown(128)) || (this.action == 10)) break;
        recordMode = 1;
        this.recorder.startRecording();

        break;
      case 1:
        // Keep recording until key 7 is pressed again or the time runs out
        if (((!isKeyDown(128)) && (this.recordTimeLeft / 10 > 0)) || (this.action == 10)) {
          break;
        }
        // Reached on a second key 7 press or when the listen action has run the time down;
        // playback starts at once, and the timer is reset for the next recording.
        this.recorder.stopRecording();
        this.recorder.play();
        recordMode = 0;
        this.recordTimeLeft = 300;
      }

      break;
    // Exit dialog: mask 49184 is 32768 | 16384 | 32, so the left soft key, fire or key 5 quit,
    // while the right soft key returns to the menu.
    case 5:
      clearScreen(graphics, 0);
      graphics.setColor(16777215);
      graphics.setFont(font);
      graphics.drawString("Хотели выйти из игры?",
        screenWidth - font.stringWidth("Хотели выйти из игры?") >> 1, screenHeight / 2, 0);
      graphics.drawString("Нет", screenWidth - 5, screenHeight - 10, 40);
      graphics.drawString("Да", 5, screenHeight - 10, 36);
      if (isKeyDown(49184))
        JMIDlet.midlet.destroyApp(true);
      else if (isKeyDown(65536)) {
        this.state = 0;
      }

      break;
    case 2:
      clearScreen(g, 16777215);
      g.setColor(0);
      g.drawString("aaa", screenWidth / 2, screenHeight / 2, 0); break;
    // Back-to-menu dialog: the left soft key confirms and the right soft key resumes the game.
    case 6:
      clearScreen(graphics, 0);
      graphics.setColor(16777215);
      graphics.setFont(font);
      graphics.drawString("Вернуться в главное меню?",
        screenWidth - font.stringWidth("Вернуться в главное меню?") >> 1, screenHeight / 2, 0);
      graphics.drawString("Нет", screenWidth - 5, screenHeight - 10, 40);
      graphics.drawString("Да", 5, screenHeight - 10, 36);

      if (isKeyDown(32768)) {
        // Frees only the current action's frames; bgImage, buttons and rings stay loaded, and the
        // cover is reloaded for the menu.
        clearImages();
        try {
          if (this.coverImage == null)
            this.coverImage = Image.createImage("/fengmian.png");
        }
        catch (IOException e) {
          e.printStackTrace();
        }
        this.state = 0;
      }
      else if (isKeyDown(65536)) {
        this.state = 1;
      }

      break;
    // Initial state, set by the constructor. The recorder is created here, on the first paint,
    // before any menu or game state can use recorder.
    case 96:
      try { Image.createImage("/test.png"); }
      catch (Exception e) {
      }
      this.recorder = new AudioRecorder();
      this.state = 0;
      break;
    case 97:
      if (isKeyDown(65536)) {
        this.state = 0;
      }
      clearScreen(g, 0);
      switch (recordMode) {
      case 0:
        drawOutlinedText(g, "Нажмите клавишу 5 Ключевые слова", 50, 16777215);
        if (isKeyDown(16416)) {
          this.recorder.startRecording();
          recordMode = 1;
        }
        break;
      case 1: {
        String[] dots = { ".", "..", "..." };
        drawOutlinedText(g, "5 Нажмите клавишу для остановки", 20, 16777215);
        drawOutlinedText(g, "В записи" + dots[this.animTick % 3], 50, 16777215);
        if (isKeyDown(16416)) {
          this.recorder.stopRecording();
          this.recorder.play();
          recordMode = 0;
        }
        break;
      }
      }
      break;
    case 98:
      clearScreen(g, 0);
      if (isKeyDown(65536)) {
      }
      break;
    }
    // Runs every frame, so a press is acted on in exactly one paint, and holding a key does not
    // repeat it.
    clearKeys();
  }

  // Maps a key code to a bit mask for the active key layout
  private static int keyCodeToMask(int keyCode) {
    // Layouts 1 and 3 match negative codes and layout 2 matches absolute values; a code the layout
    // does not match falls through to the digit table shared by all layouts, and unknown codes
    // give 0. For example, -5 in layout 1 gives 16416, which is fire plus the key 5 bit.
    switch (keyMode) {
    case 1:
      switch (keyCode) {
      case -1:
        return 1028;
      case -2:
        return 2304;
      case -3:
        return 4112;
      case -4:
        return 8256;
      case -5:
        return 16416;
      case -6:
        return 32768;
      case -7:
        return 65536;
      }
      break;
    case 2:
      switch (Math.abs(keyCode)) {
      case 2:
        return 4112;
      case 1:
        return 1028;
      case 5:
        return 8256;
      case 6:
        return 2304;
      case 20:
        return 16416;
      case 21:
        return 32768;
      case 22:
        return 65536;
      }
      break;
    case 3:
      switch (keyCode) {
      case -1:
        return 1028;
      case -2:
        return 2304;
      case -3:
        return 4112;
      case -4:
        return 8256;
      case -5:
        return 16416;
      case -21:
        return 32768;
      case -22:
        return 65536;
      }
    }
    // Digit keys map to single bits: '1' (49) gives 2, doubling up to '9' (57) giving 512, and '0'
    // gives 1.
    switch (keyCode) {
    case 49:
      return 2;
    case 50:
      return 4;
    case 51:
      return 8;
    case 52:
      return 16;
    case 53:
      return 32;
    case 54:
      return 64;
    case 55:
      return 128;
    case 56:
      return 256;
    case 57:
      return 512;
    case 35:
      return 524288;
    case 42:
      return 262144;
    case 48:
      return 1;
    }
    return 0;
  }

  /**
   * Runs on the UI thread; the next paint turns the bits set here into keysDown.
   */
  public final void keyPressed(int keyCode) {
    System.out.println("" + keyCode);
    if (this.keyDelay > 0) return;
    // ORs the mask in. While keyDelay is above 0, presses are ignored.
    keysHeld |= keyCodeToMask(keyCode);
  }

  /**
   * Clears the held bit only if the last paint already saw it, and otherwise records it in
   * keysReleased; since each full paint ends with clearKeys, keysPrev is zero between frames.
   */
  public final void keyReleased(int keyCode) {
    int mask = keyCodeToMask(keyCode);
    if ((keysPrev & mask) != 0)
      keysHeld &= ~mask;
    else
      keysReleased |= mask;
  }

  /**
   * True when any bit of mask was newly pressed this frame, so a combined mask such as 1028
   * matches either of its keys.
   */
  private static boolean isKeyDown(int mask)
  {
    return (keysDown & mask) != 0;
  }

  /**
   * Assigns rather than ORs, so a repeat event replaces any other held bits.
   */
  public final void keyRepeated(int keyCode)
  {
    if (this.keyDelay > 0) return;
    keysHeld = keyCodeToMask(keyCode);
  }

  protected final void hideNotify()
  {
  }

  protected final void showNotify()
  {
  }

  /**
   * Called at the end of every paint and after each menu move, so one press moves the menu by one
   * step.
   */
  private void clearKeys()
  {
    this.keyDelay = 0;
    keysPrev = 0;
    keysDown = 0;
    keysHeld = 0;
  }

  public final void run()
  {
    // Set before the first repaint in the loop, because paint's menu and dialog states draw with
    // it.
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    font.getHeight();
    Thread.yield();
    while (true) {
      // The loop ends only when state is 99, and the MIDlet is then destroyed.
      if (this.state == 99) break;
      Thread.yield();
      if (this.keyDelay > 0) this.keyDelay -= 1;
      this.lastFrameTime = System.currentTimeMillis();
      // serviceRepaints blocks until paint returns, so each pass yields exactly one paint, and
      // frames never overlap.
      instance.repaint();
      instance.serviceRepaints();
      this.animTick += 1;
      // Wait until 200 ms have passed since the frame started
      while (true) { Thread.yield();
        long elapsed;
        if (((elapsed = System.currentTimeMillis() - this.lastFrameTime) >= 200L) || (elapsed <= 0L))
          break; }
    }
    JMIDlet.midlet.destroyApp(true);
  }

  /**
   * Resets the clip to the full screen first, so the fill covers everything even after a narrower
   * clip.
   */
  private static void clearScreen(Graphics g, int color)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(color);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }

  public final void pointerReleased(int x, int y) {
  }

  /**
   * Draws the text in color at four one-pixel offsets around (50, y), then in black on top, which
   * gives an outline; anchor 20 is TOP | LEFT.
   */
  private static void drawOutlinedText(Graphics g, String text, int y, int color) {
    g.setFont(font);
    g.setColor(color);
    g.drawString(text, 51, y, 20);
    g.drawString(text, 49, y, 20);
    g.drawString(text, 50, y + 1, 20);
    g.drawString(text, 50, y - 1, 20);
    g.setColor(0);
    g.drawString(text, 50, y, 20);
  }

  /**
   * Tap zones use strict bounds and mirror the layout drawn for each state; most zones change
   * state or start an action directly, without going through the key bits.
   */
  protected final void pointerPressed(int x, int y)
  {
    switch (this.state) {
    case 0:
      // Zones follow the menu bar: x 29 to 89 steps back, x 273 to 334 steps forward, and x 94 to
      // 267 selects, all for y 534 to 599.
      if ((x > 28) && (x < 90) && (y > 533) && (y < 600)) {
        clearKeys();
        this.menuIndex -= 1;
        if (this.menuIndex < 0) {
          this.menuIndex = 3;
        }
      }
      if ((x > 272) && (x < 335) && (y > 533) && (y < 600)) {
        clearKeys();
        this.menuIndex += 1;
        if (this.menuIndex > 3)
          this.menuIndex = 0;
      }
      if ((x > 93) && (x < 268) && (y > 533) && (y < 600)) {
        clearKeys();
        switch (this.menuIndex) {
        case 0:
          this.state = 22;
          return;
        case 1:
          this.state = 3;
          return;
        case 2:
          this.state = 4;
          return;
        case 3:
          this.state = 5;
          return;
        default:
          return;
        }
      }
      break;
    case 1:
      // Like the keys, body and button taps only work while not recording and outside action 10;
      // the bottom-right 60 px square opens the back-to-menu dialog.
      if ((recordState == -1) && (this.action != 10)) {
        if ((x > screenWidth - 60) && (x < screenWidth) && (y > screenHeight - 60) && (y < screenHeight)) {
          this.state = 6;
        }
        // Touch areas on the cat itself
        if ((x > 100 + this.offsetX) && (x < 145 + this.offsetX) && (y > 168 + this.offsetY) && (y < 178 + this.offsetY) && (this.action == 0)) {
          this.spriteX = (screenWidth - 30);
          this.spriteY = (281 + this.baseY);
          changeAction(1);
        } else if ((x > 118 + this.offsetX) && (x < 143 + this.offsetX) && (y > 300 + this.offsetY) && (y < 318 + this.offsetY) && (this.action == 0)) {
          this.spriteX = 24;
          this.spriteY = (281 + this.baseY);
          changeAction(2);
        } else if (((x > 145 + this.offsetX) && (x < 166 + this.offsetX) && (y > 146 + this.offsetY) && (y < 190 + this.offsetY)
            || (x > 70 + this.offsetX) && (x < 100 + this.offsetX) && (y > 146 + this.offsetY) && (y < 190 + this.offsetY)) && (this.action == 0)) {
          this.spriteX = (screenWidth - 30);
          this.spriteY = (101 + this.baseY);
          changeAction(3);
        } else if ((x > 100 + this.offsetX) && (x < 140 + this.offsetX) && (y > 146 + this.offsetY) && (y < 163 + this.offsetY) && (this.action == 0)) {
          this.spriteX = (screenWidth - 30);
          this.spriteY = (161 + this.baseY);
          changeAction(6);
        } else if ((x > 90 + this.offsetX) && (x < 145 + this.offsetX) && (y > 246 + this.offsetY) && (y < 292 + this.offsetY) && (this.action == 0)) {
          this.spriteX = 24;
          this.spriteY = (101 + this.baseY);
          changeAction(7);
        } else if (((x > 68 + this.offsetX) && (x < 88 + this.offsetX) && (y > 102 + this.offsetY) && (y < 140 + this.offsetY)
            || (x > 150 + this.offsetX) && (x < 170 + this.offsetX) && (y > 102 + this.offsetY) && (y < 140 + this.offsetY)) && (this.action == 0)) {
          this.spriteX = 24;
          this.spriteY = (221 + this.baseY);
          changeAction(8);
        } else if ((x > 90 + this.offsetX) && (x < 148 + this.offsetX) && (y > 103 + this.offsetY) && (y < 125 + this.offsetY) && (this.frameIndex < 14)) {
          this.spriteX = 24;
          this.spriteY = (161 + this.baseY);
          changeAction(9);
          if (this.hitCounter != 0)
            this.knockoutRequested = true;
        // Side buttons
        } else if ((x > 190 + this.baseX) && (x < 230 + this.baseX) && (y > 260 + this.baseY) && (y < 300 + this.baseY) && (this.action == 0)) {
          this.spriteX = (screenWidth - 30);
          this.spriteY = (281 + this.baseY);
          changeAction(1);
        } else if ((x > 5) && (x < 45) && (y > 260 + this.baseY) && (y < 300 + this.baseY) && (this.action == 0)) {
          this.spriteX = 24;
          this.spriteY = (281 + this.baseY);
          changeAction(2);
        } else if ((x > 190 + this.baseX) && (x < 230 + this.baseX) && (y > 80 + this.baseY) && (y < 120 + this.baseY) && (this.action == 0)) {
          this.spriteX = (screenWidth - 30);
          this.spriteY = (101 + this.baseY);
          changeAction(3);
        } else if ((x > 190 + this.baseX) && (x < 230 + this.baseX) && (y > 140 + this.baseY) && (y < 180 + this.baseY) && (this.action == 0)) {
          this.spriteX = (screenWidth - 30);
          this.spriteY = (161 + this.baseY);
          changeAction(6);
        } else if ((x > 5) && (x < 45) && (y > 80 + this.baseY) && (y < 120 + this.baseY) && (this.action == 0)) {
          this.spriteX = 24;
          this.spriteY = (101 + this.baseY);
          changeAction(7);
        } else if ((x > 5) && (x < 45) && (y > 200 + this.baseY) && (y < 240 + this.baseY) && (this.action == 0)) {
          this.spriteX = 24;
          this.spriteY = (221 + this.baseY);
          changeAction(8);
        } else if ((x > 5) && (x < 45) && (y > 140 + this.baseY) && (y < 180 + this.baseY) && (this.frameIndex < 14)) {
          this.spriteX = 24;
          this.spriteY = (161 + this.baseY);
          changeAction(9);
          if (this.hitCounter != 0)
            this.knockoutRequested = true;
        }
      }
      // Record toggle: the right-column button at y 381 to 419, or a small zone on the cat. It
      // sits outside the not-recording test so a tap can also stop a recording, and it starts or
      // stops the recorder directly instead of going through paint.
      if (((x > 190 + this.baseX) && (x < 230 + this.baseX) && (y > 200 + this.baseY) && (y < 240 + this.baseY)
          || (x > 144 + this.offsetX) && (x < 157 + this.offsetX) && (y > 204 + this.offsetY) && (y < 232 + this.offsetY))
          && (this.action != 10) && (frameCount > 15))
      {
        recordState = -recordState;
        switch (recordMode) {
        case 0:
          recordMode = 1;
          this.recorder.startRecording();
          break;
        case 1:
          this.recorder.stopRecording();
          this.recorder.play();
          recordMode = 0;
          this.recordTimeLeft = 300;
          break;
        }

        if (this.action == 0) {
          this.spriteX = (screenWidth - 30);
          this.spriteY = (221 + this.baseY);
          changeAction(5);
        }
        frameCount = 0;
      }
      break;
    // Help taps: the bottom-right square returns to the menu and rewinds to page 0, and the
    // bottom-left square advances only when a later page exists.
    case 3:
      if ((x > screenWidth - 60) && (x < screenWidth) && (y > screenHeight - 60) && (y < screenHeight))
      {
        this.pageIndex = 0;
        this.state = 0;
      }
      if ((this.pageIndex < this.pageCount - 1) && (x > 0) && (x < 60) && (y > screenHeight - 60) && (y < screenHeight))
      {
        this.pageIndex += 1;
        return;
      }
      break;
    case 4:
      if ((x > screenWidth - 60) && (x < screenWidth) && (y > screenHeight - 60) && (y < screenHeight))
      {
        this.state = 0;
        return;
      }
      break;
    // Exit dialog taps: the bottom-left square quits and the bottom-right square returns to the
    // menu.
    case 5:
      if ((x > 0) && (x < 60) && (y > screenHeight - 60) && (y < screenHeight))
      {
        JMIDlet.midlet.destroyApp(true);
      }
      if ((x > screenWidth - 60) && (x < screenWidth) && (y > screenHeight - 60) && (y < screenHeight))
      {
        this.state = 0;
        return;
      }
      break;
    // Dialog taps: bottom-left frees the current action's frames, reloads the cover and goes to
    // the menu; bottom-right resumes the game.
    case 6:
      if ((x > 0) && (x < 60) && (y > screenHeight - 60) && (y < screenHeight))
      {
        clearImages();
        if (this.coverImage == null) {
          try {
            this.coverImage = Image.createImage("/fengmian.png");
          }
          catch (IOException e) {
            e.printStackTrace();
          }
        }
        this.state = 0;
      }
      if ((x > screenWidth - 60) && (x < screenWidth) && (y > screenHeight - 60) && (y < screenHeight))
      {
        this.state = 1;
        return;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Loads any missing frames the new action needs, then resets the counters and switches action.
   * If a load throws, the message is printed and action, frameIndex and idleCounter keep their old
   * values.
   */
  public final void changeAction(int newAction)
  {
    try
    {
      int i;
      // Blink frames are checked on every call because clearImages frees them when the idle action
      // ends.
      for (i = 0; i < this.blinkImages.length; i++) {
        if (this.blinkImages[i] == null) {
          this.blinkImages[i] = Image.createImage("/blink/cat_blink000" + i + ".png");
        }
      }
      switch (newAction)
      {
      case 1:
        for (i = 0; i < this.drinkImages.length; i++) {
          // Names have four digits: index 7 loads cat_drink0007.png and index 12 loads
          // cat_drink0012.png.
          if (i < 10) {
            if (this.drinkImages[i] == null) {
              this.drinkImages[i] = Image.createImage("/drink/cat_drink000" + i + ".png");
            }
          }
          else if (this.drinkImages[i] == null) {
            this.drinkImages[i] = Image.createImage("/drink/cat_drink00" + i + ".png");
          }
        }
        break;
      case 9:
      // Both codes draw from the same knockout frames.
      case 4:
        for (i = 0; i < this.knockoutImages.length; i++) {
          if (i < 10) {
            if (this.knockoutImages[i] == null) {
              this.knockoutImages[i] = Image.createImage("/knockout/cat_knockout000" + i + ".png");
            }
          }
          else if (this.knockoutImages[i] == null) {
            this.knockoutImages[i] = Image.createImage("/knockout/cat_knockout00" + i + ".png");
          }
        }
        break;
      case 6:
        for (i = 0; i < this.sneezeImages.length; i++) {
          if (i < 10) {
            if (this.sneezeImages[i] == null) {
              this.sneezeImages[i] = Image.createImage("/sneeze/cat_sneeze000" + i + ".png");
            }
          }
          else if (this.sneezeImages[i] == null) {
            this.sneezeImages[i] = Image.createImage("/sneeze/cat_sneeze00" + i + ".png");
          }
        }
        break;
      case 7:
        for (i = 0; i < this.stomachImages.length; i++) {
          if (i < 10) {
            if (this.stomachImages[i] == null) {
              this.stomachImages[i] = Image.createImage("/stomach/cat_stomach000" + i + ".png");
            }
          }
          else if (this.stomachImages[i] == null) {
            this.stomachImages[i] = Image.createImage("/stomach/cat_stomach00" + i + ".png");
          }
        }
        break;
      // Nothing is loaded here because the yawn frames are loaded below for every action code.
      case 8:
        break;
      case 2:
        for (i = 0; i < this.footLeftImages.length; i++) {
          if (i < 10) {
            if (this.footLeftImages[i] == null) {
              this.footLeftImages[i] = Image.createImage("/foot_left/cat_foot_left000" + i + ".png");
            }
          }
          else if (this.footLeftImages[i] == null) {
            this.footLeftImages[i] = Image.createImage("/foot_left/cat_foot_left00" + i + ".png");
          }
        }
        break;
      case 3:
        for (i = 0; i < this.happyImages.length; i++) {
          if (i < 10) {
            if (this.happyImages[i] == null) {
              this.happyImages[i] = Image.createImage("/happy_simple/cat_happy_simple000" + i + ".png");
            }
          }
          else if (this.happyImages[i] == null) {
            this.happyImages[i] = Image.createImage("/happy_simple/cat_happy_simple00" + i + ".png");
          }
        }
      // The happy case falls through into the empty case 5, and so does every code, into the loads
      // below.
      case 5:
      }
      // Listen, yawn and say frames are loaded for every action code, including 0 and 10, which
      // have no case above.
      for (i = 0; i < this.listenImages.length; i++) {
        if (i < 10) {
          if (this.listenImages[i] == null) {
            this.listenImages[i] = Image.createImage("/listen/cat_listen000" + i + ".png");
          }
        }
        else if (this.listenImages[i] == null) {
          this.listenImages[i] = Image.createImage("/listen/cat_listen00" + i + ".png");
        }
      }

      for (i = 0; i < this.yawnImages.length; i++) {
        if (i < 10) {
          if (this.yawnImages[i] == null) {
            this.yawnImages[i] = Image.createImage("/yawn/cat_zeh000" + i + ".png");
          }
        }
        else if (this.yawnImages[i] == null) {
          this.yawnImages[i] = Image.createImage("/yawn/cat_zeh00" + i + ".png");
        }
      }
      // Say frames use two digits: cat_say00.png and cat_say01.png.
      for (i = 0; i < this.sayImages.length; i++) {
        if (i < 10) {
          if (this.sayImages[i] == null) {
            this.sayImages[i] = Image.createImage("/say/cat_say0" + i + ".png");
          }
        }
        else if (this.sayImages[i] == null) {
          this.sayImages[i] = Image.createImage("/say/cat_say" + i + ".png");
        }
      }

      // Reached only when every load succeeded, so an action never starts with missing frames.
      this.idleCounter = 0;
      this.frameIndex = 0;
      this.action = newAction;
    } catch (Exception e) {
      System.out.println("TomCanvas.changeAction()   " + e);
    }
  }

  /**
   * Draws one game frame: the background, the buttons, the ring, the current action's frame with
   * its sounds and ending, then the ticker and the menu label.
   */
  private void drawCat(Graphics g) {
    g.drawImage(this.bgImage, 0, 0, 0);
    // Rows are 60 px apart from y 100 + baseY, centred at x 25 and x screenWidth - 30; with baseY
    // 180 they fall at 280, 340, 400 and 460.
    for (int i = 0; i < 4; i++) {
      g.drawImage(this.buttonImages[i], 25, 100 + i * 60 + this.baseY,
        3);
      g.drawImage(this.buttonImages[(i + 4)], screenWidth - 30, 100 +
        i * 60 + this.baseY, 3);
    }
    g.drawImage(this.ringImages[this.ringFrame], this.spriteX, this.spriteY, 3);
    this.ringFrame += 1;
    // The ring cycles through frames 0 to 3 every four paints.
    if (this.ringFrame > 3) this.ringFrame = 0;
    switch (this.action) {
    case 0:
      // Idle loop of 36 frames: the second blink image shows on frames 15 to 17, about 0.6 s out
      // of each 7 s cycle.
      switch (this.frameIndex) {
      case 16:
      case 17:
      case 15:
        g.drawImage(this.blinkImages[1], this.catX, this.catY + this.catOffsetY, 3);

        break;
      default:
        g.drawImage(this.blinkImages[0], this.catX, this.catY + this.catOffsetY, 3);
        break;
      }
      this.frameIndex += 1;
      if (this.frameIndex > 35) {
        this.frameIndex = 0;
      }
      // After 151 idle frames, about 30 s at 200 ms each, the cat yawns on its own; every
      // changeAction restarts this count.
      this.idleCounter += 1;
      if (this.idleCounter > 150)
        changeAction(8);
      break;
    case 1:
      // Sounds are keyed to frameIndex after the increment: 1 plays the pour sound with the first
      // frame, and 7 plays the drinking sound with the seventh.
      g.drawImage(this.drinkImages[this.frameIndex], this.catX, this.catY +
        this.catOffsetY, 3);
      this.frameIndex += 1;
      if (this.frameIndex == 1)
        if (soundEnabled)
          playSound(this.soundFiles[8], 1);
      if (this.frameIndex == 7) {
        if (soundEnabled)
          playSound(this.soundFiles[7], 1);
      }
      if (this.frameIndex > this.drinkImages.length - 1) {
        clearImages();
        changeAction(0); } break;
    case 4: g.drawImage(this.knockoutImages[(this.frameIndex + 5)], this.catX, this.catY +
        this.catOffsetY + 40, 3);
      this.frameIndex += 1;
      if (this.frameIndex == 5)
        if (soundEnabled)
          playSound(this.soundFiles[6], 1);
      if (this.frameIndex > this.knockoutImages.length - 10) {
        clearImages();
        changeAction(0); } break;
    case 9:
      // The hit sound plays at frameIndex 1; a full knockout adds the stars sound at 5, and the
      // sequence ends after all 13 frames.
      g.drawImage(this.knockoutImages[this.frameIndex], this.catX, this.catY +
        this.catOffsetY + 40, 3);
      this.frameIndex += 1;
      if (this.frameIndex == 1)
        if (soundEnabled)
          playSound(this.soundFiles[5], 1);
      // Without a second hit, action 9 ends after 4 frames. With knockoutRequested set, it runs all
      // 13 frames and then clears both flags.
      this.hitCounter += 1;
      if ((this.frameIndex > 3) && (!this.knockoutRequested)) {
        this.hitCounter = 0;
        this.knockoutRequested = false;
        clearImages();
        changeAction(0);
        break;
      }
      if (this.frameIndex == 5)
        if (soundEnabled)
          playSound(this.soundFiles[6], 1);
      if (this.frameIndex > this.knockoutImages.length - 1) {
        this.frameIndex = 0;
        this.hitCounter = 0;
        this.knockoutRequested = false;
        clearImages();
        changeAction(0); } break;
    // The frame advances only when tick is 0, and tick wraps past 2, so each sneeze image is held
    // about three paints and the sound plays once.
    case 6:
      g.drawImage(this.sneezeImages[this.frameIndex], this.catX, this.catY +
        this.catOffsetY, 3);
      if (this.tick == 0) {
        this.frameIndex += 1;
      }
      if (this.frameIndex == 1)
        if ((this.tick == 0) &&
          (soundEnabled)) {
          playSound(this.soundFiles[2], 1);
        }
      this.tick += 1;
      if (this.tick > 2) {
        this.tick = 0;
      }
      if (this.frameIndex > this.sneezeImages.length - 1) {
        clearImages();
        changeAction(0); } break;
    case 7:
      g.drawImage(this.stomachImages[this.frameIndex], this.catX, this.catY +
        this.catOffsetY, 3);
      this.frameIndex += 1;
      if (this.frameIndex == 1)
        if (soundEnabled)
          playSound(this.soundFiles[0], 1);
      if (this.frameIndex > this.stomachImages.length - 1) {
        clearImages();
        changeAction(0); } break;
    // Tick wraps past 4, so each yawn image is held about five paints; this action returns to idle
    // without calling clearImages.
    case 8:
      g.drawImage(this.yawnImages[this.frameIndex], this.catX, this.catY + this.catOffsetY, 3);

      if (this.tick == 0) {
        this.frameIndex += 1;
      }
      if (this.frameIndex == 1)
        if ((this.tick == 0) &&
          (soundEnabled)) {
          playSound(this.soundFiles[3], 1);
        }
      this.tick += 1;
      if (this.tick > 4) {
        this.tick = 0;
      }
      if (this.frameIndex > this.yawnImages.length - 1)
        changeAction(0);
      break;
    case 2:
      g.drawImage(this.footLeftImages[this.frameIndex], this.catX, this.catY +
        this.catOffsetY, 3);
      this.frameIndex += 1;
      if (this.frameIndex == 1)
        if (soundEnabled)
          playSound(this.soundFiles[1], 1);
      if (this.frameIndex > this.footLeftImages.length - 1) {
        clearImages();
        changeAction(0); } break;
    // Tick wraps past 3, so each happy image is held about four paints.
    case 3:
      g.drawImage(this.happyImages[this.frameIndex], this.catX, this.catY +
        this.catOffsetY, 3);
      if (this.tick == 0) {
        this.frameIndex += 1;
      }
      if (this.frameIndex == 1)
        if ((this.tick == 0) &&
          (soundEnabled)) {
          playSound(this.soundFiles[4], 1);
        }
      this.tick += 1;
      if (this.tick > 3) {
        this.tick = 0;
      }
      if (this.frameIndex > this.happyImages.length - 1) {
        clearImages();
        changeAction(0); } break;
    // Alternates the two say frames until the recorder's player leaves the STARTED state, then
    // returns to idle.
    case 10:
      g.drawImage(this.sayImages[this.frameIndex], this.catX, this.catY + this.catOffsetY, 3);

      this.frameIndex += 1;
      if (this.frameIndex > 1) this.frameIndex = 0;
      if (this.recorder.player.getState() != Player.STARTED)
        changeAction(0);
      break;
    // While recording, the frame climbs to 2 and stays there while the timer and overlay show;
    // once recordState is -1 again, the frame advances each paint, and past the fifth frame the
    // cat switches to action 10 for playback.
    case 5:
      String[] dots = { ".", "..", "..." };
      g.drawImage(this.listenImages[this.frameIndex], this.catX, this.catY + this.catOffsetY, 3);

      if (recordState == 1) {
        this.recordTimeLeft -= 1;
        // The time-out only flips recordState; paint's recordMode switch then finds less than 10
        // ticks left and stops the recorder and plays.
        if (this.recordTimeLeft / 10 <= 0) {
          recordState = -1;
        }
        this.frameIndex += 1;
        if (this.frameIndex > 2)
          this.frameIndex -= 1;
        g.setColor(0);
        g.fillRect(20, 20, 320, 60);
        g.setColor(16777215);
        g.setFont(font);
        g.drawString("В записи" + dots[(this.animTick % 3)], screenWidth / 2 - 100, 25, 0);

        g.drawString("Оставшееся время:" + this.recordTimeLeft / 10, screenWidth / 2, 25, 0);

        g.drawString("Нажмите кнопку 7 для воспроизведения звука еще раз!", screenWidth / 2, 45, 17);
      } else if (recordState == -1) {
        this.frameIndex += 1;
        System.out.println("index== " + this.frameIndex);
      }
      if (this.frameIndex > this.listenImages.length - 1) {
        changeAction(10);
      }
      break;
    }
    // While not recording, the ticker moves left 3 px per frame from x 360; scrollX resets after
    // passing -915, so the last drawn x is -555 and one pass takes 306 frames.
    if (recordState == -1) {
      g.setColor(0);
      g.fillRect(0, 10, screenWidth, 30);
      g.setColor(16777215);
      g.setFont(font);
      g.drawString(this.helpText, screenWidth + this.scrollX, 15, 0);
      this.scrollX -= 3;
      if (this.scrollX < -915)
        this.scrollX = 0;
    }
    g.setColor(16777215);
    g.drawString("Меню", screenWidth - 5, screenHeight - 5, 40);
  }

  /**
   * Frees the frames of the current action and asks for garbage collection; because it chooses by
   * this.action, callers must run it before changeAction switches action.
   */
  private void clearImages() {
    int i;
    switch (this.action) {
    case 0:
      for (i = 0; i < this.blinkImages.length; i++)
        this.blinkImages[i] = null;
      System.gc();
      break;
    case 1:
      for (i = 0; i < this.drinkImages.length; i++)
        this.drinkImages[i] = null;
      System.gc();
      break;
    case 9:
    case 4:
      for (i = 0; i < this.knockoutImages.length; i++)
        this.knockoutImages[i] = null;
      System.gc();
      break;
    case 6:
      for (i = 0; i < this.sneezeImages.length; i++)
        this.sneezeImages[i] = null;
      System.gc();
      break;
    case 7:
      for (i = 0; i < this.stomachImages.length; i++)
        this.stomachImages[i] = null;
      System.gc();
      break;
    case 8:
      for (i = 0; i < this.yawnImages.length; i++)
        this.yawnImages[i] = null;
      System.gc();
      break;
    case 2:
      for (i = 0; i < this.footLeftImages.length; i++)
        this.footLeftImages[i] = null;
      System.gc();
      break;
    case 3:
      for (i = 0; i < this.happyImages.length; i++)
        this.happyImages[i] = null;
      System.gc();
      break;
    case 10:
      for (i = 0; i < this.sayImages.length; i++)
        this.sayImages[i] = null;
      System.gc();
      break;
    case 5:
      for (i = 0; i < this.listenImages.length; i++)
        this.listenImages[i] = null;
      System.gc();
      break;
    }
    System.out.println("clean  " + this.action);
  }

  /**
   * Sets the layout origins used by drawCat and pointerPressed, loads the background, buttons and
   * rings if missing, and starts the idle action; errors are printed, and the loading state still
   * moves on to the game.
   */
  private void loadCatImages() {
    try {
      this.action = 0;
      this.catOffsetY = 20;
      this.catX = (screenWidth / 2);
      this.catY = (screenHeight / 2);

      this.offsetX = 60;
      this.offsetY = 160;

      this.baseX = 120;
      this.baseY = 180;

      this.spriteX = 24;
      this.spriteY = (101 + this.baseY);
      if (this.bgImage == null) {
        this.bgImage = Image.createImage("/bg.jpg");
      }
      for (int i = 0; i < 8; i++) {
        if (this.buttonImages[i] == null) {
          this.buttonImages[i] = Image.createImage("/anniu/tb_0" + i + ".png");
        }
      }
      for (int i = 0; i < 4; i++) {
        if (this.ringImages[i] == null) {
          this.ringImages[i] = Image.createImage("/anniu/quan_0" + i + ".png");
        }
      }
      changeAction(0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Called by drawCat at fixed frame numbers; a null name returns without playing.
   */
  private void playSound(String fileName, int loops) {
    if (fileName == null) return;
    String[] audioTypes = { "", "mpeg", "x-wav" };
    try {
      // Each call creates and starts a new player with the audio/x-wav type, which closes itself
      // at the end of the sound. Errors are only printed, so a missing sound leaves the animation
      // running.
      Player player = Manager.createPlayer(getClass().getResourceAsStream("/sound/" + fileName),
        "audio/" + audioTypes[2]);
      player.addPlayerListener(this);
      player.realize();
      player.prefetch();
      player.setLoopCount(1);
      player.start();
    }
    catch (Exception e) {
      System.out.println("Music Exception error= " + e);
    }
  }

  /**
   * Registered on every player made by playSound, it closes each one when its media ends; other
   * events are ignored.
   */
  public final void playerUpdate(Player player, String event, Object eventData) {
    if (END_OF_MEDIA.equals(event)) player.close();
  }

  /**
   * Draws each credit line centred; it returns to the menu on the right soft key only when the
   * left soft key is not pressed in the same frame.
   */
  private void drawAuthors() {
    clearScreen(graphics, 0);
    graphics.setColor(0xFFFFFF);
    graphics.setFont(font);
    for (int i = 0; i < this.authorItems.length; i++) {
      graphics.drawString(this.authorItems[i], screenWidth - font.stringWidth(this.authorItems[i]) >> 1, 20 + i * 25, 0);
    }

    graphics.drawString("Меню", screenWidth - font.stringWidth("Меню") - 2, screenHeight - 25,
      0);
    if ((!isKeyDown(32768)) &&
      (isKeyDown(65536)))
      this.state = 0;
  }

  /**
   * The first call only builds and caches the lines and page count and leaves a cleared screen;
   * later calls draw the current page and handle paging and back keys.
   */
  private void drawPagedText(Graphics g, String text)
  {
    clearScreen(g, 0);
    // Line height comes from the font g holds when called, plus 2 px spacing.
    int lineHeight = g.getFont().getHeight() + 2;
    if (this.pageLines == null) {
      // First call only splits the text into lines and pages
      int maxWidth = screenWidth - 60;
      Font measureFont = this.smallFont;
      char separator = this.pageSeparator;

      Vector lineList = new Vector();
      int lineWidth = 0;
      int pos = 0;
      String line = "";
      while (pos < text.length()) {
        char ch = text.charAt(pos);

        // A character that brings the width to 300 or more is not consumed, so it starts the next
        // line, while a newline is consumed and ends the line even if that line is empty.
        lineWidth += measureFont.charWidth(ch);
        if ((lineWidth >= maxWidth) || (ch == separator)) {
          if (ch == separator) pos++;
          lineList.addElement(line);
          lineWidth = 0;
          line = "";
        } else {
          line = line + ch;
          pos++;
        }
      }
      // Keeps the last line when the text does not end with a newline.
      if (line.length() > 0) {
        lineList.addElement(line);
      }

      String[] lines = new String[lineList.size()];
      for (int idx = 0; idx < lines.length; idx++) {
        lines[idx] = ((String)lineList.elementAt(idx));
      }
      System.gc();
      this.pageLines = lines;
      // Two line heights are left free at the bottom for the page label; e.g. a font height of 14
      // gives a line height of 16 and (640 - 32) / 16 = 38 lines per page.
      this.linesPerPage = ((screenHeight - (lineHeight << 1)) / lineHeight);

      // Rounds up: 50 lines at 38 per page give 1 with a remainder of 12, so there are 2 pages.
      this.pageCount = (this.pageLines.length / this.linesPerPage);
      if (this.pageLines.length % this.linesPerPage != 0) {
        this.pageCount += 1;
      }
    } else {
      clearScreen(g, 0);

      g.setColor(16777215);
      g.setFont(this.smallFont);
      if (this.pageCount >= 2) {
        // Page p shows lines p * linesPerPage onward, and rows past the last line are skipped, so
        // the last page can be short.
        for (int row = 0; row < this.linesPerPage; row++) {
          if (row + this.pageIndex * this.linesPerPage >= this.pageLines.length)
            continue;
          int width = g.getFont().stringWidth(this.pageLines[(row + this.pageIndex * this.linesPerPage > this.pageLines.length - 1 ? this.pageLines.length - 1 : row + this.pageIndex * this.linesPerPage)]);

          g.drawString(this.pageLines[(row + this.pageIndex * this.linesPerPage > this.pageLines.length - 1 ? this.pageLines.length - 1 : row + this.pageIndex * this.linesPerPage)], screenWidth - width >> 1, 0 + lineHeight * row, 0);
        }
      }
      else {
        // A single page draws every line.
        for (int row = 0; row < this.pageLines.length; row++) {
          int width = g.getFont().stringWidth(this.pageLines[row]);
          g.drawString(this.pageLines[row], screenWidth - width >> 1, 0 + lineHeight * row, 0);
        }
      }
      String nextPageLabel = "Следующая страница";
      // The next-page label and the left soft key apply only before the last page.
      if (this.pageIndex < this.pageCount - 1) {
        g.drawString(nextPageLabel, 1, screenHeight - lineHeight, 0);
        if (isKeyDown(32768))
          this.pageIndex += 1;
      }
      g.drawString("Меню", screenWidth - 5, screenHeight - 5, 40);
      // The right soft key leaves and rewinds to page 0, while the cached lines are kept.
      if (isKeyDown(65536)) {
        this.pageIndex = 0;
        this.state = 0;
      }
    }
  }

  /**
   * Starts with key layout 1, frame count 0 and recordState -1, which means not recording.
   */
  static
  {
    keyMode = 1;
    frameCount = 0;

    recordState = -1;
  }
}
