/*
 * Exception holding a numeric error code, also shown in its message as "http call error <code>".
 */
package ch.tormelia.net;

public class HTTPCallException extends Exception
{
  private int errorcode;

  public HTTPCallException(int errorcode)
  {
    super("http call error "+errorcode);
    this.errorcode=errorcode;
  }

  public int getErrorCode()
  {
    return errorcode;
  }
}
