package atg.deployment.common;

import atg.nucleus.GenericService;

import java.io.File;
import java.io.Serializable;
import java.util.Set;

/**
 * What an agent knows of one cluster that deploys to it: whether the
 * cluster holds the agent, its destinations and its snapshots. Kept in a
 * file of its own in the agent's data directory (see {@link StatusUtil}).
 */
public class ClusterStatus implements Serializable
{
  private static final long serialVersionUID = 1L;

  transient File mFile;
  transient GenericService mLogger;

  String mClusterID;
  int mClusterState = 1;
  Set mAssetDestinations;
  String mDeployedSnapshot;
  long mDeployedSnapshotTimestamp;
  String mDeploymentToSnapshot;
  String mDeploymentFromSnapshot;
  String[] mDeploymentProjectIDs;

  public ClusterStatus(String pClusterID)
  {
    mClusterID = pClusterID;
  }

  public String getClusterID() {return mClusterID;}
  /** 1 while the cluster leaves the agent idle, 2 while it holds the agent. */
  public int getClusterState() {return mClusterState;}
  public void setClusterState(int pState) {mClusterState = pState;}
  public String getClusterStateString()
  {
    return (mClusterState == 1) ? "IDLE" : (mClusterState == 2) ? "LOCKED" : "UNKNOWN(" + mClusterState + ")";
  }
  public Set getAssetDestinations() {return mAssetDestinations;}
  public void setAssetDestinations(Set pDestinations) {mAssetDestinations = pDestinations;}
  public String getDeployedSnapshot() {return mDeployedSnapshot;}
  public void setDeployedSnapshot(String pSnapshot) {mDeployedSnapshot = pSnapshot;}
  public long getDeployedSnapshotTimestamp() {return mDeployedSnapshotTimestamp;}
  public void setDeployedSnapshotTimestamp(long pTime) {mDeployedSnapshotTimestamp = pTime;}
  public String getDeploymentToSnapshot() {return mDeploymentToSnapshot;}
  public void setDeploymentToSnapshot(String pSnapshot) {mDeploymentToSnapshot = pSnapshot;}
  public String getDeploymentFromSnapshot() {return mDeploymentFromSnapshot;}
  public void setDeploymentFromSnapshot(String pSnapshot) {mDeploymentFromSnapshot = pSnapshot;}
  public String[] getDeploymentProjectIDs() {return mDeploymentProjectIDs;}
  public void setDeploymentProjectIDs(String[] pProjectIDs) {mDeploymentProjectIDs = pProjectIDs;}
}
