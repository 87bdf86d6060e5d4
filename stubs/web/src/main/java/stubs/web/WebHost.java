// Stand-in for the web host of security-uid: a Jetty servlet container with Acegi Security wired around
// the project's uid filter (an in-memory user list, the session context, a failure URL) and one
// page that shows who is signed in.
package stubs.web;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.SessionTrackingMode;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.acegisecurity.Authentication;
import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.GrantedAuthorityImpl;
import org.acegisecurity.context.HttpSessionContextIntegrationFilter;
import org.acegisecurity.context.SecurityContextHolder;
import org.acegisecurity.providers.ProviderManager;
import org.acegisecurity.providers.dao.DaoAuthenticationProvider;
import org.acegisecurity.userdetails.User;
import org.acegisecurity.userdetails.memory.InMemoryDaoImpl;
import org.acegisecurity.userdetails.memory.UserMap;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.norbero.server.security.uid.AuthenticationProcessingFilter;

/**
 * Starts the host: port from the first argument or the system property <code>port</code> (8090).
 */
public class WebHost {
	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8090")), "/").join();
	}

	/**
	 * Starts a server on the port (0: a free one) with the application under the context path.
	 */
	public static Server start(int port, String contextPath) throws Exception {
		// The users carry no password: a uid sign-in presents none, the host trusts the uid.
		UserMap users = new UserMap();
		for (String name : new String[] {"alice", "bob"}) {
			users.addUser(new User(name, "", true, new GrantedAuthority[] {new GrantedAuthorityImpl("ROLE_USER")}));
		}
		InMemoryDaoImpl dao = new InMemoryDaoImpl();
		dao.setUserMap(users);
		DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
		provider.setUserDetailsService(dao);
		ProviderManager manager = new ProviderManager();
		manager.setProviders(Collections.singletonList(provider));
		manager.afterPropertiesSet();

		AuthenticationProcessingFilter filter = new AuthenticationProcessingFilter();
		filter.setAuthenticationManager(manager);
		filter.setDefaultTargetUrl("/");
		filter.setAuthenticationFailureUrl("/failed");
		filter.afterPropertiesSet();
		HttpSessionContextIntegrationFilter session = new HttpSessionContextIntegrationFilter();
		session.afterPropertiesSet();

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath(contextPath);
		context.getSessionHandler().setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE));
		context.addFilter(new FilterHolder(session), "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				Authentication user = SecurityContextHolder.getContext().getAuthentication();
				response.setContentType("text/plain");
				response.getWriter().println(user == null ? "not signed in" : "signed in: " + user.getName());
			}
		}), "/");
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		return server;
	}
}
