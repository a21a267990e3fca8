/*
 * Covers listeners added to the agent, which see each old and new state and may interrupt the
 * event, and the policies of DeploymentMethodInvocationService, which call a method at a named
 * state. An interrupt ends the command in state 3 with a message or resource key that names its
 * source. The log shows whether the product catalog's caches were invalidated, and so whether a
 * policy ran.
 */
package atg.deployment.agent;

import static org.junit.jupiter.api.Assertions.*;

import atg.deployment.common.Status;
import atg.deployment.common.event.DeploymentEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Deployment events: listeners, interrupts and the method invocation service.
 */
class EventTest extends StartedAgentTest
{
  DeploymentMethodInvocationService service()
  {
    return (DeploymentMethodInvocationService)h.resolve("/atg/epub/DeploymentMethodInvocationService");
  }

  @Test
  void listenerSeesStateChangesAndMayInterrupt() throws Exception
  {
    List<String> seen = new ArrayList<String>();
    // The listener sees both transitions of 201 and the one of 301, in order.
    h.agent().addDeploymentEventListener(e -> seen.add(e.getOldState() + ">" + e.getNewState()));
    h.send(201);
    h.send(301);
    assertEquals(Arrays.asList("201>202", "202>301", "301>302"), seen);

    // The first listener stays registered; this one interrupts only the event whose new state is
    // 301.
    DeploymentEventListener stopper = e -> {
      if (e.getNewState() == 301)
        e.interrupt("/test/Stopper", "not now");
    };
    h.agent().addDeploymentEventListener(stopper);
    Status s = h.send(301);
    assertEquals(3, s.getState());
    assertEquals("The deployment was interrupted by /test/Stopper: not now", s.getErrorMessage());
  }

  Map affected(String pType)
  {
    Map m = new HashMap();
    m.put("/sample/ProductCatalog", new HashSet(Arrays.asList(pType)));
    return m;
  }

  Status activate() throws Exception
  {
    return h.send(801, "DPLY_CMD_ASSET_DESTINATIONS", AgentHarness.destinations(Arrays.asList(), Arrays.asList()));
  }

  @Test
  void policyMethodIsInvokedAtItsStateForItsRepositoryAndTypes() throws Exception
  {
    h.send(201);
    h.send(301, "DPLY_CMD_MODE", 10);
    h.send(402, "DPLY_CMD_AFFECTED_TYPES", affected("category"));
    // With only category affected, the catalog's caches are not invalidated.
    assertEquals(803, activate().getState());
    assertFalse(h.log().contains("/sample/ProductCatalog\tinvalidating the caches"));
    // a book is a product
    h.send(402, "DPLY_CMD_AFFECTED_TYPES", affected("book"));
    assertEquals(803, activate().getState());
    // With book affected, the policy runs and the caches are invalidated.
    assertTrue(h.log().contains("/sample/ProductCatalog\tinvalidating the caches"));
  }

  @Test
  void failingPolicyInterruptsOnlyAnInterruptableEvent() throws Exception
  {
    // The policy names a method the catalog lacks and fails the deployment on an invocation error,
    // so the prepare is interrupted.
    DeploymentMethodInvocationPolicyImpl failing = new DeploymentMethodInvocationPolicyImpl();
    failing.setObject(h.resolve("/sample/ProductCatalog"));
    failing.setMethodName("noSuchMethod");
    failing.setFailDeploymentOnInvocationError(true);
    failing.setDeploymentState("PREPARED");
    service().setDeploymentMethodInvocationPolicies(new DeploymentMethodInvocationPolicy[]{failing});
    h.send(201);
    Status s = h.send(301);
    assertEquals(3, s.getState());
    assertEquals("EVENT_INTERRUPTED", s.getErrorMsgResourceKey());
    assertEquals("/atg/epub/DeploymentMethodInvocationService", s.getErrorMsgResourceArguments()[0]);

    // Moved to IDLE, the same failure only logs that the event cannot be interrupted, and command
    // 2 still reaches 1.
    failing.setDeploymentState("IDLE");
    h.send(201);
    assertEquals(1, h.send(2).getState());
    assertTrue(h.log().contains("But the event is not interruptable"));
  }
}
