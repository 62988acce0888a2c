/*
 * Chooses how HttpHelper.request sends parameters: query string or form body.
 */
package comm;

public enum HttpType {
	Get, Post
}
