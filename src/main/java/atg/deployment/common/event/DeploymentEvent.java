package atg.deployment.common.event;

import atg.deployment.common.Status;

import java.util.EventObject;

/**
 * A change of an agent's state, from the old state to the new one. While
 * the deployment is under way the event may be interrupted by a listener,
 * which ends the deployment in an error.
 */
public class DeploymentEvent extends EventObject
{
  int mOldState;
  int mNewState;
  boolean mInterrupted;
  String mInterrupter;
  String mInterruptMessage;

  public DeploymentEvent(DeploymentEventSender pSender, int pOldState, int pNewState)
  {
    super(pSender);
    mOldState = pOldState;
    mNewState = pNewState;
  }

  /** The code of the state name, or -1 when there is none. */
  public static int stringToState(String pName)
  {
    return Status.stringToState(pName);
  }

  public int getOldState() {return mOldState;}
  public int getNewState() {return mNewState;}

  /** Only a change into a state of a deployment under way can be interrupted. */
  public boolean isInterruptable()
  {
    return Status.isStateActive(mNewState);
  }

  public boolean isInterrupted() {return mInterrupted;}
  public String getInterrupter() {return mInterrupter;}
  public String getInterruptMessage() {return mInterruptMessage;}

  /**
   * Marks the event interrupted by the named component with the message.
   * An event that cannot be interrupted stays as it is.
   */
  public void interrupt(String pInterrupter, String pMessage)
  {
    if (isInterruptable())
    {
      mInterrupted = true;
      mInterrupter = pInterrupter;
      mInterruptMessage = pMessage;
    }
  }

  public String toString()
  {
    return "DeploymentEvent[" + Status.stateToString(mOldState) + " -> " + Status.stateToString(mNewState) + "]";
  }
}
