/*
 * Every getter first resolves the request's DCUser through getUser, which refuses requests without
 * one, then reads its own value and throws the same UNAUTHORIZED DCAPIException when that value is
 * null. The user id comes from the principal itself, while the login and customer ids come from
 * framework helpers that take no request argument.
 */
package com.me.smp.common.util;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Response;
import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gives the REST controllers the signed-in user, login and customer of a request. The user is the
 * request's security-context principal; login and customer come from the same sign-in, bound to
 * the request thread.
 */
public class SMPCtrlRequestUtil {

    private static SMPCtrlRequestUtil smpCtrlRequestUtil;
    private static final Logger LOGGER = Logger.getLogger(SMPCtrlRequestUtil.class.getName());

    private SMPCtrlRequestUtil() {
    }

    public static SMPCtrlRequestUtil getInstance() {
        if (smpCtrlRequestUtil == null) {
            smpCtrlRequestUtil = new SMPCtrlRequestUtil();
        }
        return smpCtrlRequestUtil;
    }

    /**
     * The request's principal; a request without a signed-in DCUser is refused, so callers never
     * get null.
     */
    public DCUser getUser(ContainerRequestContext requestContext) throws DCAPIException {
        Principal principal = null;
        // A null context or a null security context leaves principal null, which fails the DCUser
        // test below.
        if (requestContext != null && requestContext.getSecurityContext() != null) {
            principal = requestContext.getSecurityContext().getUserPrincipal();
        }
        // instanceof is false for null, so one test covers a missing principal and a non-DCUser
        // principal alike.
        if (!(principal instanceof DCUser)) {
            LOGGER.log(Level.WARNING, "SMPCtrlRequestUtil: request without a signed-in user");
            throw unauthorized();
        }
        return (DCUser) principal;
    }

    public Long getUserIdFromReq(ContainerRequestContext requestContext) throws DCAPIException {
        Long userId = getUser(requestContext).getUserID();
        if (userId == null) {
            throw unauthorized();
        }
        return userId;
    }

    public Long getLoginIdFromReq(ContainerRequestContext requestContext) throws DCAPIException {
        // Called only for its check: a request with no DCUser principal throws before the login id
        // is read.
        getUser(requestContext);
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (loginId == null) {
            throw unauthorized();
        }
        return loginId;
    }

    public Long getCustomerIdFromReq(ContainerRequestContext requestContext) throws DCAPIException {
        // Same check as in getLoginIdFromReq; the customer id itself is not read from
        // requestContext.
        getUser(requestContext);
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        if (customerId == null) {
            throw unauthorized();
        }
        return customerId;
    }

    /**
     * Builds the exception without throwing it; each caller throws it, so every refusal carries
     * the same status, error code and message key.
     */
    private DCAPIException unauthorized() {
        return new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
    }
}
