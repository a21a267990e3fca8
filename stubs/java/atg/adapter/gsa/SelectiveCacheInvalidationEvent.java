// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.adapter.gsa;

import atg.adapter.gsa.warming.CacheWarmingService;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host's event naming the changed items of a repository,
 * by item descriptor, whose cached copies are dropped after a switch, and
 * the cache warming service that reloads the caches.
 */
public class SelectiveCacheInvalidationEvent implements Serializable
{
  private static final long serialVersionUID = 1L;

  String mRepositoryPath;
  Map<String,Set<String>> mItemDescriptorToIdsMap;
  transient CacheWarmingService mCacheWarmingService;

  public SelectiveCacheInvalidationEvent()
  {
  }

  public SelectiveCacheInvalidationEvent(String pRepositoryPath, Map<String,Set<String>> pItemDescriptorToIdsMap)
  {
    mRepositoryPath = pRepositoryPath;
    mItemDescriptorToIdsMap = pItemDescriptorToIdsMap;
  }

  public String getRepositoryPath() {return mRepositoryPath;}
  public Map<String,Set<String>> getItemDescriptorToIdsMap() {return mItemDescriptorToIdsMap;}
  public CacheWarmingService getCacheWarmingService() {return mCacheWarmingService;}
  public void setCacheWarmingService(CacheWarmingService pService) {mCacheWarmingService = pService;}

  /** The events, one a line, for debug logs. */
  public static String dumpEvents(SelectiveCacheInvalidationEvent[] pEvents)
  {
    if (pEvents == null)
    {
      return "null";
    }
    StringBuilder sb = new StringBuilder();
    for (SelectiveCacheInvalidationEvent e : pEvents)
    {
      sb.append(e.mRepositoryPath).append(' ').append(e.mItemDescriptorToIdsMap).append('\n');
    }
    return sb.toString();
  }
}
