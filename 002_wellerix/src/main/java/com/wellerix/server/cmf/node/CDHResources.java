package com.wellerix.server.cmf.node;

/**
 * CDH-specific resources to deal with nodes. The resources themselves are in
 * {@link com.wellerix.cmf.CDHResources}; this name stays for the node configurator's package.
 *
 */
public class CDHResources extends com.wellerix.cmf.CDHResources {
}
