// Stand-in of the host server framework: sign-in by HTTP Basic against the host's user table (no real sign-in service).
package com.me.devicemanagement.framework.server.launcher;

import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.AuthUtilAccessAPI;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks the Basic credentials of each request, then makes the user the request's principal (so the security
 * context and @RolesAllowed see it) and the thread's current user (so the thread-bound calls agree).
 */
public class SignInFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        DCUser user = authenticate(request.getHeader("Authorization"));
        if (user == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"dlp\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Sign-in required");
            return;
        }
        AuthUtilAccessAPI.setCurrentUser(user);
        try {
            chain.doFilter(new HttpServletRequestWrapper(request) {
                @Override
                public Principal getUserPrincipal() {
                    return user;
                }

                @Override
                public boolean isUserInRole(String role) {
                    return user.isUserInRole(role);
                }

                @Override
                public String getRemoteUser() {
                    return user.getName();
                }
            }, response);
        } finally {
            AuthUtilAccessAPI.clearCurrentUser();
        }
    }

    private DCUser authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        return DMUserHandler.authenticate(decoded.substring(0, colon), decoded.substring(colon + 1));
    }

    @Override
    public void destroy() {
    }
}
