/*
 * Template proxy for the aggregator status page, rendered through a Jamon TemplateManager. It
 * holds the template's ImplData and asks the manager for an implementation, by default
 * AggregatorStatusImpl built from the manager and that data. render writes and flushes,
 * renderNoFlush writes without flushing and then calls reset, and the two renderer factories wrap
 * these calls for use as a standalone page or inside a parent template.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.SimpleBase;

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

@Template(
    signature = "0EA59E98AF37A6C26E09BB803E76C31B",
    optionalArguments = {
        @Argument(
            name = "loggedIn",
            type = "boolean"),
        @Argument(
            name = "selectedAppTab",
            type = "String") },
    inheritanceDepth = 2,
    methods = {
        @Method(
            name = "title"),
        @Method(
            name = "bodyclass") })
public class AggregatorStatus extends SimpleBase {
  public AggregatorStatus(final TemplateManager p_manager) {
    super(p_manager);
  }

  protected AggregatorStatus(final String p_path) {
    super(p_path);
  }

  public AggregatorStatus() {
    super("/com/wellerix/server/web/cmf/AggregatorStatus");
  }

  @Override
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  @SuppressWarnings("all")
  public static class ImplData extends SimpleBase.ImplData  {}

  @SuppressWarnings("all")
  public interface Intf extends SimpleBase.Intf  {
    public void renderNoFlush(Writer jamonWriter) throws IOException;
  }

  @Override
  public AbstractTemplateImpl constructImpl(final Class<? extends AbstractTemplateImpl> p_class) {
    try {
      // The implementation class is chosen by the caller and must have a public constructor taking
      // (TemplateManager, ImplData); runtime exceptions pass through unchanged and checked
      // reflection errors are wrapped.
      return p_class.getConstructor(new Class [] { TemplateManager.class, ImplData.class }).newInstance(getTemplateManager(), getImplData());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected AbstractTemplateImpl constructImpl() {
    return new AggregatorStatusImpl(getTemplateManager(), getImplData());
  }

  // The controller passes this renderer to JamonModelAndView, so each render flushes the writer
  // when it finishes.
  public Renderer makeRenderer() {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(final Writer jamonWriter) throws IOException
      {
        AggregatorStatus.this.render(jamonWriter);
      }
    }

;
  }

  public void render(final Writer jamonWriter) throws IOException {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(final Writer jamonWriter) throws IOException {
    // The manager decides which implementation to build, and reset runs only after rendering
    // succeeds.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // A parent template calls renderChild, which does not flush, so the parent decides when output
  // is flushed.
  public ParentRenderer makeParentRenderer() {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(final Writer jamonWriter) throws IOException
      {
        AggregatorStatus.this.renderNoFlush(jamonWriter);
      }
    }

;
  }
}
