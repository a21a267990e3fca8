package atg.deployment.manifest;

/**
 * Thrown when a destination of a deployment cannot be resolved.
 */
public class ManifestException extends Exception
{
  public ManifestException(String pMessage)
  {
    super(pMessage);
  }

  public ManifestException(String pMessage, Throwable pCause)
  {
    super(pMessage, pCause);
  }
}
