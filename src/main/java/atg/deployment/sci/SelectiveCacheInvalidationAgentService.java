package atg.deployment.sci;

import atg.adapter.gsa.SelectiveCacheInvalidationEvent;
import atg.nucleus.GenericService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Keeps the selective cache invalidation events of each deployment, so
 * that a later step of the same deployment that hands in none gets the
 * ones handed in before.
 */
public class SelectiveCacheInvalidationAgentService extends GenericService
{
  Map<String,SelectiveCacheInvalidationEvent[]> mEvents = new Hashtable<String,SelectiveCacheInvalidationEvent[]>();

  /**
   * Keeps the events that name items under the deployment ID and returns
   * them; with no events handed in, returns the ones kept for the ID.
   * Returns null when there are none.
   */
  public SelectiveCacheInvalidationEvent[] updateEvents(String pDeploymentID, SelectiveCacheInvalidationEvent[] pEvents)
  {
    if (pDeploymentID == null)
    {
      return null;
    }
    if (pEvents == null)
    {
      return mEvents.get(pDeploymentID);
    }
    List<SelectiveCacheInvalidationEvent> kept = new ArrayList<SelectiveCacheInvalidationEvent>();
    for (SelectiveCacheInvalidationEvent event : pEvents)
    {
      if (event != null && event.getItemDescriptorToIdsMap() != null && !event.getItemDescriptorToIdsMap().isEmpty())
      {
        kept.add(event);
      }
    }
    if (kept.isEmpty())
    {
      mEvents.remove(pDeploymentID);
      return null;
    }
    SelectiveCacheInvalidationEvent[] events = kept.toArray(new SelectiveCacheInvalidationEvent[kept.size()]);
    mEvents.put(pDeploymentID, events);
    return events;
  }
}
