// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.adapter.secure;

import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;

/**
 * Stand-in for the host's repository that checks access before it hands
 * on to the repository it wraps: here it only hands on.
 */
public class GenericSecuredRepository extends GenericService implements Repository
{
  Repository mRepository;
  public Repository getRepository() {return mRepository;}
  public void setRepository(Repository pRepository) {mRepository = pRepository;}

  public RepositoryItemDescriptor getItemDescriptor(String pName) throws RepositoryException
  {
    return mRepository.getItemDescriptor(pName);
  }

  public String[] getItemDescriptorNames() {return mRepository.getItemDescriptorNames();}
}
