package atg.deployment.agent;

import atg.adapter.gsa.SelectiveCacheInvalidationEvent;

/**
 * A switchable that, after its switch, invalidates only the cached items
 * that a deployment changed, rather than whole caches.
 */
public interface SelectiveCacheInvalidationSwitchable extends Switchable
{
  /** Prepares the switch, keeping the events whose items to invalidate after it. */
  void prepareSwitch(SelectiveCacheInvalidationEvent[] pEvents) throws Exception;

  /** Whether selective cache invalidation is turned on. */
  boolean isSelectiveCacheInvalidationEnabled();
}
