/*
 * Immutable filter and sort setting that buildQuery turns into a WHERE fragment, its bound
 * arguments and an ORDER BY fragment. Only the sort half is persisted: persistSort writes property
 * and direction under keys built from a caller's context string, and load reads them back, leaving
 * the filter fields at their defaults. writeToParcel and Creator must handle the five fields in
 * the same order.
 */
package com.evdetor.mobile.lib.database

import android.os.Parcel
import android.os.Parcelable
import app.resources2.AppUtils
import timber.log.Timber

data class TrouteFilterSpec @JvmOverloads constructor(
    val sortProperty: SortProperty = SortProperty.Date,
    val sortDirection: SortDirection = SortDirection.Desc,

    val constrictionParameter: String? = null,
    val constriction: Constriction = Constriction.None,
    val constrictionType: ConstrictionType = ConstrictionType.Like
) : Parcelable {
    companion object {
        /**
         * Direction is read only when a property was found. With nothing stored the result is
         * Date, Desc; a stored Name with no direction gives Name, Desc.
         */
        fun load(context: String): TrouteFilterSpec {
            Timber.d("loadPersistedSort: ${context}")
            val defaultFilters = TrouteFilterSpec()

            val sortProperty = SortProperty.load(context)
            val sortDirection = if (sortProperty != null) {
                SortDirection.load(context)
            } else {
                null
            }

            return TrouteFilterSpec(
                sortProperty = sortProperty ?: defaultFilters.sortProperty,
                sortDirection = sortDirection ?: defaultFilters.sortDirection,
            )
        }

        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks for a
         * Parcelable's creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TrouteFilterSpec> = Creator()
    }

    // Builds the WHERE clause, its bound arguments and the ORDER BY clause for this filter
    fun buildQuery(baseWhere: String, baseArgs: List<String>, dateColumn: String): QueryParts {
        val where = StringBuilder(baseWhere)

        val filterColumn: String?
        var filterValue = constrictionParameter ?: ""
        // A null parameter becomes the empty string, so Like then binds "%%".
        val filterOp = when (constrictionType) {
            ConstrictionType.Like -> {
                // Wraps the value for a substring match, e.g. "hill" becomes "%hill%".
                filterValue = "%$filterValue%"
                " LIKE ? "
            }
            ConstrictionType.Equal -> " = ? "
            ConstrictionType.LessThan -> " < ? "
            ConstrictionType.GreaterThan -> " > ? "
        }
        // Joins only when a filter applies and there is a base clause; with an empty baseWhere the
        // result starts directly with the column.
        if (constriction != Constriction.None && where.isNotEmpty()) {
            where.append(" AND ")
        }
        filterColumn = when (constriction) {
            Constriction.Name -> "route_name"
            Constriction.Distance -> "distance"
            Constriction.Elevation -> "ele_gain"
            Constriction.Date -> dateColumn
            Constriction.None -> null
        }
        if (filterColumn != null) {
            where.append("$filterColumn $filterOp")
        }

        // One argument is added exactly when one ? was appended, which keeps placeholders and
        // arguments aligned. Example: baseWhere "user_id = ?", args ["7"], Distance, GreaterThan,
        // "5000" give where "user_id = ? AND distance > ?" and args ["7", "5000"].
        val queryArgs = if (constriction != Constriction.None) {
            baseArgs + filterValue
        } else {
            baseArgs
        }

        val order = StringBuilder()
        var sortCol: String? = dateColumn
        var sortDir = this.sortDirection
        when (this.sortProperty) {
            SortProperty.Name -> {
                sortCol = "route_name COLLATE NOCASE"
                // Inverted so that the default Desc yields ASC for name sorting.
                sortDir = -sortDir
            }
            SortProperty.Distance -> sortCol = "distance"
            SortProperty.Elevation -> sortCol = "ele_gain"
            SortProperty.Date -> Unit
            // Id leaves the order string empty.
            SortProperty.Id -> sortCol = null
        }
        if (sortCol != null) {
            order.append("${sortCol} ${sortDir.sql}")
        }
        // Neither part carries the WHERE or ORDER BY keyword; e.g. Distance with Asc gives order
        // "distance ASC".
        return QueryParts(where.toString(), queryArgs.toTypedArray(), order.toString())
    }

    fun persistSort(context: String) {
        Timber.d("persistSort: ${context}")
        SortProperty.save(context, this.sortProperty)
        SortDirection.save(context, this.sortDirection)
    }

    enum class Constriction {
        None,
        Name,
        Distance,
        Elevation,
        Date,
    }

    enum class ConstrictionType {
        Equal,
        GreaterThan,
        LessThan,
        Like
    }

    enum class SortProperty {
        Name,
        Distance,
        Elevation,
        Date,
        Id;

        companion object : EnumPreference<SortProperty>(
            "prop",
            { s ->
                try {
                    // An unknown stored name yields null instead of throwing, so load falls back
                    // to the default.
                    SortProperty.valueOf(s)
                } catch (e: IllegalArgumentException) {
                    null
                }
            })
    }

    enum class SortDirection(val sql: String) {
        Asc("ASC"),
        Desc("DESC");

        operator fun unaryMinus(): SortDirection {
            return if (this == Asc) {
                Desc
            } else {
                Asc
            }
        }

        companion object : EnumPreference<SortDirection>(
            "dir",
            { s ->
                try {
                    SortDirection.valueOf(s)
                } catch (e: IllegalArgumentException) {
                    null
                }
            })
    }

    // Persists an enum value as a string preference, keyed per list context
    open class EnumPreference<T : Enum<T>>(
        private val key: String,
        private val create: (String) -> T?
    ) {
        private fun buildKey(context: String): String {
            // For context "mine", SortProperty's key is
            // "$com.evdetor.mobile.settings.SETTINGS_TROUTE_LIST_SORT.mine.prop".
            return "\$com.evdetor.mobile.settings.SETTINGS_TROUTE_LIST_SORT.${context}.${key}"
        }

        fun save(context: String, value: T) {
            // Stores the constant's name, which create later turns back into the constant.
            AppUtils.writeStringPrefApp(buildKey(context), value.name)
        }

        fun load(context: String): T? {
            // Null when nothing is stored under the key or when create rejects the string.
            return AppUtils.readStringPrefApp(buildKey(context), null)?.let(this.create)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(sortProperty.name)
        out.writeString(sortDirection.name)
        // Written as a nullable string; the other four are enum names and never null.
        out.writeString(constrictionParameter)
        out.writeString(constriction.name)
        out.writeString(constrictionType.name)
    }

    class QueryParts(val where: String, val arguments: Array<String>, val order: String)

    class Creator : Parcelable.Creator<TrouteFilterSpec> {
        override fun createFromParcel(parcel: Parcel): TrouteFilterSpec {
            // Reads in the order writeToParcel writes; the !! holds for parcels from
            // writeToParcel, which always writes the enum names.
            return TrouteFilterSpec(
                SortProperty.valueOf(parcel.readString()!!),
                SortDirection.valueOf(parcel.readString()!!),
                parcel.readString(),
                Constriction.valueOf(parcel.readString()!!),
                ConstrictionType.valueOf(parcel.readString()!!),
            )
        }

        override fun newArray(size: Int): Array<TrouteFilterSpec?> {
            return arrayOfNulls(size)
        }
    }
}
