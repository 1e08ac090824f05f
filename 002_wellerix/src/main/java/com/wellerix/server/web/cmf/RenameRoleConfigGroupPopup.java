/*
 * Proxy for the modal dialog that renames a role config group. Callers set any optional dialog
 * arguments on it, then call render or renderNoFlush with the group. That call stores the group in
 * the ImplData, has the template manager build the implementation from that data, writes the
 * markup and resets the proxy. makeRenderer and makeParentRenderer wrap the same path, either to
 * defer the render or to place the dialog inside a parent template. The group is this template's
 * only required argument; its optional arguments are all declared on the dialog base.
 */
package com.wellerix.server.web.cmf;

@org.jamon.annotations.Template(
    signature = "80CA1BF73D25B0EE437AA7B91B0AA6B8",
    requiredArguments = 
    {
        @org.jamon.annotations.Argument(name = "group", type = "DbRoleConfigGroup")
    },
    optionalArguments = 
    {
        @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"),
        @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"),
        @org.jamon.annotations.Argument(name = "id", type = "String"),
        @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"),
        @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"),
        @org.jamon.annotations.Argument(name = "dialogClass", type = "String")
    },
    methods = 
    {
        @org.jamon.annotations.Method(name = "footer"),
        @org.jamon.annotations.Method(name = "title"),
        @org.jamon.annotations.Method(name = "cancelButton"),
        @org.jamon.annotations.Method(name = "closeButton", optionalArguments = 
        {
            @org.jamon.annotations.Argument(name = "clazz", type = "String")
        }),
        @org.jamon.annotations.Method(name = "end"),
        @org.jamon.annotations.Method(name = "dismissButton", requiredArguments = 
        {
            @org.jamon.annotations.Argument(name = "label", type = "String"),
            @org.jamon.annotations.Argument(name = "clazz", type = "String")
        })
    },
    inheritanceDepth = 1
)
public class RenameRoleConfigGroupPopup
  extends com.wellerix.server.web.common.ModalDialogBase
{
  
  public RenameRoleConfigGroupPopup(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected RenameRoleConfigGroupPopup(String p_path)
  {
    super(p_path);
  }
  
  public RenameRoleConfigGroupPopup()
  {
    // The no-argument form binds the proxy to this template's own path.
    super("/com/wellerix/server/web/cmf/RenameRoleConfigGroupPopup");
  }
  
  // Adds the required group to the dialog base's argument data. It carries no not-default flag
  // because renderNoFlush sets it on every render.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    
    
    private com.wellerix.cmf.model.DbRoleConfigGroup m_group;
    
    public void setGroup(com.wellerix.cmf.model.DbRoleConfigGroup group)
    {
      m_group = group;
    }
    
    public com.wellerix.cmf.model.DbRoleConfigGroup getGroup()
    {
      return m_group;
    }
    
  }
  
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    
    abstract public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException
     ;
  }
  
  // Returns this template's ImplData subclass, so the cast in getImplData holds for data created
  // here.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new com.wellerix.server.web.cmf.RenameRoleConfigGroupPopup.ImplData();
  }
  
  @Override
  public com.wellerix.server.web.cmf.RenameRoleConfigGroupPopup.ImplData getImplData()
  {
    return (com.wellerix.server.web.cmf.RenameRoleConfigGroupPopup.ImplData) super.getImplData();
  }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Finds a constructor taking (TemplateManager, ImplData) on the given implementation class
      // and calls it with this proxy's manager and data. Checked reflection failures, such as a
      // missing constructor, come back wrapped in a RuntimeException, while runtime exceptions
      // pass through unchanged.
      return p_class
        .getConstructor(new Class[]{ org.jamon.TemplateManager.class, com.wellerix.server.web.cmf.RenameRoleConfigGroupPopup.ImplData.class })
        .newInstance(new Object[]{ getTemplateManager(), getImplData() });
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
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Creates RenameRoleConfigGroupPopupImpl directly, without reflection.
    return new com.wellerix.server.web.cmf.RenameRoleConfigGroupPopupImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the group now and renders with it only when renderTo is called.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbRoleConfigGroup group)
  {
    return new org.jamon.AbstractRenderer() {
      
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, group);
      }
      
    };
  }
  
  public void render(java.io.Writer jamonWriter, com.wellerix.cmf.model.DbRoleConfigGroup group)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, group);
    // Flushes only after the whole dialog is written; a parent template that embeds the dialog
    // goes through renderNoFlush instead.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter, com.wellerix.cmf.model.DbRoleConfigGroup group)
    throws java.io.IOException
  {
    com.wellerix.server.web.cmf.RenameRoleConfigGroupPopup.ImplData implData = getImplData();
    // The group must be set before constructImpl, because the implementation copies its arguments
    // into final fields in its constructor.
    implData.setGroup(group);
    com.wellerix.server.web.cmf.RenameRoleConfigGroupPopup.Intf instance = (com.wellerix.server.web.cmf.RenameRoleConfigGroupPopup.Intf)
      getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs after the output is written, so the proxy starts its next render from fresh argument
    // data.
    reset();
  }
  
  // Lets a parent template place this dialog inside its own output. renderChild uses
  // renderNoFlush, so the parent's writer is not flushed partway through the page.
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer(final com.wellerix.cmf.model.DbRoleConfigGroup group)
  {
    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer() {
      
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        renderNoFlush(jamonWriter, group);
      }
      
    };
  }
  
}
