// Stand-in for the host framework that loads the agent; not part of the agent.
package atg.nucleus;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the host's admin page of a component: the page is written
 * around printAdmin.
 */
public class ServiceAdminServlet extends HttpServlet
{
  protected Object mService;
  protected Nucleus mNucleus;

  public ServiceAdminServlet(Object pService, Nucleus pNucleus)
  {
    mService = pService;
    mNucleus = pNucleus;
  }

  protected void service(HttpServletRequest pRequest, HttpServletResponse pResponse)
    throws ServletException, IOException
  {
    pResponse.setContentType("text/html; charset=UTF-8");
    ServletOutputStream out = pResponse.getOutputStream();
    String name = (mService instanceof GenericService) ? ((GenericService)mService).getAbsoluteName() : String.valueOf(mService);
    out.println("<HTML><HEAD><TITLE>" + name + "</TITLE></HEAD><BODY>");
    out.println("<H2>" + name + "</H2>");
    printAdmin(pRequest, pResponse, out);
    out.println("</BODY></HTML>");
  }

  /** Writes the component's part of the page. */
  protected void printAdmin(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletOutputStream pOut)
    throws ServletException, IOException
  {
    pOut.println("<P>Class " + mService.getClass().getName() + "</P>");
  }

  /** The URL of the page of the service name, relative to this page's servlet. */
  protected String formatServiceName(String pServiceName, HttpServletRequest pRequest)
  {
    return pRequest.getContextPath() + pRequest.getServletPath() + (pServiceName == null ? "" : pServiceName);
  }
}
