/*
 * Handles a pushed user-data element: it resolves the target client IDs, decodes the payload (gzip
 * or plain), checks that revision, dataId and data are present, then finds each subscriber and
 * delivers the data. For every found subscriber the data is first written to the local cache, and
 * only then is the permission check applied; a failed check fires a SUB_PERMISSION event instead
 * of calling update. Any decode error or missing field drops the whole push after logging.
 */
package com.taobao.config.client.processor;

import com.taobao.config.client.CachePersist;
import com.taobao.config.client.DefaultSubscriber;
import com.taobao.config.client.SubscriberRegistrar;
import com.taobao.config.client.exception.ExcEvent;
import com.taobao.config.client.exception.ExcEventDispatch;
import com.taobao.config.client.exception.ExcType;
import com.taobao.config.client.utils.ZipUtil;
import com.taobao.config.common.Revision;
import com.taobao.config.common.protocol.AttributeElement;
import com.taobao.config.common.protocol.ProtocolElement;
import com.taobao.config.common.protocol.ProtocolPackage;
import com.taobao.config.common.protocol.UserDataElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UserDataElementProcessor extends ProtocolElementProcessor {

    /**
     * Longest prefix of the first string datum written to the receive log.
     */
    private static final int DATUM_LOG_TRUNCATION_SIZE = 256;

    @Override
    void process(ProtocolElement input, ProtocolPackage pp) {

        UserDataElement element = (UserDataElement) input;

        //dataId string
        String dataId = element.dataId;

        //revision string
        Revision revision = element.revision;

        //subscriberids array
        String[] clientIds = processClientId(element.clientIds, dataId);

        //检查内容体是否是Gzip
        boolean isGzip = ZipUtil.isZipContent(pp);

        // Parse Data
        List<Object> data = null;
        try {
            data = getDataList(isGzip, dataId, revision, element);
        } catch (IOException e) {
            // A decode failure drops the whole push, so no subscriber is cached or updated.
            log.error("%s", "[Data-received] but zip format error, dataId=" + element.dataId + ", clientIds="
                    + element.clientIds);
            return;
        }

        // Checked after getDataList, so the receive log line is still written for a push that is
        // then rejected here.
        if ((revision == null) || (dataId == null) || (data == null)) {
            log.error("%s", "[Protocol] Protocol error in parsing UserDataElement!");
            return;
        }

        // getSubscribers list
        List<DefaultSubscriber> subscribers = getSubscribers(clientIds, dataId);

        //check permission
        boolean isSpasAccesss = checkProtocolElement(pp);

        //DataObserver
        for (DefaultSubscriber subscriber : subscribers) {

            //缓存到本地
            CachePersist.save(dataId, subscriber.getRegistration().getGroup(), subscriber.getRegistration().getTenant(),
                    data, subscriber.getServerListManager().getEnv());

            // isSpasAccesss is false when the package carries a "!SpasAccessKey" attribute; the
            // subscriber then gets an ExcEvent and no update.
            if (!isSpasAccesss) {
                String errorMessage = "[Data-received] spas-authentication-failed! dataId:" + dataId + " revision:"
                        + revision;
                log.error("%s", errorMessage);

                ExcEvent excEvent = new ExcEvent(subscriber.getRegistration().getDataId(), subscriber.getRegistration()
                        .getGroup(), subscriber.getRegistration().getTenant(), ExcType.SUB_PERMISSION, errorMessage);
                ExcEventDispatch.fireEvent(excEvent);
                continue;
            }

            //回调observer的方法
            subscriber.update(revision, data, null);
        }
    }

    private boolean checkProtocolElement(ProtocolPackage pp) {
        //检查是否存在!SpasAccessKey属性
        boolean isSpasAccesss = true;
        for (ProtocolElement elementItem : pp) {
            if (elementItem instanceof AttributeElement) {
                AttributeElement attriItem = (AttributeElement) elementItem;
                // Any matching attribute anywhere in the package sets the result to false; the
                // loop does not stop early.
                if (attriItem.getName().equals("!SpasAccessKey")) {
                    isSpasAccesss = false;
                }
            }
        }
        return isSpasAccesss;
    }

    /**
     * Null or empty IDs are skipped, and IDs not found after retries are logged and left out, so
     * the result may be shorter than clientIds or empty.
     */
    private List<DefaultSubscriber> getSubscribers(String[] clientIds, String dataId) {
        List<DefaultSubscriber> subscribers = new ArrayList<DefaultSubscriber>();
        for (String clientId : clientIds) {
            if ((clientId == null) || (clientId.length() <= 0)) {
                log.error("%s", "[Protocol] Null or empty client ID in UserDataElement.");
                continue;
            }

            {
                //查找订阅者，最多重试3次
                DefaultSubscriber subscriber = null;
                // Up to three lookups, with a 10 ms sleep after each miss, so an absent subscriber
                // costs about 30 ms before being skipped.
                int failCount = 0;
                while (null == subscriber && failCount < 3) {
                    subscriber = SubscriberRegistrar.find(clientId);
                    if (null == subscriber) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                            log.error("%s", e.toString(), e);
                        }
                    }
                    failCount++;
                }

                if (null == subscriber) {
                    log.warn("########## [subscriber-not-found] (DataID: " + dataId + ", ClientID:" + clientId + ")");
                    continue;
                }
                subscribers.add(subscriber);
            }
        }
        return subscribers;
    }

    private String[] processClientId(String[] clientIds, String dataId) {
        // An empty ID list is treated like a null one: targets become every locally registered
        // subscriber of this dataId.
        if ((clientIds != null) && (clientIds.length == 0)) {
            log.error("%s", "[Protocol] Empty client ID list in UserDataElement, try searching clients locally.");
            clientIds = null;
        }
        if (clientIds == null) {
            List<DefaultSubscriber> subscribers = SubscriberRegistrar.findByDataId(dataId);
            clientIds = new String[subscribers.size()];
            int i = 0;
            for (DefaultSubscriber defaultSubscriber : subscribers) {
                clientIds[i++] = defaultSubscriber.getClientId();
            }
        }

        return clientIds;
    }

    private List<Object> getDataList(boolean isGzip, String dataId, Revision revision, UserDataElement element)
            throws IOException {
        List<Object> data = null;
        try {
            // The gzip path decodes the whole compressed body; the plain path takes the element's
            // parsed items.
            if (isGzip) {
                data = ZipUtil.getPushDataFromZipContent(element);
            } else {
                data = element.getActualData();
            }
        } catch (IOException e) {
            throw e;
        }

        //日志
        if ((data == null) || (data.size() < 1)) {
            log.info("[Data-received] (ID: " + dataId + ", Revision: " + revision + ", Empty)");
        } else {
            // Only the plain path is compared against element.size(), which counts items as
            // reported in the element.
            if (data.size() != element.size() && isGzip == false) {
                log.info("[Internal] Some unrecognized or corrupted data may be dropped. (Reported: " + element.size()
                        + ", Actual: " + data.size() + ")");
            }

            // Safe because the branch is only reached with at least one item.
            Object sample = data.get(0);
            if (sample instanceof String) {
                String slug = (String) sample;
                // For example, a 300-character string is logged as its first 256 characters
                // followed by " ...".
                if (slug.length() > DATUM_LOG_TRUNCATION_SIZE) {
                    slug = slug.substring(0, DATUM_LOG_TRUNCATION_SIZE) + " ...";
                }
                log.info("[Data-received] (ID: " + dataId + ", Revision: " + revision + ", Count: " + data.size()
                        + ", gzip=" + isGzip + ", String[0]: " + slug + ")");
            } else {
                log.info("[Data-received] (ID: " + dataId + ", Revision: " + revision + ", Count: " + data.size()
                        + ", Class[0]: " + sample.getClass().getSimpleName() + ")");
            }
        }

        return data;
    }
}
