/*
 * Sends each command through the harness transport and checks the returned Status, the agent's own
 * state, the live data store of each switchable and lines printed to the log. The inherited
 * harness h and data directory mDir carry the started agent. lockAndPrepare takes the agent from
 * idle through 201 and 301 to 302, and activate sends 801 with empty destination lists and an end
 * time of 1000000. Any extra pairs passed to activate come later in the packet, so they replace
 * those defaults.
 */
package atg.deployment.agent;

import static org.junit.jupiter.api.Assertions.*;

import atg.adapter.gsa.SelectiveCacheInvalidationSwitchingDataSource;
import atg.deployment.common.Status;
import atg.service.jdbc.SwitchingDataSource;
import atg.vfs.switchable.SwitchableLocalFileSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

/**
 * Each command of handleCommand, sent through the transport as a
 * deployment server sends it.
 */
class CommandTest extends StartedAgentTest
{
  SwitchingDataSource sds() {return (SwitchingDataSource)h.resolve("/sample/SwitchingDataSource");}
  SwitchableLocalFileSystem content() {return (SwitchableLocalFileSystem)h.resolve("/sample/ContentFileSystem");}
  SelectiveCacheInvalidationSwitchingDataSource sci() {return (SelectiveCacheInvalidationSwitchingDataSource)h.resolve("/sample/SCISwitchingDataSource");}

  /**
   * One live data store name per switchable, as the status reports them; the tests expect three
   * names, all equal once a switch is complete.
   */
  List<String> live() {return Arrays.asList(h.agent().getStatus().getLiveDatastores());}

  Status lockAndPrepare() throws Exception
  {
    // Asserting 202 here means a later failure points at the prepare and not at the lock.
    assertEquals(202, h.send(201).getState());
    // The secured catalog's path is sent, yet the status reports /sample/ProductCatalog as the
    // destination, as the test below checks.
    return h.send(301, "DPLY_CMD_ASSET_DESTINATIONS", new HashSet(Arrays.asList("/sample/SecuredProductCatalog")));
  }

  Status activate(Object... pExtra) throws Exception
  {
    Object[] keys = {"DPLY_CMD_ASSET_DESTINATIONS", AgentHarness.destinations(Arrays.asList(), Arrays.asList()), "DPLY_CMD_DEPLOYMENT_END_TIME", 1000000L};
    // The extra pairs are copied after the defaults, so activate("DPLY_CMD_ASSET_DESTINATIONS", x)
    // replaces the empty destinations but keeps the end time.
    Object[] all = Arrays.copyOf(keys, keys.length + pExtra.length);
    System.arraycopy(pExtra, 0, all, keys.length, pExtra.length);
    return h.send(801, all);
  }

  @Test
  void wholeSwitchDeployment() throws Exception
  {
    // running components of this server, as the host has them
    h.resolve("/test/OtherFileSystem");
    // Resolving these two components starts them, so the activation finds them running.
    h.resolve("/test/PlainRepository");
    Status s = lockAndPrepare();
    assertEquals(302, s.getState());
    // Cluster state 2 while a deployment is prepared; command 2 below brings it back to 1.
    assertEquals(2, s.getClusterStatus().getClusterState());
    assertEquals(new HashSet(Arrays.asList("/sample/ProductCatalog")), s.getClusterStatus().getAssetDestinations());
    assertEquals("dataStoreA", s.getDeploymentAgentInitialLiveDataStore());
    assertTrue(s.isSelectiveCacheInvalidationEnabled());
    Map affected = new HashMap();
    affected.put("/sample/ProductCatalog", new HashSet(Arrays.asList("category")));
    // Command 402 hands back the affected item types map just as it was sent.
    assertEquals(affected, h.send(402, "DPLY_CMD_AFFECTED_TYPES", affected).getAffectedItemTypes());
    assertEquals(802, h.prepareSwitch().getState());

    long before = System.currentTimeMillis();
    // DPLY_CMD_VFS_ORDER puts /test/OtherFileSystem first although the destinations list it
    // second, and the log order below checks that the order given is the order of refresh.
    s = activate("DPLY_CMD_ASSET_DESTINATIONS",
                 AgentHarness.destinations(Arrays.asList("/sample/ContentFileSystem", "/test/OtherFileSystem"),
                              Arrays.asList("/sample/ProductCatalog", "/test/PlainRepository")),
                 "DPLY_CMD_VFS_ORDER", new String[]{"/test/OtherFileSystem", "/sample/ContentFileSystem"},
                 "DPLY_CMD_REFRESH_REPOSITORIES", true);
    assertEquals(803, s.getState());
    assertTrue(s.isDeploymentSwitched());
    // After the switch, all three switchables have moved from dataStoreA to dataStoreB.
    assertEquals(Arrays.asList("dataStoreB", "dataStoreB", "dataStoreB"), Arrays.asList(s.getLiveDatastores()));
    assertEquals("s1", s.getClusterStatus().getDeployedSnapshot());
    long stamp = s.getClusterStatus().getDeployedSnapshotTimestamp();
    // The deployed snapshot's timestamp must lie between the packet's end time and that end time
    // plus the test's elapsed time; for example, with 40 ms elapsed it lies in 1000000 to 1000040.
    assertTrue(stamp >= 1000000L && stamp <= 1000000L + System.currentTimeMillis() - before);
    String log = h.log();
    // Log lines are tab separated, with the component or store first and the action second.
    int other = log.indexOf("/test/OtherFileSystem\trefreshed");
    int contentB = log.indexOf("content/b\trefreshed");
    assertTrue(other > 0 && contentB > other, "file systems refreshed in the given order");
    // the switched catalog is not invalidated, the plain repository is
    assertTrue(log.contains("/test/PlainRepository\tinvalidating the caches"));
    assertFalse(log.contains("/sample/ProductCatalog\tinvalidating the caches"));
    assertTrue(log.contains("warming the cache"));

    // Command 2 leaves the agent idle at 1, records c1 as the last deployed cluster and clears the
    // affected item types.
    s = h.send(2);
    assertEquals(1, s.getState());
    assertEquals(1, s.getClusterStatus().getClusterState());
    assertEquals("c1", s.getLastDeployedClusterID());
    assertNull(s.getAffectedItemTypes());
  }

  @Test
  void onlineActivationInvalidatesCachesAndReloadsDynamicTypes() throws Exception
  {
    h.send(201);
    // Mode 10 rather than the default 11; the live stores below stay on dataStoreA, as no switch
    // takes place.
    h.send(301, "DPLY_CMD_MODE", 10);
    Map affected = new HashMap();
    affected.put("/sample/ContentRepository", new HashSet(Arrays.asList("typeDefinition")));
    h.send(402, "DPLY_CMD_AFFECTED_TYPES", affected);
    // no file system among the deployment's destinations
    Status s = activate("DPLY_CMD_ASSET_DESTINATIONS", AgentHarness.destinations(null, Arrays.asList("/sample/SecuredProductCatalog")),
                        "DPLY_CMD_REFRESH_REPOSITORIES", true);
    assertEquals(803, s.getState());
    assertEquals(Arrays.asList("dataStoreA", "dataStoreA", "dataStoreA"), live());
    String log = h.log();
    // Only the secured path was sent, yet the log names the catalog behind it.
    assertTrue(log.contains("/sample/ProductCatalog\tinvalidating the caches"), "through the secured wrapper");
    // The dynamic type work is expected in a fixed order: properties are halted, types are loaded,
    // and then properties are loaded.
    assertTrue(log.indexOf("halting dynamic properties") < log.indexOf("loading dynamic types"));
    assertTrue(log.indexOf("loading dynamic types") < log.indexOf("loading dynamic properties"));
  }

  @Test
  void resetInitializeSnapshotAndCancel() throws Exception
  {
    // idle: a reset makes the cluster the active one
    assertEquals("c2", h.send(1, "DPLY_CMD_CLUSTER_ID", "c2").getClusterStatus().getClusterID());
    // With d1 of c1 holding the agent, a reset naming cluster c2 is refused with 203, while a
    // reset with the default cluster returns the agent to 1.
    lockAndPrepare();
    assertEquals(203, h.send(1, "DPLY_CMD_CLUSTER_ID", "c2").getState());
    Status s = h.send(1);
    assertEquals(1, s.getState());
    assertEquals(1, s.getClusterStatus().getClusterState());
    assertTrue(h.log().contains("was reset by user admin"));

    // Command 101 answers with state 101 and records s0 as deployed, while the agent itself is
    // back at 1.
    s = h.send(101, "DPLY_CMD_SNAPSHOT", "s0");
    assertEquals(101, s.getState());
    assertEquals("s0", s.getClusterStatus().getDeployedSnapshot());
    assertEquals(1, h.agent().getState());

    lockAndPrepare();
    // Command 1201 returns the agent to idle and reports 1201 as the previous state.
    s = h.send(1201);
    assertEquals(1, s.getState());
    assertEquals(1201, s.getPreviousState());
    assertEquals(1, s.getClusterStatus().getClusterState());
  }

  @Test
  void abortApplyAndAbortActivate() throws Exception
  {
    lockAndPrepare();
    // Command 501 from state 302 leaves the agent at 302.
    assertEquals(302, h.send(501).getState());
    // Command 701 from deployment d2 is refused, because d1 holds the lock.
    assertEquals("AGENT_LOCKED", h.send(701, "DPLY_CMD_DEPLOYMENT_ID", "d2").getErrorMsgResourceKey());
    // the activation switched one store before it was aborted
    content().prepareSwitch();
    content().performSwitch();
    // Command 804 switches the content store back to dataStoreA and returns the agent to 302.
    assertEquals(302, h.send(804).getState());
    assertEquals("dataStoreA", content().getLiveDataStoreName());
    // an abort that a running prepare switch meets at its next halt check
    h.prepareSwitch();
    // mAbort is set directly and prepareSwitch is then run on the test thread, so the abort is met
    // at the first halt check and the agent ends at 704.
    PrepareSwitchThread thread = h.agent().mSwitchThread;
    thread.mAbort = true;
    thread.prepareSwitch();
    assertEquals(704, h.agent().getState());
    assertEquals("AGENT_PREPARE_SWITCH_ABORT", h.agent().getStatus().getErrorMsgResourceKey());
  }

  @Test
  void stopClearsACommittedSnapshot() throws Exception
  {
    // Command 901 on an idle agent leaves it at 1.
    assertEquals(1, h.send(901).getState());
    lockAndPrepare();
    h.send(101, "DPLY_CMD_SNAPSHOT", "s0");
    lockAndPrepare();
    // Once the apply is marked committed, command 901 from operator ends at 902, records operator
    // as the initiator and clears the deployed snapshot s0.
    h.send(1001, "DPLY_CMD_ACTIVE_APPLY_COMMITTED", true);
    Status s = h.send(901, "DPLY_CMD_USER_ID", "operator");
    assertEquals(902, s.getState());
    assertEquals("operator", s.getDeploymentStopInitiator());
    assertNull(s.getClusterStatus().getDeployedSnapshot());
  }

  @Test
  void recoverTakesTheDeploymentFromThePacket() throws Exception
  {
    // Command 4 takes the deployment ID, mode, initial live store and from-snapshot from the
    // packet; the to-snapshot comes from the default DPLY_CMD_SNAPSHOT of s1.
    Status s = h.send(4, "DPLY_CMD_DEPLOYMENT_ID", "d9", "DPLY_CMD_SWITCH_LIVE", "dataStoreB",
                      "DPLY_CMD_FROM_SNAPSHOT", "s0", "DPLY_CMD_MODE", 10);
    assertEquals(202, s.getState());
    assertEquals("d9", s.getDeploymentID());
    assertEquals(10, s.getDeploymentMode());
    assertEquals("dataStoreB", s.getDeploymentAgentInitialLiveDataStore());
    assertEquals("s1", s.getClusterStatus().getDeploymentToSnapshot());
    assertEquals("s0", s.getClusterStatus().getDeploymentFromSnapshot());
  }

  @Test
  void setClusterDestinationsAndSetAgentStatus() throws Exception
  {
    // Command 1002 records the secured path as the catalog behind it, keeps /nothing out of the
    // set and makes c2 the cluster.
    Status s = h.send(1002, "DPLY_CMD_CLUSTER_ID", "c2",
                      "DPLY_CMD_ASSET_DESTINATIONS", new HashSet(Arrays.asList("/sample/SecuredProductCatalog", "/nothing")));
    assertEquals(new HashSet(Arrays.asList("/sample/ProductCatalog")), s.getClusterStatus().getAssetDestinations());
    assertEquals("c2", s.getClusterStatus().getClusterID());

    lockAndPrepare();
    // Command 1001 sets the agent's state to the given 501, sets the first apply flag and records
    // s2 as deployed.
    s = h.send(1001, "DPLY_CMD_SET_AGENT_STATUS", 501, "DPLY_CMD_SWITCH_FIRST", true, "DPLY_CMD_SNAPSHOT", "s2");
    assertEquals(501, s.getState());
    assertTrue(s.isFirstApply());
    assertEquals("s2", s.getClusterStatus().getDeployedSnapshot());
    // The snapshot name RollbackDeploymentFailure clears the deployed snapshot instead of being
    // stored.
    s = h.send(1001, "DPLY_CMD_SNAPSHOT", "RollbackDeploymentFailure", "DPLY_CMD_ACTIVE_APPLY_COMMITTED", true);
    assertNull(s.getClusterStatus().getDeployedSnapshot());
    assertTrue(s.isDeploymentCommitted());
  }

  @Test
  void verifyFileChecksSumSizeAndPresence() throws Exception
  {
    // "hello" is five bytes, so the size sent is 5, and the CRC32 is computed over the same bytes
    // as the handler computes it.
    byte[] bytes = "hello".getBytes();
    // The file is written under sample/content/a in the data directory, where the test expects
    // /sample/ContentFileSystem to find docs/x.txt.
    Path file = mDir.resolve("sample/content/a/docs/x.txt");
    Files.createDirectories(file.getParent());
    Files.write(file, bytes);
    CRC32 crc = new CRC32();
    crc.update(bytes);
    Object[] keys = {"DPLY_CMD_VERIFY_FILE_CHECKSUM_COMPONENT_PATH", "/sample/ContentFileSystem",
                     "DPLY_CMD_VERIFY_FILE_PATH", "docs/x.txt", "DPLY_CMD_VERIFY_FILE_SIZE", 5L,
                     "DPLY_CMD_VERIFY_FILE_CHECKSUM", crc.getValue()};
    // When size and checksum both match, the answer is 1403.
    assertEquals(1403, h.send(1401, keys).getState());
    // keys[7] holds the checksum; adding 1 forces a mismatch, so the answer is 1402 with a
    // checksum message.
    keys[7] = crc.getValue() + 1;
    Status s = h.send(1401, keys);
    assertEquals(1402, s.getState());
    assertTrue(((String)s.getFailureMessages().get(0)[1]).contains("checksum"));
    // keys[3] holds the file path, and the message names both the file and the file system.
    keys[3] = "docs/missing.txt";
    s = h.send(1401, keys);
    assertEquals("The file docs/missing.txt does not exist in /sample/ContentFileSystem.", s.getFailureMessages().get(0)[1]);
    // keys[1] holds the component path; a name that resolves to no file system gives the not-found
    // message.
    keys[1] = "/nothing";
    assertTrue(((String)h.send(1401, keys).getFailureMessages().get(0)[1]).contains("/nothing was not found"));
  }

  @Test
  void switchDatastoresOnlyWhenIdleAndClearsAMismatch() throws Exception
  {
    // Switching one of the three stores on its own while idle is refused with SWITCHABLE_MISMATCH
    // and state 3.
    Status s = h.send(1003, "DPLY_CMD_DATASTORES_TO_SWITCH", Arrays.asList("/sample/ContentFileSystem"));
    assertEquals(3, s.getState());
    assertEquals("SWITCHABLE_MISMATCH", s.getErrorMsgResourceKey());
    // The plain data source is moved to dataStoreB first, so that switching just the SCI source
    // makes all three agree again and the answer is 1.
    sds().prepareNextDataSource("dataStoreB");
    sds().performSwitch();
    s = h.send(1003, "DPLY_CMD_DATASTORES_TO_SWITCH", Arrays.asList("/sample/SCISwitchingDataSource"));
    assertEquals(1, s.getState());
    assertEquals(Arrays.asList("dataStoreB", "dataStoreB", "dataStoreB"), live());
    // Switching every switchable path together flips all three back to dataStoreA.
    s = h.send(1003, "DPLY_CMD_DATASTORES_TO_SWITCH", Arrays.asList(h.agent().getStatus().getSwitchablePaths()));
    assertEquals(1, s.getState());
    assertEquals(Arrays.asList("dataStoreA", "dataStoreA", "dataStoreA"), live());

    // Once the agent is locked, 1003 is refused with 1101 and the content store stays where it is.
    h.send(201);
    s = h.send(1003, "DPLY_CMD_DATASTORES_TO_SWITCH", Arrays.asList("/sample/ContentFileSystem"));
    assertEquals(1101, s.getState());
    assertEquals("errorAgentUnswitchable", s.getErrorMsgResourceKey());
    assertEquals("dataStoreA", content().getLiveDataStoreName());
  }

  @Test
  void unknownCommandChangesNothing() throws Exception
  {
    // An unknown command answers with state 3 and a message, while the agent's own state stays 1.
    Status s = h.send(7777);
    assertEquals(3, s.getState());
    assertEquals("Unknown deployment command 7777 from deployment server server.", s.getErrorMessage());
    assertEquals(1, h.agent().getState());
  }
}
