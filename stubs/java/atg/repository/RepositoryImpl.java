// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.repository;

import atg.nucleus.GenericService;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's base repository: its item descriptors by name,
 * and the invalidation of its caches.
 */
public class RepositoryImpl extends GenericService implements Repository
{
  protected Map<String,ItemDescriptorImpl> mItemDescriptors = new LinkedHashMap<String,ItemDescriptorImpl>();

  public RepositoryItemDescriptor getItemDescriptor(String pName) throws RepositoryException
  {
    RepositoryItemDescriptor descriptor = mItemDescriptors.get(pName);
    if (descriptor == null)
    {
      throw new RepositoryException("no item descriptor " + pName + " in " + getAbsoluteName());
    }
    return descriptor;
  }

  public String[] getItemDescriptorNames()
  {
    return mItemDescriptors.keySet().toArray(new String[mItemDescriptors.size()]);
  }

  /** Drops the cached items of every item descriptor. */
  public void invalidateCaches()
  {
    if (isLoggingInfo())
    {
      logInfo("invalidating the caches of " + mItemDescriptors.keySet());
    }
  }
}
