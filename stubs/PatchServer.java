// stand-in for the update server, which can't be had: serves the bundles of a folder,
// <patches>/<bundle>/<dir>/..., to POST <anything>/Internal/Patch3/<call> with vectors
// written by ObjectOutputStream; <bundle>/patch.properties gives a dir its hash method
// and mode (dir=SIZE STRICT), MD5 NORMAL by default.
// start: java stubs/PatchServer.java <port> <patches folder>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;
import java.util.Vector;

public class PatchServer
{
  private static File patches;

  public static void main(String[] args) throws Exception
  {
    patches=new File(args[1]);
    HttpServer server=HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])),0);
    server.createContext("/",PatchServer::handle);
    server.start();
    System.out.println("patch server on port "+args[0]+", serving "+patches);
  }

  private static void handle(HttpExchange exchange)
  {
    try
    {
      // path ends with /Internal/Patch3/<call>, also when asked as a proxy
      String[] path=exchange.getRequestURI().getPath().split("/");
      int n=path.length;
      Vector arguments=(Vector)new ObjectInputStream(exchange.getRequestBody()).readObject();
      File bundle=new File(patches,(String)arguments.elementAt(0));
      Object result=null;
      if (n>=3 && path[n-3].equals("Internal") && path[n-2].equals("Patch3") && bundle.isDirectory())
      {
        if (path[n-1].equals("1"))
          result=getPatchDirs(bundle);
        else if (path[n-1].equals("2"))
          result=getPatches(bundle,(String)arguments.elementAt(1));
        else if (path[n-1].equals("3"))
          result=getPatch(bundle,(String)arguments.elementAt(1));
      }
      if (result==null)
      {
        exchange.sendResponseHeaders(404,-1);
        return;
      }
      Vector results=new Vector(1);
      results.add(result);
      ByteArrayOutputStream buffer=new ByteArrayOutputStream();
      ObjectOutputStream out=new ObjectOutputStream(buffer);
      out.writeObject(results);
      out.close();
      exchange.sendResponseHeaders(200,buffer.size());
      exchange.getResponseBody().write(buffer.toByteArray());
    }
    catch (Exception exception)
    {
      System.err.println(exception);
    }
    finally
    {
      exchange.close();
    }
  }

  private static Vector getPatchDirs(File bundle)
  {
    Vector dirs=new Vector();
    File[] fs=bundle.listFiles(File::isDirectory);
    for (int i=0;i<fs.length;i++)
      dirs.add(fs[i].getName());
    dirs.sort(null);
    return dirs;
  }

  private static Vector getPatches(File bundle,String dir) throws Exception
  {
    File folder=new File(bundle,dir);
    if (!folder.isDirectory())
      return null;
    Properties properties=new Properties();
    File settings=new File(bundle,"patch.properties");
    if (settings.isFile())
      try (FileInputStream in=new FileInputStream(settings)) { properties.load(in); }
    String[] how=properties.getProperty(dir,"MD5 NORMAL").trim().split("\\s+");
    Vector entries=new Vector();
    addPatches(folder,bundle.getName()+"\\updates\\"+dir,how,entries);
    return entries;
  }

  private static void addPatches(File folder,String name,String[] how,Vector entries) throws Exception
  {
    // name, hash method, hash, mode for each entry, a folder before what it holds
    String[] fs=folder.list();
    Arrays.sort(fs);
    for (int i=0;i<fs.length;i++)
    {
      File f=new File(folder,fs[i]);
      String fname=name+"\\"+fs[i];
      entries.add(fname);
      if (f.isDirectory())
      {
        entries.add("DIRECTORY");
        entries.add("");
      }
      else if (how[0].equals("SIZE"))
      {
        entries.add("SIZE");
        entries.add(Long.valueOf(f.length()));
      }
      else
      {
        entries.add("MD5");
        entries.add(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))));
      }
      entries.add(how[1]);
      if (f.isDirectory())
        addPatches(f,fname,how,entries);
    }
  }

  private static byte[] getPatch(File bundle,String name) throws Exception
  {
    File f=new File(bundle,name.substring(name.indexOf("\\updates\\")+9).replace('\\','/'));
    return f.isFile()?Files.readAllBytes(f.toPath()):null;
  }
}
