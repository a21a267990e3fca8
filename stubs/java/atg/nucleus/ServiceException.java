// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.nucleus;

/**
 * Stand-in for the host's exception of a component that fails to start,
 * stop or be configured.
 */
public class ServiceException extends Exception
{
  public ServiceException(String pMessage)
  {
    super(pMessage);
  }

  public ServiceException(String pMessage, Throwable pCause)
  {
    super(pMessage, pCause);
  }
}
