package xjava.utilities;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
* Listing of folders.
*/
public class xList {

/**
* Lists the files of a folder that the filter accepts.
*
* @param dir the folder
* @param filter the filter
* @return their paths, sorted by name, or null when dir is null or no folder
*/
public static String[] listFiles(String dir, FileFilter filter) {
	File[] files = dir == null ? null : new File(dir).listFiles(filter);
	if (files == null) return null;
	return Arrays.stream(files).map(File::getPath).sorted().toArray(String[]::new);
}

}
