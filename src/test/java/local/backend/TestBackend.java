package local.backend;

import com.selteto.common.AppConfig;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;

/**
 * For tests, as a @Rule: starts the backend stand-in on a free port and points the config's
 * backend URLs (bamboo_url, zhuzi_url, ta_server_url) at it, as app_config.json points a run at
 * port 18080; afterwards it stops the server and puts the URLs back.
 */
public class TestBackend extends ExternalResource {
    private static final String[] URL_FIELDS = {"bambooUrl", "zhuziUrl", "taServerUrl"};
    private final Object[] saved = new Object[URL_FIELDS.length];
    public BackendServer server;

    @Override
    protected void before() throws Throwable {
        server = BackendServer.start(0);
        for (int i = 0; i < URL_FIELDS.length; i++) {
            saved[i] = swap(URL_FIELDS[i], server.url());
        }
    }

    @Override
    protected void after() {
        server.stop();
        try {
            for (int i = 0; i < URL_FIELDS.length; i++) {
                swap(URL_FIELDS[i], saved[i]);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object swap(String name, Object value) throws Exception {
        Field field = AppConfig.class.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(AppConfig.getInstance());
        field.set(AppConfig.getInstance(), value);
        return old;
    }
}
