package com.wellerix.server.web.cmon;

import com.wellerix.cmon.display.Column;
import com.wellerix.cmon.display.EnumMetricColumn;
import com.wellerix.cmon.display.MetricColumn;
import com.wellerix.cmon.display.NumericMetricColumn;
import com.wellerix.cmon.display.StringMetricColumn;
import com.wellerix.cmon.display.TimestampMetricColumn;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

public class MetricFilterJSONGenerator {
/**
 * Generate JSON that is consumed by the client-side table filter space.
 * 
 * So each column needs to be expressed as:
 * - a unique id (user readable for caution on the LHS of the filter)
 * - a human readable/localized label
 * - the type (numeric, string, or enum)
 * - For numeric:
 *    - the unit displayed for the value
 * - For enums:
 *    - the list of the possible values (readable, pre-localized just in case -- such as the case is with roles)
 */
  static final class Fields {
    static final String ID = "id";
    static final String LABEL = "label";
    static final String NAME = "name";
    static final String UNITS = "units";
    static final String VALUE_CHOICES = "valueChoices";
    static final String COMPARATORS = "comparators";
    static final String COMPARATOR_LABELS = "comparatorLabels";
    static final String TYPE = "type";
    static final String CHILDREN = "children";
  }

  /**
   * Writes one JSON object per column, in list order, and returns the pretty-printed array as a
   * string. An empty list yields an empty array.
   */
  public String generateJSONFromColumns(List<Column> columns) throws IOException {
    CharArrayWriter writer = new CharArrayWriter();
    JsonGenerator gen = new JsonFactory().createJsonGenerator(writer).useDefaultPrettyPrinter();
    gen.writeStartArray();
    // Timestamp columns produce no entry, so the output can have fewer objects than the input
    // list.
    for (Column c : columns) {
      
      // skip timestamps
      if (c instanceof TimestampMetricColumn)
        continue;
      
      gen.writeStartObject();
      gen.writeStringField(Fields.NAME, c.getColumnName());
      gen.writeStringField(Fields.LABEL, c.getDisplayName());
        
      // Units are written only for metric columns; other column kinds get no units field.
      if (c instanceof MetricColumn) {
        MetricColumn mc = (MetricColumn)c;
        gen.writeStringField(Fields.UNITS, mc.getMetricSelector().getMetricInfo().getUnitsString());
      }
      
      // Enum is tested before numeric and string, so a column that matched more than one check
      // would be typed enum. A column matching none gets no type field.
      if (c instanceof EnumMetricColumn) {
        gen.writeStringField(Fields.TYPE, "enum");
        writeEnumChoices(gen, (EnumMetricColumn)c);
      } else if (c instanceof NumericMetricColumn) {
        gen.writeStringField(Fields.TYPE, "numeric");
      } else if (c instanceof StringMetricColumn) {
        gen.writeStringField(Fields.TYPE, "string");
      }
        
      gen.writeEndObject();
    }
    gen.writeEndArray();
    // Closing flushes the generator into the writer; reading the writer before this could return
    // partial JSON.
    gen.close();
    return writer.toString();
  }
  
  /**
   * Writes a valueChoices array of {name, label} objects, one per option, in the map's iteration
   * order.
   */
  private void writeEnumChoices(JsonGenerator gen, EnumMetricColumn ec) throws IOException
  {
    gen.writeArrayFieldStart(Fields.VALUE_CHOICES);
    Map<String, String> enumOptions = ec.getAllOptions();
    for(Map.Entry<String, String> e : enumOptions.entrySet())
    {
      gen.writeStartObject();
        gen.writeStringField(Fields.NAME, e.getKey());
        gen.writeStringField(Fields.LABEL, e.getValue());
      gen.writeEndObject();
    }
    gen.writeEndArray();
  }
}
