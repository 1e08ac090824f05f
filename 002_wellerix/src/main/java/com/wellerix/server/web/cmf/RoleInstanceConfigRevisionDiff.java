/*
 * Proxy for the page comparing two configuration revisions of a role instance. A caller constructs
 * it, optionally sets breadcrumbs, then calls render or renderNoFlush with ten required arguments.
 * renderNoFlush copies those arguments into the ImplData and has the template manager build the
 * implementation from this proxy. It renders that implementation and then calls reset().
 * makeRenderer and makeParentRenderer capture the same arguments so rendering can happen later,
 * either standalone or as the child of the ServicesBase layout. ImplData is the only channel
 * between the proxy and RoleInstanceConfigRevisionDiffImpl.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.Validation;
import com.wellerix.server.web.common.Link;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;
import org.joda.time.Instant;

/**
 * The required arguments listed here match, in the same order, the parameters of render,
 * renderNoFlush, makeRenderer and makeParentRenderer; title and bodyclass are the template methods
 * this page declares.
 */
@Template(
    signature = "9F226E58D7B4CD3B29A371C65170A6A1",
    inheritanceDepth = 3,
    requiredArguments = {@Argument(name = "role", type = "DbRole"), @Argument(name = "relevantValidations", type = "Set<Validation>"), @Argument(name = "validationsToOldConfigValues", type = "Map<Validation,String>"), @Argument(name = "validationsToNewConfigValues", type = "Map<Validation,String>"), @Argument(name = "oldConfigRevisionId", type = "Long"), @Argument(name = "newConfigRevisionId", type = "Long"), @Argument(name = "oldConfigsCreatedInstant", type = "Instant"), @Argument(name = "newConfigsCreatedInstant", type = "Instant"), @Argument(name = "serviceOrRoleTypeChangesExist", type = "boolean"), @Argument(name = "configWidgetManager", type = "ConfigWidgetManager")},
    optionalArguments = {@Argument(name = "autoOverFlowSelector", type = "String"), @Argument(name = "useAutoOverFlow", type = "boolean"), @Argument(name = "loggedIn", type = "boolean"), @Argument(name = "selectedAppTab", type = "String"), @Argument(name = "breadcrumbs", type = "List<Link>")},
    methods = {@Method(
        name = "title"
    ), @Method(
        name = "bodyclass"
    )}
)
public class RoleInstanceConfigRevisionDiff
  extends ServicesBase
{
  protected List<Link> breadcrumbs;
  
  // Used by callers that already hold a TemplateManager; the manager is what later builds the
  // implementation object.
  public RoleInstanceConfigRevisionDiff(TemplateManager manager)
  {
    super(manager);
  }
  
  // Lets a subclass identify itself by its own template path instead of this one.
  protected RoleInstanceConfigRevisionDiff(String path) {
    super(path);
  }
  
  // Identifies this template by its resource-style path.
  public RoleInstanceConfigRevisionDiff() {
    super("/com/wellerix/server/web/cmf/RoleInstanceConfigRevisionDiff");
  }
  
  // Holds the values of one render call; the proxy writes them and the implementation reads them
  // through the getters.
  public static class ImplData
    extends ServicesBase.ImplData
  {
    private DbRole m_role;
    public void setRole(DbRole role) { m_role = role; }
    public DbRole getRole() { return m_role; }
    private Set<Validation> m_relevantValidations;
    public void setRelevantValidations(Set<Validation> relevantValidations) { m_relevantValidations = relevantValidations; }
    public Set<Validation> getRelevantValidations() { return m_relevantValidations; }
    private Map<Validation, String> m_validationsToOldConfigValues;
    public void setValidationsToOldConfigValues(Map<Validation, String> validationsToOldConfigValues) { m_validationsToOldConfigValues = validationsToOldConfigValues; }
    public Map<Validation, String> getValidationsToOldConfigValues() { return m_validationsToOldConfigValues; }
    private Map<Validation, String> m_validationsToNewConfigValues;
    public void setValidationsToNewConfigValues(Map<Validation, String> validationsToNewConfigValues) { m_validationsToNewConfigValues = validationsToNewConfigValues; }
    public Map<Validation, String> getValidationsToNewConfigValues() { return m_validationsToNewConfigValues; }
    private Long m_oldConfigRevisionId;
    public void setOldConfigRevisionId(Long oldConfigRevisionId) { m_oldConfigRevisionId = oldConfigRevisionId; }
    public Long getOldConfigRevisionId() { return m_oldConfigRevisionId; }
    private Long m_newConfigRevisionId;
    public void setNewConfigRevisionId(Long newConfigRevisionId) { m_newConfigRevisionId = newConfigRevisionId; }
    public Long getNewConfigRevisionId() { return m_newConfigRevisionId; }
    private Instant m_oldConfigsCreatedInstant;
    public void setOldConfigsCreatedInstant(Instant oldConfigsCreatedInstant) { m_oldConfigsCreatedInstant = oldConfigsCreatedInstant; }
    public Instant getOldConfigsCreatedInstant() { return m_oldConfigsCreatedInstant; }
    private Instant m_newConfigsCreatedInstant;
    public void setNewConfigsCreatedInstant(Instant newConfigsCreatedInstant) { m_newConfigsCreatedInstant = newConfigsCreatedInstant; }
    public Instant getNewConfigsCreatedInstant() { return m_newConfigsCreatedInstant; }
    private boolean m_serviceOrRoleTypeChangesExist;
    public void setServiceOrRoleTypeChangesExist(boolean serviceOrRoleTypeChangesExist) { m_serviceOrRoleTypeChangesExist = serviceOrRoleTypeChangesExist; }
    public boolean getServiceOrRoleTypeChangesExist() { return m_serviceOrRoleTypeChangesExist; }
    private ConfigWidgetManager m_configWidgetManager;
    public void setConfigWidgetManager(ConfigWidgetManager configWidgetManager) { m_configWidgetManager = configWidgetManager; }
    public ConfigWidgetManager getConfigWidgetManager() { return m_configWidgetManager; }
    private List<Link> m_breadcrumbs;
    /**
     * Besides storing the list, the setter flips the not-default flag, so an explicit value, even
     * null, can be told apart from an unset one.
     */
    public void setBreadcrumbs(List<Link> breadcrumbs) { m_breadcrumbs = breadcrumbs; m_breadcrumbs__IsNotDefault = true; }
    public List<Link> getBreadcrumbs() { return m_breadcrumbs; }
    private boolean m_breadcrumbs__IsNotDefault;
    public boolean getBreadcrumbs__IsNotDefault() { return m_breadcrumbs__IsNotDefault; }
  }
  public interface Intf extends ServicesBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }
  // Supplies this class's ImplData subtype, which is what makes the cast in getImplData succeed.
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
  
  
  // Optional argument; it must be set before render, since renderNoFlush passes the current
  // ImplData to the implementation. It returns this for chaining.
  public final RoleInstanceConfigRevisionDiff setBreadcrumbs(List<Link> breadcrumbs)
  {
    getImplData().setBreadcrumbs(breadcrumbs);
    return this;
  }
  
  
  // Builds an implementation class by reflection through its (TemplateManager, ImplData)
  // constructor. Runtime exceptions pass through unchanged; checked reflection failures, such as a
  // missing constructor or a throwing constructor, are wrapped in a RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_implClass)
  {
    try
    {
      return p_implClass
        .getConstructor(new Class [] { TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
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
  
  // Direct construction of the default implementation, with no reflection, sharing this proxy's
  // manager and ImplData.
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new RoleInstanceConfigRevisionDiffImpl(getTemplateManager(), getImplData());
  }
  // Captures the arguments and defers rendering until renderTo is called; it goes through render,
  // so the writer is flushed at the end.
  public Renderer makeRenderer(
    final DbRole p_role
, final Set<Validation> p_relevantValidations
, final Map<Validation, String> p_validationsToOldConfigValues
, final Map<Validation, String> p_validationsToNewConfigValues
, final Long p_oldConfigRevisionId
, final Long p_newConfigRevisionId
, final Instant p_oldConfigsCreatedInstant
, final Instant p_newConfigsCreatedInstant
, final boolean p_serviceOrRoleTypeChangesExist
, final ConfigWidgetManager p_configWidgetManager
)
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        RoleInstanceConfigRevisionDiff.this.render(jamonWriter
        , p_role
        , p_relevantValidations
        , p_validationsToOldConfigValues
        , p_validationsToNewConfigValues
        , p_oldConfigRevisionId
        , p_newConfigRevisionId
        , p_oldConfigsCreatedInstant
        , p_newConfigsCreatedInstant
        , p_serviceOrRoleTypeChangesExist
        , p_configWidgetManager
        );
      }
    };
  }
  // Same as renderNoFlush followed by a flush of the writer, for callers that own the output
  // stream.
  public void render(final Writer jamonWriter
    , final DbRole p_role
    , final Set<Validation> p_relevantValidations
    , final Map<Validation, String> p_validationsToOldConfigValues
    , final Map<Validation, String> p_validationsToNewConfigValues
    , final Long p_oldConfigRevisionId
    , final Long p_newConfigRevisionId
    , final Instant p_oldConfigsCreatedInstant
    , final Instant p_newConfigsCreatedInstant
    , final boolean p_serviceOrRoleTypeChangesExist
    , final ConfigWidgetManager p_configWidgetManager
    )
    throws IOException
  {
    renderNoFlush(jamonWriter
      , p_role
      , p_relevantValidations
      , p_validationsToOldConfigValues
      , p_validationsToNewConfigValues
      , p_oldConfigRevisionId
      , p_newConfigRevisionId
      , p_oldConfigsCreatedInstant
      , p_newConfigsCreatedInstant
      , p_serviceOrRoleTypeChangesExist
      , p_configWidgetManager
      );
    jamonWriter.flush();
  }
  public void renderNoFlush(final Writer jamonWriter
    , final DbRole p_role
    , final Set<Validation> p_relevantValidations
    , final Map<Validation, String> p_validationsToOldConfigValues
    , final Map<Validation, String> p_validationsToNewConfigValues
    , final Long p_oldConfigRevisionId
    , final Long p_newConfigRevisionId
    , final Instant p_oldConfigsCreatedInstant
    , final Instant p_newConfigsCreatedInstant
    , final boolean p_serviceOrRoleTypeChangesExist
    , final ConfigWidgetManager p_configWidgetManager
    )
    throws IOException
  {
    // All arguments are stored on this proxy's single ImplData, so two overlapping renders on the
    // same proxy would overwrite each other's values.
    ImplData _jamon_implData = getImplData();
    _jamon_implData.setRole(p_role);
    _jamon_implData.setRelevantValidations(p_relevantValidations);
    _jamon_implData.setValidationsToOldConfigValues(p_validationsToOldConfigValues);
    _jamon_implData.setValidationsToNewConfigValues(p_validationsToNewConfigValues);
    _jamon_implData.setOldConfigRevisionId(p_oldConfigRevisionId);
    _jamon_implData.setNewConfigRevisionId(p_newConfigRevisionId);
    _jamon_implData.setOldConfigsCreatedInstant(p_oldConfigsCreatedInstant);
    _jamon_implData.setNewConfigsCreatedInstant(p_newConfigsCreatedInstant);
    _jamon_implData.setServiceOrRoleTypeChangesExist(p_serviceOrRoleTypeChangesExist);
    _jamon_implData.setConfigWidgetManager(p_configWidgetManager);
    // The constructed object is cast to Intf, so whatever implementation the manager returns must
    // implement this template's Intf.
    Intf _jamon_instance = (Intf) getTemplateManager().constructImpl(this);
    _jamon_instance.renderNoFlush(jamonWriter);
    // Runs only after the implementation has finished writing; an IOException from the render
    // propagates before this line is reached.
    reset();
  }
  

  // Used when this page is rendered inside the ServicesBase layout. renderChild writes through
  // renderNoFlush, leaving flushing to whoever renders the enclosing parent.
  public ServicesBase.ParentRenderer makeParentRenderer(
    final DbRole p_role
, final Set<Validation> p_relevantValidations
, final Map<Validation, String> p_validationsToOldConfigValues
, final Map<Validation, String> p_validationsToNewConfigValues
, final Long p_oldConfigRevisionId
, final Long p_newConfigRevisionId
, final Instant p_oldConfigsCreatedInstant
, final Instant p_newConfigsCreatedInstant
, final boolean p_serviceOrRoleTypeChangesExist
, final ConfigWidgetManager p_configWidgetManager
)
  {
    return new ServicesBase.ParentRenderer()
    {
      @Override protected void renderChild(Writer jamonWriter) throws IOException
      {
        RoleInstanceConfigRevisionDiff.this.renderNoFlush(jamonWriter
        , p_role
        , p_relevantValidations
        , p_validationsToOldConfigValues
        , p_validationsToNewConfigValues
        , p_oldConfigRevisionId
        , p_newConfigRevisionId
        , p_oldConfigsCreatedInstant
        , p_newConfigsCreatedInstant
        , p_serviceOrRoleTypeChangesExist
        , p_configWidgetManager
        );
      }
    };
  }
}
