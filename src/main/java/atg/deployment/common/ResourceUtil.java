package atg.deployment.common;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up and formats the messages of the deployment resource bundle.
 */
public class ResourceUtil
{
  static final ResourceBundle sResources =
    ResourceBundle.getBundle("atg.deployment.common.Resources");

  /**
   * Returns the text of the key, or the key itself when the bundle has no
   * text for it.
   */
  public static String getStringResource(String pKey)
  {
    try
    {
      return sResources.getString(pKey);
    }
    catch (MissingResourceException mre)
    {
      return pKey;
    }
  }

  /**
   * Formats the text of the key with the arguments. A string that is not
   * a key is used as the pattern itself.
   */
  public static String format(String pKey, Object... pArgs)
  {
    return MessageFormat.format(getStringResource(pKey), pArgs);
  }

  /**
   * Throws a DeploymentException with the text of the key, caused by the
   * given exception.
   */
  public static void exception(Throwable pCause, String pKey)
    throws DeploymentException
  {
    throw new DeploymentException(getStringResource(pKey), pCause);
  }
}
