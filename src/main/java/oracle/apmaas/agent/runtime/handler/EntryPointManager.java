/*
 * Tracks which entry points are turned off, from two sources: a configuration map rebuilt from the
 * EntryPoints settings' list of disabled names, and a runtime map that callers set through
 * updateRuntimeEntryPoint. initialize must run first: it subscribes this object for refreshes and
 * loads the current settings. After that, validateConfiguration gates incoming settings and
 * refreshedConfiguration swaps in a freshly built map. isDisabled combines both maps with the
 * global backoff flag, and an ALL key set in either map disables every entry point.
 */
package oracle.apmaas.agent.runtime.handler;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.agtutil.config.IRefreshConfigurationCallback;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.EntryPointSettings;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfiguration;

public class EntryPointManager implements IRefreshConfigurationCallback
{
  /**
   * May contain EntryPoint.ALL or a specific list of entry points.
   */
  private volatile ConcurrentHashMap<EntryPoint, Boolean> myEntryPoints = new ConcurrentHashMap<EntryPoint, Boolean>();
  /**
   * Never replaced, only updated in place; a false value marks an entry point as explicitly
   * enabled at runtime.
   */
  private ConcurrentHashMap<EntryPoint, Boolean> myRuntimeEntryPoints = new ConcurrentHashMap<EntryPoint, Boolean>();
  
  private static Logger s_logger = Trace.getLogger(Trace.FunctionalArea.CONFIG);

  public void initialize()
  {
    SingletonManager.getConfigurationManager().subscribe(ConfigurationTypeEnum.EntryPoints, this);

    EntryPointSettings settings = (EntryPointSettings) SingletonManager.getConfigurationManager().getConfiguration(ConfigurationTypeEnum.EntryPoints);
    if(settings != null)
    {
      List<String> disabledEntryPoints = settings.getDisabledEntryPoints();
      // Fills the existing map in place, whereas refreshedConfiguration builds a new map and swaps
      // it in.
      myEntryPoints.clear();
      for(String entryPoint : disabledEntryPoints)
      {
        // Names match enum constants case-insensitively through toUpperCase; an unknown name makes
        // valueOf throw IllegalArgumentException, and validateConfiguration rejects settings that
        // contain one.
        myEntryPoints.put(EntryPoint.valueOf(entryPoint.toUpperCase()), true);  
      }
    }
    
  }

  /**
   * Checks whether an entry point is disabled by configuration, at runtime
   * or by backoff.
   * 
   * @param entryPoint
   * @return true if entry point is disabled, otherwise false
   */
  public boolean isDisabled(EntryPoint entryPoint)
  {
    //
    // If the EntryPoint.ALL is set all entry points are disabled:
    if(myEntryPoints.containsKey(EntryPoint.ALL) || isRuntimeDisabled(EntryPoint.ALL))
    {
      // The ALL check runs before the null check, so a null entry point still reports disabled
      // when ALL is set.
      return true;
    }
    //
    // If the entry point is set explicitly disable it:
    if(entryPoint == null)
    {
      // A null entry point is disabled only by ALL, not by backoff.
      return false;
    }
    Boolean disabled = myEntryPoints.get(entryPoint);
    if(disabled == null)
    {
      // The runtime map is consulted only when the configuration map has no key; since
      // configuration values are always true, a runtime false cannot re-enable a configured entry
      // point.
      disabled = myRuntimeEntryPoints.get(entryPoint);
    }
    // Backoff disables every non-null entry point regardless of either map.
    return ((disabled != null) && disabled) || GlobalDefinitions.isBackoff;
  }

  /**
   * Update the runtime state of an entry point
   * 
   * @param ep
   * @param disable
   */
  public void updateRuntimeEntryPoint(EntryPoint ep, boolean disable)
  {
    // Storing false counts as enabled; isRuntimeDisabled treats false and a missing key the same.
    myRuntimeEntryPoints.put(ep, disable);
  }

  public boolean isRuntimeDisabled(EntryPoint ep)
  {
    Boolean disable = myRuntimeEntryPoints.get(ep);
    return ((disable != null) && disable);
  }
 
  @Override
  public void refreshedConfiguration(ConfigurationTypeEnum type, long timestamp)
  {
    EntryPointSettings settings = (EntryPointSettings) SingletonManager.getConfigurationManager().getConfiguration(ConfigurationTypeEnum.EntryPoints);
    List<String> disabledEntryPoints = settings.getDisabledEntryPoints();
    ConcurrentHashMap<EntryPoint, Boolean> entryPoints = new ConcurrentHashMap<EntryPoint, Boolean>();
    for(String entryPoint : disabledEntryPoints)
    {
      entryPoints.put(EntryPoint.valueOf(entryPoint.toUpperCase()), true);
    }
    // Assigning a fully built map to the volatile field means readers see either the old set or
    // the new one, never a half-filled map.
    myEntryPoints = entryPoints;
  }

  /**
   * Leaves the current disabled set in place.
   */
  @Override
  public void removedConfiguration(ConfigurationTypeEnum type)
  {
  }

  @Override
  public boolean validateConfiguration(ConfigurationTypeEnum type, IConfiguration configuration)
  {
    EntryPointSettings settings = (EntryPointSettings) configuration;
    List<String> disabledEntryPoints = settings.getDisabledEntryPoints();
    // A null list rejects the settings (returns false), while an empty list is accepted and
    // disables nothing.
    if(disabledEntryPoints != null)
    {
      for(String entryPoint : disabledEntryPoints)
      {   
        try 
        {
          EntryPoint.valueOf(entryPoint.toUpperCase());
        }
        catch(IllegalArgumentException e) 
        {
          s_logger.log(Level.WARNING, "Could not determine valid entry point for string:" + entryPoint + ". EntryPoint configuration rejected.", e);
          // One unrecognised name rejects the whole configuration.
          return false;
        }
      }
      return true;
    }
    return false;
  }


}
