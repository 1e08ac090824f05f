/*
 * Renders a revision-diff table of configuration validations through Jamon. Callers pass six
 * values to render, renderNoFlush or makeRenderer, and the proxy stores them in an ImplData
 * holder. The template manager then builds a ServiceConfigDiffTableImpl from that holder, which
 * writes the HTML. render adds a flush after renderNoFlush, while makeRenderer captures the
 * arguments and defers the whole call until renderTo runs. The holder must be filled before the
 * implementation is constructed, because the implementation's constructor reads it only once.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.Validation;
import com.wellerix.server.web.cmf.ConfigWidgetManager;
import com.google.common.collect.Multimap;

import java.util.Map;
import java.util.Set;

import org.jamon.Renderer;

@org.jamon.annotations.Template(requiredArguments = { @org.jamon.annotations.Argument(name = "serviceValidations", type = "Set<Validation>"), @org.jamon.annotations.Argument(name = "roleTypesToValidations", type = "Multimap<String,Validation>"), @org.jamon.annotations.Argument(name = "rolesWithChanges", type = "Set<DbRole>"), @org.jamon.annotations.Argument(name = "validationsToOldConfigValues", type = "Map<Validation,String>"), @org.jamon.annotations.Argument(name = "validationsToNewConfigValues", type = "Map<Validation,String>"), @org.jamon.annotations.Argument(name = "configWidgetManager", type = "ConfigWidgetManager") }, signature = "B4A6A2FDEEE0AF6CEF3D97FAA209D97F")
public class ServiceConfigDiffTable
  extends org.jamon.AbstractTemplateProxy
{
  // Argument holder passed from this proxy to its implementation. Each setter stores the reference
  // it is given without copying it, so the implementation sees the caller's own sets and maps.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setServiceValidations(Set<Validation> p_serviceValidations)
    {
      m_serviceValidations = p_serviceValidations;
    }
    private Set<Validation> m_serviceValidations;
    public Set<Validation> getServiceValidations() { return m_serviceValidations; }

    /**
     * Multimap keyed by role type name, where one key can carry several validations.
     */
    public void setRoleTypesToValidations(Multimap<String,Validation> p_roleTypesToValidations)
    {
      m_roleTypesToValidations = p_roleTypesToValidations;
    }
    private Multimap<String,Validation> m_roleTypesToValidations;
    public Multimap<String,Validation> getRoleTypesToValidations() { return m_roleTypesToValidations; }

    public void setRolesWithChanges(Set<DbRole> p_rolesWithChanges)
    {
      m_rolesWithChanges = p_rolesWithChanges;
    }
    private Set<DbRole> m_rolesWithChanges;
    public Set<DbRole> getRolesWithChanges() { return m_rolesWithChanges; }

    public void setValidationsToOldConfigValues(Map<Validation,String> p_validationsToOldConfigValues)
    {
      m_validationsToOldConfigValues = p_validationsToOldConfigValues;
    }
    private Map<Validation,String> m_validationsToOldConfigValues;
    public Map<Validation,String> getValidationsToOldConfigValues() { return m_validationsToOldConfigValues; }

    public void setValidationsToNewConfigValues(Map<Validation,String> p_validationsToNewConfigValues)
    {
      m_validationsToNewConfigValues = p_validationsToNewConfigValues;
    }
    private Map<Validation,String> m_validationsToNewConfigValues;
    public Map<Validation,String> getValidationsToNewConfigValues() { return m_validationsToNewConfigValues; }

    public void setConfigWidgetManager(ConfigWidgetManager p_configWidgetManager)
    {
      m_configWidgetManager = p_configWidgetManager;
    }
    private ConfigWidgetManager m_configWidgetManager;
    public ConfigWidgetManager getConfigWidgetManager() { return m_configWidgetManager; }

  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  // Creates this subclass's holder, so the cast in getImplData below holds.
  @SuppressWarnings("unchecked")
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  // The cast holds because makeImplData is the only place in this class that creates the holder,
  // and it returns this ImplData type.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  public ServiceConfigDiffTable(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  @SuppressWarnings("unchecked")
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_implClass)
  {
    try
    {
      // Looks up a public constructor taking a TemplateManager and an ImplData on the given class,
      // then invokes it with this proxy's manager and holder. Any replacement implementation class
      // therefore needs exactly that constructor. Unchecked exceptions are rethrown unchanged,
      // while checked ones from reflection, such as a missing constructor or one that throws, are
      // wrapped in RuntimeException.
      return (org.jamon.AbstractTemplateImpl) p_implClass.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new RuntimeException(e); }
  }

  // Builds the default implementation directly, without reflection.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ServiceConfigDiffTableImpl(getTemplateManager(), getImplData());
  }

  // Lets subclasses supply their own template path.
  protected ServiceConfigDiffTable(String p_path)
  {
    super(p_path);
  }

  public ServiceConfigDiffTable()
  {
    // Uses a fixed template path that matches this class's package and name.
    super("/com/wellerix/server/web/cmf/include/ServiceConfigDiffTable");
  }
  // Captures all six arguments in an anonymous renderer, so rendering, including the flush done by
  // render, happens only when renderTo is called.
  public Renderer makeRenderer(final Set<Validation> serviceValidations, final Multimap<String,Validation> roleTypesToValidations, final Set<DbRole> rolesWithChanges, final Map<Validation,String> validationsToOldConfigValues, final Map<Validation,String> validationsToNewConfigValues, final ConfigWidgetManager configWidgetManager)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ServiceConfigDiffTable.this.render(jamonWriter, serviceValidations, roleTypesToValidations, rolesWithChanges, validationsToOldConfigValues, validationsToNewConfigValues, configWidgetManager);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final Set<Validation> serviceValidations, final Multimap<String,Validation> roleTypesToValidations, final Set<DbRole> rolesWithChanges, final Map<Validation,String> validationsToOldConfigValues, final Map<Validation,String> validationsToNewConfigValues, final ConfigWidgetManager configWidgetManager)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, serviceValidations, roleTypesToValidations, rolesWithChanges, validationsToOldConfigValues, validationsToNewConfigValues, configWidgetManager);
    // Flushes only after the whole table has been written.
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final Set<Validation> serviceValidations, final Multimap<String,Validation> roleTypesToValidations, final Set<DbRole> rolesWithChanges, final Map<Validation,String> validationsToOldConfigValues, final Map<Validation,String> validationsToNewConfigValues, final ConfigWidgetManager configWidgetManager)
    throws java.io.IOException
  {
    final ImplData implData = getImplData();
    // All six setters must run before constructImpl, because the implementation copies each value
    // into a final field in its constructor. A value set afterwards would not be seen by this
    // render.
    implData.setServiceValidations(serviceValidations);
    implData.setRoleTypesToValidations(roleTypesToValidations);
    implData.setRolesWithChanges(rolesWithChanges);
    implData.setValidationsToOldConfigValues(validationsToOldConfigValues);
    implData.setValidationsToNewConfigValues(validationsToNewConfigValues);
    implData.setConfigWidgetManager(configWidgetManager);
    // The manager chooses which implementation class to build, so whatever it returns must
    // implement Intf for this cast to succeed.
    final Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only if rendering returns normally, since no finally block surrounds these calls.
    reset();
  }

}
