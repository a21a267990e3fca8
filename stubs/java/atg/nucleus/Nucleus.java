// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.nucleus;

import atg.applauncher.initializer.Initializer;
import atg.naming.NameContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in for the host's component container and its start. Components
 * are named by absolute paths and set up by the properties files of the
 * config path (see {@link Configuration}); a component is created,
 * configured, bound, then started the first time it is resolved.
 * The start runs the initializers and resolves the initial services that
 * /Initial.properties names, binds each GenericRMIService in an RMI
 * registry on localhost (port: atg.rmi.port, default 8860) and serves
 * each component's admin page at http://localhost:PORT/nucleus/PATH
 * (port: atg.http.port, default 8880).
 *
 * Usage: java atg.nucleus.Nucleus CONFIGDIR...
 */
public class Nucleus
{
  static
  {
    // the RMI stubs that clients get point at this machine's loopback address
    if (System.getProperty("java.rmi.server.hostname") == null)
    {
      System.setProperty("java.rmi.server.hostname", "localhost");
    }
  }

  static Nucleus sGlobalNucleus;
  static final Map<Integer,Registry> sRegistries = new HashMap<Integer,Registry>();

  File[] mConfigPath;
  Map<String,Object> mComponents = new LinkedHashMap<String,Object>();
  Registry mRegistry;
  Server mHttpServer;

  public Nucleus(File[] pConfigPath)
  {
    mConfigPath = pConfigPath;
    sGlobalNucleus = this;
  }

  public static Nucleus getGlobalNucleus() {return sGlobalNucleus;}

  public Object resolveName(String pName)
  {
    return resolveName(pName, true);
  }

  /**
   * Returns the component of the name; creates and starts it from its
   * settings when it does not exist yet and pCreate is set.
   */
  public synchronized Object resolveName(String pName, boolean pCreate)
  {
    Object component = mComponents.get(pName);
    if (component != null || !pCreate)
    {
      return component;
    }
    Configuration config = getConfiguration(pName);
    if (config == null || config.getProperty("$class") == null)
    {
      return null;
    }
    int slash = pName.lastIndexOf('/');
    NameContext context = new NameContext(this, (slash == 0) ? "/" : pName.substring(0, slash));
    try
    {
      component = config.createNewInstance(null);
      config.configureService(component, new NucleusNameResolver(this, context, true), null);
      context.putElement(pName.substring(slash + 1), component);
      if (component instanceof GenericService)
      {
        ((GenericService)component).startService(new ServiceEvent(this, component, this, config));
      }
      log("started " + pName);
      return component;
    }
    catch (ServiceException e)
    {
      log("cannot start " + pName + ": " + e + (e.getCause() == null ? "" : " caused by " + e.getCause()));
      unbind(pName);
      return null;
    }
  }

  /** The settings of the path merged across the config path, or null when there are none. */
  public Configuration getConfiguration(String pName)
  {
    Properties props = new Properties();
    boolean found = false;
    for (File dir : mConfigPath)
    {
      File f = new File(dir, pName + ".properties");
      if (f.isFile())
      {
        try (InputStream in = new FileInputStream(f))
        {
          props.load(in);
          found = true;
        }
        catch (IOException e)
        {
          log("cannot read " + f + ": " + e);
        }
      }
    }
    return found ? new Configuration(pName, props) : null;
  }

  public synchronized void bind(String pName, Object pComponent) {mComponents.put(pName, pComponent);}

  public synchronized void unbind(String pName) {mComponents.remove(pName);}

  /**
   * Runs the initializers, resolves the initial services, binds the RMI
   * services and serves the admin pages.
   */
  public void startUp() throws Exception
  {
    Configuration initial = getConfiguration("/Initial");
    if (initial != null)
    {
      for (String className : Configuration.split(String.valueOf(initial.getProperty("initializers"))))
      {
        ((Initializer)Class.forName(className).getDeclaredConstructor().newInstance()).initialize();
        log("initialized " + className);
      }
      for (String name : Configuration.split(String.valueOf(initial.getProperty("initialServices"))))
      {
        resolveName(name);
      }
    }
    List<Map.Entry<String,Object>> components;
    synchronized (this)
    {
      components = new ArrayList<Map.Entry<String,Object>>(mComponents.entrySet());
    }

    int rmiPort = Integer.getInteger("atg.rmi.port", 8860);
    mRegistry = getRegistry(rmiPort);
    ServletContextHandler pages = new ServletContextHandler();
    pages.setContextPath("/nucleus");
    for (Map.Entry<String,Object> e : components)
    {
      if (e.getValue() instanceof GenericRMIService)
      {
        mRegistry.rebind(e.getKey(), (GenericRMIService)e.getValue());
        log("bound " + e.getKey() + " in the RMI registry at localhost:" + rmiPort);
      }
      if (e.getValue() instanceof GenericService)
      {
        Servlet servlet = ((GenericService)e.getValue()).createAdminServlet();
        pages.addServlet(new ServletHolder(servlet), e.getKey());
      }
    }
    int httpPort = Integer.getInteger("atg.http.port", 8880);
    mHttpServer = new Server(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort));
    mHttpServer.setHandler(pages);
    mHttpServer.start();
    log("admin pages at http://localhost:" + httpPort + "/nucleus/");
  }

  static synchronized Registry getRegistry(int pPort) throws RemoteException
  {
    Registry registry = sRegistries.get(pPort);
    if (registry == null)
    {
      registry = LocateRegistry.createRegistry(pPort, null,
        port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress()));
      sRegistries.put(pPort, registry);
    }
    return registry;
  }

  /** Stops the admin pages and the components and unbinds the RMI services. */
  public void shutdown() throws Exception
  {
    for (Object component : new ArrayList<Object>(mComponents.values()))
    {
      if (component instanceof GenericService)
      {
        ((GenericService)component).stopService();
      }
    }
    if (mHttpServer != null)
    {
      mHttpServer.stop();
    }
    if (mRegistry != null)
    {
      for (String name : mRegistry.list())
      {
        if (mComponents.get(name) instanceof GenericRMIService)
        {
          mRegistry.unbind(name);
        }
      }
    }
  }

  void log(String pMessage)
  {
    System.out.println("**** info\tNucleus\t" + pMessage);
  }

  public static void main(String[] pArgs) throws Exception
  {
    File[] configPath = new File[pArgs.length];
    for (int i = 0; i < pArgs.length; i++)
    {
      configPath[i] = new File(pArgs[i]);
    }
    new Nucleus(configPath).startUp();
    sGlobalNucleus.log("running with data directory " + DynamoEnv.getDataDir().getAbsolutePath());
  }
}
