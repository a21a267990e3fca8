package atg.deployment.common;

/**
 * Thrown when a deployment step fails.
 */
public class DeploymentException extends Exception
{
  public DeploymentException(String pMessage)
  {
    super(pMessage);
  }

  public DeploymentException(String pMessage, Throwable pCause)
  {
    super(pMessage, pCause);
  }
}
