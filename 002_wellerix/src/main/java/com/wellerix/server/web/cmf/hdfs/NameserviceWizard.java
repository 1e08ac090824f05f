/*
 * Holds the arguments for the wizard page that adds a nameservice and hands rendering to
 * NameserviceWizardImpl. A caller passes a suggested nameservice name and a return URL to render,
 * renderNoFlush, makeRenderer or makeParentRenderer. Each path reaches renderNoFlush, which writes
 * both strings into the proxy's ImplData, asks the TemplateManager to construct the implementation
 * from that holder, renders, and then calls reset. The variants differ only in whether the writer
 * is flushed and whether rendering runs immediately or later.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.server.web.cmf.WizardBase;

import java.io.IOException;
import java.io.Writer;

/**
 * Declares the two required string arguments and the optional loggedIn and selectedAppTab. Neither
 * optional argument is declared in the ImplData below, and the listed inner methods are the same
 * set as the delete wizard's.
 */
@org.jamon.annotations.Template(
  signature="761F9CD5EDF630CCC8DF2CB69C20016B",
  inheritanceDepth=3,
  requiredArguments={ @org.jamon.annotations.Argument(name="suggestedNameservice", type="String"), @org.jamon.annotations.Argument(name="returnUrl", type="String")},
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
public class NameserviceWizard
  extends WizardBase
{
  public NameserviceWizard(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected NameserviceWizard(String p_path)
  {
    super(p_path);
  }

  // The resource path matches this class's package and name.
  public NameserviceWizard()
  {
    super("/com/wellerix/server/web/cmf/hdfs/NameserviceWizard");
  }

  // Argument holder that renderNoFlush fills and the implementation reads when it is constructed.
  // Both fields stay null until their setters run.
  public static class ImplData extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {
    public void setSuggestedNameservice(String suggestedNameservice)
    {
      m_suggestedNameservice = suggestedNameservice;
    }
    private String m_suggestedNameservice;
    public String getSuggestedNameservice()
    {
      return m_suggestedNameservice;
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

  // Provides the holder type that getImplData casts to; returning the base holder would make that
  // cast throw.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Uses reflection to call the requested class's public (TemplateManager, ImplData) constructor
  // with this proxy's manager and holder. RuntimeExceptions propagate as they are, and checked
  // reflection failures come back wrapped in RuntimeException.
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

  // The non-reflective path always constructs NameserviceWizardImpl.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new NameserviceWizardImpl(getTemplateManager(), getImplData());
  }

  // The two strings are captured when the renderer is made; nothing is rendered until renderTo
  // runs, which then flushes through render.
  public org.jamon.Renderer makeRenderer(final String suggestedNameservice, final String returnUrl)
  {
    return new org.jamon.AbstractRenderer() {

      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        NameserviceWizard.this.render(jamonWriter, suggestedNameservice, returnUrl);
      }
    };
  }

  public void render(Writer jamonWriter, String suggestedNameservice, String returnUrl)
    throws IOException
  {
    renderNoFlush(jamonWriter, suggestedNameservice, returnUrl);
    // Only render flushes; renderNoFlush leaves the writer for the caller to flush.
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, String suggestedNameservice, String returnUrl)
    throws IOException
  {
    // Both setters must run before constructImpl, because the implementation reads the holder as
    // it is built.
    ImplData implData = getImplData();
    implData.setSuggestedNameservice(suggestedNameservice);
    implData.setReturnUrl(returnUrl);
    org.jamon.AbstractTemplateProxy.Intf instance = getTemplateManager().constructImpl(this);
    ((Intf) instance).renderNoFlush(jamonWriter);
      // reset drops this call's arguments from the proxy, so every render has to supply both
      // strings again.
      reset();
  }

  // Used when a parent template renders this page as its child. renderChild skips the flush, so
  // the parent decides when output is flushed.
  public ParentRenderer makeParentRenderer(final String suggestedNameservice, final String returnUrl)
  {
    return new ParentRenderer() {

      @Override
      protected final void renderChild(Writer jamonWriter)
        throws IOException
      {
        NameserviceWizard.this.renderNoFlush(jamonWriter, suggestedNameservice, returnUrl);
      }
    };
  }

}
