/*
 * Makes one remote call over HTTP. The constructor fixes the endpoint URL, and execute posts a
 * Java-serialized Vector of arguments and deserializes a Vector of results from the reply.
 * Failures while sending or reading surface as HTTPCallException with code 2, while a status other
 * than 200 becomes the exception's code.
 */
package ch.tormelia.net;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class HTTPCallClient
{
  // network error, as PatchException knows it
  private static final int NETWORK_ERROR=2;

  private String url;
  private int timeout;

  public HTTPCallClient(String server,String service,String port,int call,int timeout)
  {
    // Example: server "S", service "a", port "b" and call 1 give "S/a/b/1"; server is used as is,
    // so a trailing slash in it gives a double slash.
    this.url=server+"/"+service+"/"+port+"/"+call;
    this.timeout=timeout;
  }

  public Vector execute(Vector arguments) throws HTTPCallException
  {
    // post the arguments, read the results, both as serialized vectors
    HttpURLConnection connection;
    int status;
    try
    {
      connection=(HttpURLConnection)new URL(url).openConnection();
      // The same timeout in milliseconds bounds connecting and each read.
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      ObjectOutputStream out=new ObjectOutputStream(connection.getOutputStream());
      out.writeObject(arguments);
      out.close();
      // The body must be written and closed before the status is asked for; getResponseCode also
      // throws on connection failure, which is why it sits inside this try.
      status=connection.getResponseCode();
    }
    catch (Exception exception)
    {
      throw new HTTPCallException(NETWORK_ERROR);
    }

    // HTTP statuses never equal 2, so a 404 here stays distinct from a network error.
    if (status!=HttpURLConnection.HTTP_OK)
      throw new HTTPCallException(status);

    try
    {
      ObjectInputStream in=new ObjectInputStream(connection.getInputStream());
      Vector results=(Vector)in.readObject();
      in.close();
      return results;
    }
    catch (Exception exception)
    {
      throw new HTTPCallException(NETWORK_ERROR);
    }
  }
}
