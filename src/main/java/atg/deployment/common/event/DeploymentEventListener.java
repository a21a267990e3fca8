package atg.deployment.common.event;

import java.util.EventListener;

/**
 * Is told of every change of an agent's state.
 */
public interface DeploymentEventListener extends EventListener
{
  /** Called for each state change; may interrupt the event. */
  void deploymentEvent(DeploymentEvent pEvent);
}
