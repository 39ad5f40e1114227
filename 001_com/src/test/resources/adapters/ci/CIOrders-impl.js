function getOrder(id) {
	return WL.Server.invokeCastIron({
		method : "get",
		path : "orders",
		parameters : { id : id },
		returnedContentType : "json"
	});
}
