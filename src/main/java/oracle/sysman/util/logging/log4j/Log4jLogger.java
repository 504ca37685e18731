package oracle.sysman.util.logging.log4j;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A logger named after its class, writing through log4j.
 */
public class Log4jLogger
{
  private Logger m_logger;

  private Log4jLogger(Logger logger)
  {
    m_logger = logger;
  }

  public static Log4jLogger getLogger(Class cls)
  {
    // log4j returns the same logger for a given class, while each call here makes a new wrapper.
    return new Log4jLogger(Logger.getLogger(cls));
  }

  public void info(String msg)
  {
    // logged for the caller, so that the log shows the caller's method and line
    m_logger.log(Log4jLogger.class.getName(), Level.INFO, msg, null);
  }
}
