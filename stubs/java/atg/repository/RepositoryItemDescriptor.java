// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.repository;

import atg.beans.DynamicPropertyDescriptor;

/**
 * Stand-in for the host's description of one type of repository item.
 */
public interface RepositoryItemDescriptor
{
  /** Whether items of the given descriptor are items of this one: it or one of its sub-types. */
  boolean areInstances(RepositoryItemDescriptor pDescriptor);

  DynamicPropertyDescriptor[] getPropertyDescriptors();

  Repository getRepository();

  String getItemDescriptorName();
}
