// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.adapter.gsa;

import atg.deployment.agent.SelectiveCacheInvalidationSwitchable;
import atg.deployment.agent.SwitchableDataSource;
import atg.nucleus.ServiceException;
import atg.service.jdbc.SwitchingDataSource;

/**
 * Stand-in for the host's switchable data source with selective cache
 * invalidation: prepared with events, it drops after its switch only the
 * cached items that they name, and warms the caches through each event's
 * cache warming service.
 */
public class SelectiveCacheInvalidationSwitchingDataSource extends SwitchingDataSource
  implements SelectiveCacheInvalidationSwitchable
{
  boolean mSelectiveCacheInvalidationEnabled = true;
  public boolean isSelectiveCacheInvalidationEnabled() {return mSelectiveCacheInvalidationEnabled;}
  public void setSelectiveCacheInvalidationEnabled(boolean pEnabled) {mSelectiveCacheInvalidationEnabled = pEnabled;}

  SelectiveCacheInvalidationEvent[] mEvents;
  /** The events of the prepared switch. */
  public SelectiveCacheInvalidationEvent[] getEvents() {return mEvents;}

  // the agent's own adapter of a switching data source to Switchable
  SwitchableDataSource mSwitchable;

  public void doStartService() throws ServiceException
  {
    super.doStartService();
    mSwitchable = new SwitchableDataSource(this);
  }

  public String[] getDataStoreNames() {return mSwitchable.getDataStoreNames();}
  public Object[] getDataStores() {return mSwitchable.getDataStores();}
  public String getLiveDataStoreName() {return mSwitchable.getLiveDataStoreName();}
  public Object getLiveDataStore() {return mSwitchable.getLiveDataStore();}
  public String getStagingDataStoreName() {return mSwitchable.getStagingDataStoreName();}
  public Object getStagingDataStore() {return mSwitchable.getStagingDataStore();}

  public void prepareSwitch() throws Exception {mSwitchable.prepareSwitch();}

  public void prepareSwitch(SelectiveCacheInvalidationEvent[] pEvents) throws Exception
  {
    mEvents = pEvents;
    prepareSwitch();
  }

  public void revertPrepareSwitch() throws Exception
  {
    mEvents = null;
    mSwitchable.revertPrepareSwitch();
  }

  /** Switches, then drops the named items from the caches and warms them. */
  public void performSwitch()
  {
    super.performSwitch();
    for (int i = 0; mEvents != null && i < mEvents.length; i++)
    {
      SelectiveCacheInvalidationEvent event = mEvents[i];
      if (event.getItemDescriptorToIdsMap() != null && isLoggingInfo())
        logInfo("invalidating in " + event.getRepositoryPath() + " the items " + event.getItemDescriptorToIdsMap());
      if (event.getCacheWarmingService() != null)
        event.getCacheWarmingService().warmCache();
    }
    mEvents = null;
  }
}
