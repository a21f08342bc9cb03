/*
 * Stand-in for the Facebook SDK's Response, compiled with the app: the stand-in requests carry
 * nothing in it.
 */
package com.facebook;

public class Response {
}
