// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.nucleus;

import java.io.File;

/**
 * Stand-in for the host's environment: its settings are system
 * properties, the data directory is atg.dynamo.data-dir (default: data).
 */
public class DynamoEnv
{
  public static File getDataDir()
  {
    return new File(System.getProperty("atg.dynamo.data-dir", "data"));
  }

  public static String getProperty(String pName)
  {
    return System.getProperty(pName);
  }
}
