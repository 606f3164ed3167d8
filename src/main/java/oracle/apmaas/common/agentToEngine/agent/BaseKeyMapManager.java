package oracle.apmaas.common.agentToEngine.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.base.RepositoryId;
import oracle.apmaas.common.utility.trace.CommonLogger;
import oracle.apmaas.common.utility.trace.ICommonLogger;

/**
 * The key maps of an agent:
 * <ul>
 * <li>the ids the service returned for client-computed ids ({@link #getMappedKey(ObjectId)});</li>
 * <li>per id, whether the object still has to be discovered (sent): an id needs discovery until it is taken with
 * {@link #getAndResetDiscoveryRequired(ObjectId)}, and again when the service asks for it;</li>
 * <li>the operation mappings (operation id - alias id) already reported;</li>
 * <li>the listeners told when the service asks for a rediscovery.</li>
 * </ul>
 * Key updates come from the transport through {@link IKeyMapUpdater}.
 */
public abstract class BaseKeyMapManager implements IKeyMapUpdater
{
	private static final ICommonLogger s_logger = CommonLogger.getLogger("oracle.apmaas.common.agentToEngine.agent");

	/** client id -> id used by the service */
	private final Map<ObjectId, ObjectId> m_keyMap = new ConcurrentHashMap<ObjectId, ObjectId>();

	/** ids already discovered -> whether discovered as a root operation */
	private final Map<ObjectId, Boolean> m_discovered = new ConcurrentHashMap<ObjectId, Boolean>();

	/** operation mappings (operation id:alias id) already reported */
	private final Set<String> m_mappings = ConcurrentHashMap.newKeySet();

	private final List<IKeyUpdateNotification> m_listeners = new CopyOnWriteArrayList<IKeyUpdateNotification>();

	protected BaseKeyMapManager()
	{
	}

	/**
	 * @return the key map manager of the current agent
	 */
	protected abstract BaseKeyMapManager getKeyMapManager();

	/**
	 * @return the id the service uses for the given client id, or the id itself when it has not been mapped
	 */
	public ObjectId getMappedKey(ObjectId id)
	{
		if (id == null)
		{
			// A null id maps to null, not to itself through the map.
			return null;
		}
		ObjectId mapped = m_keyMap.get(id);
		return mapped != null ? mapped : id;
	}

	/**
	 * @return whether the object with this id still has to be discovered (the flag is left as it is)
	 */
	public boolean peekDiscoveryRequired(ObjectId id)
	{
		// Read only: unlike getAndResetDiscoveryRequired it never marks the id as discovered.
		return id != null && !m_discovered.containsKey(id);
	}

	/**
	 * @return whether the object with this id has to be discovered; if so, it counts as discovered from now on
	 */
	public boolean getAndResetDiscoveryRequired(ObjectId id)
	{
		// putIfAbsent checks and marks in one atomic step, so of several concurrent callers for a
		// new id only one gets true; FALSE records a non-root discovery.
		return id != null && m_discovered.putIfAbsent(id, Boolean.FALSE) == null;
	}

	/**
	 * Same as {@link #getAndResetDiscoveryRequired(ObjectId)} for operations: an operation discovered as a non-root
	 * operation must be discovered again when it turns out to be a root.
	 */
	public boolean getAndResetDiscoveryRequired(ObjectId id, boolean isRoot)
	{
		if (id == null)
		{
			return false;
		}
		if (!isRoot)
		{
			// Goes through putIfAbsent, so a non-root sighting never turns an existing root entry
			// back to FALSE.
			return getAndResetDiscoveryRequired(id);
		}
		// The put is unconditional, so the result is true when the id was unseen or was seen only
		// as non-root. Example: non-root first gives true, then root gives true, then root again
		// gives false.
		Boolean previous = m_discovered.put(id, Boolean.TRUE);
		return previous == null || !previous.booleanValue();
	}

	/**
	 * @return true the first time an operation is seen under the given alias (propagated) id, i.e. when
	 *         the mapping of the two has to be reported
	 */
	public boolean isMappingNotificationRequired(ObjectId operationId, RepositoryId aliasId)
	{
		if (operationId == null || aliasId == null)
		{
			return false;
		}
		// Set.add returns false for a pair already present, so only the first caller per operation
		// and alias pair gets true; the key joins the two JSON forms with ':'.
		return m_mappings.add(operationId.toJsonRep() + ':' + aliasId.toJsonRep());
	}

	@Override
	public void updateKeyMap(ObjectId clientId, ObjectId serverId)
	{
		if (clientId == null || serverId == null)
		{
			return;
		}
		ObjectId previous = m_keyMap.put(clientId, serverId);
		// Mapping again to the same service id changes nothing and logs nothing.
		if (serverId.equals(previous))
		{
			return;
		}
		// what was discovered under the client id is known to the service under its id
		Boolean root = m_discovered.get(clientId);
		if (root != null)
		{
			m_discovered.put(serverId, root);
		}
		s_logger.log(Level.INFO, "Key " + clientId + " is mapped to " + serverId);
	}

	@Override
	public void setDiscoveryRequired(ObjectId id)
	{
		if (id == null)
		{
			return;
		}
		List<ObjectId> ids = new ArrayList<ObjectId>();
		ids.add(id);
		// The requested id may be a service id, so every client id mapped to it is cleared as
		// well; this scans the whole key map.
		for (Map.Entry<ObjectId, ObjectId> entry : m_keyMap.entrySet())
		{
			if (id.equals(entry.getValue()))
			{
				ids.add(entry.getKey());
			}
		}
		// All flags are cleared before any listener runs, so a listener that checks
		// peekDiscoveryRequired already sees true.
		for (ObjectId oid : ids)
		{
			m_discovered.remove(oid);
		}
		s_logger.log(Level.INFO, "Rediscovery requested for key " + id);
		for (ObjectId oid : ids)
		{
			notifyListeners(oid);
		}
	}

	private void notifyListeners(ObjectId id)
	{
		// A listener that throws a RuntimeException is logged and skipped, so the remaining
		// listeners are still told.
		for (IKeyUpdateNotification listener : m_listeners)
		{
			try
			{
				listener.notifyKeyUpdate(id);
			}
			catch (RuntimeException e)
			{
				s_logger.log(Level.WARNING, "Key update listener failed for key " + id, e);
			}
		}
	}

	/**
	 * Registers a listener for key updates from the service.
	 */
	public void registerForUpdateNotification(IKeyUpdateNotification notification)
	{
		// The copy-on-write list lets listeners register during a notification; a listener added
		// twice is told twice.
		m_listeners.add(notification);
	}

	/**
	 * Forgets all mappings and discovery flags (everything is discovered again); listeners stay registered.
	 */
	public void reset()
	{
		m_keyMap.clear();
		m_discovered.clear();
		m_mappings.clear();
	}

	/**
	 * Stops the registered listeners and drops them and all keys (agent shutdown).
	 */
	public void cleanup()
	{
		for (IKeyUpdateNotification listener : m_listeners)
		{
			listener.removeNotification();
		}
		m_listeners.clear();
		// Listeners are dropped first, so clearing the keys here notifies no one.
		reset();
	}
}
