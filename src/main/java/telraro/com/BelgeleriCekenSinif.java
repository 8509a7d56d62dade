package telraro.com;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class BelgeleriCekenSinif {

	
	 // Global ThreadPool
    public static final ThreadPoolExecutor belgeEklemeHavuzu = 
            (ThreadPoolExecutor) Executors.newFixedThreadPool(5);

    // Kuyruğu Temizleyen Metot
    public static void purgeQueue() {
        // Sadece bekleyen işleri (Queue) temizle
        belgeEklemeHavuzu.getQueue().clear();
        // İptal edilen görevleri havuzdan tamamen temizle
        belgeEklemeHavuzu.purge();
    }
}
