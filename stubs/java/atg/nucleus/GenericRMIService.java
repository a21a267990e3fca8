// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.nucleus;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Stand-in for the host's component that is reached over RMI: it exports
 * itself when created; the start binds it in the RMI registry under its
 * absolute name.
 */
public class GenericRMIService extends GenericService implements Remote
{
  public GenericRMIService() throws RemoteException
  {
    UnicastRemoteObject.exportObject(this, 0);
  }
}
