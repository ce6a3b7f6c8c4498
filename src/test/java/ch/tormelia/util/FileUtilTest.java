/*
 * Tests the FileUtil helpers for extensions, line appending, modification dates and renaming, plus
 * ArgumentUtil's option parsing, using a JUnit temp folder.
 */
package ch.tormelia.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class FileUtilTest
{
  @Test
  void helpers(@TempDir Path temp) throws Exception
  {
    // The extension is taken from the file name, not from the dot in the folder, and is
    // lower-cased; Makefile has none.
    assertEquals("txt",FileUtil.getExtension("/a.b/Notes.TXT"));
    assertEquals("",FileUtil.getExtension("/a.b/Makefile"));

    String log=temp.resolve("a.log").toString();
    assertTrue(FileUtil.createFile(log) && FileUtil.appendLine(log,"one") && FileUtil.appendLine(log,"two"));
    // appendLine ends each line with CRLF on any platform.
    assertEquals("one\r\ntwo\r\n",Files.readString(Path.of(log)));

    new File(log).setLastModified(new GregorianCalendar(2024,Calendar.MARCH,5,12,0).getTimeInMillis());
    // The date is day.month.year from the modification time, with no leading zeros.
    assertEquals("5.3.2024",FileUtil.getDateString(log));

    String renamed=temp.resolve("b.log").toString();
    assertTrue(FileUtil.rename(log,renamed) && FileUtil.fileExists(renamed) && !FileUtil.fileExists(log));
  }

  @Test
  void arguments()
  {
    Hashtable arguments=ArgumentUtil.getArguments(new String[]{"-help","-bundle","b","-log"});
    // -help and the trailing -log have no value after them, so both map to an empty string.
    assertEquals(Map.of("help","","bundle","b","log",""),arguments);
  }
}
