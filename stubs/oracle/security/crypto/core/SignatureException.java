/*
 * Stand-in for the outside crypto library's signing failure, which can't be had here.
 */
package oracle.security.crypto.core;

public class SignatureException extends Exception
{
  public SignatureException(String msg)
  {
    super(msg);
  }
}
