/*
 * Both methods print the message as one line to standard error.
 */
package ch.tormelia.util;

public class Log
{
  public static void syserr(String message)
  {
    System.err.println(message);
  }

  public static void error(String message)
  {
    System.err.println(message);
  }
}
