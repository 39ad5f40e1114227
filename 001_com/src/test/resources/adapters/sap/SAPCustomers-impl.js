function getCustomer(number, city) {
	return WL.Server.invokeSAP({
		FunctionName : "bapi_customer_getdetail",
		Imports : {
			CUSTOMERNO : number,
			PI_ADDRESS : { CITY : city }
		}
	});
}
