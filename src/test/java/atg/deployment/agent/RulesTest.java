/*
 * Checks the refusals and error paths behind the commands. While one deployment holds the lock,
 * commands of another deployment or cluster are refused. Prepare checks the protocol, the
 * full-before-incremental rule, who owns each destination and whether the switchables agree. The
 * agent's responsibility follows the principal, include and exclude lists. A switch left half done
 * is finished or rolled back, and a failing switch or file system refresh ends the activation in
 * 804.
 */
package atg.deployment.agent;

import static org.junit.jupiter.api.Assertions.*;

import atg.deployment.common.Status;
import atg.service.jdbc.SwitchingDataSource;
import atg.vfs.switchable.SwitchableLocalFileSystem;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules and error paths that the commands rest on.
 */
class RulesTest extends StartedAgentTest
{
  SwitchableLocalFileSystem content() {return (SwitchableLocalFileSystem)h.resolve("/sample/ContentFileSystem");}

  static Map noDestinations()
  {
    return AgentHarness.destinations(Arrays.asList(), Arrays.asList());
  }

  @Test
  void lockIsRefusedToAnotherDeploymentAndWhileAnotherClusterHoldsIt() throws Exception
  {
    // an agent in error with no deployment, as a switch of one store of several leaves it
    h.send(1003, "DPLY_CMD_DATASTORES_TO_SWITCH", Arrays.asList("/sample/ContentFileSystem"));
    assertEquals(3, h.agent().getState());
    assertEquals(202, h.send(201).getState());
    // Another deployment of another cluster gets 203 with AGENT_LOCKED.
    Status s = h.send(201, "DPLY_CMD_DEPLOYMENT_ID", "d2", "DPLY_CMD_CLUSTER_ID", "c2");
    assertEquals(203, s.getState());
    assertEquals("AGENT_LOCKED", s.getErrorMsgResourceKey());
    // The same deployment from another cluster gets AGENT_LOCKED_CLUSTER, with a message that
    // names the holder c1.
    s = h.send(201, "DPLY_CMD_CLUSTER_ID", "c2");
    assertEquals("AGENT_LOCKED_CLUSTER", s.getErrorMsgResourceKey());
    assertEquals("The agent is locked by cluster c1.", s.getErrorMessage());
    assertTrue(s.isUseAgentErrorMsgResourceKey());
    // the commands of another deployment and cluster are refused alike
    assertEquals("AGENT_LOCKED", h.send(301, "DPLY_CMD_DEPLOYMENT_ID", "d2", "DPLY_CMD_CLUSTER_ID", "c2").getErrorMsgResourceKey());
    // Refused commands leave the agent at 202.
    assertEquals(202, h.agent().getState());
  }

  @Test
  void prepareChecksProtocolAndFullBeforeIncremental() throws Exception
  {
    h.send(201);
    // A protocol other than Hydra fails the prepare with 303 and a message naming both protocols.
    Status s = h.send(301, "DPLY_CMD_PROTOCOL_VERSION", "3.0");
    assertEquals(303, s.getState());
    assertEquals("The deployment server speaks protocol 3.0; this agent speaks Hydra.", s.getErrorMessage());
    // Type 2 is refused when no snapshot is deployed, but accepted when DPLY_CMD_ONEOFF is true.
    s = h.send(301, "DPLY_CMD_TYPE", 2);
    assertEquals("ONLY_FULL_WHEN_NO_SNAPSHOT", s.getErrorMsgResourceKey());
    assertEquals(302, h.send(301, "DPLY_CMD_TYPE", 2, "DPLY_CMD_ONEOFF", true).getState());
  }

  @Test
  void destinationOfAnotherClusterIsRefused() throws Exception
  {
    // /sample/ProductCatalog is first assigned to c2, so c1's prepare naming the secured wrapper
    // is refused.
    h.send(1002, "DPLY_CMD_CLUSTER_ID", "c2", "DPLY_CMD_ASSET_DESTINATIONS", new HashSet(Arrays.asList("/sample/ProductCatalog")));
    h.send(201);
    Status s = h.send(301, "DPLY_CMD_ASSET_DESTINATIONS", new HashSet(Arrays.asList("/sample/SecuredProductCatalog")));
    assertEquals(303, s.getState());
    assertEquals("The destination /sample/ProductCatalog is already a destination of cluster c2.", s.getErrorMessage());
    assertTrue(s.isUseAgentErrorMsgResourceKey());
    // The flag is set only on the returned status; the agent's own mStatus keeps it false.
    assertFalse(h.agent().mStatus.isUseAgentErrorMsgResourceKey());
  }

  @Test
  void responsibilityFollowsPrincipalIncludeAndExclude() throws Exception
  {
    h.send(201);
    // With principal VFS, the agent is responsible for any file system except the excluded one and
    // only for the included repository.
    h.send(301, "DPLY_CMD_PRINCIPAL", new String[]{"VFS"},
           "DPLY_CMD_INCLUDE_ASSET ", new String[]{"/sample/ProductCatalog"},
           "DPLY_CMD_EXCLUDE_ASSET ", new String[]{"/sample/ContentFileSystem"});
    DeploymentAgent agent = h.agent();
    assertTrue(agent.isResponsibleForDestination("REPOSITORY", "/sample/ProductCatalog"));
    assertFalse(agent.isResponsibleForDestination("REPOSITORY", "/sample/ContentRepository"));
    assertFalse(agent.isResponsibleForDestination("VFS", "/sample/ContentFileSystem"));
    assertTrue(agent.isResponsibleForDestination("VFS", "/other"));
    // With principal NONE the test expects the reverse of those answers for the content repository
    // and for /other.
    h.send(301, "DPLY_CMD_PRINCIPAL", new String[]{"NONE"});
    assertTrue(agent.isResponsibleForDestination("REPOSITORY", "/sample/ContentRepository"));
    assertFalse(agent.isResponsibleForDestination("VFS", "/other"));
  }

  @Test
  void mismatchedSwitchablesStopThePrepare() throws Exception
  {
    // The content store is switched alone before the lock, so prepare fails with state 3 and
    // previous state 303, naming both live stores.
    content().prepareSwitch();
    content().performSwitch();
    h.send(201);
    Status s = h.send(301);
    assertEquals(3, s.getState());
    assertEquals(303, s.getPreviousState());
    assertEquals("The switchable data stores are not switched alike: dataStoreA is live on one and dataStoreB on another.",
                 s.getErrorMessage());
  }

  @Test
  void forwardSwitchSkipsWhatIsSwitchedAndRollbackSwitchesItBack() throws Exception
  {
    h.send(201);
    h.send(301);
    // one store went live before a crash cut the activation off
    content().prepareSwitch();
    content().performSwitch();
    // With the content store already on dataStoreB, the switch is still prepared and activation
    // leaves all three stores on dataStoreB.
    assertEquals(802, h.prepareSwitch().getState());
    Status s = h.send(801, "DPLY_CMD_ASSET_DESTINATIONS", noDestinations());
    assertEquals(Arrays.asList("dataStoreB", "dataStoreB", "dataStoreB"), Arrays.asList(s.getLiveDatastores()));
    h.send(2);

    // the same deployment rolled back: the stores that moved away from dataStoreA move back
    h.send(201);
    // A rollback reports dataStoreA as the initial live store, and activation ends at 803
    // unswitched, with all three stores back on dataStoreA.
    assertEquals("dataStoreA", h.send(301, "DPLY_CMD_ROLLBACK", true).getDeploymentAgentInitialLiveDataStore());
    assertEquals(802, h.prepareSwitch().getState());
    s = h.send(801, "DPLY_CMD_ASSET_DESTINATIONS", noDestinations());
    assertEquals(803, s.getState());
    assertFalse(s.isDeploymentSwitched());
    assertEquals(Arrays.asList("dataStoreA", "dataStoreA", "dataStoreA"), Arrays.asList(s.getLiveDatastores()));
  }

  @Test
  void failingSwitchOrRefreshEndsTheActivationInError() throws Exception
  {
    h.send(201);
    h.send(301);
    // activated without the switch prepared
    Status s = h.send(801, "DPLY_CMD_ASSET_DESTINATIONS", noDestinations());
    assertEquals(804, s.getState());
    assertEquals("AGENT_ERR_SWITCHING", s.getErrorMsgResourceKey());
    assertNull(s.getClusterStatus().getDeployedSnapshot());

    // A one-byte file named blocked is put in the data directory before /test/BrokenFileSystem
    // starts; the test expects its refresh to fail.
    Files.write(mDir.resolve("blocked"), new byte[1]);
    h.resolve("/test/BrokenFileSystem");
    h.send(301, "DPLY_CMD_MODE", 10);
    Map destinations = noDestinations();
    // noDestinations returns a fresh map each time, so this put changes only this packet.
    destinations.put("VFS", Arrays.asList("/test/BrokenFileSystem"));
    s = h.send(801, "DPLY_CMD_ASSET_DESTINATIONS", destinations);
    assertEquals(804, s.getState());
    assertEquals("AGENT_ERR_VFS_UPDATE", s.getErrorMsgResourceKey());
  }
}
