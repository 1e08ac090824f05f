/*
 * Renders the rename-host-template modal dialog through Jamon by holding arguments in an ImplData
 * and having the template manager build an implementation that writes the markup. ModalDialogBase
 * supplies the shared optional arguments and the inner units listed in the annotation. Every entry
 * point goes through renderNoFlush: render, makeRenderer and makeParentRenderer all reach it.
 * renderNoFlush stores templateName, constructs the implementation from the current ImplData,
 * writes to the Writer, and then calls reset.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;
import java.io.Writer;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
  signature="FC7E3EA7AD55E761B59E49E78E8708A8",
  inheritanceDepth=1,
  requiredArguments={
    @Argument(name="templateName", type="String")},
  optionalArguments={
    @Argument(name="id", type="String"),
    @Argument(name="destroyOnClose", type="boolean"),
    @Argument(name="showCloseButton", type="boolean"),
    @Argument(name="focusFooterButton", type="boolean"),
    @Argument(name="defaultVisible", type="boolean")},
  methods={
    @Method(name="footer"),
    @Method(name="title"),
    @Method(name="cancelButton"),
    @Method(
      name="closeButton",
      optionalArguments={@Argument(name="clazz", type="String")}),
    @Method(name="end"),
    @Method(
      name="dismissButton",
      requiredArguments={
        @Argument(name="label", type="String"),
        @Argument(name="clazz", type="String")})})
public class RenameHostTemplatePopup extends com.wellerix.server.web.common.ModalDialogBase
{
  // Adds the one required argument to the base dialog's argument holder. It has no default, so it
  // stays null until renderNoFlush sets it.
  static public class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    private String m_templateName;
    public void setTemplateName(String p_templateName)
    {
      m_templateName = p_templateName;
    }
    public String getTemplateName()
    {
      return m_templateName;
    }
  }
  
  // The object built by the template manager is cast to this at 142. Its render method takes only
  // the writer because the arguments travel in ImplData.
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    
    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;
    
  }
  
  // Overriding this makes the base hold this subclass's ImplData, which the unchecked cast in
  // getImplData relies on.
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
  
  
  // Looks up a constructor taking exactly (TemplateManager, RenameHostTemplatePopup.ImplData). A
  // class without one fails with a checked reflection exception, which is wrapped in a
  // RuntimeException. Runtime exceptions are rethrown as they are so they are not wrapped twice.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, RenameHostTemplatePopup.ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData()});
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
  
  
  public RenameHostTemplatePopup(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected RenameHostTemplatePopup(String p_path)
  {
    super(p_path);
  }
  
  // The default template path mirrors this class's package and name.
  public RenameHostTemplatePopup()
  {
    super("/com/wellerix/server/web/cmf/RenameHostTemplatePopup");
  }
  
  
  // Builds the implementation directly, with no reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new RenameHostTemplatePopupImpl(getTemplateManager(), getImplData());
  }
  
  // The returned renderer captures templateName and goes through render, so output is flushed
  // after each renderTo.
  public org.jamon.Renderer makeRenderer(final String templateName)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        RenameHostTemplatePopup.this.render(jamonWriter, templateName);
      }
    };
  }

  
  public void render(final Writer jamonWriter, String templateName)
    throws IOException
  {
    renderNoFlush(jamonWriter, templateName);
    jamonWriter.flush();
  }

  
  public void renderNoFlush(final Writer jamonWriter, String templateName)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setTemplateName(templateName);
    // The manager chooses which implementation to build. It must implement Intf, or this cast
    // throws ClassCastException.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // Used when an enclosing template renders this one as its child. renderChild calls
  // renderNoFlush, so flushing is left to the outer render.
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer(final String templateName)
  {
    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final Writer jamonWriter)
        throws IOException
      {
        RenameHostTemplatePopup.this.renderNoFlush(jamonWriter, templateName);
      }
    };
  }
}
