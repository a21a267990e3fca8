/*
 * Runs prepareSwitch across the agent's switchable data stores on a background thread that the
 * constructor starts, then records the result in the agent's shared status. During a rollback it
 * prepares only stores whose live store differs from the initial live one. Otherwise it prepares
 * only stores still on that initial one, passing selective cache invalidation events to stores
 * that accept them. Before each store it checks whether the state is 901 or an abort was
 * requested, and either case becomes a DeploymentException that handleError maps to a status
 * update. Each status change holds the status object's lock and is skipped once the state is 901.
 */
package atg.deployment.agent;

import atg.adapter.gsa.SelectiveCacheInvalidationEvent;
import atg.deployment.common.Constants;
import atg.deployment.common.DeploymentException;
import atg.deployment.common.EventInterruptException;
import atg.deployment.common.RConstants;
import atg.deployment.common.StatusUtil;

/**PrepareSwitchThread calls prepareSwitch on the DeploymentAgent's switchable
 * data stores in its own thread.
 * 
 */
class PrepareSwitchThread implements Constants, Runnable 
{
  public static String CLASS_VERSION = "$Id: //product/PublishingAgent/version/11.2/agent/base/classes.jar/atg/deployment/agent/PrepareSwitchThread.java#3 $$Change: 1174643 $";

  /**
   * checkForHalt attaches these messages to its exceptions, and handleError compares them to tell
   * the two cases apart.
   */
  public final String ABORT_EXCEPTION_MSG = "ABORT";
  public final String STOP_EXCEPTION_MSG = "STOP";

  /**
   * Set at the start of run and cleared in finally, so isRunning reports false before the work
   * begins and after any exit.
   */
  boolean mRunning;
  DeploymentAgent mAgent;
  /**
   * Read before each store; when it is true, the next checkForHalt throws the ABORT exception.
   */
  boolean mAbort;
  SelectiveCacheInvalidationEvent [] mSelectiveCacheInvalidationEvents;
  
  /**
   * The thread starts inside the constructor, so creating an instance begins the work at once,
   * with priority shifted by the agent's configured delta. No events are stored, so stores that
   * accept events receive null.
   */
  PrepareSwitchThread(DeploymentAgent pAgent) {
    mAgent = pAgent;
    Thread t = new Thread(this);
    t.setPriority( t.getPriority() + mAgent.getDeploymentThreadPriorityDelta() );
    t.start();
  }
  
  /**
   * Fields are assigned before start, so the new thread sees them. The events reach stores that
   * accept them only when cache invalidation or cache warming is enabled.
   */
  PrepareSwitchThread(DeploymentAgent pAgent, SelectiveCacheInvalidationEvent [] pSCIEvents) {
    mAgent = pAgent;
    mSelectiveCacheInvalidationEvents = pSCIEvents;
    Thread t = new Thread(this);
    t.setPriority( t.getPriority() + mAgent.getDeploymentThreadPriorityDelta() );
    t.start();
  }  


  public void run() {
    mRunning = true;
    try {
       prepareSwitch();
    }
    catch (EventInterruptException eie) {
      // The exception applies its interrupt handling to the agent's status.
      eie.handleInterrupt(mAgent.mStatus);
    }
    finally {
      mRunning = false;
    }
  }

  boolean isRunning() {
    return mRunning;
  }



  void prepareSwitch() 
  {
    try {
      // sciEvents stays null when selective cache invalidation and
      // cache warming are both turned off.
      boolean isSCIEnabled = mAgent.getStatus().isSelectiveCacheInvalidationEnabled();
      SelectiveCacheInvalidationEvent [] sciEvents = null;
      if(isSCIEnabled || mAgent.isCacheWarmingEnabled())
        sciEvents = mSelectiveCacheInvalidationEvents;
      
      // for each of the switchables, call prepareSwitch depending on whether
      // its live data store is the one that was live at the start.
      Switchable [] switchables = mAgent.getSwitchableDataStores();
      for (int i = 0; (switchables != null) && (i < switchables.length); i++) 
      {
        checkForHalt();
        String wasLive = mAgent.mStatus.getDeploymentAgentInitialLiveDataStore();
          // Example: with initial live store A and a store now live on B, a rollback prepares it
          // while a forward deployment skips it. A store still on A is prepared only in a forward
          // deployment.
          if(mAgent.mStatus.isDeploymentRollback()){
           // Only prepareSwitch the Switchables that where switched by this deployment
           if(!switchables[i].getLiveDataStoreName().equals(wasLive))
             switchables[i].prepareSwitch();
          } else {
            // Only prepareSwitch the Switchables that are not already live
            if(switchables[i].getLiveDataStoreName().equals(wasLive)) {
              if (switchables[i] instanceof SelectiveCacheInvalidationSwitchable) {
                SelectiveCacheInvalidationSwitchable sciSwitchable = (SelectiveCacheInvalidationSwitchable)switchables[i];
                // sciEvents is null unless SCI or cache warming is enabled
                sciSwitchable.prepareSwitch(sciEvents);
              } else {
                switchables[i].prepareSwitch();
              }
            }
        }
      }
      // Reached only when every store was prepared without an exception; it records state 802
      // unless the state is 901.
      update(802);
    }
    catch (Exception e) {
      // Any exception ends the loop, whether a halt from checkForHalt or a failure in a store's
      // prepareSwitch, and later stores are not prepared.
      handleError(e);
    }
  }


  /**
   * 901 is checked before the abort flag, so when both hold, the STOP path wins and the status is
   * left untouched.
   */
  void checkForHalt() throws DeploymentException {
    if (mAgent.mStatus.getState() == 901) {
      throw new DeploymentException(STOP_EXCEPTION_MSG);
    }
    if (mAbort) {
      throw new DeploymentException(ABORT_EXCEPTION_MSG);
    }
  }

  void handleError(Throwable pThrowable) {
    // STOP leaves the status as is, ABORT records state 704 with its own key, and anything else
    // records state 804 with the throwable and is logged.
    if (pThrowable instanceof DeploymentException && pThrowable.getMessage() != null 
      && pThrowable.getMessage().equals(STOP_EXCEPTION_MSG))
    {
      // Leave Error state as is.
      return;
    }
    
    if (pThrowable instanceof DeploymentException && pThrowable.getMessage() != null
      && pThrowable.getMessage().equals(ABORT_EXCEPTION_MSG))
    {
      // An abort records state 704 with its own message key, and is no error.
      update(704,"AGENT_PREPARE_SWITCH_ABORT",null,null);
      return;
    }
    
    // Stores the throwable on the status along with the error key; the log entry follows only when
    // the agent logs errors.
    update(804, "ERROR_PREPARE_SWITCH", null, pThrowable);
    
    if (isLoggingError()){
      logError(RConstants.ERROR_PREPARE_SWITCH, pThrowable);
    }
  }

  /**
   * Each update locks the shared status object so that it does not interleave with other threads
   * changing it, and none overwrites state 901.
   */
  private void update() {
    synchronized(mAgent.mStatus) {
      if (mAgent.mStatus.getState() != 901){
        StatusUtil.update(mAgent.mStatus);
      }
    }
  }


  private void update(int pState) {
    synchronized(mAgent.mStatus){
      if(mAgent.mStatus.getState() != 901){
        StatusUtil.update(mAgent.mStatus,pState);
      }
    }
  }
  
  /**
   * A null key, null arguments or a null exception leave the existing status values in place; only
   * non-null values are written before the status is pushed.
   */
  private void update(
    int pState, 
    String pErrorMsgResourceKey, 
    Object [] pErrorMsgResourceArguments,
    Throwable pException) 
  {
    synchronized(mAgent.mStatus){
      if (mAgent.mStatus.getState() != 901){
        mAgent.mStatus.setState(pState);
        if ( pErrorMsgResourceKey != null )
          mAgent.mStatus.setErrorMsgResourceKey(pErrorMsgResourceKey );
        if ( pErrorMsgResourceArguments != null )
          mAgent.mStatus.setErrorMsgResourceArguments(pErrorMsgResourceArguments);
        if( pException != null ){
          mAgent.mStatus.setErrorCausedByException(pException);
        }
        StatusUtil.update(mAgent.mStatus);
      }
    }
  }

  
  // ---------------------------------------
  /** @name Logging convenience methods */
  // ---------------------------------------

  //@{

  /** isLoggingWarning convenience. */
  private boolean isLoggingWarning() {
    // The logging helpers forward to the agent, so messages appear under its component and follow
    // its log levels.
    return mAgent.isLoggingWarning();
  }

  /** logWarning convenience. */
  private void logWarning(String pMessage) {
    mAgent.logWarning(pMessage);
  }

  /** logWarning convenience. */
  private void logWarning(Throwable pThrowable) {
    mAgent.logWarning(pThrowable);
  }

  /** logWarning convenience. */
  private void logWarning(String pMessage, Throwable pThrowable) {
    mAgent.logWarning(pMessage,pThrowable);
  }
  

  /** isLoggingError convenience. */
  private boolean isLoggingError() {
    return mAgent.isLoggingError();
  }

  /** logError convenience. */
  private void logError(String pMessage) {
    mAgent.logError(pMessage);
  }

  /** logError convenience. */
  private void logError(Throwable pThrowable) {
    mAgent.logError(pThrowable);
  }

  /** logError convenience. */
  private void logError(String pMessage, Throwable pThrowable) {
    mAgent.logError(pMessage, pThrowable);
  }


  /** isLoggingDebug convenience. */
  private boolean isLoggingDebug(){ 
    return mAgent.isLoggingDebug(); 
  }

  /** logDebug convenience. */
  private void logDebug(String pMessage) {
    mAgent.logDebug(pMessage);
  }

  /** logDebug convenience. */
  private void logDebug(Throwable pThrowable) {
    mAgent.logDebug(pThrowable);
  }

  /** logDebug convenience. */
  private void logDebug(String pMessage, Throwable pThrowable) {
    mAgent.logDebug(pMessage,pThrowable);
  }

   //@}


}
