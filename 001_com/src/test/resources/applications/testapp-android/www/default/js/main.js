function wlCommonInit() {
	document.body.className = "ready";
}
