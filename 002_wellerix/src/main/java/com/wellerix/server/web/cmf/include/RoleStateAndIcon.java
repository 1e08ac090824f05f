/*
 * Renders a role's state as an icon and optional text through a Jamon proxy. The state and the
 * config-stale flag are required and are passed to render or renderNoFlush. showText, roleCount
 * and showIcon are optional and must be set beforehand through the chaining setters. All values
 * meet in the proxy's ImplData, which the TemplateManager's implementation reads when it is
 * constructed, and reset follows each render.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.RoleState;

/**
 * Separates two required arguments from three optional ones; only the optional ones get setters on
 * the proxy.
 */
@org.jamon.annotations.Template(signature="CE0DE7DB07C8C77FF4B48B7298D52823", requiredArguments={@org.jamon.annotations.Argument(name="state", type="RoleState"), @org.jamon.annotations.Argument(name="configStale", type="boolean")}, optionalArguments={@org.jamon.annotations.Argument(name="showText", type="boolean"), @org.jamon.annotations.Argument(name="roleCount", type="Integer"), @org.jamon.annotations.Argument(name="showIcon", type="boolean")})
public class RoleStateAndIcon
  extends org.jamon.AbstractTemplateProxy
{
  protected boolean showText;
  protected Integer roleCount;
  protected boolean showIcon;
  
  public RoleStateAndIcon(org.jamon.TemplateManager p_manager) { super(p_manager); }
  
  protected RoleStateAndIcon(String p_path) { super(p_path); }
  
  public RoleStateAndIcon() { super("/com/wellerix/server/web/cmf/include/RoleStateAndIcon"); }
  
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private RoleState m_state;
    public void setState(RoleState p_state) { m_state = p_state; }
    public RoleState getState() { return m_state; }
    
    private boolean m_configStale;
    public void setConfigStale(boolean p_configStale) { m_configStale = p_configStale; }
    public boolean getConfigStale() { return m_configStale; }
    
    private boolean m_showText;
    /**
     * Records that the caller set the value, even to false, so the implementation can tell an
     * explicit false from an unset default. For example, setShowText(false) leaves m_showText
     * false but sets the flag to true.
     */
    public void setShowText(boolean p_showText) { m_showText = p_showText; m_showText__IsNotDefault = true; }
    public boolean getShowText() { return m_showText; }
    private boolean m_showText__IsNotDefault;
    public boolean getShowText__IsNotDefault() { return m_showText__IsNotDefault; }
    
    private Integer m_roleCount;
    /**
     * Null is a valid explicit value; the flag separates setRoleCount(null) from never calling the
     * setter.
     */
    public void setRoleCount(Integer p_roleCount) { m_roleCount = p_roleCount; m_roleCount__IsNotDefault = true; }
    public Integer getRoleCount() { return m_roleCount; }
    private boolean m_roleCount__IsNotDefault;
    public boolean getRoleCount__IsNotDefault() { return m_roleCount__IsNotDefault; }
    
    private boolean m_showIcon;
    /**
     * Same flag rule as showText: setShowIcon(false) still marks the value as given.
     */
    public void setShowIcon(boolean p_showIcon) { m_showIcon = p_showIcon; m_showIcon__IsNotDefault = true; }
    public boolean getShowIcon() { return m_showIcon; }
    private boolean m_showIcon__IsNotDefault;
    public boolean getShowIcon__IsNotDefault() { return m_showIcon__IsNotDefault; }
    
  }
  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public abstract void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() { return new ImplData(); }
  
  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  // Returns this so calls chain, as in new
  // RoleStateAndIcon(manager).setShowText(true).setRoleCount(3).renderNoFlush(writer, state,
  // false). These setters must run before renderNoFlush, which builds the implementation from the
  // ImplData.
  public final RoleStateAndIcon setShowText(boolean p_showText) {
    getImplData().setShowText(p_showText);
    return this; }
  
  public final RoleStateAndIcon setRoleCount(Integer p_roleCount) {
    getImplData().setRoleCount(p_roleCount);
    return this; }
  
  public final RoleStateAndIcon setShowIcon(boolean p_showIcon) {
    getImplData().setShowIcon(p_showIcon);
    return this; }
  
  // Builds an implementation by reflection through its (TemplateManager, ImplData) constructor,
  // wrapping checked exceptions in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e) { throw e; }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl() { return new RoleStateAndIconImpl(getTemplateManager(), 
      
      getImplData()); }
  // Captures only the required arguments; optional values come from whatever is in ImplData when
  // renderTo runs.
  public org.jamon.Renderer makeRenderer(final RoleState state, final boolean configStale) {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, state, configStale);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter, RoleState state, boolean configStale) throws java.io.IOException {
    renderNoFlush(jamonWriter, state, configStale);
    jamonWriter.flush();
  }
  
  // Sets only the required arguments; the optional ones keep what the setters stored, or stay
  // unset if the setters were never called.
  public void renderNoFlush(java.io.Writer jamonWriter, RoleState state, boolean configStale) throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setState(state);
    implData.setConfigStale(configStale);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
