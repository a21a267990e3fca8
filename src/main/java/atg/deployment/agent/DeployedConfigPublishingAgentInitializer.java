/*
 * Ensures the live and staging config directories under the PublishingAgent deployedconfig area
 * exist at startup. It builds a base path from the data directory, adding servers/<name> when the
 * server name property is set. It then creates each missing directory together with its parents.
 */
package atg.deployment.agent;

import atg.applauncher.initializer.Initializer;
import atg.nucleus.DynamoEnv;

import java.io.File;

public class DeployedConfigPublishingAgentInitializer implements Initializer
{   
   public static String CLASS_VERSION = "$Id: //product/PublishingAgent/version/11.2/agent/base/classes.jar/atg/deployment/agent/DeployedConfigPublishingAgentInitializer.java#3 $$Change: 1174643 $";
   
   public void initialize(){
      File dataDir = DynamoEnv.getDataDir();
      String servername = DynamoEnv.getProperty("atg.dynamo.server.name");
      // Example: data dir /d and server name s give base /d/servers/s; with no name set, the base
      // is /d itself.
      if (servername != null)
         servername = dataDir.getAbsolutePath()
               + File.separator + "servers"
               + File.separator + servername;
      else 
         servername = dataDir.getAbsolutePath();
      String deploymentconfig = servername + File.separator + "PublishingAgent" + File.separator + "deployedconfig";
      File live = new File(deploymentconfig + File.separator + "live" + File.separator + "config");
      File staging = new File(deploymentconfig + File.separator + "staging" + File.separator + "config");
      
      // mkdirs also creates every missing parent, so one call builds the whole chain down to
      // config.
      if(!live.exists()){
         live.mkdirs();
      }
      if(!staging.exists()){
         staging.mkdirs();
      }      
   }

}
