/*
 * Reads push settings for the Microsoft mediator from a Rhino script object and turns them into up
 * to three outgoing messages: raw, tile and toast. Each constructor fixes the device URI, either
 * from the script's "token" value or from a DeviceSubscription, and then calls
 * setPropertiesFromJS. That method copies the "raw", "tile" and "toast" parts of the script's
 * "MPNS" object into plain fields. submit passes the whole notification to the mediator registered
 * as MediatorType.Microsoft, and getMessages builds the message list from the fields once and
 * caches it. Fields are written only during construction, so the cached list always matches them.
 */
package com.ralsalor.integration.notification.mpns;

import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.common.js.util.JSUtils;
import com.ralsalor.integration.notification.DeviceSubscription;
import com.ralsalor.integration.notification.Mediator;
import com.ralsalor.integration.notification.MediatorType;
import com.ralsalor.integration.notification.Notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.mozilla.javascript.Scriptable;

public class MPNSNotification extends Notification {
    
    private static final String MPNS_NAME = "MPNS";
    
    private static final String RAW_NAME = "raw";
    
    private static final String TILE_NAME = "tile";
    
    private static final String  TOAST_NAME = "toast";
    
    /**
     * Set once by either constructor and copied into every message that getMessages builds.
     */
    private final String uri; 
    
    private String title;
    /**
     * -1 means the script gave no count. getMessages forwards the count only when it is zero or
     * more, so a count of 0 is still sent, while a script value such as -5 is dropped as if it
     * were absent.
     */
    private int count = -1;
    private String id;
    private String backgroundImage;
    private String smallBackgroundImage;
    private String wideBackgroundImage;
    private String wideBackBackgroundImage;
    private String wideBackContent;
    private String backBackgroundImage;
    private String backTitle;
    private String backContent;
    private String smallIconImage;
    private String iconImage;
    private String wideContent1;
    private String wideContent2;
    private String wideContent3;
    /**
     * Read from the tile key with this same spelling and handed to the builder method of the same
     * name, so all three must change together.
     */
    private String backgrounColor;
    private String cycleImage1;
    private String cycleImage2;
    private String cycleImage3;
    private String cycleImage4;
    private String cycleImage5;
    private String cycleImage6;
    private String cycleImage7;
    private String cycleImage8;
    private String cycleImage9;
    
    /**
     * Serialized JSON of the raw section's payload, or null when there is no raw payload; a
     * non-null value is what makes getMessages add a raw message.
     */
    private byte[] payload;
    
    private String text1;
    private String text2;
    private String param;
    /**
     * Read from the toast section and always handed to the toast builder, but it never causes a
     * toast message on its own.
     */
    private String alias;
    
    /**
     * Null until the first getMessages call, then holds the built list, which may be empty.
     */
    private Collection<MPNSMessage> messages;

    /**
     * Used when the target device comes from the script itself: the URI is taken from its "token"
     * value.
     */
    public MPNSNotification(Scriptable jsNotification) {
        super(jsNotification);
        uri = (String) JSUtils.getValue(jsNotification, "token", true);
        Scriptable mpnsJS = (Scriptable) JSUtils.getValue(jsNotification, MPNS_NAME, false);
        setPropertiesFromJS(mpnsJS);
    }

    /**
     * Used when sending to a stored subscription: the URI comes from the subscription's token
     * instead of the script, while the message content still comes from the script.
     */
    public MPNSNotification(DeviceSubscription subscription, Scriptable jsNotification) {
        super(subscription, jsNotification);
        uri = subscription.getToken();
        Scriptable mpnsJS = (Scriptable) JSUtils.getValue(jsNotification, MPNS_NAME, false);
        setPropertiesFromJS(mpnsJS);
    }

    /**
     * Each of the three sections is optional and read on its own. A section that is absent leaves
     * its fields at their defaults: null, and -1 for count.
     */
    private void setPropertiesFromJS(Scriptable mpnsJS) {
        Scriptable rawJS = (Scriptable) JSUtils.getValue(mpnsJS, RAW_NAME, false);
        if (rawJS != null) {
            Scriptable payloadObj = (Scriptable) JSUtils.getValue(rawJS, "payload", false);
            if (payloadObj != null) {
                // The payload is turned into formatted JSON text and then into bytes with
                // String.getBytes(), which uses the JVM's default charset. Non-ASCII characters
                // therefore encode differently depending on that setting.
                payload = JSObjectConverter.toFormattedJSONString(payloadObj).getBytes();
            }
        }
        
        Scriptable tileJS = (Scriptable) JSUtils.getValue(mpnsJS, TILE_NAME, false);
        if (tileJS != null) {
            title = (String) JSUtils.getValue(tileJS, "title", false);
            // Script numbers are read as Number and narrowed with intValue, which truncates toward
            // zero, so 3.7 becomes 3.
            Number countNumber = (Number) JSUtils.getValue(tileJS, "count", true);
            if (countNumber != null) {
                count = countNumber.intValue();
            }
            // id is stored here but is not among the values getMessages uses to decide whether a
            // tile exists. A tile that has only an id set is never sent, though the id is included
            // whenever some other tile field is present.
            id = (String) JSUtils.getValue(tileJS, "id", false);
            backgroundImage = (String) JSUtils.getValue(tileJS, "backgroundImage", false);
            smallBackgroundImage = (String) JSUtils.getValue(tileJS, "smallBackgroundImage", false);
            wideBackgroundImage = (String) JSUtils.getValue(tileJS, "wideBackgroundImage", false);
            wideBackBackgroundImage = (String) JSUtils.getValue(tileJS, "wideBackBackgroundImage", false);
            wideBackContent = (String) JSUtils.getValue(tileJS, "wideBackContent", false);
            backBackgroundImage = (String) JSUtils.getValue(tileJS, "backBackgroundImage", false);
            backTitle = (String) JSUtils.getValue(tileJS, "backTitle", false);
            backContent = (String) JSUtils.getValue(tileJS, "backContent", false);
            smallIconImage = (String) JSUtils.getValue(tileJS, "smallIconImage", false);
            iconImage = (String) JSUtils.getValue(tileJS, "iconImage", false);
            wideContent1 = (String) JSUtils.getValue(tileJS, "wideContent1", false);
            wideContent2 = (String) JSUtils.getValue(tileJS, "wideContent2", false);
            wideContent3 = (String) JSUtils.getValue(tileJS, "wideContent3", false);
            backgrounColor = (String) JSUtils.getValue(tileJS, "backgrounColor", false);
            cycleImage1 = (String) JSUtils.getValue(tileJS, "cycleImage1", false);
            cycleImage2 = (String) JSUtils.getValue(tileJS, "cycleImage2", false);
            cycleImage3 = (String) JSUtils.getValue(tileJS, "cycleImage3", false);
            cycleImage4 = (String) JSUtils.getValue(tileJS, "cycleImage4", false);
            cycleImage5 = (String) JSUtils.getValue(tileJS, "cycleImage5", false);
            cycleImage6 = (String) JSUtils.getValue(tileJS, "cycleImage6", false);
            cycleImage7 = (String) JSUtils.getValue(tileJS, "cycleImage7", false);
            cycleImage8 = (String) JSUtils.getValue(tileJS, "cycleImage8", false);
            cycleImage9 = (String) JSUtils.getValue(tileJS, "cycleImage9", false);
        }
        
        // text1, text2 and param decide whether a toast is built; alias only travels along with
        // them.
        Scriptable toastJS = (Scriptable) JSUtils.getValue(mpnsJS, TOAST_NAME, false);
        if (toastJS != null) {
            text1 = (String) JSUtils.getValue(toastJS, "text1", false);
            text2 = (String) JSUtils.getValue(toastJS, "text2", false);
            param = (String) JSUtils.getValue(toastJS, "param", false);
            alias = (String) JSUtils.getValue(toastJS, "alias", false);
        }
    }

    /**
     * Either the script token or the subscription token, depending on which constructor was used.
     */
    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns -1 when no count was supplied.
     */
    public int getCount() {
        return count;
    }

    /**
     * Returns the stored array itself rather than a copy.
     */
    public byte[] getPayload() {
        return payload;
    }
    
    public String getId() {
        return id;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public String getSmallBackgroundImage() {
        return smallBackgroundImage;
    }

    public String getWideBackgroundImage() {
        return wideBackgroundImage;
    }

    public String getWideBackBackgroundImage() {
        return wideBackBackgroundImage;
    }

    public String getWideBackContent() {
        return wideBackContent;
    }

    public String getBackBackgroundImage() {
        return backBackgroundImage;
    }

    public String getBackTitle() {
        return backTitle;
    }

    public String getBackContent() {
        return backContent;
    }

    public String getSmallIconImage() {
        return smallIconImage;
    }

    public String getIconImage() {
        return iconImage;
    }

    public String getWideContent1() {
        return wideContent1;
    }

    public String getWideContent2() {
        return wideContent2;
    }

    public String getWideContent3() {
        return wideContent3;
    }

    public String getBackgrounColor() {
        return backgrounColor;
    }

    public String getCycleImage1() {
        return cycleImage1;
    }

    public String getCycleImage2() {
        return cycleImage2;
    }

    public String getCycleImage3() {
        return cycleImage3;
    }

    public String getCycleImage4() {
        return cycleImage4;
    }

    public String getCycleImage5() {
        return cycleImage5;
    }

    public String getCycleImage6() {
        return cycleImage6;
    }

    public String getCycleImage7() {
        return cycleImage7;
    }

    public String getCycleImage8() {
        return cycleImage8;
    }

    public String getCycleImage9() {
        return cycleImage9;
    }

    public String getText1() {
        return text1;
    }

    public String getText2() {
        return text2;
    }

    public String getParam() {
        return param;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public long submit(Map<MediatorType, Mediator> mediators) {
        Mediator mediator = mediators.get(MediatorType.Microsoft);
        return mediator.submitNotification(this);
    }
    
    /**
     * Builds the raw, tile and toast messages for the properties that were set, once, and caches them.
     */
    public Collection<MPNSMessage> getMessages() {
        // Built at most once; any later call returns the same collection.
        if (messages == null) {
            Collection<MPNSMessage> mpnsMessages = new ArrayList<MPNSMessage>();
            
            // A raw message carries only the payload plus the routing values shared by every
            // message type.
            if (payload != null) {
                MPNSRawMessage.Builder builder = new MPNSRawMessage.Builder();
                builder.payload(payload);
                builder.applicationId(getApplicationId()).uri(uri).eventSourceId(getEventSourceId());
                MPNSRawMessage message = builder.build();
                mpnsMessages.add(message);
            }
            
            // The tile check is given title, count and every image and content field, but not id.
            if (MPNSTileMessage.isTileMessagePropertiesSet(title, count, backgroundImage, smallBackgroundImage, 
                    wideBackgroundImage, wideBackBackgroundImage, wideBackContent, backBackgroundImage, 
                    backTitle, backContent, smallIconImage, iconImage, wideContent1, wideContent2, 
                    wideContent3, backgrounColor, cycleImage1, cycleImage2, cycleImage3, cycleImage4, 
                    cycleImage5, cycleImage6, cycleImage7, cycleImage8, cycleImage9)) {
                // Only non-null values, and a count of zero or more, are passed on, so the
                // builder's own defaults apply to anything the script left out.
                com.ralsalor.integration.notification.mpns.MPNSTileMessage.Builder builder = new MPNSTileMessage.Builder();
                if (title != null) builder.title(title);
                if (count >=0) builder.count(count);
                if (id != null) builder.id(id);
                if (backgroundImage != null) builder.backgroundImage(backgroundImage);
                if (smallBackgroundImage != null) builder.smallBackgroundImage(smallBackgroundImage);
                if (wideBackgroundImage != null) builder.wideBackgroundImage(wideBackgroundImage);
                if (wideBackBackgroundImage != null) builder.wideBackBackgroundImage(wideBackBackgroundImage);
                if (wideBackContent != null) builder.wideBackContent(wideBackContent);
                if (backBackgroundImage != null) builder.backBackgroundImage(backBackgroundImage);
                if (backTitle != null) builder.backTitle(backTitle);
                if (backContent != null) builder.backContent(backContent);
                if (smallIconImage != null) builder.smallIconImage(smallIconImage);
                if (iconImage != null) builder.iconImage(iconImage);
                if (wideContent1 != null) builder.wideContent1(wideContent1);
                if (wideContent2 != null) builder.wideContent2(wideContent2);
                if (wideContent3 != null) builder.wideContent3(wideContent3);
                if (backgrounColor != null) builder.backgrounColor(backgrounColor);
                if (cycleImage1 != null) builder.cycleImage1(cycleImage1);
                if (cycleImage2 != null) builder.cycleImage2(cycleImage2);
                if (cycleImage3 != null) builder.cycleImage3(cycleImage3);
                if (cycleImage4 != null) builder.cycleImage4(cycleImage4);
                if (cycleImage5 != null) builder.cycleImage5(cycleImage5);
                if (cycleImage6 != null) builder.cycleImage6(cycleImage6);
                if (cycleImage7 != null) builder.cycleImage7(cycleImage7);
                if (cycleImage8 != null) builder.cycleImage8(cycleImage8);
                if (cycleImage9 != null) builder.cycleImage9(cycleImage9);
                // The application id, URI and event source id are set last on every message type,
                // so each message can be routed on its own.
                builder.applicationId(getApplicationId()).uri(uri).eventSourceId(getEventSourceId());
                com.ralsalor.integration.notification.mpns.MPNSTileMessage message = builder.build();
                mpnsMessages.add(message);
            }
            
            // A toast needs at least one of text1, text2 or param. For example, a toast section
            // with only an alias adds no message.
            if (text1 != null || text2 != null || param != null) {
                MPNSToastMessage.Builder builder = new MPNSToastMessage.Builder();
                if (text1 != null) builder.text1(text1);
                if (text2 != null) builder.text2(text2);
                if (param != null) builder.param(param);
                // alias is passed even when null, so the builder receives it unconditionally.
                builder.alias(alias).applicationId(getApplicationId()).uri(uri).eventSourceId(getEventSourceId());
                MPNSToastMessage message = builder.build();
                mpnsMessages.add(message);
            }
            
            // The list holds at most three messages, always in the order raw, tile, toast. If no
            // section produced a message, the empty list is cached too, and later calls do not
            // rebuild it.
            messages = mpnsMessages;
        }
        return messages;
    }

    @Override
    public String toString() {
        // The payload is printed as a list of byte values through Arrays.toString, so long
        // payloads make this string large. Fields are read directly here, so the output shows
        // exactly what the constructor stored.
        return super.toString() + "\n uri: " + getUri() + 
                "\n mediator: " + MediatorType.Microsoft.toString() + 
                "\n count: " + getCount() + 
                "\n title: " + getTitle() + 
                "\n payload: " + Arrays.toString(payload) + 
                "\n id: " + id +
                "\n backgroundImage: " + backgroundImage +
                "\n smallBackgroundImage: " + smallBackgroundImage +
                "\n wideBackgroundImage: " + wideBackgroundImage +
                "\n wideBackBackgroundImage: " + wideBackBackgroundImage +
                "\n wideBackContent: " + wideBackContent +
                "\n backBackgroundImage: " + backBackgroundImage +
                "\n backTitle: " + backTitle +
                "\n backContent: " + backContent +
                "\n smallIconImage: " + smallIconImage +
                "\n iconImage: " + iconImage +
                "\n wideContent1: " + wideContent1 +
                "\n wideContent2: " + wideContent2 +
                "\n wideContent3: " + wideContent3 +
                "\n backgrounColor: " + backgrounColor +
                "\n cycleImage1: " + cycleImage1 +
                "\n cycleImage2: " + cycleImage2 +
                "\n cycleImage3: " + cycleImage3 +
                "\n cycleImage4: " + cycleImage4 +
                "\n cycleImage5: " + cycleImage5 +
                "\n cycleImage6: " + cycleImage6 +
                "\n cycleImage7: " + cycleImage7 +
                "\n cycleImage8: " + cycleImage8 +
                "\n cycleImage9: " + cycleImage9 +
                "\n text1: " + text1 +
                "\n text2: " + text2 +
                "\n param: " + param + "\n)";
    }
    
}
