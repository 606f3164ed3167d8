package oracle.apmaas.common.agentToEngine.deepdive.profiler;

/**
 * Serializes stack frames on one line, top frame first, separated by {@link #FRAME_SEPARATOR}. A Java frame is
 * written as <code>declaringClass.methodName(fileName:lineNumber)</code>, with <code>(Native Method)</code>,
 * <code>(fileName)</code> or <code>(Unknown Source)</code> where that is what the frame knows (the form of
 * {@link StackTraceElement#toString()} without module and class loader names).
 */
public class ThreadStackUtil
{
	public static final char FRAME_SEPARATOR = '|';

	/**
	 * Appends the frames to the builder (which is not cleared).
	 * @param frames stack, top frame first (null or empty appends nothing)
	 * @param buffer where the frames are written
	 */
	public static void parseThreadStack(StackTraceElement[] frames, StringBuilder buffer)
	{
		// An empty array also appends nothing, because the loop never runs.
		if (frames == null)
		{
			return;
		}
		for (int i = 0; i < frames.length; i++)
		{
			// The separator goes only between frames, with none leading or trailing: frames A and
			// B give "A|B".
			if (i > 0)
			{
				buffer.append(FRAME_SEPARATOR);
			}
			appendFrame(frames[i], buffer);
		}
	}

	/**
	 * Writes the frames of an error into the builder, replacing what it held.
	 * @param frames stack of the throwable, top frame first
	 * @param buffer where the frames are written
	 */
	public static void serializeErrorStackFrames(StackTraceElement[] frames, StringBuilder buffer)
	{
		// Cleared first so a reused builder holds only this error's frames.
		buffer.setLength(0);
		parseThreadStack(frames, buffer);
	}

	/**
	 * Writes the frames of a PHP error into the builder, replacing what it held.
	 * @param phpFrames lines of the PHP stack trace; the first is the error itself, the others its frames
	 * @param buffer where the frames are written
	 */
	public static void serializePhpErrorStackFrames(String[] phpFrames, StringBuilder buffer)
	{
		buffer.setLength(0);
		if (phpFrames == null)
		{
			return;
		}
		// Starts at 1: the first line is the error itself, not a frame.
		for (int i = 1; i < phpFrames.length; i++)
		{
			String frame = phpFrames[i].trim();
			// Blank lines are skipped. Because the separator depends on buffer length, no empty
			// frame or doubled '|' is written.
			if (frame.length() > 0)
			{
				if (buffer.length() > 0)
				{
					buffer.append(FRAME_SEPARATOR);
				}
				buffer.append(frame);
			}
		}
	}

	private static void appendFrame(StackTraceElement frame, StringBuilder buffer)
	{
		buffer.append(frame.getClassName()).append('.').append(frame.getMethodName()).append('(');
		if (frame.isNativeMethod())
		{
			buffer.append("Native Method");
		}
		else if (frame.getFileName() == null)
		{
			buffer.append("Unknown Source");
		}
		else
		{
			buffer.append(frame.getFileName());
			// A negative line number means the line is unknown, so ":line" is left out:
			// "Foo.bar(Foo.java)".
			if (frame.getLineNumber() >= 0)
			{
				buffer.append(':').append(frame.getLineNumber());
			}
		}
		buffer.append(')');
	}
}
