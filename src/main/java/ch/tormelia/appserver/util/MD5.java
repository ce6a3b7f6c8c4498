/*
 * Computes the MD5 digest of a byte buffer or of a whole file read into memory, the file form
 * handing its bytes to the buffer form.
 */
package ch.tormelia.appserver.util;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;

public class MD5
{
  public static String getBufferDigest(byte[] buffer)
  {
    // md5 digest as 32 lower-case hex digits
    try
    {
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(buffer));
    }
    catch (Exception exception)
    {
      // Any failure gives an empty string instead of an exception.
      return "";
    }
  }

  public static String getFileDigest(String filename)
  {
    try
    {
      return getBufferDigest(Files.readAllBytes(Paths.get(filename)));
    }
    catch (Exception exception)
    {
      // A missing or unreadable file also gives an empty string, so callers can't tell it apart
      // from a digest failure.
      return "";
    }
  }
}
