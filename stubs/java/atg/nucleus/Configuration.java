// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.nucleus;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the host's settings of one component: the properties file
 * of its path merged across the config path. $class names the class;
 * every other key sets a bean property, or, named after an event set
 * (fooListeners), adds listeners. A value is converted to the property's
 * type; for a component type it is a component path, for a File a path
 * under the data directory unless absolute, for an array a comma list,
 * for a ServiceMap name=/path pairs.
 */
public class Configuration
{
  String mName;
  Properties mProperties;

  public Configuration(String pName, Properties pProperties)
  {
    mName = pName;
    mProperties = pProperties;
  }

  public String getProperty(String pKey) {return mProperties.getProperty(pKey);}

  /** A new instance of the class that the settings name. */
  public Object createNewInstance(Object pOriginal) throws ServiceException
  {
    String className = getProperty("$class");
    if (className == null)
    {
      throw new ServiceException(mName + " names no $class");
    }
    try
    {
      return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new ServiceException("cannot create " + mName + " as " + className, e);
    }
  }

  /** Applies the settings to the service, resolving component names with the resolver. */
  public void configureService(Object pService, NucleusNameResolver pResolver, Object pOriginal)
    throws ServiceException
  {
    try
    {
      for (String key : mProperties.stringPropertyNames())
      {
        if (key.startsWith("$"))
        {
          continue;
        }
        String value = mProperties.getProperty(key).trim();
        PropertyDescriptor pd = findProperty(pService.getClass(), key);
        if (pd != null && pd.getWriteMethod() != null)
        {
          pd.getWriteMethod().invoke(pService, convert(value, pd.getPropertyType(), pResolver));
          continue;
        }
        Method add = (key.endsWith("s")) ? findAdder(pService.getClass(), key.substring(0, key.length() - 1)) : null;
        if (add == null)
        {
          throw new ServiceException(mName + ": no property " + key);
        }
        for (String element : split(value))
        {
          add.invoke(pService, convert(element, add.getParameterTypes()[0], pResolver));
        }
      }
    }
    catch (ReflectiveOperationException | RuntimeException e)
    {
      throw new ServiceException("cannot configure " + mName, e);
    }
  }

  static PropertyDescriptor findProperty(Class pClass, String pName) throws ReflectiveOperationException
  {
    try
    {
      for (PropertyDescriptor pd : Introspector.getBeanInfo(pClass).getPropertyDescriptors())
      {
        if (pd.getName().equals(pName))
        {
          return pd;
        }
      }
      return null;
    }
    catch (java.beans.IntrospectionException e)
    {
      throw new ReflectiveOperationException(e);
    }
  }

  static Method findAdder(Class pClass, String pName)
  {
    String name = "add" + Character.toUpperCase(pName.charAt(0)) + pName.substring(1);
    for (Method m : pClass.getMethods())
    {
      if (m.getName().equals(name) && m.getParameterCount() == 1)
      {
        return m;
      }
    }
    return null;
  }

  static String[] split(String pValue)
  {
    if (pValue.isEmpty())
    {
      return new String[0];
    }
    String[] parts = pValue.split(",");
    for (int i = 0; i < parts.length; i++)
    {
      parts[i] = parts[i].trim();
    }
    return parts;
  }

  static Object convert(String pValue, Class pType, NucleusNameResolver pResolver)
  {
    if (pType == String.class) return pValue;
    if (pType == int.class || pType == Integer.class) return Integer.valueOf(pValue);
    if (pType == long.class || pType == Long.class) return Long.valueOf(pValue);
    if (pType == boolean.class || pType == Boolean.class) return Boolean.valueOf(pValue);
    if (pType == File.class)
    {
      File f = new File(pValue);
      return f.isAbsolute() ? f : new File(DynamoEnv.getDataDir(), pValue);
    }
    if (pType == ServiceMap.class)
    {
      ServiceMap map = new ServiceMap();
      for (String entry : split(pValue))
      {
        int eq = entry.indexOf('=');
        map.put(entry.substring(0, eq).trim(), pResolver.resolveName(entry.substring(eq + 1).trim()));
      }
      return map;
    }
    if (pType.isArray())
    {
      String[] parts = split(pValue);
      Object array = Array.newInstance(pType.getComponentType(), parts.length);
      for (int i = 0; i < parts.length; i++)
      {
        Array.set(array, i, convert(parts[i], pType.getComponentType(), pResolver));
      }
      return array;
    }
    if (pValue.isEmpty())
    {
      return null;
    }
    Object component = pResolver.resolveName(pValue);
    if (component == null)
    {
      throw new IllegalArgumentException("component " + pValue + " not found");
    }
    return component;
  }
}
