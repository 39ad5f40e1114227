/* Sends an order as a JSON body, with a header and a cookie; the back end answers JSON. */
function placeOrder(item, quantity) {
	return WL.Server.invokeHttp({
		method : "post",
		path : "/orders",
		headers : {
			"X-Shop" : "corner"
		},
		cookies : {
			basket : "b1"
		},
		body : {
			contentType : "application/json",
			content : JSON.stringify({
				item : item,
				quantity : quantity
			})
		}
	});
}

/* The back end answers XML, which orders.xsl turns into JSON. */
function getOrders() {
	return WL.Server.invokeHttp({
		method : "get",
		path : "/orders",
		transformation : {
			type : "xslFile",
			xslFile : "orders.xsl"
		}
	});
}

/* The back end answers text; the parameters go into the query. */
function getNote(day) {
	return WL.Server.invokeHttp({
		method : "get",
		path : "note",
		parameters : {
			day : day
		}
	});
}
