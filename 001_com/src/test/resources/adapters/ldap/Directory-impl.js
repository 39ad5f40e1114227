/* The names of the entries under dc=example,dc=com that the filter finds, through the LDAP context of this call. */
function search(filter) {
	var procedure = Packages.com.ralsalor.integration.model.Procedure.getCurrentProcedure();
	var context = procedure.getAdapter().getConnectionManager().getOpenConnection(WL.Server.getCurrentRequestId());
	var controls = new javax.naming.directory.SearchControls();
	controls.setSearchScope(javax.naming.directory.SearchControls.SUBTREE_SCOPE);
	var names = new java.util.ArrayList();
	var results = context.search("dc=example,dc=com", filter, controls);
	while (results.hasMore()) {
		names.add(results.next().getName());
	}
	return { names : String(names) };
}

/* The same search, as another procedure's call. */
function searchAgain(filter) {
	return WL.Server.invokeProcedure({ adapter : "Directory", procedure : "search", parameters : [ filter ] });
}
