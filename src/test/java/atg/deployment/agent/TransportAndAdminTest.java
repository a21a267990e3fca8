package atg.deployment.agent;

import static org.junit.jupiter.api.Assertions.*;

import atg.adapter.gsa.SelectiveCacheInvalidationEvent;
import atg.deployment.common.ClusterStatus;
import atg.deployment.common.RMIAgentTransport;
import atg.deployment.common.Status;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;

import org.junit.jupiter.api.Test;

/**
 * The agent as its users reach it: the transport over RMI and the admin page.
 */
class TransportAndAdminTest extends StartedAgentTest
{
  @Test
  void statusCallsOverRmi() throws Exception
  {
    // The transport is looked up by name in the registry at the harness's RMI port.
    RMIAgentTransport t = (RMIAgentTransport)LocateRegistry.getRegistry("localhost", AgentHarness.RMI_PORT)
      .lookup("/atg/epub/AgentTransport");
    assertEquals(1, t.getState());
    assertEquals(202, t.sendCommand(AgentHarness.packet(201)).getState());
    assertEquals(202, t.getState());
    // Command 1002 with cluster id c2 adds a second cluster status. A plain `getStatus` still
    // reports c1, and `getStatus("c2")` selects the new one.
    t.sendCommand(AgentHarness.packet(1002, "DPLY_CMD_CLUSTER_ID", "c2"));
    assertEquals("c1", t.getStatus().getClusterStatus().getClusterID());
    assertEquals("c2", t.getStatus("c2").getClusterStatus().getClusterID());
    assertEquals(2, t.getAllClusterStatus().size());
    // a copy changed by its receiver leaves the agent's status alone
    Status copy = h.transport().getStatus();
    copy.getClusterStatus().setClusterState(1);
    assertEquals(2, h.agent().mStatus.getClusterStatus().getClusterState());
  }

  @Test
  void selectiveCacheInvalidationEventsAreClearedAfterEachCommand() throws Exception
  {
    // Events handed to the agent through a shadow update ride on the status that the next command
    // returns. The agent's own status then holds none.
    ShadowUpdateEvent update = new ShadowUpdateEvent();
    update.setSCIEvents(new SelectiveCacheInvalidationEvent[]{new SelectiveCacheInvalidationEvent()});
    h.agent().receiveEvent(update);
    Status s = h.send(201);
    assertEquals(1, s.getSelectiveCacheInvalidationEvents().length);
    assertNull(h.agent().mStatus.getSelectiveCacheInvalidationEvents());
  }

  /**
   * Fetches the agent's admin page and fails the test unless the response is 200. A non-null body
   * is sent as the request body, and the reply is decoded as UTF-8.
   */
  String page(String pMethod, String pBody) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection)new URL("http://localhost:" + h.mHttpPort + "/nucleus/atg/epub/DeploymentAgent").openConnection();
    c.setRequestMethod(pMethod);
    if (pBody != null)
    {
      c.setDoOutput(true);
      c.getOutputStream().write(pBody.getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(200, c.getResponseCode());
    try (InputStream in = c.getInputStream())
    {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  void adminPageShowsTheStatusesAndDeletesACluster() throws Exception
  {
    // A cluster id with angle brackets checks that the page escapes it as HTML.
    h.send(201, "DPLY_CMD_CLUSTER_ID", "c<1>");
    String page = page("GET", null);
    assertTrue(page.contains("<TR><TD>stateString</TD><TD>LOCKED</TD></TR>"));
    assertTrue(page.contains("<TR><TD>currently deploying cluster</TD><TD>c&lt;1&gt;</TD></TR>"));
    assertTrue(page.contains("<P><B>Cluster ID: </B>c&lt;1&gt;"));
    assertTrue(page.contains("<form action=\"/nucleus/atg/epub/DeploymentAgent\" method=POST>"));
    ClusterStatus cluster = h.agent().getClusterStatus("c<1>");
    assertEquals(1, mDir.resolve("PublishingAgent/status").toFile().list((d, n) -> n.startsWith("cluster-")).length);

    // The form body encodes c<1> as c%3C1%3E. Deleting removes the cluster's status file, and the
    // agent no longer returns the same status object.
    page = page("POST", "cID=c%3C1%3E&submit=Delete");
    assertTrue(page.contains("No ATG clusters are configured to deploy to this agent"));
    assertEquals(0, mDir.resolve("PublishingAgent/status").toFile().list((d, n) -> n.startsWith("cluster-")).length);
    assertNotSame(cluster, h.agent().getClusterStatus("c<1>"));
  }
}
