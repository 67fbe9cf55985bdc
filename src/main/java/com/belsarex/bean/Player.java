/*
 * A holder with no logic, and every field may be null. target_player refers to another Player, so
 * objects can chain through their targets; code that walks the chain has to stop on null.
 */
package com.belsarex.bean;

import java.util.Date;

/**
 * A player's place in one game: status, last known location, its user and its current target.
 */
public class Player {

	private Integer playerId;
	private String status;
	/**
	 * The coordinates are boxed, so an unknown location can be null.
	 */
	private Double latitude;
	private Double longitude;
	/**
	 * creator is a Boolean: null is possible alongside true and false, and unboxing a null in a
	 * condition throws.
	 */
	private Boolean creator;
	private String geocode;
	private Date lastUpdated;
	private User user;
	private Player target_player;

	public Integer getPlayerId() {
		return playerId;
	}

	public void setPlayerId(Integer playerId) {
		this.playerId = playerId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Boolean getCreator() {
		return creator;
	}

	public void setCreator(Boolean creator) {
		this.creator = creator;
	}

	public String getGeocode() {
		return geocode;
	}

	public void setGeocode(String geocode) {
		this.geocode = geocode;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Player getTarget_player() {
		return target_player;
	}

	public void setTarget_player(Player target_player) {
		this.target_player = target_player;
	}
}
