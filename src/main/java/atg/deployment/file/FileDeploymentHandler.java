package atg.deployment.file;

/**
 * Handles the files that a deployment server sends to this agent.
 */
public interface FileDeploymentHandler
{
}
