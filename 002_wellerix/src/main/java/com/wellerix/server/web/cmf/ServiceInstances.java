/*
 * Template proxy for a service's instances page, carrying nine required arguments and one optional
 * list of nameservices on top of the page options inherited from ServiceBase. A caller that wants
 * nameservices shown calls setNameservices on this proxy first, then render or renderNoFlush with
 * the required values. renderNoFlush writes them all into the ImplData and has the template
 * manager build a ServiceInstancesImpl that copies them in its constructor. It then renders that
 * implementation and calls reset. makeRenderer captures the required values and runs render, with
 * its flush, only when renderTo is called. The service and service handler setters are inherited
 * from ServiceBase.ImplData.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.server.web.cmf.config.ValidationMessage;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.menu.MenuItem;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;

/**
 * Template proxy for the instances page of a service: validation messages, the actions for the
 * selected roles, the table links and the roles table, which loads from instancesJsonUrl.
 */
@org.jamon.annotations.Template(
  signature = "4D7A0C2E9B1F3A5C8E6D0B2A4F6C8E1D",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "serviceHandler", type = "ServiceHandler"),
    @org.jamon.annotations.Argument(name = "validationErrors", type = "Collection<ValidationMessage>"),
    @org.jamon.annotations.Argument(name = "validationWarnings", type = "Collection<ValidationMessage>"),
    @org.jamon.annotations.Argument(name = "settingsKey", type = "String"),
    @org.jamon.annotations.Argument(name = "settingsJSON", type = "String"),
    @org.jamon.annotations.Argument(name = "instancesJsonUrl", type = "String"),
    @org.jamon.annotations.Argument(name = "actions", type = "List<MenuItem>"),
    @org.jamon.annotations.Argument(name = "tableLinks", type = "List<Link>") },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedPathType", type = "CmfPath.Type"),
    @org.jamon.annotations.Argument(name = "minUpdateIntervalInMS", type = "int"),
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
    @org.jamon.annotations.Argument(name = "nameservices", type = "List<NameserviceInfo>") },
  inheritanceDepth = 4,
  methods = {
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderTitleBar"),
    @org.jamon.annotations.Method(name = "pageclass"),
    @org.jamon.annotations.Method(name = "title") }
)
public class ServiceInstances
  extends ServiceBase
{
  public ServiceInstances(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  // Lets a subclass template supply its own template path.
  protected ServiceInstances(String p_path)
  {
    super(p_path);
  }
  // Uses the template path matching this class's package and name.
  public ServiceInstances()
  {
    super("/com/wellerix/server/web/cmf/ServiceInstances");
  }
  // The implementation renders from the state captured at construction, so only the writer is
  // passed.
  public interface Intf
    extends ServiceBase.Intf
  {
    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;
  }
  // Adds seven required fields and one optional list to ServiceBase.ImplData; only the optional
  // one tracks whether it was set.
  public static class ImplData
    extends ServiceBase.ImplData
  {
    /**
     * Passed on with the warnings to the health info section of the page body.
     */
    private Collection<ValidationMessage> m_validationErrors;
    public void setValidationErrors(Collection<ValidationMessage> validationErrors)
    {
      m_validationErrors = validationErrors;
    }
    public Collection<ValidationMessage> getValidationErrors()
    {
      return m_validationErrors;
    }
    private Collection<ValidationMessage> m_validationWarnings;
    public void setValidationWarnings(Collection<ValidationMessage> validationWarnings)
    {
      m_validationWarnings = validationWarnings;
    }
    public Collection<ValidationMessage> getValidationWarnings()
    {
      return m_validationWarnings;
    }
    private String m_settingsKey;
    public void setSettingsKey(String settingsKey)
    {
      m_settingsKey = settingsKey;
    }
    public String getSettingsKey()
    {
      return m_settingsKey;
    }
    private String m_settingsJSON;
    public void setSettingsJSON(String settingsJSON)
    {
      m_settingsJSON = settingsJSON;
    }
    public String getSettingsJSON()
    {
      return m_settingsJSON;
    }
    /**
     * Handed to the page script as the instancesJsonUrl parameter; it must not be null, because
     * the parameter map built there rejects nulls.
     */
    private String m_instancesJsonUrl;
    public void setInstancesJsonUrl(String instancesJsonUrl)
    {
      m_instancesJsonUrl = instancesJsonUrl;
    }
    public String getInstancesJsonUrl()
    {
      return m_instancesJsonUrl;
    }
    private List<MenuItem> m_actions;
    public void setActions(List<MenuItem> actions)
    {
      m_actions = actions;
    }
    public List<MenuItem> getActions()
    {
      return m_actions;
    }
    private List<Link> m_tableLinks;
    public void setTableLinks(List<Link> tableLinks)
    {
      m_tableLinks = tableLinks;
    }
    public List<Link> getTableLinks()
    {
      return m_tableLinks;
    }
    private List<NameserviceInfo> m_nameservices;
    /**
     * Set by setNameservices even when it is passed null; the implementation applies its default
     * only while this is false.
     */
    private boolean m_nameservices__IsNotDefault;
    public void setNameservices(List<NameserviceInfo> nameservices)
    {
      m_nameservices = nameservices;
      m_nameservices__IsNotDefault = true;
    }
    public List<NameserviceInfo> getNameservices()
    {
      return m_nameservices;
    }
    public boolean getNameservices__IsNotDefault()
    {
      return m_nameservices__IsNotDefault;
    }
  }
  // Returning this subclass is what keeps the cast in getImplData valid.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  // Returns this so it can be chained before a render call, as in
  // setNameservices(list).renderNoFlush(...); it must come before rendering, since the
  // implementation reads the value while being constructed.
  public final ServiceInstances setNameservices(List<NameserviceInfo> p_nameservices)
  {
    getImplData().setNameservices(p_nameservices);
    return this;
  }
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Requires a public constructor taking (TemplateManager, ImplData) on the given class.
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      // Unchecked exceptions are rethrown unchanged.
      throw e;
    }
    catch (Exception e)
    {
      // Checked ones, such as a missing constructor or an exception thrown by it, become
      // RuntimeException.
      throw new RuntimeException(e);
    }
  }
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Builds the standard implementation directly.
    return new ServiceInstancesImpl(getTemplateManager(), getImplData());
  }
  // The nine values are captured now; nameservices is not among them and must already be set on
  // this proxy when renderTo runs.
  public org.jamon.Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler,
      final Collection<ValidationMessage> validationErrors,
      final Collection<ValidationMessage> validationWarnings, final String settingsKey,
      final String settingsJSON, final String instancesJsonUrl, final List<MenuItem> actions,
      final List<Link> tableLinks)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        // Calls render, so the writer is flushed after each renderTo.
        render(jamonWriter, service, serviceHandler, validationErrors, validationWarnings,
            settingsKey, settingsJSON, instancesJsonUrl, actions, tableLinks);
      }
    };
  }
  public void render(final Writer jamonWriter, final DbService service,
      final ServiceHandler serviceHandler, final Collection<ValidationMessage> validationErrors,
      final Collection<ValidationMessage> validationWarnings, final String settingsKey,
      final String settingsJSON, final String instancesJsonUrl, final List<MenuItem> actions,
      final List<Link> tableLinks)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler, validationErrors, validationWarnings,
        settingsKey, settingsJSON, instancesJsonUrl, actions, tableLinks);
    jamonWriter.flush();
  }
  public void renderNoFlush(final Writer jamonWriter, final DbService service,
      final ServiceHandler serviceHandler, final Collection<ValidationMessage> validationErrors,
      final Collection<ValidationMessage> validationWarnings, final String settingsKey,
      final String settingsJSON, final String instancesJsonUrl, final List<MenuItem> actions,
      final List<Link> tableLinks)
    throws IOException
  {
    // Each required value is written before constructImpl because ServiceInstancesImpl copies them
    // in its constructor; setService and setServiceHandler store into the ServiceBase part of the
    // data.
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setValidationErrors(validationErrors);
    implData.setValidationWarnings(validationWarnings);
    implData.setSettingsKey(settingsKey);
    implData.setSettingsJSON(settingsJSON);
    implData.setInstancesJsonUrl(instancesJsonUrl);
    implData.setActions(actions);
    implData.setTableLinks(tableLinks);
    // The cast relies on the manager returning an implementation of Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Not reached when construction or rendering throws.
    reset();
  }
}
