package atg.deployment.agent;

import atg.deployment.common.event.DeploymentEvent;
import atg.repository.Repository;

import java.lang.reflect.Method;

/**
 * Describes one method to call reflectively when a deployment reaches a given state. The call can
 * be limited to an affected repository and to some of its item types.
 */
public interface DeploymentMethodInvocationPolicy 
{

  public static String CLASS_VERSION = "$Id: //product/PublishingAgent/version/11.2/agent/base/classes.jar/atg/deployment/agent/DeploymentMethodInvocationPolicy.java#3 $$Change: 1174643 $"; 
  /**
   * Getter for the (original) state of the deployment the method needs to be invoked.
   * 
   * @return String deploymentState - the deploymentState who's occurance will set of
   *    the method invocation.
   */
  public abstract String getDeploymentState();

  /**
   * Returns the object the method is invoked on.
   */
  public abstract Object getObject();

  /**
   * Returns the method to invoke.
   * @throws NoSuchMethodException 
   * @throws SecurityException 
   */
  public abstract Method getMethod() throws SecurityException, NoSuchMethodException;

  /**
   * Get arguments to pass to the method.
   * @param pEvent
   */
  public abstract Object[] getArguments(DeploymentEvent pEvent);
  
  /**
   * Getter for the item types this policy accounts for.  If
   * this item type is an effected item type then the method
   * invocation will occur, otherwise this policy will not be
   * handled and not method invocation will occur.
   * @return String[] itemTypes - all the item types this policy accounts for.
   */
  public abstract String[] getItemTypes();

  /**
   * Getter for the repository this policy covers.  The policy
   * will be handled if this repository is an effected repository.
   * @return Repository repo - the repository this policy covers.
   */
  public abstract Repository getRepository();

  /**
   * Returns true if a failure during the handling of this policy should interrupt the deployment event.
   * Failures include method invocation exceptions and security exceptions. If the event is not
   * interruptable, then this value is ignored and no deployment state change occurs.
   */
  public abstract boolean isFailDeploymentOnInvocationError();

  /**
   * If true then this policy will be evaluated, otherwise it will not.
   */
  public abstract boolean isActive();

}
