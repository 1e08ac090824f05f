/*
 * Proxy for a modal dialog that shows configuration issues. Callers may first set the optional
 * dialog arguments inherited from ModalDialogBase, then call render, renderNoFlush or one of the
 * renderer factories with the actionables JSON. renderNoFlush stores that JSON in the shared
 * ImplData and asks the TemplateManager to build the implementation, which is
 * ConfigIssuesPopupImpl by default. It then renders that implementation into the writer and resets
 * the proxy. makeParentRenderer lets the popup be rendered as the child of a ModalDialogBase
 * parent.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Modal dialog that renders config issues.
 */
@Template(
    signature = "3B28CE13643A24F4BECBB51BB19EC78B",
    inheritanceDepth = 1,
    requiredArguments =
    { @Argument(name = "actionablesJSON", type = "String") },
    optionalArguments =
    { @Argument(name = "primaryActionOnEnterKey", type = "boolean"),
      @Argument(name = "backdrop", type = "String"),
      @Argument(name = "bodyClass", type = "String"),
      @Argument(name = "defaultVisible", type = "boolean"),
      @Argument(name = "templateId", type = "String"),
      @Argument(name = "focusFooterButton", type = "boolean"),
      @Argument(name = "topLevelModal", type = "boolean"),
      @Argument(name = "dialogClass", type = "String"),
      @Argument(name = "showCloseButton", type = "boolean"),
      @Argument(name = "id", type = "String"),
      @Argument(name = "showModalObservable", type = "String"),
      @Argument(name = "destroyOnClose", type = "boolean"),
      @Argument(name = "addTabIndex", type = "boolean") },
    methods =
    { @Method(name = "cancelButton"),
      @Method(name = "footer"),
      @Method(name = "dismissButton", requiredArguments =
        { @Argument(name = "label", type = "String"),
          @Argument(name = "clazz", type = "String") }),
      @Method(name = "closeButton", optionalArguments =
        @Argument(name = "clazz", type = "String")),
      @Method(name = "subtitle"),
      @Method(name = "end"),
      @Method(name = "title") }
    )
public class ConfigIssuesPopup extends com.wellerix.server.web.common.ModalDialogBase
{
  // The given manager builds the implementation at render time.
  public ConfigIssuesPopup(TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass name its own template path.
  protected ConfigIssuesPopup(String p_path)
  {
    super(p_path);
  }

  // The fixed path identifies this template so the manager can locate its implementation.
  public ConfigIssuesPopup()
  {
    super("/com/wellerix/server/web/cmf/include/ConfigIssuesPopup");
  }

  // Adds the one required argument to the base dialog's arguments. renderNoFlush fills it just
  // before construction, and ConfigIssuesPopupImpl's constructor reads it once.
  public static class ImplData
    extends ModalDialogBase.ImplData
  {
    private String m_actionablesJSON;
    public void setActionablesJSON(String p_actionablesJSON)
    {
      m_actionablesJSON = p_actionablesJSON;
    }
    public String getActionablesJSON()
    {
      return m_actionablesJSON;
    }
  }

  // Implementations receive all arguments through ImplData, so rendering takes only the writer.
  public interface Intf
    extends ModalDialogBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }

  // The base proxy calls this to create its argument holder; returning this subclass is what makes
  // the cast in getImplData hold.
  @Override protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ConfigIssuesPopup.ImplData();
  }
  @Override public ConfigIssuesPopup.ImplData getImplData() { return (ConfigIssuesPopup.ImplData) super.getImplData(); }

  // Builds the given implementation class reflectively, so it needs a public (TemplateManager,
  // ConfigIssuesPopup.ImplData) constructor. Runtime exceptions pass through unchanged, while
  // checked reflection failures, such as a missing constructor, are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(TemplateManager.class, ConfigIssuesPopup.ImplData.class).newInstance(getTemplateManager(), getImplData());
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

  protected AbstractTemplateImpl constructImpl()
  {
    return new ConfigIssuesPopupImpl(getTemplateManager(), getImplData());
  }

  // The returned Renderer captures actionablesJSON and defers the work to render, so it also
  // flushes the writer.
  public Renderer makeRenderer(
    String actionablesJSON     )
  {
    return new AbstractRenderer()
    {
      @Override public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ConfigIssuesPopup.this.render(jamonWriter,
          actionablesJSON        );
      }
    };
  }

  public void render(Writer jamonWriter,
    String actionablesJSON     )
    throws IOException
  {
    renderNoFlush(jamonWriter,
      actionablesJSON    );
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter,
    String actionablesJSON     )
    throws IOException
  {
    ConfigIssuesPopup.ImplData implData = getImplData();
    implData.setActionablesJSON(actionablesJSON);
    // The manager builds the implementation from the current ImplData, so the JSON must be stored
    // before this call.
    ConfigIssuesPopup.Intf instance = (ConfigIssuesPopup.Intf) getTemplateManager().constructImpl(this      );
    instance.renderNoFlush(jamonWriter
      );
    // Replaces the argument state after rendering, so optional setters have to be called again
    // before the next render.
    reset();
  }

  // Used when this popup is nested inside a ModalDialogBase parent. renderChild does not flush and
  // leaves that to the parent's rendering.
  public ModalDialogBase.ParentRenderer makeParentRenderer(
    String actionablesJSON     )
  {
    return new ModalDialogBase.ParentRenderer()
    {
      @Override protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        ConfigIssuesPopup.this.renderNoFlush(jamonWriter,
          actionablesJSON        );
      }
    };
  }
}
