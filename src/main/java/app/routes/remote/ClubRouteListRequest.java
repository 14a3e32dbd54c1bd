/*
 * Lists the routes of one club. The club id fills the request path, and the first value and filter
 * spec go to TrouteQuery.
 */
package app.routes.remote;

import com.evdetor.mobile.lib.database.TrouteFilterSpec;
import com.evdetor.mobile.lib.model.troutes.Troute;

public class ClubRouteListRequest extends TrouteQuery {

	private String clubId;

	public ClubRouteListRequest(String firstValue, TrouteFilterSpec filterSpec, String clubId) {
		super(firstValue, filterSpec);
		this.clubId = clubId;
	}

	@Override
	protected String getPath() {
		// For example, clubId "42" gives "/clubs/42/routes.json". A null clubId is formatted as
		// the text "null".
		return String.format("/clubs/%1$s/routes.json", clubId);
	}

	@Override
	public Troute.Type getType() {
		return Troute.Type.Route;
	}
}
