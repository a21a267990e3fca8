/*
 * Holds the settings a deployment listener reads from a policy: the triggering state, target
 * object, method name, item types, repository and failure flag. Setters fill these in from
 * configuration, and getters hand them back unchanged. The exception is getMethod, which looks up
 * the named method on the target object's class on every call. Policies are active by default and
 * pass no arguments unless a subclass overrides getArguments.
 */
package atg.deployment.agent;

import atg.deployment.common.event.DeploymentEvent;
import atg.repository.Repository;

import java.lang.reflect.Method;
import java.util.Arrays;

public class DeploymentMethodInvocationPolicyImpl 
  implements DeploymentMethodInvocationPolicy 
{
  public static String CLASS_VERSION = "$Id: //product/PublishingAgent/version/11.2/agent/base/classes.jar/atg/deployment/agent/DeploymentMethodInvocationPolicyImpl.java#3 $$Change: 1174643 $";
  private String mDeploymentState;
  private Method mMethod;
  private String mMethodName;
  private boolean mFailDeploymentOnInvocationError;
  private Object mObject;
  private String[] mItemTypes;
  private Repository mRepository;

  /**
   * Defaults to true, so a configured policy takes part unless it is switched off.
   */
  private boolean mActive = true;
  
  @Override
  public String getDeploymentState() {
    return mDeploymentState;
  }
  
  public void setDeploymentState( String pDeploymentState ){
    mDeploymentState = pDeploymentState;
  }

  
  @Override
  public Method getMethod() throws SecurityException, NoSuchMethodException {
    // Resolves a public no-argument method by name on the target's runtime class, inherited ones
    // included. A null name yields null rather than an exception, while an unknown name throws
    // NoSuchMethodException. The object must be set whenever a name is set.
    if(getMethodName() != null){
      return getObject().getClass().getMethod(getMethodName(), (Class[])null);
    }
    return null;
  }
  
  public String getMethodName() {
    return mMethodName;
  }
  
  public void setMethodName( String pMethod ){
    mMethodName = pMethod;
  }


  @Override
  public Object getObject() {
    return mObject;
  }
  
  public void setObject(Object pObject){
    mObject = pObject;
  }

  
  @Override
  public Repository getRepository() {
    return mRepository;
  }
  
  public void setRepository (Repository pRepository){
    mRepository = pRepository;
  }

  
  @Override
  public String[] getItemTypes() {
    return mItemTypes;
  }
  
  public void setItemTypes (String[] pItemTypes){
    mItemTypes = pItemTypes;
  }

  
  @Override
  public boolean isFailDeploymentOnInvocationError() {
    return mFailDeploymentOnInvocationError;
  }
  
  public void setFailDeploymentOnInvocationError (boolean pErrorState){
    mFailDeploymentOnInvocationError = pErrorState;
  }
  
  @Override
  public boolean isActive() {
    return mActive;
  }
  
  public void setActive(boolean pActive){
    mActive = pActive;
  }

  @Override
  public Object[] getArguments(DeploymentEvent pEvent) {
    // no arguments by default; subclasses may override.
    return null;
  }
  
  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Arrays.toString prints the item types element by element, or prints null when none are set.
    return "DeploymentMethodInvocationPolicyImpl [mActive=" + mActive + ", mDeploymentState=" + mDeploymentState
        + ", mFailDeploymentOnInvocationError=" + mFailDeploymentOnInvocationError + ", mItemTypes="
        + Arrays.toString(mItemTypes) + ", mMethod=" + mMethod + ", mMethodName=" + mMethodName + ", mObject="
        + mObject + ", mRepository=" + mRepository + "]";
  }

}
