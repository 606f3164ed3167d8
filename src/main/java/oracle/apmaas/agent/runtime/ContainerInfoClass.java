package oracle.apmaas.agent.runtime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Properties;

import oracle.apmaas.agent.instrumentation.util.PropertiesUtil;
import oracle.apmaas.common.utility.container.ContainerInformation;
import oracle.apmaas.common.utility.container.ContainerNotReadyException;
import oracle.apmaas.common.utility.container.custom.CustomContainerInformation;

/** 
	Loads the container information class and creates its instances.
*/
public class ContainerInfoClass 	
{
	protected static final String CONTAINER_INFO_PROPS         = "container-information.properties";
	public static final String CONTAINER_INFO_CLASS_NAME       = "oracle.apmaas.container.ContainerInformation";

	/** if present this class name is for testing ( used in isTestContainer ) */
	private static final String TEST_CONTAINER_INFO_CLASS_PREFIX = "TestContainer";
	public static volatile String containerClassOverride         = null;
	/** true if no container class is found or a test container class is in use */
	public static boolean         isTestContainer                = false;
	/** This is tomcat embedded */
	public static boolean         isEmbeddedTomcat               = false;	
	/**
	 * Runs once at class load. isTestContainer is set when no class resolves or its name contains
	 * the test prefix, and ContainerInfoProvider then treats the container as ready at once.
	 */
	static 
	{
		Class contInfoClass = getContainerInfoClass();
		if (contInfoClass == null || contInfoClass.getName().contains(TEST_CONTAINER_INFO_CLASS_PREFIX))
		{		
			isTestContainer   = true;                    // way to detect if test container is in use 		
		}
	}

	/**
	 * Lookup order: system property, then the properties resource, then PropertiesUtil. Returns
	 * null when no name is found or the class fails to load.
	 */
	private static Class getContainerInfoClass()
	{
		Class containerClass = null;
		Class<?> clazz = ContainerInfoClass.class;
		String containerInfoClass = System.getProperty(CONTAINER_INFO_CLASS_NAME);	
		
		if(containerInfoClass == null)	{		
			try	{		
				// The relative name resolves inside this class's package.
				InputStream is = clazz.getResourceAsStream(CONTAINER_INFO_PROPS);			
				if(is != null)	{		
					Properties props = new Properties();			
					// A load error leaves props empty, so lookup falls through to PropertiesUtil.
					try {props.load(is); } catch (IOException e){} finally { is.close(); }		
					containerInfoClass = (String) props.get(CONTAINER_INFO_CLASS_NAME);
				}		
			}	
			 catch (Exception e) {}
		}
		
		if (containerInfoClass == null)
		{
		    containerInfoClass = PropertiesUtil.getContainerClassName();
		}		
		
		if(containerInfoClass != null)	{		
			try	{		
				// Loaded through this class's loader, not the thread context loader.
				containerClass    = clazz.getClassLoader().loadClass(containerInfoClass);
				
			}
		    catch(ThreadDeath td) {
		        throw td;
		    }
			catch(Throwable e) {
				e.printStackTrace();				
			}			
		}
		return containerClass;
		
	}
 
	/**
		Creates a new container information instance.
	
		@return the container info, or null if it cannot be created
	*/
	public static ContainerInformation getContainerInfoInstance() 
		throws ContainerNotReadyException 
	{	
		// Resolved again on every call, so a system property set after class load takes effect
		// here.
		Class contInfoClass = getContainerInfoClass();
		if ( contInfoClass != null)
		{
			try 
			{
				// Requires a public no-argument constructor.
				Constructor constructor = contInfoClass.getConstructor(); 
			    return (ContainerInformation) constructor.newInstance();				
			}
	        catch(ThreadDeath td) {
	            throw td;
	        }
			catch(Throwable e) 
			{
				// newInstance wraps constructor exceptions. Only ContainerNotReadyException is
				// unwrapped so callers can retry; any other failure yields null.
				if(e.getCause() instanceof ContainerNotReadyException) {
					throw (ContainerNotReadyException)e.getCause();
				}
			}		
		}
		return null;	
	}

	/**
     * Creates the container information for a custom appserver.
	 *
	 */
	public static ContainerInformation getContainerInfoInstance(String customName, File customAppServerFile, String hostname) 
			throws ContainerNotReadyException 
	{	
		try {
				return new CustomContainerInformation(customName, customAppServerFile, hostname);
		}
        catch(ThreadDeath td) {
            throw td;
        }
		catch(Throwable e) {
			// The direct constructor throws unwrapped, so both the exception and its cause are
			// checked.
			if(e instanceof ContainerNotReadyException) {
				throw (ContainerNotReadyException)e;
			}
			if(e.getCause() instanceof ContainerNotReadyException) {
				throw (ContainerNotReadyException)e.getCause();
			}
		}

		return null;

	}
}
