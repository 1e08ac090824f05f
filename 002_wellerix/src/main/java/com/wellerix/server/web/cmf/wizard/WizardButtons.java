/*
 * Renders the wizard's bottom button bar through Jamon, with one optional int argument,
 * startIndex. A caller may set startIndex on the proxy, then calls render or renderNoFlush. The
 * TemplateManager builds a WizardButtonsImpl that is bound to this proxy's ImplData, and that
 * implementation writes the HTML. Afterwards reset() replaces the argument data, so a value set
 * for one render does not carry into the next.
 */
package com.wellerix.server.web.cmf.wizard;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature="0E96C0418E6C27531A3144408DB68B1C", optionalArguments={@Argument(name="startIndex", type="int")}, methods={@Method(name="renderPagination2", requiredArguments={@Argument(name="startIndex", type="int")})})
public class WizardButtons
  extends AbstractTemplateProxy
{
  
  protected int startIndex;
    
  
  public static class ImplData extends AbstractTemplateProxy.ImplData
  {
    
    /**
     * Setting any value, even 0, raises the flag. The implementation checks the flag, not the
     * value, to decide whether to apply the default.
     */
    public void setStartIndex(int p_startIndex)
    { m_startIndex = p_startIndex; m_startIndex__IsNotDefault = true;
    }
    private int m_startIndex;
    public int getStartIndex()
    { return m_startIndex;
    }
    private boolean m_startIndex__IsNotDefault;
    public boolean getStartIndex__IsNotDefault()
    { return m_startIndex__IsNotDefault;
    }
    
  }
  
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Returns this so calls can chain, for example new
  // WizardButtons(manager).setStartIndex(2).render(writer).
  public final WizardButtons setStartIndex(int p_startIndex)
  {
    getImplData().setStartIndex(p_startIndex);
    return this;
  }
  
  public WizardButtons(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected WizardButtons(String p_path)
  {
    super(p_path);
  }
  
  public WizardButtons()
  {
    super("/com/wellerix/server/web/cmf/wizard/WizardButtons");
  }
  
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // The implementation class must declare a public constructor taking exactly
      // (TemplateManager, WizardButtons.ImplData). Checked reflection failures such as
      // NoSuchMethodException are wrapped in RuntimeException, while runtime exceptions pass
      // through unchanged.
      return p_class.getConstructor(new Class [] { TemplateManager.class, WizardButtons.ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new WizardButtonsImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        WizardButtons.this.render(jamonWriter);
      }
    };
  }
  
  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    // Flushing here is the only difference from renderNoFlush, which suits output embedded in a
    // larger page.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    WizardButtons.Intf instance = ((WizardButtons.Intf) getTemplateManager().constructImpl(this));
    instance.renderNoFlush(jamonWriter);
    this.reset();
  }
}
