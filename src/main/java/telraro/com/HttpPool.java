package telraro.com;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Belge alma, yükleme ve bildirim çağrılarının paylaştığı tek HTTP istemcisi.
 */
public class HttpPool {

    /**
     * Every caller shares this one pooled client; closing it would close the pool for all of them.
     */
    public static final CloseableHttpClient CLIENT = HttpClients.custom()
            .setConnectionManager(new PoolingHttpClientConnectionManager())
            .build();
}
