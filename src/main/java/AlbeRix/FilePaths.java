package AlbeRix;

import java.io.File;

/**
 * File name utilities.
 */
public class FilePaths {
    /**
     * dir/title.ext; the extension is left out when empty, and so is the directory.
     */
    public static String buildPath(String dir, String title, String ext) {
        // Example: ("", "data", "csv") gives data.csv; a null title with ext csv gives .csv.
        String name = (title == null) ? "" : title;
        if (ext != null && ext.length() > 0) {
            name = name + "." + ext;
        }
        if (dir == null || dir.length() == 0) {
            return name;
        }
        return StringUtil.joinPath(dir, name);
    }

    /**
     * The last component of the path.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // The path need not exist; "a/b.txt" gives b.txt.
        return new File(path).getName();
    }
}
