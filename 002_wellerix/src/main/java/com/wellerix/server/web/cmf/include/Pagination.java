/*
 * Holds the arguments of the pagination template and starts its rendering. Callers may set the
 * optional partialUrl through setPartialUrl, then call render or renderNoFlush with the five
 * required arguments. Those arguments are stored in the shared ImplData, the TemplateManager
 * builds a PaginationImpl from it, the implementation writes the markup, and reset() is called
 * afterwards. makeRenderer defers the same call until a Renderer is asked to write.
 */
package com.wellerix.server.web.cmf.include;

import java.util.Collection;

@org.jamon.annotations.Template(
  signature="1048882F3EE5A5011B748BFF2D6522FE",
  requiredArguments=
  {
    @org.jamon.annotations.Argument(name="items", type="Collection<?>"),
    @org.jamon.annotations.Argument(name="offset", type="int"),
    @org.jamon.annotations.Argument(name="limit", type="int"),
    @org.jamon.annotations.Argument(name="containerId", type="String"),
    @org.jamon.annotations.Argument(name="partial", type="boolean")
  },
  optionalArguments=
  {
    @org.jamon.annotations.Argument(name="partialUrl", type="String")
  })
public class Pagination
  extends org.jamon.AbstractTemplateProxy
{
  protected String partialUrl;

  public Pagination(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected Pagination(String p_path)
  {
    super(p_path);
  }

  // Uses the template's own path instead of a supplied TemplateManager.
  public Pagination()
  {
    super("/com/wellerix/server/web/cmf/include/Pagination");
  }

  // Argument holder shared between the proxy and the implementation. Only partialUrl tracks
  // whether it was set: its setter raises m_partialUrl__IsNotDefault. PaginationImpl therefore
  // substitutes its empty-string default only when the setter was never called, and an explicit
  // null is kept as null.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private Collection<?> m_items;
    public void setItems(Collection<?> items) { m_items = items; }
    public Collection<?> getItems() { return m_items; }

    private int m_offset;
    public void setOffset(int offset) { m_offset = offset; }
    public int getOffset() { return m_offset; }

    private int m_limit;
    public void setLimit(int limit) { m_limit = limit; }
    public int getLimit() { return m_limit; }

    private String m_containerId;
    public void setContainerId(String containerId) { m_containerId = containerId; }
    public String getContainerId() { return m_containerId; }

    private boolean m_partial;
    public void setPartial(boolean partial) { m_partial = partial; }
    public boolean getPartial() { return m_partial; }

    private String m_partialUrl;
    private boolean m_partialUrl__IsNotDefault;
    public void setPartialUrl(String partialUrl) { m_partialUrl = partialUrl; m_partialUrl__IsNotDefault = true; }
    public String getPartialUrl() { return m_partialUrl; }
    public boolean getPartialUrl__IsNotDefault() { return m_partialUrl__IsNotDefault; }
  }
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }


  // Returns this so it can be chained before render. The value must be set before renderNoFlush,
  // because renderNoFlush reads the ImplData when it builds the implementation and then calls
  // reset().
  public final Pagination setPartialUrl(String p_partialUrl)
  {
    getImplData().setPartialUrl(p_partialUrl);
    return this;
  }

  // Builds an implementation of the given class through its (TemplateManager, ImplData)
  // constructor, by reflection. Runtime exceptions pass through unchanged. Checked reflection
  // failures, such as a class that lacks that constructor, are wrapped in a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(org.jamon.TemplateManager.class, ImplData.class)
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new PaginationImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments in final locals, so the returned Renderer can call render, and
  // therefore flush, whenever it is asked to write.
  public org.jamon.Renderer makeRenderer(final Collection<?> items,
      final int offset,
      final int limit,
      final String containerId,
      final boolean partial)
  {

    return new org.jamon.AbstractRenderer()
    {

      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, items, offset, limit, containerId, partial);
      }
    };
  }

  public void render(java.io.Writer jamonWriter,
      Collection<?> items,
      int offset,
      int limit,
      String containerId,
      boolean partial)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, items, offset, limit, containerId, partial);
    jamonWriter.flush();
  }

  // Stores every required argument on the ImplData before asking the TemplateManager for an
  // implementation, because PaginationImpl copies them in its constructor. reset() runs only if
  // rendering completes without an exception.
  public void renderNoFlush(java.io.Writer jamonWriter,
      Collection<?> items,
      int offset,
      int limit,
      String containerId,
      boolean partial)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setItems(items);
    implData.setOffset(offset);
    implData.setLimit(limit);
    implData.setContainerId(containerId);
    implData.setPartial(partial);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

}
