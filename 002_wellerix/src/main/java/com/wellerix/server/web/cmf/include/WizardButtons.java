/*
 * Holds the optional arguments for one render of a wizard step's buttons and has the template
 * manager build an implementation from them. With no required arguments, the render methods take
 * only a writer; any values are set beforehand through chained setters. Each setter records that
 * its value was given, so the implementation can tell an explicit false or null from an unset one.
 * After each render the data resets, so the setters affect only the next render.
 */
package com.wellerix.server.web.cmf.include;

import java.io.IOException;

/**
 * Proxy for the buttons at the foot of a wizard step: an optional skip button, the continue button
 * and an optional quit button. All arguments are optional.
 */
@org.jamon.annotations.Template(
  signature="7BA5E4BAC7B253AEF54E7FED67AE9510",
  optionalArguments={@org.jamon.annotations.Argument(name="skipEnabled", type="boolean"), @org.jamon.annotations.Argument(name="continueLabel", type="String"), @org.jamon.annotations.Argument(name="quitEnabled", type="boolean")}
)
public class WizardButtons
  extends org.jamon.AbstractTemplateProxy
{

  // Each value has a companion flag that only its setter sets, marking it as given.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setSkipEnabled(boolean skipEnabled)
    {
      m_skipEnabled = skipEnabled;
      // The flag is set even when the value passed is the same as the field's starting value, such
      // as false.
      m_skipEnabled__IsNotDefault = true;
    }
    private boolean m_skipEnabled;
    public boolean getSkipEnabled() { return m_skipEnabled; }
    private boolean m_skipEnabled__IsNotDefault;
    public boolean getSkipEnabled__IsNotDefault() { return m_skipEnabled__IsNotDefault; }

    public void setContinueLabel(String continueLabel)
    {
      m_continueLabel = continueLabel;
      // An explicit null label still counts as given.
      m_continueLabel__IsNotDefault = true;
    }
    private String m_continueLabel;
    public String getContinueLabel() { return m_continueLabel; }
    private boolean m_continueLabel__IsNotDefault;
    public boolean getContinueLabel__IsNotDefault() { return m_continueLabel__IsNotDefault; }

    public void setQuitEnabled(boolean quitEnabled)
    {
      m_quitEnabled = quitEnabled;
      m_quitEnabled__IsNotDefault = true;
    }
    private boolean m_quitEnabled;
    public boolean getQuitEnabled() { return m_quitEnabled; }
    private boolean m_quitEnabled__IsNotDefault;
    public boolean getQuitEnabled__IsNotDefault() { return m_quitEnabled__IsNotDefault; }
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter) throws IOException;
  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() { return new ImplData(); }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  public WizardButtons(org.jamon.TemplateManager p_manager) { super(p_manager); }

  protected WizardButtons(String p_path) { super(p_path); }

  public WizardButtons()
  {
    super("/com/wellerix/server/web/cmf/include/WizardButtons");
  }

  // Returns this proxy so calls can be chained, as in new
  // WizardButtons().setSkipEnabled(true).render(w).
  public final WizardButtons setSkipEnabled(boolean p_skipEnabled)
  {
    getImplData().setSkipEnabled(p_skipEnabled);
    return this;
  }

  public final WizardButtons setContinueLabel(String p_continueLabel)
  {
    getImplData().setContinueLabel(p_continueLabel);
    return this;
  }

  public final WizardButtons setQuitEnabled(boolean p_quitEnabled)
  {
    getImplData().setQuitEnabled(p_quitEnabled);
    return this;
  }

  // Needs a public (TemplateManager, ImplData) constructor on the given class; runtime exceptions
  // are rethrown as they are.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, WizardButtons.ImplData.class }).newInstance(getTemplateManager(), getImplData());
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      // Checked reflection failures, such as a missing constructor, are wrapped so the method
      // declares no checked exceptions.
      throw new RuntimeException(e);
    }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Passes the same data object that the setters wrote into.
    return new WizardButtonsImpl(getTemplateManager(), getImplData());
  }

  // Nothing is captured here: values set before renderTo is called are the ones used.
  public org.jamon.Renderer makeRenderer() {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter) throws IOException {
        WizardButtons.this.render(jamonWriter);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter) throws IOException {
    renderNoFlush(jamonWriter);
    // Flushing after the write sets this apart from renderNoFlush.
    jamonWriter.flush();
  }

  // Builds the implementation from whatever the setters stored.
  public void renderNoFlush(final java.io.Writer jamonWriter) throws IOException {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the data, so settings from this render do not leak into the next; it is skipped if
    // the implementation throws.
    reset();
  }
}
