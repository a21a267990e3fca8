package atg.deployment.common;

import atg.deployment.common.event.DeploymentEvent;

/**
 * Thrown by a deployment event sender when a listener interrupted the
 * event.
 */
public class EventInterruptException extends RuntimeException
{
  transient DeploymentEvent mEvent;

  public EventInterruptException(DeploymentEvent pEvent)
  {
    super(ResourceUtil.format("EVENT_INTERRUPTED", pEvent.getInterrupter(), pEvent.getInterruptMessage()));
    mEvent = pEvent;
  }

  /**
   * Puts the status in the error state with the interrupter's message,
   * and writes it.
   */
  public void handleInterrupt(Status pStatus)
  {
    synchronized (pStatus)
    {
      pStatus.setState(3);
      pStatus.setErrorMsgResourceKey("EVENT_INTERRUPTED");
      pStatus.setErrorMsgResourceArguments(mEvent.getInterrupter(), mEvent.getInterruptMessage());
      pStatus.setErrorCausedByException(this);
      StatusUtil.update(pStatus);
    }
  }
}
