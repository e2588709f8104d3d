/*
 * Drives one MIDlet, started once for the class in MicroEmulator's headless host through Host,
 * across its menu, game, recording, help and authors screens, and reads the canvas's private
 * fields by reflection to tell where it stands. Every test shares that MIDlet, so each brings it
 * to the screen it needs with Host.toMenu, Host.toGame or menuItem, then leaves the cat idle or
 * puts back what it changed. Console output is copied into printed for error checks, and a
 * generated WAV is what the microphone hears, later compared byte for byte with the recording.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The cover and menu, the help, the authors, the cat and its recording, and the rules they rest on, in one MIDlet: each test starts from where it stands. */
public class GameTest {
    /**
     * Gathers every byte written to System.out and System.err after start;
     * catReactsToEachKeyWithItsFramesAndSound resets it and looks in it for a printed exception.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Kept so recordsWhatIsSaidAndPlaysItBack can check that the recording is the opening part of
     * these samples.
     */
    private static byte[] said;

    @BeforeClass
    public static void start() throws Exception {
        // Both streams are replaced before the host starts, so what the MIDlet and MicroEmulator
        // print, stack traces included, lands in printed too.
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
        // What the player says: three seconds of 16-bit samples that no two places share.
        said = new byte[8000 * 2 * 3];
        // 7 * 256 = 1792 is a multiple of 256, so i * 7 alone would repeat every 256 bytes; adding
        // i / 256 shifts each block by one (i = 256 gives 1793, which is 1 as a byte), so a
        // recording cut or shifted anywhere fails the comparison.
        for (int i = 0; i < said.length; i++) said[i] = (byte) (i * 7 + i / 256);
        File microphone = File.createTempFile("microphone", ".wav");
        microphone.deleteOnExit();
        // Signed little-endian mono at 8000 Hz takes 2 bytes a frame, so the length in frames is
        // said.length / 2 = 24000.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(said), new AudioFormat(8000, 16, 1, true, false),
            said.length / 2), AudioFileFormat.Type.WAVE, microphone);
        System.setProperty("microphone", microphone.getPath());
        // Blocks until the canvas exists and is past states 96 and 22, so every test finds
        // Host.canvas set.
        Host.startPhone();
    }

    /** Prints to the console and to printed, where a test looks for what went wrong. */
    private static PrintStream tee(PrintStream console) throws Exception {
        // Autoflush is on and each byte goes to both places at once, so nothing waits in a buffer
        // when a test reads printed.
        return new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                printed.write(b);
            }
        }, true, "UTF-8");
    }

    /**
     * Host.press repeats a press until the condition holds, so RIGHT keeps stepping, wrapping past
     * 3 to 0, until the wanted index is reached.
     */
    private static void menuItem(int index) {
        Host.toMenu();
        if (!Host.is("menuIndex", index)) Host.press(Host.RIGHT, () -> Host.is("menuIndex", index));
    }

    @Test
    public void startShowsTheCoverWithTheMenuBox() {
        Host.toMenu();
        assertSame(Host.canvas, Display.getDisplay(JMIDlet.midlet).getCurrent());
        assertEquals("cover", 0x3060A0, Host.screen(10, 10, 1, 1)[0]);
        assertEquals("left arrow", 0xE0A000, Host.screen(50, 560, 1, 1)[0]);
        assertEquals("menu box", 0xAAAA00, Host.screen(100, 590, 1, 1)[0]);
        // At least one black pixel in the box's strip means the selected item's name is drawn
        // there.
        assertTrue("the item's name in the box", Arrays.stream(Host.screen(94, 550, 175, 20)).anyMatch(rgb -> rgb == 0));
    }

    @Test
    public void menuCyclesBothWaysAndOpensTheItem() {
        menuItem(0);
        // LEFT from 0 wraps to the last item, 3, and RIGHT wraps back to 0.
        Host.press(Host.LEFT, () -> Host.is("menuIndex", 3));
        Host.press(Host.RIGHT, () -> Host.is("menuIndex", 0));
        // A tap at x 300 on the arrow row acts as RIGHT: 0 becomes 1.
        Host.tap(300, 560);
        assertEquals(1, Host.get("menuIndex"));
        // Two taps at x 50 act as LEFT twice: 1 goes to 0, then wraps to 3.
        Host.tap(50, 560);
        Host.tap(50, 560);
        assertEquals(3, Host.get("menuIndex"));
        // Two right taps take 3 through 0 to 1, the help item, which FIRE opens as state 3.
        Host.tap(300, 560);
        Host.tap(300, 560);
        Host.press(Host.FIRE, () -> Host.is("state", 3));
        // SOFT_RIGHT returns to the menu, SOFT_LEFT opens the selected item as FIRE does, and so
        // does a tap on the menu box at 180, 560.
        Host.press(Host.SOFT_RIGHT, () -> Host.is("state", 0));
        Host.press(Host.SOFT_LEFT, () -> Host.is("state", 3));
        Host.press(Host.SOFT_RIGHT, () -> Host.is("state", 0));
        Host.tap(180, 560);
        assertEquals(3, Host.get("state"));
    }

    @Test
    public void newGameLoadsAndShowsTheIdleCat() {
        menuItem(0);
        // FIRE on item 0 starts loading, state 22; the cover is dropped while loading still runs,
        // and state 1 is the game.
        Host.press(Host.FIRE, () -> Host.is("state", 22));
        Host.waitFor("the cover to be dropped", () -> Host.get("coverImage") == null);
        assertEquals("loading", 22, Host.get("state"));
        Host.waitFor("the game", () -> Host.is("state", 1));
        assertNotNull(Host.get("bgImage"));
        for (String images : new String[] {"buttonImages", "ringImages", "blinkImages"}) {
            assertFalse(images, Arrays.asList((Object[]) Host.get(images)).contains(null));
        }
        assertEquals(0, Host.get("action"));
        Host.waitFor("the blink", () -> (Integer) Host.get("frameIndex") >= 15 && (Integer) Host.get("frameIndex") <= 17);
        int scroll = (Integer) Host.get("scrollX");
        Host.waitFor("the help line to scroll", () -> (Integer) Host.get("scrollX") < scroll);
    }

    @Test
    public void idleCatYawnsAfter150Frames() {
        Host.toGame();
        // Key 1 starts action 7, so the idle stretch measured below begins afresh.
        Host.press('1', () -> Host.is("action", 7));
        Host.idle();
        // frameCount counts paints; the yawn, action 8, must come at least 150 of them after the
        // cat went idle.
        int idleFrom = CatCanvas.frameCount;
        Host.waitFor("the yawn", () -> Host.is("action", 8));
        assertTrue(CatCanvas.frameCount - idleFrom >= 150);
        Host.idle();
    }

    @Test
    public void catReactsToEachKeyWithItsFramesAndSound() throws Exception {
        // Each pair is a key and the action it must start, as '2' starts 9.
        int[][] keysToActions = {{'1', 7}, {'2', 9}, {'3', 8}, {'4', 2}, {'5', 3}, {'6', 6}, {'8', 1}};
        printed.reset();
        List<Player> played = new ArrayList<>();
        // The static list is swapped for a copy whose add also records each player in played,
        // keeping those already there; the Manager on the classpath adds each stream player it
        // makes.
        Field players = MIDletBridge.class.getDeclaredField("players"); // where the host keeps each player it makes
        players.setAccessible(true);
        players.set(null, new ArrayList<Object>((List<?>) players.get(null)) {
            public boolean add(Object player) {
                played.add((Player) player);
                return super.add(player);
            }
        });
        for (int[] keyToAction : keysToActions) {
            Host.toGame();
            Host.press(keyToAction[0], () -> Host.is("action", keyToAction[1]));
            // A frame past 0 shows the animation, and its sound, got going before the cat goes
            // idle.
            Host.waitFor("the next frame", () -> !Host.is("frameIndex", 0));
            Host.idle();
        }
        assertFalse("each sound plays", printed.toString().contains("Exception"));
        assertFalse(played.isEmpty());
        for (Player player : played) assertEquals("the sounds are WAV", "audio/x-wav", player.getContentType());
    }

    @Test
    public void secondHeadHitPlaysAllKnockoutFrames() {
        Host.toGame();
        // Key 2 starts action 9; one hit plays four frames, and paints are counted to within one,
        // so 3 to 5 pass.
        Host.press('2', () -> Host.is("action", 9));
        int oneHit = framesUntilIdle();
        assertTrue("one hit: four frames, not " + oneHit, oneHit >= 3 && oneHit <= 5);
        // The second hit counts only while the first plays: a hit lost in a paint is struck anew.
        while (!(Boolean) Host.get("knockoutRequested")) {
            // Each round strikes once from idle; the second press repeats until knockoutRequested
            // is set or the first hit ends with action 0, and in that case the loop strikes anew.
            Host.idle();
            Host.press('2', () -> Host.is("action", 9));
            Host.press('2', () -> (Boolean) Host.get("knockoutRequested") || Host.is("action", 0));
        }
        int twoHits = framesUntilIdle();
        assertTrue("two hits: all thirteen frames, not " + twoHits, twoHits >= 12);
    }

    /** The paints until the cat is idle, seen to within one: MicroEmulator paints each frame twice. */
    private static int framesUntilIdle() {
        // frameCount is static and only grows, so the difference is the paints until the idle cat.
        int from = CatCanvas.frameCount;
        Host.idle();
        return CatCanvas.frameCount - from;
    }

    @Test
    public void touchAreasReachTheSameActionsAsTheKeys() {
        // Each triple is x, y and the action a tap there must start: the first seven are buttons
        // in the columns at x 25 and 330, as 25, 340 gives 9 like key 2; the rest are spots on the
        // cat.
        int[][] tapsToActions = {
            {25, 280, 7}, {25, 340, 9}, {25, 400, 8}, {25, 460, 2}, {330, 280, 3}, {330, 340, 6}, {330, 460, 1},
            {180, 333, 1}, {190, 470, 2}, {215, 330, 3}, {180, 315, 6}, {170, 430, 7}, {140, 280, 8}, {180, 275, 9}};
        for (int[] tapToAction : tapsToActions) {
            Host.toGame();
            Host.tap(tapToAction[0], tapToAction[1]);
            assertEquals(tapToAction[0] + "," + tapToAction[1], tapToAction[2], Host.get("action"));
        }
        // The record button starts recording, the spot on the cat stops it.
        Host.idle();
        Host.waitFor("the record toggle", () -> CatCanvas.frameCount > 15);
        // The record button sets recordMode to 1 and the cat to action 5, listening.
        Host.tap(330, 400);
        assertEquals(1, CatCanvas.recordMode);
        assertEquals(5, Host.get("action"));
        Host.waitFor("the record toggle", () -> CatCanvas.frameCount > 15);
        // The tap on the cat ends recording; Host.idle then waits through the playback.
        Host.tap(210, 378);
        assertEquals(0, CatCanvas.recordMode);
        Host.idle();
    }

    @Test
    public void recordsWhatIsSaidAndPlaysItBack() throws Exception {
        Host.toGame();
        Host.press('7', () -> CatCanvas.recordMode == 1);
        assertEquals("listens", 5, Host.get("action"));
        // The countdown shows 300 as thirty seconds, ten units a second, so going below 290
        // records about a second, well over the 8000 bytes, half a second at 16000 bytes a second,
        // asserted below.
        Host.waitFor("the countdown", () -> (Integer) Host.get("recordTimeLeft") < 290);
        Host.press('7', () -> CatCanvas.recordMode == 0);
        Host.idle(); // through the speaking cat, whose one frame lasts while the host's player reports STARTED
        // The recorder's buffer holds the WAV that the microphone's commit wrote.
        AudioRecorder recorder = (AudioRecorder) Host.get("recorder");
        AudioInputStream recorded = AudioSystem.getAudioInputStream(
            new ByteArrayInputStream(((ByteArrayOutputStream) Host.get(recorder, "buffer")).toByteArray()));
        byte[] heard = new byte[(int) recorded.getFrameLength() * 2];
        new DataInputStream(recorded).readFully(heard);
        assertTrue(heard.length > 8000);
        // The microphone writes its file's opening frames for the time recorded, so the recording
        // must equal the start of said.
        assertArrayEquals(Arrays.copyOf(said, heard.length), heard);
        // The clip holds as many frames as were recorded, so all of it was played back.
        assertEquals("played back", recorded.getFrameLength(), ((Clip) Host.get(recorder.player, "clip")).getFrameLength());
    }

    @Test
    public void recordingStopsWhenTheCountdownRunsOut() {
        Host.toGame();
        Host.press('7', () -> CatCanvas.recordMode == 1);
        Host.set("recordTimeLeft", 20); // the last two of the thirty on the screen, to spare a minute's wait
        Host.waitFor("the recording to stop", () -> CatCanvas.recordMode == 0);
        // At the countdown's end recording stops by itself, recordState returns to -1 and the
        // countdown is back at 300.
        assertEquals(-1, CatCanvas.recordState);
        assertEquals(300, Host.get("recordTimeLeft"));
        Host.idle();
    }

    @Test
    public void recordingWithoutMicrophoneLeavesTheCatIdle() {
        String microphone = System.getProperty("microphone");
        // Without the property the microphone's constructor throws MediaException; the finally
        // block restores it for the tests that follow in this JVM.
        System.clearProperty("microphone");
        try {
            Host.toGame();
            Host.press('1', () -> Host.is("action", 7));
            Host.idle();
            Host.press('7', () -> Host.is("spriteY", 221 + 180));
            // The paint under way ends first, so the checks below see the state after the failed
            // start: idle, no recording.
            Host.nextPaint();
            assertEquals(0, Host.get("action"));
            assertEquals(0, CatCanvas.recordMode);
            assertEquals(-1, CatCanvas.recordState);
        } finally {
            System.setProperty("microphone", microphone);
        }
    }

    @Test
    public void helpShowsItsTextLineByLine() {
        menuItem(1);
        Host.press(Host.FIRE, () -> Host.is("state", 3));
        // The lines are split after the help opens, so the test waits for them and for the paint
        // that used them.
        Host.waitFor("the help text", () -> Host.get("pageLines") != null);
        Host.nextPaint();
        String[] lines = (String[]) Host.get("pageLines");
        // Trailing spaces stay in each line, and the short text fits one page.
        assertEquals("Помощь: ", lines[0]);
        assertEquals("1: Удар в пузо  ", lines[2]);
        assertEquals(1, Host.get("pageCount"));
        Host.press(Host.SOFT_RIGHT, () -> Host.is("state", 0));
    }

    @Test
    public void longHelpIsPagedAndTurnsToTheLastPage() {
        // The real text is restored in the finally block, since helpShowsItsTextLineByLine expects
        // its one page.
        Object text = Host.get("helpPageText");
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 120; i++) longText.append("Строка ").append(i).append('\n');
        menuItem(1);
        Host.set("helpPageText", longText.toString());
        // Clearing pageLines makes the help split the new text instead of reusing old lines.
        Host.set("pageLines", null);
        try {
            Host.press(Host.FIRE, () -> Host.is("state", 3));
            Host.waitFor("the help text", () -> Host.get("pageLines") != null);
            Host.nextPaint();
            int perPage = (Integer) Host.get("linesPerPage");
            int pages = (Integer) Host.get("pageCount");
            // The page count rounds up: with 20 lines a page, (120 + 19) / 20 = 6.
            assertEquals((120 + perPage - 1) / perPage, pages);
            assertTrue(pages > 2);
            // SOFT_LEFT turns to the next page, as does a tap on the left soft area at 30, 620; on
            // the last page a tap leaves it there.
            Host.press(Host.SOFT_LEFT, () -> Host.is("pageIndex", 1));
            for (int page = 2; page < pages; page++) {
                Host.tap(30, 620);
                assertEquals(page, Host.get("pageIndex"));
            }
            Host.tap(30, 620);
            assertEquals("no page past the last", pages - 1, Host.get("pageIndex"));
            // The right soft area returns to the menu and sets the page back to 0.
            Host.tap(330, 620);
            assertEquals(0, Host.get("state"));
            assertEquals(0, Host.get("pageIndex"));
        } finally {
            Host.set("helpPageText", text);
            Host.set("pageLines", null);
        }
    }

    @Test
    public void authorsShowAndGoBack() {
        menuItem(2);
        // Item 2 opens the authors, state 4; SOFT_RIGHT and a tap at 330, 620 both go back.
        Host.press(Host.FIRE, () -> Host.is("state", 4));
        Host.press(Host.SOFT_RIGHT, () -> Host.is("state", 0));
        Host.press(Host.FIRE, () -> Host.is("state", 4));
        Host.tap(330, 620);
        assertEquals(0, Host.get("state"));
    }

    @Test
    public void backToTheMenuFromTheGameAsksFirst() {
        Host.toGame();
        // SOFT_RIGHT in the game asks first, state 6, and again returns to the game; taps at 330,
        // 620 flip between the two likewise.
        Host.press(Host.SOFT_RIGHT, () -> Host.is("state", 6));
        Host.press(Host.SOFT_RIGHT, () -> Host.is("state", 1));
        Host.tap(330, 620);
        assertEquals(6, Host.get("state"));
        Host.tap(330, 620);
        assertEquals(1, Host.get("state"));
        Host.press(Host.SOFT_RIGHT, () -> Host.is("state", 6));
        // SOFT_LEFT confirms: the menu reloads its cover and frees the game's images, so
        // blinkImages holds null.
        Host.press(Host.SOFT_LEFT, () -> Host.is("state", 0));
        assertNotNull(Host.get("coverImage"));
        assertNull(((Object[]) Host.get("blinkImages"))[0]);
        Host.toGame();
        // By taps, 330, 620 asks and 30, 620 confirms.
        Host.tap(330, 620);
        Host.tap(30, 620);
        assertEquals(0, Host.get("state"));
        assertNotNull(Host.get("coverImage"));
    }
}
