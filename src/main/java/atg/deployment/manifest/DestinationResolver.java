package atg.deployment.manifest;

/**
 * Resolves the destinations of a deployment's assets to the repositories
 * and file systems to write them to.
 */
public interface DestinationResolver
{
}
