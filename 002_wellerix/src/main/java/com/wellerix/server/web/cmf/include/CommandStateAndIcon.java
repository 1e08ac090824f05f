/*
 * Serves as the Jamon proxy for a fragment that renders a command's state text and icon, taking a
 * state string and active and success flags. showIcon and showState are optional and are set
 * through the fluent setters before render, and their IsNotDefault flags let the implementation
 * tell an unset value from an explicit false. renderNoFlush copies the three required arguments
 * into the proxy's ImplData, has the template manager build a CommandStateAndIconImpl bound to
 * that data, writes through it, then calls reset. One ImplData per proxy means a second render on
 * the same instance reuses any optional values that reset has not cleared.
 */
package com.wellerix.server.web.cmf.include;

import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;

/**
 * Declares three required arguments and two optional boolean ones; the required order matches
 * render's parameters.
 */
@org.jamon.annotations.Template
(
    signature="EDFA7DBA048B4182B1E7A842ECCF27EA",
    requiredArguments={
        @org.jamon.annotations.Argument(name="state", type="String"),
        @org.jamon.annotations.Argument(name="isActive", type="boolean"),
        @org.jamon.annotations.Argument(name="isSuccess", type="boolean")
    },
    optionalArguments={
        @org.jamon.annotations.Argument(name="showIcon", type="boolean"),
        @org.jamon.annotations.Argument(name="showState", type="boolean")
    }
)
public class CommandStateAndIcon
  extends AbstractTemplateProxy
{
  // The template manager passed here later constructs the implementation.
  public CommandStateAndIcon(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass supply its own template path.
  protected CommandStateAndIcon(String p_path)
  {
    super(p_path);
  }

  // Binds to this template's own path.
  public CommandStateAndIcon()
  {
    super("/com/wellerix/server/web/cmf/include/CommandStateAndIcon");
  }

  //
  // Template data
  //
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    /**
     * The state string is stored as given, with no check for null or empty.
     */
    public void setState(String p_state)
    {
      m_state = p_state;
    }
    private String m_state;
    public String getState() { return m_state; }

    /**
     * Required flags have no IsNotDefault marker, because renderNoFlush always sets them.
     */
    public void setIsActive(boolean p_isActive)
    {
      m_isActive = p_isActive;
    }
    private boolean m_isActive;
    public boolean getIsActive() { return m_isActive; }

    public void setIsSuccess(boolean p_isSuccess)
    {
      m_isSuccess = p_isSuccess;
    }
    private boolean m_isSuccess;
    public boolean getIsSuccess() { return m_isSuccess; }

    /**
     * Marks the value as explicit, so the implementation's default cannot replace it, even when it
     * is false.
     */
    public void setShowIcon(boolean p_showIcon)
    {
      m_showIcon = p_showIcon;
      m_showIcon__IsNotDefault = true;
    }
    private boolean m_showIcon;
    public boolean getShowIcon() { return m_showIcon; }
    private boolean m_showIcon__IsNotDefault;
    public boolean getShowIcon__IsNotDefault() { return m_showIcon__IsNotDefault; }

    /**
     * Works like setShowIcon: setting it marks the value as explicit.
     */
    public void setShowState(boolean p_showState)
    {
      m_showState = p_showState;
      m_showState__IsNotDefault = true;
    }
    private boolean m_showState;
    public boolean getShowState() { return m_showState; }
    private boolean m_showState__IsNotDefault;
    public boolean getShowState__IsNotDefault() { return m_showState__IsNotDefault; }
  }
  // Returns this subclass so the cast in getImplData succeeds.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  protected boolean showIcon;
  // Chainable; it must be called before render for the value to take effect.
  public final CommandStateAndIcon setShowIcon(boolean p_showIcon)
  {
    getImplData().setShowIcon(p_showIcon);
    return this;
  }

  protected boolean showState;
  // Chainable and subject to the same ordering rule as setShowIcon.
  public final CommandStateAndIcon setShowState(boolean p_showState)
  {
    getImplData().setShowState(p_showState);
    return this;
  }


  // Builds an implementation through its (TemplateManager, ImplData) constructor, letting runtime
  // exceptions through and wrapping checked ones in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object [] { getTemplateManager(), getImplData() } );
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    // Builds the implementation directly, without reflection.
    return new CommandStateAndIconImpl(getTemplateManager(), getImplData());
  }

  // The state and both flags are captured when this is called, and they are used, with a flush,
  // only when renderTo runs.
  public org.jamon.Renderer makeRenderer(final String state, final boolean isActive, final boolean isSuccess)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        CommandStateAndIcon.this.render(jamonWriter, state, isActive, isSuccess);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final String state, final boolean isActive, final boolean isSuccess)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, state, isActive, isSuccess);
    // Flushes after the fragment has been written.
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final String state, final boolean isActive, final boolean isSuccess)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // Must happen before constructImpl, because the implementation reads ImplData when it is
    // constructed.
    implData.setState(state);
    implData.setIsActive(isActive);
    implData.setIsSuccess(isSuccess);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs after a successful render so the proxy can be reused.
    reset();
  }

  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

}
