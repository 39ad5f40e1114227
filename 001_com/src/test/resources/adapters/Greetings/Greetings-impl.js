function hello(name) {
	return {
		greeting : "Hello, " + name
	};
}

/* The server API that adapters call besides their back end. */
function whoAmI() {
	WL.Logger.info("whoAmI called");
	WL.Server.addResponseHeader("X-Greeted", "yes");
	var identity = WL.Server.getUserIdentity();
	return {
		user : identity.userId,
		consoleUser : WL.Server.getRalsalorConfiguration()["console.username"],
		clientHeader : String(WL.Server.getClientRequest().getHeader("X-Client"))
	};
}
