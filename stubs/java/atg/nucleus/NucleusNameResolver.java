// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.nucleus;

import atg.naming.NameContext;

/**
 * Stand-in for the host's resolver of the component names in settings:
 * an absolute name is looked up in the registry, another one in the
 * folder of the resolver.
 */
public class NucleusNameResolver
{
  Nucleus mNucleus;
  NameContext mNameContext;
  boolean mCreate;

  public NucleusNameResolver(Nucleus pNucleus, NameContext pNameContext, boolean pCreate)
  {
    mNucleus = pNucleus;
    mNameContext = pNameContext;
    mCreate = pCreate;
  }

  public Object resolveName(String pName)
  {
    String name = (pName.startsWith("/") || mNameContext == null) ? pName : mNameContext.getAbsoluteName(pName);
    return mNucleus.resolveName(name, mCreate);
  }
}
