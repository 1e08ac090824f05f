/*
 * Abstract proxy base for the replication table templates, declaring the generateIdFromSchedule
 * template method with an optional data argument. It supplies empty ImplData and Intf types for
 * subclasses to extend. It also provides a ParentRenderer whose subclasses write a child template
 * through renderChild.
 */
package com.wellerix.server.web.cmf.bdr2;

@org.jamon.annotations.Template(
   signature="16641E4377F3F072614EBF98F7B441F9",
   methods =
    {
      @org.jamon.annotations.Method(name = "generateIdFromSchedule", optionalArguments =
          {   @org.jamon.annotations.Argument(name = "data", type = "String")})})
public abstract class ReplicationsBase
  extends org.jamon.AbstractTemplateProxy
{

  public ReplicationsBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ReplicationsBase(java.lang.String p_path)
  {
    super(p_path);
  }

  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
  }

  // render is renderNoFlush plus a flush, and renderNoFlush only calls renderChild. Subclasses
  // fill in renderChild, as the one made by ReplicationHistoryTable.makeParentRenderer does.
  public abstract class ParentRenderer
  {

    protected ParentRenderer()
    {
    }

    public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
    {
      renderNoFlush(jamonWriter);
      jamonWriter.flush();
    }

    public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
    {
      renderChild(jamonWriter);
    }

    protected abstract void renderChild(final java.io.Writer jamonWriter)
    throws java.io.IOException
    ;

    /**
     * Adapts this parent renderer to a Renderer; each renderTo runs render, so the writer is
     * flushed at the end.
     */
    public org.jamon.Renderer makeRenderer(
      )
    {
      return new org.jamon.AbstractRenderer()
      {
        @Override
        public void renderTo(final java.io.Writer jamonWriter)
           throws java.io.IOException
        {
          ParentRenderer.this.render(jamonWriter);
        }
      };
    }
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

  }
}
