package oracle.apmaas.common.agentToEngine.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import oracle.apmaas.common.agentToEngine.base.IGenericObservation;
import oracle.apmaas.common.agentToEngine.base.IObservation;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.base.ObservationSet;
import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;
import oracle.apmaas.common.utility.trace.CommonLogger;
import oracle.apmaas.common.utility.trace.ICommonLogger;

/**
 * Queue of the observations an agent sends. {@link #add(IObservation)} queues; the sender's
 * thread calls {@link #sendObservations()} periodically, which takes what is queued and sends it:
 * the observations as one {@link ObservationSet} (data type "observations"), the generic
 * observations on their own (data type = their observation type). Core discovery is sent
 * synchronously by {@link #sendDiscoveryObservations(List)} (data type "discovery"). Sends are
 * serialized. Counts the metric sets, discovery observations and instances handed to the transport.
 */
public abstract class SenderQueue
{
	private static final ICommonLogger s_lgr = CommonLogger.getLogger("oracle.apmaas.common.agentToEngine.utils");

	public static final String DATA_TYPE_OBSERVATIONS = "observations";
	public static final String DATA_TYPE_DISCOVERY = "discovery";

	protected final Queue<IObservation> m_queue = new ConcurrentLinkedQueue<IObservation>();
	protected String m_tenant;
	protected ObjectId m_agentIdKey;
	protected ObjectId m_agentVerKey;

	private final Object m_sendLock = new Object();
	private final AtomicLong m_metricsSent = new AtomicLong();
	private final AtomicLong m_discoverySent = new AtomicLong();
	private final AtomicLong m_instanceSent = new AtomicLong();

	/**
	 * Sets the tenant and agent keys the observation sets are made for.
	 */
	protected void initializeQueue(String tenant, ObjectId agentIdKey, ObjectId agentVerKey)
	{
		m_tenant = tenant;
		m_agentIdKey = agentIdKey;
		m_agentVerKey = agentVerKey;
	}

	/** Queues an observation for the next send. */
	public void add(IObservation obs)
	{
		// A null observation is ignored rather than queued.
		if (obs != null)
		{
			m_queue.add(obs);
		}
	}

	/** @return the oldest queued observation, removed from the queue; null when empty */
	public IObservation poll()
	{
		// poll is public, so other callers can take observations from the same queue.
		return m_queue.poll();
	}

	/**
	 * Sends the observations queued at the time of the call.
	 */
	public void sendObservations()
	{
		synchronized (m_sendLock)
		{
			sendObservationsStart();
			try
			{
				// The loop is bounded by the size at the start. Observations added during the send
				// wait for the next call. Example: 10 queued and 3 added meanwhile means 10 are
				// sent and 3 wait.
				int queued = m_queue.size();
				reportSenderQueueSize(queued);
				ObservationSet set = new ObservationSet(m_tenant, m_agentIdKey, m_agentVerKey);
				// Insertion-ordered collections keep generic groups and reported types in the
				// order first seen in the queue.
				Map<String, List<IGenericObservation>> generic = new LinkedHashMap<String, List<IGenericObservation>>();
				Set<String> types = new LinkedHashSet<String>();
				int count = 0;
				IObservation obs;
				// The null check also ends the loop when another poller has emptied the queue
				// first.
				while (count < queued && (obs = poll()) != null)
				{
					count++;
					// A null type becomes the string "null", which is then used as the group key
					// and the data type.
					String type = String.valueOf(obs.getType());
					types.add(type);
					if (obs instanceof IGenericObservation)
					{
						List<IGenericObservation> list = generic.get(type);
						if (list == null)
						{
							list = new ArrayList<IGenericObservation>();
							generic.put(type, list);
						}
						list.add((IGenericObservation) obs);
					}
					else
					{
						set.add(obs);
					}
				}
				// Plain observations are sent first as one set. Then each generic group is sent
				// with its type as data type.
				if (set.size() > 0)
				{
					sendObservationSet(set, DATA_TYPE_OBSERVATIONS);
					countSent(set.getObservations());
				}
				for (Map.Entry<String, List<IGenericObservation>> entry : generic.entrySet())
				{
					sendObservationSet(entry.getValue(), m_agentIdKey, entry.getKey());
					countSent(entry.getValue());
				}
				// count includes both plain and generic observations taken from the queue.
				if (count > 0 && reportObservationTypeList())
				{
					reportObservationTypeList(new ArrayList<String>(types), count);
				}
			}
			catch (RuntimeException e)
			{
				s_lgr.log(Level.WARNING, "Failed sending queued observations", e);
			}
			finally
			{
				// Runs even after a failure, so every sendObservationsStart is paired with an end.
				sendObservationsEnd();
			}
		}
	}

	/**
	 * Sends observations at once, as one set (data type "discovery"), on the caller's thread.
	 * The outcome shows in the transport's communication metrics.
	 */
	public void sendDiscoveryObservations(List<IObservation> observations)
	{
		// The same lock as the periodic send, so the two never interleave. The caller waits while
		// a periodic send is in progress.
		synchronized (m_sendLock)
		{
			ObservationSet set = new ObservationSet(m_tenant, m_agentIdKey, m_agentVerKey);
			// Every observation, generic or not, goes into the one set. A null list throws
			// NullPointerException.
			for (IObservation obs : observations)
			{
				set.add(obs);
			}
			// An empty list sends nothing and counts nothing.
			if (set.size() > 0)
			{
				sendObservationSet(set, DATA_TYPE_DISCOVERY);
				countSent(set.getObservations());
			}
		}
	}

	private void countSent(List<? extends IObservation> observations)
	{
		for (IObservation obs : observations)
		{
			ObservationTypeEnum type = obs.getType();
			// Instance types are checked first and counted only as instances. Null types are not
			// counted at all.
			if (ObservationTypeEnum.isInstance(type))
			{
				m_instanceSent.incrementAndGet();
			}
			else if (type != null)
			{
				switch (type)
				{
				case AgentInfo: case Host: case JVM: case AppServer: case ThreadPool: case ConnectionPool:
				case DeploymentInfo: case OperationInfo: case OperationMapping:
					m_discoverySent.incrementAndGet();
					break;
				case RequestTypeMetricSet: case LinkMetricSet: case AppServerMetricSet: case HostMetricSet:
				case JVMMetricSet: case ThreadPoolMetricSet: case ConnectionPoolMetricSet: case MetricGroupSet:
					m_metricsSent.incrementAndGet();
					break;
				// Other types are sent but not counted.
				default:
					break;
				}
			}
		}
	}

	/** @return metric sets handed to the transport since start */
	public long getObservationMetricsSent()
	{
		return m_metricsSent.get();
	}

	/** @return discovery observations handed to the transport since start */
	public long getObservationDiscoverySent()
	{
		return m_discoverySent.get();
	}

	/** @return request instances handed to the transport since start */
	public long getObservationInstanceSent()
	{
		return m_instanceSent.get();
	}

	/** Called before each periodic send. */
	protected abstract void sendObservationsStart();

	/** Called after each periodic send. */
	protected abstract void sendObservationsEnd();

	/** @return whether the observation types of each periodic send are reported */
	protected abstract boolean reportObservationTypeList();

	/** Reports the distinct observation types of a periodic send and how many observations it sent. */
	protected abstract void reportObservationTypeList(List<String> observationTypeList, int observationCount);

	/** Reports the queue size at the start of a periodic send. */
	protected abstract void reportSenderQueueSize(int queueSize);

	/** Sends one observation set. */
	protected abstract void sendObservationSet(ObservationSet set, String dataType);

	/** Sends generic observations, each on its own. */
	protected abstract void sendObservationSet(List<IGenericObservation> observations, ObjectId agentIdKey,
			String dataType);
}
