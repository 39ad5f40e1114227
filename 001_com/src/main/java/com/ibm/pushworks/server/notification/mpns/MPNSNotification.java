/*
 * Turns one stored message and its target device into the MPNS raw, tile and toast messages to
 * send. The constructor takes the device token as the target uri and parses the raw, toast and
 * tile JSON settings into fields. getMessages later builds message objects from whichever fields
 * are set and caches the list. Unset values stay null, except count, which uses -1, and title,
 * which falls back to the alert text.
 */
package com.ibm.pushworks.server.notification.mpns;

import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.beans.NotificationDevice;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.notification.Notification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class MPNSNotification extends Notification {
	/**
	 * Token of the first device. Every message built by getMessages is addressed to it.
	 */
	private final String uri;
	/**
	 * Starts as the alert text and is replaced only by a non-null tile title.
	 */
	private String title;
	/**
	 * -1 means no count was given. getMessages passes the count on only when it is zero or more.
	 */
	private int count = -1;
	/**
	 * JSON bytes of the raw payload object in the platform default charset, or null when the raw
	 * setting has no payload object.
	 */
	private byte[] payload;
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

	private String text1;
	private String text2;
	private String param;
	/**
	 * Alias and tag are read from the device only while building the raw payload, so both stay
	 * null when no raw payload object is present.
	 */
	private String alias;
	private String tag;
		
	/**
	 * Built on the first getMessages call and reused after that.
	 */
	private Collection<MPNSMessage> messages;
	
	/**
	 * Only the first device in the list is used. An empty list makes get(0) throw
	 * IndexOutOfBoundsException.
	 */
	public MPNSNotification(List<NotificationDevice> notificationDevices, Message message) {
		super(message, notificationDevices.get(0), Platform.M);
		NotificationDevice notificationDevice = notificationDevices.get(0);
		this.uri = notificationDevice.getToken();
		// The alert comes from the base Notification built from the message and is the title
		// unless the tile setting gives one.
		this.title = this.getAlert();
	    
		/*
		 * Parse the json settings to initialize the raw, toast and tile attributes
		 */
		try{
			// With no settings, or no mpns settings, only uri and title are filled in and every
			// other field keeps its default.
			if(message.getSettings() != null){
				com.ibm.pushworks.server.beans.Message.MPNSSettings mpns = message.getSettings().mpns();
				if(mpns != null){
					String mpnsRaw = mpns.getRaw();
					if (mpnsRaw != null) {
				    	JSONObject rawObject = JSONObject.parse(mpnsRaw);
				    	// A raw setting without a payload object produces no payload, so no raw
				    	// message is built.
				    	JSONObject payloadObject = (JSONObject)rawObject.get("payload");
				    	if(payloadObject != null){
				    		alias = notificationDevice.getAlias();
					    	tag = notificationDevice.getTagName();
					    	// Alias takes precedence over tag. A device with alias "a1" and tag
					    	// "t1" gets only "alias":"a1" added to the payload.
					    	if(alias != null){
					    		payloadObject.put("alias", alias);
					    	}else if (tag != null){
					    		payloadObject.put("tag", tag);
					    	}		
							// For raw {"payload":{"k":"v"}} and alias "a1", this holds the bytes
							// of a JSON object containing "k":"v" and "alias":"a1".
							this.payload = payloadObject.toString().getBytes();
				    	}							
				    }
					
					String mpnsToast = mpns.getToast();
					if(mpnsToast != null){
						// Missing toast keys leave the matching field null. A non-string value
						// makes the cast throw ClassCastException, which is not caught here.
						JSONObject object = JSONObject.parse(mpnsToast);
						this.text1 = (String)object.get("text1");
						this.text2 = (String)object.get("text2");
						this.param = (String)object.get("param");
					}
					
					String mpnsTile = mpns.getTile();
					if(mpnsTile != null){
						JSONObject object = JSONObject.parse(mpnsTile);
						String tempTitle = (String)object.get("title");
						if(tempTitle != null)
							this.title = tempTitle;
						// Any JSON number is accepted and truncated by intValue, so a count of 3.7
						// becomes 3.
						Number countNumber = (Number) object.get("count");
						if(countNumber != null)
							this.count = countNumber.intValue();
						this.id = (String)object.get("id");
						this.backgroundImage = (String)object.get("backgroundImage");
						this.smallBackgroundImage = (String)object.get("smallBackgroundImage");
						this.wideBackgroundImage = (String)object.get("wideBackgroundImage");
						this.wideBackBackgroundImage = (String)object.get("wideBackBackgroundImage");
						this.wideBackContent = (String)object.get("wideBackContent");
						this.backBackgroundImage = (String)object.get("backBackgroundImage");
						this.backTitle = (String)object.get("backTitle");
						this.backContent = (String)object.get("backContent");
						this.smallIconImage = (String)object.get("smallIconImage");
						this.iconImage = (String)object.get("iconImage");
						this.wideContent1 = (String)object.get("wideContent1");
						this.wideContent2 = (String)object.get("wideContent2");
						this.wideContent3 = (String)object.get("wideContent3");
						this.backgrounColor = (String)object.get("backgrounColor");
						this.cycleImage1 = (String)object.get("cycleImage1");
						this.cycleImage2 = (String)object.get("cycleImage2");
						this.cycleImage3 = (String)object.get("cycleImage3");
						this.cycleImage4 = (String)object.get("cycleImage4");
						this.cycleImage5 = (String)object.get("cycleImage5");
						this.cycleImage6 = (String)object.get("cycleImage6");
						this.cycleImage7 = (String)object.get("cycleImage7");
						this.cycleImage8 = (String)object.get("cycleImage8");
						this.cycleImage9 = (String)object.get("cycleImage9");
					}
				}
			}
	    }catch(IOException e){
	    		// Only the IOException from parsing is caught, and it is rethrown unchecked, so a
	    		// malformed setting makes construction fail.
	    		throw new RuntimeException("Failed to convert the MPNS settings to JSON object");
        }
    }
	
	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Returns -1 when no tile count was set.
	 */
	public int getCount() {
		return count;
	}

	/**
	 * Returns the internal array itself, not a copy.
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
	
	/**
	 * Null unless the device had an alias and a raw payload object was present.
	 */
	public String getAlias() {
		return alias;
	}
	
	/**
	 * Builds the messages in the order raw, tile, toast, adding each kind only when its fields are
	 * present, so the list can be empty. The list is stored in the field, and later calls return
	 * that same collection.
	 */
	public Collection<MPNSMessage> getMessages() {
		if (messages == null) {
			Collection<MPNSMessage> messages = new ArrayList<MPNSMessage>();
		    if (payload != null) {
				MPNSRawMessage.Builder mpnsMessageBuilder = new MPNSRawMessage.Builder();				
				mpnsMessageBuilder.payload(payload);
				mpnsMessageBuilder.applicationId(this.getApplicationId()).environmentId(this.getEnvironmentId()).uri(uri).tagId(this.getTagId());
				MPNSRawMessage mpnsRawMessage = mpnsMessageBuilder.build();
				messages.add(mpnsRawMessage);
			}
		    
		    // MPNSTileMessage.isTileMessagePropertiesSet decides whether a tile message is built.
		    // Each value below is then set on the builder only if it is present.
		    if (MPNSTileMessage.isTileMessagePropertiesSet(title, count, backgroundImage, smallBackgroundImage, wideBackgroundImage, wideBackBackgroundImage, wideBackContent, backBackgroundImage, backTitle, backContent, smallIconImage, iconImage, wideContent1, wideContent2, wideContent3, backgrounColor, cycleImage1, cycleImage2, cycleImage3, cycleImage4, cycleImage5, cycleImage6, cycleImage7, cycleImage8, cycleImage9)){
			    com.ibm.pushworks.server.notification.mpns.MPNSTileMessage.Builder mpnsMessageBuilder = new com.ibm.pushworks.server.notification.mpns.MPNSTileMessage.Builder();
				if (title != null) { mpnsMessageBuilder.title(title); }
				// Because -1 marks an unset count, a count of 0 is still sent.
				if (count >= 0) { mpnsMessageBuilder.count(count); }
				if (id != null) { mpnsMessageBuilder.id(id); }
				if (backgroundImage != null) { mpnsMessageBuilder.backgroundImage(backgroundImage); }
				if (smallBackgroundImage != null) { mpnsMessageBuilder.smallBackgroundImage(smallBackgroundImage); }
				if (wideBackgroundImage != null) { mpnsMessageBuilder.wideBackgroundImage(wideBackgroundImage); }
				if (wideBackBackgroundImage != null) { mpnsMessageBuilder.wideBackBackgroundImage(wideBackBackgroundImage); }
				if (wideBackContent != null) { mpnsMessageBuilder.wideBackContent(wideBackContent); }
				if (backBackgroundImage != null) { mpnsMessageBuilder.backBackgroundImage(backBackgroundImage); }
				if (backTitle != null) { mpnsMessageBuilder.backTitle(backTitle); }
				if (backContent != null) { mpnsMessageBuilder.backContent(backContent); }
				if (smallIconImage != null) { mpnsMessageBuilder.smallIconImage(smallIconImage); }
				if (iconImage != null) { mpnsMessageBuilder.iconImage(iconImage); }
				if (wideContent1 != null) { mpnsMessageBuilder.wideContent1(wideContent1); }
				if (wideContent2 != null) { mpnsMessageBuilder.wideContent2(wideContent2); }
				if (wideContent3 != null) { mpnsMessageBuilder.wideContent3(wideContent3); }
				if (backgrounColor != null) { mpnsMessageBuilder.backgrounColor(backgrounColor); }
				if (cycleImage1 != null) { mpnsMessageBuilder.cycleImage1(cycleImage1); }
				if (cycleImage2 != null) { mpnsMessageBuilder.cycleImage2(cycleImage2); }
				if (cycleImage3 != null) { mpnsMessageBuilder.cycleImage3(cycleImage3); }
				if (cycleImage4 != null) { mpnsMessageBuilder.cycleImage4(cycleImage4); }
				if (cycleImage5 != null) { mpnsMessageBuilder.cycleImage5(cycleImage5); }
				if (cycleImage6 != null) { mpnsMessageBuilder.cycleImage6(cycleImage6); }
				if (cycleImage7 != null) { mpnsMessageBuilder.cycleImage7(cycleImage7); }
				if (cycleImage8 != null) { mpnsMessageBuilder.cycleImage8(cycleImage8); }
				if (cycleImage9 != null) { mpnsMessageBuilder.cycleImage9(cycleImage9); }				
				mpnsMessageBuilder.environmentId(this.getEnvironmentId()).uri(uri).tagId(this.getTagId());
				MPNSTileMessage mpnsTileMessage = mpnsMessageBuilder.build();
				messages.add(mpnsTileMessage);			    	
		    }
		    
		    // Add toast message if any of its properties are specified
			if (text1 != null || text2 != null || param != null) {
				MPNSToastMessage.Builder mpnsMessageBuilder = new MPNSToastMessage.Builder();
				if (text1 != null) { mpnsMessageBuilder.text1(text1); }
				if (text2 != null) { mpnsMessageBuilder.text2(text2); }
				if (param != null) { mpnsMessageBuilder.param(param); }				
				// As in the raw payload, alias takes precedence over tag. Both are null unless a
				// raw payload object was present.
				if (alias != null) { mpnsMessageBuilder.alias(alias); }
				else if (tag != null) { mpnsMessageBuilder.tag(tag); }
				mpnsMessageBuilder.environmentId(this.getEnvironmentId()).uri(uri).tagId(this.getTagId());
				MPNSToastMessage mpnsToastMessage = mpnsMessageBuilder.build();
				messages.add(mpnsToastMessage);			    	
		    }	
			
		    this.messages = messages;
        }
        // Returns the cached field, because the local list declared above is in scope only inside
        // the if block.
        return messages;
	}

	@Override
	public String toString() {
		// The payload prints as decimal byte values through Arrays.toString, and unset fields
		// print as null.
		return super.toString()
		+ "\n uri: " + getUri()
		+ "\n mediator: " + Platform.M.getType()
		+ "\n count: " + getCount()
		+ "\n title: " + getTitle()
		+ "\n payload: " + Arrays.toString(payload)
		+ "\n id: " + id
		+ "\n backgroundImage: " + backgroundImage
		+ "\n smallBackgroundImage: " + smallBackgroundImage
		+ "\n wideBackgroundImage: " + wideBackgroundImage
		+ "\n wideBackBackgroundImage: " + wideBackBackgroundImage
		+ "\n wideBackContent: " + wideBackContent
		+ "\n backBackgroundImage: " + backBackgroundImage
		+ "\n backTitle: " + backTitle
		+ "\n backContent: " + backContent
		+ "\n smallIconImage: " + smallIconImage
		+ "\n iconImage: " + iconImage
		+ "\n wideContent1: " + wideContent1
		+ "\n wideContent2: " + wideContent2
		+ "\n wideContent3: " + wideContent3
		+ "\n backgrounColor: " + backgrounColor
		+ "\n cycleImage1: " + cycleImage1
		+ "\n cycleImage2: " + cycleImage2
		+ "\n cycleImage3: " + cycleImage3
		+ "\n cycleImage4: " + cycleImage4
		+ "\n cycleImage5: " + cycleImage5
		+ "\n cycleImage6: " + cycleImage6
		+ "\n cycleImage7: " + cycleImage7
		+ "\n cycleImage8: " + cycleImage8
		+ "\n cycleImage9: " + cycleImage9
		+ "\n text1: " + text1
		+ "\n text2: " + text2
		+ "\n param: " + param
		+ "\n)";
	}
}
