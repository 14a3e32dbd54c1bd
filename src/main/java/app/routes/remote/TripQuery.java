/*
 * Requests one user's trips: it adds a user-scoped path and the Trip type to the sorting and
 * filter headers that the parent builds.
 */
package app.routes.remote;

import com.evdetor.mobile.lib.database.TrouteFilterSpec;
import com.evdetor.mobile.lib.model.troutes.Troute;

public class TripQuery extends TrouteQuery {

	private String userId;
	
	public TripQuery(String accessToken, String userId, TrouteFilterSpec filterSpec) {
		super(accessToken, filterSpec);
		this.userId = userId;
	}

	@Override
	protected String getPath() {
		// %1$s inserts userId, so "42" gives /users/42/trips.json.
		return String.format("/users/%1$s/trips.json", userId);
	}

	@Override
	public Troute.Type getType() {
		return Troute.Type.Trip;
	}
}
