package xjava.reko;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
* Accepts the image files that ImageIO reads, by their suffix.
*/
public class xImageFileFilter_xCollSinogram implements FileFilter {

public boolean accept(File f) {
	String name = f.getName();
	String suffix = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
	return f.isFile() && Arrays.asList(ImageIO.getReaderFileSuffixes()).contains(suffix);
}

}
