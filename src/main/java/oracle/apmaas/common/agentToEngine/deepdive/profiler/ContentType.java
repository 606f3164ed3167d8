package oracle.apmaas.common.agentToEngine.deepdive.profiler;

/**
 * Tags of the deepdive profiler payload. The payload is text, one <code>TAG:value</code> a line: a
 * TIME_STAMP line opens each sample, then for each thread its THREAD_* lines, REQUEST_NAME and INSTANCE_ID of
 * the request running on it, FRAMES, COLLECTION_WEIGHTAGE, and END_THREAD_DATA closes the thread; REQUEST_DETAIL
 * lines describe finished requests. The tag text is the constant's name.
 */
public class ContentType
{
	/**
	 * The tags, written with their names.
	 */
	public enum CONTENT_TYPE
	{
		/**
		 * The tag text is name(), so renaming a constant changes the payload format and breaks its
		 * readers.
		 */
		TIME_STAMP, THREAD_ID, THREAD_NAME, THREAD_NAME_IDENTIFIER, THREAD_CPU, THREAD_MEMORY, THREAD_STATE, THREAD_BLOCKED_TIME, REQUEST_NAME,
		INSTANCE_ID, FRAMES, COLLECTION_WEIGHTAGE, END_THREAD_DATA, REQUEST_DETAIL
	}
}
