/*
 * Streams audit records as a JSON array. When streamAudits is called, the request parameters
 * become a millisecond time window and a DAO iterator. The records are pulled and serialized one
 * at a time only later, when the returned StreamingOutput is written, so the full result is never
 * held in a list.
 */
package com.wellerix.api.v10.impl;

import com.wellerix.api.ApiUtils;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiAudit;
import com.wellerix.api.v10.AuditsResourceV10;
import com.wellerix.api.v4.impl.AuditsResourceImpl;
import com.wellerix.api.v8.impl.AuditsResourceV8Impl;
import com.wellerix.cmf.security.components.SslHelper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

public class AuditsResourceV10Impl extends AuditsResourceV8Impl implements
    AuditsResourceV10 {
  private final ObjectMapper objectMapper = new ObjectMapper();

  public AuditsResourceV10Impl(DAOFactory daoFactory,
      SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @RolesAllowed("AUTH_AUDITS")
  public StreamingOutput streamAudits(final Integer maxResults,
      final Integer resultOffset,
      final String startTime,
      final String endTime,
      final String query) {
    // The end time is parsed first because the start time is derived from it. A parse failure is
    // thrown here, before any response body exists.
    long endTimeMillis = ApiUtils.newInstantFromString(endTime).getMillis();
    long startTimeMillis = AuditsResourceImpl.getStartMillis(startTime,
        endTimeMillis);
    final Iterator<ApiAudit> iterator = daoFactory.newAuditsDao(null).iterator(
        maxResults, resultOffset, startTimeMillis, endTimeMillis, query,
        sslHelper);
    // Audits are written to the response as a JSON array, one at a time.
    return new StreamingOutput() {
      public void write(OutputStream output) throws IOException, WebApplicationException {
        // A new generator is made for each write from the shared mapper's factory, so writeObject
        // serializes each ApiAudit with that mapper.
        JsonGenerator jg = objectMapper.getFactory().createJsonGenerator(output);
        jg.writeStartArray();
        while (iterator.hasNext()) {
          jg.writeObject(iterator.next());
        }
        // Ending the array and flushing emit the closing bracket and any buffered bytes. With no
        // matching audits the body is just an empty array.
        jg.writeEndArray();
        jg.flush();
        jg.close();
      }
    };
  }
}
