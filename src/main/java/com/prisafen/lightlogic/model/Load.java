package com.prisafen.lightlogic.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import com.prisafen.lightlogic.cache.SceneImageHelper;
import com.prisafen.lightlogic.api.WebServiceHelper;
import com.prisafen.lightlogic.json.DateUtil;
import com.prisafen.lightlogic.json.JsonUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model of one load (scene). parseLoads creates or reuses instances, and applySceneStates then
 * fills in state and times.
 */
public class Load {

	public enum LoadState {
		Off, On, Timer, Offline, Unknown,
	}

	public String name;
	public String description;
	public Integer recordId = 0;
	public Integer imageId;
	public Integer ordinalPosition;
	/** True if the Scene is in a forced state */
	public boolean forced = false;
	/** True if the Scene is scheduled to be On */
	public boolean scheduledOn = false;
	/** Off/On/Offline/Unknown/Timer: state of this Load */
	public LoadState state = LoadState.Unknown;
	/** Time at which the scene next turns off */
	public Date nextOffTime;
	/** Time at which the scene next turns on */
	public Date nextOnTime;
	/** Time at which the scene force is released */
	public Date forceReleasedAt;
	/** Current scene time */
	public Date sceneTime;

	/**
	 * Shared by parseSceneDate and created on first use with the default time zone, unlike the GMT
	 * formatter in parseLoads. SimpleDateFormat holds parse state, so calls must not run
	 * concurrently.
	 */
	private static SimpleDateFormat dateFormat;

	/**
	 * Parses a JSONArray object containing several elements, each of which is a JSONObject
	 * representing a Load
	 * 
	 * @param site
	 *            the Site owning the loads; its previously-parsed loads are re-used if possible, and its
	 *            load list is replaced by the parsed one
	 * @param jsonArrayLoads
	 *            a JSONArray assumed to contain only Load objects
	 * @return the parsed loads
	 */
	public static List<Load> parseLoads(Site site, JSONArray jsonArrayLoads) {

		// The pattern carries no zone, so GMT is set explicitly; a new formatter per call keeps
		// this one unshared.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		List<Load> loads = new ArrayList<Load>();

		// iterate through each JSONObject, which is a Load object
		for (int i = 0; i < jsonArrayLoads.length(); i++) {
			JSONObject jsonObjectLoad = JsonUtils.getJsonObject(jsonArrayLoads, i);
			if (jsonObjectLoad == null)
				break;
			Integer tempLoadId = JsonUtils.getInteger(jsonObjectLoad, "Id");

			// this may be an update of a previously-parsed Load, so look for a previous one
			Load load = null;
			if (site.loads != null) {
				for (Load tempLoad : site.loads) {
					if (tempLoad.recordId == null ? tempLoadId == null : tempLoad.recordId.equals(tempLoadId)) {
						load = tempLoad;
						break;
					}
				}
			}
			boolean newLoad = (load == null);
			if (newLoad)
				load = new Load();

			// read fields which correspond directly to Load object members
			load.recordId = tempLoadId;
			load.imageId = JsonUtils.getInteger(jsonObjectLoad, "ImageId");
			load.description = JsonUtils.getString(jsonObjectLoad, "Description");
			load.name = JsonUtils.getString(jsonObjectLoad, "Name");
			load.ordinalPosition = JsonUtils.getInteger(jsonObjectLoad, "OrdinalPosition");

			// fetch an image to go with this Load if we don't already have one cached
			Date whenImageLastUpdated = null;
			String dateString = JsonUtils.getString(jsonObjectLoad, "WhenImageLastUpdated");
			if (dateString != null) {
				try {
					// An unparseable timestamp leaves the date null, which skips the image fetch
					// below.
					whenImageLastUpdated = simpleDateFormat.parse(dateString);
				} catch (ParseException e) {
				}
			}

			// see if we can find an existing cached image for this Load
			if (!newLoad || !SceneImageHelper.getInstance().showCachedImage(load)) {
				// Reached for every reused load, and for a new load only when no cached image
				// could be shown. No imageId drops the cache entry; otherwise a fetch is requested
				// only if the cache reports the image as due.
				if (load.imageId == null)
					SceneImageHelper.getInstance().deleteEntry(load);
				else if (whenImageLastUpdated != null) {
					if (SceneImageHelper.getInstance().isDue(load, whenImageLastUpdated)) {
						// tell the WebService to fetch it from the network
						WebServiceHelper.getInstance().fetchImage(load, null);
					}
				}
			}

			// add it to the working list
			loads.add(load);
		}
		// The site's list is replaced, so loads missing from the array are dropped.
		site.loads = loads;

		return loads;
	}

	/**
	 * Parses the scene state items for the Loads of a Site: force states, schedule, current scene time and
	 * DST correction.
	 * 
	 * @param site
	 * @param jsonArrayLoads
	 */
	public static void applySceneStates(Site site, JSONArray jsonArrayLoads) {
		// iterate through each JSONObject, which is a scene state item
		for (int i = 0; i < jsonArrayLoads.length(); i++) {
			JSONObject jsonObjectLoad = JsonUtils.getJsonObject(jsonArrayLoads, i);
			if (jsonObjectLoad == null)
				break;
			Integer tempSceneId = JsonUtils.getInteger(jsonObjectLoad, "SceneId");

			// look for the previously-parsed Load this item belongs to
			Load load = null;
			if (site.loads != null) {
				for (Load tempLoad : site.loads) {
					// Every existing recordId and each SceneId must be non-null here, since
					// Integer.compareTo throws on null.
					if (tempLoad.recordId.compareTo(tempSceneId) == 0) {
						load = tempLoad;
						break;
					}
				}
			}
			// Items for unknown loads are skipped, so parseLoads must have filled site.loads
			// first.
			if (load == null)
				continue;

			// set this Scene to be On or Off
			if (JsonUtils.getBoolean(jsonObjectLoad, "IsSceneOn"))
				load.state = LoadState.On;
			else
				load.state = LoadState.Off;

			// some scene parameters
			load.forced = (JsonUtils.getBoolean(jsonObjectLoad, "IsSceneForcedOn") || JsonUtils.getBoolean(
				jsonObjectLoad,
				"IsSceneForcedOff"));
			// State precedence below: On or Off from IsSceneOn, then Timer while the force release
			// is still ahead, then Offline overrides both.
			load.scheduledOn = JsonUtils.getBoolean(jsonObjectLoad, "IsSceneScheduledOn");

			// some time values which will need correction, in order to display in local time;
			// 1. shift to represent in-home time, then 2. DST correction so simulation time is correct.
			// Put DST correction in terms of msec, to be compatible with the DateUtil method args below
			Integer dstCorrectionToUseminutes = JsonUtils.getInteger(jsonObjectLoad, "SceneDstOffset");
			Date theDate = parseSceneDate(jsonObjectLoad, "CurrentSceneTime", null, null);
			// The correction is now minus CurrentSceneTime, so the scene time lands on the
			// present. For example, a scene time of 10:00 read at 10:45 gives +2,700,000 ms, and
			// an off time of 11:00 becomes 11:45.
			Long dstCorrectionToUse = Long.valueOf(-DateUtil.millisUntil(theDate));

			// The same correction on every field keeps their spacing relative to the scene time.
			load.sceneTime = parseSceneDate(jsonObjectLoad, "CurrentSceneTime", null, dstCorrectionToUse);
			load.forceReleasedAt = parseSceneDate(
				jsonObjectLoad,
				"WhenSceneForceReleased",
				null,
				dstCorrectionToUse);
			load.nextOffTime = parseSceneDate(jsonObjectLoad, "NextScheduledOffTime", null, dstCorrectionToUse);
			load.nextOnTime = parseSceneDate(jsonObjectLoad, "NextScheduledOnTime", null, dstCorrectionToUse);
			parseSceneDate(jsonObjectLoad, "LastGatewayCommunication", dstCorrectionToUseminutes, dstCorrectionToUse);

			// if the force has not yet been released, change this load to be in the Timer state
			if (load.forceReleasedAt != null && load.forceReleasedAt.after(new Date()))
				load.state = LoadState.Timer;

			// adjust to show scene is offline, if the gateway is offline
			if (!JsonUtils.getBoolean(jsonObjectLoad, "IsGatewayOnline"))
				load.state = LoadState.Offline;
		}
	}

	/**
	 * Formats the amount of time left until the force on this Load is released.
	 * 
	 * @return the formatted remaining time
	 */
	public String formatRemainingTime() {
		// Minutes round up, so 90 s left reads "2 min". Above 60 minutes the text switches to
		// hours: 150 min gives "2.5 hours", and 61 min gives "1 hour".
		Double minutesLeft = Math.ceil(DateUtil.millisUntil(forceReleasedAt) / 60000.0);
		String msg;
		if (minutesLeft > 60) {
			msg = String.format("%.1f hours", minutesLeft.doubleValue() / 60);
			if (msg.equalsIgnoreCase("1.0 hours"))
				msg = "1 hour";
		} else
			msg = String.format("%.0f min", minutesLeft.doubleValue());
		return msg;
	}

	/**
	 * Parses a date field from a Scene object in a JSON file, optionally applying an offset in minutes and
	 * a correction in milliseconds.
	 * 
	 * @param jsonObjectLoad
	 * @param propertyName
	 * @param dstCorrectionToUseminutes
	 * @param dstCorrectionToUse
	 * @return the parsed and optionally-adjusted java.util.Date, or null if the dateString couldn't be
	 *         parsed
	 */
	private static Date parseSceneDate(
		JSONObject jsonObjectLoad,
		String propertyName,
		Integer dstCorrectionToUseminutes,
		Long dstCorrectionToUse) {
		if (dateFormat == null)
			dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String dateString = JsonUtils.getString(jsonObjectLoad, propertyName);
		Date tempDate = null;
		if (dateString != null) {
			try {
				tempDate = dateFormat.parse(dateString);
			} catch (ParseException e) {
			}
			// The minute offset is applied before the millisecond correction; an unparseable
			// string returns null with neither applied.
			if (tempDate != null && dstCorrectionToUseminutes != null)
				tempDate = DateUtil.applyDstOffset(tempDate, dstCorrectionToUseminutes);
			if (tempDate != null && dstCorrectionToUse != null)
				tempDate = DateUtil.addMillis(tempDate, dstCorrectionToUse.intValue());
		}
		return tempDate;
	}

	/**
	 * Identifies the date/time relevant to a load; this is NOT a general purpose method. In the Timer state
	 * forceReleasedAt is returned. Otherwise the earlier of nextOffTime and nextOnTime is returned, as long
	 * as it is no more than 15 minutes in the past; if neither qualifies, null is returned.
	 * 
	 * @return the relevant date, or null
	 */
	public Date nextRelevantTime() {

		// force-release time is always relevant if it is set
		if (state == LoadState.Timer)
			return forceReleasedAt;

		// if we have both off and on, return whichever comes first though still pending,
		// but don't return something more than 15 minutes in the past
		if (nextOffTime != null && nextOnTime != null) {
			// If the off time comes first but is more than 15 minutes past, the on time is checked
			// instead.
			if (nextOffTime.before(nextOnTime)) {
				if (DateUtil.addMinutes(nextOffTime, 15).after(new Date()))
					return nextOffTime;
			}
			if (DateUtil.addMinutes(nextOnTime, 15).after(new Date()))
				return nextOnTime;
			return null;
		}

		// if we have one or the other, consider it
		if (nextOnTime != null && DateUtil.addMinutes(nextOnTime, 15).after(new Date()))
			return nextOnTime;
		if (nextOffTime != null && DateUtil.addMinutes(nextOffTime, 15).after(new Date()))
			return nextOffTime;
		return null;
	}

	/**
	 * Derives the On or Off state of the load from other settings. In some cases this may be valid but it is
	 * primarily intended for use on a Load that is in the Timer state, to give an indication of whether
	 * the load would currently be On or Off if Timer state was exited.
	 * 
	 * @return the derived state
	 */
	public LoadState deriveState() {

		// handle Load in timer state
		if (state == LoadState.Timer) {

			// if no sceneTime is provided, must rely solely on scheduledOn member
			if (sceneTime == null)
				return (scheduledOn ? LoadState.On : LoadState.Off);

			// see if sceneTime is between nextOn and nextOff times;
			// if Scene is scheduled on then look at nextOffTime first
			if (scheduledOn) {
				// Scheduled on, but the off time has passed since sceneTime, so the load would now
				// be Off.
				if (nextOffTime != null && nextOffTime.before(new Date()) && nextOffTime.after(sceneTime))
					return LoadState.Off;
				return LoadState.On;
			}

			// otherwise, scene will be off now; see if pending nextOnTime makes this On
			if (nextOnTime == null || !nextOnTime.before(new Date()) || !nextOnTime.after(sceneTime))
				return LoadState.Off;
			return LoadState.On;
		}

		// we are not in timer state; if nextOffTime is sooner than nextOnTime and no more than
		// an hour in the past, the state is off
		if (nextOffTime != null && nextOnTime != null) {
			if (nextOffTime.before(nextOnTime)) {
				// An off time up to 60 minutes in the past still counts as Off; older than that
				// gives On.
				if (DateUtil.addMinutes(nextOffTime, 60).after(new Date()))
					return LoadState.Off;
			}
			return LoadState.On;
		}

		return (nextOnTime != null ? LoadState.On : LoadState.Off);
	}

	/**
	 * Determines if the load has the given state and forced combination
	 * 
	 * @param stateToMatch
	 * @param forcedToMatch
	 * @return true if the load matches
	 */
	public boolean matchesState(LoadState stateToMatch, Boolean forcedToMatch) {
		// Timer matches regardless of forced; otherwise forcedToMatch is unboxed, so it must be
		// non-null.
		if (state != stateToMatch)
			return false;
		if (state == LoadState.Timer)
			return true;
		return (forced == forcedToMatch);
	}

}
