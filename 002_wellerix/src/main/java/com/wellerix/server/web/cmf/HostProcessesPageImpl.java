/*
 * Renders the body of the host processes page by delegating to HostProcessesTable with the host,
 * its last heartbeat and the service handler registry. Both values are copied from the ImplData
 * once, in the constructor.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.ServiceHandlerRegistry;

public class HostProcessesPageImpl
  extends HostBaseImpl
  implements HostProcessesPage.Intf
{
  protected static HostProcessesPage.ImplData __jamon_setOptionalArguments(HostProcessesPage.ImplData p_implData)
  {
    HostBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public HostProcessesPageImpl(org.jamon.TemplateManager p_templateManager, HostProcessesPage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    host = p_implData.getHost();
    shr = p_implData.getShr();
  }

  private final ServiceHandlerRegistry shr;

  private final DbHost host;

  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // host must be non-null here because its heartbeat is read; the heartbeat is passed on as it
    // is, even when null.
    new com.wellerix.server.web.cmf.include.HostProcessesTable(getTemplateManager()).renderNoFlush(jamonWriter, host, host.getHeartbeat(), shr);
  }
}
