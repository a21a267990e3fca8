/*
 * Message keys as string constants, each value spelled the same as its name, for use with
 * ResourceUtil.getStringResource and format.
 */
package atg.deployment.common;

/**
 * Keys of the messages in the deployment resource bundle that are named
 * by constant.
 */
public class RConstants
{
  /**
   * Each value equals its name, so a key missing from the bundle still gives readable text, since
   * getStringResource falls back to the key itself; changing a value without changing the bundle
   * entry makes the key text appear in place of the message.
   */
  public static final String AGENT_RESET = "AGENT_RESET";
  public static final String ERROR_PREPARE_SWITCH = "ERROR_PREPARE_SWITCH";
  public static final String ERROR_REVERTING_PREPARE = "ERROR_REVERTING_PREPARE";
  public static final String ESM_DEST_NOT_FOUND = "ESM_DEST_NOT_FOUND";
  public static final String ESM_DS_NOT_SDS = "ESM_DS_NOT_SDS";
  public static final String ESM_ERR_CREATING_SHADOW = "ESM_ERR_CREATING_SHADOW";
  public static final String ESM_REPO_NOT_GSA = "ESM_REPO_NOT_GSA";
  public static final String ESM_SDS_NOT_TWO = "ESM_SDS_NOT_TWO";
  public static final String ESM_VFS_NOT_VFS = "ESM_VFS_NOT_VFS";
  public static final String EVENT_RUNTIME = "EVENT_RUNTIME";
  public static final String FILE_DOES_NOT_EXIST = "FILE_DOES_NOT_EXIST";
  public static final String MULTIPLE_AGENT_STATUSES = "MULTIPLE_AGENT_STATUSES";
  public static final String ODD_AGENT_STATUS = "ODD_AGENT_STATUS";
  public static final String SNAPSHOT_INITIALIZATION = "SNAPSHOT_INITIALIZATION";
  public static final String SNAPSHOT_REVERT_FROM_INTERRUPT = "SNAPSHOT_REVERT_FROM_INTERRUPT";
  public static final String UNKNOWN_DEPLOYMENT_COMMAND = "UNKNOWN_DEPLOYMENT_COMMAND";
}
