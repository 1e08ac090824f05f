/*
 * Holds the arguments for the nameservice delete wizard page and hands rendering to
 * NameserviceDeleteWizardImpl. A caller passes a NameserviceInfo and a return URL to render,
 * renderNoFlush, makeRenderer or makeParentRenderer. All four end in renderNoFlush, which stores
 * both values in the proxy's single ImplData, asks the TemplateManager to build the implementation
 * from that holder, renders, and then calls reset. The variants differ only in who flushes the
 * writer and when the work runs. Each call overwrites the arguments of the previous one.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.server.web.cmf.WizardBase;

import java.io.IOException;
import java.io.Writer;

/**
 * Records the template's required and optional arguments and the inner methods it may override.
 * loggedIn and selectedAppTab are optional and are not declared in the ImplData below, which adds
 * only the two required arguments.
 */
@org.jamon.annotations.Template(
  signature="AF8C28CF1A95B0DE50E4707E0E9D7B23",
  inheritanceDepth=3,
  requiredArguments={ @org.jamon.annotations.Argument(name="nameserviceInfo", type="NameserviceInfo"), @org.jamon.annotations.Argument(name="returnUrl", type="String")},
  optionalArguments={ @org.jamon.annotations.Argument(name="loggedIn", type="boolean"), @org.jamon.annotations.Argument(name="selectedAppTab", type="String")},
  methods={
    @org.jamon.annotations.Method(name="wizardHelpBoilerplate", optionalArguments={}, requiredArguments={}),
    @org.jamon.annotations.Method(name="renderProgress", optionalArguments={}, requiredArguments={}),
    @org.jamon.annotations.Method(name="renderBackButton", optionalArguments={}, requiredArguments={}),
    @org.jamon.annotations.Method(name="title", optionalArguments={}, requiredArguments={}),
    @org.jamon.annotations.Method(name="renderPagination", optionalArguments={}, requiredArguments={@org.jamon.annotations.Argument(name="pageCount", type="int")}),
    @org.jamon.annotations.Method(name="renderSpinner", optionalArguments={}, requiredArguments={}),
    @org.jamon.annotations.Method(name="renderFakePagination2", optionalArguments={}, requiredArguments={@org.jamon.annotations.Argument(name="currentIndex", type="int"), @org.jamon.annotations.Argument(name="totalPageCount", type="int")}),
    @org.jamon.annotations.Method(name="renderWizardButtons", optionalArguments={}, requiredArguments={@org.jamon.annotations.Argument(name="pageCount", type="int")}),
    @org.jamon.annotations.Method(name="bodyclass", optionalArguments={}, requiredArguments={}),
    @org.jamon.annotations.Method(name="renderReview", optionalArguments={}, requiredArguments={})})
public class NameserviceDeleteWizard
  extends WizardBase
{
  public NameserviceDeleteWizard(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected NameserviceDeleteWizard(String p_path)
  {
    super(p_path);
  }

  // Names the template by a resource path that matches this class's package and name.
  public NameserviceDeleteWizard()
  {
    super("/com/wellerix/server/web/cmf/hdfs/NameserviceDeleteWizard");
  }

  // Argument holder shared by this proxy and the implementation. renderNoFlush fills it, and the
  // implementation's constructor reads it once.
  public static class ImplData extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {
    public void setNameserviceInfo(NameserviceInfo nameserviceInfo)
    {
      m_nameserviceInfo = nameserviceInfo;
    }
    private NameserviceInfo m_nameserviceInfo;
    public NameserviceInfo getNameserviceInfo()
    {
      return m_nameserviceInfo;
    }

    public void setReturnUrl(String returnUrl)
    {
      m_returnUrl = returnUrl;
    }
    private String m_returnUrl;
    public String getReturnUrl()
    {
      return m_returnUrl;
    }

  }
  public static interface Intf
    extends WizardBase.Intf
  {

    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  // Supplies the subclass holder so the cast in getImplData succeeds; a base-typed holder would
  // make that cast throw ClassCastException.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Builds an implementation of the given class by reflection, so that class needs a public
  // (TemplateManager, ImplData) constructor. Runtime exceptions pass through unchanged, while
  // checked reflection failures are wrapped in a RuntimeException, such as a missing constructor
  // or one that throws.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  // The default path builds the fixed implementation class directly, with no reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new NameserviceDeleteWizardImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments now but renders only when renderTo is called. That call goes through
  // render, so it also flushes the writer.
  public org.jamon.Renderer makeRenderer(final NameserviceInfo nameserviceInfo, final String returnUrl)
  {
    return new org.jamon.AbstractRenderer() {

      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        NameserviceDeleteWizard.this.render(jamonWriter, nameserviceInfo, returnUrl);
      }
    };
  }

  public void render(Writer jamonWriter, NameserviceInfo nameserviceInfo, String returnUrl)
    throws IOException
  {
    renderNoFlush(jamonWriter, nameserviceInfo, returnUrl);
    // The flush is the only thing that separates render from renderNoFlush.
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, NameserviceInfo nameserviceInfo, String returnUrl)
    throws IOException
  {
    // The setters must run before constructImpl, because the implementation copies these values
    // into final fields in its constructor.
    ImplData implData = getImplData();
    implData.setNameserviceInfo(nameserviceInfo);
    implData.setReturnUrl(returnUrl);
    org.jamon.AbstractTemplateProxy.Intf instance = getTemplateManager().constructImpl(this);
    ((Intf) instance).renderNoFlush(jamonWriter);
      // reset discards this call's arguments from the proxy, so the next render must supply its
      // own values.
      reset();
  }

  // Lets a parent template render this one as its child. renderChild uses renderNoFlush, which
  // leaves flushing to the parent.
  public ParentRenderer makeParentRenderer(final NameserviceInfo nameserviceInfo, final String returnUrl)
  {
    return new ParentRenderer() {

      @Override
      protected final void renderChild(Writer jamonWriter)
        throws IOException
      {
        NameserviceDeleteWizard.this.renderNoFlush(jamonWriter, nameserviceInfo, returnUrl);
      }
    };
  }

}
