/*
 * Renders a list of role instances grouped by health through the Jamon template library, taking a
 * single map from each role to its health summary. renderNoFlush stores the map in ImplData and
 * asks the template manager for an implementation (RoleInstancesByHealthImpl by default). The
 * implementation writes the output, then the proxy resets. render does the same and then flushes,
 * and makeRenderer defers that call until renderTo.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmon.kaiser.HealthTestResult;

import java.util.Map;

@org.jamon.annotations.Template(
        signature = "A0F21BA6A91978A1DC815FFB34E7B2AB",
        requiredArguments = {
                @org.jamon.annotations.Argument(name = "rolesMap", type = "Map<DbRole,Summary>")
        })

public class RoleInstancesByHealth extends org.jamon.AbstractTemplateProxy
{
  public RoleInstancesByHealth(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected RoleInstancesByHealth(String p_path)
  {
    super(p_path);
  }
  
  public RoleInstancesByHealth()
  {
    super("/com/wellerix/server/web/cmf/include/RoleInstancesByHealth");
  }
  
  
  // Carries the role-to-health map from renderNoFlush to the implementation's constructor.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData 
  {
    
    public void setRolesMap(Map<DbRole,HealthTestResult.Summary> rolesMap)
    {
      m_rolesMap = rolesMap;
    }
    private Map<DbRole,HealthTestResult.Summary> m_rolesMap;
    public Map<DbRole,HealthTestResult.Summary> getRolesMap()
    {
      return m_rolesMap;
    }
    
  }
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new RoleInstancesByHealth.ImplData();
  }
  
  @Override
  public RoleInstancesByHealth.ImplData getImplData()
  {
    return (RoleInstancesByHealth.ImplData) super.getImplData();
  }
  
  // An alternative implementation class must have a public constructor taking (TemplateManager,
  // RoleInstancesByHealth.ImplData). Runtime failures propagate as they are, and checked
  // reflection failures are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
        new Class[] { org.jamon.TemplateManager.class, RoleInstancesByHealth.ImplData.class }).newInstance(
        new Object [] { getTemplateManager(), getImplData() });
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
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new RoleInstancesByHealthImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(final Map<DbRole,HealthTestResult.Summary> rolesMap)
  {
    return new org.jamon.AbstractRenderer()
    {
      
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RoleInstancesByHealth.this.render(jamonWriter, rolesMap);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter, Map<DbRole,HealthTestResult.Summary> rolesMap)
    throws java.io.IOException
  {
    
    renderNoFlush(jamonWriter, rolesMap);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter, Map<DbRole,HealthTestResult.Summary> rolesMap)
    throws java.io.IOException
  {
    RoleInstancesByHealth.ImplData implData = getImplData();
    // The map must be stored before constructImpl, since the implementation reads it from ImplData
    // when it is built.
    implData.setRolesMap(rolesMap);
    RoleInstancesByHealth.Intf instance = (RoleInstancesByHealth.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the proxy so a reused instance does not carry this map into the next render.
    reset();
  }
  
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  
}
