/*
 * Acts as the caller-facing proxy for the edit report configuration dialog template. A caller
 * hands the config list and the selected config to render, renderNoFlush, makeRenderer or
 * makeParentRenderer. renderNoFlush stores them in ImplData and asks the TemplateManager to build
 * an implementation, which copies that ImplData in its constructor, renders, and then resets the
 * proxy. The annotation records the required and optional arguments and the named sub-templates
 * the dialog exposes.
 */
package com.wellerix.server.web.reports;

import com.wellerix.reports.UtilizationReportConfig;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * This class is used to modify a report configuration.
 */
@org.jamon.annotations.Template(
  signature="C95E467F3F21954734B19043A41901CD",
  inheritanceDepth=1,
  requiredArguments={
    @org.jamon.annotations.Argument(name="configs", type="List<UtilizationReportConfig>"),
    @org.jamon.annotations.Argument(name="selectedConfig", type="UtilizationReportConfig")},
  optionalArguments={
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
    @org.jamon.annotations.Argument(name="addTabIndex", type="boolean")
  },
  methods={
    @org.jamon.annotations.Method(name="cancelButton"),
    @org.jamon.annotations.Method(name="footer"),
    @org.jamon.annotations.Method(
      name="dismissButton",
      requiredArguments={
        @org.jamon.annotations.Argument(name="label", type="String"),
        @org.jamon.annotations.Argument(name="clazz", type="String")
      }
    ),
    @org.jamon.annotations.Method(
      name="closeButton",
      optionalArguments={
        @org.jamon.annotations.Argument(name="clazz", type="String")
      }
    ),
    @org.jamon.annotations.Method(name="subtitle"),
    @org.jamon.annotations.Method(name="end"),
    @org.jamon.annotations.Method(name="title")
  }
)
public class EditReportConfigurationDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{
  public EditReportConfigurationDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets subclasses bind the proxy to a different template path.
  protected EditReportConfigurationDialog(String p_path)
  {
    super(p_path);
  }

  // Binds the proxy to this dialog's own template path.
  public EditReportConfigurationDialog()
  {
    super("/com/wellerix/server/web/reports/EditReportConfigurationDialog");
  }


  // Extends the base dialog's argument holder with the two required arguments, which renderNoFlush
  // sets before each render.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {


    public void setConfigs(List<UtilizationReportConfig> p_configs)
    {
      configs = p_configs;
    }
    private List<UtilizationReportConfig> configs;
    public List<UtilizationReportConfig> getConfigs()
    {
      return configs;
    }

    public void setSelectedConfig(UtilizationReportConfig p_selectedConfig)
    {
      selectedConfig = p_selectedConfig;
    }
    private UtilizationReportConfig selectedConfig;
    public UtilizationReportConfig getSelectedConfig()
    {
      return selectedConfig;
    }
  }
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {

    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }

  // Returning this subclass is what keeps the cast in getImplData valid.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new EditReportConfigurationDialog.ImplData();
  }

  @Override
  public EditReportConfigurationDialog.ImplData getImplData()
  {
    return (EditReportConfigurationDialog.ImplData) super.getImplData();
  }

  // Builds an implementation of the given class through its (TemplateManager, ImplData)
  // constructor, so any class passed in must declare exactly that constructor. RuntimeExceptions
  // thrown directly, such as from getConstructor, pass through unchanged. Checked reflection
  // failures are wrapped. An exception thrown inside the constructor arrives as an
  // InvocationTargetException and is therefore wrapped as well.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class []{ org.jamon.TemplateManager.class, EditReportConfigurationDialog.ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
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
    return new EditReportConfigurationDialogImpl(getTemplateManager(), getImplData());
  }
  // Captures the arguments now and renders later; each renderTo goes through render, so the writer
  // is flushed afterwards.
  public org.jamon.Renderer makeRenderer(final List<UtilizationReportConfig> configs, final UtilizationReportConfig selectedConfig)
  {
    return new org.jamon.AbstractRenderer()
    {

      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        EditReportConfigurationDialog.this.render(jamonWriter, configs, selectedConfig);
      }
    }
;
  }
  public void render(Writer jamonWriter, List<UtilizationReportConfig> configs, UtilizationReportConfig selectedConfig)
    throws IOException
  {
    renderNoFlush(jamonWriter, configs, selectedConfig);
    jamonWriter.flush();
  }
  public void renderNoFlush(Writer jamonWriter, List<UtilizationReportConfig> configs, UtilizationReportConfig selectedConfig)
    throws IOException
  {
    EditReportConfigurationDialog.ImplData implData = getImplData();
    // The arguments must be stored before constructImpl, because the implementation copies them in
    // its constructor.
    implData.setConfigs(configs);
    implData.setSelectedConfig(selectedConfig);
    EditReportConfigurationDialog.Intf instance = (EditReportConfigurationDialog.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reset runs only after a successful render; if rendering throws, it is skipped and the stored
    // arguments stay in ImplData.
    reset();
  }

  // Used when the dialog base renders this dialog as a child; renderChild calls renderNoFlush, so
  // no flush happens here.
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer(final List<UtilizationReportConfig> configs, final UtilizationReportConfig selectedConfig)
  {
    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer()
                    {
                      @Override
                      protected void renderChild(Writer jamonWriter)
                        throws IOException
                      {
                        EditReportConfigurationDialog.this.renderNoFlush(jamonWriter, configs, selectedConfig);
                      }
                    };
  }

}
