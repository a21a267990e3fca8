// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.repository;

/**
 * Stand-in for the host's listener to changes of items' properties.
 */
public interface PropertiesChangedListener
{
  void propertiesChanged(PropertiesChangedEvent pEvent);
}
