/*
 * Jamon template proxy for the shared service summary rows. Callers pass a DbService and a
 * ServiceHandler to render or renderNoFlush, and may first set nameservice and roleStatusByRole
 * through the chained setters. ImplData stores every argument and marks each optional one that was
 * explicitly set. The template manager then builds a GenericServiceSummaryRowsImpl, which sets any
 * unmarked optional argument to null before copying all four values and writing the rows; the
 * proxy is reset afterwards. makeRenderer captures only the required arguments, so optional ones
 * must be set on the proxy before the renderer is written to.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.service.ServiceHandler;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(signature = "FABAB6AC7B58F0D59AAE65D6480A290D", requiredArguments = {@Argument(name = "service", type = "DbService"),
        @Argument(name = "sh", type = "ServiceHandler")}, optionalArguments = {@Argument(name = "nameservice", type = "String"),
        @Argument(name = "roleStatusByRole", type = "Map<DbRole,? extends RoleStatus>")})
public class GenericServiceSummaryRows
  extends AbstractTemplateProxy
{
  protected String nameservice;
  protected Map<DbRole,? extends RoleStatus> roleStatusByRole;
  
  public GenericServiceSummaryRows(TemplateManager p_manager) {
    super(p_manager);
  }
  
  protected GenericServiceSummaryRows(String p_path) {
    super(p_path);
  }
  
  public GenericServiceSummaryRows() {
    super("/com/wellerix/server/web/cmf/include/GenericServiceSummaryRows");
  }
  
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    
    public void setService(DbService service)
    {
      m_service = service;
      
    }
    private DbService m_service;
    public DbService getService() { return m_service; }
    
    public void setSh(ServiceHandler sh)
    {
      m_sh = sh;
      
    }
    private ServiceHandler m_sh;
    public ServiceHandler getSh() { return m_sh; }
    
    public void setNameservice(String nameservice)
    {
      m_nameservice = nameservice;
      // The flag records that the caller chose a value, even null; without it the impl would
      // replace the value with null.
      m_nameservice__IsNotDefault = true;
    }
    private String m_nameservice;
    public String getNameservice() { return m_nameservice; }
    private boolean m_nameservice__IsNotDefault;
    public boolean getNameservice__IsNotDefault() { return m_nameservice__IsNotDefault; }
    
    public void setRoleStatusByRole(Map<DbRole,? extends RoleStatus> roleStatusByRole)
    {
      m_roleStatusByRole = roleStatusByRole;
      // Same rule as nameservice: an explicit call, even with null, marks the argument as set. An
      // unset map reaches the impl as null, which drops the status row.
      m_roleStatusByRole__IsNotDefault = true;
    }
    private Map<DbRole,? extends RoleStatus> m_roleStatusByRole;
    public Map<DbRole,? extends RoleStatus> getRoleStatusByRole() { return m_roleStatusByRole; }
    private boolean m_roleStatusByRole__IsNotDefault;
    public boolean getRoleStatusByRole__IsNotDefault() { return m_roleStatusByRole__IsNotDefault; }
    
  }
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(Writer jamonWriter) throws IOException;
  }
  
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  // Returns this so that optional setters chain before rendering, e.g. new
  // GenericServiceSummaryRows(tm).setNameservice(ns).render(w, service, sh).
  public final GenericServiceSummaryRows setNameservice(String p_nameservice)
  {
    getImplData().setNameservice(p_nameservice);
    return this;
  }
  
  public final GenericServiceSummaryRows setRoleStatusByRole(Map<DbRole,? extends RoleStatus> p_roleStatusByRole)
  {
    getImplData().setRoleStatusByRole(p_roleStatusByRole);
    return this;
  }
  
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Reflective path for a replacement impl class, which needs a public (TemplateManager,
      // ImplData) constructor; checked reflection failures are rethrown wrapped in
      // RuntimeException, and runtime ones pass through unchanged.
      return p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new GenericServiceSummaryRowsImpl(getTemplateManager(), getImplData());
  }
  
  // Nothing is written until renderTo; any optional arguments already in ImplData at that moment
  // are used for the render.
  public Renderer makeRenderer(final DbService service, final ServiceHandler sh)
  {
    return new AbstractRenderer()
      {
        @Override
        public void renderTo(Writer jamonWriter)
        throws IOException
        {
          render(jamonWriter, service, sh);
        }
      };
  }
  
  public void render(Writer jamonWriter, DbService service, ServiceHandler sh)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, sh);
    jamonWriter.flush();
  }
  public void renderNoFlush(Writer jamonWriter, DbService service, ServiceHandler sh)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setSh(sh);
    // service and sh must already be in ImplData, because the impl copies every argument in its
    // constructor; the reset below follows only a normal return.
    Intf instance = ( (Intf) getTemplateManager().constructImpl(this) );
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
