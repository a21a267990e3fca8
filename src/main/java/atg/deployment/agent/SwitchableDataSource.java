package atg.deployment.agent;

import atg.service.jdbc.SwitchingDataSource;

import java.util.Iterator;
import java.util.Set;

/**
 * Adapts a SwitchingDataSource to Switchable. Only the first two data stores, in map iteration
 * order, are tracked.
 */
public class SwitchableDataSource 
  implements Switchable
{
  //-------------------------------------
  /**
   * Class version string
   */
  public static String CLASS_VERSION =
  "$Id: //product/PublishingAgent/version/11.2/agent/base/classes.jar/atg/deployment/agent/SwitchableDataSource.java#3 $$Change: 1174643 $";

  //-------------------------------------
  SwitchingDataSource mDataSource;
  String[] mDataStoreNames;
  Object[] mDataStores;

  public SwitchableDataSource (SwitchingDataSource pDataSource)
  {
    mDataSource = pDataSource;
    // A null or empty data source map leaves both arrays null, so the name and store getters
    // return null.
    if(mDataSource.getDataSources() != null && !mDataSource.getDataSources().isEmpty())
    {
      // Any third entry is ignored. With one entry, index 1 stays null.
      mDataStoreNames = new String[2];

      Set names = mDataSource.getDataSources().keySet();
      Iterator i = names.iterator();
      if (i.hasNext())
        {mDataStoreNames[0] = (String)i.next();}
      if (i.hasNext())
        {mDataStoreNames[1] = (String)i.next();}
       
      mDataStores = new Object[2];
      if (mDataStoreNames[0] != null)
        mDataStores[0] = mDataSource.getDataSources().get(mDataStoreNames[0]);
      if (mDataStoreNames[1] != null)
        mDataStores[1] = mDataSource.getDataSources().get(mDataStoreNames[1]);
    }
  }
  
  /**
   *
   * @return the names of the data stores, in the order of the underlying
   * data source map, or null if there are none
   */
  public String[] getDataStoreNames()
  {
    return mDataStoreNames;
  }

  /**
   *
   * @return the data stores, in the same order as the names, or null if
   * there are none
   */  
  public Object[] getDataStores()
  {
    return mDataStores;
  }
 
  /**
   * @return the active DataStore name
   */
  public String getLiveDataStoreName()
  {
    return mDataSource.getCurrentDataSourceName();
  }

  /**
   * @return the active DataStore
   */  
  public Object getLiveDataStore()
  {
    return mDataSource.getCurrentDataSource();
  }
  
  /**
   * @return the name of the dataStore not active.
   */
  public String getStagingDataStoreName()
  {
    // With arrays present, index 0 is never null because the map was non-empty. If only one store
    // exists and it is live, this returns null.
    if (getDataStoreNames() == null) {
      return null;
    } else if (mDataStoreNames[0].equals(getLiveDataStoreName())) {
      return mDataStoreNames[1];
    } else {
      return mDataStoreNames[0];
    }
  }
  
  /**
   * @return the staging data store object.
   */
  public Object getStagingDataStore()
  {
    if (getStagingDataStoreName() == null) {
      return null;
    } else {
      // Looked up from the live map on each call instead of the cached mDataStores array.
      return mDataSource.getDataSources().get(getStagingDataStoreName());
    }
  }

  /**
   * Asks the SwitchableDataSource to prepare to switch to the staging data store.
   * This will initiate any processes required in order to prepare the 
   * SwitchableDataSource to switch to the staging data store, but will not
   * complete the switch.
   */
  public void prepareSwitch() 
    throws Exception
  {
    // Prepares the staging store as the next data source. revertPrepareSwitch undoes this by
    // preparing the live store again.
    mDataSource.prepareNextDataSource(getStagingDataStoreName());
  }

  /** 
   * Reverts the state of the SwitchableDataSource if prepareSwitch() was
   * previously called, but performSwitch() was not called.
   */
  public void revertPrepareSwitch() 
    throws Exception
  {
    mDataSource.prepareNextDataSource(getLiveDataStoreName());
  }

  
  /**
   * Initiates the switch of the destination to the staging data store.  This
   * method will block until the switch is complete.
   */
  public void performSwitch() 
    throws Exception 
  {
    mDataSource.performSwitch();
  }
}
