package com.prisafen.lightlogic.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.prisafen.lightlogic.json.DateUtil;
import com.prisafen.lightlogic.json.JsonUtils;
import com.prisafen.lightlogic.model.Load.LoadState;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model of one site; recordId is matched against the JSON "Id" when sites are re-parsed.
 */
public class Site {

	/** Display name */
	public String name;
	/** City */
	public String city;
	/** State or similar subdivision within Country, such as "Minnesota" */
	public String state;
	/**
	 * Text description
	 */
	public String description;
	/** Latitude of site */
	public double latitude = 0;
	/** Longitude of site */
	public double longitude = 0;
	/** Country name */
	public String countryName;
	/** Local time offset from UTC */
	public Integer utcOffset;
	/** List of all loads on this site */
	public List<Load> loads;
	/** Identifies this Site within the backend application */
	public Integer recordId = 0;

	/** Load Ids read by readLoadIds */
	public List<Integer> loadIds;

	/**
	 * Parses a JSONArray object containing several elements, each of which is a JSONObject
	 * representing a Site.
	 * 
	 * @param project
	 *            the Project owning the sites; its previously-parsed sites are re-used if
	 *            possible, and its site list is replaced by the parsed one
	 * @param jsonArraySites
	 *            a JSONArray assumed to contain only Site objects
	 * @return the parsed sites
	 */
	public static List<Site> parseSites(Project project, JSONArray jsonArraySites) {
		List<Site> sites = new ArrayList<Site>();

		// process each JSONObject, which is a Site object
		for (int siteX = 0; siteX < jsonArraySites.length(); siteX++) {
			JSONObject jsonObjectSite = JsonUtils.getJsonObject(jsonArraySites, siteX);
			if (jsonObjectSite == null)
				break;
			Integer tempSiteId = JsonUtils.getInteger(jsonObjectSite, "Id");

			// this may be an update of a previously-parsed Site, so look for a previous one
			Site site = null;
			if (project.sites != null) {
				for (Site tempSite : project.sites) {
					// Two null Ids count as a match, and a reused Site keeps its loads and
					// loadIds.
					if (tempSite.recordId == null ? tempSiteId == null : tempSite.recordId.equals(tempSiteId)) {
						site = tempSite;
						break;
					}
				}
			}
			if (site == null)
				site = new Site();

			// read fields which correspond directly to Site object members
			site.recordId = tempSiteId;
			site.description = JsonUtils.getString(jsonObjectSite, "Description");
			site.name = JsonUtils.getString(jsonObjectSite, "Name");
			site.city = JsonUtils.getString(jsonObjectSite, "City");
			site.state = JsonUtils.getString(jsonObjectSite, "State");
			site.countryName = JsonUtils.getString(jsonObjectSite, "CountryName");
			site.utcOffset = JsonUtils.getInteger(jsonObjectSite, "UtcOffset");
			site.latitude = JsonUtils.getDouble(jsonObjectSite, "Latitude");
			site.longitude = JsonUtils.getDouble(jsonObjectSite, "Longitude");

			sites.add(site);
		}
		// The project's list is replaced, so sites missing from the array are dropped.
		project.sites = sites;

		return sites;

	}

	/**
	 * Looks at all the Loads and computes the delay until the earliest relevant Load time, capped at five
	 * minutes, together with the Load it belongs to.
	 * 
	 * @return the computed hint
	 */
	public RefreshHint computeRefreshHint() {
		// The cap is 5 * 60 * 1000 = 300000 ms. A time 90 s away gives (90000, load); 7 min away
		// gives (300000, null); a time already past gives (0, load).
		Load loadWithNextDue = null;

		// search all loads for the earliest relevant DateTime value
		if (loads == null)
			return new RefreshHint(5 * 60 * 1000, null);
		Date dateWithNextDueTime = null;
		for (Load load : loads) {
			Date dateTemp = load.nextRelevantTime();
			if (dateTemp == null)
				continue;
			// Strict before keeps the first load in list order when two times tie.
			if (dateWithNextDueTime == null || dateTemp.before(dateWithNextDueTime)) {
				loadWithNextDue = load;
				dateWithNextDueTime = dateTemp;
			}
		}
		long delayMsec = DateUtil.millisUntil(dateWithNextDueTime);
		if (dateWithNextDueTime == null || delayMsec > (5 * 60 * 1000))
			return new RefreshHint(5 * 60 * 1000, null);

		// see if the dateWithNextDueTime is in the future; if so, issue a timer for it
		if (delayMsec <= 0)
			return new RefreshHint(0, loadWithNextDue);

		return new RefreshHint(delayMsec, loadWithNextDue);

	}

	/**
	 * Indicates if this Site has all the data needed to locate it on a map.
	 * 
	 * @return true if both latitude and longitude are set
	 */
	public boolean hasCoordinates() {
		// Zero on either axis counts as unset, so a site lying exactly on the equator or prime
		// meridian reports false.
		if (latitude == 0 || longitude == 0)
			return false;
		return true;
	}

	/**
	 * Constructs a human-friendly name of this Site, including state and country if available
	 * 
	 * @return the display name
	 */
	public String getDisplayName() {
		// Starts empty so a null name still yields text. For example, name "Depot", state
		// "Minnesota" and no country give "Depot (Minnesota)".
		String output = "";

		if (name != null)
			output = name;
		if (state != null && countryName != null)
			output += " (" + state + ", " + countryName + ")";
		else if (state != null)
			output += " (" + state + ")";
		else if (countryName != null)
			output += " (" + countryName + ")";

		return output;
	}

	/**
	 * Reads the Ids of the Loads in the given array into loadIds.
	 * 
	 * @param jsonArrayLoads
	 */
	public void readLoadIds(JSONArray jsonArrayLoads) {
		// Replaces any earlier list; the order follows the array.
		loadIds = new ArrayList<Integer>();
		for (int i = 0; i < jsonArrayLoads.length(); i++) {
			JSONObject jsonObjectLoad = JsonUtils.getJsonObject(jsonArrayLoads, i);
			loadIds.add(JsonUtils.getInteger(jsonObjectLoad, "Id"));
		}
	}

	/**
	 * Returns true if at least one Load is not Offline.
	 * 
	 * @return true if an online Load exists
	 */
	public boolean hasOnlineLoad() {
		if (loads != null) {
			for (Load load : loads)
				if (load.state != LoadState.Offline)
					return true;
		}
		return false;
	}

	/**
	 * Determines if all loads here have the given state and forced combination
	 * 
	 * @param stateToMatch
	 * @param forcedToMatch
	 */
	public Boolean allLoadsMatch(LoadState stateToMatch, Boolean forcedToMatch) {
		// A null load list counts as matching any state.
		if (loads == null)
			return true;
		for (Load load : loads) {
			if (!load.matchesState(stateToMatch, forcedToMatch))
				return false;
		}
		return true;
	}

	/**
	 * Inner class, so it is created from a Site instance. As built by computeRefreshHint,
	 * delayMillis is at most 300000, and load is null when no load time qualifies.
	 */
	public class RefreshHint {
		public long delayMillis;
		public Load load;

		public RefreshHint(long delayMillis, Load load) {
			this.delayMillis = delayMillis;
			this.load = load;
		}
	}

}
