// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.beans;

/**
 * Stand-in for the host's descriptor of a property of a dynamic bean.
 */
public class DynamicPropertyDescriptor
{
  String mName;

  public DynamicPropertyDescriptor(String pName)
  {
    mName = pName;
  }
}
