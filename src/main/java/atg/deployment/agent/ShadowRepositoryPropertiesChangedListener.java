package atg.deployment.agent;

import atg.adapter.gsa.GSARepository;
import atg.adapter.gsa.SelectiveCacheInvalidationEvent;
import atg.repository.ItemDescriptorImpl;
import atg.repository.PropertiesChangedEvent;
import atg.repository.PropertiesChangedListener;
import atg.repository.RepositoryException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records the ids of changed items in a shadow repository, grouped by item descriptor name, so
 * they can be handed on as a SelectiveCacheInvalidationEvent.
 */
public class ShadowRepositoryPropertiesChangedListener implements
    PropertiesChangedListener
{
  //-------------------------------------
    /**
     * Class version string
     */

    public static String CLASS_VERSION =
        "$Id: //product/PublishingAgent/version/11.2/agent/base/classes.jar/atg/deployment/agent/ShadowRepositoryPropertiesChangedListener.java#3 $$Change: 1174643 $";
    
  //-------------------------------------
  /**
   * Property: repositoryPath
   */
	String mRepositoryPath;
	public void setRepositoryPath(String pRepositoryPath)
		{ mRepositoryPath = pRepositoryPath; }
	public String getRepositoryPath()
		{ return mRepositoryPath; }
		
  //-------------------------------------
  /**
   * Property: ItemDescriptorToIdsMap
   */
  Map<String,Set<String>> mItemDescriptorToIdsMap = new ConcurrentHashMap<String,Set<String>>();
  public void setItemDescriptorToIdsMap (Map<String,Set<String>> pItemDescriptorToIdsMap)
    { mItemDescriptorToIdsMap = pItemDescriptorToIdsMap; }
  public Map<String,Set<String>> getItemDescriptorToIdsMap()
    { return mItemDescriptorToIdsMap; }    
    
    
  //-------------------------------------
  GSARepository mShadowRepository;
   
  //-------------------------------------
  /**
   * Creates the repository's properties changed listener, and adds 
   * itself as a listener of item property change events.
   */
  public ShadowRepositoryPropertiesChangedListener (GSARepository pShadowRepository,String pRepositoryPath)
  {
      mShadowRepository = pShadowRepository;
      mRepositoryPath = pRepositoryPath;
      
      // Fields are set before registering, because registration publishes this listener to the
      // item descriptors.
      registerListener();
  }

  /**
   * The method which is called after properties of some item within this
   * repository has beed changed.
   */
  
  public void propertiesChanged(PropertiesChangedEvent pEvent)
  {
    String descriptorName = pEvent.getItemDescriptorName();
    // A set is created lazily on the first change for a descriptor; a set that another thread
    // stored first is kept. Repeated changes to the same id collapse into one entry.
    Set<String> idSet = mItemDescriptorToIdsMap.get(descriptorName);
    if (idSet == null)
    {
      idSet = Collections.synchronizedSet(new HashSet<String>());
      Set<String> storedSet = mItemDescriptorToIdsMap.putIfAbsent(descriptorName, idSet);
      if (storedSet != null)
        idSet = storedSet;
    }
    
    idSet.add(pEvent.getRepositoryId());
  }

  /**
   * Returns SelectiveCacheInvalidationEvent object
   * @return SelectiveCacheInvalidationEvent
   */
  public SelectiveCacheInvalidationEvent getSCIEvent()
  {
      // Nothing in this class clears the map, so ids accumulate across calls for as long as the
      // same map is in use.
      return new SelectiveCacheInvalidationEvent(mRepositoryPath, mItemDescriptorToIdsMap);
  }
  
  /**
   * Register itself as an PropertyChangedListener on all ItemDescriptorImpl
   * instances.
   */
  protected void registerListener()
  {
      ItemDescriptorImpl itemDesc;
      String[] itemDescriptorNames = mShadowRepository.getItemDescriptorNames();
      /*Items that have more than one CacheSwitch in derivation hierarchy,
      * will be checked more than one time, but we live with it for now! 
      */
      for (int i = 0; i < itemDescriptorNames.length; i++)
      {
          try
          {
              // Assumes every descriptor is an ItemDescriptorImpl. Descriptors whose lookup throws
              // RepositoryException are skipped without logging.
              itemDesc = (ItemDescriptorImpl) mShadowRepository.getItemDescriptor(itemDescriptorNames[i]);
              itemDesc.addPropertiesChangedListener(this); 
          }
          catch (RepositoryException e)
          {
          }
      }  
  }
}
