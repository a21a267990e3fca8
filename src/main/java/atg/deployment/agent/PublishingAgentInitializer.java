/*
 * Creates the live and staging config directories under the PublishingAgent deploymentconfig area
 * at startup. The base is the data directory, or servers/<name> beneath it when the server name
 * property is set. Missing directories are created together with their parents, and existing ones
 * are left alone.
 */
package atg.deployment.agent;

import atg.applauncher.initializer.Initializer;
import atg.nucleus.DynamoEnv;

import java.io.File;

public class PublishingAgentInitializer implements Initializer
{   
   public static String CLASS_VERSION = "$Id: //product/PublishingAgent/version/11.2/agent/base/classes.jar/atg/deployment/agent/PublishingAgentInitializer.java#3 $$Change: 1174643 $";
   
   public void initialize(){
      File dataDir = DynamoEnv.getDataDir();
      String servername = DynamoEnv.getProperty("atg.dynamo.server.name");
      if (servername != null)
         servername = dataDir.getAbsolutePath()
               + File.separator + "servers"
               + File.separator + servername;
      else 
         servername = dataDir.getAbsolutePath();
      // Example: data dir /d and server s give /d/servers/s/PublishingAgent/deploymentconfig, with
      // live/config and staging/config beneath it.
      String deploymentconfig = servername + File.separator + "PublishingAgent" + File.separator + "deploymentconfig";
      File live = new File(deploymentconfig + File.separator + "live" + File.separator + "config");
      File staging = new File(deploymentconfig + File.separator + "staging" + File.separator + "config");
      
      if(!live.exists()){
         live.mkdirs();
      }
      if(!staging.exists()){
         staging.mkdirs();
      }      
   }

}
