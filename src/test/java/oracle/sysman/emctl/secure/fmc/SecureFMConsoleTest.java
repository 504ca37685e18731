/*
 * Checks SecureFMConsole's argument rules, its random string and its domain check inside this JVM,
 * with no server. validated() runs the same two steps the command runs, processArguments and then
 * validateAndSetDfltVals, on the argument list read through reflection.
 */
package oracle.sysman.emctl.secure.fmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;

import oracle.sysman.emctl.util.ctxt.CommandArgument;
import oracle.sysman.emctl.util.ctxt.CommandContext;
import oracle.sysman.emctl.util.ctxt.CommandContextException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecureFMConsoleTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @SuppressWarnings("unchecked")
  private static ArrayList<CommandArgument> validArgs() throws Exception
  {
    // getValidArgs is private and static, so it is opened by reflection and invoked with a null
    // target.
    Method m = SecureFMConsole.class.getDeclaredMethod("getValidArgs");
    m.setAccessible(true);
    return (ArrayList<CommandArgument>) m.invoke(null);
  }

  private static CommandContext validated(String... args) throws Exception
  {
    CommandContext ctxt = CommandContext.processArguments(validArgs(), args);
    ctxt.validateAndSetDfltVals(validArgs());
    return ctxt;
  }

  @Test
  public void defaultsAndResetFlag() throws Exception
  {
    // "-p" is taken as the password and not as a flag, because an argument that takes a value
    // consumes the next word whatever it is. The missing port gets "-1", and the absent -reset
    // leaves a null that getBooleanParameter parses as false.
    CommandContext ctxt = validated("-admin_host", "h", "-admin_user", "u", "-admin_pwd", "-p");
    assertEquals("-1", ctxt.getParameter(SecureFMConsole.ADMIN_PORT));
    assertEquals("-p", new String(ctxt.getSensitiveParam(SecureFMConsole.ADMIN_PWD).getPassword()));
    assertFalse(ctxt.getBooleanParameter(SecureFMConsole.RESET_CA));

    // A flag with no value is stored as "true".
    ctxt = validated("-reset", "-admin_host", "h", "-admin_port", "7001", "-admin_user", "u", "-admin_pwd", "p");
    assertEquals("7001", ctxt.getParameter(SecureFMConsole.ADMIN_PORT));
    assertTrue(ctxt.getBooleanParameter(SecureFMConsole.RESET_CA));
  }

  @Test
  public void invalidInput() throws Exception
  {
    // In order: a mandatory argument is missing, a name is not in the list, a bare word is not an
    // argument name, and the last argument has no value.
    String[][] bad = {
      {"-admin_host", "h", "-admin_pwd", "p"},                          // no -admin_user
      {"-admin_host", "h", "-admin_user", "u", "-admin_pwd", "p", "-x"}, // unknown argument
      {"-admin_host", "h", "-admin_user", "u", "-admin_pwd", "p", "h2"}, // stray value
      {"-admin_user", "u", "-admin_pwd", "p", "-admin_host"},            // no value
    };
    for (String[] args : bad)
    {
      try
      {
        validated(args);
        // fail throws an AssertionError, which the catch below does not take, so any accepted
        // input fails the test.
        fail("accepted " + String.join(" ", args));
      }
      catch (CommandContextException expected)
      {
      }
    }
  }

  @Test
  public void missingPasswordIsAskedForOnce() throws Exception
  {
    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream shown = new ByteArrayOutputStream();
    try
    {
      // Relies on there being no console, so readHidden prints the prompt to System.out and reads
      // a line of System.in.
      System.setIn(new ByteArrayInputStream("typed\n".getBytes()));
      System.setOut(new PrintStream(shown, true));
      CommandContext ctxt = validated("-admin_host", "h", "-admin_user", "u");
      ctxt.validateAndSetDfltVals(validArgs());
      assertEquals("typed", new String(ctxt.getSensitiveParam(SecureFMConsole.ADMIN_PWD).getPassword()));
      // The second validateAndSetDfltVals call finds the password already set, so exactly one
      // prompt is shown.
      assertEquals(SecureFMConsole.ADMIN_PWD_PROMPT, shown.toString());

      // At the end of the input readLine returns null, so no password is set and the mandatory
      // check throws.
      System.setIn(new ByteArrayInputStream(new byte[0]));
      try
      {
        validated("-admin_host", "h", "-admin_user", "u");
        fail("no password at the end of the input");
      }
      catch (CommandContextException expected)
      {
      }
    }
    finally
    {
      System.setIn(in);
      System.setOut(out);
    }
  }

  /** The random string is the certificates' serial number and the keystore password. */
  @Test
  public void randomIsTwentyDigitsAndPositive()
  {
    for (int i = 0; i < 100; i++)
    {
      String random = SecureFMConsole.generateRandom();
      // The pattern alone would accept twenty zeros; the signum check rules that out.
      assertTrue(random, random.matches("[0-9]{20}") && new BigInteger(random).signum() > 0);
    }
  }

  @Test(expected = CommandContextException.class)
  public void domainHomeWithoutSysman() throws Exception
  {
    CommandContext ctxt = CommandContext.processArguments(validArgs(),
      new String[] {"-admin_host", "h", "-admin_port", "1", "-admin_user", "u", "-admin_pwd", "p"});
    // Points the domain at the empty temp root, which has no sysman folder, before calling
    // doSecure directly.
    ctxt.setEnvParameter(SecureFMConsole.DOMAIN_HOME, tmp.getRoot().getPath());
    SecureFMConsole.doSecure(ctxt);
  }
}
