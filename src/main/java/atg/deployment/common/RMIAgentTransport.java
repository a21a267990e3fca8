package atg.deployment.common;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Map;

/**
 * The remote interface through which a deployment server drives an agent.
 */
public interface RMIAgentTransport extends Remote
{
  /** the state code of the agent */
  int getState() throws RemoteException;

  /** a copy of the agent status with the active cluster's status */
  Status getStatus() throws RemoteException;

  /** a copy of the agent status with the given cluster's status */
  Status getStatus(String pClusterID) throws RemoteException;

  /** copies of the status of every cluster known to the agent */
  Collection getAllClusterStatus() throws RemoteException;

  /** runs the command packet and returns the resulting status */
  Status sendCommand(Map pCommandPacket) throws RemoteException;
}
