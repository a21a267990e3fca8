package atg.deployment.file;

import java.io.File;

/**
 * The file found for a path of a file system, or the error that kept it
 * from being found.
 */
public class VirtualFileReturn
{
  File mFile;
  FileDeploymentError mMessage;

  public VirtualFileReturn(File pFile, FileDeploymentError pMessage)
  {
    mFile = pFile;
    mMessage = pMessage;
  }

  public File getFile() {return mFile;}
  public FileDeploymentError getMessage() {return mMessage;}
}
