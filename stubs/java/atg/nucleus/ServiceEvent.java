// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.nucleus;

import java.util.EventObject;

/**
 * Stand-in for the host's event that starts a component: the registry and
 * the settings it starts with.
 */
public class ServiceEvent extends EventObject
{
  Nucleus mNucleus;
  Configuration mConfiguration;

  public ServiceEvent(Object pSource, Object pService, Nucleus pNucleus, Configuration pConfiguration)
  {
    super(pSource);
    mNucleus = pNucleus;
    mConfiguration = pConfiguration;
  }

  public Nucleus getNucleus() {return mNucleus;}
  public Configuration getConfiguration() {return mConfiguration;}
}
