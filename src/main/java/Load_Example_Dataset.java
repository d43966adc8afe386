/*
 * Copies an example TIFF and an ROI zip bundled on the classpath into temporary files, opens the
 * image in ImageJ and loads the ROIs into the ROI Manager. run calls loadExampleDataFromJar, which
 * returns true only when both parts loaded; run ignores that value, so the outcome shows only in
 * the log. Each temporary file is scheduled for deletion when the JVM exits.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.io.FileInfo;
import ij.plugin.PlugIn;
import ij.plugin.frame.RoiManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Load_Example_Dataset implements PlugIn {

    @Override
    public void run(String arg) {
        try {
            // The boolean result is discarded; only exceptions not handled inside reach
            // IJ.handleException.
            loadExampleDataFromJar();
        } catch (Exception e) {
            IJ.handleException(e);
        }
    }

    private boolean loadExampleDataFromJar() {
        IJ.log("Loading example image and example rois from JAR");

        // Both flags start false, so a missing resource or an IOException leaves the final result
        // false.
        boolean imageLoaded = false;
        boolean roiLoaded = false;

        try {
            // Load example image
            InputStream imageStream = getClass().getResourceAsStream("/EXAMPLE_DATA/MAX_PA175_Series004.tif");
            if (imageStream != null) {
                IJ.log("Loading image: MAX_PA175_Series004.tif");
                File tempImageFile = File.createTempFile("ExampleImage", ".tif");
                // REPLACE_EXISTING is required because createTempFile has already created an empty
                // file, and Files.copy would otherwise throw FileAlreadyExistsException.
                Files.copy(imageStream, tempImageFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                imageStream.close();

                ImagePlus imp = IJ.openImage(tempImageFile.getAbsolutePath());
                if (imp != null) {
                    imp.show();
                    imageLoaded = true;
                    // Clear the temporary directory info from the image
                    FileInfo inf = imp.getFileInfo();
                    // With the directory nulled, the shown image no longer points at the temp
                    // folder whose file is deleted on exit.
                    inf.directory = null;
                    imp.setFileInfo(inf);
                } else {
                    IJ.log("Failed to open MAX_PA175_Series004.tif.");
                }
                // Deletion is registered whether or not the image opened.
                tempImageFile.deleteOnExit();
            } else {
                IJ.log("Image resource /EXAMPLE_DATA/MAX_PA175_Series004.tif not found.");
            }

            // Load example ROI set
            InputStream roiStream = getClass().getResourceAsStream("/EXAMPLE_DATA/Cell_MAX_PA175_Series004.zip");
            if (roiStream != null) {
                IJ.log("Loading ROI set: Cell_MAX_PA175_Series004.zip");
                File tempRoiFile = File.createTempFile("ExampleRois", ".zip");
                Files.copy(roiStream, tempRoiFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                roiStream.close();

                // getInstance2 reuses an open ROI Manager, so the loaded ROIs are added to
                // whatever it already holds.
                RoiManager rm = RoiManager.getInstance2();
                if (rm == null) {
                    rm = new RoiManager();
                }
                rm.runCommand("Open", tempRoiFile.getAbsolutePath());

                // The count covers every ROI in the manager, including ones present before this
                // load.
                roiLoaded = rm.getCount() > 0;
                if (!roiLoaded) {
                    IJ.log("ROI file was found, but no ROIs were loaded.");
                }
                tempRoiFile.deleteOnExit();
            } else {
                IJ.log("ROI resource /EXAMPLE_DATA/Cell_MAX_PA175_Series004.zip not found.");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Success needs both the image and at least one ROI.
        boolean success = imageLoaded && roiLoaded;
        IJ.log("Data loading " + (success ? "successful" : "failed"));
        return success;
    }
}
