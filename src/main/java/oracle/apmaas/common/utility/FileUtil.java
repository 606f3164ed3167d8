package oracle.apmaas.common.utility;

import java.io.File;

/**
 * File path helpers.
 */
public class FileUtil
{
    /**
     * @return the path of the file in the directory (just the file when the directory is null or empty)
     */
    public static String appendPath(String dir, String file)
    {
        // A null or empty dir returns the file name unchanged.
        if (dir == null || dir.length() == 0)
        {
            return file;
        }
        // Uses the platform separator: ("logs", "a.txt") gives "logs/a.txt" on Unix and
        // "logs\a.txt" on Windows.
        return new File(dir, file).getPath();
    }
}
