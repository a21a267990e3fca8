// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.vfs.switchable;

import atg.deployment.agent.Switchable;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.vfs.LocalFileSystem;
import atg.vfs.VirtualFileSystem;

import java.io.File;

/**
 * Stand-in for the host's file system over two local directories, the
 * data stores dataStoreNames with roots dataStoreRoots, one live and one
 * staging; a switch, prepared first, swaps them. The first is live at
 * start.
 */
public class SwitchableLocalFileSystem extends GenericService implements VirtualFileSystem, Switchable
{
  String[] mDataStoreNames;
  public String[] getDataStoreNames() {return mDataStoreNames;}
  public void setDataStoreNames(String[] pNames) {mDataStoreNames = pNames;}

  File[] mDataStoreRoots;
  public void setDataStoreRoots(File[] pRoots) {mDataStoreRoots = pRoots;}

  LocalFileSystem[] mDataStores;
  int mLive;
  boolean mPrepared;

  public void doStartService() throws ServiceException
  {
    if (mDataStoreNames == null || mDataStoreRoots == null || mDataStoreNames.length != 2 || mDataStoreRoots.length != 2)
    {
      throw new ServiceException(getAbsoluteName() + ": needs two dataStoreNames and two dataStoreRoots");
    }
    mDataStores = new LocalFileSystem[2];
    for (int i = 0; i < 2; i++)
    {
      mDataStores[i] = new LocalFileSystem();
      mDataStores[i].setLocalRoot(mDataStoreRoots[i]);
      mDataStoreRoots[i].mkdirs();
    }
  }

  public Object[] getDataStores() {return mDataStores;}
  public String getLiveDataStoreName() {return mDataStoreNames[mLive];}
  public Object getLiveDataStore() {return mDataStores[mLive];}
  public String getStagingDataStoreName() {return mDataStoreNames[1 - mLive];}
  public Object getStagingDataStore() {return mDataStores[1 - mLive];}

  public void prepareSwitch() throws Exception {mPrepared = true;}

  public void revertPrepareSwitch() throws Exception {mPrepared = false;}

  /** Makes the staging directory live; fails when the switch was not prepared. */
  public void performSwitch() throws Exception
  {
    if (!mPrepared)
    {
      throw new IllegalStateException(getAbsoluteName() + ": switch not prepared");
    }
    mLive = 1 - mLive;
    mPrepared = false;
    if (isLoggingInfo())
      logInfo("switched to " + getLiveDataStoreName());
  }

  public String getVFSName() {return getAbsoluteName();}

  public void handleUpdate() {mDataStores[mLive].handleUpdate();}

  public File getFile(String pPath) {return mDataStores[mLive].getFile(pPath);}
}
