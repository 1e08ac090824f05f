package com.wellerix.cmf.service;

/**
 * An interface for service handlers that implement
 * {@link DecommissionCommand decommission}.
 *
 */
public interface DecommissionableServiceHandler extends ServiceHandler {

    /**
     * @return the decommission metadata
     */
    public DecommissionMetadata getDecommissionMetadata();
}
