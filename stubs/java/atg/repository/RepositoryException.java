// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.repository;

/**
 * Stand-in for the host's exception of a failed repository operation.
 */
public class RepositoryException extends Exception
{
  public RepositoryException(String pMessage)
  {
    super(pMessage);
  }
}
