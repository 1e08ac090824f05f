/*
 * Jamon template proxy for the page that shows a service's configuration groups. Callers pass the
 * service, the serviceHandler, role health and state, user settings and a list of role types.
 * renderNoFlush stores these in ImplData, asks the TemplateManager for the implementation bound to
 * that ImplData, writes the page, then calls reset(). makeRenderer delays rendering, and
 * makeParentRenderer lets an enclosing layout supply the service and the serviceHandler.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Declares the template's arguments for Jamon. Every optional argument is one of the five
 * inherited from ServiceBase, and this template adds none of its own.
 */
@Template(
    inheritanceDepth = 4,
    optionalArguments =  {
        @Argument(name = "timeControlModel", type = "TimeControlModel"),
        @Argument(name = "loggedIn", type = "boolean"),
        @Argument(name = "breadcrumbs", type = "List<Link>"),
        @Argument(name = "selectedAppTab", type = "String"),
        @Argument(name = "selectedPathType", type = "CmfPath.Type")},
    requiredArguments =  {
        @Argument(name = "service", type = "DbService"),
        @Argument(name = "serviceHandler", type = "ServiceHandler"),
        @Argument(name = "roles", type = "RoleHealthAndState"),
        @Argument(name = "userSettings", type = "Map<String,String>"),
        @Argument(name = "roleTypes", type = "List<String>")},
    methods =  {
        @Method(name = "title"),
        @Method(name = "bodyclass")},
    signature = "4BE8922477D0E9FCC79E2C29AA29C20F")
public class ServiceConfigGroups extends ServiceBase
{
  public ServiceConfigGroups(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ServiceConfigGroups(String template)
  {
    super(template);
  }
  
  public ServiceConfigGroups()
  {
    super("/com/wellerix/server/web/cmf/ServiceConfigGroups");
  }
  
  
  // Adds the three required arguments for this page. None has a default flag, because none is
  // optional.
  public static class ImplData
    extends ServiceBase.ImplData
  {
    public RoleHealthAndState getRoles() { return m_roles; }
    private RoleHealthAndState m_roles;
    public void setRoles(RoleHealthAndState p_roles) { m_roles = p_roles;  }
    
    public Map<String,String> getUserSettings() { return m_userSettings; }
    private Map<String,String> m_userSettings;
    public void setUserSettings(Map<String,String> p_userSettings) { m_userSettings = p_userSettings;  }
    
    public List<String> getRoleTypes() { return m_roleTypes; }
    private List<String> m_roleTypes;
    public void setRoleTypes(List<String> p_roleTypes) { m_roleTypes = p_roleTypes;  }
    
  }
  
  public interface Intf
    extends ServiceBase.Intf
  {
    
    
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
    
  }
  
  // Ensures the base class creates this ImplData subclass, so the cast in getImplData holds.
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  // Reflective construction: the class must expose a (TemplateManager, ImplData) constructor.
  // Unchecked exceptions are rethrown as they are, and checked ones are wrapped in
  // RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  // Default implementation, sharing this proxy's ImplData.
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new ServiceConfigGroupsImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments and renders them later through render, which flushes the writer.
  public Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler, final RoleHealthAndState roles, final Map<String,String> userSettings, final List<String> roleTypes)
  {
    return new AbstractRenderer() {
      @Override
	  public void renderTo(Writer jamonWriter) throws IOException
      {
        ServiceConfigGroups.this.render(jamonWriter, service, serviceHandler, roles, userSettings, roleTypes);
      }
    };
  }
  
  public void render(Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler, final RoleHealthAndState roles, final Map<String,String> userSettings, final List<String> roleTypes)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler, roles, userSettings, roleTypes);
    jamonWriter.flush();
  }
  
  // Arguments must be stored before the implementation is built, because it is constructed from
  // this ImplData. Concurrent renders on one proxy would share that state.
  public void renderNoFlush(Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler, final RoleHealthAndState roles, final Map<String,String> userSettings, final List<String> roleTypes)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setRoles(roles);
    implData.setUserSettings(userSettings);
    implData.setRoleTypes(roleTypes);
    
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset() is skipped if rendering throws.
    reset();
  }
  
  // Captures the page-specific arguments. The parent layout passes the service and the
  // serviceHandler when it calls renderChild.
  public ServiceBase.ParentRenderer makeParentRenderer(final RoleHealthAndState roles, final Map<String,String> userSettings, final List<String> roleTypes)
  {
    return new ServiceBase.ParentRenderer() {
      @Override
	  protected void renderChild(Writer jamonWriter, DbService service, ServiceHandler serviceHandler)
        throws IOException
      {
        ServiceConfigGroups.this.renderNoFlush(jamonWriter, service, serviceHandler, roles, userSettings, roleTypes);
      }
    };
  }
  
}
