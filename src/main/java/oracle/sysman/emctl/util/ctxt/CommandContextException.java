package oracle.sysman.emctl.util.ctxt;

/**
 * Thrown for command input that is not valid: an unknown argument, a missing value, or a missing
 * mandatory argument.
 */
public class CommandContextException extends Exception
{
  /**
   * Carries only a message and no cause.
   */
  public CommandContextException(String msg)
  {
    super(msg);
  }
}
