/*
 * Jamon template proxy for the page where a user accepts the changes in the express wizard. A
 * caller passes all eight required arguments to render, renderNoFlush, makeRenderer or
 * makeParentRenderer. renderNoFlush puts each argument into the shared ImplData and then asks the
 * template manager for an implementation, whose constructor reads them back. Next it calls
 * renderNoFlush on that implementation, then reset. ImplData extends the base template's data with
 * the seven arguments this template adds. The validations argument goes through a setter inherited
 * from the base, which is how makeParentRenderer can leave it for the parent to supply.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.Validation;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;

/**
 * Describes the template's arguments and methods to Jamon. It lists the eight required arguments
 * in the order render takes them, plus two optional arguments and the methods of the base
 * template. The signature string is opaque and is kept as it is.
 */
@org.jamon.annotations.Template(
  signature = "786E5D3BA105AC51F7087DE9AEFEC46F",
  inheritanceDepth = 4,
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "validations", type = "Collection<Validation>"),
    @org.jamon.annotations.Argument(name = "displayAcc", type = "AutoConfigCollection"),
    @org.jamon.annotations.Argument(name = "pkgName", type = "String"),
    @org.jamon.annotations.Argument(name = "addNavigatorRole", type = "boolean"),
    @org.jamon.annotations.Argument(name = "selectedServiceTypes", type = "List<String>"),
    @org.jamon.annotations.Argument(name = "assignments", type = "List<String>"),
    @org.jamon.annotations.Argument(name = "cluster", type = "DbCluster"),
    @org.jamon.annotations.Argument(name = "configWidgetManager", type = "ConfigWidgetManager")},
   optionalArguments = {
     @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
     @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")},
   methods = {
     @org.jamon.annotations.Method(name = "renderBackButton"),
     @org.jamon.annotations.Method(name = "renderProgress"),
     @org.jamon.annotations.Method(name = "wizardHelpBoilerplate"),
     @org.jamon.annotations.Method(name = "title"),
     @org.jamon.annotations.Method(name = "renderPagination", requiredArguments = @org.jamon.annotations.Argument(name = "pageCount", type = "int")),
     @org.jamon.annotations.Method(name = "renderSpinner"),
     @org.jamon.annotations.Method(name = "renderFakePagination2", requiredArguments = {
       @org.jamon.annotations.Argument(name = "currentIndex", type = "int"),
       @org.jamon.annotations.Argument(name = "totalPageCount", type = "int")}),
     @org.jamon.annotations.Method(name = "renderWizardButtons", requiredArguments = @org.jamon.annotations.Argument(name = "pageCount", type = "int")),
     @org.jamon.annotations.Method(name = "bodyclass"),
     @org.jamon.annotations.Method(name = "renderAcceptButton", optionalArguments = @org.jamon.annotations.Argument(name = "hidden", type = "boolean")),
     @org.jamon.annotations.Method(name = "renderReview")})
public class ExpressWizardAcceptChanges
  extends AcceptChangesBase
{

  // Same as renderNoFlush, followed by a flush of the writer, so output reaches its target at
  // once.
  public void render(final Writer jamonWriter, final Collection<Validation> p_validations, final AutoConfigCollection p_displayAcc, final String p_pkgName, final boolean p_addNavigatorRole, final List<String> p_selectedServiceTypes, final List<String> p_assignments, final DbCluster p_cluster, final ConfigWidgetManager p_configWidgetManager)
    throws IOException
  {
    renderNoFlush(jamonWriter, p_validations, p_displayAcc, p_pkgName, p_addNavigatorRole, p_selectedServiceTypes, p_assignments, p_cluster, p_configWidgetManager);
    jamonWriter.flush();
  }

  public void renderNoFlush(final Writer jamonWriter, final Collection<Validation> p_validations, final AutoConfigCollection p_displayAcc, final String p_pkgName, final boolean p_addNavigatorRole, final List<String> p_selectedServiceTypes, final List<String> p_assignments, final DbCluster p_cluster, final ConfigWidgetManager p_configWidgetManager)
    throws IOException
  {
    // The setters must run before constructImpl, because the implementation copies its arguments
    // out of this ImplData in its constructor.
    final ImplData implData = getImplData();
    implData.setValidations(p_validations);
    implData.setDisplayAcc(p_displayAcc);
    implData.setPkgName(p_pkgName);
    implData.setAddNavigatorRole(p_addNavigatorRole);
    implData.setSelectedServiceTypes(p_selectedServiceTypes);
    implData.setAssignments(p_assignments);
    implData.setCluster(p_cluster);
    implData.setConfigWidgetManager(p_configWidgetManager);
    // The template manager picks the implementation class; the cast needs that class to implement
    // Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Called only after the body has been written in full.
    reset();
  }

  // The contract the implementation class fulfils. It takes only a writer, because every argument
  // arrives through ImplData.
  public static interface Intf
    extends AcceptChangesBase.Intf
  {

    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;

  }

  // Holds the arguments this template adds, on top of the base template's data. The base class
  // holds validations and sets them through its own setter. Each setter keeps the reference it is
  // given, and the getters return that same reference.
  public static class ImplData
    extends AcceptChangesBase.ImplData
  {


    public void setDisplayAcc(final AutoConfigCollection p_displayAcc)
    {
      m_displayAcc = p_displayAcc;
    }
    private AutoConfigCollection m_displayAcc;
    public AutoConfigCollection getDisplayAcc()
    {
      return m_displayAcc;
    }

    public void setPkgName(final String p_pkgName)
    {
      m_pkgName = p_pkgName;
    }
    private String m_pkgName;
    public String getPkgName()
    {
      return m_pkgName;
    }

    public void setAddNavigatorRole(final boolean p_addNavigatorRole)
    {
      m_addNavigatorRole = p_addNavigatorRole;
    }
    private boolean m_addNavigatorRole;
    public boolean getAddNavigatorRole()
    {
      return m_addNavigatorRole;
    }

    public void setSelectedServiceTypes(final List<String> p_selectedServiceTypes)
    {
      m_selectedServiceTypes = p_selectedServiceTypes;
    }
    private List<String> m_selectedServiceTypes;
    public List<String> getSelectedServiceTypes()
    {
      return m_selectedServiceTypes;
    }

    public void setAssignments(final List<String> p_assignments)
    {
      m_assignments = p_assignments;
    }
    private List<String> m_assignments;
    public List<String> getAssignments()
    {
      return m_assignments;
    }

    public void setCluster(final DbCluster p_cluster)
    {
      m_cluster = p_cluster;
    }
    private DbCluster m_cluster;
    public DbCluster getCluster()
    {
      return m_cluster;
    }

    public void setConfigWidgetManager(final ConfigWidgetManager p_configWidgetManager)
    {
      m_configWidgetManager = p_configWidgetManager;
    }
    private ConfigWidgetManager m_configWidgetManager;
    public ConfigWidgetManager getConfigWidgetManager()
    {
      return m_configWidgetManager;
    }

  }

  // Overridden so the proxy's data object is this subclass. Otherwise the cast in getImplData
  // would fail.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // Finds a constructor taking (TemplateManager, ImplData) with this class's ImplData as the exact
  // second parameter type, then calls it. Runtime exceptions pass through unchanged; checked ones,
  // such as a missing constructor or a failed instantiation, are wrapped in a RuntimeException.
  @Override
  @SuppressWarnings("unchecked")
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

  }

  // Builds the known implementation directly, without reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new ExpressWizardAcceptChangesImpl(getTemplateManager(), getImplData());
  }

  public ExpressWizardAcceptChanges(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass supply its own template path.
  protected ExpressWizardAcceptChanges(String p_path) {
    super(p_path);
  }

  public ExpressWizardAcceptChanges()
  {
    // Uses this template's own path as its identity with the template manager.
    super("/com/wellerix/server/web/cmf/ExpressWizardAcceptChanges");
  }

  // Captures the arguments and defers rendering; each renderTo call goes through render, so it
  // also flushes.
  public org.jamon.Renderer makeRenderer(final Collection<Validation> p_validations, final AutoConfigCollection p_displayAcc, final String p_pkgName, final boolean p_addNavigatorRole, final List<String> p_selectedServiceTypes, final List<String> p_assignments, final DbCluster p_cluster, final ConfigWidgetManager p_configWidgetManager)
  {
    return new org.jamon.AbstractRenderer() { public void renderTo(final Writer jamonWriter) throws IOException { ExpressWizardAcceptChanges.this.render(jamonWriter, p_validations, p_displayAcc, p_pkgName, p_addNavigatorRole, p_selectedServiceTypes, p_assignments, p_cluster, p_configWidgetManager); }};
  }

  // Captures everything except validations, which the parent template supplies when it calls
  // renderChild. It uses renderNoFlush, so flushing stays with the parent.
  public AcceptChangesBase.ParentRenderer makeParentRenderer(final AutoConfigCollection p_displayAcc, final String p_pkgName, final boolean p_addNavigatorRole, final List<String> p_selectedServiceTypes, final List<String> p_assignments, final DbCluster p_cluster, final ConfigWidgetManager p_configWidgetManager)
  {
    return new AcceptChangesBase.ParentRenderer() { protected void renderChild(final Writer jamonWriter, final Collection<Validation> p_validations) throws IOException { ExpressWizardAcceptChanges.this.renderNoFlush(jamonWriter, p_validations, p_displayAcc, p_pkgName, p_addNavigatorRole, p_selectedServiceTypes, p_assignments, p_cluster, p_configWidgetManager); }};
  }

}
