package atg.deployment.common.event;

/**
 * Fires deployment events to its listeners.
 */
public interface DeploymentEventSender
{
  /** Sends the event to each listener; throws EventInterruptException if one interrupts it. */
  void fireDeploymentEvent(DeploymentEvent pEvent);
}
