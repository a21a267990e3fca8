// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.nucleus;

import java.util.LinkedHashMap;

/**
 * Stand-in for the host's map of names to components, configured as
 * name=/component/path,... and kept in that order.
 */
public class ServiceMap extends LinkedHashMap<String,Object>
{
}
