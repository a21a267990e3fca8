// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.repository;

import atg.beans.DynamicPropertyDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's item descriptor: a name, a super-type, the
 * properties and the listeners to changes of its items.
 */
public class ItemDescriptorImpl implements RepositoryItemDescriptor
{
  Repository mRepository;
  String mName;
  ItemDescriptorImpl mSuperType;
  List<DynamicPropertyDescriptor> mProperties = new ArrayList<DynamicPropertyDescriptor>();
  List<PropertiesChangedListener> mListeners = new ArrayList<PropertiesChangedListener>();

  public ItemDescriptorImpl(Repository pRepository, String pName, ItemDescriptorImpl pSuperType)
  {
    mRepository = pRepository;
    mName = pName;
    mSuperType = pSuperType;
  }

  public String getItemDescriptorName() {return mName;}
  public Repository getRepository() {return mRepository;}

  public boolean areInstances(RepositoryItemDescriptor pDescriptor)
  {
    for (RepositoryItemDescriptor d = pDescriptor; d != null;
         d = (d instanceof ItemDescriptorImpl) ? ((ItemDescriptorImpl)d).mSuperType : null)
    {
      if (d == this)
      {
        return true;
      }
    }
    return false;
  }

  public DynamicPropertyDescriptor[] getPropertyDescriptors()
  {
    return mProperties.toArray(new DynamicPropertyDescriptor[mProperties.size()]);
  }

  public void addPropertyDescriptor(DynamicPropertyDescriptor pProperty) {mProperties.add(pProperty);}

  public void addPropertiesChangedListener(PropertiesChangedListener pListener) {mListeners.add(pListener);}
}
