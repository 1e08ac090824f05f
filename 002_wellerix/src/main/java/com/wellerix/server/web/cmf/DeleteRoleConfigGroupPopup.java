/*
 * Acts as the caller-facing side of a delete-confirmation modal for a role config group. Callers
 * set optional values such as the error text on a shared ImplData, then call render, renderNoFlush
 * or a renderer factory with the group. Rendering stores the group in that ImplData, has the
 * template manager build a DeleteRoleConfigGroupPopupImpl bound to it, writes the markup and then
 * calls reset(). The nested Intf is the contract the built instance is cast to. The
 * ModalDialogBase parent lets the popup be drawn inside the shared dialog frame.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRoleConfigGroup;

@org.jamon.annotations.Template(
  signature="D7D6B37E8A3DA1174648EA219F0749BF",
  inheritanceDepth = 1,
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
    @org.jamon.annotations.Argument(name = "dialogClass", type = "String"),
    @org.jamon.annotations.Argument(name = "error", type = "String")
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
  }
)
public class DeleteRoleConfigGroupPopup
  extends com.wellerix.server.web.common.ModalDialogBase
{
  protected String error;
  
  public DeleteRoleConfigGroupPopup(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected DeleteRoleConfigGroupPopup(String p_path)
  {
    super(p_path);
  }
  public DeleteRoleConfigGroupPopup()
  {
    super("/com/wellerix/server/web/cmf/DeleteRoleConfigGroupPopup");
  }
  
  public static class ImplData extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    
    private DbRoleConfigGroup m_group;
    public void setGroup(DbRoleConfigGroup p_group)
    {
      m_group = p_group;
    }
    public DbRoleConfigGroup getGroup()
    {
      return m_group;
    }
    
    private String m_error;
    public void setError(String p_error)
    {
      m_error = p_error;
      // The flag records that a caller chose the error, even a null one, so the default step in
      // DeleteRoleConfigGroupPopupImpl leaves that value alone.
      m_error__IsNotDefault = true;
    }
    public String getError()
    {
      return m_error;
    }
    private boolean m_error__IsNotDefault;
    public boolean getError__IsNotDefault()
    {
      return m_error__IsNotDefault;
    }
  }
  public static interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // Supplies the subclass ImplData so the base proxy holds one that can carry group and error;
  // getImplData relies on this when it casts.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  // Returns this so optional setters can be chained before a render call.
  public final DeleteRoleConfigGroupPopup setError(String p_error)
  {
    getImplData().setError( p_error );
    return this;
  }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    // The chosen class must have a public (TemplateManager, ImplData) constructor. Unchecked
    // exceptions pass through unchanged, and checked ones, such as a missing constructor, are
    // wrapped in RuntimeException.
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
    return new DeleteRoleConfigGroupPopupImpl(getTemplateManager(), getImplData());
  }
  public org.jamon.Renderer makeRenderer(final DbRoleConfigGroup group)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        DeleteRoleConfigGroupPopup.this.render(jamonWriter, group);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final DbRoleConfigGroup group)
    throws java.io.IOException
  {
    // Flushes only after the whole popup has been written.
    renderNoFlush(jamonWriter, group);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbRoleConfigGroup group)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // The group must be set before the instance is built, because the Impl constructor copies it
    // into a final field.
    implData.setGroup(group);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Skipped if rendering throws, since no finally block wraps these calls.
    reset();
  }
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer(final DbRoleConfigGroup group)
  {
    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Uses the non-flushing form so the enclosing frame decides when output is flushed.
        DeleteRoleConfigGroupPopup.this.renderNoFlush(jamonWriter, group);
      }
    };
  }
}
