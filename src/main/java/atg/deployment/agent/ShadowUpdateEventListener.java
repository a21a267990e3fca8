package atg.deployment.agent;

import java.util.EventListener;

/**
 *  A (L)istener interface for ShadowUpdate events.
 *   
 */
public interface ShadowUpdateEventListener
  extends EventListener
{
  /**
   *  This method is called by the ShadowUpdateEventSender to notify the listener
   *   that a ShadowUpdate event has been detected.
   */
  void receiveEvent(ShadowUpdateEvent pEvent);
  
  //-------------------------------------
  /**
   * Class version string
   */
  public static String CLASS_VERSION =
  "$Id: //product/PublishingAgent/version/11.2/agent/base/classes.jar/atg/deployment/agent/ShadowUpdateEventListener.java#3 $$Change: 1174643 $";
}
