/*
 * Base for list requests that turn an optional filter spec into request headers. Sort settings
 * become order_by and order_dir, and a name constraint becomes query. Subclasses supply the path
 * and the type.
 */
package app.routes.remote;

import com.evdetor.mobile.lib.database.TrouteFilterSpec;

public abstract class TrouteQuery extends TrouteListRequest {

	public TrouteFilterSpec filterSpec;
	
	public TrouteQuery(String accessToken, TrouteFilterSpec filterSpec) {
		super(accessToken);
		this.filterSpec = filterSpec;
		// The sort property, direction and constriction must be non-null, since switching on a
		// null enum throws NullPointerException. Values without a case add no header.
		if (filterSpec != null) {
			switch (filterSpec.getSortProperty()) {
			case Name:     addHeader("order_by", "name");       break;
			case Distance: addHeader("order_by", "distance");   break;
			case Elevation:addHeader("order_by", "elevation_gain"); break;
			case Date:     addHeader("order_by", "created_at");       break;
			case Id:       addHeader("order_by", "id");         break;
			default:                            				break;
			}
			switch (filterSpec.getSortDirection()) {
			case Asc: addHeader("order_dir", "asc");  break;
			case Desc:addHeader("order_dir", "desc"); break;
			default:                                  break;
			}
			switch (filterSpec.getConstriction()) {
			case Name:
				// A name constraint without a parameter sends no query header.
				if (filterSpec.getConstrictionParameter() != null)
					addHeader("query", filterSpec.getConstrictionParameter());
				break;
			default:
				break;
			}
		} else {
			// Without a filter spec the request still sorts, falling back to id in descending
			// order.
			addHeader("order_by", "id");
			addHeader("order_dir", "desc");
		}
	}

}
