/*
 * Listens for deployment events and runs configured policy methods when an event reaches each
 * policy's state. For each active policy, in array order, it checks the new state. It then checks
 * whether the agent is responsible for the policy's repository and whether that repository appears
 * among the agent's affected item types with a matching type. Matching goes through
 * hasEffectedType, and the call itself through invokePolicyMethod, which can interrupt the event
 * on failure. Secured repository wrappers are peeled off before every comparison, so wrapped and
 * unwrapped references match. The agent is looked up in Nucleus on first use and cached.
 */
package atg.deployment.agent;

import atg.adapter.secure.GenericSecuredRepository;
import atg.deployment.common.Constants;
import atg.deployment.common.Status;
import atg.deployment.common.event.DeploymentEvent;
import atg.deployment.common.event.DeploymentEventListener;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class invokes methods based on the types of data in a particular deployment
 *
 */
public class DeploymentMethodInvocationService extends GenericService 
  implements DeploymentEventListener, Constants 
{
  
  public static String CLASS_VERSION = "$Id: //product/PublishingAgent/version/11.2/agent/base/classes.jar/atg/deployment/agent/DeploymentMethodInvocationService.java#4 $$Change: 1179550 $";

  // Variables for deployment agent service.
  String mDeploymentAgentServiceName = "/atg/epub/DeploymentAgent";

  /**
   * A null or empty name is ignored, keeping the previous path as the lookup target.
   */
  public void setDeploymentAgentServiceName(String pDeploymentAgentServiceName) {
    if (pDeploymentAgentServiceName != null && pDeploymentAgentServiceName.length() > 0)
      mDeploymentAgentServiceName = pDeploymentAgentServiceName;    
  }
  
  public String getDeploymentAgentServiceName(){
    return mDeploymentAgentServiceName;
  }
  
  DeploymentAgent mDeploymentAgent;

  /**
   * Getter for the deployment agent service, resolved by name on first use.
   */
  public DeploymentAgent getDeploymentAgent() {
    // A failed lookup leaves the field null, so the next call tries again. Once a lookup succeeds,
    // changing the service name has no further effect.
    if (mDeploymentAgent == null) {
      Nucleus nuke = Nucleus.getGlobalNucleus();
      mDeploymentAgent = (DeploymentAgent) nuke.resolveName(getDeploymentAgentServiceName(), true);
    }

    return mDeploymentAgent;
  }
  
  /**
   * DeploymentMethodInvocationPolicy array that are invoked as part of this service.
   */
  DeploymentMethodInvocationPolicy[] mMethodInvocationPolicies = null;

  /**
   * Access the DeploymentMethodInvocationPolicies that describe the methods that should be
   * invoked when specific repository items are in an effected partition by state.
   * @return mMethodInvocationPolicies
   */
  public DeploymentMethodInvocationPolicy [] getDeploymentMethodInvocationPolicies() {
    return mMethodInvocationPolicies;
  }

  public void setDeploymentMethodInvocationPolicies(DeploymentMethodInvocationPolicy [] pMethodInvocationPolicies) {
    mMethodInvocationPolicies = pMethodInvocationPolicies;
  }
  
  boolean mActive = true;

  public void setActive(boolean pActive) {
    mActive = pActive;
  }

  public boolean isActive() {
    return mActive;
  }
  
  @Override
  public void deploymentEvent(DeploymentEvent pEvent) {
    DeploymentMethodInvocationPolicy [] ipolicies = getDeploymentMethodInvocationPolicies();
    // Does nothing when the service is inactive, the agent cannot be resolved or no policies are
    // configured.
    if(isActive() && getDeploymentAgent() != null && ipolicies != null) {
      // The loop stops as soon as the event is interrupted, so a policy that interrupts it keeps
      // every later policy in the array from running.
      for(int i=0; !pEvent.isInterrupted() && i < ipolicies.length; i++){
        DeploymentMethodInvocationPolicy policy = ipolicies[i];
        // A null entry is logged and skipped rather than ending the loop.
        if(policy != null)
          handlePolicy(policy,pEvent);
        else if(isLoggingError())
          logError("Cannot invoke null policy.  Could not resolve one or more components in " + getAbsoluteName() + ".methodInvocationPolicies");
      }
    }
  }

  protected void handlePolicy(DeploymentMethodInvocationPolicy pPolicy, DeploymentEvent pEvent) {
    
    if(!pPolicy.isActive()){
      if(isLoggingDebug())
        logDebug("DeploymentMethodInvocationPolicy: '" + pPolicy + "' is inactive.");
      return;
    }
    
    if(pEvent.isInterrupted()){
      if(isLoggingDebug())
        logDebug("DeploymentEvent is already interrupted. Skipping invocations.");
      return;
    }
      
    // The policy's state string is converted to the event's state code, so a policy fires only on
    // the transition into that state.
    if(DeploymentEvent.stringToState(pPolicy.getDeploymentState()) == pEvent.getNewState()){
      if(isLoggingDebug())
        logDebug("DeploymentMethodInvocationPolicy: '" + pPolicy + "' specified deployment state : '" + pPolicy.getDeploymentState() + "' State reached.");
      
      DeploymentAgent agent = getDeploymentAgent();
      Repository policyRepository = pPolicy.getRepository();
      // A policy without a repository is not tied to item types and skips the responsibility
      // check. It fires on every event that reaches its state.
      if(policyRepository == null){
        if(isLoggingDebug())
          logDebug("DeploymentMethodInvocationPolicy: '" + pPolicy + "' has no repository specified. Invoking method.");
        invokePolicyMethod(pPolicy,pEvent);
        return;
      }
      
      // Repositories the agent is not responsible for are skipped, as are ones that are not
      // GenericService components after unwrapping; only the latter are logged.
      if(!isResponsible(policyRepository))
        return;
      
      Status agentStatus = agent.getStatus();
      // Keys are repository component paths, and each value is the set of affected item descriptor
      // names for that path.
      Map affectedItemTypes = agentStatus.getAffectedItemTypes();
      policyRepository = unwrapRepository(policyRepository);
      // A null map yields an empty set, so the loop does not run and nothing fires.
      Set repositories = affectedItemTypes == null ? new HashSet() : affectedItemTypes.keySet();
      Iterator i = repositories.iterator();
      while(i.hasNext()){
        String gsaPath = (String)i.next();
        // Each path is resolved and unwrapped so that it can be compared by equals with the
        // unwrapped policy repository.
        Repository r = (Repository)Nucleus.getGlobalNucleus().resolveName(gsaPath);
        r = unwrapRepository(r);
        if(!policyRepository.equals(r))
          continue;
        
        if(isLoggingDebug())
          logDebug("found policy repository in deployment : " + policyRepository + " = " + r);
  
        // *** found repository ***
        Set candidateTypes = new HashSet();
        String [] policyItemTypes = pPolicy.getItemTypes();
        if(policyItemTypes != null)
          candidateTypes.addAll( Arrays.asList(policyItemTypes) );
          
        Set effectedNames = (Set)affectedItemTypes.get(gsaPath);
        // The method fires when the policy lists no item types, or when hasEffectedType matches
        // one of them against the affected names. A RepositoryException from a descriptor lookup
        // is logged, and the loop moves on to the next path.
        try{
          if(isLoggingDebug())
            logDebug("configured types='" + candidateTypes + "' affected types='" + effectedNames + "'" );
          
          // invoke when the policy names no item types, or one of its
          // item types is among the affected ones.
          if(policyItemTypes == null || (effectedNames != null && hasEffectedType(candidateTypes,effectedNames,r))){
            if(isLoggingDebug()){
              if(policyItemTypes == null)
                logDebug("No policy item type specified for a repository : invoking policy method.");
              else
                logDebug("One of the policy item types found in the effected item types: invoking policy method. " +  "CandidateTypes='" + candidateTypes + " effectedNames='" + effectedNames + "'");
            }
            // invoke the method specified.
            invokePolicyMethod(pPolicy,pEvent);
            // Returning here makes a policy fire at most once per event, even if several paths
            // resolve to the same repository.
            return;
          }
          
        }catch(RepositoryException ex){
          if(isLoggingError())
            logError(ex);
        }          
      }
    }
  }
  
  /**
   * Compares every affected descriptor with every candidate and returns on the first pair where
   * the candidate descriptor's areInstances accepts the affected one. It looks up descriptors on
   * each pass, so 3 affected and 2 candidate names cost up to 3 + 6 lookups. An empty candidate
   * set or a null affected set gives false.
   */
  boolean hasEffectedType(Set pCandidateTypes, Set pEffectedTypes, Repository pRepository) throws RepositoryException {
    if(pEffectedTypes == null){
      return false;
    }

    Iterator iter = pEffectedTypes.iterator();
    while(iter.hasNext()){
      String itemDescriptorName = (String)iter.next();
      RepositoryItemDescriptor effectedItemDescriptor = pRepository.getItemDescriptor(itemDescriptorName);
      
      Iterator iterCandidate = pCandidateTypes.iterator();
      while(iterCandidate.hasNext()){
        String candidateItemDescriptorName = (String)iterCandidate.next();
        RepositoryItemDescriptor candidateItemDescriptor = pRepository.getItemDescriptor(candidateItemDescriptorName);
        if(candidateItemDescriptor.areInstances(effectedItemDescriptor))
          return true;
      }
    }
    return false;
  }
  
  /**
   * Resolves the method, takes the arguments from the policy and invokes the method reflectively
   * on the policy's object. The four caught failures are logged and flagged rather than thrown.
   */
  protected void invokePolicyMethod(DeploymentMethodInvocationPolicy pPolicy, DeploymentEvent pEvent){
    
    // *** Invoke ***
    Object object = pPolicy.getObject();
    Method method = null;
    boolean error = false;
    Object [] args = null;
    
    try {
      method = pPolicy.getMethod();
      // A policy without a method name is reported in the same way as an unknown method name.
      if (method == null)
        throw new NoSuchMethodException("no method name");
      args = pPolicy.getArguments(pEvent);
      // Null arguments fit the no-argument method that getMethod resolves. Exceptions thrown by
      // the target method arrive wrapped in InvocationTargetException.
      method.invoke(object,args);
    } catch (SecurityException ex){
       if(isLoggingError())
          logError("Error getting policy method for policy: '" + pPolicy + "'",ex);
        error = true;
    } catch ( NoSuchMethodException ex ) {
      if(isLoggingError())
          logError("Invalid method specified for policy: " + pPolicy + "'",ex);
        error = true;
    } catch ( IllegalAccessException ex ) {
      if(isLoggingError())
          logError("Error invoking method: '" + method + "' on " + "policy: '" + pPolicy + "' Using argument: '" 
              + ( args == null ? "null" : Arrays.asList(args).toString()) + "'",ex);
      error = true;
    } catch ( InvocationTargetException ex ) {
      if(isLoggingError())
          logError("Error invoking method: '" + method + "' on " + "policy: '" + pPolicy + "' Using argument: '" 
              + ( args == null ? "null" : Arrays.asList(args).toString()) + "'",ex);
      error = true;
    }
    
    // Methods invocation error handling.
    if(error && pPolicy.isFailDeploymentOnInvocationError()){
      // Only a policy that asks for it makes a failure interrupt the event, which also stops the
      // remaining policies in deploymentEvent. A non-interruptable event gets an error log
      // instead.
      if(pEvent.isInterruptable())
        pEvent.interrupt(getAbsoluteName(),"Method invocation failure.");
      else if(isLoggingError())
          logError("Method invocation failed for policy: " +
        		"'" + pPolicy + "' Method name: '" + (method != null ? method.getName() : null) + "'. " +
        		"But the event is not interruptable. Please invoke method manually.");
    }
    
  }
  
  /**
   * Unwraps first, so the agent is asked about the underlying component's absolute name under the
   * REPOSITORY destination type.
   */
  private boolean isResponsible(Repository pRepository){
    pRepository = unwrapRepository(pRepository);
    if(!(pRepository instanceof GenericService)){
      if(isLoggingError())
        logError("Repository " + pRepository + " not a generic service.");
      return false;
    }
    
    GenericService genericService = (GenericService)pRepository;
    return getDeploymentAgent().isResponsibleForDestination("REPOSITORY",genericService.getAbsoluteName());
  }
  
  private Repository unwrapRepository(Repository pRepository){
    // Loops because wrappers can be nested, so two nested secured wrappers take two passes. Any
    // input that is not a wrapper, null included, is returned as is.
    while(pRepository instanceof GenericSecuredRepository){
      pRepository = ((GenericSecuredRepository)pRepository).getRepository();
    }
    return pRepository;
  }

}
