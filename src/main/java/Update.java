/*
 * Brings a local directory tree in line with a remote bundle: main reads the options into static
 * fields, installUpdates asks the patch source for the bundle's directories, and
 * installUpdatesFromDir fetches each directory's entry list, creates directories and downloads
 * files whose MD5 or size differs from the local copy. Entries in STRICT mode are collected into
 * keep-lists, and deleteFiles then removes anything under the strict directories that those lists
 * do not name. All state is static (source, bundle, root_dir, log, counters), so main must set it
 * before installUpdates runs, and message mirrors every console line into the optional log.
 */
import ch.tormelia.appserver.util.MD5;
import ch.tormelia.service.appserver.patch.PatchSession;
import ch.tormelia.util.ArgumentUtil;
import ch.tormelia.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Update
{
  /**
   * Both counters are reset by installUpdates and summed over all directories for the final
   * summary line.
   */
  private static int installCount=0;
  private static int deleteCount=0;
  /**
   * Mode value for strict handling: strict directories are cleaned of content not named by the
   * update, and strict files are kept during that cleanup.
   */
  private static String STRICT_MODE="STRICT";
  private static String source="";
  private static String bundle="";
  private static String root_dir="";
  private static String logfile="";

  private static FileOutputStream log=null;

  /**
   * Output goes to stdout and, once main has opened the log, also to the log with CRLF endings; a
   * failing log write is ignored so logging cannot stop the update.
   */
  private static void message(String message)
  {
    System.out.println(message);

    if (log!=null)
      try { log.write((message+"\r\n").getBytes()); } catch (Exception exception) {}
  }

  private static void error(String error)
  {
    message("*** ERROR *** "+error);
  }

  private static void showUsage()
  {
    message("Update Version 1.0e, (c) Example Corp");
    message("");
    message("usage: java -jar update.jar [options]");
    message("");
    message("required options are:");
    message("-source <source>   update source, default is http://updates.example/update");
    message("-bundle <bundle>   update bundle");
    message("-root_dir <dir>    directory to be updated");
    message("");
    message("other options are:");
    message("-log <logfile>     write <logfile>");
    message("-help              display this help screen");
  }

  /**
   * Each of the three fetch helpers opens a new PatchSession on source, logs any failure through
   * error and returns null, which callers treat as nothing to do for that step.
   */
  private static Vector getUpdateDirs()
  {
    try
    {
      return new PatchSession(source).getPatchDirs(bundle);
    }
    catch (Exception exception)
    {
      error("getUpdateDirs() "+exception);
      return null;
    }
  }

  private static Vector getUpdates(String dir)
  {
    try
    {
      return new PatchSession(source).getPatches(bundle,dir);
    }
    catch (Exception exception)
    {
      error("getUpdates() "+exception);
      return null;
    }
  }

  private static byte[] getUpdate(String fname)
  {
    try
    {
      return new PatchSession(source).getPatch(bundle,fname);
    }
    catch (Exception exception)
    {
      error("getUpdate() "+exception);
      return null;
    }
  }

  /**
   * Compares canonical paths, so .. segments and links are resolved first; the separator is
   * appended to the base so a sibling such as /data/app2 does not match a root of /data/app. If a
   * path cannot be resolved the answer is false and the entry is skipped.
   */
  private static boolean isInsideRootDir(String filename)
  {
    try
    {
      String base=new File(root_dir).getCanonicalPath();
      String path=new File(filename).getCanonicalPath();
      String prefix=base.endsWith(File.separator)?base:base+File.separator;
      return path.equals(base) || path.startsWith(prefix);
    }
    catch (IOException exception)
    {
      return false;
    }
  }

  /**
   * Deletes every entry of dir whose lowercased path is missing from the keep-lists, so matching
   * ignores case; a listed directory is not deleted but descended into. A dir that cannot be
   * listed ends the walk quietly.
   */
  private static void deleteFiles(String dir,Hashtable dirs,Hashtable files)
  {
    // get directory entries
    File f=new File(dir);
    String fs[]=f.list();
    if (fs==null) return;

    // walk through list
    for (int i=0;i<fs.length;i++)
    {
      // delete directory
      String fname=dir+File.separator+fs[i];
      if (FileUtil.directoryExists(fname))
      {
        if (dirs.get(fname.toLowerCase())==null)
        {
          FileUtil.deleteDirectory(fname);
          message("directory "+fname+" deleted.");
          deleteCount++;
        }
        else
          deleteFiles(fname,dirs,files);
      }
      // delete file
      else
      {
        if (files.get(fname.toLowerCase())==null)
        {
          FileUtil.deleteFile(fname);
          message("file "+fname+" deleted.");
          deleteCount++;
        }
      }
    }
  }

  /**
   * The entry vector is flat, four elements per entry: source file name, hash method (DIRECTORY,
   * MD5, or any other value for a size check), expected hash (a String for MD5, a Long for size)
   * and mode. Deletion runs only after every entry is processed, so the keep-lists are complete
   * before anything is removed.
   */
  private static synchronized void installUpdatesFromDir(String dir)
  {
    Vector updates=getUpdates(dir);

    if (updates==null)
      return;

    // build delete list
    Hashtable delete_dirs=new Hashtable(100);
    Hashtable delete_files=new Hashtable(1000);

    // walk through updates entries
    for (int i=0;i<updates.size();i+=4)
    {
      String fname=(String)updates.elementAt(i);

      // filename to be written
      String lname=fname.substring(fname.indexOf("\\updates\\")+9);
      lname=lname.substring(lname.indexOf("\\")+1);

      String hash_method=(String)updates.elementAt(i+1);
      Object hash=updates.elementAt(i+2);
      String mode=(String)updates.elementAt(i+3);

      // check if file already up-to-date
      String filename=root_dir+File.separator+lname.replace('\\',File.separatorChar);

      // target has to stay inside root_dir
      if (!isInsideRootDir(filename))
      {
        error("update "+fname+" outside of "+root_dir+" ignored.");
        continue;
      }

      // directory exists
      if (FileUtil.directoryExists(filename))
      {
        if (mode.equals(STRICT_MODE))
          delete_dirs.put(filename.toLowerCase(),filename);
      }
      // no directory, create it
      else if (hash_method.equals("DIRECTORY"))
      {
        if (!FileUtil.createDirectory(filename))
        {
          error("unable to create directory "+filename+".");
          continue;
        }
        message("directory "+filename+" created");
        installCount++;
        if (mode.equals(STRICT_MODE))
          delete_dirs.put(filename.toLowerCase(),filename);
      }

      // file installation needed
      else
      {
        // in strict mode, keep this file when cleaning up
        if (mode.equals(STRICT_MODE))
          delete_files.put(filename.toLowerCase(),"on");

        // file already exists and is up-to-date, no reason to overwrite
        if (FileUtil.fileExists(filename))
          if (hash_method.equals("MD5"))
          {
            if (MD5.getFileDigest(filename).equals((String)hash))
              continue;
          }
          else
          {
            if (FileUtil.getFileSize(filename)==((Long)hash).longValue())
              continue;
          }

        // download update from source
        message("downloading update for "+filename+" ...");
        byte[] buffer=getUpdate(fname);
        if (buffer==null)
        {
          error("no update data for "+fname+".");
          continue;
        }

        // verify update
        if (hash_method.equals("MD5"))
        {
          String md5_hash=MD5.getBufferDigest(buffer);
          if (!md5_hash.equals((String)hash))
          {
            error("corrupted md5 for update "+fname+" ignored("+md5_hash+"!="+hash+").");
            continue;
          }
        }
        else if (buffer.length!=((Long)hash).longValue())
        {
          error("corrupted size for update "+fname+" ignored ("+buffer.length+"!="+hash+").");
          continue;
        }

        // write update to file
        try (FileOutputStream out=new FileOutputStream(filename))
        {
          out.write(buffer);
          out.flush();
          out.close();
          message("update downloaded to "+filename+".");
          installCount++;
        }
        catch (Exception exception)
        {
          error("unable to save update for "+filename+" ("+exception.toString()+").");
        }
      }
    }

    // delete selected contents
    Enumeration e=delete_dirs.elements();
    while (e.hasMoreElements())
    {
      deleteFiles((String)e.nextElement(),delete_dirs,delete_files);
    }
  }

  /**
   * If the directory list cannot be fetched the run ends without the summary line, since
   * getUpdateDirs has already logged why.
   */
  private static void installUpdates() 
  {
    message("installing updates from source "+source+":"+bundle+" ...");

    // get update directories from source
    Vector dirs=getUpdateDirs();
    if (dirs==null)
      return; // getUpdateDirs() delivers an error message

    // walk through listed directories and install updates
    installCount=0;
    deleteCount=0;
    for (int i=0;i<dirs.size();i++)
    {
      String dir=(String)dirs.elementAt(i);
      message("installing updates from "+bundle+":"+dir+" ...");
      installUpdatesFromDir(dir);
    }

    // write out update information
    message(installCount+" updates installed ("+deleteCount+" deleted).");
  }

  /**
   * Options are read from the argument table by name; help exits with 0, a missing bundle or
   * root_dir prints usage and exits with 1, and source falls back to the built-in default.
   */
  public static void main(String[] args)
  {
    Hashtable arguments=ArgumentUtil.getArguments(args);

    ArgumentUtil.setProxy(arguments);

    // check program arguments
    if (arguments.get("help")!=null)
    {
      showUsage();
      System.exit(0);
    }

    // get source
    source=(String)arguments.get("source");
    if (source==null)
      source="http://updates.example/update";

    // get bundle
    bundle=(String)arguments.get("bundle");
    if (bundle==null)
    {
      error("bundle has to be defined");
      showUsage();
      System.exit(1);
    }

    // get root_dir
    root_dir=(String)arguments.get("root_dir");
    if (root_dir==null)
    {
      error("root_dir has to be defined");
      showUsage();
      System.exit(1);
    }

    // get logfile
    logfile=(String)arguments.get("log");
    if (logfile!=null)
      try 
      {
        // The log is opened only after the options are checked, so usage errors reach only the
        // console; false truncates an existing log file, and if opening fails the update still
        // runs with console output only.
        log=new FileOutputStream(logfile,false); 
      }
      catch (Exception exception) 
      { 
        log=null; 
        error("unable to create logfile "+logfile); 
      }

    // handle updates
    installUpdates();

    // close logfile
    if (log!=null)
      try { log.close(); } catch (Exception exception) {}
  }
}
