/*
 * Proxy for the host selection step template, one inheritance level below WizardStepBase. Callers
 * may first set any of five optional values through the chainable setters, which write into the
 * shared ImplData. They then call render or renderNoFlush, or use a renderer from makeRenderer or
 * makeParentRenderer, passing the three required values. renderNoFlush adds those to the same
 * ImplData, has the TemplateManager build the implementation, and resets the proxy afterwards. The
 * implementation built by constructImpl() is HostSelectionStepImpl.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.web.cmf.wizard.WizardStepBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * Three arguments are required and five are optional; inheritanceDepth=1 matches the single level
 * below the parent template given by the extends clause.
 */
@Template(signature="B93AA72B3C96B76D7D88041FDA33E199",
          requiredArguments={ 
            @Argument(name="checkC6NodeLimit",type="boolean"),
            @Argument(name="allC6Usage",type="int"),
            @Argument(name="c6NodeLimit",type="int"),
          },
          optionalArguments={
          @Argument(name="existingHostsMessage",type="String"), 
@Argument(name="title",type="String"), 
@Argument(name="newHostsMessage",type="String"), 
@Argument(name="message",type="String"), 
@Argument(name="hasExistingHosts",type="boolean")
}, inheritanceDepth=1)
public class HostSelectionStep
  extends WizardStepBase
{
  protected String existingHostsMessage;
  protected String title;
  protected String newHostsMessage;
  protected String message;
  protected boolean hasExistingHosts;

  public HostSelectionStep(TemplateManager p_manager) { super(p_manager); }
  protected HostSelectionStep(String p_path) { super(p_path); }
  public HostSelectionStep() { super("/com/wellerix/server/web/cmf/wizard/hosts/HostSelectionStep"); }
  
  // Holds every argument for one render. Required fields carry no flag because renderNoFlush
  // always sets them. Each optional field has an __IsNotDefault flag, so the implementation can
  // tell a caller-supplied value from an untouched default.
  public static class ImplData
    extends WizardStepBase.ImplData
  {
    private boolean m_checkC6NodeLimit; // Whether to check the C6 node limit
    private int m_allC6Usage;
    private int m_c6NodeLimit;
    
    private String m_existingHostsMessage;
    private boolean m_existingHostsMessage__IsNotDefault;
    private String m_title;
    private boolean m_title__IsNotDefault;
    private String m_newHostsMessage;
    private boolean m_newHostsMessage__IsNotDefault;
    private String m_message;
    private boolean m_message__IsNotDefault;
    private boolean m_hasExistingHosts;
    private boolean m_hasExistingHosts__IsNotDefault;

    public void setCheckC6NodeLimit(boolean checkC6NodeLimit) { this.m_checkC6NodeLimit = checkC6NodeLimit; }
    public boolean getCheckC6NodeLimit() { return m_checkC6NodeLimit; }
    
    public void setAllC6Usage(int allC6Usage) { this.m_allC6Usage = allC6Usage; }
    public int getAllC6Usage() { return m_allC6Usage; }
    
    public void setC6NodeLimit(int c6NodeLimit) { this.m_c6NodeLimit = c6NodeLimit; }
    public int getC6NodeLimit() { return m_c6NodeLimit; }
    
    /**
     * Every optional setter sets its flag to true whatever the value. For example,
     * setExistingHostsMessage(null) still counts as supplied: the getter returns null and the flag
     * getter returns true, while an untouched field keeps its flag false.
     */
    public void setExistingHostsMessage(String existingHostsMessage) { this.m_existingHostsMessage = existingHostsMessage; this.m_existingHostsMessage__IsNotDefault = true; }
    public String getExistingHostsMessage() { return m_existingHostsMessage; }
    public boolean getExistingHostsMessage__IsNotDefault() { return m_existingHostsMessage__IsNotDefault; }
    public void setTitle(String title) { this.m_title = title; this.m_title__IsNotDefault = true; }
    public String getTitle() { return m_title; }
    public boolean getTitle__IsNotDefault() { return m_title__IsNotDefault; }
    public void setNewHostsMessage(String newHostsMessage) { this.m_newHostsMessage = newHostsMessage; this.m_newHostsMessage__IsNotDefault = true; }
    public String getNewHostsMessage() { return m_newHostsMessage; }
    public boolean getNewHostsMessage__IsNotDefault() { return m_newHostsMessage__IsNotDefault; }
    public void setMessage(String message) { this.m_message = message; this.m_message__IsNotDefault = true; }
    public String getMessage() { return m_message; }
    public boolean getMessage__IsNotDefault() { return m_message__IsNotDefault; }
    public void setHasExistingHosts(boolean hasExistingHosts) { this.m_hasExistingHosts = hasExistingHosts; this.m_hasExistingHosts__IsNotDefault = true; }
    public boolean getHasExistingHosts() { return m_hasExistingHosts; }
    public boolean getHasExistingHosts__IsNotDefault() { return m_hasExistingHosts__IsNotDefault; }
  }
  
  public static abstract interface Intf
    extends WizardStepBase.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  // Makes this proxy's data object the richer ImplData, which the cast in getImplData depends on.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  
  // Each fluent setter returns this so calls chain, e.g. setTitle(t).setMessage(m) before a render
  // call.
  public final HostSelectionStep setExistingHostsMessage(String p_existingHostsMessage)
  {
    getImplData().setExistingHostsMessage(p_existingHostsMessage);
    return this;
  }
  
  public final HostSelectionStep setTitle(String p_title)
  {
    getImplData().setTitle(p_title);
    return this;
  }
  
  public final HostSelectionStep setNewHostsMessage(String p_newHostsMessage)
  {
    getImplData().setNewHostsMessage(p_newHostsMessage);
    return this;
  }
  
  public final HostSelectionStep setMessage(String p_message)
  {
    getImplData().setMessage(p_message);
    return this;
  }
  
  public final HostSelectionStep setHasExistingHosts(boolean p_hasExistingHosts)
  {
    getImplData().setHasExistingHosts(p_hasExistingHosts);
    return this;
  }
  
  // Reflective construction needs a public constructor taking (TemplateManager, ImplData).
  // RuntimeExceptions pass through unchanged, and checked exceptions from lookup or instantiation
  // are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return (AbstractTemplateImpl)p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  protected AbstractTemplateImpl constructImpl() { return new HostSelectionStepImpl(getTemplateManager(), getImplData()); }
  
  // The three required values are captured now, but nothing is written until renderTo runs.
  // renderTo calls render and so also flushes.
  public Renderer makeRenderer(final boolean checkC6NodeLimit, final int allC6Usage, final int c6NodeLimit) { return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException {
        HostSelectionStep.this.render(jamonWriter, checkC6NodeLimit, allC6Usage, c6NodeLimit);
      }
    }; }
  
  public void render(Writer jamonWriter, boolean checkC6NodeLimit, int allC6Usage, int c6NodeLimit) throws IOException {
    renderNoFlush(jamonWriter, checkC6NodeLimit, allC6Usage, c6NodeLimit);
    jamonWriter.flush();
  }
  
  // The required values join any optional values already set in the same ImplData. They must be
  // there before constructImpl, since the implementation is built from that data.
  public void renderNoFlush(Writer jamonWriter, boolean checkC6NodeLimit, int allC6Usage, int c6NodeLimit) throws IOException {
    ImplData implData = getImplData();
    implData.setCheckC6NodeLimit(checkC6NodeLimit);
    implData.setAllC6Usage(allC6Usage);
    implData.setC6NodeLimit(c6NodeLimit);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // renderChild writes this step through renderNoFlush with the three values captured here,
  // leaving any flushing to its caller.
  public WizardStepBase.ParentRenderer makeParentRenderer(final boolean checkC6NodeLimit, final int allC6Usage, final int c6NodeLimit) { return new WizardStepBase.ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter) throws IOException {
        HostSelectionStep.this.renderNoFlush(jamonWriter, checkC6NodeLimit, allC6Usage, c6NodeLimit);
      }
    }; }
}
