package atg.deployment.file;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * A failure to find or verify a deployed file: its message and, when an
 * exception caused it, that exception's stack trace.
 */
public class FileDeploymentError implements Serializable
{
  private static final long serialVersionUID = 1L;

  String mErrorMessage;
  String mStackTrace;

  public FileDeploymentError(String pErrorMessage, Throwable pCause)
  {
    mErrorMessage = pErrorMessage;
    if (pCause != null)
    {
      StringWriter trace = new StringWriter();
      pCause.printStackTrace(new PrintWriter(trace));
      mStackTrace = trace.toString();
    }
  }

  public String getErrorMessage() {return mErrorMessage;}
  public String getStackTrace() {return mStackTrace;}
}
