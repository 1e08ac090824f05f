/*
 * Builds and renders the replications table template. `render` and `renderNoFlush` ask the
 * template manager for an implementation of this proxy, write through it and then call `reset()`.
 * `render` also flushes the writer afterwards. The implementation is built either directly as
 * `ReplicationsTableImpl` or by reflection from a supplied class. Both ways pass the shared
 * template manager and this proxy's `ImplData`. `makeParentRenderer` lets the base template place
 * this table's output inside its own layout.
 */
package com.wellerix.server.web.cmf.bdr2;

import org.jamon.TemplateManager;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
  methods =
  {
    @Method(name = "generateIdFromSchedule",
      optionalArguments = { @org.jamon.annotations.Argument(name = "data", type = "String") })
  },
  signature = "CD48032561BF10876BA44713BE51357C",
  inheritanceDepth = 1
)
public class ReplicationsTable
  extends com.wellerix.server.web.cmf.bdr2.ReplicationsBase
{
  public ReplicationsTable(final TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ReplicationsTable(final String p_path)
  {
    super(p_path);
  }

  // Passes a fixed template path to the base constructor instead of a template manager.
  public ReplicationsTable()
  {
    super("/com/cloudera/server/web/cmf/bdr2/ReplicationsTable");
  }

  public static class ImplData
    extends com.wellerix.server.web.cmf.bdr2.ReplicationsBase.ImplData
  {
  }

  public interface Intf
    extends com.wellerix.server.web.cmf.bdr2.ReplicationsBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter) throws java.io.IOException;
  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ReplicationsTable.ImplData();
  }

  @Override
  public com.wellerix.server.web.cmf.bdr2.ReplicationsTable.ImplData getImplData()
  {
    return (com.wellerix.server.web.cmf.bdr2.ReplicationsTable.ImplData)super.getImplData();
  }

  // Looks up a public constructor taking `(TemplateManager, ImplData)` and calls it with this
  // proxy's manager and data. Runtime exceptions pass through unchanged. Checked ones, such as a
  // missing constructor or a failed instantiation, are wrapped in a `RuntimeException`, so callers
  // see no checked exceptions.
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(
          new Class<?>[] { org.jamon.TemplateManager.class, ReplicationsTable.ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    return ((org.jamon.AbstractTemplateImpl)
      (new com.wellerix.server.web.cmf.bdr2.ReplicationsTableImpl(this.getTemplateManager(),
        getImplData())));
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() {
        @Override
        public void renderTo(final java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          ReplicationsTable.this.render(jamonWriter);
        }
      };
  }

  public void render(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  // `reset()` runs only after the implementation has finished writing. If writing throws an
  // `IOException`, `reset()` is skipped.
  public void renderNoFlush(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    ReplicationsTable.Intf instance =
      (ReplicationsTable.Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // The child is written with `renderNoFlush`, so flushing stays with whoever drives the outer
  // render.
  public com.wellerix.server.web.cmf.bdr2.ReplicationsBase.ParentRenderer makeParentRenderer()
  {
    return new com.wellerix.server.web.cmf.bdr2.ReplicationsBase.ParentRenderer() {
        @Override
        protected void renderChild(final java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          ReplicationsTable.this.renderNoFlush(jamonWriter);
        }
      };
  }
}
