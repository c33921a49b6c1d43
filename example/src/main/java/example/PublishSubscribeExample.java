/*
 * Runs one publish-subscribe round from the command line. It registers a subscriber and sets its
 * observer, registers a publisher of the same dataId, and publishes the items as one list. It then
 * waits for a non-empty push before calling the pandolet's services. Pushes reach the main thread
 * through a blocking queue that the observer fills. The process ends with System.exit, with 2 for
 * a bad usage and 0 otherwise.
 */
package example;

import com.taobao.config.client.Publisher;
import com.taobao.config.client.PublisherRegistrar;
import com.taobao.config.client.PublisherRegistration;
import com.taobao.config.client.Subscriber;
import com.taobao.config.client.SubscriberDataObserver;
import com.taobao.config.client.SubscriberRegistrar;
import com.taobao.config.client.SubscriberRegistration;
import com.taobao.config.client.pandolet.ConfigClientPandolet;
import com.taobao.pandora.pandolet.annotation.Parameter;
import com.taobao.pandora.pandolet.annotation.Service;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Publishes the items given on the command line under a dataId, prints what a subscriber of that
 * dataId receives, then calls each service of the client's pandolet as its host would.
 * <p>
 * Usage: PublishSubscribeExample dataId item...
 */
public class PublishSubscribeExample {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: PublishSubscribeExample dataId item...");
            System.exit(2);
        }
        String dataId = args[0];
        // Takes the items after the dataId, so "d a b" publishes [a, b]. They are copied into an
        // ArrayList, which is Serializable, while a subList view need not be.
        ArrayList<String> items = new ArrayList<String>(Arrays.asList(args).subList(1, args.length));

        final BlockingQueue<List<Object>> received = new LinkedBlockingQueue<List<Object>>();
        // The subscriber is registered and its observer set before anything is published.
        Subscriber subscriber = SubscriberRegistrar.register(new SubscriberRegistration("example-subscriber", dataId));
        subscriber.setDataObserver(new SubscriberDataObserver.NewDataObserver() {
            public void onInitialLocalData(List<Object> data) {
                System.out.println("subscriber starts from its local snapshot: " + data);
            }

            // Only enqueues the data; main prints it after taking it from the queue.
            public void handleData(String id, List<Object> data) {
                received.offer(data);
            }
        });

        Publisher<ArrayList<String>> publisher = PublisherRegistrar.register(new PublisherRegistration<ArrayList<String>>(
            "example-publisher", dataId));
        publisher.publish(items);

        // Each poll waits up to 30 seconds. The loop prints every push and stops at the first
        // non-empty one, or when a poll times out and returns null. An empty push is printed and
        // the wait goes on.
        for (List<Object> data; (data = received.poll(30, TimeUnit.SECONDS)) != null;) {
            System.out.println("subscriber received: " + data);
            if (!data.isEmpty()) {
                break;
            }
        }

        // Runs whether or not any data arrived, so the service output is printed in either case.
        callServices(new ConfigClientPandolet(), dataId);
        System.exit(0);
    }

    /**
     * Calls each @Service method, by name, with the dataId and the default group for its
     * parameters, and false for the switches, so nothing changes.
     */
    static void callServices(Object pandolet, String dataId) throws Exception {
        Method[] methods = pandolet.getClass().getMethods();
        // The order of getMethods is not specified, so sorting by name makes the output order
        // repeatable. The sort is stable, so overloads with one name keep the order getMethods
        // gave them.
        Arrays.sort(methods, new Comparator<Method>() {
            public int compare(Method a, Method b) {
                return a.getName().compareTo(b.getName());
            }
        });
        for (Method method : methods) {
            if (method.getAnnotation(Service.class) == null) {
                continue;
            }
            Object[] args = new Object[method.getParameterTypes().length];
            for (int i = 0; i < args.length; i++) {
                // A parameter without a @Parameter annotation keeps the empty name, so it gets
                // DEFAULT_GROUP unless it is boolean.
                String name = "";
                for (Annotation annotation : method.getParameterAnnotations()[i]) {
                    if (annotation instanceof Parameter) {
                        name = ((Parameter) annotation).name();
                    }
                }
                // The boolean check comes first, then the name. For example, parameters
                // (@Parameter(name="dataId") String, String, boolean) are filled as (dataId,
                // "DEFAULT_GROUP", false).
                args[i] = method.getParameterTypes()[i] == boolean.class ? Boolean.FALSE
                        : "dataId".equals(name) ? dataId : "DEFAULT_GROUP";
            }
            // The result is printed through string concatenation, and a void service prints null
            // because invoke returns null for it.
            System.out.println(method.getName() + ": " + method.invoke(pandolet, args));
        }
    }
}
