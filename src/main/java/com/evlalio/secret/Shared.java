package com.evlalio.secret;

class Shared {
	// Shared encoding table.
	static String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	// Padding char.
	static char pad = '=';
}
