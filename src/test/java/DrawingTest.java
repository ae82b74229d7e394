import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Draws frames of the paused game into an image of the screen's size and reads their pixels. */
public class DrawingTest extends GameRun {
	static int x0, y0;

	static Image draw(String method) throws Exception {
		Image image = Image.createImage(MIDMain.table.getWidth(), MIDMain.table.getHeight());
		Method m = BattleCanvas.class.getDeclaredMethod(method, Graphics.class);
		m.setAccessible(true);
		m.invoke(null, image.getGraphics());
		return image;
	}

	static int rgb(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x0 + x, y0 + y, 1, 1);
		return pixel[0] & 0xffffff;
	}

	static int colour(String name) throws java.io.IOException {
		try {
			x0 = y0 = 0;
			return rgb(Image.createImage("/res/" + name), 0, 0);
		} finally {
			x0 = num("originX");
			y0 = num("originY");
		}
	}

	@Test
	public void thePlayAreaIsDrawnAtItsOrigin() throws Exception {
		newGame();
		stepEast(1);
		set("paused", true);
		waitFor(() -> MIDMain.threadStopped, 3000);
		// The game thread has stopped; the battlefield is drawn only while not paused.
		set("paused", false);
		x0 = num("originX");
		y0 = num("originY");
		assertTrue(x0 > 0 && y0 > 0);

		// The terrain's last column and the popup's frame.
		Image battle = draw("drawCurrentScreen");
		assertEquals(colour("map.png"), rgb(battle, 126, 10 + num("mapOffsetY") + 2));
		assertEquals(9068569, rgb(battle, num("popupX") + 7, num("popupY") + num("popupHeight") - 9));

		// The info screen's header lies inside its frame.
		set("state", 12);
		Image info = draw("drawCurrentScreen");
		boolean header = false;
		for (int y = 5; y < 7 + num("fontHeight"); y++) {
			for (int x = 40; x < 88; x++) {
				// Text is smoothed: a light yellow pixel of the header's colour 0xffff33.
				int c = rgb(info, x, y);
				header |= (c >> 16) > 200 && (c >> 8 & 255) > 200 && (c & 255) < 120;
			}
		}
		assertTrue(header);

		// The main menu is centred.
		set("state", 20);
		set("menuCount", 4);
		set("menuIndex", 0);
		assertEquals(colour("arrow.png"), rgb(draw("drawCurrentScreen"), 25 + 4, (128 - 4 * (num("fontHeight") + 2) >> 1) + 1 + 4));

		// The loading screen's picture fills the play area.
		set("state", 100);
		set("titleImage", Image.createImage("/res/title.png"));
		assertEquals(colour("title.png"), rgb(draw("drawCurrentScreen"), 1, 126));

		// Near its end, a fade-out has blackened the whole play area.
		set("fadeStart", 8);
		set("fadeCounter", 1);
		assertEquals(0, rgb(draw("drawTransition"), 126, 126));
	}
}
