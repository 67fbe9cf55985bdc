/*
 * A plain holder with no logic: every field starts as null and nothing is checked, so any of them
 * may be null when read.
 */
package com.belsarex.bean;

import java.util.Date;

/**
 * One kill of a game: who took out whom, where, when, with its photo and message.
 */
public class Kill {

	private Integer killId;
	/**
	 * The killer and the dead player are KillParts, which are smaller records than Player.
	 */
	private KillPart killer;
	private KillPart deadGuy;
	/**
	 * loc_lat and loc_long are boxed, so a kill with no position carries null rather than 0.0.
	 */
	private Double loc_lat;
	private Double loc_long;
	private String geocode;
	private String status;
	private String killPhoto;
	private String msg;
	/**
	 * DateUtil.formatDateForStream calls getTime() on its date, so a null created must not be
	 * passed to it.
	 */
	private Date created;

	public Integer getKillId() {
		return killId;
	}

	public void setKillId(Integer killId) {
		this.killId = killId;
	}

	public KillPart getKiller() {
		return killer;
	}

	public void setKiller(KillPart killer) {
		this.killer = killer;
	}

	public KillPart getDeadGuy() {
		return deadGuy;
	}

	public void setDeadGuy(KillPart deadGuy) {
		this.deadGuy = deadGuy;
	}

	public Double getLoc_lat() {
		return loc_lat;
	}

	public void setLoc_lat(Double loc_lat) {
		this.loc_lat = loc_lat;
	}

	public Double getLoc_long() {
		return loc_long;
	}

	public void setLoc_long(Double loc_long) {
		this.loc_long = loc_long;
	}

	public String getGeocode() {
		return geocode;
	}

	public void setGeocode(String geocode) {
		this.geocode = geocode;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getKillPhoto() {
		return killPhoto;
	}

	public void setKillPhoto(String killPhoto) {
		this.killPhoto = killPhoto;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}
}
