/*
 * Wraps three remote calls on the same service and port, numbered 1 to 3, for listing a bundle's
 * directories, listing a directory's patch entries and fetching one patch's data. Each method
 * packs its parameters into a Vector, executes the matching call and returns the first result
 * element, turning HTTPCallException into a PatchException built from its error code and any other
 * failure into UNKNOWN_ERROR with the exception text.
 */
package ch.tormelia.service.appserver.patch;

import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Vector;

public class PatchSession
{
  // internal definitions
  final static String service="Internal";
  final static String port="Patch3";

  // external parameters
  private HTTPCallClient getPatchDirsCall;
  private HTTPCallClient getPatchesCall;
  private HTTPCallClient getPatchCall;

  // internal parameters
  private Vector arguments;
  private Vector results;

  public PatchSession(String server)
  {
    getPatchDirsCall=new HTTPCallClient(server,service,port,1,0);
    getPatchesCall=new HTTPCallClient(server,service,port,2,0);
    getPatchCall=new HTTPCallClient(server,service,port,3,0);
  }

  public Vector getPatchDirs(String bundle) throws PatchException
  {
    try
    {
      arguments=new Vector(1);
      arguments.add(bundle);

      results=getPatchDirsCall.execute(arguments);
      return (Vector)results.elementAt(0);
    }
    catch (HTTPCallException exception)
    {
      throw new PatchException(exception.getErrorCode());
    }
    catch (Exception exception)
    {
      throw new PatchException(PatchException.UNKNOWN_ERROR,exception.toString());
    }
  }

  public Vector getPatches(String bundle,String dir) throws PatchException
  {
    try
    {
      arguments=new Vector(2);
      arguments.add(bundle);
      arguments.add(dir);

      results=getPatchesCall.execute(arguments);
      return (Vector)results.elementAt(0);
    }
    catch (HTTPCallException exception)
    {
      throw new PatchException(exception.getErrorCode());
    }
    catch (Exception exception)
    {
      throw new PatchException(PatchException.UNKNOWN_ERROR,exception.toString());
    }
  }

  public byte[] getPatch(String bundle,String patch) throws PatchException
  {
    try
    {
      arguments=new Vector(2);
      arguments.add(bundle);
      arguments.add(patch);

      results=getPatchCall.execute(arguments);
      byte[] data=(byte[])results.elementAt(0);
      // A null payload comes back as an empty array, so this method never returns null.
      return data!=null?data:new byte[0];
    }
    catch (HTTPCallException exception)
    {
      throw new PatchException(exception.getErrorCode());
    }
    catch (Exception exception)
    {
      throw new PatchException(PatchException.UNKNOWN_ERROR,exception.toString());
    }
  }
}
