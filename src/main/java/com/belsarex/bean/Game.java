/*
 * Holds one game's fields plus lookups over its player and kill lists. The owner and player
 * lookups scan the players list linearly and return the first match. The kills list is re-sorted
 * newest first on every read. The players list must be set before any lookup, since the loops
 * dereference it directly.
 */
package com.belsarex.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

public class Game {
	
	private Integer gameId;
	private String name;
	private String status;
	private Date createDate;
	private Date startDate;
	private ArrayList<Player> players;
	private ArrayList<Kill> kills;
	private Date updated;
	
	
	//newest kills first
	private Comparator<Kill> comparator = new Comparator<Kill>() {
		// The arguments are compared in reverse, so a kill created at 12:00 sorts before one
		// created at 10:00.
		public int compare(Kill object1, Kill object2) {
	    	return object2.getCreated().compareTo(object1.getCreated());
	    }
	};


	public boolean isUserIdOwner(Integer userId) {
		for (Player p : players) {
			// A match needs the creator flag set to true and a non-null user whose id equals the
			// argument; a null argument therefore never matches.
			if (p.getCreator() != null && p.getCreator() && p.getUser() != null && p.getUser().getUserId() != null && p.getUser().getUserId().equals(userId)) {
				return true;
			}
		}
		return false;
	}
	
	public Player getOwner() {
		for (Player p : players) {
			// The first player flagged as creator wins; null is returned when no player carries
			// the flag.
			if (p.getCreator() != null && p.getCreator()) {
				return p;
			}
		}
		return null;
	}
	
	public Player getPlayerByUserId(Integer userId) {
		for (Player p : players) {
			if (p.getUser() != null && p.getUser().getUserId() != null && p.getUser().getUserId().equals(userId)) {
				return p;
			}
		}
		return null;
	}
	
	
	public Integer getGameId() {
		return gameId;
	}
	public void setGameId(Integer gameId) {
		this.gameId = gameId;
	}
	
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	
	public Date getCreateDate() {
		return createDate;
	}
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	
	public ArrayList<Player> getPlayers() {
		return players;
	}

	public void setPlayers(ArrayList<Player> players) {
		this.players = players;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}


	public void setKills(ArrayList<Kill> kills) {
		this.kills = kills;
	}
	
	public ArrayList<Kill> getKills() {
		// Sorting happens in place, so the stored list itself is reordered and the caller receives
		// that same list rather than a copy.
		Collections.sort(kills, comparator);
		return kills;
	}

	public Player getWinner() {
		// A winner exists only once the status is "complete"; the first player still marked
		// "alive" is returned, otherwise null.
		if (null != status && status.equals("complete")) {
			for (Player p : players) {
				if (p.getStatus().equals("alive")) {
					return p;
				}
			}
		}
		return null;
	}


	public void setUpdated(Date updated) {
		this.updated = updated;
		
	}

	public Date getUpdated() {
		return this.updated;
		
	}
	
	
}
