/*
 * Adds nothing to Gson's streaming reader, so parsing, leniency and errors are all Gson's.
 */
package com.valdatix.baby.community.util.json;

import java.io.Reader;

/**
 * Streaming JSON reader, handing on to Gson's reader.
 */
public class JsonReader extends com.google.gson.stream.JsonReader {

	public JsonReader(Reader in) {
		super(in);
	}

}
