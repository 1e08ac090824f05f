/*
 * Caller-facing proxy for the Hdfs snapshot restore dialog. It stores two required URLs,
 * serviceUrl and allServicesUrl, in an ImplData and has the template manager build and render the
 * matching Impl. It adds no optional arguments beyond the base dialog's, so it has no chaining
 * setter. render, makeRenderer and makeParentRenderer all end in renderNoFlush, which fills the
 * ImplData, constructs the Impl, writes the output and calls reset().
 */
package com.wellerix.server.web.cmf.include;

@org.jamon.annotations.Template(requiredArguments = { @org.jamon.annotations.Argument(name = "serviceUrl", type = "String"),@org.jamon.annotations.Argument(name = "allServicesUrl", type = "String") }, optionalArguments = { @org.jamon.annotations.Argument(name = "primaryActionOnEnterKey", type = "boolean"),@org.jamon.annotations.Argument(name = "backdrop", type = "String"),@org.jamon.annotations.Argument(name = "bodyClass", type = "String"),@org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"),@org.jamon.annotations.Argument(name = "templateId", type = "String"),@org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"),@org.jamon.annotations.Argument(name = "topLevelModal", type = "boolean"),@org.jamon.annotations.Argument(name = "dialogClass", type = "String"),@org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"),@org.jamon.annotations.Argument(name = "id", type = "String"),@org.jamon.annotations.Argument(name = "showModalObservable", type = "String"),@org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"),@org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean") }, methods = { @org.jamon.annotations.Method(name = "cancelButton"),  @org.jamon.annotations.Method(name = "footer"),  @org.jamon.annotations.Method(name = "dismissButton", requiredArguments = {  @org.jamon.annotations.Argument(name = "label", type = "String"),  @org.jamon.annotations.Argument(name = "clazz", type = "String") }),  @org.jamon.annotations.Method(name = "closeButton", optionalArguments = {  @org.jamon.annotations.Argument(name = "clazz", type = "String") }),  @org.jamon.annotations.Method(name = "subtitle"),  @org.jamon.annotations.Method(name = "end"),  @org.jamon.annotations.Method(name = "title") }, signature = "AE1530D09BC5BD1569C50737304590F6", inheritanceDepth = 1)
public class RestoreHdfsSnapshotDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{
  public RestoreHdfsSnapshotDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected RestoreHdfsSnapshotDialog(String p_path)
  {
    super(p_path);
  }
  
  public RestoreHdfsSnapshotDialog()
  {
    super("/com/wellerix/server/web/cmf/include/RestoreHdfsSnapshotDialog");
  }
  
  // Holds the two required URLs alongside the base dialog's arguments. Neither has a default flag,
  // because every renderNoFlush call sets both.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    
    public void setServiceUrl(String p_serviceUrl)
    {
      m_serviceUrl = p_serviceUrl;
    }
    private String m_serviceUrl;
    public String getServiceUrl()
    {
      return m_serviceUrl;
    }
    
    public void setAllServicesUrl(String p_allServicesUrl)
    {
      m_allServicesUrl = p_allServicesUrl;
    }
    private String m_allServicesUrl;
    public String getAllServicesUrl()
    {
      return m_allServicesUrl;
    }
    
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
  
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    // Reflective construction needs a public constructor taking exactly (TemplateManager, this
    // ImplData type). Runtime exceptions propagate unchanged, and checked ones, such as a missing
    // constructor, are wrapped in a RuntimeException.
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
    // Builds the standard Impl directly and passes it the same shared ImplData that the setters
    // filled.
    return new RestoreHdfsSnapshotDialogImpl(getTemplateManager(), getImplData());
  }
  
  // Captures both URLs; the returned Renderer calls render, and so flushes, only when renderTo is
  // invoked.
  public org.jamon.Renderer makeRenderer(
    final String serviceUrl,
    final String allServicesUrl)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
      {
        RestoreHdfsSnapshotDialog.this.render(jamonWriter, serviceUrl, allServicesUrl);
      }
    };
    
  }
  public void render(
    final java.io.Writer jamonWriter,
    final String serviceUrl,
    final String allServicesUrl)
    throws java.io.IOException
  {
    renderNoFlush(
      jamonWriter,
      serviceUrl,
      allServicesUrl);
    // Only this path flushes. renderNoFlush leaves flushing to the caller, which suits nesting
    // inside a larger page.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(
    final java.io.Writer jamonWriter,
    final String serviceUrl,
    final String allServicesUrl)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // Both URLs must be stored before constructImpl, because the Impl is built from this ImplData.
    // The argument order is serviceUrl then allServicesUrl, and swapping the two Strings would
    // still compile without any warning.
    implData.setServiceUrl(serviceUrl);
    implData.setAllServicesUrl(allServicesUrl);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // Returns a ParentRenderer whose renderChild writes this dialog without flushing, using the two
  // captured URLs.
  public ParentRenderer makeParentRenderer(
    final String serviceUrl,
    final String allServicesUrl)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter) throws java.io.IOException
      {
        RestoreHdfsSnapshotDialog.this.renderNoFlush(jamonWriter, serviceUrl, allServicesUrl);
      }
    };
    
  }
}
