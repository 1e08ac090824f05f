/*
 * Serves as the entry point for rendering the page shown when the license is disabled, a template
 * three levels deep under WizardBase. It takes no required arguments, so its render methods only
 * have the template manager build a DisabledLicenseImpl around the shared ImplData, write its
 * output and call reset(). Optional values such as loggedIn and selectedAppTab are set on the
 * ImplData inherited from WizardBase.ImplData. The makeParentRenderer form lets a WizardBase frame
 * draw this page as its child content.
 */
package com.wellerix.server.web.cmf;

@org.jamon.annotations.Template(
  signature="23E229FD3BCB9B10FCF93BCAA100BD2A",
  inheritanceDepth = 3,
  optionalArguments = 
  {
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")
  },
  methods = 
  {
    @org.jamon.annotations.Method(name = "wizardHelpBoilerplate"),
    @org.jamon.annotations.Method(name = "renderProgress"),
    @org.jamon.annotations.Method(name = "renderBackButton"),
    @org.jamon.annotations.Method(name = "title"),
    @org.jamon.annotations.Method(name = "renderPagination", requiredArguments = 
    {
      @org.jamon.annotations.Argument(name = "pageCount", type = "int")
    }),
    @org.jamon.annotations.Method(name = "renderSpinner"),
    @org.jamon.annotations.Method(name = "renderFakePagination2", requiredArguments = 
    {
      @org.jamon.annotations.Argument(name = "currentIndex", type = "int"),
      @org.jamon.annotations.Argument(name = "totalPageCount", type = "int")
    }),
    @org.jamon.annotations.Method(name = "renderWizardButtons", requiredArguments = 
    {
      @org.jamon.annotations.Argument(name = "pageCount", type = "int")
    }),
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderReview")
  }
)
public class DisabledLicense
  extends com.wellerix.server.web.cmf.WizardBase
{
  public DisabledLicense(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected DisabledLicense(String p_path)
  {
    super(p_path);
  }
  public DisabledLicense()
  {
    super("/com/wellerix/server/web/cmf/DisabledLicense");
  }
  
  // Adds no fields; every argument this page takes is held by the inherited WizardBase ImplData.
  public static class ImplData extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {
    
  }
  public static interface Intf
    extends com.wellerix.server.web.cmf.WizardBase.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // Returns the subclass so that the cast in getImplData succeeds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    // The given class needs a public (TemplateManager, ImplData) constructor. Runtime exceptions
    // are rethrown as they are, and checked reflection failures are wrapped in RuntimeException.
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager .class, ImplData .class})
        .newInstance(getTemplateManager(), getImplData());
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
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new DisabledLicenseImpl(getTemplateManager(), getImplData());
  }
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        DisabledLicense.this.render(jamonWriter);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    // render adds a flush after the full page; renderNoFlush leaves flushing to the caller.
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Not reached if the page throws, as there is no finally block.
    reset();
  }
  public com.wellerix.server.web.cmf.WizardBase.ParentRenderer makeParentRenderer()
  {
    return new com.wellerix.server.web.cmf.WizardBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Writes without flushing so the wrapping frame controls when output leaves the writer.
        DisabledLicense.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
