package com.renvafen.ufmubash;

/**
 * The playlist manager's last step and its outcome, as stored in its preferences and sent with its
 * broadcasts.
 */
public enum PlaylistStatus
{
	/**
	 * Each step has running, done and failure values. UNKNOWN belongs to no step.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
