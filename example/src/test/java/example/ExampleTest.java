/*
 * Runs PublishSubscribeExample through StandIns.runJava with dataId example.data and items alpha
 * and beta. It then checks the output for the pushed list, an UP health status and the publisher
 * listing from the services.
 */
package example;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class ExampleTest {
    @Test
    public void theExamplePrintsWhatItsSubscriberGotAndThePandoletsAnswers() throws Exception {
        StandIns.configServerAddress();
        String output = StandIns.runJava(PublishSubscribeExample.class, "example.data", "alpha", "beta");
        assertTrue(output, output.contains("subscriber received: [[alpha, beta]]"));
        assertTrue(output, output.contains("healthStatus: UP"));
        assertTrue(output, output.contains("\"DataId:example.data GroupName:DEFAULT_GROUP\""));
    }
}
