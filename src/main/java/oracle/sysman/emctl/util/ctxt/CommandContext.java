package oracle.sysman.emctl.util.ctxt;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

import oracle.sysman.emctl.util.passwd.Password;

/**
 * The parameters of one command run: the arguments given on its command line, their defaults and
 * prompted values, and environment parameters set by the command itself.
 */
public class CommandContext
{
  /**
   * Values of "password" arguments go only to m_sensitiveParams, so getParameter never returns
   * them.
   */
  private HashMap<String, String> m_params = new HashMap<String, String>();
  private HashMap<String, Password> m_sensitiveParams = new HashMap<String, Password>();
  private HashMap<String, String> m_envParams = new HashMap<String, String>();

  /**
   * Reads "-name value" and "-flag" arguments. Anything that is not one of validArgs, or an
   * argument whose value is missing, throws CommandContextException.
   */
  public static CommandContext processArguments(List<CommandArgument> validArgs, String[] args)
    throws CommandContextException
  {
    CommandContext cmdCtxt = new CommandContext();
    // Arguments are read in order. A repeated argument replaces its earlier value.
    for (int i = 0; i < args.length; i++)
    {
      CommandArgument arg = null;
      // If two definitions share a name, the last one in validArgs is used.
      for (CommandArgument validArg : validArgs)
      {
        if (args[i].equals("-" + validArg.m_name))
        {
          arg = validArg;
        }
      }
      if (arg == null)
      {
        throw new CommandContextException("Unknown argument: " + args[i]);
      }
      String value = "true";
      if (arg.m_takesValue)
      {
        // The value is simply the next word, even one starting with "-". "-admin_pwd -p" sets the
        // password to "-p".
        if (i + 1 == args.length)
        {
          throw new CommandContextException("No value given for " + args[i]);
        }
        value = args[++i];
      }
      cmdCtxt.setValue(arg, value);
    }
    return cmdCtxt;
  }

  /**
   * Gives each missing argument its default value or, where it has none but has a prompt, the
   * value typed at the prompt. A mandatory argument still missing then throws
   * CommandContextException. An argument that has a value is not asked for again.
   */
  public void validateAndSetDfltVals(List<CommandArgument> validArgs)
    throws CommandContextException, IOException
  {
    for (CommandArgument arg : validArgs)
    {
      // A default takes precedence over a prompt, so an argument with both is never prompted for.
      if (!isSet(arg) && (arg.m_defaultValue != null))
      {
        setValue(arg, arg.m_defaultValue);
      }
      else if (!isSet(arg) && (arg.m_prompt != null))
      {
        String typed = readHidden(arg.m_prompt);
        // A null at the end of input leaves the argument unset. An empty line sets an empty value,
        // which counts as given.
        if (typed != null)
        {
          setValue(arg, typed);
        }
      }
      // This check runs only after defaults and prompting, so a prompted value satisfies it.
      if (arg.m_mandatory && !isSet(arg))
      {
        throw new CommandContextException("Missing mandatory argument: -" + arg.m_name);
      }
    }
  }

  /**
   * Reads from the console without echo, or a line of standard input where there is no console.
   * Returns null at the end of the input.
   */
  private static String readHidden(String prompt) throws IOException
  {
    Console console = System.console();
    if (console != null)
    {
      // Passing the prompt as a "%s" argument keeps any "%" in it from being read as a format.
      char[] typed = console.readPassword("%s", prompt);
      return (typed == null) ? null : new String(typed);
    }
    System.out.print(prompt);
    System.out.flush();
    return new BufferedReader(new InputStreamReader(System.in)).readLine();
  }

  private boolean isSet(CommandArgument arg)
  {
    // Password-type values count as set even though getParameter cannot see them.
    return m_params.containsKey(arg.m_name) || m_sensitiveParams.containsKey(arg.m_name);
  }

  private void setValue(CommandArgument arg, String value)
  {
    if (arg.m_type.equals("password"))
    {
      m_sensitiveParams.put(arg.m_name, new Password(value.toCharArray()));
    }
    else
    {
      m_params.put(arg.m_name, value);
    }
  }

  public void setEnvParameter(String name, String value)
  {
    m_envParams.put(name, value);
  }

  public String getEnvParameter(String name)
  {
    return m_envParams.get(name);
  }

  public String getParameter(String name)
  {
    return m_params.get(name);
  }

  public Password getSensitiveParam(String name)
  {
    return m_sensitiveParams.get(name);
  }

  /**
   * An absent parameter parses as false, and so does any value other than "true" in any case.
   */
  public boolean getBooleanParameter(String name)
  {
    return Boolean.parseBoolean(m_params.get(name));
  }
}
