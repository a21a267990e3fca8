// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.vfs;

import java.io.File;

/**
 * Stand-in for the host's file system component.
 */
public interface VirtualFileSystem
{
  String getVFSName();

  /** Takes in the changes made to the files below it. */
  void handleUpdate();

  /** The local file of the path. */
  File getFile(String pPath);
}
