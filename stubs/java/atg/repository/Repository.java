// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.repository;

/**
 * Stand-in for the host's repository: a store of items of several item
 * descriptors.
 */
public interface Repository
{
  /** The item descriptor of the name; throws when there is none. */
  RepositoryItemDescriptor getItemDescriptor(String pName) throws RepositoryException;

  String[] getItemDescriptorNames();
}
