package com.norbero.server.security.uid;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Extend the basic filter to allow us to detect a uid for authentication
 * purposes.
 * @see org.acegisecurity.ui.webapp.AuthenticationProcessingFilter
 */
public class AuthenticationProcessingFilter extends org.acegisecurity.ui.webapp.AuthenticationProcessingFilter {
  /**
   * We require authentication not only for the configured URLs but also
   * if it includes a "uid" parameter.
   * @param request
   * @param response
   * @return true if it matches our requirements for authentication processing
   */
  @Override
  protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {
    String uid = request.getParameter("uid");
    // Any uid parameter, even an empty one, forces authentication on any URL.
    if (uid != null) {
      return true;
    }
    
    return super.requiresAuthentication(request, response);
  }
  
  /**
   * Obtain the username that we are going to authenticate with
   * using our own logic.
   * @param request
   * @return the username
   */
  @Override
  protected String obtainUsername(HttpServletRequest request) {
    String uid = super.obtainUsername(request);
    // A uid parameter is used only when the normal username field is absent.
    if (uid == null) {
      uid = request.getParameter("uid");
    }
    return uid;
  }
  
  /**
   * Determine where we shall go after a successful authentication.
   * @param request
   * @return the URI to go to expressed as a string
   */
  @SuppressWarnings("unchecked")
  @Override
  protected String determineTargetUrl(HttpServletRequest request) {
    String uid = request.getParameter("uid");
    if (uid != null) {
      // Redirect back to the page that carried the uid, with the path made relative to the context
      // so the redirect can add the context again, e.g. "/app/map/view" with context "/app"
      // becomes "/map/view".
      String uri = request.getRequestURI();
      String context = request.getContextPath();
      if (uri.startsWith(context)) {
        uri = uri.substring(context.length());
      }
      String q = request.getQueryString();
      if (q != null) {
        try {
          boolean first = true;
          // Only names the query string carries are kept, so fields posted in the body, such as a
          // password, never reach the redirect.
          Set<String> queryNames = new HashSet<String>();
          for (String pair : q.split("&")) {
            queryNames.add(URLDecoder.decode(pair.split("=", 2)[0], "UTF-8"));
          }
          // Rebuild the query from the parameter map minus "uid", so the redirect does not trigger
          // uid authentication again. Only the first value of each name is kept.
          for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements(); ) {
            String name = e.nextElement();
            if (!"uid".equals(name) && queryNames.contains(name)) {
              String value = request.getParameter(name);
              
              if (first) {
                first = false;
                uri = uri + '?';
              } else {
                uri = uri + '&';
              }
              
              // Names and values are encoded as UTF-8; if that encoding were unavailable, the bare
              // path or whatever was built so far is returned.
              uri = uri + URLEncoder.encode(name, "UTF-8") + '=' + URLEncoder.encode(value, "UTF-8");
            }
          }
        } catch (UnsupportedEncodingException e) {
        }
      }
      return uri;
    }
    return super.determineTargetUrl(request);
  }
}
