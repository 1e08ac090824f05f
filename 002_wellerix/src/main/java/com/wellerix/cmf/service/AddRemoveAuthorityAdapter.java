/*
 * Exposes the add/remove authority of one role handler or one service handler through
 * AuthorityAware. Each constructor sets one field and leaves the other null.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.AuthorityAware;

/**
 * An adapter to make it easier to access authority for RoleHandlers and
 * ServiceHandlers.
 */
public class AddRemoveAuthorityAdapter implements AuthorityAware {
    private final RoleHandler rh;
    private final ServiceHandler sh;

    public AddRemoveAuthorityAdapter(RoleHandler rh) {
        this.rh = rh;
        this.sh = null;
    }

    public AddRemoveAuthorityAdapter(ServiceHandler sh) {
        this.rh = null;
        this.sh = sh;
    }

    @Override
    public String getAuthority() {
        // The role handler is checked first. A null here means the service-handler constructor was
        // used.
        if (rh != null) {
            return rh.getAuthorityForAddRemove();
        } else {
            return sh.getAuthorityForAddRemove();
        }
    }
}
