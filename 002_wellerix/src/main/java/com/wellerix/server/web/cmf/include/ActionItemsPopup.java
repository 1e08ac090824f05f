/*
 * Proxy for a modal dialog that shows a health test's advice and a list of action-item links.
 * Callers pass the descriptor, advice and action items to render, renderNoFlush, makeRenderer or
 * makeParentRenderer, and each of these ends in renderNoFlush. renderNoFlush stores the three
 * values in the proxy's ImplData, asks the template manager for an implementation built from that
 * ImplData, renders through it and then calls reset. The values must be set before the manager
 * constructs the implementation, because ActionItemsPopupImpl copies them out in its constructor.
 * Optional dialog settings such as id or dialogClass belong to ModalDialogBase, whose ImplData
 * this one extends.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.server.web.common.ModalDialogBase;
import com.wellerix.server.web.kaiser.ActionItem;
import com.wellerix.server.web.kaiser.HealthAdvice;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The annotation lists what the template accepts: three required arguments given on every render,
 * six optional dialog settings from the modal-dialog base, and the named sub-parts (title, footer,
 * buttons) that the implementation may override.
 */
@Template(
    signature = "65F490EA7E3F04B589315D5DFB3DAC70",
    inheritanceDepth = 1,
    requiredArguments = {
      @Argument(name = "descriptor", type = "HealthTestDescriptor"),
      @Argument(name = "advice", type = "HealthAdvice"),
      @Argument(name = "actionItems", type = "List<ActionItem>")},
    optionalArguments = {
      @Argument(name = "focusFooterButton", type = "boolean"),
      @Argument(name = "destroyOnClose", type = "boolean"),
      @Argument(name = "id", type = "String"),
      @Argument(name = "defaultVisible", type = "boolean"),
      @Argument(name = "showCloseButton", type = "boolean"),
      @Argument(name = "dialogClass", type = "String")},
    methods = {
      @Method(name = "footer"),
      @Method(name = "title"),
      @Method(name = "cancelButton"),
      @Method(name = "closeButton", optionalArguments = @Argument(name = "clazz", type = "String")),
      @Method(name = "end"),
      @Method(name = "dismissButton", requiredArguments = {
        @Argument(name = "label", type = "String"),
        @Argument(name = "clazz", type = "String")})})
public class ActionItemsPopup
  extends ModalDialogBase
{

  // Uses the given manager to build implementations instead of the default one.
  public ActionItemsPopup(final TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass name its own template path while keeping this argument handling.
  protected ActionItemsPopup(final String p_path)
  {
    super(p_path);
  }

  // The path names this template; the template manager uses it to find the implementation class.
  public ActionItemsPopup()
  {
    super("/com/wellerix/server/web/cmf/include/ActionItemsPopup");
  }

  // Per-render holder for the three required arguments, on top of the dialog settings in the base
  // ImplData. These setters keep no "not default" flag, because required arguments have no default
  // to fall back on.
  public static class ImplData
    extends ModalDialogBase.ImplData
  {

    public void setDescriptor(final HealthTestDescriptor p_descriptor)
    {
      m_descriptor = p_descriptor;
    }

    public HealthTestDescriptor getDescriptor()
    {
      return m_descriptor;
    }

    private HealthTestDescriptor m_descriptor;

    public void setAdvice(final HealthAdvice p_advice)
    {
      m_advice = p_advice;
    }

    public HealthAdvice getAdvice()
    {
      return m_advice;
    }

    private HealthAdvice m_advice;

    public void setActionItems(final List<ActionItem> p_actionItems)
    {
      m_actionItems = p_actionItems;
    }

    public List<ActionItem> getActionItems()
    {
      return m_actionItems;
    }

    private List<ActionItem> m_actionItems;
  }


  public interface Intf
    extends ModalDialogBase.Intf
  {

    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;

  }

  // The base proxy calls this to create its ImplData, so the object getImplData returns is always
  // of this subclass type.
  @SuppressWarnings("unchecked")
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  // The cast holds because makeImplData above creates this ImplData type.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Builds an implementation class chosen by the manager through its (TemplateManager, ImplData)
  // constructor. Runtime exceptions pass through unchanged; checked reflection failures, such as a
  // missing constructor, are wrapped in RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(final Class<? extends AbstractTemplateImpl> p_class)
  {
    try {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new RuntimeException(e); }
  }

  // Direct construction used when no other implementation class is substituted.
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new ActionItemsPopupImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments now and renders only when renderTo is called, through render, so the
  // writer is flushed at the end.
  public Renderer makeRenderer(final HealthTestDescriptor descriptor, final HealthAdvice advice, final List<ActionItem> actionItems)
  {
    return new AbstractRenderer()
      {

        @Override
        public void renderTo(final Writer jamonWriter)
          throws IOException
        {
          ActionItemsPopup.this.render(jamonWriter, descriptor, advice, actionItems);
        }
      };
  }

  // Same as renderNoFlush, followed by a flush of the writer.
  public void render(final Writer jamonWriter, final HealthTestDescriptor descriptor, final HealthAdvice advice, final List<ActionItem> actionItems)
    throws IOException
  {
    renderNoFlush(jamonWriter, descriptor, advice, actionItems);
    jamonWriter.flush();
  }

  public void renderNoFlush(final Writer jamonWriter, final HealthTestDescriptor descriptor, final HealthAdvice advice, final List<ActionItem> actionItems)
    throws IOException
  {
    // The arguments go into the shared ImplData, which is what the implementation's constructor
    // reads.
    ImplData implData = getImplData();
    implData.setDescriptor(descriptor);
    implData.setAdvice(advice);
    implData.setActionItems(actionItems);
    // The manager builds the implementation, using one of the constructImpl overloads above.
    ActionItemsPopup.Intf instance = (ActionItemsPopup.Intf)(getTemplateManager().constructImpl(this));
    instance.renderNoFlush(jamonWriter);
    // Runs after rendering so these arguments do not carry over into the next render on this
    // proxy.
    reset();
  }

  // Gives the modal-dialog base a renderer whose child part is this template's output.
  // renderNoFlush is used here so the parent decides when to flush.
  public ModalDialogBase.ParentRenderer makeParentRenderer(final HealthTestDescriptor descriptor, final HealthAdvice advice, final List<ActionItem> actionItems)
  {
    return new ModalDialogBase.ParentRenderer()
      {

        @Override
        protected void renderChild(final Writer jamonWriter)
          throws IOException
        {
          ActionItemsPopup.this.renderNoFlush(jamonWriter, descriptor, advice, actionItems);
        }
      };
  }

}
