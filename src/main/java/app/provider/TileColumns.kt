/*
 * Names the MBTiles tiles table and its columns, from which the MBTiles source builds its SQL.
 */
package app.provider

object TileColumns {
    var tileColumn = "tile_column"
        private set
    var tileRow = "tile_row"
        private set
    var zoomLevel = "zoom_level"
        private set
    var tileData = "tile_data"
        private set
    var table = "tiles"
        private set
}
