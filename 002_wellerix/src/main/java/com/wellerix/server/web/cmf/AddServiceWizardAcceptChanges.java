/*
 * Renders the add-service wizard's accept-changes page as the Jamon proxy half of a
 * proxy/implementation pair built on AcceptChangesBase. render and renderNoFlush put the
 * validations, the displayed AutoConfigCollection, the cluster and service values, the role
 * assignments and the ConfigWidgetManager into an ImplData holder. They then have the template
 * manager build the implementation from that holder, write the page and reset. makeParentRenderer
 * lets an AcceptChangesBase parent embed this page, with the parent rather than the caller
 * supplying the validations.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.Validation;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;

/**
 * Lists the eight required arguments in render's order, the two inherited optional ones, and the
 * inherited fragments. These include renderAcceptButton with its optional hidden flag.
 */
@org.jamon.annotations.Template(
  signature="D485865E721C5B6149EE19687AE022A2",
  inheritanceDepth=4,
  requiredArguments={
    @org.jamon.annotations.Argument(name = "validations", type = "Collection<Validation>"),
    @org.jamon.annotations.Argument(name = "displayAcc", type = "AutoConfigCollection"),
    @org.jamon.annotations.Argument(name = "clusterId", type = "long"),
    @org.jamon.annotations.Argument(name = "serviceType", type = "String"),
    @org.jamon.annotations.Argument(name = "serviceVersion", type = "Long"),
    @org.jamon.annotations.Argument(name = "dependencies", type = "String"),
    @org.jamon.annotations.Argument(name = "roleTypeHostIds", type = "List<String>"),
    @org.jamon.annotations.Argument(name = "configWidgetManager", type = "ConfigWidgetManager")},
  optionalArguments={
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")},
  methods={
    @org.jamon.annotations.Method(name = "renderBackButton"),
    @org.jamon.annotations.Method(name = "renderProgress"),
    @org.jamon.annotations.Method(name = "wizardHelpBoilerplate"),
    @org.jamon.annotations.Method(name = "title"),
    @org.jamon.annotations.Method(name = "renderPagination", requiredArguments={@org.jamon.annotations.Argument(name = "pageCount", type = "int")}),
    @org.jamon.annotations.Method(name = "renderSpinner"),
    @org.jamon.annotations.Method(name = "renderFakePagination2", requiredArguments={@org.jamon.annotations.Argument(name = "currentIndex", type = "int"),@org.jamon.annotations.Argument(name = "totalPageCount", type = "int")}),
    @org.jamon.annotations.Method(name = "renderWizardButtons", requiredArguments={@org.jamon.annotations.Argument(name = "pageCount", type = "int")}),
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderAcceptButton", optionalArguments={@org.jamon.annotations.Argument(name = "hidden", type = "boolean")}),
    @org.jamon.annotations.Method(name = "renderReview")})
public class AddServiceWizardAcceptChanges
  extends com.wellerix.server.web.cmf.AcceptChangesBase
{
  // Binds the proxy to the manager that later builds its implementation.
  public AddServiceWizardAcceptChanges(org.jamon.TemplateManager p_manager) {
    super(p_manager);
  }

  // For subclasses that render under another template path.
  protected AddServiceWizardAcceptChanges(String p_path) {
    super(p_path);
  }

  // Uses this template's own path to look up its implementation.
  public AddServiceWizardAcceptChanges() {
    super("/com/wellerix/server/web/cmf/AddServiceWizardAcceptChanges");
  }

  // Adds fields for seven of the eight arguments. validations has no field here and is set through
  // setValidations, inherited from AcceptChangesBase.ImplData.
  public static class ImplData
    extends com.wellerix.server.web.cmf.AcceptChangesBase.ImplData
  {
    private AutoConfigCollection m_displayAcc;
    public void setDisplayAcc(AutoConfigCollection p_displayAcc)
    {
      m_displayAcc = p_displayAcc;
    }

    public AutoConfigCollection getDisplayAcc()
    {
      return m_displayAcc;
    }

    private long m_clusterId;
    public void setClusterId(long p_clusterId)
    {
      m_clusterId = p_clusterId;
    }

    public long getClusterId()
    {
      return m_clusterId;
    }

    private String m_serviceType;
    public void setServiceType(String p_serviceType)
    {
      m_serviceType = p_serviceType;
    }

    public String getServiceType()
    {
      return m_serviceType;
    }

    /**
     * Boxed, so a null version is allowed, unlike the primitive clusterId, which stays 0 if never
     * set.
     */
    private Long m_serviceVersion;
    public void setServiceVersion(Long p_serviceVersion)
    {
      m_serviceVersion = p_serviceVersion;
    }

    public Long getServiceVersion()
    {
      return m_serviceVersion;
    }

    private String m_dependencies;
    public void setDependencies(String p_dependencies)
    {
      m_dependencies = p_dependencies;
    }

    public String getDependencies()
    {
      return m_dependencies;
    }

    private List<String> m_roleTypeHostIds;
    public void setRoleTypeHostIds(List<String> p_roleTypeHostIds)
    {
      m_roleTypeHostIds = p_roleTypeHostIds;
    }

    public List<String> getRoleTypeHostIds()
    {
      return m_roleTypeHostIds;
    }

    private ConfigWidgetManager m_configWidgetManager;
    public void setConfigWidgetManager(ConfigWidgetManager p_configWidgetManager)
    {
      m_configWidgetManager = p_configWidgetManager;
    }

    public ConfigWidgetManager getConfigWidgetManager()
    {
      return m_configWidgetManager;
    }

  }
  // The implementation's entry point; renderNoFlush casts the manager's result to this type.
  public interface Intf
    extends com.wellerix.server.web.cmf.AcceptChangesBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  // Returns the subclass holder so that getImplData's cast succeeds and the setters below are
  // reachable.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // Reflective variant: the requested class must offer a public (TemplateManager, ImplData)
  // constructor. Unchecked exceptions are rethrown as they are. Checked ones, such as
  // NoSuchMethodException when that constructor is absent, are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return p_class
        .getConstructor( new Class[] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object[] { getTemplateManager(), getImplData() } );
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // Direct construction of the default implementation, with no reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new AddServiceWizardAcceptChangesImpl(getTemplateManager(), getImplData());
  }

  // Defers rendering: the returned renderer holds all eight values and calls render, which
  // flushes, when renderTo runs.
  public org.jamon.Renderer makeRenderer(final Collection<Validation> validations, final AutoConfigCollection displayAcc, final long clusterId, final String serviceType, final Long serviceVersion, final String dependencies, final List<String> roleTypeHostIds, final ConfigWidgetManager configWidgetManager)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws IOException
      {
        AddServiceWizardAcceptChanges.this.render(jamonWriter, validations, displayAcc, clusterId, serviceType, serviceVersion, dependencies, roleTypeHostIds, configWidgetManager);
      }
    };
  }

  // Writes the full page, then flushes the writer.
  public void render(final Writer jamonWriter, Collection<Validation> validations, AutoConfigCollection displayAcc, long clusterId, String serviceType, Long serviceVersion, String dependencies, List<String> roleTypeHostIds, ConfigWidgetManager configWidgetManager)
    throws IOException
  {
    renderNoFlush(jamonWriter, validations, displayAcc, clusterId, serviceType, serviceVersion, dependencies, roleTypeHostIds, configWidgetManager);
    jamonWriter.flush();
  }

  // Fills the holder before constructImpl, so the implementation sees every value when it is
  // built; reset runs only after rendering returns normally.
  public void renderNoFlush(final Writer jamonWriter, Collection<Validation> validations, AutoConfigCollection displayAcc, long clusterId, String serviceType, Long serviceVersion, String dependencies, List<String> roleTypeHostIds, ConfigWidgetManager configWidgetManager)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setValidations(validations);
    implData.setDisplayAcc(displayAcc);
    implData.setClusterId(clusterId);
    implData.setServiceType(serviceType);
    implData.setServiceVersion(serviceVersion);
    implData.setDependencies(dependencies);
    implData.setRoleTypeHostIds(roleTypeHostIds);
    implData.setConfigWidgetManager(configWidgetManager);
    // The manager chooses the class to build; the cast requires that class to implement this
    // template's Intf.
    AddServiceWizardAcceptChanges.Intf instance = (AddServiceWizardAcceptChanges.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Takes seven values now and leaves validations to the parent, which passes them into
  // renderChild when it reaches the child's place in its layout.
  public com.wellerix.server.web.cmf.AcceptChangesBase.ParentRenderer makeParentRenderer(final AutoConfigCollection displayAcc, final long clusterId, final String serviceType, final Long serviceVersion, final String dependencies, final List<String> roleTypeHostIds, final ConfigWidgetManager configWidgetManager)
  {
    return new com.wellerix.server.web.cmf.AcceptChangesBase.ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter, Collection<Validation> validations)
        throws IOException
      {
        // Uses renderNoFlush so that flushing stays with whoever renders the parent.
        AddServiceWizardAcceptChanges.this.renderNoFlush(jamonWriter, validations, displayAcc, clusterId, serviceType, serviceVersion, dependencies, roleTypeHostIds, configWidgetManager);
      }
    };
  }

}
