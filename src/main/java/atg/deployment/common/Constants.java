package atg.deployment.common;

/**
 * Marker for the classes of the deployment framework. The state, mode and
 * command codes are the literals that the agent uses; their names are in
 * the state table of {@link Status}.
 */
public interface Constants
{
}
