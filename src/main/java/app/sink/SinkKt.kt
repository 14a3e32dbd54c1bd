package app.sink

/** Returns a sink that writes nowhere. */
fun discardingSink(): Sink = DiscardingSink()

/** Returns a new buffered sink that writes to `this`. */
fun Sink.bufferSink(): BufferedSink = RealBufferedSink(this)

/** Returns a new buffered source that reads from `this`. */
fun Source.bufferSource(): BufferedSource = RealBufferedSource(this)
