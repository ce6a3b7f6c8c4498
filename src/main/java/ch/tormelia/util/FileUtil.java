package ch.tormelia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.Random;

public class FileUtil 
{
  static Random r=new Random();

  public static Date getDate(String fname)
  {
    // return the time-stamp of the file
    File f=new File(fname);
    if (f==null) return null;
    return new Date(f.lastModified());
  }

  public static String getDateString(String fname)
  {
    // get the time-stamp of the file
    Date date=getDate(fname);
    if (date==null) return "";
    // build date string (day.month.year)
    return date.getDate()+"."+(1+date.getMonth())+"."+(1900+date.getYear());
  }

  public static long getFileSize(String fname)
  {
    // return the file size
    try { return new File(fname).length(); } catch (Exception exception) { return 0; }
  }

  public static boolean fileExists(String fname)
  {
    File f=new File(fname);
    return f.exists()&&f.isFile();
  }

  public static boolean directoryExists(String fname)
  {
    File f=new File(fname);
    return f.exists()&&f.isDirectory();
  }

  public static boolean rename(String input,String output)
  {
    // rename input to output
    File f1=new File(input);
    File f2=new File(output);

    return f1.renameTo(f2);
  }

  public static boolean deleteFile(String fname)
  {
    File f=new File(fname);

    // nothing to delete
    if (!f.exists())
      return true;

    // try to delete file
    if (f.isFile())
      return f.delete();

    Log.syserr("unable to delete file "+fname);
    return false;
  }

  public static boolean createFile(String fname)
  {
    // create empty file
    try
    {
      FileOutputStream out=new FileOutputStream(fname);
      out.close();
      return true;
    }
    catch (Exception exception)
    {
      return false;
    }
  }

  public static boolean appendLine(String fname,String line)
  {
    try (FileOutputStream out=new FileOutputStream(fname,true))
    {
      out.write((line+"\r\n").getBytes());
      out.flush();
      out.close();
      return true;
    }
    catch (Exception exception)
    {
      return false;
    }
  }

  public static boolean createDirectory(String dname)
  {
    // create directory
    File dir=new File(dname);
    return dir.mkdir();
  }

  public static boolean deleteDirectory(String dname)
  {
    // get directory structure
    File dir=new File(dname);

    // verify directory
    if (!dir.exists())
      return true;

    // a link is removed, not followed
    if (Files.isSymbolicLink(dir.toPath()))
      return dir.delete();

    // is this a directory?
    if (!dir.isDirectory())
    {
      Log.error("unable to delete directory "+dname);
      return false;
    }

    // try to delete directory contents
    String[] files=dir.list();
    if (files==null)
      return false;
    for (int i=0;i<files.length;i++)
    {
      String fname=dname+File.separator+files[i];
      File file=new File(fname);

      // delete subdirectory
      if (file.isDirectory())
        deleteDirectory(fname);

      // delete file
      else
        deleteFile(fname);
    }

    // try to delete directory itself
    return dir.delete();
  }

  public static String getExtension(String fname)
  {
    File f=new File(fname);
    String name=f.getName();
    int index=name.lastIndexOf(".");
    if (index<0)
      return "";
    else
      return name.substring(index+1).toLowerCase();
  }
}
