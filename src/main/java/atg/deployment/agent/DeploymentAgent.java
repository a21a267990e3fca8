package atg.deployment.agent;

import atg.adapter.gsa.GSARepository;
import atg.adapter.gsa.SelectiveCacheInvalidationEvent;
import atg.adapter.gsa.warming.CacheWarmingService;
import atg.adapter.secure.GenericSecuredRepository;
import atg.deployment.common.ClusterStatus;
import atg.deployment.common.Constants;
import atg.deployment.common.EventInterruptException;
import atg.deployment.common.RConstants;
import atg.deployment.common.ResourceUtil;
import atg.deployment.common.Status;
import atg.deployment.common.StatusUtil;
import atg.deployment.common.event.DeploymentEvent;
import atg.deployment.common.event.DeploymentEventListener;
import atg.deployment.common.event.DeploymentEventSender;
import atg.deployment.file.FileDeploymentError;
import atg.deployment.file.FileDeploymentHandler;
import atg.deployment.file.FileDeploymentHandlerImpl;
import atg.deployment.file.FileDeploymentServer;
import atg.deployment.file.VirtualFileReturn;
import atg.deployment.sci.SelectiveCacheInvalidationAgentService;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceAdminServlet;
import atg.nucleus.ServiceException;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryImpl;
import atg.service.jdbc.SwitchingDataSource;
import atg.vfs.VirtualFileSystem;
import atg.vfs.switchable.SwitchableLocalFileSystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.transaction.TransactionManager;

/**
 * The DeploymentAgent is a service that runs in each server being deployed to. 
 * It is the server-side portion of the deployment framework. This service 
 * communicates with the deployment client to perform deployment tasks to the 
 * server. 
 *
 */
public class DeploymentAgent extends GenericService
  implements Constants, DeploymentEventSender, ShadowUpdateEventListener
{
  public static String CLASS_VERSION =
    "$Id: //product/PublishingAgent/version/11.2/agent/base/classes.jar/atg/deployment/agent/DeploymentAgent.java#5 $$Change: 1196102 $";

  //-----------------------------------------------------------------------------
  // member variables
  //-----------------------------------------------------------------------------
  
  // the status for this agent
  Status mStatus;
  //the ShadowManager
  public ShadowManager mShadows;
  // listeners to all of our deployment events
  LinkedList mEventListeners = new LinkedList();
  // The listener template array used by toArray() when creating an array from
  // the event listeners list. Since mTemplateListeners is zero length, toArray()
  // will create an array of the same type and the provided args. It is generated
  // once so we only need one instance
  DeploymentEventListener[] mTemplateListeners = new DeploymentEventListener[0];
  // the listeners as an array.  This array is never modified after 
  // construction, it's replaced whenever the set of listeners changes
  DeploymentEventListener[] mEventListenersArray = mTemplateListeners;
  // the maximum size of a batch of items to process in a single transaction
  int mTransactionBatchSize;
  
  //whether this agent should be responsible for deploying the GSARepository items
  boolean mPrincipalRepository = true;
  //whether this agent should be responsible for deploying the VFS assets
  boolean mPrincipalVFS = false;
  //list of assets that this agent IS NOT responsible for deploying
  String[] mExcludedAssets;
  //list of assets that this agent IS responsible for deploying
  String[] mIncludedAssets;
  
  /**
   * This maps "VFS" and "REPOSITORY" to lists of affected component names. It is set by
   * recoverAgent and by activateDeployment.
   */
  Map mAssetDestinations;
  
  // flag indicating whether we're on the resume axis of the deployment state 
  // diagram, or not
  boolean mResume = false;
  
  //reference to the thread doing the actual switching
  PrepareSwitchThread mSwitchThread;
  
  //flag indicating whether we're responsible for deploying concretely to this agent
  boolean mAgentApply = false;
  
  // map of clusterIDs to ClusterStatus
  // this map is keyed by clusterID, the value is the ClusterStatus for the cluster
  Map mClusterStatusMap = new Hashtable();
  
  //the location to persist the status to
  File mDataDirectory;
  public void setDataDirectory(File pDataDirectory){mDataDirectory = pDataDirectory;}
  public File getDataDirectory(){return mDataDirectory;}
  
  // the transaction manager
  TransactionManager mTransactionManager = null;
  public void setTransactionManager(TransactionManager pTransactionManager) {
    mTransactionManager = pTransactionManager;
  }
  public TransactionManager getTransactionManager() {
    return mTransactionManager;
  }

  // a FileDeploymentServer used to deploy files to this agent
  FileDeploymentServer mFileDeploymentServer = null;
  public FileDeploymentServer getFileDeploymentServer()  {return mFileDeploymentServer;}
  public void setFileDeploymentServer(FileDeploymentServer pFileDeploymentServer) 
  {
    mFileDeploymentServer = pFileDeploymentServer;
  }
  
  
  
  // The set of Switchable VFSes we need to be consistent across to indicate
  // to the client we're *fully* switched
  Switchable[] mSwitchableDataStores;
  public void setSwitchableDataStores(Switchable[] pSwitchableDataStores)
  {
    mSwitchableDataStores = pSwitchableDataStores;
  }
  public Switchable[] getSwitchableDataStores() {return mSwitchableDataStores;}
  
  // The set of SwitchingDataSources we need to be consistent across to indicate
  // to the client we're *fully* switched
  SwitchingDataSource[] mSwitchingDataSources;
  public void setSwitchingDataSources(SwitchingDataSource[] pSwitchingDataSources)
  {
    mSwitchingDataSources = pSwitchingDataSources;
  }
  public SwitchingDataSource[] getSwitchingDataSources() {return mSwitchingDataSources;}
  
  // a signed offset from Thread.NORM_PRIORITY for the deploy thread
  int mDeploymentThreadPriorityDelta;
  public void setDeploymentThreadPriorityDelta(int pDeploymentThreadPriorityDelta)
  {
    mDeploymentThreadPriorityDelta = pDeploymentThreadPriorityDelta;
  }
  public int getDeploymentThreadPriorityDelta(){return mDeploymentThreadPriorityDelta;}
  
  //flag indicating whether to print out detailed information about items
  //being deployed
  boolean mDebugItemDetail = false;
  public void setDebugItemDetail(boolean pDebugItemDetail){mDebugItemDetail = pDebugItemDetail;}
  public boolean isDebugItemDetail(){return mDebugItemDetail;}
  
  //flag indicating whether to print out detailed information about repository calls
  //made by the agent
  boolean mDebugRepository = false;
  public void setDebugRepository(boolean pDebugRepository){mDebugRepository = pDebugRepository;}
  public boolean isDebugRepository(){return mDebugRepository;}
  
  //cursor index at which to abort the apply - only used for debugging rollback
  //scenarios.
  int mDebugApplyFailIndex = -1;
  public void setDebugApplyFailIndex(int pDebugApplyFailIndex){mDebugApplyFailIndex = pDebugApplyFailIndex;}
  public int getDebugApplyFailIndex(){return mDebugApplyFailIndex;}
  
  //flag indicating whether to print out detailed-level debug info for 
  //selective cache invalidation event processing.
  boolean mDebugSCIEvent = false;
  public void setDebugSCIEvent(boolean pDebugSCIEvent){mDebugSCIEvent = pDebugSCIEvent;}
  public boolean isDebugSCIEvent(){return mDebugSCIEvent;}
  
  boolean mCacheWarmingEnabled = true;
  CacheWarmingService mCacheWarmingService;
  public void setCacheWarmingEnabled(boolean pCacheWarmingEnabled){mCacheWarmingEnabled = pCacheWarmingEnabled;}
  public boolean isCacheWarmingEnabled(){return mCacheWarmingEnabled;}
  public CacheWarmingService getCacheWarmingService(){return mCacheWarmingService;}
  public void setCacheWarmingService(CacheWarmingService pCacheWarmingService){mCacheWarmingService = pCacheWarmingService;}
  
  /**
   * Whether to use the DAFeatures manualDeleteAll property to automatically
   * provide the capability of batch deletion in item descriptor.
   */
  boolean mManualDeleteAll = false;
  public void setManualDeleteAll(boolean pManualDeleteAll){mManualDeleteAll = pManualDeleteAll;}
  public boolean isManualDeleteAll(){return mManualDeleteAll;}
  
  /**
   * Whether to flush SQLRepository caches at the end of apply phase.
   */
  boolean mFlushRepositoryCaches = false;
  public void setFlushRepositoryCaches(boolean pFlushRepositoryCaches){mFlushRepositoryCaches = pFlushRepositoryCaches;}
  public boolean isFlushRepositoryCaches(){return mFlushRepositoryCaches;}
  
  /**
   * Selective cache invalidation agent service to update and get
   * SelectiveCacheInvalidationEvent objects.
   */
  SelectiveCacheInvalidationAgentService mSCIAgentService;
  public SelectiveCacheInvalidationAgentService getSCIAgentService() {return mSCIAgentService;}
  public void setSCIAgentService(SelectiveCacheInvalidationAgentService pSCIAgentService) {mSCIAgentService = pSCIAgentService;}
  
  
  /**
   * Method invoked by ShadowManager when receiving
   * a ShadowUpdateEvent event related to selective cache invalidation.
   * The DeploymentAgent updates the status with the selective cache
   * invalidation events.
   * 
   * @see ShadowUpdateEvent
   * @see Status
   * @see SelectiveCacheInvalidationAgentService
   * @see ShadowManager
   */
  @Override
  public void receiveEvent(ShadowUpdateEvent pShadowUpdateEvent)
  {
    SelectiveCacheInvalidationEvent[] sciEvents = pShadowUpdateEvent.getSCIEvents();
    if (isDebugSCIEvent() && isLoggingDebug()) {
      logDebug("receiveEvent(): sciEvents=");
      logDebug(SelectiveCacheInvalidationEvent.dumpEvents(sciEvents));
    }
    // Update agent status with any events
    if ((sciEvents != null) && (mStatus != null))
    {
      // Events are ignored before a status exists or when the update carries none.
      mStatus.setSelectiveCacheInvalidationEvents(sciEvents);
    }
  }
    
  //-----------------------------------------------------------------------------
  /**
   * Starts this DeploymentAgent. Our status is read from the status log.  If 
   * the state is active (e.g. we're in the middle of a deployment), then we 
   * transition into an error state saying that an incomplete deployment was 
   * detected.  We keep the status object and wait for the deployment client 
   * to re-establish contact with this agent to continue/resume the deployment.
   *  
   * @throws ServiceException on error 
   */
  public void doStartService() throws ServiceException
  {
    // Without a data directory the agent still runs, but its status cannot survive a restart.
    if (mDataDirectory == null && isLoggingWarning())
    {
      logWarning("dataDirectory property is not set. Deployment status will " +
                 "not be persisted. This can limit the ability to resume a " +
                 "deployment after a server restart.");
    }
    
    //initialize the shadow manager.  It will read any details it needs from 
    //our configuration.
    mShadows = new ShadowManager(this);
    
    // make sure we always have a place to write to
    if (mDataDirectory != null && !mDataDirectory.exists())
    {
      mDataDirectory.mkdirs();
    }
    
    // read the status from the local datadirectory
    Status[] ss = StatusUtil.read(this, mDataDirectory, this);
    // Of several "local-agent" statuses, the one with the newest state timestamp wins, and a
    // warning names each one dropped. With timestamps 100 and 250, 250 is kept and 100 is
    // reported.
    for (int i=0; ss!=null && i < ss.length; i++)
    {
      if (ss[i].getTarget().equals("local-agent"))
      {
        Status oldStatus = null; 
        if (mStatus == null)
        {
          mStatus = ss[i];
        }
        else if (ss[i].getStateTimestamp() > mStatus.getStateTimestamp())
        {
          oldStatus = mStatus;
          mStatus = ss[i];
        }
        else
        {
          oldStatus = ss[i];
        }
        
        if (oldStatus != null && isLoggingWarning())
        {
          logWarning(ResourceUtil.format(RConstants.MULTIPLE_AGENT_STATUSES,
                                         oldStatus));
        }
      }
    }
    
    if (mStatus == null)
    {
      if (isLoggingDebug())
      {
        logDebug("agent starting up with no status : creating new status for agent");
      }
      
      mStatus = StatusUtil.newStatus(this, mDataDirectory, this);
      mStatus.setState(1);
      mStatus.setTarget("local-agent");
      
      
      StatusUtil.update(mStatus);
    }
    else if (mStatus.isStateActive())
    {
      if (isLoggingWarning())
      {
        logWarning(ResourceUtil.format(RConstants.ODD_AGENT_STATUS,
                                       mStatus.getStateString()));
      }
      
      // An active state at startup means a deployment was cut off. The status moves to error 3 but
      // keeps its deployment fields, so the client can resume.
      mStatus.setErrorMsgResourceArguments(mStatus.getStateString());
      mStatus.setState(3);
      mStatus.setErrorMsgResourceKey("ODD_AGENT_STATUS");
      
      
      StatusUtil.update(mStatus);
    }
    
    // read any cluster status entries
    mClusterStatusMap = StatusUtil.readClusterStatuses(this, mDataDirectory, this);
    
    // set the agent's FileDeploymentServer port on the status
    if (mFileDeploymentServer != null)
    {
      // The file deployment server's port is recorded so the status reports where files are
      // received.
      mStatus.setDeploymentAgentLocalPort(mFileDeploymentServer.getPort());
      StatusUtil.update(mStatus);
    }
    
    // This must run after mStatus is set, because it writes switchable information onto it.
    initializeSwitchableDataSources();
  }

  /** 
   * Initializes external data sources so deployment clients can communicate
   * our current live data source, update them after each apply phase, etc 
   */
  public void initializeSwitchableDataSources()
  {    
    Switchable[] switchables;
    String[] switchablePaths;
    
    //record if we have any local switchable VFSes - the status uses these
    //to estimate progress
    mStatus.setDeploymentAgentSwitchableVFS(new ArrayList());
    
    // wrap any SwitchingDataSources in SwitchableDataSources so they're 
    // treated the same as Switchable VFSes; they're put at the "front" 
    // of the array
    if (getSwitchingDataSources() != null)
    {
      // Data sources and stores are merged into one array with the wrappers first. Two data
      // sources and three stores give an array of 5, with wrappers at 0–1 and stores at 2–4.
      int arraySize = getSwitchingDataSources().length;
      if (getSwitchableDataStores() != null)
      {
        arraySize += getSwitchableDataStores().length;
      }
      
      Switchable[] mergedSwitchables = new Switchable[arraySize];
      
      for (int i=0; i < getSwitchingDataSources().length; i++)
      {
        mergedSwitchables[i] = new SwitchableDataSource(getSwitchingDataSources()[i]);
      }
      
      if (getSwitchableDataStores() != null)
      {
        System.arraycopy(getSwitchableDataStores(), 0, mergedSwitchables, getSwitchingDataSources().length, getSwitchableDataStores().length);
      }
      
      // The merged array replaces the configured property. From then on, every reader treats the
      // wrapped data sources exactly like configured stores.
      setSwitchableDataStores(mergedSwitchables);
    }
    
    // The total number of Switchable VFSes and SwitchingDataSources is at least 1
    if (getSwitchableDataStores() != null && getSwitchableDataStores().length > 0)
    {     
      mStatus.setSwitchable(true);
      
      switchables = getSwitchableDataStores();
      switchablePaths = new String[switchables.length];
      for (int i=0; switchables != null && i < switchables.length; i++)
      {
        // Only local file system switchables are listed as VFSes for progress estimates. A wrapped
        // SwitchingDataSource is listed under the path of the data source it wraps.
        if (switchables[i] instanceof SwitchableLocalFileSystem)
        {
          GenericService gs = (GenericService) switchables[i];
          mStatus.addDeploymentAgentSwitchableVFS(gs.getAbsoluteName());
        }
        
        //note, this will include Switchable SwitchableDataSources as well as 
        //Switchable VFSes.
        switchablePaths[i] = (switchables[i] instanceof SwitchableDataSource)
          ? ((SwitchableDataSource)switchables[i]).mDataSource.getAbsoluteName()
          : ((GenericService)switchables[i]).getAbsoluteName();
      }
      mStatus.setSwitchablePaths(switchablePaths);
      
      // A mismatch found at startup puts the agent into error state 3 before any deployment
      // starts.
      verifySwitchableDataStores(0);
    }
    else
    {
      mStatus.setSwitchable(false);
      
      mStatus.setSwitchablePaths(null);
    }
    // update the switchablePaths
    StatusUtil.update(mStatus);
  }
  
  //-----------------------------------------------------------------------------
  /**
   * Stops this DeploymentAgent.  It does nothing.
   *   
   * @throws ServiceException on error
   */
  public void doStopService() throws ServiceException
  {
  }

  
  //-----------------------------------------------------------------------------
  /**
   * Retrieves the DeploymentEventListener instances that is currently 
   * listening for deployment events
   * 
   * @return 
   *          the registered DeploymentEventListener objects.
   */
  public DeploymentEventListener[] getDeploymentEventListeners()
  {
    return mEventListenersArray;
  }

  
  //-----------------------------------------------------------------------------
  /**
   * Adds a listener to this DeploymentAgent.  The listener will be notified 
   * whenever a deployment event is fired by this service. 
   * 
   * @param pListener
   *            the thing that wants to listen.
   */
  public void addDeploymentEventListener(DeploymentEventListener pListener)
  {
    //synchronize on the structure that holds the listeners
    synchronized(mEventListeners)
    {
      // don't add a listener that's already there
      if (mEventListeners.contains(pListener) == false)
      {
        // and add this listener
        mEventListeners.add(pListener);
        
        //build the array from the list.  Note, mTemplateListeners is always and
        //empty array so the toArray() method will create a new array of 
        //the templates class type with the argument list's size
        mEventListenersArray = (DeploymentEventListener[])mEventListeners.toArray(mTemplateListeners);
      }
    }
  }

  
  //-----------------------------------------------------------------------------
  /**
   * Removes a listener from this DeploymentAgent. The listener will no 
   * longer be called for deployment events.
   * 
   * @param pListener
   *            the listener thing to remove
   */
  public void removeDeploymentEventListener(DeploymentEventListener pListener)
  {
    //synchronize on the structure that holds the listeners
    synchronized(mEventListeners)
    {
      // only bother modifying the list if the listener is there
      if (mEventListeners.contains(pListener))
      {
        // remove it
        mEventListeners.remove(pListener);
        
        //build the array from the list.  Note, mTemplateListeners is always and
        //empty array so the toArray() method will create a new array of 
        //the templates class type with the argument list's size
        mEventListenersArray = (DeploymentEventListener[])mEventListeners.toArray(mTemplateListeners);
      }
    }
  }

  
  //-----------------------------------------------------------------------------
  /**
   * Fires the specified event to each registered listener in turn, stopping
   * if a listener interrupts the event.
   * 
   * @param pEvent
   *            an DeploymentEvent to send to the listeners
   *            
   * @throws EventInterruptException
   *            used to handle canceled events
   */
  public void fireDeploymentEvent(DeploymentEvent pEvent)
  {
    DeploymentEventListener listener;
    // Dispatch works on the current array, so listeners added or removed meanwhile affect only
    // later events.
    DeploymentEventListener[] listeners = getDeploymentEventListeners();
    
    // it is possible that we will have an empty listeners array
    if ((listeners != null) && (listeners.length > 0))
    {
      for (int i = 0; i < listeners.length; i++)
      {
        //get the current event listener
        listener = listeners[i];
        try
        {
          //send the event to the listener
          listener.deploymentEvent(pEvent);
        }
        catch (RuntimeException re)
        {
          // A listener that throws a runtime exception is logged, and dispatch continues with the
          // next listener.
          if (isLoggingError())
          {
            logError(RConstants.EVENT_RUNTIME, re);
          }
        }
        // The interrupt is checked after every listener, including one that threw. Listeners after
        // the interrupting one are not called.
        if (pEvent.isInterrupted())
        {
          throw new EventInterruptException(pEvent);
        }
      }
    }
  }
  
  //-----------------------------------------------------------------------------
  /** 
   * Return the agent's current state - the state of the deployment for which it is
   * currently participating.
   */
  public int getState()
  {
    return mStatus.getState();
  }
  
  //-----------------------------------------------------------------------------
  /** 
   * Return the agent's status or current, in flight deployment - from this
   * method's perspective, it is local and refers only to the *active* ATG 
   * cluster.  An ATG cluster is *active* if it most recently deployed to this
   * agent.
   */
  public Status getStatus()
  {
    //So we get a Status object that reflects just the agent info
    ClusterStatus cStat;
    
    // if no cluster status has been set yet, use a new empty one
    if (mStatus.getClusterStatus() == null)
    {
      // Without a cluster status, an empty one is attached, so callers never see a null cluster
      // status.
      cStat = StatusUtil.newClusterStatus();
    }
    else
    {
      cStat = StatusUtil.getSafeCopy(mStatus.getClusterStatus());
    }
    
    Status s = StatusUtil.getSafeCopy(mStatus);
    s.setClusterStatus(cStat);
    
    // Live data store names are written onto the returned status only.
    updateLiveDatastores(s);
    
    return s;
  }
  
  //-----------------------------------------------------------------------------
  /** 
   * Return a copy of the agent's status carrying a copy of the cluster status 
   * of the specified cluster ID.
   */
  public synchronized Status getStatus(String pClusterID)
  {
    //So we get a Status object that reflects just the agent info
    Status s = StatusUtil.getSafeCopy(mStatus);
    
    //get a safe copy of the cluster status
    ClusterStatus cStat = StatusUtil.getSafeCopy(getClusterStatus(pClusterID));
    
    // tack the clusterStatus onto it
    s.setClusterStatus(cStat);
    
    // This method reads the stored agent status without filling in live data store names.
    return s;
  }
  
  
  //-----------------------------------------------------------------------------
  /**
   * Returns the ClusterStatus associated with the supplied cluster ID.  If no
   * ClusterStatus exists for the cluster ID, a new one will be created.
   */
  public ClusterStatus getClusterStatus(String pClusterID)
  {
    ClusterStatus clusterStatus = (ClusterStatus)mClusterStatusMap.get(pClusterID);
    
    // if this is the first interaction from an ATG cluster, create a ClusterStatus
    if (clusterStatus == null)
    {
      // The first contact from a cluster creates a status, persists it and registers it. Merely
      // asking about an unknown ID therefore creates an entry.
      clusterStatus = StatusUtil.newClusterStatus(pClusterID, mDataDirectory, this);
      StatusUtil.update(clusterStatus);
      mClusterStatusMap.put(pClusterID, clusterStatus);
    }
    return clusterStatus;
  }
  
  //-----------------------------------------------------------------------------
  /**
   * Return a list of safecopies of all ClusterStatus objects known to the agent
   */
  public Collection getAllClusterStatus()
  {
    Collection allClusterStatus = new LinkedList();
    Iterator i = mClusterStatusMap.values().iterator();
    ClusterStatus cStat;
    while (i.hasNext())
    {
      cStat = (ClusterStatus)i.next();
      allClusterStatus.add(StatusUtil.getSafeCopy(cStat));
    }
    
    return allClusterStatus;
  }
  
  /**
   * Accept a command from a remote deployment client and return a Status 
   * object that represents our current state of affairs with regard to the 
   * command.
   */
  public Status handleCommand(Map pCommandPacket)
  {
    int cmd;
    try
    {
      // DPLY_CMD_COMMAND must hold an Integer, because it is unboxed directly.
      cmd = ((Integer)pCommandPacket.get("DPLY_CMD_COMMAND")).intValue();

      switch (cmd)
      {
        case 1:
          return reset(pCommandPacket);
        
        case 101: 
          return initializeSnapshot(pCommandPacket);
          
        case 201:
          return lockAgent(pCommandPacket);
          
        case 301: 
          return prepareDeployment(pCommandPacket);
          
        case 402:
          return doneCreate(pCommandPacket);
          
        case 501:
        case 502:
        case 601:
        case 701:
        case 704:
          // All five commands are handled alike: after the deployment check, the agent simply
          // reports its status.
          return abortApply(pCommandPacket);
          
        case 802:
          return prepareSwitch(pCommandPacket);
              
        case 801:
          return activateDeployment(pCommandPacket);
          
        case 804:
          return abortActivate(pCommandPacket);
          
        case 2:
          return unlockAgent(pCommandPacket);
          
        case 901:
          return stopDeployment(pCommandPacket);
        
        case 4:
          return recoverAgent(pCommandPacket);
          
        case 1002:
          return setClusterDestinations(pCommandPacket);
          
        case 1401:
          return verifyFile(pCommandPacket);
        
        case 1001:
          return setAgentStatus(pCommandPacket);
        
        case 1201:
          return cancelDeployment(pCommandPacket);
        
        case 1003:
          return switchDatastores(pCommandPacket);
          
        default:
          // An unknown command changes nothing. It gets a fresh status in state 3 carrying the
          // command and server name.
          if (isLoggingInfo())
          {
            logInfo(ResourceUtil.format(RConstants.UNKNOWN_DEPLOYMENT_COMMAND, pCommandPacket.get("DPLY_CMD_COMMAND"), pCommandPacket.get("DPLY_CMD_SERVER_NAME")));
          }
          //return an error Status
          Status s = StatusUtil.newStatus(3);
          s.setErrorMsgResourceKey("UNKNOWN_DEPLOYMENT_COMMAND");
          s.setErrorMsgResourceArguments(pCommandPacket.get("DPLY_CMD_COMMAND"), pCommandPacket.get("DPLY_CMD_SERVER_NAME"));
          return s;
      }
    }
    catch(EventInterruptException eie)
    {
      // An interrupted event is recorded on the agent status, and the caller receives the
      // resulting status.
      eie.handleInterrupt(mStatus);
      return getStatus();
    }
  }
  
  protected Servlet createAdminServlet(){return new AdminServlet(this, getNucleus());}
  /**
   * The deployment agent admin servlet
   */
  class AdminServlet extends ServiceAdminServlet
  {
    public AdminServlet(DeploymentAgent pService, Nucleus pNucleus)
    {
      super(pService, pNucleus);
    }
    
    /**
     * Print our info to the supplied ServletOutputStream
     */
    @Override
    protected void printAdmin(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletOutputStream pOut) 
      throws ServletException, IOException
    {
      DeploymentAgent agent = (DeploymentAgent)mService;
      
      String deployedSnapshot = null;
      long deployedSnapshotTimestamp = 0;
      String lastDeployedClusterID = null;
      //if we're in the middle of a deployment
      String deploymentToSnapshot = null;
      String deploymentFromSnapshot = null;
      
      // Snapshot fields are shown only while a cluster status is attached. Otherwise they print as
      // "null".
      if (mStatus.getClusterStatus() != null)
      {
        deployedSnapshot = mStatus.getDeployedSnapshot();
        deployedSnapshotTimestamp = mStatus.getDeployedSnapshotTimestamp();
        lastDeployedClusterID = mStatus.getLastDeployedClusterID();
        deploymentToSnapshot = mStatus.getDeploymentToSnapshot();
        deploymentFromSnapshot = mStatus.getDeploymentFromSnapshot();
      }

      pOut.println("<H3>Agent Status Detail</H3>");
      pOut.println("<TABLE BORDER>");
      pOut.println("<TR><TH>Status Property</TH><TH>Value</TH></TR>");
      pOut.println("<TR><TD>target</TD><TD>"+escapeHtml(mStatus.getTarget())+"</TD></TR>");
      pOut.println("<TR><TD>deployedSnapshot</TD><TD>"+escapeHtml(deployedSnapshot)+"</TD></TR>");
      // A timestamp of zero or less is shown as text rather than as the 1970 date.
      pOut.println("<TR><TD>deployedSnapshotTimestamp</TD><TD>"+(deployedSnapshotTimestamp <= 0 ? "no deployed snapshot for timestamp" : new Date(deployedSnapshotTimestamp).toString())+"</TD></TR>");
      pOut.println("<TR><TD>lastDeployedClusterID</TD><TD>"+escapeHtml(lastDeployedClusterID)+"</TD></TR>");
      pOut.println("<TR><TD>switchable</TD><TD>"+mStatus.isSwitchable()+"</TD></TR>");
      
      pOut.println("<TR><TD>current live data store</TD><TD>"+getCurrentLiveDataStore()+"</TD></TR>");
      pOut.println("<TR><TD>state</TD><TD>"+mStatus.getState()+"</TD></TR>");
      pOut.println("<TR><TD>stateString</TD><TD>"+mStatus.getStateString()+"</TD></TR>");
      pOut.println("<TR><TD>stateTimestamp</TD><TD>"+new Date(mStatus.getStateTimestamp())+"</TD></TR>");
      pOut.println("<TR><TD>previousState</TD><TD>"+mStatus.getPreviousState()+"</TD></TR>");
      pOut.println("<TR><TD>previousStateString</TD><TD>"+Status.stateToString(mStatus.getPreviousState())+"</TD></TR>");
      pOut.println("<TR><TD>errorMessage</TD><TD>"+escapeHtml(mStatus.getErrorMessage())+"</TD></TR>");
      if (mStatus.getDeploymentID() != null)
      {
        String type = "type unset";
        if (mStatus.getDeploymentType() == 1) type = "FULL";
        if (mStatus.getDeploymentType() == 2) type = "INCREMENTAL";
  
        String mode = "mode unset";
        if (mStatus.getDeploymentMode() == 10) mode = "ONLINE";
        if (mStatus.getDeploymentMode() == 11) mode = "SWITCH";

        pOut.println("<TR><TD>deploymentID</TD><TD>"+escapeHtml(mStatus.getDeploymentID())+"</TD></TR>");        
        // if we're not idle, we're in the middle of deploying or awaiting instructions from the client
        if (mStatus.getState() != 1 && mStatus.getClusterStatus() != null)
        {
          pOut.println("<TR><TD>currently deploying cluster</TD><TD>"+escapeHtml(mStatus.getClusterStatus().getClusterID())+"</TD></TR>");
        }
        pOut.println("<TR><TD>deploymentBeginTimestamp</TD><TD>"+new Date(mStatus.getDeploymentBeginTimestamp())+"</TD></TR>");
        pOut.println("<TR><TD>deploymentToSnapshot</TD><TD>"+escapeHtml(deploymentToSnapshot)+"</TD></TR>");
        pOut.println("<TR><TD>deploymentFromSnapshot</TD><TD>"+escapeHtml(deploymentFromSnapshot)+"</TD></TR>");
        pOut.println("<TR><TD>deploymentType</TD><TD>"+type+"</TD></TR>");
        pOut.println("<TR><TD>deploymentMode</TD><TD>"+mode+"</TD></TR>");
        pOut.println("<TR><TD>deploymentServer</TD><TD>"+escapeHtml(mStatus.getDeploymentServer())+"</TD></TR>");
        pOut.println("<TR><TD>deploymentCreateInitiator</TD><TD>"+escapeHtml(mStatus.getDeploymentCreateInitiator())+"</TD></TR>");
        pOut.println("<TR><TD>deploymentStopInitiator</TD><TD>"+escapeHtml(mStatus.getDeploymentStopInitiator())+"</TD></TR>");
        pOut.println("<TR><TD>agent live data store at deployment start</TD><TD>"+escapeHtml(mStatus.getDeploymentAgentInitialLiveDataStore())+"</TD></TR>");
        pOut.println("<TR><TD>deploymentCommitted</TD><TD>"+mStatus.isDeploymentCommitted()+"</TD></TR>");
        pOut.println("<TR><TD>deploymentSwitched</TD><TD>"+mStatus.isDeploymentSwitched()+"</TD></TR>");
      }
      pOut.println("</TABLE>");
      pOut.println("<BR>");

      
      
      // Any delete request is handled before the listing, so a deleted cluster is no longer shown.
      requestClusterDelete(pRequest,pOut,agent);

      Collection clusters = mClusterStatusMap.values();
      
      pOut.println("<H3>Cluster Status Detail</H3>");
      
      if (clusters.isEmpty())
      {
        pOut.println("No ATG clusters are configured to deploy to this agent");
      }
      
      ClusterStatus cStat;
      Iterator cItr = clusters.iterator();
      while (cItr.hasNext())
      {
        cStat = (ClusterStatus) cItr.next();
        
        pOut.println("<P><B>Cluster ID: </B>"+escapeHtml(cStat.getClusterID()));

        pOut.println("<TABLE BORDER>");
        pOut.println("<TR><TH>Cluster Status Property</TH><TH>Value</TH></TR>");
        
        pOut.println("<TR><TD>clusterStatus</TD><TD>"+ cStat.getClusterStateString() +"</TD></TR>");
        pOut.println("<TR><TD>assetDestinations</TD><TD>");
        
        Set dests = cStat.getAssetDestinations();
        if (dests != null)
        {
          Iterator dItr = dests.iterator();
          String dest ;
          while (dItr.hasNext())
          {
            dest = (String)dItr.next();
            pOut.println(escapeHtml(dest) + "<BR>");
          }
          pOut.println("</TD></TR>");
        }
        pOut.println("<TR><TD>deployedSnapshotID</TD><TD>"+ escapeHtml(cStat.getDeployedSnapshot()) +"</TD></TR>");
        pOut.println("<TR><TD>deployedSnapshotTimestamp</TD><TD>"+ new Date(cStat.getDeployedSnapshotTimestamp()) +"</TD></TR>");
        pOut.println("<TR><TD>deploymentToSnapshot</TD><TD>"+ escapeHtml(cStat.getDeploymentToSnapshot()) +"</TD></TR>");
        pOut.println("<TR><TD>deploymentFromSnapshot</TD><TD>"+ escapeHtml(cStat.getDeploymentFromSnapshot()) +"</TD></TR>");
        if (cStat.getDeploymentProjectIDs() != null && cStat.getDeploymentProjectIDs().length != 0)
        {          
          String[] projectIDs = cStat.getDeploymentProjectIDs();
          pOut.println("<TR><TD>deploymentProjectIDs</TD><TD>");
          for (int i = 0; i < projectIDs.length; i++)
          {
            pOut.println(escapeHtml(projectIDs[i]) + "<BR>");
          }
          pOut.println("</TD></TR>");
        }
        
        pOut.println("</TABLE>");
        
        // allow them to request a delete of the cluster status data
        pOut.print("<form action=\"");
        pOut.print(formatServiceName(pRequest.getPathInfo(), pRequest));
        pOut.println("\" method=POST>");
        // The ID is escaped because it lands inside a quoted attribute.
        pOut.println("<input type=hidden name=cID value="+'"'+escapeHtml(cStat.getClusterID())+'"'+">");
        pOut.println("<input type=submit name=submit value="+'"'+"Delete " + escapeHtml(cStat.getClusterID()) +'"'+">");
        pOut.println("</form>");
        pOut.println("<BR>");
      }
      
      super.printAdmin(pRequest, pResponse, pOut);
    }
    
    /**
     * Handles the Cluster status delete request from the user
     */
    protected void requestClusterDelete(HttpServletRequest pRequest,
                                        ServletOutputStream pOut, 
                                        DeploymentAgent pAgent)
      throws ServletException, IOException
    {
      String clusterID = pRequest.getParameter("cID");
      if (clusterID != null)
      {
        try
        {
          ClusterStatus cStat = pAgent.getClusterStatus(clusterID);
          // getClusterStatus creates and persists an entry when the ID is unknown, so deleting an
          // unknown ID creates it and then deletes it again.
          pAgent.mClusterStatusMap.remove(clusterID);
          StatusUtil.delete(cStat);
        }
        catch(Exception e)
        {
          pOut.println("Failed to delete the cluster status: <B>"+escapeHtml(e)+"</B>");
        }
      }
    }

    /**
     * Returns the string form of the value with HTML special characters
     * replaced by character entities.
     */
    private String escapeHtml(Object pValue)
    {
      // A null value becomes "null". For example, a<"b" becomes a&lt;&quot;b.
      String s = String.valueOf(pValue);
      StringBuilder sb = new StringBuilder(s.length());
      for (int i = 0; i < s.length(); i++)
      {
        char c = s.charAt(i);
        switch (c)
        {
          case '&': sb.append("&amp;"); break;
          case '<': sb.append("&lt;"); break;
          case '>': sb.append("&gt;"); break;
          case '"': sb.append("&quot;"); break;
          case '\'': sb.append("&#39;"); break;
          default: sb.append(c);
        }
      }
      return sb.toString();
    }
  }

  /**
   * Logs the error, moves the agent status to the given error state and
   * records the error details on it.
   */
  void errorUpdate(int pErrorCode, String pKey, Object[] pArgs, Throwable pError)
  {
    if (isLoggingError())
    {
      // The message text is built only when error logging is on. The status fields below are set
      // either way.
      String msg = ResourceUtil.getStringResource(pKey);
      if (pArgs != null)
      {
        msg = ResourceUtil.format(msg, pArgs);
      }
      if (pError == null)
      {
        logError(msg);
      }
      else
      {
        logError(msg, pError);
      }
    }
    mStatus.setState(pErrorCode);
    // A null key, null arguments or a null throwable leaves the previous values on the status in
    // place.
    if (pKey != null)
    {
      mStatus.setErrorMsgResourceKey(pKey);
    }
    if (pArgs != null)
    {
      mStatus.setErrorMsgResourceArguments(pArgs);
    }
    if (pError != null)
    {
      mStatus.setErrorCausedByException(pError);
    }
    StatusUtil.update(mStatus);
  }
  
  /**
   * Implementation of the reset command.  "Resets" the deployment agent, 
   * essentially freeing it up for another deployment. 
   */
  Status reset(Map pCommandPacket)
  {
    String clusterID = (String)pCommandPacket.get("DPLY_CMD_CLUSTER_ID");
    // we got a reset, but our state is idle - just make the given cluster 
    //the active one and return the agent's status
    if (mStatus.getState() == 1)
    {
      // When the agent is idle, a reset only makes the named cluster the active one.
      synchronized(mStatus)
      {
        ClusterStatus cStat = getClusterStatus(clusterID);
        if (cStat != null)
        {
          cStat.setClusterState(1);
          mClusterStatusMap.put(cStat.getClusterID(), cStat);
          // write it to wherever cluster statuses are stored
          StatusUtil.update(cStat);
          // set the cluster status in the agent status
          mStatus.setClusterStatus(cStat);
          // write the agent status again
          StatusUtil.update(mStatus);
        }
      }
      return getStatus();
    }
    
    // another cluster is deploying to us
    if (mStatus.getClusterStatus() != null &&
       !mStatus.getClusterStatus().getClusterID().equals(clusterID))
    {
      // A reset from a cluster other than the active one is refused, and nothing changes.
      return StatusUtil.newStatus(203, "AGENT_LOCKED");
    }
    
    // we're not idle, but someone reset us - get who's doing the resetting 
    //so we can give them a warning...
    String resetID = (String)pCommandPacket.get("DPLY_CMD_USER_ID");
    String serverName = (String)pCommandPacket.get("DPLY_CMD_SERVER_NAME");
    
    if (isLoggingWarning())
    {
      logWarning(ResourceUtil.format(RConstants.AGENT_RESET, resetID, serverName));
    }
    
    // synchronize so there is no contention for the ClusterStatus of a given 
    //cluster
    synchronized(mStatus)
    {
      ClusterStatus cStat = mStatus.getClusterStatus();
      
      // we have already committed a deployed snapshot and need to clear it
      if (mStatus.isDeploymentCommitted() && cStat != null)
      {
        // A committed deployment may have been cut off part way, so its deployed snapshot is no
        // longer trusted.
        cStat.setDeployedSnapshot(null);
      }
      
      // set the cluster state, so we can reset it 
      if (cStat != null)
      {
        cStat.setClusterState(1);
        mClusterStatusMap.put(cStat.getClusterID(), cStat);
        // write it to wherever cluster statuses are stored
        StatusUtil.update(cStat);
      }
      
      // reset the agent
      StatusUtil.update(mStatus, 1);
    }
    return getStatus();
  }  
  
  /**
   * Locks the agent for a deployment from the given cluster, unless another
   * deployment or cluster already holds it.
   */
  Status lockAgent(Map pCommandPacket)
  {
    String createInitiator = (String)pCommandPacket.get("DPLY_CMD_USER_ID");
    String serverName = (String)pCommandPacket.get("DPLY_CMD_SERVER_NAME");
    String deploymentID = (String)pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    // This value is unboxed in the recovery check below, so the packet must carry
    // DPLY_CMD_RECOVERING.
    Boolean recovering = (Boolean)pCommandPacket.get("DPLY_CMD_RECOVERING");
    
    String clusterID = (String)pCommandPacket.get("DPLY_CMD_CLUSTER_ID");
    Long deployStartTime = (Long)pCommandPacket.get("DPLY_CMD_DEPLOYMENT_START_TIME");
    ClusterStatus cStat;
    synchronized(mStatus)
    {
      // The lock is refused only when three things are all true: the agent is not idle, it holds
      // a deployment other than the one the command names, and a different cluster is active. The
      // same deployment ID arriving from another cluster passes this check.
      if (mStatus.getState() != 1 &&
         //we're mid deployment
         (mStatus.getDeploymentID() != null &&
          !mStatus.getDeploymentID().equals(deploymentID) &&
         //and it's not us
          mStatus.getClusterStatus() != null &&
         //and we have an active cluster
          !mStatus.getClusterStatus().getClusterID().equals(clusterID)))
         //and it's another cluster
        {
        return StatusUtil.newStatus(203, "AGENT_LOCKED");
        }
      
      //if we're trying to recover a different deployment from a different 
      //cluster, bail
      if (recovering && 
          (mStatus.getDeploymentID() != null &&
           !mStatus.getDeploymentID().equals(deploymentID)) &&
           !mStatus.getClusterStatus().getClusterID().equals(clusterID))
      {
        errorUpdate(203, "AGENT_CHANGED", null, null);
        return getStatus();
      }
      
      // make sure that no other cluster holds the lock
      Iterator cItr = mClusterStatusMap.values().iterator();
      // Any other cluster whose cluster state is 2 blocks the lock, whatever the agent state is.
      // That cluster's ID is returned as the error argument, and the agent's own message key is
      // used.
      while (cItr.hasNext())
      {
        cStat = (ClusterStatus)cItr.next();
        if (!cStat.getClusterID().equals(clusterID)  &&
             cStat.getClusterState() == 2)
        {
          Status s = StatusUtil.newStatus(203, "AGENT_LOCKED_CLUSTER");
          s.setErrorMsgResourceArguments(cStat.getClusterID());
          s.setUseAgentErrorMsgResourceKey(true);
          return s;
        }
      }
      
      // get the cluster status for the cluster id - create a new one if appropriate
      cStat = getClusterStatus(clusterID);
      
      // if this is a different deployment than the one on the agent, start over
      if (mStatus.getDeploymentID() != null && !mStatus.getDeploymentID().equals(deploymentID))
      {
        //Blank out our deployment status and our cluster status.
        StatusUtil.deploymentReset(mStatus);
        // When a new deployment ID arrives, both the agent and cluster deployment fields are
        // cleared. Only then is the client's optional start time applied, so the reset does not
        // wipe it.
        StatusUtil.deploymentReset(cStat);
        
        //If the client has sent us a custom start time, store it.
        if (deployStartTime != null)
        {
          mStatus.setDeploymentBeginTimestamp(deployStartTime.longValue());
        }
      }
      
      // set the cluster state, so we can reset it later if things go 
      //South and we need to reset the deployment agent
      cStat.setClusterState(2);
      
      // This in-memory state is set first; the final StatusUtil.update call below writes the agent
      // status with 202.
      mStatus.setState(201);
      mStatus.setClusterStatus(cStat);
      mStatus.setDeploymentCreateInitiator(createInitiator);
      mStatus.setDeploymentServer(serverName);
      mStatus.setDeploymentID(deploymentID);
      
      // write the cluster status to wherever cluster statuses  are stored
      StatusUtil.update(cStat);
      
      // write it to where the agent status is stored
      StatusUtil.update(mStatus, 202);
    }
    return getStatus();
  }
  
  //-----------------------------------------------------------------------------
  /**
   * Implementation of the snapshot initialization command.  Records the given
   * snapshot as the deployed snapshot of the cluster and returns to idle.
   */
  Status initializeSnapshot(Map pCommandPacket)
  {
    // The value handed back by the return inside the try is computed before this finally block
    // runs. The caller therefore sees the state set just above, while the persisted agent and
    // cluster status both end idle.
    synchronized(mStatus)
    {
      //get the snapshot
      String snapshot = (String)pCommandPacket.get("DPLY_CMD_SNAPSHOT");
      String clusterID = (String)pCommandPacket.get("DPLY_CMD_CLUSTER_ID");
      
      if (isLoggingInfo())
      {
        logInfo(ResourceUtil.format(RConstants.SNAPSHOT_INITIALIZATION, 
                                    mStatus.getDeployedSnapshot(),
                                    snapshot, 
                                    clusterID));
      }
      try
      {
        ClusterStatus clusterStatus = getClusterStatus(clusterID);
        
        clusterStatus.setDeployedSnapshot(snapshot);
        
        StatusUtil.update(clusterStatus);
        
        mStatus.setClusterStatus(clusterStatus);
        // update and move to idle AFTER we've tried to set the snapshot
        mStatus.setState(101);
        
        StatusUtil.update(mStatus);
        
        return getStatus();
      }
      finally
      {
        // return to the rest period
        ClusterStatus cStat = mStatus.getClusterStatus();
        cStat.setClusterState(1);
        StatusUtil.update(cStat);
        StatusUtil.update(mStatus, 1);
      }
    }
  }
  
  //-----------------------------------------------------------------------------
  /**
   * Implementation of the prepare command.  At this point, we know that we 
   * have to participate in the deploy for good or ill, and the client sent 
   * us the details of the deployment.
   */
  Status prepareDeployment(Map pCommandPacket)
  {
    String deploymentID = (String)pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    String clusterID = (String)pCommandPacket.get("DPLY_CMD_CLUSTER_ID");

    //Check if our status is locked and that we're trying to recover from a different 
    //deployment than we're supposed to be in the middle of doing.
    if (mStatus.getDeploymentID() != null &&                    //we have participated before
        !mStatus.getDeploymentID().equals(deploymentID) &&      //this command is for a different deployment
        !mStatus.getClusterStatus().getClusterID().equals(clusterID))
    {
      return StatusUtil.newStatus(203, "AGENT_LOCKED");
    }

    // set the state and write it 
    StatusUtil.update(mStatus, 301);
    
    //make sure we're not a 3.x Client.
    String protoVersion = (String)pCommandPacket.get("DPLY_CMD_PROTOCOL_VERSION");
    
    //get the deployment type
    Integer type = (Integer)pCommandPacket.get("DPLY_CMD_TYPE");
    //get the deployment mode
    Integer mode = (Integer)pCommandPacket.get("DPLY_CMD_MODE");
    //get the projects to deploy
    String[] projects = (String[])pCommandPacket.get("DPLY_CMD_PROJECTS");
    //get the from snapshot
    String fromSnapshot = (String)pCommandPacket.get("DPLY_CMD_FROM_SNAPSHOT");
    //get the to snapshot
    String toSnapshot = (String)pCommandPacket.get("DPLY_CMD_SNAPSHOT");
    //get if this is a resume
    Boolean resume = (Boolean)pCommandPacket.get("DPLY_CMD_RESUME");
    //get if this is a rollback
    Boolean rollback = (Boolean)pCommandPacket.get("DPLY_CMD_ROLLBACK");
    //get the principal responsibility list
    String[] principal = (String[])pCommandPacket.get("DPLY_CMD_PRINCIPAL");
    //the assets to exclude from deployment
    String[] excludes  = (String[])pCommandPacket.get("DPLY_CMD_EXCLUDE_ASSET ");
    //the assets to include in deployment
    String[] includes  = (String[])pCommandPacket.get("DPLY_CMD_INCLUDE_ASSET ");
    //the main destinations for assets
    Set destinations   = (Set)pCommandPacket.get("DPLY_CMD_ASSET_DESTINATIONS");
    //whether this is a oneoff deployment
    Boolean isOneoff   = (Boolean)pCommandPacket.get("DPLY_CMD_ONEOFF");
    // Once the protocol matches, resume, rollback and isOneoff are unboxed by the checks below.
    // The packet must therefore carry all three.
    ClusterStatus cStat;
    
    //if you are not a 3.x Client, then proceed
    if (protoVersion != null && protoVersion.equals("Hydra")) 
    {
      // if this is 
      // 1) the first deployment to this ATG cluster
      // 2) an INCREMENTAL deployment
      // 3) and it's not 
      //    a) a resume
      //    b) a rollback
      //    c) a 1-off deployment
      // then we should cancel the deployment
      if (mStatus.getClusterStatus().getDeployedSnapshot() == null && 
          type.intValue() == 2 &&
          resume == false && rollback == false && 
          isOneoff == false)
      {
        // formulate our error
        errorUpdate(303, "ONLY_FULL_WHEN_NO_SNAPSHOT", null, null);
        // deployment cannot continue, return out
        return getStatus();
      }

      // The incremental-only-when-no-snapshot rule above uses type 2, which the admin page labels
      // INCREMENTAL. A cluster with no deployed snapshot must take a full deployment, unless this
      // is a resume, rollback or one-off deployment.
      if (isLoggingDebug())
      {
        if (rollback == false)
        {
          if(mResume == false && resume == true)
          {
            logDebug("RESUME deployment");
          }
          if(mResume == true && resume == true)
          {
            logDebug("RESUME-RESUME deployment");
          }
        }
        //rollback
        else if (resume == false)
        {
          logDebug("ROLLBACK deployment");
        }
        //rollback-resume
        else
        {
          logDebug("RESUME-ROLLBACK deployment");
        }
      }    
      cStat = mStatus.getClusterStatus();

      if (cStat == null)
      {
        cStat = getClusterStatus(clusterID);
      }
      cStat.setDeploymentProjectIDs(projects);
      cStat.setDeploymentToSnapshot(toSnapshot);
      cStat.setDeploymentFromSnapshot(fromSnapshot);
      
      //Unwrap any secure destinations to their delegate repositories and 
      //make sure none of them is a destination of another cluster.
      //In other words, make sure this is a 1:1 repository/target association.
      Set unwrapped = unwrapSecureDestinations(destinations);
      if (unwrapped != null)
      {
        Iterator dItr = unwrapped.iterator();
        String destination;
        String responsibleCluster;
        while (dItr.hasNext())
        {
          destination = (String)dItr.next();
          // Despite its name, this call returns the ID of another cluster that already lists the
          // destination. A null result means the destination belongs to this cluster alone.
          responsibleCluster = isDestinationUniqueToTarget(destination, clusterID);
          if (responsibleCluster != null)
          {
            errorUpdate(303, 
              "errorMultipleClustersForRepository",  //NOI18N
              new String[]{destination, responsibleCluster}, 
              null);

            //force agent to include error message resource key and arguments
            mStatus.setUseAgentErrorMsgResourceKey(true);
            // The copy is taken while the flag is on, so the returned status carries the agent's
            // message key and arguments. The live status then goes back to ATG-only messages.
            Status safeCopy = getStatus();
            
            //set it back to forcing only ATG messages
            mStatus.setUseAgentErrorMsgResourceKey(false);
            return safeCopy;
          }
        }
      }
      cStat.setAssetDestinations(unwrapped);
      
      mStatus.setDeploymentType(type == null ? -1 : type.intValue());
      mStatus.setDeploymentMode(mode == null ? -1 : mode.intValue());
      mResume = resume.booleanValue();
      mStatus.setDeploymentRollback(rollback.booleanValue());
    
      // Both flags are rebuilt from scratch for every deployment. For example, ["VFS"] gives
      // repository false and VFS true, ["ALL"] gives both true, and a null or empty list leaves
      // both false.
      mPrincipalRepository = false;
      mPrincipalVFS = false;
      String prin;
      for (int i=0; principal!=null && i<principal.length; i++)
      {
        prin = principal[i];
        if(prin.equals("REPOSITORY"))
        {
          mPrincipalRepository = true;
        }
        else if (prin.equals("VFS"))
        {
          mPrincipalVFS = true;
        }
        else if (prin.equals("ALL"))
        {
          mPrincipalVFS = true;
          mPrincipalRepository = true;
        }
        else if (prin.equals("NONE"))
        {
          mPrincipalRepository = true;
        }
      }

      // Empty arrays are stored as null, so the responsibility checks only need a null test.
      mExcludedAssets = (excludes!=null && excludes.length>0)?excludes:null;
      mIncludedAssets = (includes!=null && includes.length>0)?includes:null;

      //if we're trying to re-deploy, we need to clean up from the previous failed 
      //deployment.
      if (resume || rollback)
      {
        // if prepare switch is running, abort it
        if (mSwitchThread != null)
        {
          mSwitchThread.mAbort = true;
        }
        //wait for prepare switch to finish
        while (mSwitchThread != null && mSwitchThread.isRunning())
        {
          try{Thread.sleep(250);}
          catch(InterruptedException ie){}
        }
      }
      //this is a new deployment, not a resume, make note of the live
      //datastore in case we need to roll back. If it's a rollback, we 
      //don't record it.
      if ((getSwitchableDataStores() != null &&
         getSwitchableDataStores().length > 0) &&
          mStatus.getDeploymentAgentInitialLiveDataStore() == null && 
          !rollback)
      {
        //validate that all switchable datastores are switched in the same way
        verifySwitchableDataStores(301);
        // On a mismatch the method returns before the cluster status is written. The agent stays
        // in the error state set by the verification.
        if (mStatus.isStateError())
        {
          return getStatus();
        }
        //get the current live datastore, assume that all datastores are switched
        //in the same way, we check that programatically
        String live = getSwitchableDataStores()[0].getLiveDataStoreName();
        // The initial live store is recorded only if none is recorded yet and this is not a
        // rollback. A resume therefore keeps the name captured when the deployment first started.
        mStatus.setDeploymentAgentInitialLiveDataStore(live);
        boolean isSCIEnabled = isSelectiveCacheInvalidationEnabled();
        mStatus.setSelectiveCacheInvalidationEnabled(isSCIEnabled);        
      }
    }
    else //protocol mismatch
    {
      // Any protocol other than "Hydra", including a missing one, ends here. The state written as
      // 301 above is then replaced by the error state.
      errorUpdate(303, 
        "PROTOCOL_MISMATCH",                //NOI18N
        new Object[]{protoVersion, "Hydra"}, 
        null);
      return getStatus();
    }

    // write the cluster status to wherever cluster statuses  are stored so the
    //destinations and snapshot for each cluster is known
    StatusUtil.update(cStat);
    
    // The cluster status is written first so that its destinations and target snapshot are on
    // record before the agent status moves on.
    StatusUtil.update(mStatus, 302);
    return getStatus();
  }

  //-----------------------------------------------------------------------------
  /**
   * Implementation of the doneCreate deployment status.  
   * update agent status with affected item types from the creation phase
   */
  Status doneCreate(Map pCommandPacket)
  {
    String deploymentID = (String)pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    String clusterID = (String)pCommandPacket.get("DPLY_CMD_CLUSTER_ID");

    //Check if our status is locked and that we're trying to recover from a different 
    //deployment than we're supposed to be in the middle of doing.
    if (mStatus.getDeploymentID() != null &&                    //we have participated before
        !mStatus.getDeploymentID().equals(deploymentID) &&      //this command is for a different deployment
        !mStatus.getClusterStatus().getClusterID().equals(clusterID))
    {
      return StatusUtil.newStatus(203, "AGENT_LOCKED");
    }
    //get the affected item types
    Map affectedTypes = (Map)pCommandPacket.get("DPLY_CMD_AFFECTED_TYPES");
    
    if (affectedTypes != null)
    {
      mStatus.setAffectedItemTypes(affectedTypes);
      
      StatusUtil.update(mStatus);
    }
    else
    {
      // A missing affected-types map is replaced in memory by an empty one without being
      // persisted.
      mStatus.setAffectedItemTypes(new Hashtable());
    }
    return getStatus();
  }  
  
  /**
   * Implementation of the abort apply commands.  Checks that the command is for
   * our deployment and returns our status.
   */
  Status abortApply(Map pCommandPacket)
  {
    String deploymentID = (String)pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");

    //Check if our status is locked and that we're trying to error from a different 
    //deployment than we're supposed to be in the middle of doing.
    if (mStatus.getDeploymentID() != null &&                    //we have participated before
        !mStatus.getDeploymentID().equals(deploymentID))         //this command is for a different deployment
     {
       // Unlike the other commands, only the deployment ID is checked here, not the cluster.
       return StatusUtil.newStatus(203, "AGENT_LOCKED");
     }
    
    // the client told us it is aborting, nothing else to do
    
    return getStatus();
  }
  
  
  /**
   * Implementation of the prepare switch command.  
   * Apply is done for this agent and cluster, we're starting the switch
   */
  Status prepareSwitch(Map pCommandPacket)
  {
    String deploymentID = (String)pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    String clusterID = (String)pCommandPacket.get("DPLY_CMD_CLUSTER_ID");
    
    //Check if our status is locked and that we're trying to recover from a different 
    //deployment than we're supposed to be in the middle of doing.
    if (mStatus.getDeploymentID() != null &&                    //we have participated before
        !mStatus.getDeploymentID().equals(deploymentID) &&      //this command is for a different deployment
        !mStatus.getClusterStatus().getClusterID().equals(clusterID))
    {
      return StatusUtil.newStatus(203, "AGENT_LOCKED");
    }
    
    //update the agent state
    StatusUtil.update(mStatus, 801);
    
    // switch in a new thread; the client polls for completion of the switching.
    if (mStatus.isSelectiveCacheInvalidationEnabled())
    {
      SelectiveCacheInvalidationEvent[] eventsInCommand = (SelectiveCacheInvalidationEvent[])pCommandPacket.get("DPLY_CMD_SCIEVENTS");
      SelectiveCacheInvalidationEvent[] events = eventsInCommand;
      if (isDebugSCIEvent() && isLoggingDebug())
      {
        logDebug("prepareSwitch(): sciEvents=");
        logDebug(SelectiveCacheInvalidationEvent.dumpEvents(events));
      }

      // Process the event to determine which items to invalidate
      if (getSCIAgentService() != null)
      {
        // Events returned by the SCI agent service replace the ones from the command, and may come
        // back null. The deployment ID is read from a fresh status copy.
        events = getSCIAgentService().updateEvents(getStatus().getDeploymentID(), events);        
        if (isDebugSCIEvent() && isLoggingDebug())
        {
          logDebug("SCIAgentService.udpateEvents(): sciEvents=");
          logDebug(SelectiveCacheInvalidationEvent.dumpEvents(events));
        }
      }      
      if (isCacheWarmingEnabled() && (getCacheWarmingService() != null))
      {
        if (events != null)
        {    
          if(isLoggingDebug()){logDebug("prepareSwitch(): cacheWarmingEnabled=true SCIEnabled=true sciEvents!=null");}
          for (SelectiveCacheInvalidationEvent event : events)
          {
            event.setCacheWarmingService(getCacheWarmingService());
          }
        }
        else if (eventsInCommand != null)
        {   
          // The service returned no events but the command had some. A single empty event is still
          // passed along so the switch thread has something to carry the cache warming service. If
          // neither side had events, nothing is added.
          if(isLoggingDebug()){logDebug("prepareSwitch(): cacheWarmingEnabled=true SCIEnabled=true sciEvents==null");}
          SelectiveCacheInvalidationEvent event = new SelectiveCacheInvalidationEvent();
          event.setCacheWarmingService(getCacheWarmingService());
          events = new SelectiveCacheInvalidationEvent[] { event };
        }
      }
      
      // The switch runs on its own thread. The returned status reflects only the state written
      // above, and the client polls for completion.
      mSwitchThread = new PrepareSwitchThread(this, events);
    }
    else if (!isCacheWarmingEnabled())
    {
      // This branch covers no selective cache invalidation and no cache warming, so the thread is
      // built without events.
      mSwitchThread = new PrepareSwitchThread(this);
    }
    else // no SCI, but cache warming enabled
    {   
      if(isLoggingDebug()){logDebug("prepareSwitch(): cacheWarmingEnabled=true SCIEnabled=false");}
      // Cache warming without selective cache invalidation: a bare event exists only to carry the
      // warming service into the switch thread.
      SelectiveCacheInvalidationEvent event = new SelectiveCacheInvalidationEvent();
      event.setCacheWarmingService(getCacheWarmingService());
      mSwitchThread = new PrepareSwitchThread(this, new SelectiveCacheInvalidationEvent[] { event });
    }

    return getStatus();
  }


  /**
   * Implementation of the abort activate command.  
   * Aborts a running switch, or reverts any switching if we aren't switched.
   */
  Status abortActivate(Map pCommandPacket)
  {
    String deploymentID = (String)pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    String clusterID = (String)pCommandPacket.get("DPLY_CMD_CLUSTER_ID");
    
    if (mStatus.getDeploymentID() != null &&                    //we have participated before
        !mStatus.getDeploymentID().equals(deploymentID) &&      //this command is for a different deployment
        !mStatus.getClusterStatus().getClusterID().equals(clusterID))
    {
      return StatusUtil.newStatus(203, "AGENT_LOCKED");
    }
    
    // A running switch is only flagged to abort here, with no waiting. When no switch is running
    // and the deployment is not marked switched, the stores are reverted directly.
    if (mSwitchThread != null && mSwitchThread.isRunning())
    {
      mSwitchThread.mAbort = true;
    }
    // revert any switching
    else if (!mStatus.isDeploymentSwitched())
    {
      revertSwitch();
    }
    
    return getStatus();
  }
  
  /**
   * Implementation of the activate command.  Switches data stores and 
   * refreshes the affected VFSes and repositories.
   */
  Status activateDeployment(Map pCommandPacket)
  {
    String deploymentID = (String)pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    String clusterID = (String)pCommandPacket.get("DPLY_CMD_CLUSTER_ID");
    
    //Check if our status is locked and that we're trying to recover from a different 
    //deployment than we're supposed to be in the middle of doing.
    if (mStatus.getDeploymentID() != null &&    //we have participated before
        !mStatus.getDeploymentID().equals(deploymentID) && //this command is for a different deployment
        !mStatus.getClusterStatus().getClusterID().equals(clusterID))
    {
      return StatusUtil.newStatus(203, "AGENT_LOCKED");
    }
    
    // get the VFS update order
    String[] vfsUpdateOrder = (String[])pCommandPacket.get("DPLY_CMD_VFS_ORDER");
    
    // get the deployment end time
    Long deployEndTime = (Long)pCommandPacket.get("DPLY_CMD_DEPLOYMENT_END_TIME");
    
    //get the asset destination map unless the agent applies concretely
    if (mAgentApply == false)
    {
      // When mAgentApply is set, mAssetDestinations keeps whatever map was stored earlier, such as
      // by recoverAgent. It must already be non-null, because its "VFS" and "REPOSITORY" entries
      // are read below.
      mAssetDestinations = (Map)pCommandPacket.get("DPLY_CMD_ASSET_DESTINATIONS");
    }
    
    //if we're recovering from a crash sometime during switch
    if (mStatus.getState() == 801 ||
       (mStatus.getState() == 802) )
    {
    //don't update the state
    }
    //normal case
    else
    {    
      // A retry that finds the agent already in 801 or 802, for example after a crash mid-switch,
      // keeps that state rather than rewriting it.
      StatusUtil.update(mStatus, 801);
    }
    long startPhaseTime = System.currentTimeMillis();
    // Because success starts true, the switch always runs. Each later step then runs only if every
    // earlier one succeeded.
    boolean success = true;
    if (success)
    {
      // switch datastores, even if some are not to be switched by this agent, 
      //this includes both Switchable GSAs and "naked" Switchable VFSes
      success = switchDataStores();
    }
    
    // warm the cache before refreshing the VFS and repositories
    if (success && isCacheWarmingEnabled() && (getCacheWarmingService() != null))
    {
      if (isLoggingDebug()) {
        logDebug("warming cache");
      }
      getCacheWarmingService().warmCache();
    }
          
    // refresh the affected VFSes
    List affectedVFSs = (List)mAssetDestinations.get("VFS");
    
    if (success)
    {
      success = refreshVFSes(affectedVFSs, vfsUpdateOrder);
    }
 
    List affectedRepositories = (List)mAssetDestinations.get("REPOSITORY");
    
    Boolean refreshRepositories = (Boolean)pCommandPacket.get("DPLY_CMD_REFRESH_REPOSITORIES");
    boolean refresh = false;
    
    //use the client's flag if it sent one
    if (refreshRepositories != null)
    {
      refresh = refreshRepositories;
    }
    
    if (success)
    {
      success = refreshRepositories(affectedRepositories, refresh);
    }
    
    //reload dynamic types and properties if their definitions changed
    reloadDynamicTypesAndProperties();
    
    // The dynamic type reload above runs whether or not the earlier steps succeeded. Only
    // recording the deployed snapshot depends on success.
    if (success)
    {
      ClusterStatus cStat = mStatus.getClusterStatus();
      cStat.setDeployedSnapshot(mStatus.getDeploymentToSnapshot());
      // if we sent an end time, write the time adjusted for our start as the time 
      // we finished activating.
      if (deployEndTime != null)
      {
        long endPhaseTime = System.currentTimeMillis();
        long delta = endPhaseTime-startPhaseTime;
        // The client's end time is shifted by however long activation took locally. With an end
        // time of 1,000,000 ms and a 2,500 ms activation, the stored timestamp is 1,002,500.
        cStat.setDeployedSnapshotTimestamp(deployEndTime.longValue()+delta);
      }
      StatusUtil.update(cStat);
      StatusUtil.update(mStatus, 803);
    }
    return getStatus();
  }
  
  /**
   * For ONLINE deployments, reloads the dynamic types and/or dynamic 
   * properties of the dynamic-enabled GSA repositories when the deployment 
   * affected the item descriptors that hold their definitions.
   */
  void reloadDynamicTypesAndProperties()
  {
    //if we did an ONLINE deploy
    if (mStatus.getDeploymentMode() != 10)
    {
      if (isLoggingDebug()) {
        logDebug("This isn't an online deployment so we do nothing");
      }
      // Reloading happens only in mode 10 (ONLINE).
      return;
    }
    Set<GSARepository>
    dynamicTypeEnabledRepositories  = GSARepository.sDynamicTypeEnabledRepositories,
    dynamicPropertyEnabledRepositories = GSARepository.sDynamicPropertyEnabledRepositories;
    
    String dynamicPropertyTypeDescriptorName = null,
    dynamicItemTypeDescriptorName = null;
    if ((dynamicTypeEnabledRepositories != null) && (dynamicTypeEnabledRepositories.size() > 0)){
      // Only the first repository in each set supplies the descriptor name that is checked against
      // the affected types.
      dynamicItemTypeDescriptorName = (dynamicTypeEnabledRepositories.iterator()).next().getDynamicTypeItemDescriptor().getItemDescriptorName();      
    }
    if ((dynamicPropertyEnabledRepositories != null) && (dynamicPropertyEnabledRepositories.size() > 0)){
      dynamicPropertyTypeDescriptorName = (dynamicPropertyEnabledRepositories.iterator()).next().getDynamicPropertyItemDescriptor().getItemDescriptorName();      
    }
    
    if ((dynamicPropertyTypeDescriptorName == null) && (dynamicItemTypeDescriptorName == null))
    {
      if (isLoggingDebug()) {
        logDebug("Dynamic descriptor names are null so we do nothing");
      }
      return;
    }
    
    boolean dynamicTypeChanges = false;
    boolean dynamicPropertyChanges = false;
    
    Map affectedItemTypes = mStatus.getAffectedItemTypes();
    
    if (affectedItemTypes != null){
      Collection<Set> itemTypeNameSetCollection = affectedItemTypes.values();
      if (itemTypeNameSetCollection != null)
      {
        // The type names from every entry of the affected-types map are merged into one set before
        // checking.
        Collection<String> affectedItemTypeNames = new HashSet<String>();
        for (Set itemTypeNameSet : itemTypeNameSetCollection){
          affectedItemTypeNames.addAll(itemTypeNameSet);
        }
        
        // Check if there are any affected dynamic types
        if ((dynamicItemTypeDescriptorName != null) && affectedItemTypeNames.contains(dynamicItemTypeDescriptorName))
        {        
          dynamicTypeChanges = true;
        }
        // Check if any dynamic property definitions have changed.   
        if ((dynamicPropertyTypeDescriptorName != null) && affectedItemTypeNames.contains(dynamicPropertyTypeDescriptorName))
        {
          dynamicPropertyChanges = true;
        }           
      }
    }
    
    if (!dynamicTypeChanges && !dynamicPropertyChanges)
    {          
      if (isLoggingDebug()) {
        logDebug("No dynamic type or property changes in this deployment.");
      }
      return;      
    }
    // dynamic type changes reload both types and properties
    if (dynamicTypeChanges)
    {
      try
      {
        //for each repository, reload the dynamic types followed by the 
        //dynamic properties
        for (GSARepository repository : dynamicTypeEnabledRepositories){
          if (isLoggingDebug()) {
            logDebug("Reloading dynamic types in repository - " + repository);
          }
          // Properties are halted before types and reloaded after them. A type change therefore
          // reloads both.
          repository.haltDynamicProperties();
          repository.haltDynamicTypes();
          repository.loadDynamicTypes();
          repository.loadDynamicProperties();
        }
      }
      catch(RepositoryException re)
      {
        // One failing repository stops the loop, so the repositories after it are not reloaded.
        // The error is only logged.
        logError(re);
      }
    }
    // if no types changed, but there were some property changes
    else if (dynamicPropertyChanges)
    {
      // load only the dynamic properties
      try
      {
        // Property-only changes walk the property-enabled set, which can differ from the
        // type-enabled set.
        for (GSARepository repository : dynamicPropertyEnabledRepositories){
          if (isLoggingDebug()) {
            logDebug("Reloading dynamic properties in repository - " + repository);
          }
          repository.haltDynamicProperties();
          repository.loadDynamicProperties();
        }
      }
      catch(RepositoryException re)
      {
        logError(re);
      }
    }
  }

  //-----------------------------------------------------------------------------
  /** 
   * returns true if the switch completed, or if this isn't a switch deployment,
   * false if there was a problem switching data stores
   */
  boolean switchDataStores()
  {
    // don't update the data store if we're not in switch mode in the first place
    if (mStatus.getDeploymentMode() != 11)
    {
      // Outside mode 11 (SWITCH) nothing is switched, and the step counts as success.
      return true;
    }
    
    try
    {          
      Switchable[] switchables = getSwitchableDataStores();
      
      // compare using the name of the datastore that was live at the start
      String wasLive = mStatus.getDeploymentAgentInitialLiveDataStore();

      for (int i=0; switchables != null && i < switchables.length; i++)
      {
        Switchable s = switchables[i];
        if (mStatus.isDeploymentRollback() == true)
        {  
          // In a rollback, every store whose live data store differs from the one recorded at
          // deployment start is switched back. Stores already back on that name are left alone.
          if ( !s.getLiveDataStoreName().equals(wasLive) ) 
          {        
            if (isLoggingDebug()) 
            {
              if (s instanceof GenericService)
              {
                logDebug("revert switching data store : " + ((GenericService)s).getName());
              }
              else
              {
                logDebug("revert switching data store : " + s);
              }
            }
            s.performSwitch();
          }
        }
        else
        {
          // Going forward, only stores still on the initial live data store are switched. If a
          // retry follows a partial switch where A was live at start and one store already shows
          // B, only the stores still on A switch, so no store flips twice.
          if ( s.getLiveDataStoreName().equals(wasLive) ) 
          {        
            if (isLoggingDebug()) 
            {
              if (s instanceof GenericService)
              {
                logDebug("switching data store : " + ((GenericService)s).getName());
              }
              else
              {
                logDebug("switching data store : " + s);
              }
            }
            s.performSwitch();
          }
        }
      }      

      if (mStatus.isDeploymentRollback() == false)
      {
        if (mStatus.isDeploymentSwitched() == false)
        {
          // set status to say we're completely switched, so we can clear it
          mStatus.setDeploymentSwitched(true);
          // The apply cursor is cleared only on the transition into the switched state. A repeated
          // call leaves it alone.
          StatusUtil.setApplyCursor(mStatus, null);
        } // else status says we're already switched
      }
      else
      {
        if (mStatus.isDeploymentSwitched() == true)
        {
          // set status to say we were switching, but now we've reverted
          mStatus.setDeploymentSwitched(false);
          StatusUtil.setApplyCursor(mStatus, null);
        }
      }
      StatusUtil.update(mStatus);
      return true;
    }
    catch(Exception e)
    {
      // Any exception from a store leaves the agent in 804. Stores switched before the failure
      // stay switched.
      errorUpdate(804, 
        "AGENT_ERR_SWITCHING", 
        null, 
        e);
      return false;
    }
  }
    
  //-----------------------------------------------------------------------------
  /***
   * Contacts the local virtual file servers that need to be updated.
   * returns true if the update is successful, false otherwise
   */
  boolean refreshVFSes(List pAffectedVFSs, String[] pVFSUpdateOrder)
  {
    try
    {
      VirtualFileSystem vfs;
      Set affectedVFSs = (pAffectedVFSs == null) ? null : new HashSet(pAffectedVFSs);
      if (affectedVFSs != null && affectedVFSs.size() > 0)
      {
        // update the VFSes in the appropriate order
        for (int i=0; pVFSUpdateOrder != null && i < pVFSUpdateOrder.length; i++)
        {
          if (affectedVFSs.contains(pVFSUpdateOrder[i]))
          {
            // update it - lookup the VFS in GS
            vfs = (VirtualFileSystem)Nucleus.getGlobalNucleus().resolveName(pVFSUpdateOrder[i], false);
            // A name that does not resolve to a component is skipped without any error.
            if (vfs != null)
            {
              if (isLoggingDebug()) 
              {
                logDebug("refreshing/updating VFS : " + pVFSUpdateOrder[i]);
              }
              vfs.handleUpdate();
            }
            // The name is removed even when it cannot be resolved, so it is not retried in the
            // second pass.
            affectedVFSs.remove(pVFSUpdateOrder[i]);
          }
        }
        
        // then update the rest
        String vfsName;
        Iterator i = affectedVFSs.iterator();
        while(i.hasNext())
        {
          vfsName = (String)i.next();
          vfs = (VirtualFileSystem)Nucleus.getGlobalNucleus().resolveName(vfsName, false);
          if (vfs != null)
          {
            if (isLoggingDebug()) 
            {
              logDebug("refreshing/updating VFS : " + vfsName);
            }
            vfs.handleUpdate();
          }
        }
      }
      // A failure at any point stops the remaining refreshes and records error state 804 with
      // AGENT_ERR_VFS_UPDATE.
      return true;
    }
    catch(RuntimeException re)
    {
      errorUpdate(804, 
        "AGENT_ERR_VFS_UPDATE", 
        null, 
        re);
    }
    catch(Exception e)
    {
      errorUpdate(804, 
        "AGENT_ERR_VFS_UPDATE", 
        null, 
        e);
    }
    return false;
  }
  
  //-----------------------------------------------------------------------------
  /***
   * Invalidates the caches of the affected local repositories: all 
   * non-switched ones if pRefreshAffectedRepositories is set, otherwise 
   * only the non-switched ones this agent isn't responsible for.
   * returns true
   */
  boolean refreshRepositories(List pAffectedRepositories, boolean pRefreshAffectedRepositories)
  {
    if (pAffectedRepositories != null && pAffectedRepositories.size() > 0)
    {
      String repositoryName;
      Repository r;
      boolean responsible;
      Iterator i = pAffectedRepositories.iterator();
      while (i.hasNext())
      {
        repositoryName = (String)i.next();
        r = (Repository)Nucleus.getGlobalNucleus().resolveName(repositoryName,false);
        // When the client asks for a refresh, every affected repository is considered. Otherwise
        // only those this agent is not responsible for are refreshed.
        if (pRefreshAffectedRepositories)
        {
          if (r != null)
          {
            // In mode 10, which the admin page labels ONLINE, caches are always invalidated. In
            // other modes, repositories served by a store this agent switches are skipped.
            if (mStatus.getDeploymentMode() == 10)
            {
              // get the delegate, so we don't update it thru the security back door
              if (r instanceof GenericSecuredRepository)
              {
                // The secured wrapper is bypassed so invalidation acts on the underlying
                // repository.
                r = ((GenericSecuredRepository)r).getRepository();
              }
              ((RepositoryImpl)r).invalidateCaches();
            }
            // if the destination is not switchable
            else if (!isDestinationSwitchable(r))
            {
              // get the delegate, so we don't update it thru the security back door
              if (r instanceof GenericSecuredRepository)
              {
                r = ((GenericSecuredRepository)r).getRepository();
              }
              ((RepositoryImpl)r).invalidateCaches();
            }  
          }
        }
        else
        {
          // if we're not responsible for this item, invalidate caches "under the wire"
          responsible = isResponsibleForDestination("REPOSITORY", repositoryName);
          // Repositories this agent deploys itself are left alone here. Those deployed by another
          // agent are invalidated behind its back.
          if (!responsible)
          {
            if (r != null)
            {
              if (mStatus.getDeploymentMode() == 10)
              {
                // get the delegate, so we don't update it thru the security back door
                if (r instanceof GenericSecuredRepository)
                {
                  r = ((GenericSecuredRepository)r).getRepository();
                }
                ((RepositoryImpl)r).invalidateCaches();
              }
              // if the destination is not switchable
              else if (!isDestinationSwitchable(r))
              {
                 
                // get the delegate, so we don't update it thru the security back door
                if (r instanceof GenericSecuredRepository)
                {
                  r = ((GenericSecuredRepository)r).getRepository();
                }
                ((RepositoryImpl)r).invalidateCaches();
              }
            }
          }
        }
      }
    }
    // This always returns true. Unresolvable names are skipped, and exceptions from invalidation
    // propagate to the caller.
    return true;
  }
  
  //-----------------------------------------------------------------------------
  /**
   * Called if the activation is aborted to switch back any data stores whose 
   * live data store differs from the one that was live at deployment start.
   */
  void revertSwitch()
  {
    // only if we are switchable
    if ((getSwitchableDataStores() != null) && 
        (getSwitchableDataStores().length > 0))
    {
      if (isLoggingDebug()) 
      {
        logDebug("attempting to revert any possibly switched data stores");
      }
    }
    else
    {
      return;
    }
    
    try
    {          
      //prepare the VFSes, switch again
      Switchable[] switchables = getSwitchableDataStores();
      
      // compare using the name of the datastore that was live at the start
      String oldLive = mStatus.getDeploymentAgentInitialLiveDataStore();
      
      for (int i=0; switchables != null && i < switchables.length; i++)
      {
        Switchable s = switchables[i];
        
        if ( !s.getLiveDataStoreName().equals(oldLive) )
        {        
          if (isLoggingDebug()) 
          {
            if (s instanceof GenericService)
            {
              logDebug("revert switching data store : " + ((GenericService)s).getName());
            }
            else
            {
              logDebug("revert switching data store : " + s);
            }
          }
          // Unlike switchDataStores, each store is prepared before it is switched. Any failure is
          // only logged, and the agent state is left unchanged.
          s.prepareSwitch();
          s.performSwitch();
        }          
      }
    }
    catch (Exception e)
    {
      if (isLoggingError()) {logError(RConstants.ERROR_REVERTING_PREPARE, e);}
    }
  }
  
  //-----------------------------------------------------------------------------
  /**
   * Implementation of the unlock command.
   */
  Status unlockAgent(Map pCommandPacket)
  {
    String deploymentID = (String)pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    String clusterID = (String)pCommandPacket.get("DPLY_CMD_CLUSTER_ID");
    
    //Check if our status is locked and that we're trying to recover from a different 
    //deployment than we're supposed to be in the middle of doing.
    if (mStatus.getDeploymentID() != null &&                    //we have participated before
        !mStatus.getDeploymentID().equals(deploymentID) &&      //this command is for a different deployment
        !mStatus.getClusterStatus().getClusterID().equals(clusterID))
    {
      return StatusUtil.newStatus(203, "AGENT_LOCKED");
    }
    
    // if our status is one where we're ready to unlock and go back to idle
    if ( ( mStatus.getState() == 202    ) ||
         ( mStatus.getState() == 803 ) ||
         ( mStatus.isDeploymentSwitched() == true && mStatus.getState() == 703) ||
         ( mStatus.getDeploymentMode() == 11 && 
           mStatus.isDeploymentRollback() == true && 
           mStatus.isDeploymentSwitched() == false && mStatus.getState() == 703) )
    {
      // if this is a committed deployment
      if ( mStatus.getState() == 803 ||
           (mStatus.isDeploymentSwitched() == true && mStatus.getState() == 703) )
      {
        // Only the committed cases pass through state 2 before returning to idle. An uncommitted
        // switch-mode rollback goes straight to idle.
        StatusUtil.update(mStatus, 2);
      }
      
      //Null out the SwitchThread
      mSwitchThread = null;
      //no longer need this 
      mStatus.setAffectedItemTypes(null);
      // lastDeployedClusterID is updated only here, on a successful unlock.
      mStatus.setLastDeployedClusterID(clusterID);
      
      // return to idle
      ClusterStatus cStat = mStatus.getClusterStatus();
      cStat.setClusterState(1);
      StatusUtil.update(cStat);
      
      StatusUtil.update(mStatus, 1);
    }
    
    // If the agent is not in one of the states accepted above, nothing changes, and the current
    // status is returned as is.
    return getStatus();
  }
  
  /**
   * Implementation of the stop command.
   */
  Status stopDeployment(Map pCommandPacket)
  {
    if (mStatus.getState() == 1) return getStatus();
    //get the info from the call
    String deploymentID = (String)pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    String clusterID = (String)pCommandPacket.get("DPLY_CMD_CLUSTER_ID");
    
    //Check if our status is locked and that we're trying to recover from a different 
    //deployment than we're supposed to be in the middle of doing.
    if (mStatus.getDeploymentID() != null &&                    //we have participated before
        !mStatus.getDeploymentID().equals(deploymentID) &&      //this command is for a different deployment
        !mStatus.getClusterStatus().getClusterID().equals(clusterID))
    {
      return StatusUtil.newStatus(203, "AGENT_LOCKED");
    }
    String stopInitiator = (String)pCommandPacket.get("DPLY_CMD_USER_ID");
    
    synchronized(mStatus)
    {
      mStatus.setDeploymentStopInitiator(stopInitiator);
      
      // write it so we have a record of who tried to stop
      StatusUtil.update(mStatus, 901);
    }
    
    // wait for the prepareSwitch thread to finish if it's running
    while (mSwitchThread != null && 
           mSwitchThread.isRunning())
    {
      // This waits for a running prepare-switch thread without setting its abort flag, unlike the
      // resume and rollback path in prepareDeployment.
      try{Thread.sleep(250);}
      catch(InterruptedException ie){}
    }
    
    // we were committed, we don't know where the deployment was stopped, 
    //so clear the deployed snapshot
    if (mStatus.isDeploymentCommitted())
    {
      if (isLoggingWarning())
      {
        logWarning(ResourceUtil.format(RConstants.SNAPSHOT_REVERT_FROM_INTERRUPT, mStatus.getDeployedSnapshot()));
      }
      ClusterStatus cStat = mStatus.getClusterStatus();
      // After a committed deployment is stopped, the point it reached is unknown. The deployed
      // snapshot is therefore cleared rather than left naming the target.
      cStat.setDeployedSnapshot(null);
      StatusUtil.update(cStat);
    }
    StatusUtil.update(mStatus, 902);
    return getStatus();
  }
  
  /**
   * Implementation of the cancel command.
   */
  Status cancelDeployment(Map pCommandPacket)
  {
    String deploymentID = (String)pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    String clusterID = (String)pCommandPacket.get("DPLY_CMD_CLUSTER_ID");
    
    //Check if our status is locked and that we're trying to recover from a different 
    //deployment than we're supposed to be in the middle of doing.
    if (mStatus.getDeploymentID() != null &&                    //we have participated before
        !mStatus.getDeploymentID().equals(deploymentID) &&      //this command is for a different deployment
        !mStatus.getClusterStatus().getClusterID().equals(clusterID))
    {
      return StatusUtil.newStatus(203, "AGENT_LOCKED");
    }
    // State 1201 is written before the cluster is released, so a crash between the two writes
    // leaves a record of the cancel.
    StatusUtil.update(mStatus, 1201);
    
    ClusterStatus cStat = mStatus.getClusterStatus();
    cStat.setClusterState(1); 
    mClusterStatusMap.put(cStat.getClusterID(), cStat);
    // write it to wherever cluster statuses are stored
    StatusUtil.update(cStat);
    StatusUtil.update(mStatus, 1);
    
    return getStatus();
  }
  
  /**
   * Implementation of the recover agent command.  Used when a new deployment 
   * server instance picks up control of an in-flight deployment.
   */
  Status recoverAgent(Map pCommandPacket)
  {
    // reset any previous state
    StatusUtil.deploymentReset(mStatus);
    //get the user
    String createInitiator = (String)pCommandPacket.get("DPLY_CMD_USER_ID");
    String serverName = (String)pCommandPacket.get("DPLY_CMD_SERVER_NAME");
    //get the deployment id
    String deploymentID = (String)pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    
    // all of the following set values that should already be set if the agent is 
    //correctly locked
    mStatus.setDeploymentCreateInitiator(createInitiator);
    mStatus.setDeploymentServer(serverName);
    mStatus.setDeploymentID(deploymentID);
    // The begin timestamp is the recovery time, not the time the original deployment started.
    mStatus.setDeploymentBeginTimestamp(System.currentTimeMillis());
    
    //get the deployment type
    Integer type = (Integer)pCommandPacket.get("DPLY_CMD_TYPE");
    //get the deployment mode
    Integer mode = (Integer)pCommandPacket.get("DPLY_CMD_MODE");
    //get the to snapshot
    String toSnapshot = (String)pCommandPacket.get("DPLY_CMD_SNAPSHOT");
    //get the deployment from snapshot
    String fromSnapshot = (String)pCommandPacket.get("DPLY_CMD_FROM_SNAPSHOT");
    //get if this is a resume
    Boolean resume = (Boolean)pCommandPacket.get("DPLY_CMD_RESUME");
    //get if this is a rollback
    Boolean rollback = (Boolean)pCommandPacket.get("DPLY_CMD_ROLLBACK");
    //get the principal responsibility list
    String[] principal = (String[])pCommandPacket.get("DPLY_CMD_PRINCIPAL");
    //the assets to exclude from deployment
    String[] excludes  = (String[])pCommandPacket.get("DPLY_CMD_EXCLUDE_ASSET ");
    //the assets to include in deployment
    String[] includes  = (String[])pCommandPacket.get("DPLY_CMD_INCLUDE_ASSET ");
    //get the cluster id 
    String clusterID = (String)pCommandPacket.get("DPLY_CMD_CLUSTER_ID");
    ClusterStatus cStat = getClusterStatus(clusterID);
    StatusUtil.deploymentReset(cStat); 
    
    // attempt to write the updated ClusterStatus 
    cStat.setDeploymentToSnapshot(toSnapshot);
    cStat.setDeploymentFromSnapshot(fromSnapshot);
    StatusUtil.update(cStat);
    
    // update the ClusterStatus onto the Status
    mStatus.setClusterStatus(cStat);
    
    // set the type and mode, resume, and rollback flag
    mStatus.setDeploymentType((type == null) ? -1 : type.intValue());
    mStatus.setDeploymentMode((mode == null) ? -1 : mode.intValue());
    mResume = resume.booleanValue();
    mStatus.setDeploymentRollback(rollback.booleanValue());

    
    // calculate the principalRepository and principalVFS flags
    mPrincipalRepository = false;
    mPrincipalVFS = false;
    String prin;
    for (int i=0; principal!=null && i<principal.length; i++)
    {
      prin = principal[i];
      if(prin.equals("REPOSITORY"))
      {
        mPrincipalRepository = true;
      }
      else if (prin.equals("VFS"))
      {
        mPrincipalVFS = true;
      }
      else if (prin.equals("ALL"))
      {
        mPrincipalVFS = true;
        mPrincipalRepository = true;
      }
      else if (prin.equals("NONE"))
      {
        mPrincipalRepository = true;
      }
    }
    
    // set the exclude and include asset lists
    mExcludedAssets = (excludes!=null && excludes.length>0)?excludes:null;
    mIncludedAssets = (includes!=null && includes.length>0)?includes:null;
    
    // set the global asset destinations at this point
    mAssetDestinations = (Map)pCommandPacket.get("DPLY_CMD_ASSET_DESTINATIONS");
    
    //make note of the live datastore in case we need to roll back. 
    String liveDataStore = (String)pCommandPacket.get("DPLY_CMD_SWITCH_LIVE");
    // The initial live data store comes from the client instead of being read from the local
    // stores, and it may be null.
    mStatus.setDeploymentAgentInitialLiveDataStore(liveDataStore);
    
    StatusUtil.update(mStatus, 202);
    
    // get and return the current status of it all
    return getStatus();
  }
  

  

  /**
   * Implementation of the set agent status command.
   */
  Status setAgentStatus(Map pCommandPacket)
  {
    String deploymentID = (String)pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    String clusterID = (String)pCommandPacket.get("DPLY_CMD_CLUSTER_ID");
    
    // It will fail if this deployment ID/cluster ID doesn't match the locked agent's deployment ID/cluster ID pair.
    if (mStatus.getDeploymentID() != null &&                          //we have participated before
        !mStatus.getDeploymentID().equals(deploymentID) &&            // this command is for a different deployment
        !mStatus.getClusterStatus().getClusterID().equals(clusterID)) // and a different cluster
    {
      return StatusUtil.newStatus(203, "AGENT_LOCKED");
    }
    
    // Get the newStatus and firstApply arguments.
    Integer newStatus   = (Integer)pCommandPacket.get("DPLY_CMD_SET_AGENT_STATUS");
    Boolean firstApply = (Boolean)pCommandPacket.get("DPLY_CMD_SWITCH_FIRST");
    
    //  If the newStatus arg is not null then write the agent status.
    if (newStatus != null)
    {
      // Write the agent status and flush
      if (firstApply != null)
      {
        // The first-apply flag is passed on only when the client sent one.
        StatusUtil.update(mStatus, newStatus.intValue(),firstApply.booleanValue());
      }
      else
      {
        StatusUtil.update(mStatus, newStatus.intValue());
      }
    }

    //  If the deploySnapshot arg is not null then write the cluster status and 
    //flush.
    String snapshotId   = (String)pCommandPacket.get("DPLY_CMD_SNAPSHOT");
    
    if (snapshotId != null)
    {
      ClusterStatus cStat = mStatus.getClusterStatus();
      // The value "RollbackDeploymentFailure" is a marker that clears the deployed snapshot; any
      // other value is stored as the new snapshot.
      if (snapshotId.equals("RollbackDeploymentFailure")) cStat.setDeployedSnapshot(null);
      else cStat.setDeployedSnapshot(snapshotId);
      //flush
      StatusUtil.update(cStat);
      StatusUtil.update(mStatus);
    }
    //  If the isApplyCommitted arg is not null then write the agent status and 
    //flush.
    Boolean isApplyCommitted = (Boolean)pCommandPacket.get("DPLY_CMD_ACTIVE_APPLY_COMMITTED");
    if (isApplyCommitted != null)
    {
      //flush
      mStatus.setDeploymentCommitted(isApplyCommitted);
      StatusUtil.update(mStatus);
    }
    
    return getStatus();
  }
  
  /**
   * 
   * Implementation of the set asset destinations command  
   * 
   * @param pCommandPacket the command
   * @return the status for the given cluster
   */
  public Status setClusterDestinations(Map pCommandPacket)
  {
    // the clusterID is important enough that we should expect the command to 
    //provide it
    String clusterID = (String)pCommandPacket.get("DPLY_CMD_CLUSTER_ID");
    // pull the destinations information out of the packet
    Set destinations = (Set)pCommandPacket.get("DPLY_CMD_ASSET_DESTINATIONS");
    //Make sure that if we got any secure destinations, that we only use the 
    //delegates so the security back door doesn't get used by a remote client.
    Set unwrapped    = unwrapSecureDestinations(destinations);
    // get the ClusterStatus object for the given cluster
    ClusterStatus cStat = getClusterStatus(clusterID);
    // Only this cluster status is locked; the agent status is not held.
    synchronized(cStat)
    {
      // set the destinations on object
      cStat.setAssetDestinations(unwrapped);
      // write the object to persistent storage
      StatusUtil.update(cStat);
    }
    // return the status for the given cluster
    return getStatus(clusterID);
  }
  
  /**
   * Implementation of the switch datastores command. Allows a client to  
   * switch the given datastores of this agent. 
   *  
   */
  Status switchDatastores(Map pCommandPacket)
  {
    // don't switch unless we're in an idle, stopped or error state
    if (mStatus.getState() != 1 &&
        mStatus.getState() != 3 &&
        mStatus.getState() != 203 &&
        mStatus.getState() != 603 &&
        mStatus.getState() != 503 &&
        mStatus.getState() != 704 &&
        mStatus.getState() != 303 &&
        mStatus.getState() != 804 &&
        mStatus.getState() != 902
        )
    {
      // A client-requested switch is refused unless the agent is in one of the states listed
      // above. Besides idle, these are the states the check itself lists as stopped or error.
      Status s =  StatusUtil.newStatus(1101, "AGENT_ERR_SWITCHING");
      s.setErrorMsgResourceKey("errorAgentUnswitchable");
      return s;
    }
    
    // get the list of switchable paths
    List toSwitch = (List)pCommandPacket.get("DPLY_CMD_DATASTORES_TO_SWITCH");
    
    // if we got some stuff to switch
    if (toSwitch != null && !toSwitch.isEmpty())
    {     
      // resolve each one
      Iterator itr = toSwitch.iterator();
      
      //keep track of which datastores couldn't be switched, so we can 
      //report to the client
      ArrayList errorSwitching = new ArrayList();
      String switchablePath;
      Switchable switchableDS;
      while (itr.hasNext())
      {
        switchablePath = (String) itr.next();
        // resolve each one
        Object resolved = Nucleus.getGlobalNucleus().resolveName(switchablePath);
        // a SwitchingDataSource is switched through the same adapter as at startup
        switchableDS = (!(resolved instanceof Switchable) && resolved instanceof SwitchingDataSource)
          ? new SwitchableDataSource((SwitchingDataSource)resolved) : (Switchable)resolved;
        
        if (switchableDS != null)
        {                
          // switch it
          try
          {          
            switchableDS.prepareSwitch();
            switchableDS.performSwitch();
          }
          catch(Exception e){errorSwitching.add(switchablePath);}
        } 
      }
      
      if (errorSwitching.size() > 0)
      {
        Status s =  StatusUtil.newStatus(1101, "AGENT_ERR_SWITCHING");
        s.setErrorMsgResourceKey("errorSwitchingDatastores");
        s.setErrorMsgResourceArguments(errorSwitching.toArray());
        return s;
      }
      
      //snapshot the first one in our disparate laundry list of switchables
      if (mSwitchableDataStores != null && mSwitchableDataStores.length > 0)
      {
        //get the current live datastore, assume that all datastores are switched
        //in the same way, we check that programatically
        String live = mSwitchableDataStores[0].getLiveDataStoreName();
        boolean error = false;
        
        //verify that everyone is on the page
        for (int i = 1; i < mSwitchableDataStores.length; i++)
        {
          if (!mSwitchableDataStores[i].getLiveDataStoreName().equals(live))
          {
            error = true;
            // error, switchables are in different state
            errorUpdate(3, "SWITCHABLE_MISMATCH", new Object[]{live, mSwitchableDataStores[i].getLiveDataStoreName()}, null);
          }
        }
        if (!error)
        {
          // When all stores agree again, an earlier mismatch error is cleared back to idle. Any
          // other error state is kept.
          if (mStatus.getState() == 3 && 
              mStatus.getErrorMsgResourceKey().equals("SWITCHABLE_MISMATCH"))
          {
            //everything is hunky-dory
            mStatus.setState(1);
          }
          StatusUtil.update(mStatus);
        }
      }   
      return getStatus();
    }
    else // no stuff to switch 
    {
      return getStatus();
    }
    
  }
  
  /**
   * Implementation of the verify file command. Allows a client 
   * to verify a file matches the checksum known only to the client. 
   *  
   */
  Status verifyFile(Map pCommandPacket)
  {
    //get the component path that the file is deployed to
    String fileSystemPath = (String) pCommandPacket.get("DPLY_CMD_VERIFY_FILE_CHECKSUM_COMPONENT_PATH");
    //get the path of the actual file
    String filePath = (String) pCommandPacket.get("DPLY_CMD_VERIFY_FILE_PATH");
    Long checksum = (Long) pCommandPacket.get("DPLY_CMD_VERIFY_FILE_CHECKSUM");
    Long lastModified = (Long) pCommandPacket.get("DPLY_CMD_VERIFY_FILE_LAST_MODIFIED");
    Long fileSize = (Long) pCommandPacket.get("DPLY_CMD_VERIFY_FILE_SIZE");
    
    // only a FileDeploymentHandlerImpl can verify the file
    FileDeploymentHandler fileDeploymentHandler = getFileDeploymentServer().getFileDeploymentHandler();
    // Only the file deployment handler implementation can look up and checksum files. With any
    // other handler, the method returns null.
    if (fileDeploymentHandler instanceof FileDeploymentHandlerImpl)
    {
      FileDeploymentHandlerImpl impl = (FileDeploymentHandlerImpl)fileDeploymentHandler;
      VirtualFileReturn result =  impl.getVirtualFile(400, fileSystemPath, filePath, Collections.EMPTY_MAP, false, false);
      
      if (result.getMessage() != null)
      {
        // Any lookup or checksum failure yields 1402 with its message. A clean checksum yields
        // 1403.
        Status status = StatusUtil.newStatus(1402);
        status.addFailureMessage(false, result.getMessage().getErrorMessage(), result.getMessage().getStackTrace(), new Date(), null, null, null, null,filePath,null);
        return status;
      }
      //if it doesn't exist, we can't do anything with it
      else if (!result.getFile().exists())
      {
        Status status = StatusUtil.newStatus(1402);
        status.addFailureMessage(false, ResourceUtil.format(RConstants.FILE_DOES_NOT_EXIST,filePath, fileSystemPath), null, new Date(), null, null, null, null,filePath,null);
        return status;
      }
      
      // Missing checksum, size and modification time are passed as 0.
      FileDeploymentError error = impl.checksumFile(fileSystemPath, filePath, checksum==null? 0:checksum.longValue(), fileSize==null?0:fileSize.longValue(), lastModified==null?0:lastModified.longValue(), null, Collections.EMPTY_MAP);
      
      if (error != null)
      {
        Status status = StatusUtil.newStatus(1402);
        status.addFailureMessage(false, error.getErrorMessage(), error.getStackTrace(), new Date(), null, null, null, null,filePath,null);
        return status;
      }
      else
      {
        return StatusUtil.newStatus(1403);
      }    
    }
    return null;
  }
  
  /**
   * Return true if we have any responsibilities in this deployment
   * at all, including deciding who else will deploy.
   */
  boolean hasDeploymentResponsibilities()
  {
    // if we don't have repository, VFS or include responsibilities
    if (mPrincipalRepository == false &&
        mPrincipalVFS == false &&
        mIncludedAssets == null)
    {
      // we don't have any responsibilities, whatsoever
      return false;
    }
    // we have SOME information regarding things we should be doing
    return true;
  }
  
  /*
   * Given a destination and an asset type, return whether this agent is
   * supposed to deploy items for that destination.
   */
  boolean isResponsibleForDestination(String pAssetType, String pAssetDestination)
  {
    //if we're the repository or vfs principal - 
    //we're responsible, unless we're to be excluded - excluding takes 
    //precedence over everything.
    if ((mPrincipalRepository && pAssetType == "REPOSITORY") ||
        (mPrincipalVFS        && pAssetType == "VFS"))
    {
      // we're the person for the asset type, now see if it's excluded
      if (mExcludedAssets != null)
      {
        // Exclusion takes precedence over principal responsibility. The include list is consulted
        // only when the agent is not principal for the asset type.
        for (int i=0; i < mExcludedAssets.length; i++)
        {
          if (pAssetDestination != null &&
              pAssetDestination.equals(mExcludedAssets[i]))  
          {
            //excluded from deployment
            return false;
          }
        }
      }
      return true;
    }
    //did we specifically include this asset
    if (mIncludedAssets != null)
    {
      // An agent that is not principal for the type deploys only destinations named exactly in the
      // include list. Without a principal role or an include, the answer is false.
      for (int i=0; i < mIncludedAssets.length; i++)
      {
        if (pAssetDestination != null &&
            pAssetDestination.equals(mIncludedAssets[i]))  
        {
          return true;
        }
      }
    }
    return false;
  }
  
  /*
   * Given Repository, return whether it is backed by a data source that 
   * this agent switches in a switch mode deployment.
   */
  boolean isDestinationSwitchable(Repository pRepository)
  { 
    // A repository counts as switchable only in mode 11, which the admin page labels SWITCH, and
    // only when it is a GSARepository. Online deployments always get false.
    if (mStatus.getDeploymentMode() == 11 && 
       (pRepository instanceof GSARepository) )
    {
      //check the thing the repository is pointing at - the datasource
      GSARepository gsa = (GSARepository)pRepository;
      //get the data source
      DataSource ds = gsa.getDataSource();
      
      //check whether the datasource itself is switchable
      if (ds instanceof Switchable)
      {
        //check if the datasource is a switchable that we are switching
        for (int i=0; getSwitchableDataStores() != null && i < getSwitchableDataStores().length; i++)
        {
          Switchable switchable = getSwitchableDataStores()[i];
          
          // ds is switchable and in our list of things to switch
          if (switchable == ds)
          {
            // cool ds is switchable
            return true;
          }
        }
      }
      //check whether the datasource is a SwitchingDataSource that we wrap
      if (!(ds instanceof Switchable) && ds instanceof SwitchingDataSource)
      {
        // A plain SwitchingDataSource is matched against the data source held inside each
        // SwitchableDataSource wrapper built at startup.
        for (int i=0; i < getSwitchableDataStores().length; i++)
        {
          Switchable switchable = getSwitchableDataStores()[i];

          // test if we're wrapping it
          if (switchable instanceof SwitchableDataSource)
          {
            SwitchableDataSource sds = (SwitchableDataSource)switchable;
            if (sds.mDataSource == ds)
            {
              // cool ds is switchable
              return true;
            }
          }
        }
      }
    }
    
    return false;
  }
  
  /*
   * Given VFS, return whether it is one of the switchables this agent 
   * switches in a switch mode deployment.
   */
  boolean isDestinationSwitchable(VirtualFileSystem pVFS)
  {
    if (mStatus.getDeploymentMode() == 11 && 
       (pVFS instanceof SwitchableLocalFileSystem) )
    {
      //check if the vfs is a switchable that we are switching
      for (int i=0; getSwitchableDataStores() != null && i < getSwitchableDataStores().length; i++)
      {
        Switchable switchable = getSwitchableDataStores()[i];
        
        // As with repositories, a VFS matches only if it is the same instance as one of the
        // configured stores.
        if (switchable == pVFS)
        {
          // cool vfs is switchable
          return true;
        }
      }
    }
    
    return false;
  }

  /**
   * Checks that all of the Switchable VFSes and SwitchingDataSources  
   * have the same live data store, and puts the agent into an error state 
   * if they don't.
   * 
   * returns the current status of the agent
   */
  protected Status verifySwitchableDataStores(int pState)
  {
    if (getSwitchableDataStores() != null &&
        getSwitchableDataStores().length > 0)
    {
      Switchable[] switchables = getSwitchableDataStores();
      //get the current live datastore, assume that all datastores are switched
      //in the same way, we check that programatically
      String live = switchables[0].getLiveDataStoreName();
      
      //verify that everyone is switched in the same way
      for (int i = 1; i < switchables.length; i++)
      {
        if (!switchables[i].getLiveDataStoreName().equals(live))
        {
          // In the PREPARE state a mismatch also records 303 before the general error below. In
          // every case the agent is left in state 3, and callers test isStateError afterwards.
          switch (pState)
          {
            // PREPARE state
            case 301:
              errorUpdate(303, "SWITCHABLE_MISMATCH", new Object[]{live, switchables[i].getLiveDataStoreName()}, null);
              break;
        
            default:
              break;
          }
          // error, switchables are in different state
          errorUpdate(3, "SWITCHABLE_MISMATCH", new Object[]{live, switchables[i].getLiveDataStoreName()}, null);
        }
      }    
    }
    return getStatus();
  }
  

  /**
   * Whether any of the switchable data stores has selective cache 
   * invalidation enabled.
   * 
   * @return true if selective cache invalidation is enabled,
   *         false otherwise.
   */
  protected boolean isSelectiveCacheInvalidationEnabled()
  {
    if (getSwitchableDataStores() != null &&
        getSwitchableDataStores().length > 0)
    {
      Switchable[] switchables = getSwitchableDataStores();
      for (int i = 0; i < switchables.length; i++)
      {
        // One store with selective cache invalidation enabled is enough to enable it.
        if ((switchables[i] instanceof SelectiveCacheInvalidationSwitchable) &&
            ((SelectiveCacheInvalidationSwitchable)switchables[i]).isSelectiveCacheInvalidationEnabled())
        {
          return true;
        }      
      }
    }
    return false;
  }
  
  protected String getCurrentLiveDataStore()
  {
    if (getSwitchableDataStores() != null &&
        getSwitchableDataStores().length > 0)
    {
      //just check quickly
      verifySwitchableDataStores(0);
      
      if (!mStatus.isStateError())
      {
        return getSwitchableDataStores()[0].getLiveDataStoreName();
      }
      else
      {
        return mStatus.getErrorMessage();
      }
    }
    return null;
  }
  
  
  /**
   * Determine if pRepository is the destination for data for only one cluster.
   * 
   * @param pRepository the destination to check
   * @param pClusterID the cluster being deployed
   * @return the cluster id for another cluster that is a destination for the 
   * data, or null if there is none.
   */
  private String isDestinationUniqueToTarget(String pRepository, String pClusterID)
  {
    Iterator cItr = mClusterStatusMap.values().iterator();
    while(cItr.hasNext())
    {
      ClusterStatus cStat = (ClusterStatus)cItr.next();
      //for any non-target clusters
      if (!cStat.getClusterID().equals(pClusterID))
      {
        // if pRepository is a destination for another cluster, bail on the
        //notion that it's 1:1.
        Set dests = cStat.getAssetDestinations();
        if (dests != null && dests.contains(pRepository))
        {
          // The first other cluster found listing the destination is returned.
          return cStat.getClusterID();
        }
      }
    }
    
    return null;
  }
  
  /**
   * Given a Status, write the current live datastore names to 
   * Status
   */
  private void updateLiveDatastores(Status pStatus)
  {
    //give up unless we have switchable datastores
    if (mSwitchableDataStores == null)
    {
      return;
    }
    String[] liveDatastores = new String[mSwitchableDataStores.length];
    for (int i=0; i < mSwitchableDataStores.length; i++)
    {
      // Names are in the same order as the switchable paths recorded at startup.
      liveDatastores[i] = mSwitchableDataStores[i].getLiveDataStoreName();
    }
    // write them to the status
    pStatus.setLiveDatastores(liveDatastores);
  }
  
  
  /**
   * Make sure that if we got any secure destinations, that we only use the 
   * delegates so the security back door doesn't get used by a remote client.
   * returning a copy that is safe to modify - will return null if given null.
   */
  public static Set unwrapSecureDestinations(Set pDestinations)
  {
    // don't bother, there's nothing to do
    if (pDestinations == null) return null;
    
    // always return a copy that's safe to modify
    Set unwrappedDestinations = new HashSet(pDestinations.size());
    // Names that do not resolve, or that resolve to something other than a repository, are dropped
    // from the result.
    Iterator dItr = pDestinations.iterator();
    String dest;
    Object r;
    while (dItr.hasNext())
    {
      dest = (String)dItr.next();
      r = Nucleus.getGlobalNucleus().resolveName(dest);
      if (r != null && r instanceof Repository)
      {
        // Nested secured wrappers are peeled until the underlying repository is reached. A secured
        // "/a/Secure" wrapping "/a/Repo" contributes "/a/Repo".
        while (r instanceof GenericSecuredRepository)
        {
          r = ((GenericSecuredRepository)r).getRepository();
        }
        unwrappedDestinations.add(((GenericService)r).getAbsoluteName());
      }
    }
    return unwrappedDestinations;
  }

}
