package AlbeRix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Opens, reads and writes the local files a command names. The mode tells whose file it is:
 * 0 a file the driver wrote itself (bulk result downloads), 2 a file the user named.
 * Failures are reported as AuthException with the path.
 */
public class FileContents {

  private static File resolve(CommandContext context, String path, int mode) throws AuthException
  {
    // Null and empty paths are refused. The context and mode do not change the path.
    if ((path == null) || (path.length() == 0))
      throw new AuthException("500", "No file path was given.");
    return new File(path);
  }

  public static byte[] readFile(CommandContext context, String path, int mode) throws AuthException
  {
    File file = resolve(context, path, mode);
    try {
      // The whole file is read into memory.
      return Files.readAllBytes(file.toPath());
    } catch (IOException ex) {
      throw new AuthException("500", "Could not read the file '" + path + "': " + ex.getMessage(), ex);
    }
  }

  public static byte[] readBytes(CommandContext context, String path, int mode) throws AuthException
  {
    return readFile(context, path, mode);
  }

  public static InputStream open(CommandContext context, String path, int mode) throws AuthException
  {
    File file = resolve(context, path, mode);
    try {
      // The caller owns the stream and must close it.
      return new FileInputStream(file);
    } catch (IOException ex) {
      throw new AuthException("500", "Could not open the file '" + path + "': " + ex.getMessage(), ex);
    }
  }

  public static OutputStream openOutputStream(CommandContext context, String path, int mode) throws AuthException
  {
    File file = resolve(context, path, mode);
    try {
      File dir = file.getAbsoluteFile().getParentFile();
      // Missing parent directories are created first, since FileOutputStream does not create them.
      if ((dir != null) && !dir.exists())
        dir.mkdirs();
      // An existing file is truncated.
      return new FileOutputStream(file);
    } catch (IOException ex) {
      throw new AuthException("500", "Could not write the file '" + path + "': " + ex.getMessage(), ex);
    }
  }
}
