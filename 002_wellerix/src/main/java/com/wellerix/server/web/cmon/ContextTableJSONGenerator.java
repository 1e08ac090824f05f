package com.wellerix.server.web.cmon;

import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.display.Column;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.google.common.base.Preconditions;

import java.io.CharArrayWriter;
import java.io.IOException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/**
 * ContextTableJSONGenerator is used to generate the JSON representing the tree structure associated with a
 * certain ContextTableModel object.
 *
 */
public class ContextTableJSONGenerator {

  //This is an internal fields class that defines what information is included in the tree.
  final static class Fields {
    final static String CHILDREN = "children";
    final static String ID = "id";
    final static String TYPE = "type";
    final static String IDENTIFIER = "identifier";
    final static String PARENT = "parentId";
    final static String NAME = "name";
    final static String PAGE_START = "paginationStart";
    final static String PAGE_COUNT = "paginationCount";
    final static String TOTAL_COUNT = "total";
    final static String MAX_COUNT = "max";
    final static String ITEMS = "items";
  }

  final ContextTableModel tableModel;

  /**
   * Creates a ContextTableJSONGenerator object to generate JSONs for a certain ContextTableModel object
   *
   * @param tableModel the model that has gathered all relevant data
   */
  public ContextTableJSONGenerator(ContextTableModel tableModel) {
    Preconditions.checkNotNull(tableModel, "ContextTableJSONGenerator got null table model");
    this.tableModel = tableModel;
  }

  /**
   * Responsible for writing one context to JSON. This means it'll also write the contexts children (and their
   * children).
   *
   * @param parentPath the path to the parent of the context to be written
   * @param context the context to be written
   * @param generator the JSON generator that is doing the actual writing
   * @throws IOException
   */
  protected void writeDisplayContext(String parentPath, NozzleIPCWrapper.DisplayContext context, JsonGenerator generator) throws IOException {
    generator.writeStartObject();
    String path = parentPath.equals("") ? context.getName() : parentPath + "/" + context.getName();
    generator.writeStringField(Fields.ID, path);
    generator.writeStringField(Fields.NAME, context.getName());
    generator.writeStringField(Fields.TYPE, context.getContextType().toString());
    generator.writeStringField(Fields.PARENT, parentPath);

    //adding each of the context's column values
    for (Column column : tableModel.getDisplayColumns()) {
      generator.writeStringField(column.getColumnName(), column.getDisplayValue(context));
    }

    //entities of attempt type do not have children
    if (context.getContextType() != ContextType.ATTEMPT) {
      if (context.getChildren().size() == 0) {
        generator.writeBooleanField(Fields.CHILDREN, true);
      } else {
        generator.writeArrayFieldStart(Fields.CHILDREN);
        for (NozzleIPCWrapper.DisplayContext child : context.getChildren()) {
          writeDisplayContext(path, child, generator);
        }
        generator.writeEndArray();
      }
    }
    generator.writeEndObject();
  }

  /**
   * Generates and returns back a String representing a JSON tree according to a certain table model
   *
   * @return the String representing the JSON
   * @throws IOException
   */
  public String generateJSONFromModel() throws IOException {
    CharArrayWriter writer = new CharArrayWriter();
    JsonGenerator generator = new JsonFactory().createJsonGenerator(writer).useDefaultPrettyPrinter();

    //root objects should be attached to an artificial root if so instructed
    String parentPath = tableModel.getParentPath() != null ? tableModel.getParentPath() : "";
    generator.writeStartObject();
    //marking the identifier used for each object
    generator.writeStringField(Fields.IDENTIFIER, Fields.ID);
    generator.writeNumberField(Fields.PAGE_START, tableModel.getPageDescriptor().getStartIndex());
    //adding pagination information
    generator.writeNumberField(Fields.PAGE_COUNT,
        tableModel.getPageDescriptor().getEndIndex() - tableModel.getPageDescriptor().getStartIndex());
    //adding the actual tree
    generator.writeArrayFieldStart(Fields.ITEMS);

    for (NozzleIPCWrapper.DisplayContext context : tableModel.getRootReports().getContexts()) {
      writeDisplayContext(parentPath, context, generator);
    }
    generator.writeEndArray();
    generator.writeEndObject();
    generator.close();
    return writer.toString();
  }

}
