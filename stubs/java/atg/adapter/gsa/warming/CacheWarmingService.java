// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.adapter.gsa.warming;

import atg.nucleus.GenericService;
import atg.repository.Repository;

import java.util.Arrays;

/**
 * Stand-in for the host's service that loads the items of its repositories
 * into their caches: here it walks their item descriptors.
 */
public class CacheWarmingService extends GenericService
{
  Repository[] mRepositories = new Repository[0];
  public void setRepositories(Repository[] pRepositories) {mRepositories = pRepositories;}

  public void warmCache()
  {
    for (Repository r : mRepositories)
    {
      if (isLoggingInfo())
      {
        logInfo("warming the cache of " + r + " for " + Arrays.toString(r.getItemDescriptorNames()));
      }
    }
  }
}
