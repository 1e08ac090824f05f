/*
 * Renders a health-check details page fragment through a Jamon template proxy, using a
 * HealthTestDescriptor, advice, action items, several URLs and a TimeControlModel. Callers first
 * set any of the five optional arguments through the chained setters, which store them in the
 * ImplData holder returned by getImplData. They then call render or renderNoFlush, which copies
 * the thirteen required arguments into the same holder. The template manager then builds the
 * implementation, which writes to the given Writer. The proxy calls reset once writing finishes,
 * so optional values have to be set again before each render.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.kaiser.ActionItem;
import com.wellerix.server.web.kaiser.HealthAdvice;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.jamon.Renderer;

@org.jamon.annotations.Template(requiredArguments = {@org.jamon.annotations.Argument(name = "healthTest", type = "HealthTestDescriptor")
, @org.jamon.annotations.Argument(name = "advice", type = "HealthAdvice")
, @org.jamon.annotations.Argument(name = "actionItems", type = "List<ActionItem>")
, @org.jamon.annotations.Argument(name = "healthCheckJsonUrl", type = "String")
, @org.jamon.annotations.Argument(name = "viewContext", type = "Map<String,String>")
, @org.jamon.annotations.Argument(name = "isAdmin", type = "boolean")
, @org.jamon.annotations.Argument(name = "checkStatusHeaderKey", type = "String")
, @org.jamon.annotations.Argument(name = "checkStatusMessageKey", type = "String")
, @org.jamon.annotations.Argument(name = "editTriggerUrl", type = "String")
, @org.jamon.annotations.Argument(name = "deleteTriggerUrl", type = "String")
, @org.jamon.annotations.Argument(name = "entityPageUrl", type = "String")
, @org.jamon.annotations.Argument(name = "checkStatusUrl", type = "String")
, @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel")}
, optionalArguments = {@org.jamon.annotations.Argument(name = "view", type = "View")
, @org.jamon.annotations.Argument(name = "setEnabledTriggerUrl", type = "String")
, @org.jamon.annotations.Argument(name = "setSuppressedTriggerUrl", type = "String")
, @org.jamon.annotations.Argument(name = "nameserviceName", type = "String")
, @org.jamon.annotations.Argument(name = "alarmConfig", type = "AlarmConfig")}
, signature = "41CF3D1CEB7BFF031B9F69BAF4A5C528")
public class HealthDetails
  extends org.jamon.AbstractTemplateProxy
{
  protected View view;
  protected String setEnabledTriggerUrl;
  protected String setSuppressedTriggerUrl;
  protected String nameserviceName;
  protected AlarmConfig alarmConfig;

  // Carries every template argument from this proxy to the implementation object, which receives
  // the holder in its constructor. Required arguments are plain value slots. Each optional
  // argument also has a companion flag.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private HealthTestDescriptor m_healthTest;
    public void setHealthTest(HealthTestDescriptor p_healthTest) { m_healthTest = p_healthTest; }
    public HealthTestDescriptor getHealthTest() { return m_healthTest; }

    private HealthAdvice m_advice;
    public void setAdvice(HealthAdvice p_advice) { m_advice = p_advice; }
    public HealthAdvice getAdvice() { return m_advice; }

    private List<ActionItem> m_actionItems;
    public void setActionItems(List<ActionItem> p_actionItems) { m_actionItems = p_actionItems; }
    public List<ActionItem> getActionItems() { return m_actionItems; }

    private String m_healthCheckJsonUrl;
    public void setHealthCheckJsonUrl(String p_healthCheckJsonUrl) { m_healthCheckJsonUrl = p_healthCheckJsonUrl; }
    public String getHealthCheckJsonUrl() { return m_healthCheckJsonUrl; }

    private Map<String,String> m_viewContext;
    public void setViewContext(Map<String,String> p_viewContext) { m_viewContext = p_viewContext; }
    public Map<String,String> getViewContext() { return m_viewContext; }

    private boolean m_isAdmin;
    public void setIsAdmin(boolean p_isAdmin) { m_isAdmin = p_isAdmin; }
    public boolean getIsAdmin() { return m_isAdmin; }

    private String m_checkStatusHeaderKey;
    public void setCheckStatusHeaderKey(String p_checkStatusHeaderKey) { m_checkStatusHeaderKey = p_checkStatusHeaderKey; }
    public String getCheckStatusHeaderKey() { return m_checkStatusHeaderKey; }

    private String m_checkStatusMessageKey;
    public void setCheckStatusMessageKey(String p_checkStatusMessageKey) { m_checkStatusMessageKey = p_checkStatusMessageKey; }
    public String getCheckStatusMessageKey() { return m_checkStatusMessageKey; }

    private String m_editTriggerUrl;
    public void setEditTriggerUrl(String p_editTriggerUrl) { m_editTriggerUrl = p_editTriggerUrl; }
    public String getEditTriggerUrl() { return m_editTriggerUrl; }

    private String m_deleteTriggerUrl;
    public void setDeleteTriggerUrl(String p_deleteTriggerUrl) { m_deleteTriggerUrl = p_deleteTriggerUrl; }
    public String getDeleteTriggerUrl() { return m_deleteTriggerUrl; }

    private String m_entityPageUrl;
    public void setEntityPageUrl(String p_entityPageUrl) { m_entityPageUrl = p_entityPageUrl; }
    public String getEntityPageUrl() { return m_entityPageUrl; }

    private String m_checkStatusUrl;
    public void setCheckStatusUrl(String p_checkStatusUrl) { m_checkStatusUrl = p_checkStatusUrl; }
    public String getCheckStatusUrl() { return m_checkStatusUrl; }

    private TimeControlModel m_timeControlModel;
    public void setTimeControlModel(TimeControlModel p_timeControlModel) { m_timeControlModel = p_timeControlModel; }
    public TimeControlModel getTimeControlModel() { return m_timeControlModel; }

    private View m_view;
    /**
     * Turns true only when setView runs, even if the value passed is null. The implementation can
     * therefore tell an explicitly supplied null apart from an argument that was never given, and
     * fall back to its own default only in the second case.
     */
    private boolean m_view__IsNotDefault;
    public void setView(View p_view) { m_view = p_view; m_view__IsNotDefault = true; }
    public View getView() { return m_view; }
    public boolean getView__IsNotDefault() { return m_view__IsNotDefault; }

    private String m_setEnabledTriggerUrl;
    /**
     * Like the view flag, this records that the setter was called, not that the stored URL is
     * non-null.
     */
    private boolean m_setEnabledTriggerUrl__IsNotDefault;
    public void setSetEnabledTriggerUrl(String p_setEnabledTriggerUrl) { m_setEnabledTriggerUrl = p_setEnabledTriggerUrl; m_setEnabledTriggerUrl__IsNotDefault = true; }
    public String getSetEnabledTriggerUrl() { return m_setEnabledTriggerUrl; }
    public boolean getSetEnabledTriggerUrl__IsNotDefault() { return m_setEnabledTriggerUrl__IsNotDefault; }

    private String m_setSuppressedTriggerUrl;
    private boolean m_setSuppressedTriggerUrl__IsNotDefault;
    public void setSetSuppressedTriggerUrl(String p_setSuppressedTriggerUrl) { m_setSuppressedTriggerUrl = p_setSuppressedTriggerUrl; m_setSuppressedTriggerUrl__IsNotDefault = true; }
    public String getSetSuppressedTriggerUrl() { return m_setSuppressedTriggerUrl; }
    public boolean getSetSuppressedTriggerUrl__IsNotDefault() { return m_setSuppressedTriggerUrl__IsNotDefault; }

    private String m_nameserviceName;
    private boolean m_nameserviceName__IsNotDefault;
    public void setNameserviceName(String p_nameserviceName) { m_nameserviceName = p_nameserviceName; m_nameserviceName__IsNotDefault = true; }
    public String getNameserviceName() { return m_nameserviceName; }
    public boolean getNameserviceName__IsNotDefault() { return m_nameserviceName__IsNotDefault; }

    private AlarmConfig m_alarmConfig;
    private boolean m_alarmConfig__IsNotDefault;
    public void setAlarmConfig(AlarmConfig p_alarmConfig) { m_alarmConfig = p_alarmConfig; m_alarmConfig__IsNotDefault = true; }
    public AlarmConfig getAlarmConfig() { return m_alarmConfig; }
    public boolean getAlarmConfig__IsNotDefault() { return m_alarmConfig__IsNotDefault; }
  }
  // The implementation must satisfy this contract because renderNoFlush casts whatever the
  // template manager constructs to Intf. A class that does not implement it fails with a
  // ClassCastException at that point.
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(Writer jamonWriter) throws IOException;
  }

  // The base class obtains its holder from this factory. Returning this subclass's ImplData is
  // what makes the downcast in getImplData succeed.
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

  // Binds the proxy to a caller-supplied TemplateManager. That manager is the one later asked to
  // construct the implementation in renderNoFlush.
  public HealthDetails(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass name a different template path in place of the default one used by the
  // no-argument constructor.
  protected HealthDetails(String p_path)
  {
    super(p_path);
  }

  public HealthDetails()
  {
    // The base class uses this path to identify which template the proxy stands for.
    super("/com/wellerix/server/web/cmf/include/HealthDetails");
  }

  // Builds an implementation reflectively by looking up a public constructor that takes a
  // TemplateManager and an ImplData. It passes the current manager and holder so the new object
  // sees the arguments set so far. Checked reflection failures are wrapped in RuntimeException, so
  // callers need not declare them. Examples are a missing constructor, or an exception thrown
  // inside the constructor, which arrives wrapped as InvocationTargetException. Unchecked
  // exceptions raised directly by the lookup or instantiation pass through unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try {
      return p_class.getConstructor(
        new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData()});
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

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Direct, non-reflective construction of HealthDetailsImpl, sharing the same manager and the
    // holder filled by the setters and renderNoFlush.
    return new HealthDetailsImpl(getTemplateManager(), getImplData());
  }

  // Captures the thirteen required arguments without writing anything. Output happens only when
  // renderTo is called. Every renderTo call goes through render, so it flushes the Writer. It also
  // uses whatever optional arguments are set on this proxy at that moment, not at the time
  // makeRenderer ran.
  public Renderer makeRenderer(final HealthTestDescriptor healthTest, final HealthAdvice advice, final List<ActionItem> actionItems, final String healthCheckJsonUrl, final Map<String,String> viewContext, final boolean isAdmin, final String checkStatusHeaderKey, final String checkStatusMessageKey, final String editTriggerUrl, final String deleteTriggerUrl, final String entityPageUrl, final String checkStatusUrl, final TimeControlModel timeControlModel)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        // HealthDetails.this is needed because an unqualified render here would resolve against
        // the anonymous AbstractRenderer, not the proxy.
        HealthDetails.this.render(jamonWriter, healthTest, advice, actionItems, healthCheckJsonUrl, viewContext, isAdmin, checkStatusHeaderKey, checkStatusMessageKey, editTriggerUrl, deleteTriggerUrl, entityPageUrl, checkStatusUrl, timeControlModel);
      }
    };
  }

  // Same output as renderNoFlush, plus a flush of the Writer afterward. If renderNoFlush throws an
  // IOException, the flush is not reached.
  public void render(Writer jamonWriter,  HealthTestDescriptor healthTest, HealthAdvice advice, List<ActionItem> actionItems, String healthCheckJsonUrl, Map<String,String> viewContext, boolean isAdmin, String checkStatusHeaderKey, String checkStatusMessageKey, String editTriggerUrl, String deleteTriggerUrl, String entityPageUrl, String checkStatusUrl, TimeControlModel timeControlModel) throws IOException 
  {
    renderNoFlush(jamonWriter, healthTest, advice, actionItems, healthCheckJsonUrl, viewContext, isAdmin, checkStatusHeaderKey, checkStatusMessageKey, editTriggerUrl, deleteTriggerUrl, entityPageUrl, checkStatusUrl, timeControlModel);
    // Flushing is done only here, so callers composing several fragments into one stream can call
    // renderNoFlush and flush once at the end.
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter,  HealthTestDescriptor healthTest, HealthAdvice advice, List<ActionItem> actionItems, String healthCheckJsonUrl, Map<String,String> viewContext, boolean isAdmin, String checkStatusHeaderKey, String checkStatusMessageKey, String editTriggerUrl, String deleteTriggerUrl, String entityPageUrl, String checkStatusUrl, TimeControlModel timeControlModel) throws IOException 
  {
    // All thirteen setters below write into the same holder that the optional setters filled.
    // Optional values set earlier are therefore kept alongside the required ones.
    ImplData implData = getImplData();
    implData.setHealthTest(healthTest);
    implData.setAdvice(advice);
    implData.setActionItems(actionItems);
    implData.setHealthCheckJsonUrl(healthCheckJsonUrl);
    implData.setViewContext(viewContext);
    implData.setIsAdmin(isAdmin);
    implData.setCheckStatusHeaderKey(checkStatusHeaderKey);
    implData.setCheckStatusMessageKey(checkStatusMessageKey);
    implData.setEditTriggerUrl(editTriggerUrl);
    implData.setDeleteTriggerUrl(deleteTriggerUrl);
    implData.setEntityPageUrl(entityPageUrl);
    implData.setCheckStatusUrl(checkStatusUrl);
    implData.setTimeControlModel(timeControlModel);
    // The manager creates the implementation for this proxy, and that object reads its arguments
    // from the holder filled above. For that reason, every required setter has to run before this
    // call.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after the implementation has finished writing. An IOException from the
    // implementation skips this call, because there is no finally block.
    reset();
  }

  // Stores the view in the holder and marks it as supplied, then returns the proxy so optional
  // setters can be chained before render. The value is used only by the next render call on this
  // proxy.
  public final HealthDetails setView(View p_view)
  {
    getImplData().setView(p_view);
    return this;
  }

  // Sets the optional enabled-trigger URL and its supplied flag, returning this for chaining.
  public final HealthDetails setSetEnabledTriggerUrl(String p_setEnabledTriggerUrl)
  {
    getImplData().setSetEnabledTriggerUrl(p_setEnabledTriggerUrl);
    return this;
  }

  // Sets the optional suppressed-trigger URL and its supplied flag, returning this for chaining.
  public final HealthDetails setSetSuppressedTriggerUrl(String p_setSuppressedTriggerUrl)
  {
    getImplData().setSetSuppressedTriggerUrl(p_setSuppressedTriggerUrl);
    return this;
  }

  // Sets the optional nameservice name and its supplied flag, returning this for chaining.
  public final HealthDetails setNameserviceName(String p_nameserviceName)
  {
    getImplData().setNameserviceName(p_nameserviceName);
    return this;
  }

  // Sets the optional AlarmConfig and its supplied flag, returning this so the call can end a
  // chain that is followed by render.
  public final HealthDetails setAlarmConfig(AlarmConfig p_alarmConfig)
  {
    getImplData().setAlarmConfig(p_alarmConfig);
    return this;
  }

}
