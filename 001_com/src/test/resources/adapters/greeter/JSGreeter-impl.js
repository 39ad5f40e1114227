function hello(name) {
	return { greeting : "Hello " + name };
}
