/*
 Stand-in for the REST server that loads this plugin, which its maker does not publish. It does the
 host's part and no more: fills in each setting of AutoUpgradeSettings from its default or from the
 Java system property of the same name, builds AutoUpgradeServlet through its constructor with a
 Log and PathTemplates, serves it at each path of its @Dispatches with sessions on, and signs users
 in with HTTP Basic from a realm file (stubs/realm.properties, or the system property realm).
 It listens on the loopback address, at the system property port, 8080 by default; 0 takes a free one.
 */
package stubs.host;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Parameter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.upgrade.autoupgrade.rest.AutoUpgradeServlet;
import oracle.upgrade.autoupgrade.rest.AutoUpgradeSettings;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class PluginHost {

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("port", 8080)).join();
    }

    public static Server start(int port) throws Exception {
        Log log = message -> System.out.println(LocalDateTime.now() + " " + message);
        Dispatches dispatches = AutoUpgradeServlet.class.getAnnotation(Dispatches.class);
        PathTemplates pathTemplates = request -> {
            for (PathTemplate template : dispatches.value())
                if (template.value().equals(request.getServletPath()))
                    return template::name;
            return null;
        };
        HttpServlet servlet = build(AutoUpgradeServlet.class, log, pathTemplates,
                settings(AutoUpgradeSettings.class, log));

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ServletHolder holder = new ServletHolder(servlet);
        for (PathTemplate template : dispatches.value())
            context.addServlet(holder, template.value());

        // No path demands a sign-in: a request that sends one is checked when the servlet asks for
        // its role.
        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        security.setAuthenticator(new BasicAuthenticator());
        security.setLoginService(new HashLoginService("upgrade",
                System.getProperty("realm", "stubs/realm.properties")));
        context.setSecurityHandler(security);

        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server.setHandler(context);
        server.start();
        log.info("Serving " + AutoUpgradeServlet.class.getSimpleName() + " on port " + server.getURI().getPort());
        return server;
    }

    /*
     Each @Named ConfigurationSetting of the bundle: its default, or the system property of its name
     */
    static Map<String, Object> settings(Class<?> bundle, Log log) throws Exception {
        Map<String, Object> settings = new HashMap<>();
        for (Field field : bundle.getDeclaredFields()) {
            Named named = field.getAnnotation(Named.class);
            if (named == null || field.getType() != ConfigurationSetting.class)
                continue;
            field.setAccessible(true);
            ConfigurationSetting setting = (ConfigurationSetting) field.get(null);
            String given = System.getProperty(named.value());
            Object value = given == null ? setting.defaultValue()
                    : setting.defaultValue() instanceof Boolean ? (Object) Boolean.valueOf(given) : given;
            settings.put(named.value(), value);
            log.info(named.value() + " = " + value + " : "
                    + setting.description().toString(List.of(Locale.getDefault())));
        }
        return settings;
    }

    /*
     Calls the @Inject constructor: @Named parameters get settings, the others the host's services
     */
    static HttpServlet build(Class<? extends HttpServlet> type, Log log, PathTemplates pathTemplates,
            Map<String, Object> settings) throws Exception {
        for (Constructor<?> constructor : type.getConstructors()) {
            if (!constructor.isAnnotationPresent(Inject.class))
                continue;
            Parameter[] parameters = constructor.getParameters();
            Object[] args = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                Named named = parameters[i].getAnnotation(Named.class);
                args[i] = named != null ? settings.get(named.value())
                        : parameters[i].getType() == Log.class ? log : pathTemplates;
            }
            return type.cast(constructor.newInstance(args));
        }
        throw new IllegalArgumentException(type + " has no @Inject constructor");
    }
}
