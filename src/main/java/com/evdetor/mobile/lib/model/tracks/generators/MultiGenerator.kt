/*
 * Calls setup on every generator with the full list, then hands each point in order to every
 * generator before moving on to the next point.
 */
package com.evdetor.mobile.lib.model.tracks.generators

import com.evdetor.mobile.core.model.TrackPosition

class MultiGenerator(private val generators: List<Generator>) {
	interface Generator {
		fun setup(points: List<TrackPosition>)
		fun addPoint(point: TrackPosition)
	}

	fun handle(points: List<TrackPosition>) {
		for (generator in generators) {
			generator.setup(points)
		}
		for (point in points) {
			for (generator in generators) {
				generator.addPoint(point)
			}
		}
	}
}
