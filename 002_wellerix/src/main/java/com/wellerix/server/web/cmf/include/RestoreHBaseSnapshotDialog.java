/*
 * Caller-facing proxy for the HBase snapshot restore dialog. It collects the required serviceUrl
 * and the optional enableS3Stores flag in an ImplData, then asks the template manager to build the
 * matching Impl and render it. Callers set optional arguments first, through the chaining setter,
 * and then call render, renderNoFlush, makeRenderer or makeParentRenderer with serviceUrl. Every
 * render path ends in renderNoFlush, which stores serviceUrl, constructs the Impl from the shared
 * ImplData, writes the output and then calls reset().
 */
package com.wellerix.server.web.cmf.include;

@org.jamon.annotations.Template(requiredArguments = { @org.jamon.annotations.Argument(name = "serviceUrl", type = "String") }, optionalArguments = { @org.jamon.annotations.Argument(name = "primaryActionOnEnterKey", type = "boolean"), @org.jamon.annotations.Argument(name = "backdrop", type = "String"), @org.jamon.annotations.Argument(name = "bodyClass", type = "String"), @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"), @org.jamon.annotations.Argument(name = "templateId", type = "String"), @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"), @org.jamon.annotations.Argument(name = "topLevelModal", type = "boolean"), @org.jamon.annotations.Argument(name = "dialogClass", type = "String"), @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"), @org.jamon.annotations.Argument(name = "id", type = "String"), @org.jamon.annotations.Argument(name = "showModalObservable", type = "String"), @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"), @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean"), @org.jamon.annotations.Argument(name = "enableS3Stores", type = "boolean") }, methods = { @org.jamon.annotations.Method(name = "cancelButton"),  @org.jamon.annotations.Method(name = "footer"),  @org.jamon.annotations.Method(name = "dismissButton", requiredArguments = {  @org.jamon.annotations.Argument(name = "label", type = "String"),  @org.jamon.annotations.Argument(name = "clazz", type = "String") }),  @org.jamon.annotations.Method(name = "closeButton", optionalArguments = {  @org.jamon.annotations.Argument(name = "clazz", type = "String") }),  @org.jamon.annotations.Method(name = "subtitle"),  @org.jamon.annotations.Method(name = "end"),  @org.jamon.annotations.Method(name = "title") }, signature = "82335943AF069F560CF97C2A3EFB7C50", inheritanceDepth = 1)
public class RestoreHBaseSnapshotDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{
  protected boolean enableS3Stores;
  
  public RestoreHBaseSnapshotDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected RestoreHBaseSnapshotDialog(String p_path)
  {
    super(p_path);
  }
  
  public RestoreHBaseSnapshotDialog()
  {
    super("/com/wellerix/server/web/cmf/include/RestoreHBaseSnapshotDialog");
  }
  
  // Argument holder shared between this proxy and the Impl it constructs, adding this dialog's two
  // arguments to those of the base dialog.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    
    /**
     * serviceUrl is required, so it carries no default flag; renderNoFlush sets it on every call.
     */
    public void setServiceUrl(String p_serviceUrl)
    {
      m_serviceUrl = p_serviceUrl;
    }
    private String m_serviceUrl;
    public String getServiceUrl()
    {
      return m_serviceUrl;
    }
    
    /**
     * Marks the flag as explicitly set so that the Impl's default step keeps this value; passing
     * false still counts as set.
     */
    public void setEnableS3Stores(boolean p_enableS3Stores)
    {
      m_enableS3Stores__IsNotDefault = true;
      m_enableS3Stores = p_enableS3Stores;
    }
    private boolean m_enableS3Stores;
    public boolean getEnableS3Stores() { return m_enableS3Stores; }
    private boolean m_enableS3Stores__IsNotDefault;
    public boolean getEnableS3Stores__IsNotDefault() { return m_enableS3Stores__IsNotDefault; }
    
  }
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    
    abstract public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  
  // Returns this so that optional settings can be chained before a render call, e.g.
  // setEnableS3Stores(true).render(writer, url).
  public final RestoreHBaseSnapshotDialog setEnableS3Stores(boolean p_enableS3Stores)
  {
    getImplData().setEnableS3Stores(p_enableS3Stores);
    return this;
  }
  
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    // Looks up a public constructor taking exactly (TemplateManager, this ImplData type), so a
    // replacement Impl class must declare that signature. Runtime exceptions pass through
    // unchanged, while checked reflection failures such as a missing constructor are wrapped in a
    // RuntimeException.
    try
    {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    return new RestoreHBaseSnapshotDialogImpl(getTemplateManager(), getImplData());
  }
  
  // Defers rendering: the returned Renderer captures serviceUrl and calls render, which flushes,
  // only when renderTo is invoked.
  public org.jamon.Renderer makeRenderer(
    final String serviceUrl)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
      {
        RestoreHBaseSnapshotDialog.this.render(jamonWriter, serviceUrl);
      }
    };
    
  }
  public void render(
    final java.io.Writer jamonWriter,
    final String serviceUrl)
    throws java.io.IOException
  {
    renderNoFlush(
      jamonWriter,
      serviceUrl);
    // Only this path flushes. renderNoFlush leaves flushing to the caller, which suits nesting
    // inside a larger page.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(
    final java.io.Writer jamonWriter,
    final String serviceUrl)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // serviceUrl must be in the ImplData before the Impl is constructed, because the Impl copies
    // it into a final field in its constructor.
    implData.setServiceUrl(serviceUrl);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // Returns a ParentRenderer whose renderChild writes this dialog without flushing, using the
  // captured serviceUrl.
  public ParentRenderer makeParentRenderer(
    final String serviceUrl)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter) throws java.io.IOException
      {
        RestoreHBaseSnapshotDialog.this.renderNoFlush(jamonWriter, serviceUrl);
      }
    };
    
  }
}
