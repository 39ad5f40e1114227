/* The caching layer's invoker sends the message of the first parameter ({message: "<JSON request>"}) itself. */
function request(parameters) {
}
