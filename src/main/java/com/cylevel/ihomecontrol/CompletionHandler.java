/*
 * Single-method callback through which asynchronous calls hand back their result object.
 */
package com.cylevel.ihomecontrol;

interface CompletionHandler {
	void handle(Object obj);
}
