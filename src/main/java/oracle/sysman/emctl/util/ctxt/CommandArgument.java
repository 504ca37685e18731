package oracle.sysman.emctl.util.ctxt;

import java.util.Arrays;

/**
 * One argument that a command accepts, given on the command line as "-name value" or, for a
 * "noarg" argument, as the flag "-name".
 */
public class CommandArgument
{
  final String m_name;
  final boolean m_mandatory;
  final String m_type;            // "string", "integer", "password" or "boolean"
  final boolean m_takesValue;
  final String m_defaultValue;
  final String m_prompt;          // asked when the argument is missing; null for none

  public CommandArgument(String name, String mandatory, String type, String argCount,
                         String defaultValue) throws CommandContextException
  {
    this(name, mandatory, type, argCount, defaultValue, null);
  }

  public CommandArgument(String name, String mandatory, String type, String argCount,
                         String defaultValue, String prompt) throws CommandContextException
  {
    // The definition strings must match exactly, including case. A bad definition fails when the
    // argument is built, not when a command line is parsed.
    if (!Arrays.asList("mandatory", "optional").contains(mandatory) ||
        !Arrays.asList("string", "integer", "password", "boolean").contains(type) ||
        !Arrays.asList("onearg", "noarg").contains(argCount))
    {
      throw new CommandContextException("Invalid definition of argument " + name);
    }
    m_name = name;
    // After the check above, anything other than "mandatory" is "optional".
    m_mandatory = mandatory.equals("mandatory");
    m_type = type;
    // A "noarg" argument stores "true" when it is present.
    m_takesValue = argCount.equals("onearg");
    m_defaultValue = defaultValue;
    m_prompt = prompt;
  }
}
