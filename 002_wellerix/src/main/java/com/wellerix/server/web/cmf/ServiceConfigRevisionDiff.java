/*
 * Renders a modal dialog showing what changed in one configuration revision of a service, using
 * the Jamon template library. The four required arguments are kept in ImplData, and the optional
 * dialog arguments are inherited from ModalDialogBase. A caller sets any optional arguments, then
 * calls render or renderNoFlush. That call stores the arguments, asks the TemplateManager to build
 * the implementation bound to the same ImplData, and writes its output. makeRenderer and
 * makeParentRenderer capture the arguments so the dialog can be rendered later, or as the child
 * body of the parent dialog layout.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.ModalDialogBase;

/**
 * The annotation declares the template's required and optional arguments and its overridable
 * units; inheritanceDepth 1 records a single parent template, ModalDialogBase.
 */
@org.jamon.annotations.Template(
  signature = "3A0EA27631E6A51E50DC08A5F751CE9C",
  requiredArguments = {
    @org.jamon.annotations.Argument(
      name = "revInfo",
      type = "ConfigRevisionInfo"
    )
,     @org.jamon.annotations.Argument(
      name = "configInfo",
      type = "DiffConfigInfo"
    )
,     @org.jamon.annotations.Argument(
      name = "groupInfo",
      type = "ServiceDiffGroupInfo"
    )
,     @org.jamon.annotations.Argument(
      name = "serviceVersion",
      type = "long"
    )
  },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "primaryActionOnEnterKey", type = "boolean")
,     @org.jamon.annotations.Argument(name = "backdrop", type = "String")
,     @org.jamon.annotations.Argument(name = "bodyClass", type = "String")
,     @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean")
,     @org.jamon.annotations.Argument(name = "templateId", type = "String")
,     @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean")
,     @org.jamon.annotations.Argument(name = "topLevelModal", type = "boolean")
,     @org.jamon.annotations.Argument(name = "dialogClass", type = "String")
,     @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean")
,     @org.jamon.annotations.Argument(name = "id", type = "String")
,     @org.jamon.annotations.Argument(name = "showModalObservable", type = "String")
,     @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean")
,     @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean")
  },
  methods = {
    @org.jamon.annotations.Method(name = "cancelButton")
,     @org.jamon.annotations.Method(name = "footer")
,     @org.jamon.annotations.Method(
      name = "dismissButton",
      requiredArguments = {
        @org.jamon.annotations.Argument(name = "label", type = "String")
,         @org.jamon.annotations.Argument(name = "clazz", type = "String")
      }
    )
,     @org.jamon.annotations.Method(
      name = "closeButton",
      optionalArguments = @org.jamon.annotations.Argument(name = "clazz", type = "String")
    )
,     @org.jamon.annotations.Method(name = "subtitle")
,     @org.jamon.annotations.Method(name = "end")
,     @org.jamon.annotations.Method(name = "title")
  },
  inheritanceDepth = 1
)
public class ServiceConfigRevisionDiff
  extends ModalDialogBase
{
  // Implementations are created through this manager when the template renders.
  public ServiceConfigRevisionDiff(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Subclasses pass their own template path here instead of this template's path.
  protected ServiceConfigRevisionDiff(String p_path) {
    super(p_path);
  }
  
  
  // Identifies the template by its own resource path.
  public ServiceConfigRevisionDiff() {
    super("/com/wellerix/server/web/cmf/ServiceConfigRevisionDiff");
  }
  
  
  // Carries the four required arguments from renderNoFlush to the implementation constructor,
  // which reads them once; the optional dialog arguments live in the inherited ImplData.
  public static class ImplData extends com.wellerix.server.web.common.ModalDialogBase.ImplData {
    private ConfigRevisionInfo m_revInfo;
    public void setRevInfo(ConfigRevisionInfo p_revInfo) {
      m_revInfo = p_revInfo;
    }
    public ConfigRevisionInfo getRevInfo() {
      return m_revInfo;
    }
    
    private DiffConfigInfo m_configInfo;
    public void setConfigInfo(DiffConfigInfo p_configInfo) {
      m_configInfo = p_configInfo;
    }
    public DiffConfigInfo getConfigInfo() {
      return m_configInfo;
    }
    
    private ServiceDiffGroupInfo m_groupInfo;
    public void setGroupInfo(ServiceDiffGroupInfo p_groupInfo) {
      m_groupInfo = p_groupInfo;
    }
    public ServiceDiffGroupInfo getGroupInfo() {
      return m_groupInfo;
    }
    
    /**
     * A primitive long, so a value that was never set reads as 0 rather than null.
     */
    private long m_serviceVersion;
    public void setServiceVersion(long p_serviceVersion) {
      m_serviceVersion = p_serviceVersion;
    }
    public long getServiceVersion() {
      return m_serviceVersion;
    }
    
  }
  
  // Contract that the implementation class must meet; renderNoFlush casts the object built by the
  // manager to this type.
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  // Overridden so the base proxy allocates this subclass's ImplData; the cast in getImplData
  // relies on it.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ServiceConfigRevisionDiff.ImplData();
  }
  
  @Override
  public ServiceConfigRevisionDiff.ImplData getImplData() {
    return (ServiceConfigRevisionDiff.ImplData) super.getImplData();
  }
  
  // Looks up a public constructor taking exactly (TemplateManager, ImplData) on the given class; a
  // class without it fails with a wrapped NoSuchMethodException. Unchecked exceptions pass through
  // unchanged, and checked ones are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return p_class
        .getConstructor(org.jamon.TemplateManager.class, ServiceConfigRevisionDiff.ImplData.class)
        .newInstance(getTemplateManager(), getImplData());
    } catch(RuntimeException t) {
      throw t;
    } catch(Exception t) {
      throw new RuntimeException(t);
    }
  }
  
  // Builds the default implementation directly, sharing the current ImplData instead of copying
  // it.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new ServiceConfigRevisionDiffImpl(getTemplateManager(), getImplData());
  }
  
  // Nothing is written until renderTo runs; renderTo then goes through render, so the writer is
  // flushed at the end.
  public org.jamon.Renderer makeRenderer(final ConfigRevisionInfo revInfo, final DiffConfigInfo configInfo, final ServiceDiffGroupInfo groupInfo, final long serviceVersion)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ServiceConfigRevisionDiff.this.render(jamonWriter, revInfo, configInfo, groupInfo, serviceVersion);
      }
      
    };
  }
  
  // Same output as renderNoFlush, followed by a flush of the writer.
  public void render(java.io.Writer jamonWriter, ConfigRevisionInfo revInfo, DiffConfigInfo configInfo, ServiceDiffGroupInfo groupInfo, long serviceVersion)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, revInfo, configInfo, groupInfo, serviceVersion);
    jamonWriter.flush();
  }
  
  // The arguments must be stored before constructImpl, because the implementation constructor
  // copies them into its final fields. reset runs only if rendering returns normally; an
  // IOException skips it.
  public void renderNoFlush(java.io.Writer jamonWriter, ConfigRevisionInfo revInfo, DiffConfigInfo configInfo, ServiceDiffGroupInfo groupInfo, long serviceVersion)
    throws java.io.IOException
  {
    ServiceConfigRevisionDiff.ImplData implData = getImplData();
    implData.setRevInfo(revInfo);
    implData.setConfigInfo(configInfo);
    implData.setGroupInfo(groupInfo);
    implData.setServiceVersion(serviceVersion);
    ServiceConfigRevisionDiff.Intf instance = (ServiceConfigRevisionDiff.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // The parent layout calls renderChild to place this dialog inside its own markup; it uses
  // renderNoFlush so the parent decides when to flush.
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer(final ConfigRevisionInfo revInfo, final DiffConfigInfo configInfo, final ServiceDiffGroupInfo groupInfo, final long serviceVersion)
  {
    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer() {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ServiceConfigRevisionDiff.this.renderNoFlush(jamonWriter, revInfo, configInfo, groupInfo, serviceVersion);
      }
      
    };
  }
}
