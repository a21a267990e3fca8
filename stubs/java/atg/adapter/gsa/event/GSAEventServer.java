// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.adapter.gsa.event;

import atg.adapter.gsa.GSARepository;
import atg.nucleus.GenericService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the host's server that sends cache events between the
 * repositories of a cluster: here only the set of repositories listening.
 */
public class GSAEventServer extends GenericService
{
  Set<GSARepository> mListeners = Collections.synchronizedSet(new HashSet<GSARepository>());

  public void addEventListener(GSARepository pRepository) {mListeners.add(pRepository);}

  public void removeEventListener(GSARepository pRepository) {mListeners.remove(pRepository);}
}
