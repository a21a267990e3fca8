package atg.deployment.common;

import atg.deployment.common.event.DeploymentEvent;
import atg.deployment.common.event.DeploymentEventSender;
import atg.nucleus.GenericService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Creates, copies and keeps statuses. Each status that was created with a
 * data directory lives in a file of its own there: agent statuses in
 * agent-*.status, cluster statuses in cluster-ID.status. A status made
 * without a data directory is never written.
 */
public class StatusUtil
{
  static final String AGENT_PREFIX = "agent-";
  static final String CLUSTER_PREFIX = "cluster-";
  static final String SUFFIX = ".status";

  // the cluster statuses read with the agent statuses, handed on to readClusterStatuses
  static File sReadDirectory;
  static Map sReadClusterStatuses;

  //-------------------------------------
  // creating

  /** A status that is only returned, never kept. */
  public static Status newStatus(int pState)
  {
    return new Status(pState);
  }

  /** A status that is only returned, with an error message key. */
  public static Status newStatus(int pState, String pErrorMsgResourceKey)
  {
    Status s = new Status(pState);
    s.setErrorMsgResourceKey(pErrorMsgResourceKey);
    return s;
  }

  /**
   * A new agent status kept in the data directory, whose state changes are
   * fired through the sender.
   */
  public static Status newStatus(GenericService pLogger, File pDataDirectory, DeploymentEventSender pSender)
  {
    Status s = new Status(0);
    s.mLogger = pLogger;
    s.mEventSender = pSender;
    if (pDataDirectory != null)
    {
      s.mFile = new File(pDataDirectory, AGENT_PREFIX + System.currentTimeMillis() + SUFFIX);
    }
    return s;
  }

  /** An empty cluster status that is never kept. */
  public static ClusterStatus newClusterStatus()
  {
    return new ClusterStatus(null);
  }

  /** A new cluster status kept in the data directory. */
  public static ClusterStatus newClusterStatus(String pClusterID, File pDataDirectory, GenericService pLogger)
  {
    ClusterStatus cs = new ClusterStatus(pClusterID);
    cs.mLogger = pLogger;
    cs.mFile = clusterFile(pDataDirectory, pClusterID);
    return cs;
  }

  static File clusterFile(File pDataDirectory, String pClusterID)
  {
    if (pDataDirectory == null)
    {
      return null;
    }
    return new File(pDataDirectory, CLUSTER_PREFIX + URLEncoder.encode(pClusterID, StandardCharsets.UTF_8) + SUFFIX);
  }

  //-------------------------------------
  // reading

  /**
   * Reads every agent status of the data directory. Each comes back linked
   * to the cluster status read from its cluster's own file, the same
   * instance that the next readClusterStatuses returns.
   */
  public static synchronized Status[] read(GenericService pLogger, File pDataDirectory, DeploymentEventSender pSender)
  {
    if (pDataDirectory == null)
    {
      return null;
    }
    Map clusters = readClusterFiles(pLogger, pDataDirectory);
    List<Status> statuses = new ArrayList<Status>();
    for (File f : listFiles(pDataDirectory, AGENT_PREFIX))
    {
      Status s = (Status)readFile(pLogger, f);
      if (s != null)
      {
        s.mFile = f;
        s.mLogger = pLogger;
        s.mEventSender = pSender;
        if (s.getClusterStatus() != null && clusters.containsKey(s.getClusterStatus().getClusterID()))
        {
          s.setClusterStatus((ClusterStatus)clusters.get(s.getClusterStatus().getClusterID()));
        }
        statuses.add(s);
      }
    }
    sReadDirectory = pDataDirectory;
    sReadClusterStatuses = clusters;
    return statuses.toArray(new Status[statuses.size()]);
  }

  /**
   * Returns the cluster statuses of the data directory, keyed by cluster ID.
   */
  public static synchronized Map readClusterStatuses(GenericService pLogger, File pDataDirectory, DeploymentEventSender pSender)
  {
    if (pDataDirectory == null)
    {
      return new Hashtable();
    }
    if (pDataDirectory.equals(sReadDirectory) && sReadClusterStatuses != null)
    {
      Map clusters = sReadClusterStatuses;
      sReadClusterStatuses = null;
      return clusters;
    }
    return readClusterFiles(pLogger, pDataDirectory);
  }

  static Map readClusterFiles(GenericService pLogger, File pDataDirectory)
  {
    Map clusters = new Hashtable();
    for (File f : listFiles(pDataDirectory, CLUSTER_PREFIX))
    {
      ClusterStatus cs = (ClusterStatus)readFile(pLogger, f);
      if (cs != null)
      {
        cs.mFile = f;
        cs.mLogger = pLogger;
        clusters.put(cs.getClusterID(), cs);
      }
    }
    return clusters;
  }

  static File[] listFiles(File pDirectory, String pPrefix)
  {
    File[] files = pDirectory.listFiles((d, n) -> n.startsWith(pPrefix) && n.endsWith(SUFFIX));
    return (files == null) ? new File[0] : files;
  }

  static Object readFile(GenericService pLogger, File pFile)
  {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(pFile)))
    {
      return in.readObject();
    }
    catch (IOException | ClassNotFoundException e)
    {
      if (pLogger != null && pLogger.isLoggingError())
      {
        pLogger.logError(ResourceUtil.format("STATUS_READ_FAILED", pFile), e);
      }
      return null;
    }
  }

  //-------------------------------------
  // writing

  /** Writes the status to its file. */
  public static void update(Status pStatus)
  {
    synchronized (pStatus)
    {
      write(pStatus.mLogger, pStatus, pStatus.mFile);
    }
  }

  /**
   * Moves the status to the state, writes it and fires a deployment event
   * from the old state to the new one.
   */
  public static void update(Status pStatus, int pState)
  {
    int oldState;
    synchronized (pStatus)
    {
      oldState = pStatus.getState();
      pStatus.setState(pState);
      update(pStatus);
    }
    if (pStatus.mEventSender != null)
    {
      pStatus.mEventSender.fireDeploymentEvent(new DeploymentEvent(pStatus.mEventSender, oldState, pState));
    }
  }

  /** Same as update(Status, int), recording whether this agent is applied to first. */
  public static void update(Status pStatus, int pState, boolean pFirstApply)
  {
    pStatus.mFirstApply = pFirstApply;
    update(pStatus, pState);
  }

  /** Writes the cluster status to its file. */
  public static void update(ClusterStatus pClusterStatus)
  {
    synchronized (pClusterStatus)
    {
      write(pClusterStatus.mLogger, pClusterStatus, pClusterStatus.mFile);
    }
  }

  static void write(GenericService pLogger, Serializable pStatus, File pFile)
  {
    if (pFile == null)
    {
      return;
    }
    // written beside the file, then moved over it, so a crash leaves the old or the new status
    File tmp = new File(pFile.getPath() + ".tmp");
    try
    {
      try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp)))
      {
        out.writeObject(pStatus);
      }
      Files.move(tmp.toPath(), pFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
    catch (IOException e)
    {
      if (pLogger != null && pLogger.isLoggingError())
      {
        pLogger.logError(ResourceUtil.format("STATUS_WRITE_FAILED", pFile), e);
      }
    }
  }

  /** Removes the cluster status' file. */
  public static void delete(ClusterStatus pClusterStatus) throws IOException
  {
    if (pClusterStatus.mFile != null)
    {
      Files.deleteIfExists(pClusterStatus.mFile.toPath());
    }
  }

  //-------------------------------------
  // copies and resets

  /** A copy that the caller may change without touching the original. */
  public static Status getSafeCopy(Status pStatus)
  {
    synchronized (pStatus)
    {
      return (Status)copy(pStatus);
    }
  }

  /** A copy that the caller may change without touching the original. */
  public static ClusterStatus getSafeCopy(ClusterStatus pClusterStatus)
  {
    if (pClusterStatus == null)
    {
      return null;
    }
    synchronized (pClusterStatus)
    {
      return (ClusterStatus)copy(pClusterStatus);
    }
  }

  static Object copy(Serializable pObject)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes))
      {
        out.writeObject(pObject);
      }
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
      {
        return in.readObject();
      }
    }
    catch (IOException | ClassNotFoundException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** Clears the deployment fields of the agent status. */
  public static void deploymentReset(Status pStatus)
  {
    pStatus.setDeploymentID(null);
    pStatus.setDeploymentType(-1);
    pStatus.setDeploymentMode(-1);
    pStatus.setDeploymentBeginTimestamp(System.currentTimeMillis());
    pStatus.setDeploymentServer(null);
    pStatus.setDeploymentCreateInitiator(null);
    pStatus.setDeploymentStopInitiator(null);
    pStatus.setDeploymentAgentInitialLiveDataStore(null);
    pStatus.setDeploymentCommitted(false);
    pStatus.setDeploymentSwitched(false);
    pStatus.setDeploymentRollback(false);
    pStatus.mFirstApply = false;
    pStatus.mApplyCursor = null;
    pStatus.setAffectedItemTypes(null);
    pStatus.setErrorMsgResourceKey(null);
    pStatus.setErrorMsgResourceArguments((Object[])null);
    pStatus.setErrorCausedByException(null);
    pStatus.getFailureMessages().clear();
  }

  /** Clears the deployment fields of the cluster status. */
  public static void deploymentReset(ClusterStatus pClusterStatus)
  {
    pClusterStatus.mDeploymentToSnapshot = null;
    pClusterStatus.mDeploymentFromSnapshot = null;
    pClusterStatus.mDeploymentProjectIDs = null;
  }

  /** Sets where the apply of the deployment has got to. */
  public static void setApplyCursor(Status pStatus, Object pCursor)
  {
    pStatus.mApplyCursor = pCursor;
  }
}
