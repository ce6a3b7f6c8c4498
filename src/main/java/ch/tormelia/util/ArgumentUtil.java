package ch.tormelia.util;

import java.util.Hashtable;

public class ArgumentUtil
{
  public static Hashtable getArguments(String[] args)
  {
    // -name value becomes name -> value, an option without value becomes name -> ""
    Hashtable arguments=new Hashtable();
    for (int i=0;i<args.length;i++)
    {
      if (!args[i].startsWith("-"))
        continue;
      if (i+1<args.length && !args[i+1].startsWith("-"))
        arguments.put(args[i].substring(1),args[++i]);
      else
        arguments.put(args[i].substring(1),"");
    }
    return arguments;
  }

  public static void setProxy(Hashtable arguments)
  {
    // -proxy <host>:<port> sends the http calls through a proxy
    String proxy=(String)arguments.get("proxy");
    if (proxy==null)
      return;
    int index=proxy.lastIndexOf(":");
    System.setProperty("http.proxyHost",index<0?proxy:proxy.substring(0,index));
    if (index>=0)
      System.setProperty("http.proxyPort",proxy.substring(index+1));
  }
}
