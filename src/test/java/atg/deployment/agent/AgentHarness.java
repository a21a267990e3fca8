/*
 * Starts a Nucleus over the three config layers, with system properties that point it at the data
 * directory and at fresh RMI and HTTP ports, and then drives the started agent as a deployment
 * server would. Each command is built by packet, which fills in defaults, and is handed to the
 * agent transport's sendCommand, which returns the resulting Status. Standard output is teed into
 * an in-memory buffer, so tests can search what components printed while the console still shows
 * it. A harness is created, used and then closed; close shuts the Nucleus down and puts System.out
 * back.
 */
package atg.deployment.agent;

import atg.deployment.common.Status;
import atg.nucleus.Nucleus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the program from the shipped settings (config, stubs/config, and
 * src/test/config for what a test adds) in a data directory, and sends it
 * commands as a deployment server does.
 */
class AgentHarness implements AutoCloseable
{
  /**
   * Chosen once, when the class loads, so every harness in the same JVM uses one RMI port, while
   * each harness picks its own HTTP port.
   */
  static final int RMI_PORT = freePort();

  Path mDataDir;
  Nucleus mNucleus;
  int mHttpPort = freePort();
  ByteArrayOutputStream mLog = new ByteArrayOutputStream();
  /**
   * The console stream as it was at construction; the tee keeps writing to it, and close restores
   * it.
   */
  PrintStream mOut = System.out;

  AgentHarness(Path pDataDir) throws Exception
  {
    mDataDir = pDataDir;
    // Autoflush is on so each println reaches the buffer at once and log() sees it without
    // waiting.
    System.setOut(new PrintStream(new TeeStream(mLog, mOut), true));
    // These properties are set before the Nucleus is created and started, so they are in place by
    // the time it starts.
    System.setProperty("atg.dynamo.data-dir", pDataDir.toString());
    System.setProperty("atg.rmi.port", String.valueOf(RMI_PORT));
    System.setProperty("atg.http.port", String.valueOf(mHttpPort));
    mNucleus = new Nucleus(new File[]{new File("config"), new File("stubs/config"), new File("src/test/config")});
    mNucleus.startUp();
  }

  static int freePort()
  {
    // Binding port 0 lets the operating system pick an unused port; the socket is closed on
    // return, leaving only its number.
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
    catch (IOException e)
    {
      // The checked IOException is wrapped so that the method can serve in static and instance
      // field initializers.
      throw new IllegalStateException(e);
    }
  }

  Object resolve(String pName) {return mNucleus.resolveName(pName);}
  DeploymentAgent agent() {return (DeploymentAgent)resolve("/atg/epub/DeploymentAgent");}
  RMIClientAgentTransport transport() {return (RMIClientAgentTransport)resolve("/atg/epub/AgentTransport");}
  String log() {return mLog.toString();}

  /**
   * The packet of the command: deployment d1 of cluster c1, a full switch
   * mode deployment with every responsibility, then the given keys and
   * values.
   */
  static Map packet(int pCommand, Object... pKeysAndValues)
  {
    Map p = new HashMap();
    p.put("DPLY_CMD_COMMAND", pCommand);
    p.put("DPLY_CMD_DEPLOYMENT_ID", "d1");
    p.put("DPLY_CMD_CLUSTER_ID", "c1");
    p.put("DPLY_CMD_USER_ID", "admin");
    p.put("DPLY_CMD_SERVER_NAME", "server");
    p.put("DPLY_CMD_RECOVERING", false);
    p.put("DPLY_CMD_PROTOCOL_VERSION", "Hydra");
    p.put("DPLY_CMD_TYPE", 1);
    p.put("DPLY_CMD_MODE", 11);
    p.put("DPLY_CMD_SNAPSHOT", "s1");
    p.put("DPLY_CMD_RESUME", false);
    p.put("DPLY_CMD_ROLLBACK", false);
    p.put("DPLY_CMD_ONEOFF", false);
    p.put("DPLY_CMD_PRINCIPAL", new String[]{"ALL"});
    for (int i = 0; i < pKeysAndValues.length; i += 2)
    {
      // Pairs are read as key then value and put after the defaults, so they win: packet(301,
      // "DPLY_CMD_MODE", 10) sends mode 10 instead of 11.
      p.put(pKeysAndValues[i], pKeysAndValues[i + 1]);
    }
    return p;
  }

  /** The destinations map of activate and recover. */
  static Map destinations(List pVFS, List pRepositories)
  {
    Map m = new HashMap();
    m.put("VFS", pVFS);
    m.put("REPOSITORY", pRepositories);
    return m;
  }

  Status send(int pCommand, Object... pKeysAndValues) throws Exception
  {
    return transport().sendCommand(packet(pCommand, pKeysAndValues));
  }

  /** Sends prepare switch and waits for its thread to leave state 801. */
  Status prepareSwitch(Object... pKeysAndValues) throws Exception
  {
    send(802, pKeysAndValues);
    // Polls at most 200 times at 25 ms, about five seconds, and stops early once the agent is out
    // of 801 and the switch thread has stopped; on timeout it just returns the current status.
    for (int i = 0; i < 200 && (agent().getState() == 801 || agent().mSwitchThread.isRunning()); i++)
    {
      Thread.sleep(25);
    }
    return agent().getStatus();
  }

  public void close() throws Exception
  {
    // Shutting down before restoring System.out keeps whatever components print while stopping in
    // the log.
    mNucleus.shutdown();
    System.setOut(mOut);
  }

  /**
   * Writes every byte to both streams; synchronized so that writes from several threads reach both
   * streams in the same order.
   */
  static class TeeStream extends java.io.OutputStream
  {
    java.io.OutputStream mA, mB;
    TeeStream(java.io.OutputStream pA, java.io.OutputStream pB) {mA = pA; mB = pB;}
    public synchronized void write(int pByte) throws IOException {mA.write(pByte); mB.write(pByte);}
    public synchronized void write(byte[] pBytes, int pOff, int pLen) throws IOException {mA.write(pBytes, pOff, pLen); mB.write(pBytes, pOff, pLen);}
  }
}
