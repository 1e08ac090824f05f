/*
 * Concrete form of the host command confirmation dialog: its defaults come entirely from the base
 * class, and its hook adds nothing between the host table and the commandName input.
 */
package com.wellerix.server.web.cmf;

public class HostsCommandConfirmImpl
  extends HostsCommandConfirmBaseImpl
  implements HostsCommandConfirm.Intf
{
  
  
  protected static HostsCommandConfirm.ImplData __jamon_setOptionalArguments(HostsCommandConfirm.ImplData p_implData)
  {
    HostsCommandConfirmBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public HostsCommandConfirmImpl(org.jamon.TemplateManager p_templateManager, HostsCommandConfirm.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  
  protected void child_render_2(java.io.Writer jamonWriter)
  {
  }
  
}
