/*
 * Runs Update as a separate java process on target/classes and checks its console output, exit
 * code and the files it leaves. The stub patch server is started once per class on a free port and
 * serves stubs/patches. refusesBadEntries uses its own in-process HTTP server, and patchSession
 * calls PatchSession directly. run stores the exit code in a static field, so exit holds only the
 * result of the latest run.
 */
import ch.tormelia.service.appserver.patch.PatchException;
import ch.tormelia.service.appserver.patch.PatchSession;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

// runs Update as users do, a java process on the built classes, against the stand-in of stubs/
class UpdateTest
{
  /**
   * Folder of the sample bundle, used to compare installed files with what the server serves.
   */
  static Path sample=Paths.get("stubs/patches/sample");
  static Process server;
  static int port;
  static String source;
  /**
   * Overwritten by every run call.
   */
  static int exit;

  @TempDir
  Path temp;

  @BeforeAll
  static void startServer() throws Exception
  {
    // freePort closes its socket before returning, so the port is only likely to still be free
    // when the server binds it.
    port=freePort();
    source="http://localhost:"+port+"/update";
    // Starts the stub as a single-file source program; inheritIO shows its output in the test log.
    server=new ProcessBuilder(java(),"stubs/PatchServer.java",""+port,"stubs/patches").inheritIO().start();
    // Tries up to 150 times, 200 ms apart, so the server has about 30 seconds to start listening.
    for (int i=0;i<150;i++)
      try (Socket socket=new Socket("localhost",port))
      {
        // A connection that succeeds means the server listens; try-with-resources closes the probe
        // socket.
        return;
      }
      catch (IOException exception)
      {
        Thread.sleep(200);
      }
    fail("stand-in server did not start");
  }

  @AfterAll
  static void stopServer()
  {
    server.destroy();
  }

  static int freePort() throws IOException
  {
    // Port 0 lets the operating system pick an unused port.
    try (ServerSocket socket=new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
  }

  static String java()
  {
    // Uses the java binary of the JVM running the tests, so the child processes run on the same
    // Java.
    return Paths.get(System.getProperty("java.home"),"bin","java").toString();
  }

  static String run(String... args) throws Exception
  {
    // Update is loaded from the default package of target/classes, so the main classes must be
    // compiled before the tests run.
    List<String> command=new ArrayList<>(List.of(java(),"-cp","target/classes","Update"));
    command.addAll(List.of(args));
    // Merging stderr into stdout keeps error lines in order with normal output, and the assertions
    // search both in one string.
    Process process=new ProcessBuilder(command).redirectErrorStream(true).start();
    // Reading all output before waitFor keeps the child from blocking on a full pipe.
    String out=new String(process.getInputStream().readAllBytes());
    exit=process.waitFor();
    return out;
  }

  String install(Path root,String... args) throws Exception
  {
    // Extra arguments come after these defaults, and ArgumentUtil keeps the last value of a
    // repeated option; serverFailures relies on this to ask for an unknown bundle.
    List<String> command=new ArrayList<>(List.of("-source",source,"-bundle","sample","-root_dir",root.toString()));
    command.addAll(List.of(args));
    return run(command.toArray(new String[0]));
  }

  @Test
  void usage() throws Exception
  {
    String out=run("-help");
    assertTrue(out.startsWith("Update Version") && out.contains("-root_dir <dir>") && exit==0,out);
    for (String option:new String[]{"-bundle","-root_dir"})
    {
      // Each run gives only one of -bundle and -root_dir, so Update must print an error with the
      // usage and exit with 1.
      out=run(option,"x");
      assertTrue(out.startsWith("*** ERROR ***") && out.contains("usage: java -jar update.jar") && exit==1,out);
    }
  }

  @Test
  void installs() throws Exception
  {
    Path root=Files.createDirectory(temp.resolve("root"));
    Path log=temp.resolve("update.log");
    String out=install(root,"-log",log.toString());
    assertTrue(out.endsWith("5 updates installed (0 deleted)."+System.lineSeparator()),out);
    // The log file gets the same text as the console, but with CRLF line ends, as
    // FileUtil.appendLine writes them.
    assertEquals(out.replace(System.lineSeparator(),"\r\n"),Files.readString(log));
    byte[] readme=Files.readAllBytes(sample.resolve("app/readme.txt"));
    assertArrayEquals(readme,Files.readAllBytes(root.resolve("readme.txt")));
    assertArrayEquals(Files.readAllBytes(sample.resolve("app/conf/settings.txt")),Files.readAllBytes(root.resolve("conf/settings.txt")));
    // Files of every bundle dir land directly under root_dir: data/lib/core.txt becomes
    // lib/core.txt.
    assertArrayEquals(Files.readAllBytes(sample.resolve("data/lib/core.txt")),Files.readAllBytes(root.resolve("lib/core.txt")));

    // A second install finds everything current and installs nothing.
    out=install(root);
    assertTrue(out.contains("0 updates installed (0 deleted)."),out);
    // same size, other bytes: only the md5 tells
    byte[] changed=readme.clone();
    changed[0]='#';
    Files.write(root.resolve("readme.txt"),changed);
    out=install(root);
    // Only readme.txt is installed again, and it gets its original bytes back.
    assertTrue(out.contains("1 updates installed (0 deleted)."),out);
    assertArrayEquals(readme,Files.readAllBytes(root.resolve("readme.txt")));
  }

  @Test
  void defaultSourceThroughProxy() throws Exception
  {
    // With no -source, Update uses its built-in default URL; the proxy routes that request to the
    // stub, which matches only the end of the path.
    String out=run("-proxy","localhost:"+port,"-bundle","sample","-root_dir",temp.toString());
    assertTrue(out.contains("source http://updates.example/update:sample") && out.contains("5 updates installed"),out);
  }

  @Test
  void strictCleanUpWithCapitals() throws Exception
  {
    Path root=temp.resolve("Target");
    Files.createDirectories(root.resolve("lib/Extra"));
    Files.writeString(root.resolve("lib/Extra/a.txt"),"a");
    Files.writeString(root.resolve("lib/Old.TXT"),"old");
    Files.writeString(root.resolve("Notes.txt"),"mine");
    // a link to a folder outside root_dir goes, what it points at stays
    Path outside=Files.writeString(Files.createDirectory(temp.resolve("outside")).resolve("keep.txt"),"keep");
    Files.createSymbolicLink(root.resolve("lib/Link"),outside.getParent());
    String out=install(root);
    // Old.TXT, the Extra folder and the link make up the three deletions, while Notes.txt at the
    // top of root stays.
    assertTrue(out.contains("4 updates installed (3 deleted).") && Files.exists(outside),out);
    // NOFOLLOW_LINKS checks the link itself, since following it would test the outside folder,
    // which must stay.
    assertFalse(Files.exists(root.resolve("lib/Old.TXT")) || Files.exists(root.resolve("lib/Extra")) || Files.exists(root.resolve("lib/Link"),LinkOption.NOFOLLOW_LINKS),out);
    assertTrue(Files.exists(root.resolve("lib/core.txt")) && Files.exists(root.resolve("readme.txt")) && Files.exists(root.resolve("Notes.txt")));
  }

  @Test
  void serverFailures() throws Exception
  {
    // Nothing listens on a fresh free port, so every call fails with a network error; the log's
    // parent folder is missing, so the log can't be created and Update goes on without it.
    String out=run("-source","http://localhost:"+freePort()+"/update","-bundle","sample","-root_dir",temp.toString(),"-log",temp.resolve("no/x.log").toString());
    assertTrue(out.contains("*** ERROR *** unable to create logfile") && out.contains("*** ERROR *** getUpdateDirs() ") && out.contains("network error"),out);
    // Here root_dir does not exist; Update reports that it can't create a directory and installs
    // nothing.
    out=install(temp.resolve("root"));
    assertTrue(out.contains("*** ERROR *** unable to create directory") && out.contains("0 updates installed (0 deleted)."),out);
    // The later -bundle unknown replaces sample; the stub's 404 for an unknown bundle comes back
    // as interface error.
    out=install(temp.resolve("root"),"-bundle","unknown");
    assertTrue(out.contains("*** ERROR *** getUpdateDirs() ") && out.contains("interface error"),out);
    // None of these failed runs leaves anything in temp, neither the log nor root.
    assertEquals(0,temp.toFile().list().length);
  }

  @Test
  void refusesBadEntries() throws Exception
  {
    // a server that lists a target outside root_dir, a wrong md5, a wrong size and a missing file
    Vector entries=new Vector(List.of("b\\updates\\d\\..\\evil.txt","SIZE",3L,"NORMAL","b\\updates\\d\\md5.txt","MD5","0123","NORMAL",
      "b\\updates\\d\\size.txt","SIZE",5L,"NORMAL","b\\updates\\d\\missing.txt","SIZE",3L,"NORMAL"));
    HttpServer fake=HttpServer.create(new InetSocketAddress("localhost",0),0);
    fake.createContext("/",exchange->
    {
      String path=exchange.getRequestURI().getPath();
      String arguments=new String(exchange.getRequestBody().readAllBytes());
      // Only the getPatch request for missing.txt has that name in its serialized arguments, so
      // only that request gets a 404.
      if (arguments.contains("missing"))
        exchange.sendResponseHeaders(404,-1);
      else
      {
        // Call 1 lists dir d and call 2 gives the prepared entries; any other call gets the three
        // bytes abc for each file.
        Vector results=new Vector(List.of(path.endsWith("1")?new Vector(List.of("d")):path.endsWith("2")?entries:"abc".getBytes()));
        ByteArrayOutputStream buffer=new ByteArrayOutputStream();
        new ObjectOutputStream(buffer).writeObject(results);
        exchange.sendResponseHeaders(200,buffer.size());
        exchange.getResponseBody().write(buffer.toByteArray());
      }
      exchange.close();
    });
    fake.start();
    Path root=Files.createDirectory(temp.resolve("root"));
    String out=run("-source","http://localhost:"+fake.getAddress().getPort(),"-bundle","b","-root_dir",root.toString());
    fake.stop(0);
    // evil.txt escapes root through .., and the hash 0123 and the size 5 don't match the three
    // bytes served.
    assertTrue(out.contains("evil.txt outside of") && out.contains("corrupted md5") && out.contains("corrupted size"),out);
    assertTrue(out.contains("*** ERROR *** getUpdate() ") && out.contains("*** ERROR *** no update data for b\\updates\\d\\missing.txt"),out);
    // Nothing is written, either inside root or at the escaped path.
    assertTrue(out.contains("0 updates installed (0 deleted).") && root.toFile().list().length==0 && !Files.exists(temp.resolve("evil.txt")),out);
  }

  @Test
  void patchSession() throws Exception
  {
    // PatchSession is used in-process against the stub server, without Update.
    PatchSession session=new PatchSession(source);
    assertEquals(List.of("app","data"),session.getPatchDirs("sample"));
    Vector patches=session.getPatches("sample","data");
    // Entries come in flat groups of four (name, method, hash, mode), with a folder ahead of its
    // content, so element 4 is the name after the lib folder's group.
    assertEquals(List.of("sample\\updates\\data\\lib","DIRECTORY"),patches.subList(0,2));
    assertArrayEquals(Files.readAllBytes(sample.resolve("data/lib/core.txt")),session.getPatch("sample",(String)patches.elementAt(4)));
    // A file that is not in the bundle gets a 404 from the stub, which shows up as a
    // PatchException with message interface error.
    PatchException missing=assertThrows(PatchException.class,()->session.getPatch("sample","sample\\updates\\data\\lib\\none.txt"));
    assertEquals("interface error",missing.getMessage());
  }
}
