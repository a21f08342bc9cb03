/*
 * Defines GET and POST as enum constants for choosing an HTTP request method.
 */
package com.selvelin.tkbook.util.request;

public enum HttpMethod {

	GET,POST
	
}
