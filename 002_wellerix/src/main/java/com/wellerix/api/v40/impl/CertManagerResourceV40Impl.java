/*
 * Exposes certificate operations by forwarding each call to a certificate-manager DAO obtained
 * once from the factory at construction. generateCertificate returns the DAO's bytes for a
 * request, while the truststore and truststore-password reads are limited to ROLE_USER callers.
 */
package com.wellerix.api.v40.impl;

import com.wellerix.api.dao.CertManagerDao;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCertificateRequest;
import com.wellerix.api.v40.CertManagerResourceV40;

import javax.annotation.security.RolesAllowed;

/**
 * Implementation for CertManagerResourceV40
 */
public class CertManagerResourceV40Impl implements CertManagerResourceV40 {
    protected final DAOFactory daoFactory;
    protected final CertManagerDao certManagerDao;

    @SuppressWarnings("unused")
    public CertManagerResourceV40Impl() {
        daoFactory = null;
        certManagerDao = null;
    }

    public CertManagerResourceV40Impl(DAOFactory daoFactory) {
        this.daoFactory = daoFactory;
        // The DAO is created once here and reused by all three methods for the life of this
        // resource.
        certManagerDao = daoFactory.newCertManagerDao();
    }

    public byte[] generateCertificate(ApiCertificateRequest apiCertificateRequest) {
        return certManagerDao.generateCertificate(apiCertificateRequest);
    }

    @RolesAllowed({"ROLE_USER"})
    public byte[] getTruststore(String type) {
        return certManagerDao.getTruststore(type);
    }

    @RolesAllowed({"ROLE_USER"})
    public String getTruststorePassword() {
        return certManagerDao.getTruststorePassword();
    }
}
