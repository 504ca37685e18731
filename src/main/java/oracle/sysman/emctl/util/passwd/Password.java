package oracle.sysman.emctl.util.passwd;

/**
 * A password kept as characters rather than a String.
 */
public class Password
{
  private char[] m_password;

  public Password(char[] password)
  {
    // The array is kept as given, not copied, so a caller clearing it also clears this one.
    m_password = password;
  }

  public char[] getPassword()
  {
    return m_password;
  }
}
