/*
 * Carries a shadow update to a ShadowUpdateEventListener as two settable values: an integer event
 * type, for which ADD_EVENT and SEND_EVENT are defined, and an array of selective cache
 * invalidation events.
 */
package atg.deployment.agent;

import atg.adapter.gsa.SelectiveCacheInvalidationEvent;

public class ShadowUpdateEvent
{
  //-------------------------------------
    /**
     * Class version string
     */

    public static String CLASS_VERSION =
        "$Id: //product/PublishingAgent/version/11.2/agent/base/classes.jar/atg/deployment/agent/ShadowUpdateEvent.java#3 $$Change: 1174643 $";

  //-------------------------------------
  public static final int ADD_EVENT = 1;
  public static final int SEND_EVENT = 2;
  
  //-------------------------------------
  /**
   *  Property: eventType
   */
  int mEventType;
  /**
   * Any int is accepted, with no check against ADD_EVENT or SEND_EVENT, and an event whose type
   * was never set reads 0.
   */
  public void setEventType(int pEventType)
  {
    mEventType = pEventType;
  } 
  
  public int getEventType()
  {
    return mEventType;
  }

  
  //-------------------------------------
  /**
   * Property: SCIEvent
   */
  SelectiveCacheInvalidationEvent[] mSCIEvents;
  public SelectiveCacheInvalidationEvent[] getSCIEvents()
  {
    return mSCIEvents;
  }
  /**
   * The caller's array reference is kept without copying, so getSCIEvents returns that same array,
   * and null is accepted.
   */
  public void setSCIEvents(SelectiveCacheInvalidationEvent[] pEvents)
  {
    mSCIEvents = pEvents;
  }

} // class: ShadowUpdateEvent
