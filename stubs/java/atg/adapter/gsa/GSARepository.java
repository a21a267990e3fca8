// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.adapter.gsa;

import atg.adapter.gsa.event.GSAEventServer;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceException;
import atg.repository.ItemDescriptorImpl;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryImpl;
import atg.repository.RepositoryPropertyDescriptor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.sql.DataSource;

/**
 * Stand-in for the host's SQL repository. Its item descriptors come from
 * the setting itemDescriptors (name, or name:superType); referenceProperties
 * adds properties whose items belong to an item descriptor of this or
 * another repository (descriptor.property=/repository/path:descriptor,
 * with [] at the end for a collection). A repository that names a dynamic
 * type or dynamic property item descriptor is put in the sets of such
 * repositories while it runs.
 */
public class GSARepository extends RepositoryImpl
{
  public static Set<GSARepository> sDynamicTypeEnabledRepositories = Collections.synchronizedSet(new HashSet<GSARepository>());
  public static Set<GSARepository> sDynamicPropertyEnabledRepositories = Collections.synchronizedSet(new HashSet<GSARepository>());

  DataSource mDataSource;
  public DataSource getDataSource() {return mDataSource;}
  public void setDataSource(DataSource pDataSource) {mDataSource = pDataSource;}

  boolean mCacheSwitchHot = true;
  public boolean isCacheSwitchHot() {return mCacheSwitchHot;}
  public void setCacheSwitchHot(boolean pCacheSwitchHot) {mCacheSwitchHot = pCacheSwitchHot;}

  GSAEventServer mEventServer;
  public GSAEventServer getEventServer() {return mEventServer;}
  public void setEventServer(GSAEventServer pEventServer) {mEventServer = pEventServer;}

  String[] mItemDescriptorSettings = new String[0];
  public void setItemDescriptors(String[] pSettings) {mItemDescriptorSettings = pSettings;}

  String[] mReferenceProperties = new String[0];
  public void setReferenceProperties(String[] pSettings) {mReferenceProperties = pSettings;}

  String mDynamicTypeItemDescriptorName;
  public void setDynamicTypeItemDescriptorName(String pName) {mDynamicTypeItemDescriptorName = pName;}
  public ItemDescriptorImpl getDynamicTypeItemDescriptor() {return mItemDescriptors.get(mDynamicTypeItemDescriptorName);}

  String mDynamicPropertyItemDescriptorName;
  public void setDynamicPropertyItemDescriptorName(String pName) {mDynamicPropertyItemDescriptorName = pName;}
  public ItemDescriptorImpl getDynamicPropertyItemDescriptor() {return mItemDescriptors.get(mDynamicPropertyItemDescriptorName);}

  public void doStartService() throws ServiceException
  {
    mItemDescriptors.clear();
    for (String setting : mItemDescriptorSettings)
    {
      String[] parts = setting.split(":");
      ItemDescriptorImpl superType = (parts.length > 1) ? mItemDescriptors.get(parts[1]) : null;
      mItemDescriptors.put(parts[0], new ItemDescriptorImpl(this, parts[0], superType));
    }
    try
    {
      for (String setting : mReferenceProperties)
      {
        String[] sides = setting.split("=");
        String[] property = sides[0].split("\\.");
        boolean collection = sides[1].endsWith("[]");
        String[] target = sides[1].replace("[]", "").split(":");
        Repository repository = (Repository)Nucleus.getGlobalNucleus().resolveName(target[0]);
        if (repository == null)
        {
          throw new ServiceException(getAbsoluteName() + ": repository " + target[0] + " not found");
        }
        RepositoryPropertyDescriptor rpd = new RepositoryPropertyDescriptor(property[1]);
        if (collection)
          rpd.setComponentItemDescriptor(repository.getItemDescriptor(target[1]));
        else
          rpd.setPropertyItemDescriptor(repository.getItemDescriptor(target[1]));
        ((ItemDescriptorImpl)getItemDescriptor(property[0])).addPropertyDescriptor(rpd);
      }
    }
    catch (RepositoryException e)
    {
      throw new ServiceException(getAbsoluteName() + ": " + e.getMessage(), e);
    }
    if (mDynamicTypeItemDescriptorName != null)
      sDynamicTypeEnabledRepositories.add(this);
    if (mDynamicPropertyItemDescriptorName != null)
      sDynamicPropertyEnabledRepositories.add(this);
    if (mEventServer != null)
      mEventServer.addEventListener(this);
  }

  public void doStopService() throws ServiceException
  {
    sDynamicTypeEnabledRepositories.remove(this);
    sDynamicPropertyEnabledRepositories.remove(this);
  }

  /**
   * Here these four only log. The host's repository halts and loads its dynamic types and
   * properties.
   */
  public void haltDynamicTypes() throws RepositoryException {logInfo("halting dynamic types");}
  public void loadDynamicTypes() throws RepositoryException {logInfo("loading dynamic types from " + mDynamicTypeItemDescriptorName);}
  public void haltDynamicProperties() throws RepositoryException {logInfo("halting dynamic properties");}
  public void loadDynamicProperties() throws RepositoryException {logInfo("loading dynamic properties from " + mDynamicPropertyItemDescriptorName);}
}
