/*
 * Renders the dialog that offers to start a trial license, with the trial length in days and a
 * product link as its two required inputs. Each render call stores both values in the nested
 * ImplData, then asks the template manager for an implementation object, which reads them back and
 * writes the HTML to the given Writer; the proxy is then reset. The entry points differ only in
 * flushing: render flushes and renderNoFlush does not, makeRenderer defers render for later use,
 * and makeParentRenderer hands renderNoFlush to the ModalDialogBase parent layout. The optional
 * dialog settings come from ModalDialogBase.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.Renderer;
import org.jamon.TemplateManager;

@SuppressWarnings("all")
@org.jamon.annotations.Template(
  signature="110A5F074A45A2E6E8A38DF8230F27EB",
  requiredArguments={@org.jamon.annotations.Argument(name="durationDays", type="int"), @org.jamon.annotations.Argument(name="productUrl", type="String")},
  optionalArguments={@org.jamon.annotations.Argument(name="focusFooterButton", type="boolean"), @org.jamon.annotations.Argument(name="destroyOnClose", type="boolean"), @org.jamon.annotations.Argument(name="id", type="String"), @org.jamon.annotations.Argument(name="defaultVisible", type="boolean"), @org.jamon.annotations.Argument(name="showCloseButton", type="boolean"), @org.jamon.annotations.Argument(name="dialogClass", type="String")},
  methods={@org.jamon.annotations.Method(name="footer"), @org.jamon.annotations.Method(name="title"), @org.jamon.annotations.Method(name="cancelButton"), @org.jamon.annotations.Method(name="closeButton", optionalArguments={@org.jamon.annotations.Argument(name="clazz", type="String")}), @org.jamon.annotations.Method(name="end"), @org.jamon.annotations.Method(name="dismissButton", requiredArguments={@org.jamon.annotations.Argument(name="label", type="String"), @org.jamon.annotations.Argument(name="clazz", type="String")})},
  inheritanceDepth=1
)
public class LicenseBeginTrialDialog
  extends ModalDialogBase
{
  // Holds the arguments for one render. On top of the inherited dialog settings it carries the two
  // required values, which stay 0 and null until a setter runs; renderNoFlush sets both on every
  // call.
  public static class ImplData
    extends ModalDialogBase.ImplData
  {
    private int m_durationDays;
    
    public void setDurationDays(int durationDays)
    {
      m_durationDays = durationDays;
    }
    
    public int getDurationDays()
    {
      return m_durationDays;
    }
    
    private String m_productUrl;
    
    public void setProductUrl(String productUrl)
    {
      m_productUrl = productUrl;
    }
    
    public String getProductUrl()
    {
      return m_productUrl;
    }
  }
  
  public LicenseBeginTrialDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Takes a template path directly and is meant for subclasses; the no-argument constructor below
  // passes this template's own path.
  protected LicenseBeginTrialDialog(String p_path)
  {
    super(p_path);
  }
  

  public LicenseBeginTrialDialog() { super("/com/wellerix/server/web/cmf/LicenseBeginTrialDialog"); }
  
  // Both arguments must be stored before constructImpl, because the implementation copies them out
  // of ImplData in its constructor. A null productUrl is passed through without a check.
  public void renderNoFlush(Writer jamonWriter, int durationDays, String productUrl) throws IOException
  {
    ImplData implData = getImplData();
    implData.setDurationDays(durationDays);
    implData.setProductUrl(productUrl);
    // The template manager calls back into one of this class's constructImpl methods, which build
    // a LicenseBeginTrialDialogImpl around the current ImplData.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Replaces the stored ImplData after rendering, so values from this call do not carry into the
    // next use of the proxy.
    reset();
  }
  
  public interface Intf
    extends ModalDialogBase.Intf
  {
    void renderNoFlush(Writer paramWriter)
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
  
  // Instantiates the given implementation class through its (TemplateManager, ImplData) constructor.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // getConstructor needs an exact match, so the class must declare a public constructor taking
      // TemplateManager and this class's nested ImplData, as LicenseBeginTrialDialogImpl does.
      // Checked reflection failures are wrapped in RuntimeException, and unchecked ones pass
      // through as thrown.
      return (AbstractTemplateImpl)p_class.getConstructor(TemplateManager.class, ImplData.class).newInstance(getTemplateManager(), getImplData());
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
  
  // The renderer captures both arguments now and runs the full flushing render only when renderTo
  // is called. For example, makeRenderer(30, url) renders the same 30-day dialog each time it is
  // used.
  public Renderer makeRenderer(final int durationDays, final String productUrl)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException
      {
        LicenseBeginTrialDialog.this.render(jamonWriter, durationDays, productUrl);
      }
    };
  }
  
  public void render(Writer jamonWriter, int durationDays, String productUrl) throws IOException
  {
    renderNoFlush(jamonWriter, durationDays, productUrl);
    // Flushing after the unflushed render is the only difference from renderNoFlush.
    jamonWriter.flush();
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new LicenseBeginTrialDialogImpl(getTemplateManager(), getImplData());
  }
  

  // Lets the ModalDialogBase layout render this dialog as its child. renderChild skips the flush,
  // so the surrounding output decides when to flush.
  public ParentRenderer makeParentRenderer(final int durationDays, final String productUrl)
  {
    return new ModalDialogBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter) throws IOException
      {
        LicenseBeginTrialDialog.this.renderNoFlush(jamonWriter, durationDays, productUrl);
      }
    };
  }
}
