package com.prisafen.lightlogic.model;

import java.util.Date;

/**
 * Plain data holder with public fields; only acknowledged has a default, false.
 */
public class Alert {

	/** True if user has acknowledged this alert */
	public Boolean acknowledged = false;
	/** Time/date at which the issue will expire */
	public Date expiresAt;
	/** Time/date at which this issue was reported */
	public Date timestamp;
	/** Description suitable for display to user */
	public String message;
	/** Type of alert */
	public Integer typeCode;
	/** Source of alarm */
	public String source;
	/** Severity level */
	public Integer severity;

}
