/*
 * Holds the state of an agent and of its current deployment as a serializable bean, with static
 * helpers built on one table of state codes and names. The static block fills that table once, at
 * class load; stateToString and stringToState read it, while isStateError and isStateActive use
 * fixed code lists, and DeploymentEvent reuses these helpers. Instances only hold fields, and
 * StatusUtil writes them to file, copies them and fires their events. The file, sender and logger
 * are transient, so a copy or an RMI result carries them as null and is never written or fired
 * from.
 */
package atg.deployment.common;

import atg.adapter.gsa.SelectiveCacheInvalidationEvent;
import atg.deployment.common.event.DeploymentEventSender;
import atg.nucleus.GenericService;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The status of an agent and of the deployment it takes part in. It
 * crosses RMI to the deployment server, and the agent's own status is
 * kept in a file of the agent's data directory (see {@link StatusUtil}).
 */
public class Status implements Serializable
{
  /**
   * Fixed so that status files already on disk still deserialize; changing it makes
   * StatusUtil.readFile hit an InvalidClassException, which it logs and then skips that file.
   */
  private static final long serialVersionUID = 1L;

  /** The one table of state codes and their names. */
  static final Map<Integer,String> sStateNames = new LinkedHashMap<Integer,String>();
  /**
   * The table is a flat list of code and name pairs, and the LinkedHashMap keeps their insertion
   * order, so stringToState scans names in table order.
   */
  static
  {
    // The length must stay even; an odd count makes table[i + 1] throw during class
    // initialization, and the class then fails to load.
    String[] table = {
      "1", "IDLE", "2", "DEPLOYMENT_COMPLETE", "3", "ERROR",
      "101", "SNAPSHOT_INITIALIZED",
      "201", "LOCKING", "202", "LOCKED", "203", "LOCK_ERROR",
      "301", "PREPARING", "302", "PREPARED", "303", "PREPARE_ERROR",
      "501", "APPLYING", "502", "APPLIED", "503", "APPLY_ERROR",
      "601", "COMMITTING", "602", "COMMITTED", "603", "COMMIT_ERROR",
      "701", "ABORTING", "703", "ABORTED", "704", "ABORT_ERROR",
      "801", "ACTIVATING", "802", "SWITCH_PREPARED", "803", "ACTIVATED", "804", "ACTIVATE_ERROR",
      "901", "STOPPING", "902", "STOPPED",
      "1101", "SWITCH_ERROR", "1201", "CANCELLING",
      "1402", "FILE_VERIFY_FAILED", "1403", "FILE_VERIFIED"};
    // Steps two at a time: i = 0 reads "1" and "IDLE", and i = 2 reads "2" and
    // "DEPLOYMENT_COMPLETE".
    for (int i = 0; i < table.length; i += 2)
    {
      // A non-numeric code throws NumberFormatException at class load, and a repeated code
      // silently replaces the earlier name.
      sStateNames.put(Integer.valueOf(table[i]), table[i + 1]);
    }
  }

  /**
   * Returns the name of the state code, or UNKNOWN(code).
   */
  public static String stateToString(int pState)
  {
    String name = sStateNames.get(pState);
    // For example, 1101 gives SWITCH_ERROR, while 400 is not in the table and gives
    // "UNKNOWN(400)".
    return (name == null) ? "UNKNOWN(" + pState + ")" : name;
  }

  /**
   * Returns the code of the state name, or -1.
   */
  public static int stringToState(String pName)
  {
    // The comparison is a case-sensitive linear scan, and if two codes shared a name the one
    // earlier in the table would win; a null name matches nothing.
    for (Map.Entry<Integer,String> e : sStateNames.entrySet())
    {
      if (e.getValue().equals(pName))
      {
        return e.getKey();
      }
    }
    return -1;
  }

  /** Whether the state is one of the error states. */
  public static boolean isStateError(int pState)
  {
    // These codes are kept apart from the table, so a new error state must be added both there and
    // here; 703 ABORTED is not in this list.
    switch (pState)
    {
      case 3: case 203: case 303: case 503: case 603: case 704: case 804: case 1101: case 1402:
        return true;
      default:
        return false;
    }
  }

  /** Whether the state is part of a deployment under way: not idle, stopped or in error. */
  public static boolean isStateActive(int pState)
  {
    // Traced: 1 and 902 give false, 303 gives false as an error, and 201, 2, 703 and any code
    // missing from the table, such as 0, give true.
    return pState != 1 && pState != 902 && !isStateError(pState);
  }

  // where the status is kept, who fires its events and who logs for it
  transient File mFile;
  /**
   * The sender and logger are not serialized; StatusUtil.newStatus and read set them, while
   * getSafeCopy leaves them null.
   */
  transient DeploymentEventSender mEventSender;
  transient GenericService mLogger;

  /**
   * The constructor used by StatusUtil.newStatus for an agent passes 0, which is not in the table
   * and prints as UNKNOWN(0).
   */
  int mState;
  int mPreviousState;
  long mStateTimestamp;
  String mTarget;
  String mErrorMsgResourceKey;
  Object[] mErrorMsgResourceArguments;
  /**
   * Serialized with the status, so the throwable must be serializable; otherwise StatusUtil.write
   * logs a failure and StatusUtil.copy throws IllegalStateException.
   */
  Throwable mErrorCausedByException;
  boolean mUseAgentErrorMsgResourceKey;
  /**
   * Also serialized inside the agent file, but StatusUtil.read swaps in the instance from the
   * cluster's own file when the cluster IDs match, so that file wins.
   */
  ClusterStatus mClusterStatus;
  String mLastDeployedClusterID;
  String mDeploymentID;
  /**
   * A value of -1 for type or mode means no deployment, and StatusUtil.deploymentReset sets both
   * back to it.
   */
  int mDeploymentType = -1;
  int mDeploymentMode = -1;
  long mDeploymentBeginTimestamp;
  String mDeploymentServer;
  String mDeploymentCreateInitiator;
  String mDeploymentStopInitiator;
  String mDeploymentAgentInitialLiveDataStore;
  boolean mDeploymentCommitted;
  boolean mDeploymentSwitched;
  boolean mDeploymentRollback;
  boolean mFirstApply;
  /**
   * No getter here; it is set only through StatusUtil.setApplyCursor and must be serializable for
   * the status to be written.
   */
  Object mApplyCursor;
  boolean mSwitchable;
  String[] mSwitchablePaths;
  /**
   * Null until set, so addDeploymentAgentSwitchableVFS throws NullPointerException before
   * setDeploymentAgentSwitchableVFS has been given a list.
   */
  ArrayList mDeploymentAgentSwitchableVFS;
  int mDeploymentAgentLocalPort;
  String[] mLiveDatastores;
  Map mAffectedItemTypes;
  boolean mSelectiveCacheInvalidationEnabled;
  SelectiveCacheInvalidationEvent[] mSelectiveCacheInvalidationEvents;
  /**
   * Created with the status; deploymentReset clears this same list rather than replacing it.
   */
  List<Object[]> mFailureMessages = new ArrayList<Object[]>();

  public Status(int pState)
  {
    // Going through setState stamps the creation time and leaves mPreviousState at 0.
    setState(pState);
  }

  //-------------------------------------
  // state

  public int getState() {return mState;}
  /** Sets the state, keeping the one before and the time of the change. */
  public void setState(int pState)
  {
    // The old state must be copied before it is overwritten; setting the same state twice makes
    // previous equal current.
    mPreviousState = mState;
    mState = pState;
    mStateTimestamp = System.currentTimeMillis();
  }
  public String getStateString() {return stateToString(mState);}
  public long getStateTimestamp() {return mStateTimestamp;}
  public int getPreviousState() {return mPreviousState;}
  public boolean isStateActive() {return isStateActive(mState);}
  public boolean isStateError() {return isStateError(mState);}

  public String getTarget() {return mTarget;}
  public void setTarget(String pTarget) {mTarget = pTarget;}

  //-------------------------------------
  // error

  /** The message of the error key formatted with its arguments, or null. */
  public String getErrorMessage()
  {
    if (mErrorMsgResourceKey == null)
    {
      return null;
    }
    // Null arguments become an empty array; a key the bundle lacks is used as the MessageFormat
    // pattern itself.
    return ResourceUtil.format(mErrorMsgResourceKey,
      (mErrorMsgResourceArguments == null) ? new Object[0] : mErrorMsgResourceArguments);
  }
  public String getErrorMsgResourceKey() {return mErrorMsgResourceKey;}
  public void setErrorMsgResourceKey(String pKey) {mErrorMsgResourceKey = pKey;}
  public Object[] getErrorMsgResourceArguments() {return mErrorMsgResourceArguments;}
  /**
   * A call with no arguments stores an empty array, while passing (Object[]) null, as
   * deploymentReset does, stores null.
   */
  public void setErrorMsgResourceArguments(Object... pArguments) {mErrorMsgResourceArguments = pArguments;}
  public Throwable getErrorCausedByException() {return mErrorCausedByException;}
  public void setErrorCausedByException(Throwable pException) {mErrorCausedByException = pException;}
  /** Whether the deployment server should show the agent's own error message. */
  public boolean isUseAgentErrorMsgResourceKey() {return mUseAgentErrorMsgResourceKey;}
  public void setUseAgentErrorMsgResourceKey(boolean pUse) {mUseAgentErrorMsgResourceKey = pUse;}

  /** Failures of single files: each entry holds the ten values as given. */
  public List<Object[]> getFailureMessages() {return mFailureMessages;}
  public void addFailureMessage(boolean pWarning, String pMessage, String pStackTrace, Date pDate,
                                Object pAssetType, Object pAssetID, Object pDestination, Object pCause,
                                String pPath, Object pDetail)
  {
    // Readers index by position: 0 is the warning flag, boxed to Boolean, 1 the message, 2 the
    // stack trace, 3 the date, and 8 the path.
    mFailureMessages.add(new Object[]{pWarning, pMessage, pStackTrace, pDate, pAssetType, pAssetID,
                                      pDestination, pCause, pPath, pDetail});
  }

  //-------------------------------------
  // cluster

  public ClusterStatus getClusterStatus() {return mClusterStatus;}
  public void setClusterStatus(ClusterStatus pClusterStatus) {mClusterStatus = pClusterStatus;}
  /** The deployed snapshot of the active cluster. */
  public String getDeployedSnapshot()
  {
    // With no cluster status these getters give null, or 0 for the timestamp, rather than
    // throwing.
    return (mClusterStatus == null) ? null : mClusterStatus.getDeployedSnapshot();
  }
  public long getDeployedSnapshotTimestamp()
  {
    return (mClusterStatus == null) ? 0 : mClusterStatus.getDeployedSnapshotTimestamp();
  }
  public String getDeploymentToSnapshot()
  {
    return (mClusterStatus == null) ? null : mClusterStatus.getDeploymentToSnapshot();
  }
  public String getDeploymentFromSnapshot()
  {
    return (mClusterStatus == null) ? null : mClusterStatus.getDeploymentFromSnapshot();
  }
  public String getLastDeployedClusterID() {return mLastDeployedClusterID;}
  public void setLastDeployedClusterID(String pClusterID) {mLastDeployedClusterID = pClusterID;}

  //-------------------------------------
  // deployment

  public String getDeploymentID() {return mDeploymentID;}
  public void setDeploymentID(String pDeploymentID) {mDeploymentID = pDeploymentID;}
  public int getDeploymentType() {return mDeploymentType;}
  public void setDeploymentType(int pType) {mDeploymentType = pType;}
  public int getDeploymentMode() {return mDeploymentMode;}
  public void setDeploymentMode(int pMode) {mDeploymentMode = pMode;}
  public long getDeploymentBeginTimestamp() {return mDeploymentBeginTimestamp;}
  public void setDeploymentBeginTimestamp(long pTime) {mDeploymentBeginTimestamp = pTime;}
  public String getDeploymentServer() {return mDeploymentServer;}
  public void setDeploymentServer(String pServer) {mDeploymentServer = pServer;}
  public String getDeploymentCreateInitiator() {return mDeploymentCreateInitiator;}
  public void setDeploymentCreateInitiator(String pUser) {mDeploymentCreateInitiator = pUser;}
  public String getDeploymentStopInitiator() {return mDeploymentStopInitiator;}
  public void setDeploymentStopInitiator(String pUser) {mDeploymentStopInitiator = pUser;}
  public String getDeploymentAgentInitialLiveDataStore() {return mDeploymentAgentInitialLiveDataStore;}
  public void setDeploymentAgentInitialLiveDataStore(String pName) {mDeploymentAgentInitialLiveDataStore = pName;}
  public boolean isDeploymentCommitted() {return mDeploymentCommitted;}
  public void setDeploymentCommitted(boolean pCommitted) {mDeploymentCommitted = pCommitted;}
  public boolean isDeploymentSwitched() {return mDeploymentSwitched;}
  public void setDeploymentSwitched(boolean pSwitched) {mDeploymentSwitched = pSwitched;}
  public boolean isDeploymentRollback() {return mDeploymentRollback;}
  public void setDeploymentRollback(boolean pRollback) {mDeploymentRollback = pRollback;}
  /** Whether the deployment server applies to this agent first. */
  public boolean isFirstApply() {return mFirstApply;}
  public Map getAffectedItemTypes() {return mAffectedItemTypes;}
  public void setAffectedItemTypes(Map pTypes) {mAffectedItemTypes = pTypes;}

  //-------------------------------------
  // switching

  public boolean isSwitchable() {return mSwitchable;}
  public void setSwitchable(boolean pSwitchable) {mSwitchable = pSwitchable;}
  /**
   * The arrays and list are handed out as they are, so a caller changing one changes this status.
   */
  public String[] getSwitchablePaths() {return mSwitchablePaths;}
  public void setSwitchablePaths(String[] pPaths) {mSwitchablePaths = pPaths;}
  public ArrayList getDeploymentAgentSwitchableVFS() {return mDeploymentAgentSwitchableVFS;}
  public void setDeploymentAgentSwitchableVFS(ArrayList pList) {mDeploymentAgentSwitchableVFS = pList;}
  public void addDeploymentAgentSwitchableVFS(String pPath) {mDeploymentAgentSwitchableVFS.add(pPath);}
  public int getDeploymentAgentLocalPort() {return mDeploymentAgentLocalPort;}
  public void setDeploymentAgentLocalPort(int pPort) {mDeploymentAgentLocalPort = pPort;}
  public String[] getLiveDatastores() {return mLiveDatastores;}
  public void setLiveDatastores(String[] pNames) {mLiveDatastores = pNames;}
  public boolean isSelectiveCacheInvalidationEnabled() {return mSelectiveCacheInvalidationEnabled;}
  public void setSelectiveCacheInvalidationEnabled(boolean pEnabled) {mSelectiveCacheInvalidationEnabled = pEnabled;}
  public SelectiveCacheInvalidationEvent[] getSelectiveCacheInvalidationEvents() {return mSelectiveCacheInvalidationEvents;}
  public void setSelectiveCacheInvalidationEvents(SelectiveCacheInvalidationEvent[] pEvents) {mSelectiveCacheInvalidationEvents = pEvents;}

  public String toString()
  {
    // A null target or deployment ID prints as "null", and the time is the last setState call.
    return "Status[" + mTarget + " " + getStateString() + " at " + new Date(mStateTimestamp)
      + ", deployment " + mDeploymentID + "]";
  }
}
