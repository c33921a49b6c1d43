package example;

import com.taobao.config.client.SubscriberDataObserver;
import com.taobao.config.client.SubscriberRegistrar;
import com.taobao.config.client.SubscriberRegistration;

import java.util.List;

/**
 * A later run of a subscriber: prints the data it starts from and the first push, then exits.
 */
public class SnapshotChild {
    public static void main(String[] args) throws Exception {
        SubscriberRegistrar.register(new SubscriberRegistration("snapshot-child", args[0])).setDataObserver(
            new SubscriberDataObserver.NewDataObserver() {
                public void onInitialLocalData(List<Object> data) {
                    System.out.println("local " + data);
                }

                public void handleData(String dataId, List<Object> data) {
                    System.out.println("pushed " + data);
                    System.exit(0);
                }
            });
        Thread.sleep(20000);
        System.exit(1);
    }
}
