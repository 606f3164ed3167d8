package oracle.apmaas.common.agentToEngine.deepdive.profiler;

import oracle.apmaas.common.agentToEngine.base.IObservation;

/**
 * A deepdive diagnostic observation: a profiler data chunk, a class histogram, a JFR file, or the status of one
 * of these or of a heap dump.
 */
public interface IDeepdiveDiagnosticData extends IObservation
{
	/**
	 * The kind of diagnostic an observation belongs to.
	 */
	enum DIAG_TYPE
	{
		/**
		 * Per the interface doc, a heap dump is reported only through a status. The other kinds
		 * also send data.
		 */
		PROFILER, CLASS_HISTOGRAM, HEAP_DUMP, JFR_DUMP
	}
}
