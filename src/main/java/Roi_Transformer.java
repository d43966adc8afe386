import ij.IJ;
import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.PointRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.io.FileInfo;
import ij.io.RoiDecoder;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.plugin.frame.RoiManager;
import ij.process.FloatPolygon;
import ij.process.ImageProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class Roi_Transformer implements PlugIn {

	//current image & stuff
	private ImagePlus imp;
	private FileInfo inf;
	private String dir;
	private String name;
	private Roi[] cellRois = new Roi[0];

	//dorsal horn roi stuff
	private final String[] segments = new String[]{"C1","C2","C3","C4","C5","C6","C7","C8",
			"T1","T2","T3","T4","T5","T6","T7","T8","T9","T10","T11","T12","T13",
			"L1","L2","L3","L4","L5","L6",
			"S1","S2","S3","S4",
			"X1","X2","X3"};
	private int segIDX = 0; //current segment
	private double ox = 0; //x offset
	private double oy = 0; //y offset
	private double cx = 0; //x centroid
	private double cy = 0; //y centroid
	private double dx = 0; //user defined x offset
	private double dy = 0; //user defined y offset
	private double angle = 0; //rotation angle
	private double scaleX = 1; //scale factor x
	private double scaleY = 1; //scale factor y
	private boolean mirrored = false; //whether the image has been flipped

	//output and saving stuff
	private boolean expXLS = true; //export .xls-file
	private boolean expCSV = false; //export .csv-files
	private boolean saveFlattened = false; //save flattened overlay
	private boolean saveRois = true; //save grouped cell rois to .zip-file
	private ArrayList<Roi> DHRois = new ArrayList<>(); //original dorsal horn rois
	private ArrayList<Roi> DHOverlay = new ArrayList<>(); //transformed dorsal horn rois

	//grouping stuff
	int cellSel = 0; //index of currently selected cell
	private JFrame groupFrame;
	private JPanel imagePanel;
	private JList<Integer> groupList;

	@Override
	public void run(String arg) {
		imp = IJ.getImage(); //get current image
		inf = imp.getOriginalFileInfo(); //get file info
		if(inf != null && inf.directory != null) {dir = inf.directory;}
		else{dir = String.valueOf(getDesktopDirectory());} //set directory
		name = imp.getTitle(); //set name for saving later

		//initialize DHRois for selectSeg:
		DHRois = loadRoisFromJar("C1"); //load default segment

		//get cell rois from current image
		if(RoiManager.getInstance() != null) {
			RoiManager rm = RoiManager.getInstance();
			cellRois = rm.getRoisAsArray(); //get ROIs as an array
		}

		//create gui
		SwingUtilities.invokeLater(this::createGUI);
		createBatchOverlay();
	}


	public File getDesktopDirectory() {
		String userHome = System.getProperty("user.home");
		String desktopPath = "Desktop";

		File desktop = new File(userHome, desktopPath);

		if (desktop.exists() && desktop.isDirectory()) {
			return desktop;
		} else {
			IJ.log("Warning: Desktop directory not found. Falling back to user home.");
			return new File(userHome);
		}
	}

	private void createGUI() { //main gui
		JFrame frame = new JFrame("ROI Transformer");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setLayout(new BoxLayout(frame.getContentPane(), BoxLayout.Y_AXIS));
		frame.setBounds(50, 50, 500, 500);

		//select segment
		JComboBox<String> selectionDropdown = new JComboBox<>(segments);
		selectionDropdown.setSelectedIndex(segIDX); //default to C1
		selectionDropdown.addActionListener(e -> {
				segIDX = selectionDropdown.getSelectedIndex();
				DHRois = loadRoisFromJar(segments[segIDX]);
				createBatchOverlay();
		});

		//switch segment
		JButton switchButtonLEFT = new JButton();
		switchButtonLEFT.setText("<");
		switchButtonLEFT.addActionListener(e -> {
			// Going below 0 makes setSelectedIndex throw, and the catch resets the index to 0.
			try {selectionDropdown.setSelectedIndex(--segIDX);}
			catch (Exception e1) {segIDX = 0; selectionDropdown.setSelectedIndex(segIDX);}
		});

		JButton switchButtonRIGHT = new JButton();
		switchButtonRIGHT.setText(">");
		switchButtonRIGHT.addActionListener(e -> {
			// Past the end the combo box throws. Only segIDX is reset, and the selection stays on
			// the last item.
			try {selectionDropdown.setSelectedIndex(++segIDX);}
			catch (Exception e1) {segIDX = segments.length - 1;}
		});

		//flip image
		JButton flipButton = new JButton();
		flipButton.setText("Flip Image");
		flipButton.addActionListener(e -> new Thread(() -> {

			//flip image
			for (int i = 1; i <= imp.getNChannels(); i++) {
				imp.setC(i);
				imp.getProcessor().flipHorizontal();
			}

			//update cellRois in Roimanager
			RoiManager rm = RoiManager.getInstance();
			if (rm != null) {
				rm.reset();
				int w = imp.getWidth(); //get image width
				for (int i = 0; i < cellRois.length; i++) { //iterate over ROIs
					// A mirror is a scale of -1 about x=0 followed by a shift of the image width.
					// ox and oy are subtracted because transformRoi always adds them. Example:
					// w=100, x=30 gives -30+100 = 70.
					Roi tempRoi = transformRoi(cellRois[i],0, 0, w-ox, -oy,
																// mirror x (scale x by -1) and shift
																// by the image width
					0/*angle*/, -1/*scale x*/, 1/*scale y*/); //tempRoi
					// Any stored position property is overwritten so the ROI is not tied to a
					// previous slice or channel.
					tempRoi.setProperty("Position", "none"); //overwrite previous properties to prevent error
					rm.add(tempRoi, i);
					// The manager keeps a copy of the mirrored ROI, and that copy replaces the cell
					// in cellRois at the same index, so the grouping view and the export use
					// flipped coordinates and the groups set in the manager.
					cellRois[i] = rm.getRoi(i);
				}
				rm.runCommand("Show all"); //update roi display
			}
			mirrored = !mirrored; //invert mirrored setting;

			//update display
			SwingUtilities.invokeLater( () -> imp.updateAndDraw() );
		}).start());

		//sliders
		int iw = imp.getWidth() / 2;
		// The travel range is ±half the image size in pixels.
		JSlider xSlider = new JSlider(-iw, iw, 0);
		xSlider.setBorder(BorderFactory.createTitledBorder("Move Left/Right (0 px)"));
		xSlider.addChangeListener(e -> {
			dx = xSlider.getValue();
			xSlider.setBorder(BorderFactory.createTitledBorder("Move Left/Right (" + dx + ") px"));
			createBatchOverlay();
		});

		int ih = imp.getHeight() / 2;
		JSlider ySlider = new JSlider(-ih, ih, 0);
		ySlider.setBorder(BorderFactory.createTitledBorder("Move Up/Down (0 px)"));
		ySlider.addChangeListener(e -> {
			// The sign is inverted so that sliding up moves the overlay up, since image y grows
			// downward.
			dy = -ySlider.getValue();
			ySlider.setBorder(BorderFactory.createTitledBorder("Move Up/Down (" + dy + ") px"));
			createBatchOverlay();
		});

		JSlider rotSlider = new JSlider(-180, 180, 0);
		rotSlider.setBorder(BorderFactory.createTitledBorder("Rotation (0°)"));
		rotSlider.addChangeListener(e -> {
			angle = rotSlider.getValue();
			rotSlider.setBorder(BorderFactory.createTitledBorder("Rotation (" + angle + "°)"));
			createBatchOverlay();
		});

		// The scale range is 1–200 %, and the minimum of 1 keeps retransformPoint from dividing by
		// zero.
		JSlider scaleSliderX = new JSlider(1, 200, 100);
		scaleSliderX.setBorder(BorderFactory.createTitledBorder("X Scale (100%)"));
		scaleSliderX.addChangeListener(e -> {
			scaleX = scaleSliderX.getValue() / 100.0;
			scaleSliderX.setBorder(BorderFactory.createTitledBorder("X Scale (" + scaleX * 100 + "%)"));
			createBatchOverlay();
		});

		JSlider scaleSliderY = new JSlider(1, 200, 100);
		scaleSliderY.setBorder(BorderFactory.createTitledBorder("Y Scale (100%)"));
		scaleSliderY.addChangeListener(e -> {
			scaleY = scaleSliderY.getValue() / 100.0;
			scaleSliderY.setBorder(BorderFactory.createTitledBorder("Y Scale (" + scaleY * 100 + "%)"));
			createBatchOverlay();
		});

		//finished button
		JButton finishButton = new JButton("Finish");
		finishButton.addActionListener(e -> {
			try {
				makeCoordinatesTable();
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			} catch (Exception ex) {
					throw new RuntimeException(ex);
			}
			RoiManager RM = RoiManager.getInstance();

			//optional: save flattened image
			if(saveFlattened){
				ImagePlus dimp = imp.duplicate();
				Overlay overlay = new Overlay();
				for(Roi roi : DHOverlay){
					overlay.add(roi);
				}
				for(int i = 0; RM != null && i < RM.getCount(); i++){
					overlay.add(RM.getRoi(i));
				}
				dimp.setOverlay(overlay);
				// The DH outlines and all manager ROIs are burnt into an RGB copy. The original
				// image is left as it is.
				dimp = dimp.flatten();
				dimp.show();
				IJ.saveAs(dimp, "TIFF", dir + File.separator + name +"_flattenedCopy.tif");
			}

			//optional: save rois
			if(saveRois && RM != null){
				// rangeClosed includes getCount(), so the array holds one index more than there
				// are ROIs.
				int[] idx = IntStream.rangeClosed(0, RM.getCount()).toArray();
				RM.setSelectedIndexes(idx);
				RM.save(dir + File.separator + name + "_groupedRois.zip");
			}
		});

		JButton resetButton = new JButton("Reset");
		resetButton.addActionListener(e -> {
			frame.dispose();
			dx = 0;
			dy = 0;
			angle = 0;
			scaleX = 1;
			scaleY = 1;
			cellSel = 0;
			segIDX = 0;
			// run is entered again, which reloads C1, reads the manager ROIs again and opens a new
			// main window. mirrored is not reset.
			run("");
		});

		//check box for .xls-file
		JCheckBox xlsCheckBox = new JCheckBox("Export .xls-file", expXLS);
		xlsCheckBox.addActionListener(e -> {
			expXLS = xlsCheckBox.isSelected();
		});

		//check box for .csv-files
		JCheckBox csvCheckBox = new JCheckBox("Export .csv-files", expCSV);
		csvCheckBox.addActionListener(e -> {
			expCSV = csvCheckBox.isSelected();
		});

		//check flatten checkbox
		JCheckBox flattenCheckBox = new JCheckBox("Save flattened RGB-Image", saveFlattened);
		flattenCheckBox.addActionListener(e -> {
			saveFlattened = flattenCheckBox.isSelected();
		});

		//checkbox rois
		JCheckBox roiCheckbox = new JCheckBox("Save grouped ROIs", saveRois);
		roiCheckbox.addActionListener(e -> {
			saveRois = roiCheckbox.isSelected();
		});

		//group rois button
		JButton groupButton = new JButton("Group Cells");
		groupButton.addActionListener(e -> initgroupCells());

		//panel generation
		JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.CENTER)); //FlowLayout for top row
		JPanel secondPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JPanel midPanel = new JPanel(new GridLayout(6, 1));
		JPanel checkPanel = new JPanel(new GridLayout(2,2));
		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

		topPanel.add(new JLabel("Select Segment:"));
		topPanel.add(selectionDropdown);
		topPanel.add(switchButtonLEFT);
		topPanel.add(switchButtonRIGHT);
		secondPanel.add(flipButton);
		midPanel.add(xSlider);
		midPanel.add(ySlider);
		midPanel.add(rotSlider);
		midPanel.add(scaleSliderX);
		midPanel.add(scaleSliderY);
		checkPanel.add(xlsCheckBox);
		checkPanel.add(csvCheckBox);
		checkPanel.add(flattenCheckBox);
		checkPanel.add(roiCheckbox);
		bottomPanel.add(groupButton);
		bottomPanel.add(finishButton);
		bottomPanel.add(resetButton);

		//final layout
		frame.add(topPanel, BorderLayout.NORTH);
		frame.add(secondPanel, BorderLayout.CENTER);
		frame.add(midPanel, BorderLayout.CENTER);
		frame.add(checkPanel, BorderLayout.SOUTH);
		frame.add(bottomPanel, BorderLayout.SOUTH);

		frame.setVisible(true);
		frame.pack();
	}


	private void createBatchOverlay() {// Apply transformation

		ArrayList<Roi> overlayRois = new ArrayList<>(); //clear existing rois
		DHOverlay = overlayRois;
		// The centroid is always taken from the untransformed first DH ROI. Both transformRoi and
		// retransformPoint depend on it being the same value.
		cx = DHRois.get(0).getBounds().getCenterX(); //set centroid
		cy = DHRois.get(0).getBounds().getCenterY(); //set centroid
		// Work runs off the EDT. DHOverlay is replaced before the thread starts, so a Finish
		// pressed while the thread is running can see a partial list. Each thread fills only the
		// list made for it, so threads started by quick slider moves add no stale ROIs.
		new Thread(() -> {
			Overlay overlay = new Overlay();
			for (Roi dhRoi : DHRois) {
					Roi tempRoi = transformRoi(dhRoi, cx, cy);
					overlay.add(tempRoi);
					overlayRois.add(tempRoi);
			}
			// The marker point is the transformed centroid: rotation and scale about the centroid
			// leave it fixed, so only the offsets move it.
			int X = (int) Math.round(cx + ox + dx);
			int Y = (int) Math.round(cy + oy + dy);
			overlay.add(new PointRoi(X, Y));
			imp.setOverlay(overlay);
			SwingUtilities.invokeLater( () -> imp.updateAndDraw());
		}).start();
	}


	private void initgroupCells(){
		if(cellRois.length == 0){IJ.error("Group Cells needs the cell ROIs in the ROI Manager."); return;}

		int nCh = imp.getNChannels();
		int iw = imp.getWidth() / 2;
		int ih = imp.getHeight() / 2;

		groupFrame = new JFrame("Group");
		groupFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		groupFrame.setLayout(new BoxLayout(groupFrame.getContentPane(), BoxLayout.Y_AXIS));
		groupFrame.setLocation(iw - 250, ih - 250);

		JLabel groupLabel = new JLabel("Set Group: ");
		JPanel groupPanel = new JPanel();
		Integer[] gList = {0,1,2,3,4,5,6,7,8,9};
		groupList = new JList<>(gList);
		groupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		groupList.setLayoutOrientation(JList.VERTICAL_WRAP);
		groupList.setVisibleRowCount(1);
		groupList.setSize(500,50);
		groupList.setFixedCellWidth(40);
		groupList.setFixedCellHeight(40);
		groupList.addListSelectionListener(e -> {
			RoiManager rm = RoiManager.getInstance();
			// A group is written to the ROI at cellSel in the manager, so manager order must match
			// cellRois.
			rm.select(cellSel);
			rm.setGroup(groupList.getSelectedValue());
		});
		groupPanel.setLayout(new BoxLayout(groupPanel, BoxLayout.X_AXIS));
		groupPanel.add(groupLabel);
		groupPanel.add(groupList);

		//imagePanel
		imagePanel = new JPanel(new GridLayout(1, nCh));
		updateImagePanel(); //update imagePanel

		//panel to switch image
		JPanel switchPanel = new JPanel(new FlowLayout(FlowLayout.CENTER)); //FlowLayout for top row
		JLabel switchLabel = new JLabel("Cell " + (cellSel + 1) + "/" + cellRois.length);

		JButton selectPrevButton = new JButton("<");
		selectPrevButton.setSize(200,50);
		selectPrevButton.addActionListener(e -> {
				if(cellSel > 0){cellSel--;} //update roi index
				updateImagePanel(); //update imagePanel
				switchLabel.setText("Cell " + (cellSel + 1) + "/" + cellRois.length);
		});

		JButton selectNextButton = new JButton(">");
		selectNextButton.setSize(200,50);
		selectNextButton.addActionListener(e -> {
			if(cellSel < cellRois.length - 1){cellSel++;} //update roi index
			updateImagePanel(); //update imagePanel
			switchLabel.setText("Cell " + (cellSel + 1) + "/" + cellRois.length);
		});

		switchPanel.add(switchLabel);
		switchPanel.add(selectPrevButton);
		switchPanel.add(selectNextButton);

		//button to finish group assignments
		JPanel finishPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton finishButton = new JButton("Finish");
		finishButton.setSize(60,30);
		finishButton.addActionListener(e -> {
			groupFrame.dispose();
			imp.deleteRoi();
		});
		finishPanel.add(finishButton);

		//build panels
		JPanel inputPanel = new JPanel();
		inputPanel.setLayout(new BoxLayout(inputPanel, BoxLayout.Y_AXIS));
		inputPanel.add(groupPanel);
		inputPanel.add(switchPanel);
		groupFrame.add(imagePanel);
		groupFrame.add(inputPanel);
		groupFrame.add(finishPanel);

		//setup frame
		groupFrame.setSize(Math.max(imagePanel.getWidth(), 500), 300); //set to width of image panel
		groupFrame.setVisible(true);

		// Global keyboard listener
		KeyEventDispatcher keyDispatcher = new KeyEventDispatcher() {
			@Override
			public boolean dispatchKeyEvent(KeyEvent e) {
				// Only plain key presses are handled, so shortcuts with modifiers still reach
				// ImageJ. Returning true consumes the key.
				if (e.getID() != KeyEvent.KEY_PRESSED) return false;
				if (e.isAltDown() || e.isControlDown() || e.isMetaDown()) return false;

				int keyCode = e.getKeyCode();
				switch (keyCode) {
					case KeyEvent.VK_LEFT:
						selectPrevButton.doClick();
						return true;
					case KeyEvent.VK_RIGHT:
						selectNextButton.doClick();
						return true;
					case KeyEvent.VK_0:
					case KeyEvent.VK_1:
					case KeyEvent.VK_2:
					case KeyEvent.VK_3:
					case KeyEvent.VK_4:
					case KeyEvent.VK_5:
					case KeyEvent.VK_6:
					case KeyEvent.VK_7:
					case KeyEvent.VK_8:
					case KeyEvent.VK_9:
						int groupIndex = keyCode - KeyEvent.VK_0;
						if (groupIndex < groupList.getModel().getSize()) {
							groupList.setSelectedIndex(groupIndex);
							groupList.ensureIndexIsVisible(groupIndex);
						}
						return true;
				}

				return false;
			}
		};

		// Register the global key listener
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);

		// Remove key listener when window closes
		groupFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
			}
		});

	}


	private void updateImagePanel(){//function for updating the image panel

		imagePanel.removeAll(); //empty the panel
		int nCh = imp.getNChannels(); //update channels
		// This needs at least one cell ROI, or the index is out of range.
		Roi roi = cellRois[cellSel]; //get current Roi
		Rectangle bounds = roi.getBounds(); //update bounds
		int x = bounds.x;
		int y = bounds.y;
		int w = bounds.width;
		int h = bounds.height;
		int imageSize = 150; //fixed image size

		//iterate over channels
		for (int ch = 1; ch <= nCh; ch++){
			// The box is made square from the larger side, so the icon is not distorted when
			// scaled to 150×150.
			if(w>h){
				h = w; //make sure w and h are the same integer
			}
			else{
				w = h; //make sure w and h are the same integer
			}

			//get cropped ImageProcessor from original image:
			Roi cropRect = new Roi(x-(w*2),y-(h*2),w*5,h*5);
			cropRect.setName("cropRect");
			imp.setDisplayMode(IJ.COLOR);
			imp.setC(ch);
			imp.setRoi(cropRect);
			ImageProcessor ip = imp.getProcessor().crop();
			ip.getHistogramSize();
			ip = ip.convertToRGB();
			ip.convertToColorProcessor();
			Overlay rect = new Overlay(new Roi(w*2,h*2,w,h));
			rect.setStrokeColor(Color.white);
			ip.drawOverlay(rect);
			imp.setDisplayMode(IJ.COMPOSITE); //return to composite mode

			BufferedImage bImg = ip.getBufferedImage(); //get image from ImageProcessor
			Image scaledImg = bImg.getScaledInstance(imageSize, imageSize, Image.SCALE_SMOOTH); //resize

			// Create an ImageIcon & JLabel from the resized image
			JLabel label = new JLabel(new ImageIcon(scaledImg));
			label.setBorder(BorderFactory.createLineBorder(Color.WHITE,1));
			imagePanel.add(label);
		}

		//update Roi selection
		RoiManager RM = RoiManager.getInstance();
		Roi tR = RM.getRoi(cellSel);
		// Groups 0–9 map straight to list indices. A group above 9 selects nothing.
		groupList.setSelectedIndex(tR.getGroup()); //update group in groupList
		imagePanel.setSize(imageSize*nCh, imageSize); //update size
		imagePanel.revalidate();
		imagePanel.repaint();
	}


	/**
	 * Loads ROI files from a ZIP inside the .jar resources
	 */
	private ArrayList<Roi> loadRoisFromJar(String seg) {
		String internalZipPath = "ROIS/DH_" + seg + ".zip";
		try {
			//open the resource and create a temp directory to save the dorsal horn rois:
			InputStream input = this.getClass().getResourceAsStream("/" + internalZipPath);
			if (input == null) {
				IJ.error("Could not find ROI set: " + internalZipPath);
				// Callers assign the result to DHRois without a check, so a null here makes
				// createBatchOverlay fail on DHRois.get(0).
				return null;
			}
			File tempDir = Files.createTempDirectory("roi_temp").toFile();
			tempDir.deleteOnExit();

			//decode rois
			ZipInputStream zis = new ZipInputStream(input);
			ZipEntry entry;
			ArrayList<Roi> rois = new ArrayList<>();
			// Entries that are not .roi are skipped. Decode failures are dropped silently.
			while ((entry = zis.getNextEntry()) != null) {
				if (!entry.getName().toLowerCase().endsWith(".roi")) continue;
				// The file is written under its entry name so that RoiDecoder can read it from a
				// path.
				File roiFile = new File(tempDir, entry.getName());
				roiFile.getParentFile().mkdirs(); // Ensure any directories exist
				try (FileOutputStream fos = new FileOutputStream(roiFile)) {
					byte[] buffer = new byte[1024];
					int len;
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
				}
				Roi roi = new RoiDecoder(roiFile.getAbsolutePath()).getRoi();
				roiFile.delete(); // decoded, so the temp directory is empty when deleted on exit
				if (roi != null) rois.add(roi);
			}
			zis.close();
			if (rois.isEmpty()) {
				IJ.error("No .roi files found in: " + internalZipPath);
				return null;
			}

			//calculate offset:
			java.awt.Rectangle bounds = rois.get(0).getBounds();
			// Offset that moves the first ROI's bounding-box centre to the image centre;
			// transformRoi and the marker point both add it. Example: 1000 px wide image, bounds
			// x=100 width=200 gives ox = 500 - 200 = 300.
			ox = imp.getWidth() / 2.0 - (bounds.getX() + bounds.getWidth() / 2.0);
			oy = imp.getHeight() / 2.0 - (bounds.getY() + bounds.getHeight() / 2.0);
			imp.updateAndDraw();

			return rois;
		} catch (Exception e) {
			IJ.error("Error loading ROI set: " + e.getMessage());
			return null;
		}
	}


	private void makeCoordinatesTable() throws Exception {

		//create lists with all info
		ArrayList<String> cellNames = new ArrayList<>();
		ArrayList<String> laminaPositions= new ArrayList<>();
		ArrayList<Integer> xCoordinates = new ArrayList<>();
		ArrayList<Integer> yCoordinates = new ArrayList<>();
		ArrayList<Double> RxCoordinates = new ArrayList<>();
		ArrayList<Double> RyCoordinates = new ArrayList<>();
		ArrayList<Integer> cellGroups = new ArrayList<>();
		ArrayList<String> cellSegments = new ArrayList<>();

		for (Roi cell : cellRois) {
			cellNames.add(imp.getTitle() + ":" + cell.getName());

			//calculate to which lamina a cell belongs to
			int ctX = (int) Math.round(cell.getBounds().getCenterX());
			int ctY = (int) Math.round(cell.getBounds().getCenterY());
			boolean found = false;
			// Index 0 is skipped, so the first ROI, the reference outline, never counts as a
			// lamina. DHOverlay and DHRois share indices, so the name is read from the original
			// ROI. The first containing ROI wins.
			for (int i = 1; i < DHOverlay.size(); i++) {
				if (DHOverlay.get(i).contains(ctX, ctY)) {
					found = true;
					laminaPositions.add(DHRois.get(i).getName());
					break;
				}
			}
			if(!found){laminaPositions.add("Not in dorsal horn");}

			xCoordinates.add(ctX);
			yCoordinates.add(ctY);
			// RX and RY are the cell centre in the reference frame of the untransformed DH
			// outline, centred on its centroid.
			RxCoordinates.add(retransformPoint(new double[]{ctX, ctY})[0]);
			RyCoordinates.add(retransformPoint(new double[]{ctX, ctY})[1]);
			cellGroups.add(cell.getGroup());
			cellSegments.add(segments[segIDX]);
		}

		//build results table
		ResultsTable rt = new ResultsTable((cellNames.size()));
		for (int i = 0; i < cellNames.size(); i++) {
			rt.setValue("Name", i, cellNames.get(i));
			rt.setValue("X", i, (xCoordinates.get(i)));
			rt.setValue("Y", i, (yCoordinates.get(i)));
			rt.setValue("Group", i, (cellGroups.get(i)));
			rt.setValue("RX", i,  RxCoordinates.get(i));
			rt.setValue("RY", i, RyCoordinates.get(i));
			rt.setValue("Lamina", i, laminaPositions.get(i));
			rt.setValue("Segment", i, cellSegments.get(i));
		}
		rt.show("Coordinates Table");
		if(expCSV) {
			rt.saveAs(dir + File.separator + "Coordinates_" + name + ".csv");

			//save transformation parameters as .csv:
			ResultsTable tt = new ResultsTable();
			tt.setValue("Parameter", 0, "X");
			tt.setValue("Value", 0, (dx));
			tt.setValue("Parameter", 1, "Y");
			tt.setValue("Value", 1, (dy));
			tt.setValue("Parameter", 2, "Rotation");
			tt.setValue("Value", 2, angle);
			tt.setValue("Parameter", 3, "ScaleX");
			tt.setValue("Value", 3, scaleX);
			tt.setValue("Parameter", 4, "ScaleY");
			tt.setValue("Value", 4, scaleY);
			tt.setValue("Parameter", 5, "Centroid X");
			tt.setValue("Value", 5, cx);
			tt.setValue("Parameter", 6, "Centroid Y");
			tt.setValue("Value", 6, cy);
			tt.setValue("Parameter", 7, "Mirrored");
			String mStr;
			if(mirrored){mStr = "True";}
			else{mStr = "False";}
			tt.setValue("Value", 7, mStr);
			tt.saveAs(dir + File.separator + "Transformations_" + name + ".csv");
		}

		if(expXLS) {
			Workbook wb = new HSSFWorkbook();
			Sheet cellSheet = wb.createSheet("Cell_Data");
			Sheet transformationsSheet = wb.createSheet("Transformations_Data");

			// Create headers for the first sheet
			Row header = cellSheet.createRow(0);
			header.createCell(0).setCellValue("Name");
			header.createCell(1).setCellValue("X");
			header.createCell(2).setCellValue("Y");
			header.createCell(3).setCellValue("Group");
			header.createCell(4).setCellValue("RX");  // Retransformed X
			header.createCell(5).setCellValue("RY");  // Retransformed Y
			header.createCell(6).setCellValue("Lamina");
			header.createCell(7).setCellValue("Segment");

			// Fill the first sheet with data
			for (int i = 0; i < cellNames.size(); i++) {
				Row row = cellSheet.createRow(i + 1);  // +1 to skip the header row
				row.createCell(0).setCellValue(cellNames.get(i));
				row.createCell(1).setCellValue(xCoordinates.get(i));
				row.createCell(2).setCellValue(yCoordinates.get(i));
				row.createCell(3).setCellValue(cellGroups.get(i));
				row.createCell(4).setCellValue(RxCoordinates.get(i));
				row.createCell(5).setCellValue(RyCoordinates.get(i));
				row.createCell(6).setCellValue(laminaPositions.get(i));
				row.createCell(7).setCellValue(cellSegments.get(i));
			}

			// Create data for the second sheet (transformations parameters)
			Row nameRow = transformationsSheet.createRow(0);
			nameRow.createCell(0).setCellValue("Image Name");
			nameRow.createCell(1).setCellValue(name);

			Row xRow = transformationsSheet.createRow(1);
			xRow.createCell(0).setCellValue("X");
			xRow.createCell(1).setCellValue(dx);

			Row yRow = transformationsSheet.createRow(2);
			yRow.createCell(0).setCellValue("Y");
			yRow.createCell(1).setCellValue(dy);

			Row rotationsRow = transformationsSheet.createRow(3);
			rotationsRow.createCell(0).setCellValue("Rotation");
			rotationsRow.createCell(1).setCellValue(angle);

			Row scaleXRow = transformationsSheet.createRow(4);
			scaleXRow.createCell(0).setCellValue("ScaleX");
			scaleXRow.createCell(1).setCellValue(scaleX);

			Row scaleYRow = transformationsSheet.createRow(5);
			scaleYRow.createCell(0).setCellValue("ScaleY");
			scaleYRow.createCell(1).setCellValue(scaleY);

			Row centroidXRow = transformationsSheet.createRow(6);
			centroidXRow.createCell(0).setCellValue("Centroid X");
			centroidXRow.createCell(1).setCellValue(cx);

			Row centroidYRow = transformationsSheet.createRow(7);
			centroidYRow.createCell(0).setCellValue("Centroid Y");
			centroidYRow.createCell(1).setCellValue(cy);

			Row mirrorRow = transformationsSheet.createRow(8);
			mirrorRow.createCell(0).setCellValue("Mirrored");
			mirrorRow.createCell(1).setCellValue(mirrored);

			// Write the workbook to a file
			try (FileOutputStream fileOut = new FileOutputStream(dir + File.separator + "Coordinates_" + name + ".xls")) {
				wb.write(fileOut);
				IJ.log("Written coordinates file to " + dir + File.separator + "Coordinates_" + name + ".xls");
			} catch (IOException e) {
				IJ.error("Could not write coordinates file: " + e.getMessage());
				return;
			}
		}

		IJ.log("Saved files to " + dir);
	}


	/**
	 * Maps each polygon point p to (c + R·S·(p − c) + D + o): scale about the centroid, then
	 * rotate, then shift by the user offset and the segment offset. Extra params override dx, dy,
	 * angle, scaleX, scaleY in that order; unset ones fall back to the fields. Example: c=(10,10),
	 * p=(12,10), scale 2, angle 90, D=o=0 gives (10,14).
	 */
	private Roi transformRoi(Roi roi, double cx, double cy, double... params) {

		//values are potential manual definitions
		double DX = (params.length > 0) ? params[0] : dx; //user input x offset
		double DY = (params.length > 1) ? params[1] : dy; //user input y offset
		double ANGLE = (params.length > 2) ? params[2] : angle; //user input angle
		double SCALEX = (params.length > 3) ? params[3] : scaleX; //user input scale x
		double SCALEY = (params.length > 4) ? params[4] : scaleY; //user input scale y

		Polygon p;

		// Convert to PolygonRoi if needed
		if (!(roi instanceof PolygonRoi)) {
			FloatPolygon floatPoly = roi.getInterpolatedPolygon(1.0, false); // step size = 1.0, no need for high precision
			PolygonRoi polyRoi = new PolygonRoi(floatPoly, Roi.POLYGON);
			p = polyRoi.getPolygon();
		} else {
			p = roi.getPolygon();
		}

		if (p == null) return roi;

		int n = p.npoints;
		int[] x = new int[n];
		int[] y = new int[n];

		double angleRad = Math.toRadians(ANGLE);

		for (int i = 0; i < n; i++) {
			double px = p.xpoints[i];
			double py = p.ypoints[i];

			// Translate to origin (centroid)
			double localX = px - cx;
			double localY = py - cy;

			//scale
			localX *= SCALEX;
			localY *= SCALEY;

			// Rotation,
			double rotatedX = localX * Math.cos(angleRad) - localY * Math.sin(angleRad);
			double rotatedY = localX * Math.sin(angleRad) + localY * Math.cos(angleRad);

			// Translation
			x[i] = (int) Math.round(cx + rotatedX + DX + ox);
			y[i] = (int) Math.round(cy + rotatedY + DY + oy);
		}
		//return transformedRoi
		return new PolygonRoi(x, y, n, Roi.POLYGON);

	}


	/**
	 * Inverse of transformRoi for one point, relative to the transformed centroid: undo the shift,
	 * rotate by -angle, then divide by the scale. The result is in local coordinates around the
	 * centroid, not absolute image pixels. Example: centroid at (100,100), angle 90, scale 1,
	 * point (100,110) gives (10,0).
	 */
	private double[] retransformPoint(double[] point) throws Exception { // Retransform a point//get center to calculate all re-transformations
		// Values
		double X = cx + ox + dx;
		double Y = cy + oy + dy;
		// Rotation must run before the scale-back, because the forward transform scales first and
		// rotates second.
		double angleRad = Math.toRadians(-angle);
		// scaleX and scaleY come from sliders with a minimum of 1, i.e. 0.01, so these divisions
		// never see zero.
		double SCALEX = 1 / scaleX,  SCALEY = 1 / scaleY;


	if(point.length == 2){
			double localX = point[0] - X; //translate to origin
			double localY = point[1] - Y;

			// Rotate in opposite direction
			double rotatedX = localX * Math.cos(angleRad) - localY * Math.sin(angleRad);
			double rotatedY = localX * Math.sin(angleRad) + localY * Math.cos(angleRad);

			//scale back
			double x = rotatedX * SCALEX;
			double y = rotatedY * SCALEY;

			return new double[]{x, y};
		}
		else{
			throw new Exception("Point length must be 2");
		}
	}

}


//EOF
