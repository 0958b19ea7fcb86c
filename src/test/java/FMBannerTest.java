import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

import static org.junit.Assert.*;

// The test plays the banner's host: the page's parameters and document base, and the browser that
// showDocument opens. The banner reads its ads from the database server stand-in on a free port.
public class FMBannerTest {

	/**
	 * Size of the banner's bounds and of every painted image; the probes at (3,3) and (3,H-3) are
	 * picked to fall inside these.
	 */
	private static final int	W = 120, H = 40;
	/**
	 * ARGB values with full alpha, which is also what getRGB returns for a TYPE_INT_RGB image, so
	 * plain int equality works.
	 */
	private static final int	RED = Color.red.getRGB(), GREEN = Color.green.getRGB(), CYAN = Color.cyan.getRGB();
	private static final int	BLACK = Color.black.getRGB();
	private static final String	HEADER = "String\tFont\tSize\tColor\tPicture\tUrl\n";
	/**
	 * Three text ads with an empty Picture field and a distinct background each, so the colour of
	 * one pixel tells which ad is in a slot.
	 */
	private static final String	ADS = HEADER
		+ "first\tSerif\t12\tred\t\thttp://ads.test/first\n"
		+ "second\tSansSerif\t14\tgreen\t\thttp://ads.test/second\n"
		+ "third\tMonospaced\t10\tcyan\t\thttp://ads.test/third\n";

	private File			folder;
	private HttpServer		server;
	private int				port;
	private Frame			frame = new Frame();
	private FMBanner		banner;
	/**
	 * URLs handed to showDocument, in call order.
	 */
	private List<String>	opened = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		folder = Files.createTempDirectory("fmbanner").toFile();
		// Port 0 lets the system pick a free port; it is read back so that the document base and
		// the restarts in later tests use the same one.
		server = FMProServer.start(0, folder);
		port = server.getAddress().getPort();
	}

	@After
	public void stopAll() {
		banner.stop();
		frame.dispose();
		// Stops whatever server the field holds now, so a test that restarts the server must
		// reassign it here.
		server.stop(0);
	}

	private void write(String data) throws Exception {
		// The server rereads the file named by the db query on every request, so rewriting it
		// mid-test changes what the next fetch returns.
		Files.writeString(new File(folder, "FMBanner.fp3").toPath(), data);
	}

	// loads a new banner over the data as its host does; it is hidden so that only the test paints it
	private void load(String data) throws Exception {
		write(data);
		// One proxy serves as both AppletStub and AppletContext; getAppletContext returns the
		// proxy itself, so showDocument calls come back to this handler.
		Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, method, args) -> {
				switch (method.getName()) {
				case "getDocumentBase": return new URL("http://localhost:" + port + "/banner.html");
				// Only FPS and STP have values (500 and 0); every other parameter is absent.
				case "getParameter": return args[0].equals("FPS") ? "500" : args[0].equals("STP") ? "0" : null;
				case "getAppletContext": return proxy;
				case "showDocument": opened.add(args[0].toString()); return null;
				default: return null;
				}
			});
		banner = new FMBanner();
		banner.setStub((AppletStub) host);
		// A null layout keeps the bounds set below; addNotify makes the frame and banner
		// displayable without showing either.
		frame.setLayout(null);
		frame.add(banner);
		banner.setBounds(0, 0, W, H);
		banner.setVisible(false);
		frame.addNotify();
		// init comes last, so the stub and the bounds are already set when it runs.
		banner.init();
	}

	private BufferedImage paint() {
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		banner.update(image.getGraphics());
		return image;
	}

	private BufferedImage until(Predicate<BufferedImage> seen) {
		// Paints again and again without sleeping, for up to 20 seconds; each test of the
		// predicate gets a freshly painted image.
		for (long deadline = System.currentTimeMillis() + 20000; System.currentTimeMillis() < deadline; ) {
			BufferedImage image = paint();
			if (seen.test(image)) return image;
		}
		throw new AssertionError("not seen in time");
	}

	private static int top(BufferedImage image) {
		return image.getRGB(3, 3);
	}

	private static boolean hasText(BufferedImage image) {
		// A 2-pixel margin is skipped, and any black pixel inside counts as text.
		for (int x = 2; x < W - 2; x++) {
			for (int y = 2; y < H - 2; y++) {
				if (image.getRGB(x, y) == BLACK) return true;
			}
		}
		return false;
	}

	// the row of the first ad's double bottom border while it scrolls up, or -1
	private static int edge(BufferedImage image) {
		// Takes the first row where x=3 is black both there and on the row below; a border on rows
		// 30 and 31 gives 30.
		for (int y = 0; y < H - 1; y++) {
			if (image.getRGB(3, y) == BLACK && image.getRGB(3, y + 1) == BLACK) return y;
		}
		return -1;
	}

	// paints until the edge stands lower than it stood before: the ads have moved up a slot since
	private void shifted() {
		// A one-element array, because the lambda cannot assign a local; H means no edge has been
		// seen yet.
		int[] highest = { H };
		until(image -> {
			int row = edge(image);
			// Frames with no edge (-1) keep the record; otherwise it keeps the smallest row seen.
			// For example, rows 20, 10 and 2 leave it at 2, and a next edge at 37 returns true.
			highest[0] = row < 0 ? highest[0] : Math.min(highest[0], row);
			return row > highest[0];
		});
	}

	private void click(int pressY, int releaseY) {
		// The press is at the middle column; a release y outside 0..H-1 lands below the banner.
		banner.dispatchEvent(new MouseEvent(banner, MouseEvent.MOUSE_PRESSED, 0, 0, W / 2, pressY, 1, false));
		banner.dispatchEvent(new MouseEvent(banner, MouseEvent.MOUSE_RELEASED, 0, 0, W / 2, releaseY, 1, false));
	}

	private static int[] pixels(BufferedImage image) {
		return image.getRGB(0, 0, W, H, null, 0, W);
	}

	@Test
	public void theFirstFrameShowsTheFirstAdOnItsColour() throws Exception {
		load(ADS);
		BufferedImage image = paint();
		assertEquals(RED, top(image));
		assertTrue(hasText(image));
	}

	@Test
	public void theAdsMoveUpOneAfterAnotherAndRoundToTheFirst() throws Exception {
		load(ADS);
		banner.start();
		for (int colour : new int[] { GREEN, CYAN, RED }) {
			until(image -> top(image) == colour);
		}
	}

	@Test
	public void aReleaseInsideOpensTheAdThatWasPressed() throws Exception {
		load(ADS);
		banner.start();
		// Waits until the first ad is in the top slot and the second in the bottom one, then stops
		// so they stay there during the clicks.
		until(image -> top(image) == RED && image.getRGB(3, H - 3) == GREEN);
		banner.stop();
		click(3, 3);
		click(H - 3, H - 3);
		// Pressed inside but released below the banner, so nothing may be added to opened.
		click(3, H + 5);
		assertEquals(Arrays.asList("http://ads.test/first", "http://ads.test/second"), opened);
	}

	@Test
	public void afterStopTheBannerStaysStillAndAfterStartItMovesOn() throws Exception {
		load(ADS);
		banner.start();
		until(image -> top(image) == GREEN);
		banner.stop();
		Thread.sleep(200);
		paint();
		int[] still = pixels(paint());
		Thread.sleep(200);
		assertArrayEquals(still, pixels(paint()));
		banner.start();
		// Any changed pixel counts as having moved on.
		until(image -> !Arrays.equals(still, pixels(image)));
	}

	@Test
	public void colourNamesIgnoreCaseTakeBothSpellingsOfMagentaAndElseGiveBlue() throws Exception {
		String[] names = { "mAgEnTa", "Magneta", "light GRAY", "purple" };
		// Purple is not among the names the banner knows, so blue is expected.
		Color[] colours = { Color.magenta, Color.magenta, Color.lightGray, Color.blue };
		for (int k = 0; k < names.length; k++) {
			load(HEADER + "ad\tSerif\t12\t" + names[k] + "\t\thttp://ads.test/\n");
			assertEquals(names[k], colours[k].getRGB(), top(paint()));
		}
	}

	@Test
	public void aPictureAdIsDrawnInPlaceOfItsText() throws Exception {
		BufferedImage picture = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		Graphics g = picture.getGraphics();
		g.setColor(Color.yellow);
		g.fillRect(0, 0, 20, 20);
		ImageIO.write(picture, "png", new File(folder, "picture.png"));
		// The ad has long text, an empty Size field and a white background; the yellow picture
		// must cover the centre (60,20), and no black text may show.
		load(HEADER + "WWWWWWWWWWWW\tSerif\t\twhite\tpicture.png\thttp://ads.test/\n");
		BufferedImage image = paint();
		assertEquals(Color.yellow.getRGB(), image.getRGB(W / 2, H / 2));
		assertFalse(hasText(image));
	}

	// The third fetch fails while the fault lasts: the second ad keeps its slot, and once it is mended
	// the next fetch starts again at the first record, not at the third.
	private void failFetches(ThrowingRunnable fault, ThrowingRunnable mend) throws Throwable {
		load(ADS);
		fault.run();
		banner.start();
		shifted();
		mend.run();
		// Cyan is accepted too, so a banner that resumes at the third record fails the assertion
		// instead of timing out.
		assertEquals(RED, top(until(image -> top(image) == RED || top(image) == CYAN)));
	}

	@Test
	public void aFetchOfAFieldTheDataLacksFailsAndTheNextStartsAtTheFirstRecord() throws Throwable {
		// Only the header holds "String\t", so the header loses the String field while the rows
		// keep all six values.
		failFetches(() -> write(ADS.replace("String\t", "")), () -> write(ADS));
	}

	@Test
	public void aFetchWithTheServerDownFailsAndTheNextStartsAtTheFirstRecord() throws Throwable {
		// Restarts on the same port, because the banner's document base still names it.
		failFetches(() -> server.stop(0), () -> server = FMProServer.start(port, folder));
	}

	@Test
	public void aBannerWhoseFirstFetchesFailedShowsTheAdsOnceTheServerIsBack() throws Exception {
		server.stop(0);
		load(ADS);
		banner.start();
		// One paint while the server is still down, before it comes back.
		paint();
		server = FMProServer.start(port, folder);
		until(image -> top(image) == RED);
	}
}
