// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.repository;

import atg.beans.DynamicPropertyDescriptor;

/**
 * Stand-in for the host's property whose value is an item, or a collection
 * of items, of an item descriptor that may belong to another repository.
 */
public class RepositoryPropertyDescriptor extends DynamicPropertyDescriptor
{
  RepositoryItemDescriptor mPropertyItemDescriptor;
  RepositoryItemDescriptor mComponentItemDescriptor;

  public RepositoryPropertyDescriptor(String pName)
  {
    super(pName);
  }

  public RepositoryItemDescriptor getPropertyItemDescriptor() {return mPropertyItemDescriptor;}
  public void setPropertyItemDescriptor(RepositoryItemDescriptor pDescriptor) {mPropertyItemDescriptor = pDescriptor;}
  /** The item descriptor of the elements of a collection property. */
  public RepositoryItemDescriptor getComponentItemDescriptor() {return mComponentItemDescriptor;}
  public void setComponentItemDescriptor(RepositoryItemDescriptor pDescriptor) {mComponentItemDescriptor = pDescriptor;}
}
