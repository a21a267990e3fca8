/*
 * Declares a source of ShadowUpdateEvent notifications: listeners can be added, removed and listed
 * as an array, and sendShadowUpdateEvent is the entry point for delivering an event, which
 * listeners take through receiveEvent.
 */
package atg.deployment.agent;

public interface ShadowUpdateEventSender
{
    void addShadowUpdateEventListener(ShadowUpdateEventListener pListener);
 
    ShadowUpdateEventListener[] getShadowUpdateEventListeners();
    
    void removeShadowUpdateEventListener(ShadowUpdateEventListener pListener);
    
    void sendShadowUpdateEvent(ShadowUpdateEvent pEvent);
    
  //-------------------------------------
  /**
    * Class version string
    */
        
  public static String CLASS_VERSION =
    "$Id: //product/PublishingAgent/version/11.2/agent/base/classes.jar/atg/deployment/agent/ShadowUpdateEventSender.java#3 $$Change: 1174643 $";
    
  //-------------------------------------

}
