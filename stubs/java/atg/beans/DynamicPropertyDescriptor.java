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

  public String getName() {return mName;}
}
