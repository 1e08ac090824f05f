/*
 * Declares an abstract Jamon parent template for service pages that carry a time control, with
 * seven required arguments and four optional ones on top of those from ServicesBase. It cannot
 * render itself. A subclass template supplies the body through the inner ParentRenderer, whose
 * makeParentRenderer captures the required arguments and adapts them to the one-argument
 * renderChild the ServicesBase parent expects. Each optional setter, on the proxy or on the
 * ParentRenderer, writes into the same ImplData, and the ImplData also records whether each
 * optional value was set explicitly. Any optional values must therefore be set before rendering
 * starts.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The annotation lists the required and optional arguments, with their types, that a subclass
 * implementation is matched against. It also lists the title and bodyclass methods.
 */
@Template(signature = "1F9024172A3FB7A393516C4D8769B94F", inheritanceDepth = 3, requiredArguments = { @Argument(name = "service", type = "DbService"), @Argument(name = "serviceHandler", type = "ServiceHandler"), @Argument(name = "key", type = "String"), @Argument(name = "timeControlModel", type = "TimeControlModel"), @Argument(name = "roleTypes", type = "List<String>"), @Argument(name = "types", type = "List<String>"), @Argument(name = "eventsWidgetSearchOnLoad", type = "boolean") }, optionalArguments = { @Argument(name = "autoOverFlowSelector", type = "String"), @Argument(name = "useAutoOverFlow", type = "boolean"), @Argument(name = "loggedIn", type = "boolean"), @Argument(name = "selectedAppTab", type = "String"), @Argument(name = "breadcrumbs", type = "List<Link>"), @Argument(name = "showLogsAndEvents", type = "boolean"), @Argument(name = "minUpdateIntervalInMS", type = "int"), @Argument(name = "selectedTab", type = "String") }, methods = { @Method(name = "title"), @Method(name = "bodyclass") })
public abstract class ServiceTCBase
  extends ServicesBase
{

  // Only subclasses call this, passing their own template path.
  protected ServiceTCBase(String p_path) {
    super(p_path);
  }

  public ServiceTCBase(TemplateManager p_templateManager) {
    super(p_templateManager);
  }

  // Adds nothing to the parent interface. It exists so that subclasses have a type at this level
  // to implement.
  public interface Intf
    extends ServicesBase.Intf
  {


  }

  // Stores the value in the ImplData and returns this, so the optional setters can be chained
  // before a render call.
  public final ServiceTCBase setBreadcrumbs(List<Link> p_breadcrumbs) {
    getImplData().setBreadcrumbs(p_breadcrumbs);
    return this;
  }
  protected List<Link> breadcrumbs
    ;
  public final ServiceTCBase setShowLogsAndEvents(boolean p_showLogsAndEvents) {
    getImplData().setShowLogsAndEvents(p_showLogsAndEvents);
    return this;
  }
  protected boolean showLogsAndEvents;

  public final ServiceTCBase setMinUpdateIntervalInMS(int p_minUpdateIntervalInMS) {
    getImplData().setMinUpdateIntervalInMS(p_minUpdateIntervalInMS);
    return this;
  }
  protected int minUpdateIntervalInMS;

  public final ServiceTCBase setSelectedTab(String p_selectedTab) {
    getImplData().setSelectedTab(p_selectedTab);
    return this;
  }
  protected String selectedTab;
  // Required arguments are plain fields. Each optional one also has an __IsNotDefault flag, which
  // records whether a caller supplied the value.
  public static class ImplData
    extends ServicesBase.ImplData
  {
    private DbService m_service;
    private ServiceHandler m_serviceHandler;
    private String m_key;
    private TimeControlModel m_timeControlModel;
    private List<String> m_roleTypes;
    private List<String> m_types;
    private boolean m_eventsWidgetSearchOnLoad;
    private List<Link> m_breadcrumbs;
    /**
     * This stays false until setBreadcrumbs runs, even if a null is passed later, so a null
     * default and an explicit null can be told apart.
     */
    private boolean m_breadcrumbs__IsNotDefault;
    private boolean m_showLogsAndEvents;
    private boolean m_showLogsAndEvents__IsNotDefault;
    private int m_minUpdateIntervalInMS;
    private boolean m_minUpdateIntervalInMS__IsNotDefault;
    private String m_selectedTab;
    private boolean m_selectedTab__IsNotDefault;

    public void setService( DbService p_service) {
      m_service = p_service;
    }

    public DbService getService() {
      return m_service;
    }

    public void setServiceHandler( ServiceHandler p_serviceHandler) {
      m_serviceHandler = p_serviceHandler;
    }

    public ServiceHandler getServiceHandler() {
      return m_serviceHandler;
    }

    public void setKey( String p_key) {
      m_key = p_key;
    }

    public String getKey() {
      return m_key;
    }

    public void setTimeControlModel( TimeControlModel p_timeControlModel) {
      m_timeControlModel = p_timeControlModel;
    }

    public TimeControlModel getTimeControlModel() {
      return m_timeControlModel;
    }

    public void setRoleTypes( List<String> p_roleTypes) {
      m_roleTypes = p_roleTypes;
    }

    public List<String> getRoleTypes() {
      return m_roleTypes;
    }

    public void setTypes( List<String> p_types) {
      m_types = p_types;
    }

    public List<String> getTypes() {
      return m_types;
    }

    public void setEventsWidgetSearchOnLoad( boolean p_eventsWidgetSearchOnLoad) {
      m_eventsWidgetSearchOnLoad = p_eventsWidgetSearchOnLoad;
    }

    public boolean getEventsWidgetSearchOnLoad() {
      return m_eventsWidgetSearchOnLoad;
    }

    public void setBreadcrumbs( List<Link> p_breadcrumbs) {
      m_breadcrumbs = p_breadcrumbs;
      m_breadcrumbs__IsNotDefault = true;
    }

    public List<Link> getBreadcrumbs() {
      return m_breadcrumbs;
    }

    public boolean getBreadcrumbs__IsNotDefault() {
      return m_breadcrumbs__IsNotDefault;
    }

    public void setShowLogsAndEvents( boolean p_showLogsAndEvents) {
      // The flag is set whatever the value. For example, setShowLogsAndEvents(false) marks the
      // value as explicit even though false equals the field's default.
      m_showLogsAndEvents = p_showLogsAndEvents;
      m_showLogsAndEvents__IsNotDefault = true;
    }

    public boolean getShowLogsAndEvents() {
      return m_showLogsAndEvents;
    }

    public boolean getShowLogsAndEvents__IsNotDefault() {
      return m_showLogsAndEvents__IsNotDefault;
    }

    /**
     * Works the same way for an int, where 0 is both the default value and a value a caller can
     * set on purpose.
     */
    public void setMinUpdateIntervalInMS( int p_minUpdateIntervalInMS) {
      m_minUpdateIntervalInMS = p_minUpdateIntervalInMS;
      m_minUpdateIntervalInMS__IsNotDefault = true;
    }

    public int getMinUpdateIntervalInMS() {
      return m_minUpdateIntervalInMS;
    }

    public boolean getMinUpdateIntervalInMS__IsNotDefault() {
      return m_minUpdateIntervalInMS__IsNotDefault;
    }

    public void setSelectedTab( String p_selectedTab) {
      m_selectedTab = p_selectedTab;
      m_selectedTab__IsNotDefault = true;
    }

    public String getSelectedTab() {
      return m_selectedTab;
    }

    public boolean getSelectedTab__IsNotDefault() {
      return m_selectedTab__IsNotDefault;
    }
  }

  // The cast holds only if a subclass's makeImplData returns this ImplData or a subclass of it.
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // Not static, so each instance is tied to one ServiceTCBase proxy, and its setters write into
  // that proxy's ImplData.
  public abstract class ParentRenderer
  {

    protected ParentRenderer() {}

    /**
     * A subclass implements this with the seven required arguments and writes its part of the page
     * from them.
     */
    protected abstract void renderChild(Writer jamonWriter, DbService service, ServiceHandler serviceHandler, String key, TimeControlModel timeControlModel, List<String> roleTypes, List<String> types, boolean eventsWidgetSearchOnLoad)
      throws IOException;

    /**
     * Delegates to the outer proxy and returns this ParentRenderer, so the chain stays typed at
     * this level rather than at the proxy.
     */
    public final ParentRenderer setBreadcrumbs(List<Link> p_breadcrumbs) {
      ServiceTCBase.this.setBreadcrumbs(p_breadcrumbs);
      return this;
    }

    public final ParentRenderer setShowLogsAndEvents(boolean p_showLogsAndEvents) {
      ServiceTCBase.this.setShowLogsAndEvents(p_showLogsAndEvents);
      return this;
    }

    public final ParentRenderer setMinUpdateIntervalInMS(int p_minUpdateIntervalInMS) {
      ServiceTCBase.this.setMinUpdateIntervalInMS(p_minUpdateIntervalInMS);
      return this;
    }

    public final ParentRenderer setSelectedTab(String p_selectedTab) {
      ServiceTCBase.this.setSelectedTab(p_selectedTab);
      return this;
    }

    /**
     * Captures the required arguments in final parameters so the ServicesBase renderer, which
     * passes only the writer, can forward them to the seven-argument renderChild.
     */
    public ServicesBase.ParentRenderer makeParentRenderer(final DbService service, final ServiceHandler serviceHandler, final String key, final TimeControlModel timeControlModel, final List<String> roleTypes, final List<String> types, final boolean eventsWidgetSearchOnLoad) {
      return new ServicesBase.ParentRenderer() {
        @Override protected void renderChild(Writer jamonWriter) throws IOException {
          ParentRenderer.this.renderChild(jamonWriter, service, serviceHandler, key, timeControlModel, roleTypes, types, eventsWidgetSearchOnLoad);
        }
      };
    }

    /**
     * The four setters below forward to setters inherited from ServicesBase. This keeps the whole
     * optional-argument chain on one ParentRenderer.
     */
    public final ParentRenderer setAutoOverFlowSelector(String p_autoOverFlowSelector) {
      ServiceTCBase.this.setAutoOverFlowSelector(p_autoOverFlowSelector);
      return this;
    }

    public final ParentRenderer setUseAutoOverFlow(boolean p_useAutoOverFlow) {
      ServiceTCBase.this.setUseAutoOverFlow(p_useAutoOverFlow);
      return this;
    }

    public final ParentRenderer setLoggedIn(boolean p_loggedIn) {
      ServiceTCBase.this.setLoggedIn(p_loggedIn);
      return this;
    }

    public final ParentRenderer setSelectedAppTab(String p_selectedAppTab) {
      ServiceTCBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }

  }

}
