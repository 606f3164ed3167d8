package oracle.apmaas.agent.api;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Reaches the agent only through reflection. If the static initializer fails, every method here
 * returns false instead of throwing.
 */
public class OracleApm
{

	private static Object s_handler = null;
	private static Method s_setTxName = null;
	private static Method s_recordError = null;
	private static String s_buildId = null;
	
	static {
		try {
			Properties props = new Properties(); 
            ClassLoader classLoader = OracleApm.class.getClassLoader(); 
            // A missing resource gives a null stream, so the load throws. The outer catch then
            // logs a null buildId and leaves the API as a no-op.
            InputStream inputStream = classLoader.getResourceAsStream("oracle_apm_agent_build.properties"); 
            try {
                props.load(inputStream);
            } finally {
                inputStream.close();
            }
            s_buildId = props.getProperty("buildId");
            
			// Throws when the agent classes cannot be found from this class's loader, which drops
			// every call to a no-op.
			Class agentCLClass = Class.forName("oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader");
			Method getHandler = agentCLClass.getMethod("getInvocationHandler", new Class[] {String.class});
			s_handler = getHandler.invoke(null, new Object[]{"oracle.apmaas.agent.runtime.handler.BaseInvocationHandler"});
			
			Method getAgentCL = agentCLClass.getMethod("getInstance");
			ClassLoader agentCL = (ClassLoader) getAgentCL.invoke(null);
			// Resolved through the agent's own loader with initialization off. The Method objects
			// must come from the same class as s_handler, because a same-named class from another
			// loader would reject the handler.
			Class invocationHandlerClass = Class.forName("oracle.apmaas.agent.runtime.handler.BaseInvocationHandler", false, agentCL);
			s_setTxName = invocationHandlerClass.getDeclaredMethod("setTxName", new Class[]{String.class});
			s_recordError = invocationHandlerClass.getDeclaredMethod("recordError", new Class[]{String.class, Throwable.class});
			
			// The methods are resolved even when the handler is null. The null checks in each call
			// keep them inert.
			if(s_handler == null) {
				System.err.println("Oracle APM API could not obtain instance of BaseInvocationHandler, API buildId "+ s_buildId + " could not initialize. Calls defaulting to no-op."); 
			}
			else {
				System.out.println("Oracle APM API buildId "+ s_buildId + " initialized successfully.");
			}	
		}
        catch(ThreadDeath td) {
            throw td;
        }
		catch(Throwable t) {
			System.err.println("Failure to initialize Oracle APM API buildId "+ s_buildId + ". Oracle APM API calls defaulting to no-op. Please check that the -javaagent flag is correctly set on your application server.");
			t.printStackTrace();
			// Drops a handler that was obtained before a later step failed, so no call reaches a
			// half-initialized agent.
			s_handler = null;
		}
	}

	/**
	 * Set a transaction name on the current request.
	 * @param name - the name to set the transaction name to.
	 * @return true if the transaction name was successfully set, false otherwise. 
	 */
	public static boolean setTxName(String name)
	{
		try {
			if (s_handler == null || s_setTxName == null) return false;
			// A null result from the handler fails the unboxing. The catch turns that into false.
			return (Boolean)s_setTxName.invoke(s_handler, new Object[]{name});
		}
        catch(ThreadDeath td) {
            throw td;
        }
		catch(Throwable t) {
			t.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Record an Oracle APM defined error for the current request.
	 * @param msg - the error message
	 * @return true if the error was successfully recorded, false otherwise
	 */
	public static boolean recordError(String msg)
	{
		try {
			if (s_handler == null || s_recordError == null) return false;
			// A null Throwable records the message alone.
			return (Boolean)s_recordError.invoke(s_handler, new Object[]{msg, null});
		}
        catch(ThreadDeath td) {
            throw td;
        }
		catch(Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	/**
	 * Record an Oracle APM defined exception for the current request.
	 * @param msg - the error message
	 * @param e - the exception to be recorded by Oracle APM.
	 * @return true if the error was successfully recorded, false otherwise
	 */
	public static boolean recordError(String msg, Exception e)
	{
		try {
			if (s_handler == null || s_recordError == null) return false;
			return (Boolean)s_recordError.invoke(s_handler, new Object[]{msg, e});
		}
        catch(ThreadDeath td) {
            throw td;
        }
		catch(Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	/**
	 * Record an Oracle APM defined exception for the current request.
	 * @param e - the exception to be recorded by Oracle APM.
	 * @return true if the error was successfully recorded, false otherwise
	 */
	public static boolean recordError(Exception e)
	{
		try {
			if (s_handler == null || s_recordError == null) return false;
			// A null message records the exception alone.
			return (Boolean)s_recordError.invoke(s_handler, new Object[]{null, e});
		}
        catch(ThreadDeath td) {
            throw td;
        }
		catch(Throwable t) {
			t.printStackTrace();
			return false;
		}
	}
}
