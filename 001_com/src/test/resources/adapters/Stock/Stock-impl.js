var itemsStatement = WL.Server.createSQLStatement("select name, quantity from items where quantity >= ? order by name");

/* The items of which at least the given quantity is in stock. */
function getItems(minimum) {
	return WL.Server.invokeSQLStatement({
		preparedStatement : itemsStatement,
		parameters : [ minimum ]
	});
}

/* The same through the database's stored procedure ITEMS_IN_STOCK. */
function getItemsByProcedure(minimum) {
	return WL.Server.invokeSQLStoredProcedure({
		procedure : "items_in_stock",
		parameters : [ minimum ]
	});
}
