/* The login procedure of AdapterAuthRealm: its answer is the challenge. */
function onAuthRequired(headers, errorMessage) {
	return { authRequired : true, errorMessage : errorMessage || null };
}

function submitAuthentication(user, password) {
	if (password != "secret") {
		return onAuthRequired(null, "Invalid login credentials");
	}
	WL.Server.setUserIdentity("AdapterAuthRealm", { userId : user, displayName : user });
	return { authRequired : false };
}

function onLogout() {
	WL.Logger.info("logged out");
}

function getSecretData() {
	return { secret : "42", user : WL.Server.getUserIdentity().userId };
}
