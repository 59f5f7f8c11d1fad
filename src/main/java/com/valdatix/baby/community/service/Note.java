/*
 * Holds one notification from the server: its text, its ca date and an optional link. The empty
 * text and the creation time remain when the server omits those fields; link stays null when
 * absent, which BackgroundService checks before adding the LINK extra.
 */
package com.valdatix.baby.community.service;

import java.util.Date;

public class Note {

	private String text = "";
	private Date ca = new Date();
	private String link;

	public void setLink(String link) {
		this.link = link;
	}



	public String getLink() {
		return link;
	}



	public Date getCa() {
		return ca;
	}

	public void setCa(Date ca) {
		this.ca = ca;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
