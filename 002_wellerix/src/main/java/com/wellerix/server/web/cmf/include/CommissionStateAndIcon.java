/*
 * Proxy for a template that shows a commission state, optionally with its text. Callers set the
 * optional flags through the chained setters, then call render or renderNoFlush with the state.
 * The state and flags are stored in an ImplData, the template manager builds the implementation
 * from that data, the implementation writes the output, and reset() runs afterwards. For each
 * optional flag, ImplData records whether it was set explicitly, so the implementation applies
 * defaults only to flags left unset.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.CommissionState;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(signature="0D78BB3C9E543262060311FCF15DE238", requiredArguments={@org.jamon.annotations.Argument(name="commissionState", type="CommissionState")}, optionalArguments={@org.jamon.annotations.Argument(name="showText", type="boolean"), @org.jamon.annotations.Argument(name="showCommissioned", type="boolean")})
public class CommissionStateAndIcon
  extends org.jamon.AbstractTemplateProxy
{
  
  protected boolean showText;
  protected boolean showCommissioned;
  
  public CommissionStateAndIcon(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected CommissionStateAndIcon(String p_path)
  {
    super(p_path);
  }

  public CommissionStateAndIcon()
  {
    super("/com/wellerix/server/web/cmf/include/CommissionStateAndIcon");
  }
  
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private CommissionState m_commissionState;
    public void setCommissionState(CommissionState p_commissionState)
    {
      m_commissionState = p_commissionState;
    }
    public CommissionState getCommissionState()
    {
      return m_commissionState;
    }
    private boolean m_showText;
    public void setShowText(boolean p_showText)
    {
      m_showText = p_showText;
      // Any call marks the flag as explicit, even with false, so setShowText(false) keeps the text
      // hidden instead of being replaced by the implementation's default of true.
      m_showText__IsNotDefault = true;
    }
    public boolean getShowText()
    {
      return m_showText;
    }
    private boolean m_showText__IsNotDefault;
    public boolean getShowText__IsNotDefault()
    {
      return m_showText__IsNotDefault;
    }
    
    private boolean m_showCommissioned;
    public void setShowCommissioned(boolean p_showCommissioned)
    {
      m_showCommissioned = p_showCommissioned;
      m_showCommissioned__IsNotDefault = true;
    }
    public boolean getShowCommissioned()
    {
      return m_showCommissioned;
    }
    private boolean m_showCommissioned__IsNotDefault;
    public boolean getShowCommissioned__IsNotDefault()
    {
      return m_showCommissioned__IsNotDefault;
    }
    
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    void renderNoFlush(Writer jamonWriter) throws IOException;
    
  }
  
  // Supplies this template's own ImplData type, which is what lets the cast in getImplData
  // succeed.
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
  
  // Returns this so calls can be chained before rendering, e.g.
  // setShowText(false).setShowCommissioned(true).
  public final CommissionStateAndIcon setShowText(boolean p_showText)
  {
    getImplData().setShowText(p_showText);
    return this;
  }
  
  public final CommissionStateAndIcon setShowCommissioned(boolean p_showCommissioned)
  {
    getImplData().setShowCommissioned(p_showCommissioned);
    return this;
  }

  // Builds a given implementation class through its (TemplateManager, ImplData) constructor.
  // Runtime exceptions are rethrown as they are; checked reflection failures are wrapped in a
  // RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return  p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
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
    return new CommissionStateAndIconImpl(getTemplateManager(), getImplData());
  }
  
  // The state is captured now, but rendering waits until renderTo, which goes through render and
  // so also flushes.
  public org.jamon.Renderer makeRenderer(final CommissionState commissionState)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        render(jamonWriter, commissionState);
      }
    };
  }
  
  public void render(final Writer jamonWriter, final CommissionState commissionState)
    throws IOException
  {
    renderNoFlush(jamonWriter, commissionState);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final Writer jamonWriter, final CommissionState commissionState)
    throws IOException
  {
    ImplData implData = getImplData();
    // The state must be stored before the implementation is constructed, because the
    // implementation copies every value in its constructor.
    implData.setCommissionState(commissionState);
    
    CommissionStateAndIcon.Intf instance =
      (CommissionStateAndIcon.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // If rendering throws, this reset() call is never reached.
    reset();
  }
}
