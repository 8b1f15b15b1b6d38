import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.CommandManager;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, as the phone does, on its default 176 x 176
 * canvas, and drives it by keys, taps and menu commands on the display's event thread. The tests
 * run in name order: the title screen is only seen at start, the bookmark store starts missing,
 * and Exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PocketQuranTest {
	private static PocketQuran midlet;
	private static QuranCanvas canvas;
	private static DisplayAccess access;
	private static Image screen;

	// keyboard keys as row, column
	private static final int[][] FATIHA={{1, 5}, {1, 4}, {0, 4}, {1, 5}, {1, 6}, {0, 9}, {2, 7}},
		BAQARA={{1, 5}, {1, 4}, {1, 3}, {0, 3}, {2, 4}, {2, 7}},
		NAS={{1, 5}, {1, 4}, {1, 7}, {1, 5}, {1, 1}},
		AL={{1, 5}, {1, 4}};

	@BeforeClass
	public static void startMIDlet() throws Exception {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "PocketQuran"});
		midlet=(PocketQuran) MIDletBridge.getMIDletAccess().midlet;
		access=MIDletBridge.getMIDletAccess().getDisplayAccess();
		canvas=(QuranCanvas) get(midlet, "browser");
		screen=Image.createImage(176, 176);
		settle();
	}

	@Test
	public void t01_startShowsTitleThenList() throws Exception {
		assertSame(canvas, access.getCurrent());
		assertEquals(0, num("screenMode"));
		// key 1 on the title opens bookmark 1, whose store does not exist yet
		key('1');
		assertEquals("Bookmark 1 not set!", alert());
		assertEquals(0, num("screenMode"));
		key('5');
		assertEquals(1, num("screenMode"));
	}

	@Test
	public void t02_soraList() throws Exception {
		game(Canvas.DOWN);
		assertEquals(48, num("cursorRowY"));
		game(Canvas.UP);
		game(Canvas.UP);
		// up from the first page wraps to the last row of the last page
		assertEquals(6, num("pageIndex"));
		assertEquals(64, num("cursorRowY"));
		game(Canvas.DOWN);
		assertEquals(0, num("pageIndex"));
		for (int i=0; i<7; i++)
			game(Canvas.DOWN);
		holdDown();
		assertEquals(1, num("pageIndex"));
		assertEquals(32, num("cursorRowY"));
		// the left column of the first row of page 1
		game(Canvas.LEFT);
		game(Canvas.FIRE);
		assertEquals(2, num("screenMode"));
		assertEquals(19, num("currentSora"));
		menu("indexCommand");
		assertEquals(1, num("screenMode"));
		game(Canvas.DOWN);
		menu("indexCommand");
		assertEquals(21, num("currentSora"));
		menu("indexCommand");
		tap(150, 70);
		assertEquals(22, num("currentSora"));
	}

	@Test
	public void t03_reading() throws Exception {
		open(1);
		game(Canvas.DOWN);
		game(Canvas.LEFT);
		assertEquals(2, num("readingPage"));
		game(Canvas.UP);
		game(Canvas.RIGHT);
		assertEquals(0, num("readingPage"));
		tap(88, 120);
		assertEquals(1, num("readingPage"));
		tap(88, 10);
		assertEquals(0, num("readingPage"));
		// before the first page, the previous sora's last page
		open(2);
		game(Canvas.UP);
		assertEquals(1, num("currentSora"));
		assertTrue(lastPage()>0);
		assertEquals(lastPage(), num("readingPage"));
		// past the last page the next sora opens, so paging runs through every sora
		open(0);
		for (int sora=0, page=0; sora<113 || page<lastPage(); ) {
			if (page<lastPage())
				page++;
			else {
				sora++;
				page=0;
			}
			game(Canvas.DOWN);
			assertEquals(sora, num("currentSora"));
			assertEquals(page, num("readingPage"));
		}
		game(Canvas.FIRE);
		assertEquals(1, num("screenMode"));
		open(0);
		tap(88, 165);
		assertEquals(1, num("screenMode"));
	}

	@Test
	public void t04_lastSearchResults() throws Exception {
		menu("lastResultsCommand");
		assertEquals("No results..", alert());
		search("searchCommand", FATIHA);
		assertEquals("Found 7 matches.", alert());
		final Displayable results=access.getCurrent();
		own("cancelCommand");
		assertSame(canvas, access.getCurrent());
		menu("lastResultsCommand");
		assertSame(results, access.getCurrent());
		own("cancelCommand");
	}

	@Test
	public void t05_searchWholeText() throws Exception {
		search("searchCommand", NAS);
		assertEquals("Found 6 matches.", alert());
		assertTrue(access.getCurrent() instanceof ResultsCanvas);
		for (int i=0; i<6; i++)
			assertEquals(113, canvas.matchSoras[i]);
		own("cancelCommand");
		// this letter stands in no name; ayat 203 of three soras are number pairs, not letters
		search("searchCommand", new int[][] {{2, 10}});
		assertEquals("Not found!", alert());
		own("cancelCommand");
	}

	@Test
	public void t06_searchThisSora() throws Exception {
		toList();
		menu("searchSoraCommand");
		assertEquals("Choose a Sora first.", alert());
		open(0);
		search("searchSoraCommand", AL);
		assertEquals("Found 7 matches.", alert());
		for (int i=0; i<7; i++)
			assertEquals(0, canvas.matchSoras[i]);
		own("cancelCommand");
	}

	@Test
	public void t07_resultsOpenTheMatch() throws Exception {
		search("searchCommand", BAQARA);
		assertEquals("Too many matches. The first 100 will be shown..", alert());
		assertEquals(100, canvas.matchCount);
		// eleven rows a screen: down to its last row and past it, then back up to the last row
		for (int i=0; i<9; i++)
			game(Canvas.DOWN);
		holdDown();
		game(Canvas.UP);
		game(Canvas.FIRE);
		assertSame(canvas, access.getCurrent());
		assertEquals(1, num("currentSora"));
		assertPageHolds(canvas.matchOffsets[10]);
		menu("lastResultsCommand");
		tap(100, 40);
		assertPageHolds(canvas.matchOffsets[2]);
		menu("lastResultsCommand");
		// from the tapped row 2, fourteen rows on
		for (int i=0; i<14; i++)
			game(Canvas.DOWN);
		own("gotoCommand");
		assertPageHolds(canvas.matchOffsets[16]);
		assertTrue(num("readingPage")>0);
	}

	@Test
	public void t08_bookmarks() throws Exception {
		open(1);
		game(Canvas.DOWN);
		game(Canvas.DOWN);
		game(Canvas.DOWN);
		menu("saveBookmark1Command");
		assertEquals("Bookmark 1 is set.", alert());
		menu("bookmark3Command");
		assertEquals("Bookmark 3 not set!", alert());
		open(0);
		menu("bookmark1Command");
		assertEquals(2, num("screenMode"));
		assertEquals(1, num("currentSora"));
		assertEquals(3, num("readingPage"));
	}

	@Test
	public void t09_gotoStartAndEnd() throws Exception {
		toList();
		menu("endCommand");
		assertEquals(6, num("pageIndex"));
		// the cursor stands on the last name
		game(Canvas.FIRE);
		assertEquals(113, num("currentSora"));
		menu("indexCommand");
		menu("startCommand");
		assertEquals(0, num("pageIndex"));
		assertEquals(32, num("cursorRowY"));
		open(1);
		menu("endCommand");
		assertEquals(lastPage(), num("readingPage"));
		menu("startCommand");
		assertEquals(0, num("readingPage"));
	}

	@Test
	public void t10_gotoAya() throws Exception {
		toList();
		menu("gotoAyaCommand");
		assertEquals("Choose a Sora first.", alert());
		open(1);
		gotoAya("100");
		assertPageHolds(pair(1, 100));
		gotoAya("270");
		assertPageHolds(pair(2, 15));
		assertTrue(num("readingPage")>0);
		// aya 1's pair and the space after it are not the pair 1, 32
		gotoAya("32");
		assertPageHolds(pair(1, 32));
		assertTrue(num("readingPage")>0);
		gotoAya("");
		assertEquals("Invalid Ayah number.", alert());
		own("cancelCommand");
		// sora 2 has 286 ayat; aya 2's pair and the space after it are not the pair 2, 32
		gotoAya("287");
		assertEquals("Invalid Ayah number.", alert());
		own("cancelCommand");
		assertSame(canvas, access.getCurrent());
	}

	@Test
	public void t11_about() throws Exception {
		// chosen from MicroEmulator's menu, which returns to the canvas before it runs the command
		onEvents(() -> CommandManager.getInstance().commandAction(CommandManager.CMD_MENU));
		settle();
		final List list=(List) access.getCurrent();
		int about=0;
		while (!list.getString(about).equals("About"))
			about++;
		list.setSelectedIndex(about, true);
		command(List.SELECT_COMMAND);
		assertTrue(alert().startsWith("J2ME Pocket Quran v0.97b"));
		assertSame(canvas, access.getCurrent());
	}

	@Test
	public void t12_rulesOfLetterJoining() {
		// lam before a joining letter takes its joined form
		assertEquals(219, canvas.resolveByteForm(0, new byte[] {(byte) 220, (byte) 214, 0}, null));
		// lam and alef become the lam-alef pair
		final byte[] lamAlef={(byte) 220, (byte) 175, 0};
		assertEquals(238, canvas.resolveByteForm(0, lamAlef, null));
		assertEquals(237, canvas.resolveByteForm(1, lamAlef, null));
		// a letter after a joining one takes the joined form, but not after alef
		assertEquals(230, canvas.resolveByteForm(1, new byte[] {(byte) 214, (byte) 229, 0}, null));
		assertEquals(229, canvas.resolveByteForm(1, new byte[] {(byte) 175, (byte) 229, 0}, null));
	}

	@Test
	public void t13_rulesOfSearchMatching() throws Exception {
		// the alef codes 175, 165, 167 and 170 match each other
		open(0);
		menu("searchSoraCommand");
		final ArabicKeyboard keyboard=(ArabicKeyboard) access.getCurrent();
		final byte[] text={(byte) 165, (byte) 220, (byte) 214, (byte) 170, 0};
		System.arraycopy(text, 0, keyboard.textBuffer, 0, text.length);
		own("searchCommand");
		assertEquals("Found 7 matches.", alert());
		own("cancelCommand");
	}

	@Test
	public void t14_rulesOfTheKeyboard() throws Exception {
		menu("searchCommand");
		final ArabicKeyboard keyboard=(ArabicKeyboard) access.getCurrent();
		// delete on an empty buffer does nothing
		type(new int[][] {{1, 11}});
		assertEquals(0, keyboard.textBuffer[0]);
		// the lam-alef key enters two bytes
		type(new int[][] {{2, 5}});
		assertEquals(220, keyboard.textBuffer[0] & 0xff);
		assertEquals(175, keyboard.textBuffer[1] & 0xff);
		// and its letters are drawn in the text box
		final int[] px=new int[150*16];
		screen.getRGB(px, 0, 150, 20, 2, 150, 16);
		boolean inked=false;
		for (int i=0; i<px.length; i++)
			inked|=(px[i] & 0xffffff)==0;
		assertTrue(inked);
		// a 176 px screen takes 21 bytes and one more; further keys are ignored
		for (int i=0; i<30; i++)
			type(new int[][] {{0, 0}});
		assertEquals(21, keyboard.maxLength);
		assertEquals(201, keyboard.textBuffer[21] & 0xff);
		assertEquals(0, keyboard.textBuffer[22]);
		// a full buffer can still be edited
		type(new int[][] {{1, 11}});
		assertEquals(0, keyboard.textBuffer[21]);
		own("cancelCommand");
	}

	@Test
	public void t99_exit() throws Exception {
		final Command exit=(Command) get(midlet, "exitCommand");
		onEvents(() -> access.commandAction(exit, canvas));
		assertNull(MIDletBridge.getMIDletContext(midlet));
		assertNotSame(midlet, MIDletBridge.getMIDletAccess().midlet);
	}

	/////// helpers ///////

	private static Object get(final Object o, final String name) throws Exception {
		final Field f=o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static int num(final String name) throws Exception {
		return ((Number) get(canvas, name)).intValue();
	}

	private static int lastPage() throws Exception {
		return ((int[]) get(canvas, "readingPageStarts"))[0];
	}

	/**
	 * Runs r on the event thread after what is queued there, and rethrows what it throws.
	 */
	private static void onEvents(final Runnable r) throws Exception {
		final CountDownLatch done=new CountDownLatch(1);
		final Throwable[] thrown=new Throwable[1];
		access.getDisplay().callSerially(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				thrown[0]=t;
			}
			done.countDown();
		});
		assertTrue(done.await(30, TimeUnit.SECONDS));
		if (thrown[0]!=null)
			throw new AssertionError(thrown[0]);
	}

	/**
	 * Waits for the queued events, then paints the current canvas as the phone's screen would.
	 */
	private static void settle() throws Exception {
		onEvents(() -> {});
		onEvents(() -> {
			if (access.getCurrent() instanceof Canvas)
				call("paint", Graphics.class, screen.getGraphics());
		});
		onEvents(() -> {});
	}

	private static void call(final String method, final Class<?> type, final Object arg) {
		final Displayable d=access.getCurrent();
		try {
			d.getClass().getMethod(method, type).invoke(d, arg);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Holds DOWN on the last row of a screen: it moves the cursor, then scrolls, before the
	 * screen is painted once. That paint must show what a full paint shows.
	 */
	private static void holdDown() throws Exception {
		final int[] held=new int[176*176], full=new int[176*176];
		onEvents(() -> {
			final int down=((Canvas) access.getCurrent()).getKeyCode(Canvas.DOWN);
			call("keyRepeated", int.class, down);
			call("keyRepeated", int.class, down);
			call("paint", Graphics.class, screen.getGraphics());
			screen.getRGB(held, 0, 176, 0, 0, 176, 176);
			call("paint", Graphics.class, screen.getGraphics());
			screen.getRGB(full, 0, 176, 0, 0, 176, 176);
		});
		assertArrayEquals(full, held);
	}

	private static void key(final int keyCode) throws Exception {
		access.keyPressed(keyCode);
		settle();
	}

	private static void game(final int action) throws Exception {
		key(canvas.getKeyCode(action));
	}

	private static void tap(final int x, final int y) throws Exception {
		access.pointerPressed(x, y);
		settle();
	}

	private static void command(final Command c) throws Exception {
		onEvents(() -> access.commandAction(c, access.getCurrent()));
		settle();
	}

	private static void menu(final String name) throws Exception {
		command((Command) get(midlet, name));
	}

	private static void own(final String name) throws Exception {
		command((Command) get(canvas, name));
	}

	/**
	 * Reads the alert on screen and dismisses it.
	 */
	private static String alert() throws Exception {
		final Displayable d=access.getCurrent();
		assertTrue(d instanceof Alert);
		command(Alert.DISMISS_COMMAND);
		return ((Alert) d).getString();
	}

	/**
	 * Opens sora s of the list's first page by a tap, at its first page.
	 */
	private static void open(final int s) throws Exception {
		toList();
		menu("startCommand");
		tap(s%2==0 ? 150 : 40, 32+(s/2)*16);
		menu("startCommand");
		assertEquals(s, num("currentSora"));
		assertEquals(0, num("readingPage"));
	}

	private static void toList() throws Exception {
		if (num("screenMode")==2)
			menu("indexCommand");
		assertEquals(1, num("screenMode"));
	}

	private static void type(final int[][] keys) throws Exception {
		final ArabicKeyboard keyboard=(ArabicKeyboard) access.getCurrent();
		for (int i=0; i<keys.length; i++)
			tap(keyboard.offsetX+keys[i][1]*13+6, 21+keys[i][0]*18+8);
	}

	private static void search(final String command, final int[][] keys) throws Exception {
		menu(command);
		type(keys);
		own("searchCommand");
	}

	private static void gotoAya(final String number) throws Exception {
		menu("gotoAyaCommand");
		assertTrue(access.getCurrent() instanceof Form);
		((TextField) get(canvas, "gotoField")).setString(number);
		own("okCommand");
	}

	/**
	 * The offset of the number pair marker, value in the open sora.
	 */
	private static int pair(final int marker, final int value) throws Exception {
		final byte[] data=(byte[]) get(canvas, "soraData");
		for (int i=0; data[i]!=0; i++)
			if (data[i]==marker && (data[i+1] & 0xff)==value && data[i-1]==32)
				return i;
		throw new AssertionError("no aya " + value);
	}

	/**
	 * Asserts that the reading screen shows the page that holds offset.
	 */
	private static void assertPageHolds(final int offset) throws Exception {
		assertSame(canvas, access.getCurrent());
		assertEquals(2, num("screenMode"));
		final int[] starts=(int[]) get(canvas, "readingPageStarts");
		final int page=num("readingPage");
		assertTrue(page==0 || starts[page]<=offset);
		assertTrue(page==starts[0] || offset<starts[page+1]);
	}
}
