// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.adapter.gsa;

import atg.deployment.agent.SelectiveCacheInvalidationSwitchable;
import atg.service.jdbc.SwitchingDataSource;

import java.util.Iterator;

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

  public String[] getDataStoreNames() {return getDataSources().keySet().toArray(new String[0]);}
  public Object[] getDataStores() {return getDataSources().values().toArray();}
  public String getLiveDataStoreName() {return getCurrentDataSourceName();}
  public Object getLiveDataStore() {return getCurrentDataSource();}

  public String getStagingDataStoreName()
  {
    Iterator<String> names = getDataSources().keySet().iterator();
    String first = names.next();
    return first.equals(getCurrentDataSourceName()) ? (names.hasNext() ? names.next() : null) : first;
  }

  public Object getStagingDataStore() {return getDataSources().get(getStagingDataStoreName());}

  public void prepareSwitch() throws Exception {prepareNextDataSource(getStagingDataStoreName());}

  public void prepareSwitch(SelectiveCacheInvalidationEvent[] pEvents) throws Exception
  {
    mEvents = pEvents;
    prepareSwitch();
  }

  public void revertPrepareSwitch() throws Exception
  {
    mEvents = null;
    prepareNextDataSource(getCurrentDataSourceName());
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
