package atg.deployment.file;

import atg.nucleus.GenericService;

/**
 * The agent's end of file deployment: the port on which it takes files,
 * which the agent reports on its status, and the handler of the files.
 */
public class FileDeploymentServer extends GenericService
{
  int mPort;
  public void setPort(int pPort) {mPort = pPort;}
  public int getPort() {return mPort;}

  FileDeploymentHandler mFileDeploymentHandler;
  public void setFileDeploymentHandler(FileDeploymentHandler pHandler) {mFileDeploymentHandler = pHandler;}
  public FileDeploymentHandler getFileDeploymentHandler() {return mFileDeploymentHandler;}
}
