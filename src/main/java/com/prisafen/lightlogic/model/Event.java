package com.prisafen.lightlogic.model;

import java.util.Date;

/**
 * Plain data holder; status and reason codes are stored without any mapping here.
 */
public class Event {

	/** Note associated with the event */
	public String note;
	/** Time/date at which the event occurred */
	public Date timestamp;
	/** Status code */
	public Integer status;
	/** Reason code */
	public Integer reasonCode;
}
