/*
 * Fetches the notes for this device from a REST endpoint on a background thread and hands them,
 * with any failure, to a subclass on the UI thread. The constructor builds the request address
 * once from the device id. doInBackground sends a GET and streams a JSON array of objects into
 * Note instances, and onPostExecute passes the list and the stored exception to handleResult. A
 * failed load also yields an empty list, so only the exception argument tells a failure apart from
 * having no notes.
 */
package com.valdatix.baby.community.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.valdatix.baby.community.util.UniqueIDGenerator;
import com.valdatix.baby.community.util.json.JsonReader;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AsyncNotificationLoader extends AsyncTask<Integer, Integer,List<Note> > {


	private String url;
	/**
	 * Set on the worker thread in doInBackground and read in onPostExecute; it stays null when the
	 * fetch succeeds.
	 */
	private Exception exception = null;

	/**
	 * Keys compared case-insensitively against each JSON object's field names.
	 */
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_CA = "ca";
	private static final String TAG_LINK = "param";

	public AsyncNotificationLoader(Context ctx) {
		super();
		// The device id becomes the last path segment, so the request is scoped to this device.
		String userid = UniqueIDGenerator.getUniqueId(ctx);
		this.url = "http://server.example:8282/WBEB/ws/rest/notifications/"+userid;
	}



	@SuppressLint("UseValueOf")
	@Override
	protected List<Note>  doInBackground(Integer... params) {
		List <Note> notes = new ArrayList<Note>();
		HttpURLConnection con = null;
		try {
			URL url2 = new URL(url);
			// erzeuge Verbindung
			con = (HttpURLConnection) url2.openConnection();
			// setze Eigenschaften der Verbindung
			con.setRequestMethod("GET");
			con.setUseCaches(false); // kein Cache
			con.setDoInput(true); // wir wollen nur lesen
			con.setRequestProperty("accept", "application/json");
			con.setRequestProperty("content-type", "application/json");
			con.setDoOutput(false); // wir brauchen keine Ausgabe

			// hole den Inputstream
			JsonReader reader = new JsonReader(new InputStreamReader(con.getInputStream()));

			// und lese nun die Nachrichten im Stream

			reader.setLenient(false);
			reader.beginArray();
			while (reader.hasNext()) {
				Note note = new Note();
				reader.beginObject();
				while (reader.hasNext()) {
					String tagName = reader.nextName();

					if (TAG_CA.equalsIgnoreCase(tagName)) {
						// The ca field is read as milliseconds since the epoch.
						note.setCa(new Date(reader.nextLong()));
					} else if (TAG_MESSAGE.equalsIgnoreCase(tagName)) {
						note.setText(reader.nextString());
					} else if (TAG_LINK.equalsIgnoreCase(tagName)) {
						note.setLink(reader.nextString());
					}  else {
						// Any other field is read as a string only so the reader moves on to the
						// next name.
						reader.nextString();
					}

				}
				reader.endObject();
				// Fields absent from an object keep Note's defaults: empty text, the creation time
				// and a null link.
				notes.add(note);
			}
			reader.endArray();

			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
			exception = e;
			if (con != null) {
				con.disconnect();
			}
			 // Any error discards the notes parsed so far and returns an empty list.
			 return new ArrayList<Note>() ;
		}

		return notes;
	}

	@Override
	protected void onPostExecute(List<Note> result) {
		handleResult(result, exception);
	}


	public abstract void handleResult(List<Note> result, Exception exception);

}
