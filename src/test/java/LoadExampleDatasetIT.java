/*
 * Runs Load_Example_Dataset with an empty argument and checks that it leaves a visible two-channel
 * current image, seven RoiManager entries and no directory in the image's original file info.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.plugin.frame.RoiManager;

import org.junit.Test;

public class LoadExampleDatasetIT extends PluginTestSupport {

	@Test
	public void opensTheExampleImageAndItsCellRois() {
		new Load_Example_Dataset().run("");
		ImagePlus imp = WindowManager.getCurrentImage();
		assertTrue(imp.isVisible());
		assertEquals(2, imp.getNChannels());
		assertEquals(7, RoiManager.getInstance().getCount());
		assertNull("no directory, so a save is not aimed at the temporary copy", imp.getOriginalFileInfo().directory);
	}
}
