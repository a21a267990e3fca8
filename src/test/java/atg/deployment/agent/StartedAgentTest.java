package atg.deployment.agent;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test that runs against the program started afresh in a new data
 * directory.
 */
abstract class StartedAgentTest
{
  @TempDir Path mDir;
  AgentHarness h;

  @BeforeEach
  void start() throws Exception {h = new AgentHarness(mDir);}

  @AfterEach
  void stop() throws Exception {h.close();}
}
