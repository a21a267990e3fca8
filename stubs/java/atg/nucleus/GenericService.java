// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.nucleus;

import atg.naming.NameContext;

import javax.servlet.Servlet;

/**
 * Stand-in for the host's base class of components: a component's name,
 * where it is bound, its start and stop, its logging to standard output
 * and its admin servlet.
 */
public class GenericService
{
  String mName;
  String mAbsoluteName;
  Nucleus mNucleus;
  NameContext mNameContext;
  Configuration mServiceConfiguration;

  public String getName() {return mName;}
  public String getAbsoluteName() {return mAbsoluteName;}
  public Nucleus getNucleus() {return mNucleus;}
  public NameContext getNameContext() {return mNameContext;}
  public Configuration getServiceConfiguration() {return mServiceConfiguration;}

  /** Names the component and places it in its folder of the registry. */
  public void setNameContext(NameContext pContext, String pName)
  {
    mNameContext = pContext;
    mName = pName;
    mNucleus = pContext.getNucleus();
    mAbsoluteName = pContext.getAbsoluteName(pName);
  }

  /** Starts the component with the event's registry and settings. */
  public void startService(ServiceEvent pEvent) throws ServiceException
  {
    mNucleus = pEvent.getNucleus();
    mServiceConfiguration = pEvent.getConfiguration();
    doStartService();
  }

  public void stopService() throws ServiceException
  {
    doStopService();
  }

  public void doStartService() throws ServiceException {}

  public void doStopService() throws ServiceException {}

  /** The servlet of the component's admin page. */
  protected Servlet createAdminServlet() {return new ServiceAdminServlet(this, mNucleus);}

  public String toString()
  {
    return getClass().getName() + "[" + mAbsoluteName + "]";
  }

  //-------------------------------------
  // logging

  boolean mLoggingError = true;
  boolean mLoggingWarning = true;
  boolean mLoggingInfo = true;
  boolean mLoggingDebug = false;
  public void setLoggingError(boolean pLogging) {mLoggingError = pLogging;}
  public boolean isLoggingError() {return mLoggingError;}
  public void setLoggingWarning(boolean pLogging) {mLoggingWarning = pLogging;}
  public boolean isLoggingWarning() {return mLoggingWarning;}
  public void setLoggingInfo(boolean pLogging) {mLoggingInfo = pLogging;}
  public boolean isLoggingInfo() {return mLoggingInfo;}
  public void setLoggingDebug(boolean pLogging) {mLoggingDebug = pLogging;}
  public boolean isLoggingDebug() {return mLoggingDebug;}

  void log(String pLevel, String pMessage, Throwable pThrowable)
  {
    synchronized (System.out)
    {
      System.out.println("**** " + pLevel + "\t" + mAbsoluteName + "\t" + (pMessage == null ? "" : pMessage));
      if (pThrowable != null)
      {
        pThrowable.printStackTrace(System.out);
      }
    }
  }

  public void logError(String pMessage) {log("Error", pMessage, null);}
  public void logError(Throwable pThrowable) {log("Error", null, pThrowable);}
  public void logError(String pMessage, Throwable pThrowable) {log("Error", pMessage, pThrowable);}
  public void logWarning(String pMessage) {log("Warning", pMessage, null);}
  public void logWarning(Throwable pThrowable) {log("Warning", null, pThrowable);}
  public void logWarning(String pMessage, Throwable pThrowable) {log("Warning", pMessage, pThrowable);}
  public void logInfo(String pMessage) {log("info", pMessage, null);}
  public void logDebug(String pMessage) {log("debug", pMessage, null);}
  public void logDebug(Throwable pThrowable) {log("debug", null, pThrowable);}
  public void logDebug(String pMessage, Throwable pThrowable) {log("debug", pMessage, pThrowable);}
}
