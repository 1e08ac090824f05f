package com.wellerix.cmf.eventcatcher.server;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;

/**
 * Dump the contents of an index to a file.
 */
public class DumpIndex {

  /**
   * @param dir index directory
   * @param output file
   * @throws Exception if any error occurs
   */
  public void dump(String dir, String output) throws Exception {
    // The reader is opened read-only. Neither the reader nor the writers are closed if an
    // exception is thrown part way.
    IndexReader reader = IndexReader.open(FSDirectory.open(new File(dir)),
        true);
    File out = new File(output);
    Writer fw = new OutputStreamWriter(new FileOutputStream(out),"UTF-8"); 
    BufferedWriter bw = new BufferedWriter(fw);
    // Document ids run up to maxDoc(); deleted documents are still readable and are marked.
    for (int i = 0; i < reader.maxDoc(); i++) {
      Document document = reader.document(i);
      dump(bw, i, reader.isDeleted(i), document);
    }
    bw.close();
    fw.close();
  }

  /**
   * Writes one line per document: the id, an optional DELETED marker, then name=value pairs each
   * followed by a space.
   */
  private void dump(Writer writer, int id, boolean isDeleted, Document document)
      throws IOException {
    writer.append(Integer.toString(id));
    writer.append(" ");
    if (isDeleted) {
      writer.append("DELETED ");
    }
    for (Fieldable field : document.getFields()) { 
      writer.append(field.name());
      writer.append("=");
      // A field with no string value, such as a binary one, is written as "null".
      writer.append(field.stringValue());
      writer.append(" ");
    }
    writer.append("\n");
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("Usage: indexDir outputFile");
      System.exit(1);
    }
    new DumpIndex().dump(args[0], args[1]);
  }
}
