package atg.deployment.agent;

import atg.deployment.common.RMIAgentTransport;
import atg.deployment.common.Status;
import atg.deployment.common.StatusUtil;
import atg.nucleus.GenericRMIService;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Map;

/**
 * Exposes the agent transport over RMI by forwarding each call to the DeploymentAgent set through
 * setDeploymentAgent.
 */
public class RMIClientAgentTransport
  extends GenericRMIService
  implements RMIAgentTransport
{
	//-------------------------------------
	/**
	 * Class version string
	 */
	 
	public static String CLASS_VERSION =
		 "$Id: //product/PublishingAgent/version/11.2/agent/base/classes.jar/atg/deployment/agent/RMIClientAgentTransport.java#3 $$Change: 1174643 $";
	 
	//-------------------------------------
	//-------------------------------------
	/**
	 * Constructor
	 * @throws RemoteException if initialization fails
	 */
	public RMIClientAgentTransport()
	  throws RemoteException
		{}

 //-------------------------------------
  /**
   * Property: AGENT
   */
  DeploymentAgent mAgent;
  public void setDeploymentAgent(DeploymentAgent pDeploymentAgent)
    { mAgent = pDeploymentAgent; }
  public DeploymentAgent getDeploymentAgent()
    { return mAgent; }
    
	//-------------------------------------
//_________________________
// RMIAgentTransport Interface
//-------------------------
	
	/**
	 * gets the current state of the agent
	 * @see RMIAgentTransport#getState
	 */
	public int getState()
		throws RemoteException
		{ return mAgent.getState(); }

	/**
	 * gets the local data snapshot
	 * @see RMIAgentTransport#getStatus
	 */
    public Status getStatus()
		throws RemoteException
		{ 
			// With no agent set, a status from StatusUtil.newStatus(3) is returned instead of
			// delegating.
			if (mAgent != null)
				return mAgent.getStatus();
			else
				return StatusUtil.newStatus(3);
		}
	
	
	/**
	 * gets the status of the specified cluster
	 * @see RMIAgentTransport#getStatus
	 */
    public Status getStatus(String pClusterID)
		throws RemoteException
		{ 
			if(mAgent!=null)
				return mAgent.getStatus(pClusterID); 
			else
				return StatusUtil.newStatus(3);
		}
    
    
    /**
     * gets the status of all cluster
     * @see RMIAgentTransport#getAllClusterStatus
     */
    public Collection getAllClusterStatus()
        throws RemoteException
        { 
          return mAgent.getAllClusterStatus(); 
        }


	/**
	 * sends a command packet to the agent
	 * @see RMIAgentTransport#sendCommand
	 */
    public Status sendCommand(Map pCommandPacket)
		throws RemoteException
		{ 
            // A RuntimeException from the command is logged and turned into the current status, so
            // the remote caller gets a Status rather than an exception.
            try
            {
                return mAgent.handleCommand(pCommandPacket); 
            }
            catch(RuntimeException re)
            {
                if (mAgent.isLoggingError())
                    mAgent.logError(re);
                return getStatus();
            }
            finally
            {
                // Runs on both the success and failure paths, after the return value is computed,
                // so the agent's selective cache invalidation events are cleared once per command.
                Status agentStatus = mAgent.mStatus;
                if (agentStatus != null 
                    && agentStatus.getSelectiveCacheInvalidationEvents() != null)
                {
                    agentStatus.setSelectiveCacheInvalidationEvents(null);            
                }
            }

		}
	
  //-------------------------------------
} // class: RMIClientAgentTransport
