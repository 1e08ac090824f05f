/*
 * Jamon proxy for a modal dialog built on ModalDialogBase that shows parameter-spec properties.
 * Callers first set optional arguments through the fluent setter, then call render, renderNoFlush
 * or a renderer factory with the three required arguments. renderNoFlush stores those arguments in
 * the shared ImplData and has the template manager construct the implementation from that data. It
 * then renders the implementation and resets. Because the implementation reads the data when it is
 * built, a setter only affects render calls made after it.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.ModalDialogBase;

import java.util.List;

/**
 * Lists the arguments and overridable methods of this template for Jamon; of the optional
 * arguments listed, only defaultUpdateMessage has a setter in this class.
 */
@org.jamon.annotations.Template(
  signature="9CCEA0B9ECBCE378EE707E55720EDBB5",
  inheritanceDepth=1,
  requiredArguments=
  {
    @org.jamon.annotations.Argument(name="title", type="String"),
    @org.jamon.annotations.Argument(name="desc", type="String"),
    @org.jamon.annotations.Argument(name="metadataConfigUrls", type="List<String>")
  },
  optionalArguments=
  {
    @org.jamon.annotations.Argument(name="primaryActionOnEnterKey", type="boolean"),
    @org.jamon.annotations.Argument(name="backdrop", type="String"),
    @org.jamon.annotations.Argument(name="bodyClass", type="String"),
    @org.jamon.annotations.Argument(name="defaultVisible", type="boolean"),
    @org.jamon.annotations.Argument(name="templateId", type="String"),
    @org.jamon.annotations.Argument(name="focusFooterButton", type="boolean"),
    @org.jamon.annotations.Argument(name="topLevelModal", type="boolean"),
    @org.jamon.annotations.Argument(name="dialogClass", type="String"),
    @org.jamon.annotations.Argument(name="showCloseButton", type="boolean"),
    @org.jamon.annotations.Argument(name="id", type="String"),
    @org.jamon.annotations.Argument(name="showModalObservable", type="String"),
    @org.jamon.annotations.Argument(name="destroyOnClose", type="boolean"),
    @org.jamon.annotations.Argument(name="addTabIndex", type="boolean"),
    @org.jamon.annotations.Argument(name="defaultUpdateMessage", type="String")
  },
  methods=
  {
    @org.jamon.annotations.Method(name="cancelButton"),
    @org.jamon.annotations.Method(name="footer"),
    @org.jamon.annotations.Method(
      name="dismissButton",
      requiredArguments=
      {
        @org.jamon.annotations.Argument(name="label", type="String"),
        @org.jamon.annotations.Argument(name="clazz", type="String")
      })
    ,
    @org.jamon.annotations.Method(
      name="closeButton",
      optionalArguments=
      {
        @org.jamon.annotations.Argument(name="clazz", type="String")
      })
    ,
    @org.jamon.annotations.Method(name="subtitle"),
    @org.jamon.annotations.Method(name="end"),
    @org.jamon.annotations.Method(name="title")
  }
)
public class ParamSpecPropertiesDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{
  protected String defaultUpdateMessage;

  // Holds the arguments for one render; required ones are plain fields, while defaultUpdateMessage
  // also records whether it was set, so the implementation fills in a default only when the caller
  // never set it.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    
    public void setTitle(String p_title)
    {
      m_title = p_title;
    }
    private String m_title;
    public String getTitle()
    {
      return m_title;
    }
    public void setDesc(String p_desc)
    {
      m_desc = p_desc;
    }
    private String m_desc;
    public String getDesc()
    {
      return m_desc;
    }
    public void setMetadataConfigUrls(List<String> p_metadataConfigUrls)
    {
      m_metadataConfigUrls = p_metadataConfigUrls;
    }
    private List<String> m_metadataConfigUrls;
    public List<String> getMetadataConfigUrls()
    {
      return m_metadataConfigUrls;
    }
    public void setDefaultUpdateMessage(String p_defaultUpdateMessage)
    {
      m_defaultUpdateMessage = p_defaultUpdateMessage;
      // Setting the flag here, even for a null value, stops the implementation from replacing the
      // value with its localized default.
      m_defaultUpdateMessage__IsNotDefault = true;
    }
    private String m_defaultUpdateMessage;
    public String getDefaultUpdateMessage()
    {
      return m_defaultUpdateMessage;
    }
    private boolean m_defaultUpdateMessage__IsNotDefault;
    public boolean getDefaultUpdateMessage__IsNotDefault()
    {
      return m_defaultUpdateMessage__IsNotDefault;
    }
  }
  // The cast holds because makeImplData creates this ImplData subclass.
  @Override
  public ParamSpecPropertiesDialog.ImplData getImplData()
  {
    return (ParamSpecPropertiesDialog.ImplData) super.getImplData();
  }
  
  
  
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ParamSpecPropertiesDialog.ImplData();
  }
  
  // Reflectively builds an implementation class through its (TemplateManager, ImplData)
  // constructor; runtime exceptions pass through unchanged, and checked ones, such as a missing
  // constructor, are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ParamSpecPropertiesDialog.ImplData.class}).newInstance(new Object [] { getTemplateManager(), getImplData()});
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
  
  // Builds the default implementation directly from the current argument data.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ParamSpecPropertiesDialogImpl(getTemplateManager(), getImplData());
  }
  
  
  // Returns this so the optional setter can be chained before the render call.
  public final ParamSpecPropertiesDialog setDefaultUpdateMessage(String p_defaultUpdateMessage)
  {
    getImplData().setDefaultUpdateMessage(p_defaultUpdateMessage);
    return this;
  }
  
  // Captures the required arguments now and renders only when renderTo runs, flushing the writer
  // at the end.
  public org.jamon.Renderer makeRenderer(final String title, final String desc, final List<String> metadataConfigUrls)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ParamSpecPropertiesDialog.this.render(jamonWriter, title, desc, metadataConfigUrls);
      }
      
    };
  }
  
  // Same as renderNoFlush followed by a flush of the writer.
  public void render(final java.io.Writer jamonWriter, final String title, final String desc, final List<String> metadataConfigUrls)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, title, desc, metadataConfigUrls);
    jamonWriter.flush();
  }
  
  // Required arguments go into the same ImplData the optional setter filled, and the
  // implementation copies them in its constructor, so the order set, construct, render matters;
  // reset comes only after the output is written.
  public void renderNoFlush(final java.io.Writer jamonWriter, final String title, final String desc, final List<String> metadataConfigUrls)
    throws java.io.IOException
  {
    ParamSpecPropertiesDialog.ImplData implData = getImplData();
    implData.setTitle(title);
    implData.setDesc(desc);
    implData.setMetadataConfigUrls(metadataConfigUrls);
    ParamSpecPropertiesDialog.Intf instance = (ParamSpecPropertiesDialog.Intf)(getTemplateManager().constructImpl(this));
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // For subclasses, which pass their own template path.
  protected ParamSpecPropertiesDialog(String path)
  {
    super(path);
  }
  
  public ParamSpecPropertiesDialog(org.jamon.TemplateManager manager)
  {
    super(manager);
  }
  
  // Binds the proxy to this template's own path.
  public ParamSpecPropertiesDialog()
  {
    super("/com/wellerix/server/web/cmf/include/ParamSpecPropertiesDialog");
  }
  
  // Returns a ModalDialogBase.ParentRenderer whose renderChild hook renders this dialog with the
  // captured arguments, without flushing the writer.
  public ModalDialogBase.ParentRenderer makeParentRenderer(final String title, final String desc, final List<String> metadataConfigUrls)
  {
    return new ModalDialogBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ParamSpecPropertiesDialog.this.renderNoFlush(jamonWriter, title, desc, metadataConfigUrls);
      }
    };
  }
}
