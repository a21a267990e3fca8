// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.service.jdbc;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.nucleus.ServiceMap;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Stand-in for the host's data source that hands out the connections of
 * one of its named data sources and switches to another in two steps:
 * prepareNextDataSource, then performSwitch. It starts on
 * initialDataSourceName, or else on the first of dataSources.
 */
public class SwitchingDataSource extends GenericService implements DataSource
{
  ServiceMap mDataSources;
  public ServiceMap getDataSources() {return mDataSources;}
  public void setDataSources(ServiceMap pDataSources) {mDataSources = pDataSources;}

  String mInitialDataSourceName;
  public void setInitialDataSourceName(String pName) {mInitialDataSourceName = pName;}

  String mCurrentDataSourceName;
  String mNextDataSourceName;

  public void doStartService() throws ServiceException
  {
    if (mDataSources == null || mDataSources.isEmpty())
    {
      throw new ServiceException(getAbsoluteName() + ": no dataSources");
    }
    mCurrentDataSourceName = (mInitialDataSourceName != null) ? mInitialDataSourceName : mDataSources.keySet().iterator().next();
  }

  public String getCurrentDataSourceName() {return mCurrentDataSourceName;}
  public Object getCurrentDataSource() {return mDataSources.get(mCurrentDataSourceName);}

  /** Makes the named data source the one that the next performSwitch goes to. */
  public void prepareNextDataSource(String pName)
  {
    if (!mDataSources.containsKey(pName))
    {
      throw new IllegalArgumentException(getAbsoluteName() + ": no data source " + pName);
    }
    mNextDataSourceName = pName;
    if (isLoggingInfo())
      logInfo("prepared the switch to " + pName);
  }

  /** Switches to the prepared data source; fails when none was prepared. */
  public void performSwitch()
  {
    if (mNextDataSourceName == null)
    {
      throw new IllegalStateException(getAbsoluteName() + ": no data source prepared to switch to");
    }
    mCurrentDataSourceName = mNextDataSourceName;
    mNextDataSourceName = null;
    if (isLoggingInfo())
      logInfo("switched to " + mCurrentDataSourceName);
  }

  DataSource current() {return (DataSource)getCurrentDataSource();}

  public Connection getConnection() throws SQLException {return current().getConnection();}
  public Connection getConnection(String pUser, String pPassword) throws SQLException {return current().getConnection(pUser, pPassword);}
  public PrintWriter getLogWriter() throws SQLException {return current().getLogWriter();}
  public void setLogWriter(PrintWriter pOut) throws SQLException {current().setLogWriter(pOut);}
  public void setLoginTimeout(int pSeconds) throws SQLException {current().setLoginTimeout(pSeconds);}
  public int getLoginTimeout() throws SQLException {return current().getLoginTimeout();}
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {throw new SQLFeatureNotSupportedException();}
  public <T> T unwrap(Class<T> pClass) throws SQLException {return current().unwrap(pClass);}
  public boolean isWrapperFor(Class<?> pClass) throws SQLException {return current().isWrapperFor(pClass);}
}
