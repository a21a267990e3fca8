// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.vfs;

import atg.nucleus.GenericService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.stream.Stream;

/**
 * Stand-in for the host's file system over a local directory.
 */
public class LocalFileSystem extends GenericService implements VirtualFileSystem
{
  File mLocalRoot;
  public File getLocalRoot() {return mLocalRoot;}
  public void setLocalRoot(File pRoot) {mLocalRoot = pRoot;}

  public String getVFSName() {return (getAbsoluteName() != null) ? getAbsoluteName() : mLocalRoot.getPath();}

  public File getFile(String pPath) {return new File(mLocalRoot, pPath);}

  /** Counts again the files below the root. */
  public void handleUpdate()
  {
    mLocalRoot.mkdirs();
    try (Stream<java.nio.file.Path> files = Files.walk(mLocalRoot.toPath()))
    {
      long count = files.filter(Files::isRegularFile).count();
      System.out.println("**** info\t" + getVFSName() + "\trefreshed, " + count + " files");
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public String toString() {return "LocalFileSystem[" + mLocalRoot + "]";}
}
