WL.Server.createEventSource({
	name : "breaking",
	onDeviceSubscribe : "deviceSubscribed",
	onDeviceUnsubscribe : "deviceUnsubscribed"
});
WL.Server.createEventSource({
	name : "digest",
	poll : { interval : 1, onPoll : "digestPolled" }
});

WL.Server.setEventHandlers("USSD", [ WL.Server.createEventHandler({ __wlpath : "/news" }, answerUSSD) ]);
WL.Server.setEventHandlers("APP", [ WL.Server.createEventHandler({ action : "read" }, storyRead) ]);
WL.Server.setEventHandlers("SMS", [ WL.Server.createEventHandler({}, smsReceived) ]);

/* A USSD menu: the first request answers it, the choice 1 ends the session. */
function answerUSSD(event) {
	if (event.choice == "1") {
		return { content : "Headlines: Grüße aus Köln", isLastMsg : true };
	}
	return { content : "1 Headlines", isLastMsg : false };
}

function storyRead(event) {
	WL.Logger.info("read " + event.story);
}

function smsReceived(event) {
	WL.Logger.info("sms from " + event.from + ": " + event.text);
}

function digestPolled() {
	WL.Logger.info("digest polled");
}

function deviceSubscribed(userSubscription, deviceSubscription) {
	WL.Logger.info("subscribed " + userSubscription.userId + " " + deviceSubscription.device);
}

function deviceUnsubscribed(userSubscription, deviceSubscription) {
	WL.Logger.info("unsubscribed " + userSubscription.userId + " " + deviceSubscription.device);
}

/* Sends the text to every device of the user subscribed to the event source. */
function notifyUser(userId, text) {
	var userSubscription = WL.Server.getUserSubscription("PushNews.breaking", userId);
	if (userSubscription == null) {
		return { sent : false };
	}
	WL.Server.notifyAllDevices(userSubscription, { badge : 1, sound : "ping", activateButtonLabel : "Read", alert : text });
	return { sent : true };
}

/* Sends the text to every device subscribed to the event source. */
function broadcast(text) {
	WL.Server.broadcastNotification("PushNews.breaking", WL.Server.createDefaultNotification(text, 1, {}));
	return {};
}

/* Sends the text to the application's devices subscribed to the tag. */
function sendToTag(tag, text) {
	return { id : WL.Server.sendMessage("pushnewsapp", { message : { alert : text }, target : { tagNames : [ tag ] } }) };
}
