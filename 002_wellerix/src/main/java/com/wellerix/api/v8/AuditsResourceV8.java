package com.wellerix.api.v8;

import com.wellerix.api.v4.AuditsResource;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Audits as of version 8, which bounds the number of results one request may ask for.
 */
@ResourceGroup("AuditsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface AuditsResourceV8 extends AuditsResource {
}
