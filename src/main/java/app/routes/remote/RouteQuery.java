/*
 * Requests one user's routes: it adds a user-scoped path and the Route type to the sorting and
 * filter headers that the parent builds.
 */
package app.routes.remote;

import com.evdetor.mobile.lib.database.TrouteFilterSpec;
import com.evdetor.mobile.lib.model.troutes.Troute;

public class RouteQuery extends TrouteQuery {

	private String userId;
	
	public RouteQuery(String accessToken, String userId, TrouteFilterSpec filterSpec) {
		super(accessToken, filterSpec);
		this.userId = userId;
	}

	@Override
	protected String getPath() {
		// %1$s inserts userId, so "42" gives /users/42/routes.json.
		return String.format("/users/%1$s/routes.json", userId);
	}

	@Override
	public Troute.Type getType() {
		return Troute.Type.Route;
	}
}
