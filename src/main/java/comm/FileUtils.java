/*
 * Path of a folder on external storage, always ending in a separator. createSDDir makes the folder
 * and any missing parents.
 */
package comm;

import android.os.Environment;

import java.io.File;

/* SD 卡上的一个目录 */
public class FileUtils {
	private final String filePath;

	public FileUtils(String dir) {
		filePath = Environment.getExternalStorageDirectory() + File.separator
				+ dir + File.separator;
	}

	public String getFilePath() {
		return filePath;
	}

	public void createSDDir() {
		new File(filePath).mkdirs();
	}
}
