/*
 * A Jamon proxy for a modal dialog that shows a title and a list of messages. The caller passes
 * both to a render method, which stores them in this proxy's ImplData. The TemplateManager then
 * builds the implementation from that same ImplData, and the proxy renders and resets. A render
 * must therefore finish before the same proxy's ImplData is filled again. makeRenderer and
 * makeParentRenderer defer the same call until a writer is supplied.
 */
package com.wellerix.server.web.common;

import java.util.List;

/**
 * Metadata read by Jamon. title and messages are required, and the listed optional arguments may
 * be left at their defaults. inheritanceDepth 1 matches the single parent template,
 * ModalDialogBase.
 */
@org.jamon.annotations.Template(
  signature="59778DD0988BF73482123B28CF7D6538",
  inheritanceDepth = 1,
  requiredArguments = 
  {  @org.jamon.annotations.Argument(name = "title", type = "String"),
     @org.jamon.annotations.Argument(name = "messages", type = "List<String>")},
  optionalArguments = 
  {  @org.jamon.annotations.Argument(name = "primaryActionOnEnterKey", type = "boolean"),
     @org.jamon.annotations.Argument(name = "backdrop", type = "String"),
     @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
     @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"),
     @org.jamon.annotations.Argument(name = "templateId", type = "String"),
     @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"),
     @org.jamon.annotations.Argument(name = "topLevelModal", type = "boolean"),
     @org.jamon.annotations.Argument(name = "dialogClass", type = "String"),
     @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"),
     @org.jamon.annotations.Argument(name = "id", type = "String"),
     @org.jamon.annotations.Argument(name = "showModalObservable", type = "String"),
     @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"),
     @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean")},
  methods = 
  {  @org.jamon.annotations.Method(name = "cancelButton"),
     @org.jamon.annotations.Method(name = "footer"),
     @org.jamon.annotations.Method(name = "dismissButton",
        requiredArguments = 
        {  @org.jamon.annotations.Argument(name = "label", type = "String"),
           @org.jamon.annotations.Argument(name = "clazz", type = "String")}
    ),
     @org.jamon.annotations.Method(name = "closeButton",
        optionalArguments = 
        {  @org.jamon.annotations.Argument(name = "clazz", type = "String")}
    ),
     @org.jamon.annotations.Method(name = "subtitle"),
     @org.jamon.annotations.Method(name = "end"),
     @org.jamon.annotations.Method(name = "title")}
)

public class AlertList
  extends com.wellerix.server.web.common.ModalDialogBase
{
  public AlertList(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Protected, so only subclasses and same-package code can give a different template path.
  protected AlertList(String p_path)
  {
    super(p_path);
  }
  
  public AlertList()
  {
    // Uses this template's own path, /com/wellerix/server/web/common/AlertList.
    super("/com/wellerix/server/web/common/AlertList");
  }
  
  // Carries the arguments from a render call into the implementation's constructor. It extends the
  // parent's ImplData, so the parent's optional arguments travel in the same object.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    
    private String m_title;
    public void setTitle(String title)
    {
      m_title = title;
    }
    public String getTitle()
    {
      return m_title;
    }
    
    private List<String> m_messages;
    public void setMessages(List<String> messages)
    {
      m_messages = messages;
    }
    public List<String> getMessages()
    {
      return m_messages;
    }
    
  }
  
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  // Supplies this subclass of ImplData, which is what lets getImplData's cast succeed.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new com.wellerix.server.web.common.AlertList.ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Builds an implementation by reflection. The class must have a public constructor taking
  // (TemplateManager, AlertList.ImplData). Checked failures, such as a missing constructor, are
  // wrapped in RuntimeException, while runtime exceptions pass through unchanged.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] {
            org.jamon.TemplateManager.class, 
            com.wellerix.server.web.common.AlertList.ImplData.class
          })
        .newInstance(new Object [] { getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e){ throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // The default implementation, AlertListImpl, receives this proxy's own ImplData rather than a
    // copy.
    return
      new com.wellerix.server.web.common.AlertListImpl(
        getTemplateManager()
        , getImplData()
      );
  }
  
  // title and messages are captured now. Each later renderTo call renders with them and flushes
  // the writer.
  public org.jamon.Renderer makeRenderer(String title,
List<String> messages)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AlertList.this.render(jamonWriter,title,messages);
      }
    }
    ;
    
  }
  
  public void render(final java.io.Writer jamonWriter,String title,List<String> messages)
    throws java.io.IOException
  {
    // Same output as renderNoFlush, plus a flush of the writer.
    renderNoFlush(jamonWriter,title,messages);
    jamonWriter.flush();
    
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter,String title,List<String> messages)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    
    // The arguments must be set before constructImpl, because the implementation copies them in
    // its constructor.
    implData.setTitle(title);
    implData.setMessages(messages);
    
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only when rendering returned normally.
    reset();
  }
  
  // Lets a parent ModalDialogBase renderer pull in this dialog through renderChild. That path uses
  // renderNoFlush, so the parent decides when to flush.
  public ParentRenderer makeParentRenderer(String title,
List<String> messages)
  {
    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer()
    {
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AlertList.this.renderNoFlush(jamonWriter,title,messages);
      }
    }
    ;
    
  }
}
