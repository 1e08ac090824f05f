/*
 * Writes an inline script that, when the browser's top window defines fireEvent, calls it with the
 * event name cmf_resource_path and this fragment's path, escaped for a single-quoted JavaScript
 * string.
 */
package com.wellerix.server.web.cmf.include;

/**
 * Template that notifies the containing wrapper that a resource is being
 * viewed.
 */
public class PublishResourcePathImpl extends
    org.jamon.AbstractTemplateImpl implements PublishResourcePath.Intf {

  private final java.lang.String path;

  protected static PublishResourcePath.ImplData __jamon_setOptionalArguments(
      PublishResourcePath.ImplData p_implData) {
    // An unset path defaults to the empty string, so the script then fires the event with an empty
    // path.
    if (!p_implData.getPath__IsNotDefault()) {
      p_implData.setPath("");
    }
    return p_implData;
  }

  public PublishResourcePathImpl(org.jamon.TemplateManager p_templateManager,
      PublishResourcePath.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    path = p_implData.getPath();
  }

  @Override
  public void renderNoFlush(java.io.Writer _jamon_finalWriter)
      throws java.io.IOException {
    _jamon_finalWriter
        .write("<script>\nif (typeof top != 'undefined' && top.fireEvent){\n    top.fireEvent('cmf_resource_path', '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(
        org.jamon.emit.StandardEmitter.valueOf(path), _jamon_finalWriter);
    _jamon_finalWriter.write("');\n}\n</script>\n");
  }
}
