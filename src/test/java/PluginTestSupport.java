import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageWindow;
import ij.gui.OvalRoi;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.After;

/**
 * Drives the plugins as a user does: shows an image with cells in the RoiManager, finds a window's
 * controls by their type and text, works them on the event thread and waits for what follows.
 */
abstract class PluginTestSupport {

	/** A shown two-channel 400x300 image named "cells", one bright oval cell per centre, each cell also in the RoiManager. */
	static ImagePlus showCells(int[][] centres) {
		// Both channels start black; the fills below make each cell 100 in channel 1 and 200 in
		// channel 2.
		ImagePlus imp = IJ.createImage("cells", "8-bit composite-mode black", 400, 300, 2, 1, 1);
		RoiManager rm = new RoiManager();
		for (int i = 0; i < centres.length; i++) {
			// The 12x12 oval's bounds start 6 pixels up and left of the given point, which centres
			// it there: (200,98) gives bounds from (194,92).
			OvalRoi cell = new OvalRoi(centres[i][0] - 6, centres[i][1] - 6, 12, 12);
			for (int c = 1; c <= 2; c++) {
				ImageProcessor ip = imp.getStack().getProcessor(c);
				ip.setValue(100 * c);
				ip.fill(cell);
			}
			// Names run Cell1, Cell2 and so on in the order of the centres, which the tables' Name
			// column follows.
			cell.setName("Cell" + (i + 1));
			rm.addRoi(cell);
		}
		imp.show();
		return imp;
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// The condition is polled every 50 ms for up to ten seconds; one that never holds fails
		// the test with its description.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
		onEdt(() -> { }); // let the event thread finish what it queued
	}

	static Frame frame(String title) throws Exception {
		Frame[] found = new Frame[1];
		waitFor("window " + title, () -> {
			for (Frame f : Frame.getFrames()) {
				// Only showing frames count, so a disposed window with the same title is never
				// returned.
				if (f.isShowing() && title.equals(f.getTitle())) found[0] = f;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The components of a type inside a window, in layout order. */
	static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> list = new ArrayList<>();
		// Depth first, so a container comes before the components inside it.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) list.add(type.cast(c));
			if (c instanceof Container) list.addAll(all((Container) c, type));
		}
		return list;
	}

	/** Clicks the button, check box or radio button with this text. */
	static void click(Container root, String text) throws Exception {
		for (AbstractButton b : all(root, AbstractButton.class)) {
			// Only the first match in layout order is clicked.
			if (text.equals(b.getText())) {
				onEdt(b::doClick);
				return;
			}
		}
		throw new AssertionError("no control " + text);
	}

	@After
	public void closeWindows() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				ImagePlus imp = w instanceof ImageWindow ? ((ImageWindow) w).getImagePlus() : null;
				if (imp != null) {
					// Cleared so that closing does not stop at a save-changes dialog.
					imp.changes = false;
					imp.close();
				} else if (w instanceof RoiManager) {
					((RoiManager) w).reset(); // an empty manager closes without asking
					((RoiManager) w).close();
				} else {
					WindowManager.removeWindow(w);
					w.dispose();
				}
			}
		});
	}
}
