/*
 * Stand-in for the host's sign-in: on a session's first request it signs in the user that the
 * request parameter "user" names (with none, the anonymous profile) at the UserServer stand-in,
 * and leaves in the HTTP session what PasswordManagerBean reads. UserServer loads
 * stubs/users.properties, or the file that the system property passwordmanager.data names.
 */
package com.oracle.sgd.webserver.passwordmanager;

import com.tarantella.tta.webservices.UserServer;
import com.tarantella.tta.webservices.client.views.LWReplicator;
import com.tarantella.tta.webservices.client.views.SessionBean;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

@WebFilter("/*")
public class SignInFilter implements Filter {
    private UserServer server;
    private final Map<String, ResourceBundle> resourceMap = new ConcurrentHashMap<>();

    public void init(FilterConfig config) throws ServletException {
	try (Reader data = Files.newBufferedReader(Paths.get(System.getProperty("passwordmanager.data", "stubs/users.properties")))) {
	    server = new UserServer(data);
	} catch (IOException e) {
	    throw new ServletException(e);
	}
	config.getServletContext().setAttribute(PasswordManagerBean.RESOURCE_MAP, resourceMap);
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
	    throws IOException, ServletException {
	HttpSession session = ((HttpServletRequest) request).getSession();
	if (session.getAttribute("TTA_SESSION_OBJECT") == null) {
	    String user = request.getParameter("user");
	    SessionBean ttaSession = new SessionBean(server, user == null ? PasswordManagerBean.ANON_PROFILE_ID : user);
	    ttaSession.setAttribute("serverattributes", "scottasessionowner", ttaSession.getSessionCookie());
	    ttaSession.putValue("WEBTOP_URL_PATH", "/host");

	    Locale locale = request.getLocale();
	    resourceMap.computeIfAbsent(locale.toString(), key -> ResourceBundle.getBundle(PasswordManagerBean.JSP_RESOURCE_KEY, locale));
	    session.setAttribute(PasswordManagerBean.MY_RESOURCE_KEY, locale.toString());
	    if (request.getParameter("theme") != null) {
		session.setAttribute("WEBTOP_THEME", request.getParameter("theme"));
	    }
	    session.setAttribute("TTA_SESSION_OBJECT", new LWReplicator(ttaSession));
	}
	chain.doFilter(request, response);
    }

    public void destroy() {
    }
}
