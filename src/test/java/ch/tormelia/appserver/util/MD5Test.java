/*
 * Checks that the buffer digest and the file digest both give the well-known lower-case hex MD5 of
 * "abc".
 */
package ch.tormelia.appserver.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MD5Test
{
  @Test
  void digestOfBufferAndFile(@TempDir Path temp) throws Exception
  {
    // The file holds the same three ASCII bytes as "abc".getBytes(), so both digests must match.
    Path file=Files.writeString(temp.resolve("abc"),"abc");
    assertEquals("900150983cd24fb0d6963f7d28e17f72",MD5.getBufferDigest("abc".getBytes()));
    assertEquals("900150983cd24fb0d6963f7d28e17f72",MD5.getFileDigest(file.toString()));
  }
}
