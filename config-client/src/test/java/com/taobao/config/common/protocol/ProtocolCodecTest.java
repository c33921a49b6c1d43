/*
 * Round-trips a ProtocolPackage through a real RemotingServer whose only processor returns the
 * request it got. What comes back is therefore the package after it has been encoded and decoded
 * on both sides. The package carries a publisher registration with a group attribute, instance
 * metadata, publisher data, a pushed user datum and a result with an error code. The test walks
 * the reply in order and checks each element's fields, then releases the client and the server in
 * a finally block.
 */
package com.taobao.config.common.protocol;

import com.taobao.config.client.bean.InstanceMetaData;
import com.taobao.config.client.utils.AttributeUtils;
import com.taobao.config.common.ErrorType;
import com.taobao.config.common.Revision;
import com.taobao.remoting.Client;
import com.taobao.remoting.Connection;
import com.taobao.remoting.IOEventListener;
import com.taobao.remoting.Remoting;
import com.taobao.remoting.RemotingServer;
import com.taobao.remoting.RequestProcessor;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProtocolCodecTest {

    /** A package sent to a server that answers with what it got comes back whole. */
    @Test
    public void packageComesBackWholeThroughRemoting() throws Exception {
        Map<Class<?>, RequestProcessor<?>> echo = new HashMap<Class<?>, RequestProcessor<?>>();
        echo.put(ProtocolPackage.class, new RequestProcessor<ProtocolPackage>() {
            public Object handleRequest(ProtocolPackage request, Connection connection) {
                return request;
            }
        });
        RemotingServer server = new RemotingServer(echo, Collections.<IOEventListener> emptyList(), 3000);
        server.start(0);
        // The address carries _TIMEOUT=3000 as a query parameter, the same value given to the
        // server above, and get(-1L) takes the client from the future returned by getAsync.
        Client client = Remoting.clientMgr().getAsync("test", "127.0.0.1:" + server.getPort() + "?_TIMEOUT=3000",
            Collections.<IOEventListener> emptyList(), new HashMap<Class<?>, RequestProcessor<?>>()).get(-1L);
        try {
            ProtocolPackage pkg = new ProtocolPackage();
            PublisherRegReqPacket reg = new PublisherRegReqPacket("data.id", "pub#1", "datum");
            reg.setAttribute("!Group", "G");
            pkg.addElement(reg);
            // The metadata goes in through AttributeUtils, not through addElement. On the way back
            // it is the AttributeElement whose value is the map {k=v}.
            AttributeUtils.setInstanceMetaInPackage(pkg, new InstanceMetaData(null, Collections.singletonMap("k", "v")));
            PublisherDataElement data = new PublisherDataElement("data.id", "pub#1", new Revision(7));
            // addData takes a list of data; here it holds one datum, the list [x, y]. That datum
            // comes back as the first entry of getData, and its extract gives [x, y].
            data.addData(Arrays.asList(new ArrayList<String>(Arrays.asList("x", "y"))));
            pkg.addElement(data);
            UserDataElement push = new UserDataElement("data.id", new Revision(3));
            // clientIds is a public field, set directly; the reply is checked for the same single
            // id sub#1.
            push.clientIds = new String[] { "sub#1" };
            push.addDatum("pushed");
            pkg.addElement(push);
            pkg.addElement(new UserDataResultElement("data.id", "pub#1", new Revision(7), new ProtocolException(
                ErrorType.SPAS_VERIFY_FAILURE.getIdentifyCode())));

            ProtocolPackage back = (ProtocolPackage) client.invokeWithSync(pkg, null);

            // Five elements go in (four through addElement and one through AttributeUtils), but
            // six come back: a VersionElement comes first, then the others in the order they were
            // added.
            assertEquals(6, back.countElements());
            Iterator<ProtocolElement> it = back.iterator();
            assertTrue(it.next() instanceof VersionElement);
            PublisherRegReqPacket regBack = (PublisherRegReqPacket) it.next();
            assertEquals("data.id", regBack.getDataId());
            assertEquals("pub#1", regBack.getClientId());
            assertEquals("G", regBack.getAttribute("!Group"));
            assertEquals(Collections.singletonMap("k", "v"), ((AttributeElement) it.next()).getValue());
            PublisherDataElement dataBack = (PublisherDataElement) it.next();
            assertEquals(new Revision(7), dataBack.revision);
            assertEquals(Arrays.asList("x", "y"), dataBack.getData().get(0).extract());
            UserDataElement pushBack = (UserDataElement) it.next();
            assertEquals(new Revision(3), pushBack.revision);
            assertEquals("sub#1", pushBack.clientIds[0]);
            assertEquals(Arrays.<Object> asList("pushed"), pushBack.getActualData());
            UserDataResultElement resultBack = (UserDataResultElement) it.next();
            // The error carries the identify code given to the ProtocolException constructor,
            // which comes back as its message.
            assertEquals(ErrorType.SPAS_VERIFY_FAILURE.getIdentifyCode(), resultBack.error.getMessage());
        } finally {
            client.destroy();
            server.stop();
        }
    }
}
