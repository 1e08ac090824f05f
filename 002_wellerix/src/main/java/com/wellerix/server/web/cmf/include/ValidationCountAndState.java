/*
 * Renders a localized sentence giving how many validations are in one state. render and
 * renderNoFlush store count and state in the shared ImplData, have the template manager build
 * ValidationCountAndStateImpl from it, write the output and then reset the proxy. The optional key
 * must be set with setI18nKey before rendering, and every argument applies to one render only.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.Validation;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(signature="6AE0E599A3259035D2B9B0A107938118", requiredArguments={@org.jamon.annotations.Argument(name="count", type="int"), @org.jamon.annotations.Argument(name="state", type="ValidationState")}, optionalArguments={@org.jamon.annotations.Argument(name="i18nKey", type="String")})
public class ValidationCountAndState
  extends org.jamon.AbstractTemplateProxy
{
  public ValidationCountAndState(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ValidationCountAndState(String p_path)
  {
    super(p_path);
  }
  
  public ValidationCountAndState()
  {
    super("/com/wellerix/server/web/cmf/include/ValidationCountAndState");
  }
  
  // Argument holder read by the implementation's constructor; the optional key carries a flag
  // recording whether any caller supplied it.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setCount(int p_count)
    {
      m_count = p_count;
    }
    
    public int getCount()
    {
      return m_count;
    }
    
    private int m_count;
    public void setState(Validation.ValidationState p_state) {
      m_state = p_state;
    }
    
    public Validation.ValidationState getState() {
      return m_state;
    }
    
    private Validation.ValidationState m_state;
    public void setI18nKey(String p_i18nKey) {
      m_i18nKey = p_i18nKey;
      // The flag, not a null check, marks the key as given, so an explicitly set null key is kept
      // instead of being replaced by the default.
      m_i18nKey__IsNotDefault = true;
    }
    
    public String getI18nKey() {
      return m_i18nKey;
    }
    
    public boolean getI18nKey__IsNotDefault() {
      return m_i18nKey__IsNotDefault;
    }
    
    private String m_i18nKey;
    private boolean m_i18nKey__IsNotDefault;
  }
  
  public static interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  protected String i18nKey;
  // Fluent; the key lands in the current holder, so it affects only the next render and is
  // discarded by the reset that ends that render.
  public final ValidationCountAndState setI18nKey(String p_i18nKey)
  {
    getImplData().setI18nKey(p_i18nKey);
    return this;
  }
  
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      // Builds the given class through its (TemplateManager, ImplData) constructor; unchecked
      // exceptions pass through, while checked reflection failures such as a missing constructor
      // are wrapped in RuntimeException.
      return (org.jamon.AbstractTemplateImpl)p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new ValidationCountAndStateImpl(getTemplateManager(), getImplData());
  }
  
  // Captures count and state for later; renderTo goes through render, so the writer is flushed.
  public org.jamon.Renderer makeRenderer(final int count, final Validation.ValidationState state)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ValidationCountAndState.this.render(jamonWriter, count, state);
      }
    };
  }
  
  public void render(Writer jamonWriter, int p_count, Validation.ValidationState p_state) throws IOException
  {
    renderNoFlush(jamonWriter, p_count, p_state);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, int p_count, Validation.ValidationState p_state) throws IOException
  {
    ImplData implData = getImplData();
    implData.setCount(p_count);
    implData.setState(p_state);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
