package oracle.sysman.emSDK.util.logging;

import java.util.logging.Level;

/**
 * A logger named after its class, writing through java.util.logging rather than log4j.
 */
public class Logger
{
  private java.util.logging.Logger m_logger;

  private Logger(java.util.logging.Logger logger)
  {
    m_logger = logger;
  }

  public static Logger getLogger(Class cls)
  {
    // Each call makes a new wrapper around the java.util.logging logger of that class name.
    return new Logger(java.util.logging.Logger.getLogger(cls.getName()));
  }

  public void fine(String msg)
  {
    m_logger.fine(msg);
  }

  public void severe(String msg, Throwable t)
  {
    // Passing the throwable puts its stack trace into the log record.
    m_logger.log(Level.SEVERE, msg, t);
  }
}
