/*
 * Builds a small Swing dialog that picks a folder and a plot mode, then on OK reads every workbook
 * under that folder whose name starts with "coordinates" into allData. The rows are grouped by
 * their Segment value (overlay mode) or by the image part of their Name value (individual mode).
 * Each group gets its own JFreeChart window. The chart draws outline polylines read from CSV
 * entries inside the plugin JAR, plus one dot per row at RX/RY, coloured by its Group value. The
 * overlay field is set by the radio buttons and read twice: in the OK handler to pick the grouping
 * and in createCompositPlot to pick the title.
 */
import ij.IJ;
import ij.plugin.PlugIn;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.geom.Ellipse2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class RFT_Plotter implements PlugIn {

    /**
     * Starts true to match the pre-selected "Plot Overlays" button; it is only read after OK is
     * pressed.
     */
    private boolean overlay = true;
    /**
     * Each map is one sheet row keyed by header text; processDir appends to it and the plot
     * methods read it.
     */
    private List<Map<String, String>> allData = new ArrayList<>();

    @Override
    public void run(String arg) {
        // If the chooser is cancelled, the plugin argument is used as the folder path; with none,
        // the plugin ends.
        File dir = new File(arg); // Default

        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setTitle("RFT Plotter");
        frame.setSize(300, 100);
        frame.setLocationRelativeTo(null);
        frame.setLayout(new BoxLayout(frame.getContentPane(), BoxLayout.Y_AXIS));

        // Directory picker
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int returnVal = chooser.showOpenDialog(frame);
        // Cancelling the chooser leaves dir at the argument; for example, an arg of "/data" is
        // still processed, while an empty arg ends the plugin.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            dir = chooser.getSelectedFile();
        } else if (arg.isEmpty()) {
            return;
        }

        // Panel for radio buttons
        JPanel panel1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JRadioButton button1 = new JRadioButton("Plot Overlays");
        button1.setActionCommand("Plot Overlays");
        button1.setSelected(true);
        panel1.add(button1);

        JRadioButton button2 = new JRadioButton("Plot Inividuals");
        button2.setActionCommand("Plot Individuals");
        button2.setSelected(false);
        panel1.add(button2);

        //mimic radio button group behaviour
        button1.addActionListener(e -> {
            // The two buttons share no ButtonGroup, so each listener clears the other button and
            // sets overlay itself.
            button2.setSelected(false);
            overlay = true;
        });

        button2.addActionListener(e -> {
            button1.setSelected(false);
            overlay = false;
        });

        // Panel for OK button
        JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton okButton = new JButton("OK");
        okButton.setActionCommand("OK");
        // The lambda needs an effectively final variable, and dir is reassigned above.
        File finalDir = dir;
        okButton.addActionListener(e -> {
            // All loading and plotting run inside this listener on the Swing event thread after
            // the dialog closes.
            frame.dispose();

            IJ.log("Starting plotter");
            processDir(finalDir);
            IJ.log("Finished Processing data. All data size: " + allData.size());
            if (overlay) {
                plotBySegment(allData);
            } else {
                plotByImage(allData);
            }

        });
        panel2.add(okButton);

        // Layout
        frame.add(panel1);
        frame.add(panel2);
        frame.setVisible(true);
    }

    private void processDir(File directory) {
        IJ.log("Processing " + directory);
        // A path that is not a folder, such as an arg naming a file, throws out of the OK
        // listener.
        if (!directory.isDirectory()) {
            throw new RuntimeException("File is not a directory");
        }

        // For each file in the directory
        File[] files = directory.listFiles();
        // listFiles returns null on an I/O error, and that folder is then skipped.
        if (files == null) return;

        // Subfolders are walked recursively. The extension test is case-sensitive, but the prefix
        // test lowercases, so "Coordinates_1.xls" qualifies while "coordinates.XLS" does not.
        for (File file : files) {
            if (file.isDirectory()) {
                processDir(file);
            } else if (file.isFile() && (file.getName().endsWith(".xls") || file.getName().endsWith(".xlsx"))) {
                // If file is coordinates, process it
                if (file.getName().toLowerCase().startsWith("coordinates")) {
                    allData.addAll(processFile(file));
                }
            }
        }

        // Logs the running total, which includes rows from every folder visited so far.
        IJ.log("allData size: " + allData.size());
    }

    private void plotByImage(List<Map<String, String>> rowData) {
        IJ.log("Plot By Image called, ");
        Set<String> uniqueNames = new HashSet<>();
        for (Map<String, String> row : rowData) {
            // For a Name such as "img1:roi3", the image part is "img1"; a Name without a colon is
            // used whole.
            uniqueNames.add(row.get("Name").split(":")[0]); // Derive image name
        }

        IJ.log("Unique Names: " + uniqueNames);

        for (String name : uniqueNames) {
            List<Map<String, String>> nameData = new ArrayList<>();

            // The filter reads allData, which is the same list the OK handler passes in as
            // rowData.
            for (Map<String, String> row : allData) {
                if (row.get("Name").split(":")[0].equals(name)) {
                    nameData.add(row);
                }
            }

            // The outline is chosen from the Segment value of the image's first row only.
            String segment = nameData.get(0).get("Segment");
            XYSeriesCollection outline = loadOutlineDataFromJar(segment);
            IJ.log("outline laminae: " + outline.getSeriesCount());
            // Pass row data for this image
            createCompositPlot(nameData, outline);
        }
    }

    /**
     * One chart window per distinct Segment; HashSet iteration gives no fixed window order.
     */
    private void plotBySegment(List<Map<String, String>> rowData) {
        IJ.log("Plot By Segment called, ");

        Set<String> uniqueSegments = new HashSet<>();
        for (Map<String, String> row : rowData) {
            uniqueSegments.add(row.get("Segment"));
        }
        IJ.log("unique segments: " + uniqueSegments);

        for (String segment : uniqueSegments) {
            List<Map<String, String>> segmentData = new ArrayList<>();
            for (Map<String, String> row : allData) {
                if (row.get("Segment").equals(segment)) {
                    segmentData.add(row);
                }
            }

            // Load outline data for this segment
            XYSeriesCollection outline = loadOutlineDataFromJar(segment);
            IJ.log("outline laminae: " + outline.getSeriesCount());
            // Pass row data for this segment
            createCompositPlot(segmentData, outline);
        }
    }

    private List<Map<String, String>> processFile(File file) {
        // Read file into rows of maps keyed by column name
        IJ.log("Processing " + file);
        // loadExcel returns an empty list on any read error or when the sheet has only a header
        // row.
        List<Map<String, String>> coordData = loadExcel(file);

        if (coordData.isEmpty()) {
            // The message dialog appears per failing file, and that file then adds nothing to
            // allData.
            IJ.showMessage("Failed to read allData.");
            return Collections.emptyList();
        }

        return coordData;
    }

    private List<Map<String, String>> loadExcel(File file) {
        List<Map<String, String>> data = new ArrayList<>();

        try (FileInputStream fis = new FileInputStream(file);
             Workbook workbook = new HSSFWorkbook(fis)) {

            // Only the first sheet is read, and its row 0 supplies the column names.
            Sheet sheet = workbook.getSheetAt(0);
            Row header = sheet.getRow(0);

            List<String> columns = new ArrayList<>();
            // getLastCellNum is one past the last cell index, so the loop covers every header
            // cell; a missing header cell becomes the "" key.
            for (int c = 0; c < header.getLastCellNum(); c++) {
                Cell cell = header.getCell(c);
                if (cell == null) {
                    columns.add("");
                    continue;
                }
                switch (cell.getCellType()) {
                    case STRING:
                        columns.add(cell.getStringCellValue());
                        break;
                    case NUMERIC:
                        // A numeric header such as 2 becomes the key "2.0".
                        columns.add(String.valueOf(cell.getNumericCellValue()));
                        break;
                    case BOOLEAN:
                        columns.add(String.valueOf(cell.getBooleanCellValue()));
                        break;
                    case FORMULA:
                        columns.add(cell.getCellFormula());
                        break;
                    default:
                        columns.add("");
                }
            }
            System.out.println("Loaded columns: " + columns);

            // getLastRowNum is inclusive, hence the <= bound; rows POI reports as null (blank
            // rows) are skipped.
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) continue;

                Map<String, String> map = new HashMap<>();
                // Repeated header names map to one key, and the later column's value wins.
                for (int c = 0; c < columns.size(); c++) {
                    Cell cell = row.getCell(c);
                    // Numeric cells become text such as "3.0", which the plot code parses back
                    // with Double.parseDouble.
                    map.put(columns.get(c), (cell != null) ? cell.toString() : "");
                }
                data.add(map);
            }

        } catch (Exception e) {
            // Any exception, including a sheet with no header row, is only logged, and the rows
            // read before it are still returned.
            IJ.log("Excel read error: " + e.getMessage());
        }

        return data;
    }

    /**
     * Scans every entry of the JAR holding this class and loads each "ROIOUTLINES/<segment>...csv"
     * as one line series. The underscore after the segment keeps "A1" from picking up "A10".
     */
    public XYSeriesCollection loadOutlineDataFromJar(String segment) {
        IJ.log("Loading outline data: " + segment);

        XYSeriesCollection lineSeriesCollection = new XYSeriesCollection();

        try {
            // Get current JAR file
            CodeSource src = getClass().getProtectionDomain().getCodeSource();
            if (src != null) {
                URL jar = src.getLocation();
                try (JarInputStream jarStream = new JarInputStream(jar.openStream())) {
                    JarEntry entry;
                    while ((entry = jarStream.getNextJarEntry()) != null) {
                        String entryName = entry.getName();
                        IJ.log("Checking JAR entry: " + entryName);

                        // Pick entries that have the correct segment
                        if (entryName.startsWith("ROIOUTLINES/" + segment + "_") && entryName.endsWith(".csv")) {
                            // The lamina name is the text between the first underscore and ".csv",
                            // e.g. "ROIOUTLINES/A1_L2.csv" gives "L2".
                            String lamina = entryName.substring(entryName.indexOf("_") + 1, entryName.length() - 4);
                            // The entry is opened again through the class loader by name, rather
                            // than reading from jarStream.
                            InputStream is = this.getClass().getResourceAsStream("/" + entryName);
                            if (is != null) {
                                List<Map<String, String>> parsed = parseCsv(is);
                                // autoSort is false so the points keep file order and the line
                                // follows the outline instead of being sorted by x.
                                XYSeries lineSeries = new XYSeries(lamina, false);
                                for (Map<String, String> row : parsed) {
                                    try {
                                        // Rows missing Rxpoints/Rypoints or holding non-numeric
                                        // text are skipped, not fatal.
                                        double x = Double.parseDouble(row.get("Rxpoints"));
                                        double y = Double.parseDouble(row.get("Rypoints"));
                                        lineSeries.add(x, y);
                                    } catch (NumberFormatException | NullPointerException ex) {
                                        System.err.println("Skipping invalid row: " + row);
                                    }
                                }
                                // A series is added even when no row parsed, which yields an empty
                                // lamina.
                                lineSeriesCollection.addSeries(lineSeries);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        IJ.log("Loaded outline points for segment " + segment);
        return lineSeriesCollection;
    }

    private List<Map<String, String>> parseCsv(InputStream is) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String headerLine = reader.readLine();
            if (headerLine == null) return rows;
            // Plain comma split with no quote handling. A short row fills only the columns it has,
            // and values past the header count are dropped.
            String[] headers = headerLine.split(",");
            String line;
            while ((line = reader.readLine()) != null) {
                String[] values = line.split(",");
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < headers.length && i < values.length; i++) {
                    row.put(headers[i].trim(), values[i].trim());
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private void createCompositPlot(List<Map<String, String>> filteredData, XYSeriesCollection outline) {
        IJ.log("createCompositPlot called with " + filteredData.size() + " rows");

        String title = null;

        if (overlay){
            // The title follows the overlay flag, the same flag that chose how filteredData was
            // grouped.
            title = filteredData.get(0).get("Segment"); // All images in the segment are the same ROI
        } else {
            title = filteredData.get(0).get("Name").split(":")[0]; // All row names are the same Image:ROI format
        }
        //**********OUTLINE PLOT**************
        JFreeChart chart = null;
        try {
            // The chart has no axis labels, no initial dataset and no legend, but has tooltips and
            // no URLs; datasets are attached below.
            chart = ChartFactory.createXYLineChart(
                    title,
                    null,
                    null,
                    null,
                    PlotOrientation.VERTICAL,
                    false,
                    true,
                    false
            );
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Set up plot
        XYPlot plot = chart.getXYPlot();
        XYLineAndShapeRenderer lineRenderer = new XYLineAndShapeRenderer();
        // One renderer is shared by all outline datasets; each holds its series at index 0, so
        // that index is black with no point shapes.
        lineRenderer.setSeriesPaint(0, Color.BLACK); // Only one series in each outline dataset
        lineRenderer.setSeriesShapesVisible(0, false);

        // Laminae take dataset indices 0 to n-1, and the dots later take the indices after them.
        for (int i = 0; i < outline.getSeriesCount(); i++) {
            XYSeriesCollection dataset = new XYSeriesCollection();
            dataset.addSeries(outline.getSeries(i));
            plot.setDataset(i, dataset);
            plot.setRenderer(i, lineRenderer);
            IJ.log("Set Renderer for series " + i);
        }

        // Inverting the range axis makes y grow downward, as in image pixel coordinates.
        plot.getRangeAxis().setInverted(true);

        // Get the current bounds of the axes
        double xMin = plot.getDomainAxis().getLowerBound();
        double xMax = plot.getDomainAxis().getUpperBound();
        double yMin = plot.getRangeAxis().getLowerBound();
        double yMax = plot.getRangeAxis().getUpperBound();

        // Calculate the range for both axes
        double xRange = xMax - xMin;
        double yRange = yMax - yMin;

        // The shorter axis is widened about its centre to the longer span. For example, x 0..100
        // and y 20..60 give a y centre of 40 and a new y range of -10..90.
        if (xRange > yRange) {
            // Adjust the Y-axis to match the X-axis range
            double center = (yMin + yMax) / 2;
            double newYMin = center - (xRange / 2);
            double newYMax = center + (xRange / 2);

            plot.getRangeAxis().setLowerBound(newYMin);
            plot.getRangeAxis().setUpperBound(newYMax);
        } else {
            // Adjust the X-axis to match the Y-axis range
            double center = (xMin + xMax) / 2;
            double newXMin = center - (yRange / 2);
            double newXMax = center + (yRange / 2);

            plot.getDomainAxis().setLowerBound(newXMin);
            plot.getDomainAxis().setUpperBound(newXMax);
        }

        // **********DOT PLOT**********
        XYSeries dotSeries = new XYSeries("DotPlot",false);
        ArrayList<Integer> groups = new ArrayList<>();
        for (Map<String, String> row : filteredData) {
            try {
                double x = Double.parseDouble(row.get("RX"));
                double y = Double.parseDouble(row.get("RY"));
                // All three values are parsed before either list grows, so a bad row is left out
                // of both lists. A Group of "2.0" becomes 2.
                groups.add((int)Double.parseDouble(row.get("Group")));
                dotSeries.add(x, y, false);
            } catch (NumberFormatException | NullPointerException e) {
                System.err.println("Skipping dot row: " + row);
            }
        }

        // Each dot gets its own dataset and renderer so that it can carry its own group colour.
        for(int i = 0; i < dotSeries.getItemCount(); i++){
            XYSeriesCollection dotDataset = new XYSeriesCollection();

            // Create a single-point XY series
            XYSeries tempSeries = new XYSeries("Dot"+i);
            tempSeries.add(dotSeries.getX(i), dotSeries.getY(i));
            dotDataset.addSeries(tempSeries);

            // Add the dataset to the plot
            XYItemRenderer dotRenderer = new XYLineAndShapeRenderer(false, true);
            try {
                // A group outside 0–9 makes getGroupColor throw, which is rethrown unchecked and
                // ends this chart.
                dotRenderer.setSeriesPaint(0, getGroupColor(groups.get(i))); // Colour according to group
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            dotRenderer.setSeriesShape(0, new Ellipse2D.Double(-2, -2, 4, 4));
            // The dataset count gives the next free index after the outlines and the dots added so
            // far.
            int dotIndex = plot.getDatasetCount(); // Get the next dataset index
            plot.setDataset(dotIndex, dotDataset); // Add dataset at the next index
            plot.setRenderer(dotIndex, dotRenderer); // Add renderer
        }

        IJ.log("Outline lamiane: " + outline.getSeriesCount());
        IJ.log("Dot points: " + dotSeries.getItemCount());

        // Display the chart in a window
        JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(new ChartPanel(chart));
        frame.pack();
        frame.setLocationRelativeTo(null);
        // The packed window is resized to a square using its larger side.
        double fW = frame.getBounds().getWidth();
        double fH = frame.getBounds().getHeight();
        if(fW > fH){
            frame.setBounds((int)frame.getBounds().getX(), (int)frame.getBounds().getY(), (int)fW, (int)fW);
        } else {
            frame.setBounds((int)frame.getBounds().getX(), (int)frame.getBounds().getY(), (int)fH, (int)fH);
        }
        frame.setVisible(true);
    }

    /**
     * Maps groups 0–9 to fixed colours and throws for any other value.
     */
    private Color getGroupColor(int group) throws Exception {
        switch (group) {
            case 0: return Color.YELLOW;
            case 1: return Color.BLUE;
            case 2: return Color.RED;
            case 3: return Color.GREEN;
            case 4: return Color.decode("#000033"); // "Absolute dark"
            case 5: return Color.decode("#ff00b6"); // "vivid pink"
            case 6: return Color.decode("#005300"); // "kind of dark green"
            case 7: return Color.decode("#ffd300"); // "strong orange"
            case 8: return Color.decode("#009fff"); // "azure"
            case 9: return Color.decode("#9a4d42"); // "medium brown"
            default: throw new Exception("Group " + group + " not supported");
        }
    }
}
