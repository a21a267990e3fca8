package atg.deployment.agent;

/**
 * A destination with two data stores, one live and one staging, that a
 * switch mode deployment writes to the staging store of and then switches.
 */
public interface Switchable
{
  /** the names of the data stores */
  String[] getDataStoreNames();

  /** the data stores, in the order of their names */
  Object[] getDataStores();

  /** the name of the live data store */
  String getLiveDataStoreName();

  /** the live data store */
  Object getLiveDataStore();

  /** the name of the data store that is not live */
  String getStagingDataStoreName();

  /** the data store that is not live */
  Object getStagingDataStore();

  /** Starts what must happen before the staging data store can go live. */
  void prepareSwitch() throws Exception;

  /** Undoes prepareSwitch when no switch followed it. */
  void revertPrepareSwitch() throws Exception;

  /** Makes the staging data store live; blocks until it is. */
  void performSwitch() throws Exception;
}
