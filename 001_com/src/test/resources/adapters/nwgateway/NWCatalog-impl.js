/* Each call names the NW Gateway operation and its options. */
function call(operation, options) {
	return WL.Server["invokeNWGateway" + operation](options);
}
