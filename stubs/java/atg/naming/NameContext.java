// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.naming;

import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;

/**
 * Stand-in for the host's folder of the component registry.
 */
public class NameContext
{
  Nucleus mNucleus;
  String mPath;

  public NameContext(Nucleus pNucleus, String pPath)
  {
    mNucleus = pNucleus;
    mPath = pPath;
  }

  public Nucleus getNucleus() {return mNucleus;}

  /** The absolute name of a component of this folder. */
  public String getAbsoluteName(String pName)
  {
    return (mPath.endsWith("/") ? mPath : mPath + "/") + pName;
  }

  /** Binds the component in this folder under the name, and names it so. */
  public void putElement(String pName, Object pElement)
  {
    if (pElement instanceof GenericService)
    {
      ((GenericService)pElement).setNameContext(this, pName);
    }
    mNucleus.bind(getAbsoluteName(pName), pElement);
  }

  /** Unbinds the component of the name from this folder. */
  public void removeElement(String pName)
  {
    mNucleus.unbind(getAbsoluteName(pName));
  }
}
