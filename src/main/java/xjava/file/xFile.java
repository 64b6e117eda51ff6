package xjava.file;

import java.io.File;

/**
* File system helpers.
*/
public class xFile {

/**
* Makes a folder with its parents.
*
* @param path the folder
*/
public static void mkdir(String path) {
	new File(path).mkdirs();
}

}
