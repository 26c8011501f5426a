package solredor.MobileVoip.trace;

/**
 * One place the Tracer writes its lines to.
 */
interface TraceSink {
	void write(String line);
	void restart();
}
