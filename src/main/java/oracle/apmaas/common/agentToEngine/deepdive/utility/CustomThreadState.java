package oracle.apmaas.common.agentToEngine.deepdive.utility;

/**
 * Thread state of a deepdive snapshot, refined from {@link Thread.State}: the JVM reports a thread blocked in a
 * native socket or file read/write as RUNNABLE, a snapshot reports it as waiting for network or file I/O.
 */
public class CustomThreadState
{
	/**
	 * The states of {@link Thread.State} plus the I/O waits.
	 */
	public enum STATE
	{
		NEW, RUNNABLE, BLOCKED, WAITING, TIMED_WAITING, TERMINATED,
		/** RUNNABLE in a native socket call (read, write, accept, connect, poll) */
		NETWORK_IO,
		/** RUNNABLE in a native file read or write */
		FILE_IO
	}

	/**
	 * @param state state reported by the JVM
	 * @param frames the thread's stack, top frame first (may be null or empty)
	 * @return the refined state
	 */
	public static STATE getThreadEnhancedState(Thread.State state, StackTraceElement[] frames)
	{
		// A null state is reported as TERMINATED.
		if (state == null)
		{
			return STATE.TERMINATED;
		}
		// Only RUNNABLE with a native top frame is refined. Every other state passes through
		// unchanged.
		if (state == Thread.State.RUNNABLE && frames != null && frames.length > 0 && frames[0].isNativeMethod())
		{
			String className = frames[0].getClassName();
			// File classes are tested first: sun.nio.ch.FileDispatcher would otherwise match the
			// broader "sun.nio.ch." network prefix below.
			if (className.startsWith("java.io.File") || className.equals("java.io.RandomAccessFile") || className.startsWith("sun.nio.ch.FileDispatcher")
					|| className.startsWith("sun.nio.ch.FileChannel"))
			{
				return STATE.FILE_IO;
			}
			if (className.startsWith("java.net.") || className.startsWith("sun.nio.ch.") || className.startsWith("sun.net."))
			{
				return STATE.NETWORK_IO;
			}
		}
		// Each Thread.State has a STATE constant of the same name, so valueOf does not throw here.
		return STATE.valueOf(state.name());
	}
}
