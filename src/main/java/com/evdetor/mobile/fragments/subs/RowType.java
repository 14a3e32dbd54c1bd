/*
 * Eight row kinds; declaration order fixes each constant's ordinal.
 */
package com.evdetor.mobile.fragments.subs;

enum RowType {
	Distance,
	Elevation,
	Raw,
	Speed,
	Time,
	Joules,
	Pct,
	Pace,
}
