/*
 * Abstract Jamon template proxy for monitoring pages built on SimpleBase. It narrows the shared
 * ImplData and Intf types to its own, and it adapts its own ParentRenderer to SimpleBase's so that
 * a child page's body can be nested inside the parent layout.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.server.web.common.SimpleBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Abstract base template for CMON pages.
 *
 */
@Template(signature="3717FB77A7903CACE48EEC8D205D31E0", inheritanceDepth=2, methods={@Method(name="extraheader"), @Method(name="title"), @Method(name="cmfJS"), @Method(name="cmfCSS"), @Method(name="extrafooter"), @Method(name="bodyclass")})
public abstract class MonitorBase
  extends SimpleBase
{
  protected MonitorBase(String p_path) {
    super(p_path);
  }

  public MonitorBase(TemplateManager p_manager) {
    super(p_manager);
  }

  // Subclasses supply renderChild. makeParentRenderer wraps it in a SimpleBase.ParentRenderer
  // whose renderChild forwards to this outer instance, so the SimpleBase layout calls back into
  // the child's body.
  public abstract class ParentRenderer
  {
    protected abstract void renderChild(Writer jamonWriter)
      throws IOException;

    protected ParentRenderer(  ) {
    }

    public SimpleBase.ParentRenderer makeParentRenderer() {
      return new SimpleBase.ParentRenderer() {
        @Override
        protected void renderChild(Writer jamonWriter) throws IOException {
          // delegate 
          MonitorBase.ParentRenderer.this.renderChild(jamonWriter);
        }
      };
    }

  }

  public static class ImplData
    extends SimpleBase.ImplData
  {
  }

  protected interface Intf
    extends SimpleBase.Intf
  {

  }

  // The cast holds only if the stored data really is a MonitorBase.ImplData; otherwise it fails
  // with ClassCastException.
  @Override
  public MonitorBase.ImplData getImplData() {
    return (MonitorBase.ImplData) super.getImplData();
  }

}
