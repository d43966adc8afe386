/*
 * Runs RFT_Plotter on its own thread, answers its folder chooser and option window, then reads the
 * JFreeChart plots it shows. Before each test, writeCoordinates fills a temporary folder with two
 * Coordinates workbooks, one of them in a subfolder, and one Summary workbook, all in the layout
 * that write builds. chart finds a shown chart by its frame title, and assertChart checks its five
 * outline datasets and its dot datasets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFileChooser;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** RFT_Plotter run as ImageJ runs it, over a folder of Coordinates files as Roi_Transformer writes them. */
public class RFTPlotterIT extends PluginTestSupport {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void writeCoordinates() throws Exception {
		// a row without a group is passed over, and the dots after it keep their own colours
		write(new File(folder.getRoot(), "Coordinates_a.tif.xls"), new Object[][] {
				{"a.tif:Cell0", null, "T1", 5.0, 5.0}, {"a.tif:Cell1", 1, "T1", 10.0, -5.0}, {"a.tif:Cell2", 2, "T1", -20.0, 30.0}});
		write(new File(folder.newFolder("sub"), "Coordinates_b.tif.xls"), new Object[][] {
				{"b.tif:Cell1", 3, "T1", 0.0, 0.0}, {"b.tif:Cell2", 0, "C1", 40.0, 12.0}});
		// not a Coordinates file: the plotter passes over it
		write(new File(folder.getRoot(), "Summary_c.tif.xls"), new Object[][] {{"c.tif:Cell1", 1, "L1", 0.0, 0.0}});
	}

	/**
	 * Each row array is name, group, segment, RX, RY; X and Y are always written as 100 and Lamina
	 * as "I", so only the group, segment and relative coordinates vary between dots.
	 */
	static void write(File file, Object[][] rows) throws Exception {
		try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			Sheet sheet = wb.createSheet("Cell_Data");
			String[] header = {"Name", "X", "Y", "Group", "RX", "RY", "Lamina", "Segment"};
			Row row = sheet.createRow(0);
			for (int c = 0; c < header.length; c++) row.createCell(c).setCellValue(header[c]);
			for (int r = 0; r < rows.length; r++) {
				row = sheet.createRow(r + 1);
				row.createCell(0).setCellValue((String) rows[r][0]);
				row.createCell(1).setCellValue(100);
				row.createCell(2).setCellValue(100);
				// A null group leaves the Group cell absent, which is how a.tif's Cell0 is made to
				// lack a group.
				if (rows[r][1] != null) row.createCell(3).setCellValue((Integer) rows[r][1]);
				row.createCell(4).setCellValue((Double) rows[r][3]);
				row.createCell(5).setCellValue((Double) rows[r][4]);
				row.createCell(6).setCellValue("I");
				row.createCell(7).setCellValue((String) rows[r][2]);
			}
			wb.write(out);
		}
	}

	/** Starts the plotter, answers its folder chooser (or cancels it, leaving the argument's folder), picks a plot and clicks OK. */
	void plot(boolean choose, String choice) throws Exception {
		// The run goes on another thread so that this one stays free to find and answer the
		// chooser and the option window.
		new Thread(() -> new RFT_Plotter().run(choose ? "" : folder.getRoot().getPath())).start();
		JFileChooser[] chooser = new JFileChooser[1];
		waitFor("folder chooser", () -> {
			for (Window w : Window.getWindows()) {
				// Every window is searched, and a later showing window that holds a chooser
				// replaces an earlier match.
				if (w.isShowing() && !all(w, JFileChooser.class).isEmpty()) chooser[0] = all(w, JFileChooser.class).get(0);
			}
			return chooser[0] != null;
		});
		onEdt(() -> {
			if (choose) {
				chooser[0].setSelectedFile(folder.getRoot());
				chooser[0].approveSelection();
			} else {
				chooser[0].cancelSelection();
			}
		});
		Frame frame = frame("RFT Plotter");
		click(frame, choice);
		click(frame, "OK");
	}

	static XYPlot chart(String title) throws Exception {
		// Only the first ChartPanel in the frame is read, and the chart's own title must match the
		// frame title.
		JFreeChart chart = all(frame(title), ChartPanel.class).get(0).getChart();
		assertEquals(title, chart.getTitle().getText());
		return chart.getXYPlot();
	}

	/** Checks the outline series of the segment, then the dots as x, y and group colour. */
	static void assertChart(XYPlot plot, Object[][] dots) {
		Set<Comparable<?>> laminae = new HashSet<>();
		// The first five datasets hold the outline, one series each; they are compared as a set,
		// so their order is free.
		for (int i = 0; i < 5; i++) laminae.add(plot.getDataset(i).getSeriesKey(0));
		assertEquals(new HashSet<>(java.util.Arrays.asList("DH", "I", "II", "III", "IV")), laminae);
		assertEquals(5 + dots.length, plot.getDatasetCount());
		for (int i = 0; i < dots.length; i++) {
			// Each dot is its own dataset with a single item, checked exactly with delta 0;
			// dataset 5 + i is dot i.
			assertEquals((double) dots[i][0], plot.getDataset(5 + i).getXValue(0, 0), 0);
			assertEquals((double) dots[i][1], plot.getDataset(5 + i).getYValue(0, 0), 0);
			assertEquals(dots[i][2], plot.getRenderer(5 + i).getSeriesPaint(0));
		}
	}

	@Test
	public void plotOverlaysDrawsOneChartPerSegmentOverItsOwnOutline() throws Exception {
		plot(true, "Plot Overlays");
		// the order of the files within the folder is the file system's
		XYPlot t1 = chart("T1");
		// Only dataset 5 tells which file came first: a.tif's first grouped T1 dot has x 10,
		// b.tif's has x 0.
		boolean aFirst = t1.getDataset(5).getXValue(0, 0) == 10.0;
		Object[][] a = {{10.0, -5.0, Color.BLUE}, {-20.0, 30.0, Color.RED}};
		Object[][] b = {{0.0, 0.0, Color.GREEN}};
		// T1 gets three dots, because a.tif's Cell0 has no group and b.tif's Cell2 is in C1, so
		// the plot holds 5 + 3 = 8 datasets; groups 1, 2 and 3 come out blue, red and green.
		assertChart(t1, aFirst ? new Object[][] {a[0], a[1], b[0]} : new Object[][] {b[0], a[0], a[1]});
		// C1 holds only b.tif's Cell2, from the file in the subfolder, with group 0 drawn in
		// yellow.
		assertChart(chart("C1"), new Object[][] {{40.0, 12.0, Color.YELLOW}});
		// The L1 segment appears only in the Summary file, so no showing frame may carry its
		// title.
		for (Frame f : Frame.getFrames()) assertFalse("L1".equals(f.getTitle()) && f.isShowing());
	}

	@Test
	public void plotIndividualsDrawsOneChartPerImage() throws Exception {
		// The control is matched by its exact text.
		plot(false, "Plot Inividuals");
		assertChart(chart("a.tif"), new Object[][] {{10.0, -5.0, Color.BLUE}, {-20.0, 30.0, Color.RED}});
		// Charts are titled by the image name before the colon and mix segments, so b.tif's chart
		// holds both a T1 dot and a C1 dot.
		assertChart(chart("b.tif"), new Object[][] {{0.0, 0.0, Color.GREEN}, {40.0, 12.0, Color.YELLOW}});
	}
}
