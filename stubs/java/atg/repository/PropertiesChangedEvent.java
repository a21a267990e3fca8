// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.repository;

/**
 * Stand-in for the host's event of a change to the properties of an item.
 */
public class PropertiesChangedEvent
{
  String mItemDescriptorName;
  String mRepositoryId;

  public PropertiesChangedEvent(String pItemDescriptorName, String pRepositoryId)
  {
    mItemDescriptorName = pItemDescriptorName;
    mRepositoryId = pRepositoryId;
  }

  public String getItemDescriptorName() {return mItemDescriptorName;}
  public String getRepositoryId() {return mRepositoryId;}
}
