/*
 * Shows a two-channel image with four oval cells in the RoiManager, starts Roi_Transformer and
 * works its window as a user does, reading back the overlay, the RoiManager, the "Coordinates
 * Table" and the saved files. Each test starts from the C1 outline centred on the 400x300 image,
 * with user.home pointed at a temporary folder so that saved files land there. The sliders and the
 * segment dropdown reshape the overlay, Group Cells opens a window that sets each cell's group,
 * and Finish writes one row per cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.PointRoi;
import ij.io.Opener;
import ij.measure.ResultsTable;
import ij.plugin.frame.RoiManager;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSlider;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Roi_Transformer run as ImageJ runs it, over an image of four cells, worked through its window. */
public class RoiTransformerIT extends PluginTestSupport {

	// Stand-in C1 atlas centred on the image: outline x 110-290, y 90-210; laminae I, II, III, IV
	// stacked from the top. The cells lie in I, III, outside the dorsal horn, and in II.
	static final int[][] CELLS = {{200, 98}, {170, 160}, {60, 60}, {210, 130}};

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	ImagePlus imp;
	Frame window;

	@Before
	public void start() throws Exception {
		// Set before the plugin runs, because the tests look for its saved files in this folder.
		System.setProperty("user.home", home.getRoot().getPath());
		imp = showCells(CELLS);
		new Roi_Transformer().run("");
		window = frame("ROI Transformer");
		// The default outline is 180x120, centred on the image centre (200,150).
		waitForOutline(200, 150, 180, 120);
	}

	/**
	 * An empty rectangle when there is no overlay lets waitForOutline keep polling instead of
	 * throwing.
	 */
	Rectangle outline() {
		Overlay overlay = imp.getOverlay();
		return overlay == null ? new Rectangle() : overlay.get(0).getBounds();
	}

	void waitForOutline(int centreX, int centreY, int width, int height) throws Exception {
		waitFor("outline centred at " + centreX + "," + centreY + " of " + width + "x" + height, () -> {
			Rectangle r = outline();
			// Centres are compared in whole pixels: the default outline has x 110 and width 180,
			// so 110 + 180 / 2 = 200.
			return r.width == width && r.height == height
					&& r.x + width / 2 == centreX && r.y + height / 2 == centreY;
		});
	}

	List<JSlider> sliders() {
		// In layout order, index 0 moves x, 1 moves y, 2 turns in degrees, and 3 and 4 scale in
		// percent.
		return all(window, JSlider.class);
	}

	void finish() throws Exception {
		click(window, "Finish");
		// The table is polled for rather than read at once.
		waitFor("Coordinates Table", () -> ResultsTable.getResultsTable("Coordinates Table") != null);
	}

	@Test
	public void startShowsTheSegmentCentredAndTheDropdownOrArrowsReplaceIt() throws Exception {
		Overlay overlay = imp.getOverlay();
		assertEquals("outline, four laminae and the centre point", 6, overlay.size());
		// Index 0 is the outline and index 5 the centre point, which sits on the image centre.
		Rectangle centre = overlay.get(5).getBounds();
		assertTrue(overlay.get(5) instanceof PointRoi);
		assertEquals(200, centre.x);
		assertEquals(150, centre.y);

		JComboBox<?> segment = all(window, JComboBox.class).get(0);
		onEdt(() -> segment.setSelectedItem("T1"));
		// T1 narrows the outline from 180 to 140 wide while keeping its height and centre.
		waitForOutline(200, 150, 140, 120);
		// C8 lies just before T1 in the list, so "<" and ">" step between them.
		click(window, "<");
		waitForOutline(200, 150, 180, 120);
		assertEquals("C8", segment.getSelectedItem());
		click(window, ">");
		waitForOutline(200, 150, 140, 120);
		assertEquals("T1", segment.getSelectedItem());

		// the arrows stop at either end of the list
		onEdt(() -> segment.setSelectedItem("X3"));
		waitForOutline(200, 150, 120, 120);
		// doClick runs through invokeAndWait, so the selection has already changed when the next
		// line reads it; ">" on the last item X3 leaves it there.
		click(window, ">");
		click(window, "<");
		assertEquals("X2", segment.getSelectedItem());
		onEdt(() -> segment.setSelectedItem("C1"));
		click(window, "<");
		assertEquals("C1", segment.getSelectedItem());
		click(window, ">");
		assertEquals("C2", segment.getSelectedItem());
	}

	@Test
	public void slidersMoveTurnAndScaleTheOverlay() throws Exception {
		List<JSlider> s = sliders();
		// Slider values are offsets in pixels: 30 moves the centre x from 200 to 230, and 20 on
		// the second slider moves y from 150 up to 130.
		onEdt(() -> s.get(0).setValue(30));
		onEdt(() -> s.get(1).setValue(20)); // up
		waitForOutline(230, 130, 180, 120);
		Rectangle centre = imp.getOverlay().get(5).getBounds();
		assertEquals(230, centre.x);
		assertEquals(130, centre.y);
		// A 90-degree turn swaps the on-screen size, so 180x120 becomes 120x180.
		onEdt(() -> s.get(2).setValue(90));
		waitForOutline(230, 130, 120, 180);
		// 50 percent halves the outline's own 180 length, which is vertical after the turn, giving
		// 120x90; 200 percent on the last slider then doubles 120 to 240.
		onEdt(() -> s.get(3).setValue(50));
		waitForOutline(230, 130, 120, 90);
		onEdt(() -> s.get(4).setValue(200));
		waitForOutline(230, 130, 240, 90);
	}

	@Test
	public void flipMirrorsEveryChannelAndTheCellsAndKeepsLaterGroups() throws Exception {
		click(window, "Flip Image");
		RoiManager rm = RoiManager.getInstance();
		// Mirroring across the 400-wide image sends cell 3's centre x from 60 to 400 - 60 = 340.
		waitFor("flipped cells", () -> rm.getCount() == 4 && Math.abs(rm.getRoi(2).getBounds().getCenterX() - 340) <= 1);
		for (int c = 1; c <= 2; c++) {
			// Pixel column 60 maps to 399 - 60 = 339, and each channel keeps its own fill value,
			// 100 times the channel.
			assertEquals(100 * c, imp.getStack().getProcessor(c).get(339, 60));
			assertEquals(0, imp.getStack().getProcessor(c).get(60, 60));
		}
		assertEquals(60, rm.getRoi(2).getBounds().getCenterY(), 1);

		// a group given after the flip reaches the table
		click(window, "Group Cells");
		Frame group = frame("Group");
		JList<?> list = all(group, JList.class).get(0);
		// The list index is the group given to the cell in view, here the first cell.
		onEdt(() -> list.setSelectedIndex(4));
		finish();
		assertEquals(4, ResultsTable.getResultsTable("Coordinates Table").getValue("Group", 0), 0);
	}

	@Test
	public void groupCellsSetsGroupsFromTheListOrDigitKeysAndStepsThroughCells() throws Exception {
		click(window, "Group Cells");
		Frame group = frame("Group");
		JList<?> list = all(group, JList.class).get(0);
		RoiManager rm = RoiManager.getInstance();

		// Picking index 3 gives the first cell group 3 at once.
		onEdt(() -> list.setSelectedIndex(3));
		assertEquals(3, rm.getRoi(0).getGroup());
		// ">" steps to the second cell, and the list shows its group, 0.
		click(group, ">");
		assertEquals(0, list.getSelectedIndex());
		// A digit key sets that group on the cell in view, here 5 on the second cell.
		onEdt(() -> list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_5, '5')));
		assertEquals(5, rm.getRoi(1).getGroup());
		// The left arrow key steps back to the first cell, and the list again shows its group 3.
		onEdt(() -> list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED)));
		assertEquals(3, list.getSelectedIndex());
		click(group, "<");
		assertEquals("stays on the first cell", 3, list.getSelectedIndex());
		assertEquals(3, rm.getRoi(0).getGroup());
		assertEquals(5, rm.getRoi(1).getGroup());
	}

	@Test
	public void finishWritesLaminaGroupSegmentAndFrameOfEveryCell() throws Exception {
		RoiManager.getInstance().getRoi(1).setGroup(2);
		// Both check boxes start off, so these clicks turn on the CSV export and the flattened
		// copy.
		click(window, "Export .csv-files");
		click(window, "Save flattened RGB-Image");
		finish();

		ResultsTable rt = ResultsTable.getResultsTable("Coordinates Table");
		assertEquals(4, rt.size());
		String[] laminae = {"I", "III", "Not in dorsal horn", "II"};
		// RX and RY are offsets from the outline centre (200,150) when the outline is unmoved, so
		// cell 2 at (170,160) gives -30 and 10.
		for (int i = 0; i < 4; i++) {
			assertEquals("cells:Cell" + (i + 1), rt.getStringValue("Name", i));
			assertEquals(laminae[i], rt.getStringValue("Lamina", i));
			assertEquals("C1", rt.getStringValue("Segment", i));
			assertEquals(CELLS[i][0] - 200, rt.getValue("RX", i), 1e-9);
			assertEquals(CELLS[i][1] - 150, rt.getValue("RY", i), 1e-9);
		}
		assertEquals(2, rt.getValue("Group", 1), 0);

		File dir = home.getRoot();
		try (HSSFWorkbook xls = new HSSFWorkbook(new FileInputStream(new File(dir, "Coordinates_cells.xls")))) {
			// The last row index 4 is the header row plus four cell rows.
			assertEquals(4, xls.getSheet("Cell_Data").getLastRowNum());
			// Row 2 is cell 2: lamina in column 6, group 2 in column 3, and RY 160 - 150 = 10 in
			// column 5.
			Row row = xls.getSheet("Cell_Data").getRow(2);
			assertEquals("III", row.getCell(6).getStringCellValue());
			assertEquals(2, row.getCell(3).getNumericCellValue(), 0);
			assertEquals(10, row.getCell(5).getNumericCellValue(), 1e-9);
		}
		assertTrue(new File(dir, "Coordinates_cells.csv").isFile());
		assertTrue(new File(dir, "Transformations_cells.csv").isFile());
		// The zip and the flattened copy are polled for until they have content.
		waitFor("grouped ROI set and flattened copy", () ->
				new File(dir, "cells_groupedRois.zip").length() > 0 && new File(dir, "cells_flattenedCopy.tif").length() > 0);
		assertEquals(ImagePlus.COLOR_RGB, new Opener().openImage(new File(dir, "cells_flattenedCopy.tif").getPath()).getType());
	}

	@Test
	public void finishWithTheRoiManagerClosedStillSavesTheFlattenedCopy() throws Exception {
		// Emptying the manager before closing keeps the close from asking anything.
		onEdt(() -> {
			RoiManager.getInstance().reset();
			RoiManager.getInstance().close();
		});
		click(window, "Save flattened RGB-Image");
		finish();
		waitFor("flattened copy", () -> new File(home.getRoot(), "cells_flattenedCopy.tif").length() > 0);
	}

	@Test
	public void cellFrameUndoesMoveTurnAndScale() throws Exception {
		List<JSlider> s = sliders();
		onEdt(() -> s.get(0).setValue(20));
		waitForOutline(220, 150, 180, 120);
		onEdt(() -> s.get(2).setValue(90));
		waitForOutline(220, 150, 120, 180);
		onEdt(() -> s.get(3).setValue(50));
		waitForOutline(220, 150, 120, 90);
		finish();
		ResultsTable rt = ResultsTable.getResultsTable("Coordinates Table");
		// cell 4 at (210,130) lies at (-40,10) of the outline's own frame, inside lamina III
		assertEquals(-40, rt.getValue("RX", 3), 1e-9);
		assertEquals(10, rt.getValue("RY", 3), 1e-9);
		assertEquals("III", rt.getStringValue("Lamina", 3));
	}

	@Test
	public void resetReturnsEveryParameterAndOpensAFreshWindow() throws Exception {
		List<JSlider> s = sliders();
		onEdt(() -> s.get(0).setValue(30));
		onEdt(() -> s.get(2).setValue(90));
		onEdt(() -> all(window, JComboBox.class).get(0).setSelectedItem("T1"));
		// Turned by 90 degrees, the 140x120 T1 outline shows as 120x140, centred at x 230.
		waitForOutline(230, 150, 120, 140);
		Frame old = window;
		click(old, "Reset");
		// Reset disposes the old window, and the tests then need to find the new one by its title.
		assertFalse(old.isDisplayable());
		window = frame("ROI Transformer");
		assertNotSame(old, window);
		waitForOutline(200, 150, 180, 120);
		// The scale sliders, which have a minimum of 1, return to 100, and every other slider
		// returns to 0.
		for (JSlider slider : sliders()) assertEquals(slider.getMinimum() == 1 ? 100 : 0, slider.getValue());
		assertEquals("C1", all(window, JComboBox.class).get(0).getSelectedItem());
	}
}
