/*
 * contactId stays null until setContactId is called, so anything that reads it has to handle null.
 */
package com.belsarex.bean;

/**
 * A person picked to be invited into a new game, with the address book contact it came from.
 */
public class Invitee {

	private String name;
	private String number;
	/**
	 * Boxed, so that "no contact" is null instead of a made-up number.
	 */
	private Integer contactId;

	public Invitee(String name, String number) {
		this.name = name;
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Integer getContactId() {
		return contactId;
	}

	public void setContactId(Integer contactId) {
		this.contactId = contactId;
	}
}
