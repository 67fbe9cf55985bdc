/*
 * A flat holder with no logic. It keeps playerId and userId apart, matching Player, where the user
 * has its own userId.
 */
package com.belsarex.bean;

/**
 * The killer or the dead player of a kill, as the kill stream names them.
 */
public class KillPart {

	private Integer playerId;
	private Integer userId;
	private String status;
	private String name;
	private String photoUrl;

	public Integer getPlayerId() {
		return playerId;
	}

	public void setPlayerId(Integer playerId) {
		this.playerId = playerId;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}
}
