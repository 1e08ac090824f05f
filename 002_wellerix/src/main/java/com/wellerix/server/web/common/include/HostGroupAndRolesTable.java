/*
 * Proxy for a Jamon template that renders a table of host groups and their role instances from a
 * required list of HostGroupAndRoles. render, renderNoFlush and makeRenderer all end in
 * renderNoFlush. It stores the list in ImplData, has the template manager build a
 * HostGroupAndRolesTableImpl from it, and lets that Impl write the table.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.HostGroupAndRoles;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

@org.jamon.annotations.Template(signature="DF973ED88E26AB2240A6C48B7E7392C0", requiredArguments={@org.jamon.annotations.Argument(name="hostGroupAndRolesList", type="List<HostGroupAndRoles>")})
public class HostGroupAndRolesTable
  extends org.jamon.AbstractTemplateProxy
{
  
  public HostGroupAndRolesTable(org.jamon.TemplateManager manager)
  {
    super(manager);
  }
  
  protected HostGroupAndRolesTable(String p_path)
  {
    super(p_path);
  }
  
  public HostGroupAndRolesTable()
  {
    super("/com/wellerix/server/web/common/include/HostGroupAndRolesTable");
  }
  
  
  // Carries the list to the Impl, whose constructor reads it; the setter keeps the caller's list
  // reference rather than a copy.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
    public void setHostGroupAndRolesList(List<HostGroupAndRoles> p_hostGroupAndRolesList)
    {
      this.m_hostGroupAndRolesList = p_hostGroupAndRolesList;
    }
    
    public List<HostGroupAndRoles> getHostGroupAndRolesList() { return m_hostGroupAndRolesList; }
    private List<HostGroupAndRoles> m_hostGroupAndRolesList;
  }
  
  public static abstract interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public abstract void renderNoFlush(Writer p_writer)
      throws IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  // Instantiates the given Impl class through its (TemplateManager, ImplData) constructor; checked
  // reflection failures become RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl) p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new HostGroupAndRolesTableImpl(getTemplateManager(), getImplData());
  }
  
  // Defers rendering: the list is captured now, and render, including its flush, runs when
  // renderTo is called.
  public org.jamon.Renderer makeRenderer(final List<HostGroupAndRoles> hostGroupAndRolesList)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException
      {
        HostGroupAndRolesTable.this.render(jamonWriter, hostGroupAndRolesList);
      }
    };
  }
  
  
  // renderNoFlush, then a flush of the writer.
  public void render(Writer jamonWriter, List<HostGroupAndRoles> hostGroupAndRolesList)
    throws IOException
  {
    renderNoFlush(jamonWriter, hostGroupAndRolesList);
    jamonWriter.flush();
  }
  
  
  public void renderNoFlush(Writer jamonWriter, List<HostGroupAndRoles> hostGroupAndRolesList)
    throws IOException
  {
    ImplData implData = getImplData();
    // Must come before constructImpl(this), since the Impl copies the list out of ImplData while
    // it is being constructed.
    implData.setHostGroupAndRolesList(hostGroupAndRolesList);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
