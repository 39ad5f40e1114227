/*
 * The script of a Node.js adapter, run as: node NodeGreeter-impl.js <port> <server port> <callback path> <adapter>.
 * It answers POST /callProcedure/<procedure> (the arguments as a JSON array) and calls the server back through
 * NodeCallbackServlet, each call naming its operation and the request it belongs to.
 */
function greet(name) {
	var requestId = this.requestId;
	return callback("log", requestId, { value : "greeting " + name }).then(function() {
		return callback("invokeProcedure", requestId, { adapter : "JSGreeter", procedure : "hello", parameters : [ name ] });
	}).then(function(hello) {
		return callback("writeSessionState", requestId, { greeted : name }).then(function() {
			return callback("readSessionState", requestId, {});
		}).then(function(state) {
			return callback("getUserIdentity", requestId, { realmName : "wl_anonymousUserRealm" }).then(function(identity) {
				return { greeting : hello.greeting, state : state, identity : identity };
			});
		});
	});
}

function callback(operation, requestId, params) {
	return new Promise(function(resolve, reject) {
		var request = require("http").request({ host : "localhost", port : process.argv[3], path : process.argv[4], method : "POST",
			headers : { "operation" : operation, "request-id" : requestId, "Content-Type" : "application/json" } }, function(response) {
			var body = "";
			response.on("data", function(chunk) { body += chunk; });
			response.on("end", function() {
				if (response.headers["is-successful"] == "true") {
					resolve(body ? JSON.parse(body) : null);
				} else {
					reject(new Error(operation + ": " + response.headers["err-message"]));
				}
			});
		});
		request.on("error", reject);
		request.end(JSON.stringify(params));
	});
}

if (typeof require != "undefined") {
	require("http").createServer(function(request, response) {
		var body = "";
		request.on("data", function(chunk) { body += chunk; });
		request.on("end", function() {
			var procedure = request.url.split("/")[2];
			function answer(successful, result, message) {
				var headers = { "Content-Type" : "application/json", "is-successful" : String(successful) };
				if (message) {
					headers["err-message"] = message;
				}
				response.writeHead(200, headers);
				response.end(JSON.stringify(result || {}));
			}
			Promise.resolve().then(function() {
				return ({ greet : greet })[procedure].apply({ requestId : request.headers["request-id"] }, JSON.parse(body));
			}).then(function(result) {
				answer(true, result);
			}, function(error) {
				answer(false, null, error.message);
			});
		});
	}).listen(Number(process.argv[2]), "127.0.0.1");
}
