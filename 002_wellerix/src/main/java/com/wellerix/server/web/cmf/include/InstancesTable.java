/*
 * Caller-side handle for the InstancesTable template. A caller builds it with a TemplateManager,
 * chains any optional setters, then calls render or renderNoFlush with the roles, user settings
 * and toolbar fragment. Every value, optional or required, is stored in one ImplData object.
 * renderNoFlush fills in the required values and asks the TemplateManager for an implementation.
 * That implementation reads the ImplData and writes the HTML, so all setters must run before the
 * render call.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.RoleHealthAndState;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Fragment;
import org.jamon.annotations.Template;

/**
 * Declares two required arguments, eleven optional arguments and one fragment. The optional ones
 * match the chained setters below, and the required ones plus the toolbar fragment are the
 * parameters of render, renderNoFlush and makeRenderer.
 */
@Template(
    signature="682F8C6D2037DEFF741CAA6D04C8E388",
    requiredArguments = {
        @Argument(name = "roles", type="RoleHealthAndState"),
        @Argument(name = "userSettings", type="Map<String,String>")
    },
    optionalArguments = {
        @Argument(name = "formTarget", type="String"),
        @Argument(name = "showHealth", type="boolean"),
        @Argument(name = "filter", type="boolean"),
        @Argument(name = "checkboxes", type="boolean"),
        @Argument(name = "showMM", type="boolean"),
        @Argument(name = "showConfigGroup", type="boolean"),
        @Argument(name = "showRacks", type="boolean"),
        @Argument(name = "showCommissionState", type="boolean"),
        @Argument(name = "serviceHandler", type="ServiceHandler"),
        @Argument(name = "showRoleState", type="boolean"),
        @Argument(name = "showDisplayStatus", type="boolean")
    },
    fragmentArguments = {
        @Fragment(name = "toolbar")
    }
)
public class InstancesTable extends AbstractTemplateProxy
{
  protected String formTarget;
  protected boolean showHealth;
  protected boolean filter;
  protected boolean checkboxes;
  protected boolean showMM;
  protected boolean showConfigGroup;
  protected boolean showRacks;
  protected boolean showCommissionState;
  protected ServiceHandler serviceHandler;
  protected boolean showRoleState;
  protected boolean showDisplayStatus;
  public InstancesTable(TemplateManager p_manager) { super(p_manager); }
  // Lets a subclass bind the proxy to a different template path.
  protected InstancesTable(String p_path) { super(p_path); }
  // Binds the proxy to this template's own path.
  public InstancesTable() { super("/com/wellerix/server/web/cmf/include/InstancesTable"); }
  // Public name for the toolbar fragment type, so callers need not reach into Intf to implement
  // it.
  public interface Fragment_toolbar extends InstancesTable.Intf.Fragment_toolbar {
  }
  // Required values are plain fields. Each optional value also has an __IsNotDefault flag that its
  // setter raises, so the implementation can tell a value the caller chose from one never set.
  public static class ImplData extends AbstractTemplateProxy.ImplData {
    private RoleHealthAndState m_roles;
    public void setRoles(RoleHealthAndState p_roles) { m_roles = p_roles; }
    public RoleHealthAndState getRoles() { return m_roles; }
    private Map<String,String> m_userSettings;
    public void setUserSettings(Map<String,String> p_userSettings) { m_userSettings = p_userSettings; }
    public Map<String,String> getUserSettings() { return m_userSettings; }
    private Fragment_toolbar m_toolbar;
    public void setToolbar(Fragment_toolbar p_toolbar) { m_toolbar = p_toolbar; }
    public Fragment_toolbar getToolbar() { return m_toolbar; }
    private String m_formTarget;
    /**
     * Raised even when the caller passes the value a default would have given. For example,
     * setShowHealth(false) still marks showHealth as set, so no default can replace that false.
     */
    private boolean m_formTarget__IsNotDefault;
    public void setFormTarget(String p_formTarget) { m_formTarget = p_formTarget; m_formTarget__IsNotDefault = true; }
    public String getFormTarget() { return m_formTarget; }
    public boolean getFormTarget__IsNotDefault() { return m_formTarget__IsNotDefault; }
    private boolean m_showHealth;
    private boolean m_showHealth__IsNotDefault;
    public void setShowHealth(boolean p_showHealth) { m_showHealth = p_showHealth; m_showHealth__IsNotDefault = true; }
    public boolean getShowHealth() { return m_showHealth; }
    public boolean getShowHealth__IsNotDefault() { return m_showHealth__IsNotDefault; }
    private boolean m_filter;
    private boolean m_filter__IsNotDefault;
    public void setFilter(boolean p_filter) { m_filter = p_filter; m_filter__IsNotDefault = true; }
    public boolean getFilter() { return m_filter; }
    public boolean getFilter__IsNotDefault() { return m_filter__IsNotDefault; }
    private boolean m_checkboxes;
    private boolean m_checkboxes__IsNotDefault;
    public void setCheckboxes(boolean p_checkboxes) { m_checkboxes = p_checkboxes; m_checkboxes__IsNotDefault = true; }
    public boolean getCheckboxes() { return m_checkboxes; }
    public boolean getCheckboxes__IsNotDefault() { return m_checkboxes__IsNotDefault; }
    private boolean m_showMM;
    private boolean m_showMM__IsNotDefault;
    public void setShowMM(boolean p_showMM) { m_showMM = p_showMM; m_showMM__IsNotDefault = true; }
    public boolean getShowMM() { return m_showMM; }
    public boolean getShowMM__IsNotDefault() { return m_showMM__IsNotDefault; }
    private boolean m_showConfigGroup;
    private boolean m_showConfigGroup__IsNotDefault;
    public void setShowConfigGroup(boolean p_showConfigGroup) { m_showConfigGroup = p_showConfigGroup; m_showConfigGroup__IsNotDefault = true; }
    public boolean getShowConfigGroup() { return m_showConfigGroup; }
    public boolean getShowConfigGroup__IsNotDefault() { return m_showConfigGroup__IsNotDefault; }
    private boolean m_showRacks;
    private boolean m_showRacks__IsNotDefault;
    public void setShowRacks(boolean p_showRacks) { m_showRacks = p_showRacks; m_showRacks__IsNotDefault = true; }
    public boolean getShowRacks() { return m_showRacks; }
    public boolean getShowRacks__IsNotDefault() { return m_showRacks__IsNotDefault; }
    private boolean m_showCommissionState;
    private boolean m_showCommissionState__IsNotDefault;
    public void setShowCommissionState(boolean p_showCommissionState) { m_showCommissionState = p_showCommissionState; m_showCommissionState__IsNotDefault = true; }
    public boolean getShowCommissionState() { return m_showCommissionState; }
    public boolean getShowCommissionState__IsNotDefault() { return m_showCommissionState__IsNotDefault; }
    /**
     * A reference argument follows the same rule: setting it to null still counts as set.
     */
    private ServiceHandler m_serviceHandler;
    private boolean m_serviceHandler__IsNotDefault;
    public void setServiceHandler(ServiceHandler p_serviceHandler) { m_serviceHandler = p_serviceHandler; m_serviceHandler__IsNotDefault = true; }
    public ServiceHandler getServiceHandler() { return m_serviceHandler; }
    public boolean getServiceHandler__IsNotDefault() { return m_serviceHandler__IsNotDefault; }
    private boolean m_showRoleState;
    private boolean m_showRoleState__IsNotDefault;
    public void setShowRoleState(boolean p_showRoleState) { m_showRoleState = p_showRoleState; m_showRoleState__IsNotDefault = true; }
    public boolean getShowRoleState() { return m_showRoleState; }
    public boolean getShowRoleState__IsNotDefault() { return m_showRoleState__IsNotDefault; }
    private boolean m_showDisplayStatus;
    private boolean m_showDisplayStatus__IsNotDefault;
    public void setShowDisplayStatus(boolean p_showDisplayStatus) { m_showDisplayStatus = p_showDisplayStatus; m_showDisplayStatus__IsNotDefault = true; }
    public boolean getShowDisplayStatus() { return m_showDisplayStatus; }
    public boolean getShowDisplayStatus__IsNotDefault() { return m_showDisplayStatus__IsNotDefault; }
  }
  // Supplies this template's own ImplData subclass; getImplData's cast below depends on it.
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // Each optional setter writes into the ImplData and returns the proxy, so calls chain, e.g. new
  // InstancesTable(manager).setShowHealth(true).setFilter(false).render(w, roles, settings,
  // toolbar).
  public final InstancesTable setFormTarget(String p_formTarget)
  {
    getImplData().setFormTarget(p_formTarget);
    return this;
  }

  public final InstancesTable setShowHealth(boolean p_showHealth)
  {
    getImplData().setShowHealth(p_showHealth);
    return this;
  }

  public final InstancesTable setFilter(boolean p_filter)
  {
    getImplData().setFilter(p_filter);
    return this;
  }

  public final InstancesTable setCheckboxes(boolean p_checkboxes)
  {
    getImplData().setCheckboxes(p_checkboxes);
    return this;
  }

  public final InstancesTable setShowMM(boolean p_showMM)
  {
    getImplData().setShowMM(p_showMM);
    return this;
  }

  public final InstancesTable setShowConfigGroup(boolean p_showConfigGroup)
  {
    getImplData().setShowConfigGroup(p_showConfigGroup);
    return this;
  }

  public final InstancesTable setShowRacks(boolean p_showRacks)
  {
    getImplData().setShowRacks(p_showRacks);
    return this;
  }

  public final InstancesTable setShowCommissionState(boolean p_showCommissionState)
  {
    getImplData().setShowCommissionState(p_showCommissionState);
    return this;
  }

  public final InstancesTable setServiceHandler(ServiceHandler p_serviceHandler)
  {
    getImplData().setServiceHandler(p_serviceHandler);
    return this;
  }

  public final InstancesTable setShowRoleState(boolean p_showRoleState)
  {
    getImplData().setShowRoleState(p_showRoleState);
    return this;
  }

  public final InstancesTable setShowDisplayStatus(boolean p_showDisplayStatus)
  {
    getImplData().setShowDisplayStatus(p_showDisplayStatus);
    return this;
  }

  // Builds whatever implementation class the manager picks through reflection. That class must
  // have a public constructor taking (TemplateManager, InstancesTable.ImplData). Runtime
  // exceptions pass through unchanged, and checked ones such as a missing constructor are wrapped
  // in RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return p_class
        .getConstructor(new Class[] { TemplateManager.class, InstancesTable.ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() } );
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  // Direct path to the default implementation, with no reflection.
  protected AbstractTemplateImpl constructImpl() {
    return new InstancesTableImpl(getTemplateManager(), getImplData());
  }

  // Captures the three required values and delays rendering until renderTo is called; optional
  // setters applied to this proxy before then still take effect.
  public Renderer makeRenderer(final RoleHealthAndState roles, final Map<String,String> userSettings, final Fragment_toolbar toolbar) {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        render(jamonWriter, roles, userSettings, toolbar);
      }
    };
  }
  // Same as renderNoFlush, but flushes the writer afterwards; nested templates use renderNoFlush
  // so only the outer caller flushes.
  public void render(Writer jamonWriter, RoleHealthAndState roles, Map<String,String> userSettings, Fragment_toolbar toolbar)
    throws IOException
  {
    renderNoFlush(jamonWriter, roles, userSettings, toolbar);
    jamonWriter.flush();
  }
  // The required values must be stored before constructImpl, because the implementation copies its
  // arguments when it is constructed.
  public void renderNoFlush(Writer jamonWriter, RoleHealthAndState roles, Map<String,String> userSettings, Fragment_toolbar toolbar)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setRoles(roles);
    implData.setUserSettings(userSettings);
    implData.setToolbar(toolbar);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  // Contract every implementation of this template meets: it writes its output to the given writer
  // without flushing.
  public static interface Intf extends AbstractTemplateProxy.Intf {
    /**
     * A caller-supplied block of output for the toolbar spot, usable either as a Renderer or by
     * writing straight to a writer.
     */
    public static interface Fragment_toolbar {
      public Renderer makeRenderer();
      void renderNoFlush(Writer jamonWriter) throws IOException;
    }
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
}
