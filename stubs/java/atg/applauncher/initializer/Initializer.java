// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.applauncher.initializer;

/**
 * Stand-in for the host's hook that a module runs before its components
 * start.
 */
public interface Initializer
{
  void initialize();
}
