package atg.deployment.file;

import atg.deployment.common.ResourceUtil;
import atg.nucleus.Nucleus;
import atg.vfs.VirtualFileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Finds deployed files in the file system components of this server and
 * checks them against what the deployment server knows of them.
 */
public class FileDeploymentHandlerImpl implements FileDeploymentHandler
{
  /**
   * Finds the file at the path of the named file system component. A name
   * that is not a file system comes back as an error.
   */
  public VirtualFileReturn getVirtualFile(int pCommand, String pFileSystemPath, String pFilePath,
                                          Map pOptions, boolean pCreate, boolean pDirectory)
  {
    Object fs = Nucleus.getGlobalNucleus().resolveName(pFileSystemPath);
    if (!(fs instanceof VirtualFileSystem))
    {
      return new VirtualFileReturn(null, new FileDeploymentError(
        ResourceUtil.format("FILE_SYSTEM_NOT_FOUND", pFileSystemPath), null));
    }
    return new VirtualFileReturn(((VirtualFileSystem)fs).getFile(pFilePath), null);
  }

  /**
   * Checks the file against the client's CRC32 checksum, size and last
   * modified time; a figure of 0 is not checked. Returns the first
   * mismatch, or null when the file matches.
   */
  public FileDeploymentError checksumFile(String pFileSystemPath, String pFilePath, long pChecksum,
                                          long pSize, long pLastModified, Object pDetail, Map pOptions)
  {
    VirtualFileReturn found = getVirtualFile(400, pFileSystemPath, pFilePath, pOptions, false, false);
    if (found.getMessage() != null)
    {
      return found.getMessage();
    }
    File file = found.getFile();
    if (!file.isFile())
    {
      return new FileDeploymentError(ResourceUtil.format("FILE_DOES_NOT_EXIST", pFilePath, pFileSystemPath), null);
    }
    if (pSize != 0 && file.length() != pSize)
    {
      return new FileDeploymentError(ResourceUtil.format("FILE_SIZE_MISMATCH", pFilePath, pSize, file.length()), null);
    }
    if (pLastModified != 0 && file.lastModified() != pLastModified)
    {
      return new FileDeploymentError(ResourceUtil.format("FILE_TIME_MISMATCH", pFilePath, pLastModified, file.lastModified()), null);
    }
    if (pChecksum != 0)
    {
      CRC32 crc = new CRC32();
      try (InputStream in = new FileInputStream(file))
      {
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer))
        {
          crc.update(buffer, 0, n);
        }
      }
      catch (IOException e)
      {
        return new FileDeploymentError(ResourceUtil.format("FILE_READ_FAILED", pFilePath), e);
      }
      if (crc.getValue() != pChecksum)
      {
        return new FileDeploymentError(ResourceUtil.format("FILE_CHECKSUM_MISMATCH", pFilePath, pChecksum, crc.getValue()), null);
      }
    }
    return null;
  }
}
