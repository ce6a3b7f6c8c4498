/*
 * Carries a numeric error code and a readable message for failed patch calls; the one-argument
 * constructor derives the message from the code, while the two-argument one takes both as given.
 */
package ch.tormelia.service.appserver.patch;

public class PatchException extends Exception
{
  public static final int UNKNOWN_ERROR=1;
  public static final int NETWORK_ERROR=2;
  public static final int INTERFACE_ERROR=3;

  public static final int INVALID_USER_PASSWORD=1000;
  public static final int INSUFFICIENT_PRIVILEGE=1001;
  public static final int NO_ACTIVE_SESSION=1002;
  public static final int INVALID_USER=1003;
  public static final int INVALID_USER_SESSION=1004;

  private int errorcode;

  private String message;

  private PatchException()
  {
  }

  public PatchException(int errorcode)
  {
    // Any code from 100 to 999 collapses to INTERFACE_ERROR, e.g. 404 gives interface error;
    // UNKNOWN_ERROR and any code without a case get unknown exception.
    if (errorcode>=100 && errorcode<=999)
      this.errorcode=PatchException.INTERFACE_ERROR;
    else
      this.errorcode=errorcode;

    switch (this.errorcode)
    {
      case NETWORK_ERROR : message="network error"; break;
      case INTERFACE_ERROR : message="interface error"; break;

      case INVALID_USER_PASSWORD: message="invalid user/password"; break;
      case INSUFFICIENT_PRIVILEGE: message="insufficient privilege"; break;
      case NO_ACTIVE_SESSION: message="no active session"; break;
      case INVALID_USER: message="invalid user"; break;
      case INVALID_USER_SESSION: message="invalid user session"; break;

      default: message="unknown exception"; break;
    }
  }

  public PatchException(int errorcode,String message)
  {
    this.errorcode=errorcode;
    this.message=message;
  }

  /**
   * Returns the message field set by the constructors, not a message passed to Exception.
   */
  public String getMessage()
  {
    return message;
  }
}
