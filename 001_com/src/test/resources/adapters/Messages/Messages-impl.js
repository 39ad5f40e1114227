/* Sends the text to the queue notes; the message's JMSMessageID. */
function put(text) {
	return WL.Server.invokeJMSProducer({
		destination : "dynamicQueues/notes",
		message : { body : text, properties : { color : "red" } },
		ttl : 60000
	});
}

/* Sends the question to the queue questions and answers the reply that comes to its JMSReplyTo. */
function ask(question) {
	return WL.Server.invokeJMSProducerConsumer({
		destination : "dynamicQueues/questions",
		message : { body : question },
		timeout : 5
	});
}
