package atg.deployment.agent;

import static org.junit.jupiter.api.Assertions.*;

import atg.deployment.common.Status;
import atg.deployment.common.StatusUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start: initializers, the agent's status on disk and read back.
 */
class StartTest
{
  @TempDir Path mDir;

  /**
   * The server name is a JVM-wide system property, so it is cleared after each test to keep it out
   * of the next one.
   */
  @AfterEach
  void clearServerName()
  {
    System.clearProperty("atg.dynamo.server.name");
  }

  File statusDir() {return mDir.resolve("PublishingAgent/status").toFile();}

  @Test
  void startComesUpIdleWithItsStatusOnDiskAndReadsItBack() throws Exception
  {
    try (AgentHarness h = new AgentHarness(mDir))
    {
      Status s = h.transport().getStatus();
      assertEquals(1, s.getState());
      assertEquals("local-agent", s.getTarget());
      // The switchable paths come back in the configured order, and only the content file system
      // is listed as a switchable VFS.
      assertEquals(Arrays.asList("/sample/SwitchingDataSource", "/sample/ContentFileSystem", "/sample/SCISwitchingDataSource"),
                   Arrays.asList(s.getSwitchablePaths()));
      assertEquals(Arrays.asList("/sample/ContentFileSystem"), s.getDeploymentAgentSwitchableVFS());
      assertEquals(8810, s.getDeploymentAgentLocalPort());
      // Exactly one status file whose name starts with "agent-" is written at start.
      assertEquals(1, statusDir().list((d, n) -> n.startsWith("agent-")).length);
      assertTrue(h.log().contains("started /atg/epub/DeploymentAgent"));
      // Leaves a deployment open when the harness closes, so the restart below finds it.
      h.send(201);
    }
    // The initializers create config folders for both stores, for deployment and for deployed
    // config.
    for (String dir : new String[]{"deploymentconfig", "deployedconfig"})
      for (String store : new String[]{"live", "staging"})
        assertTrue(mDir.resolve("PublishingAgent/" + dir + "/" + store + "/config").toFile().isDirectory());
    try (AgentHarness h = new AgentHarness(mDir))
    {
      // the lock was cut off by the restart: the deployment comes back, in error
      Status s = h.transport().getStatus();
      assertEquals("d1", s.getDeploymentID());
      assertEquals("c1", s.getClusterStatus().getClusterID());
      assertEquals(3, s.getState());
      assertEquals("ODD_AGENT_STATUS", s.getErrorMsgResourceKey());
      assertEquals("LOCKED", s.getErrorMsgResourceArguments()[0]);
      assertEquals(1, h.transport().getAllClusterStatus().size());
    }
  }

  @Test
  void initializersUseTheServerNameWhenSet() throws Exception
  {
    // With a server name set, the folders go under servers/target1 instead of the data directory's
    // top.
    System.setProperty("atg.dynamo.server.name", "target1");
    new AgentHarness(mDir).close();
    assertTrue(mDir.resolve("servers/target1/PublishingAgent/deployedconfig/live/config").toFile().isDirectory());
    assertTrue(mDir.resolve("servers/target1/PublishingAgent/deploymentconfig/staging/config").toFile().isDirectory());
    assertFalse(mDir.resolve("PublishingAgent/deployedconfig").toFile().exists());
  }

  @Test
  void newestOfSeveralAgentStatusesWins() throws Exception
  {
    statusDir().mkdirs();
    Status older = StatusUtil.newStatus(null, statusDir(), null);
    older.setTarget("local-agent");
    older.setDeploymentID("old");
    StatusUtil.update(older, 1);
    // The pause keeps the two updates apart in time, so the second status is the newest file.
    Thread.sleep(5);
    Status newer = StatusUtil.newStatus(null, statusDir(), null);
    newer.setTarget("local-agent");
    newer.setDeploymentID("new");
    StatusUtil.update(newer, 1);
    try (AgentHarness h = new AgentHarness(mDir))
    {
      assertEquals("new", h.agent().getStatus().getDeploymentID());
      // The agent loads the newer status and logs that it skips the older one.
      assertTrue(h.log().contains("older one is ignored"));
    }
  }
}
