package oracle.apmaas.agent.runtime.transport;

import java.util.Map;
import java.util.logging.Level;

import oracle.apmaas.agent.agtutil.thread.Command;
import oracle.apmaas.agent.agtutil.thread.DriftFreePeriodicWorkThread;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.instances.AgentInstanceSample;
import oracle.apmaas.common.agentToEngine.agent.IKeyMapUpdater;
import oracle.apmaas.common.agentToEngine.base.IObservation;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.base.ObservationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfigurationUpdater;
import oracle.apmaas.common.agentToEngine.instance.InstanceSnapshots;
import oracle.apmaas.common.agentToEngine.instance.OperationInvocation;
import oracle.apmaas.common.agentToEngine.metrics.LinkMetric;
import oracle.apmaas.common.agentToEngine.metrics.LinkMetricSet;
import oracle.apmaas.common.agentToEngine.metrics.RequestTypeMetric;
import oracle.apmaas.common.agentToEngine.metrics.RequestTypeMetricSet;
import oracle.apmaas.common.utility.property.DynamicPropertyInt;

/**
 * Class responsible for sending data to the server either immediately or batched
 * in a queue.
 * 
 */
public class AgentSender extends BaseSender
{
 
	/*
	 * Hard and soft limits in terms of number of observations for the sender
	 * queue. If the queue size reaches soft limit no more instances samples are
	 * added until the queue size falls back under soft limit again. When the
	 * queue reaches hard limit no more observations (regardless of type) are
	 * added until the queue size falls back under hard limit
	 */
	private DynamicPropertyInt queueSoftLimit = new DynamicPropertyInt("oracle.apmaas.agent.senderQueue.softLimit", 2000);
	private DynamicPropertyInt queueHardLimit = new DynamicPropertyInt("oracle.apmaas.agent.senderQueue.hardLimit", 3000);

	private DriftFreePeriodicWorkThread m_senderThread;

	
	/**
	 * Constructor.
	 * 
	 * @param tenant 
	 * 			  tenant ID
	 * @param agentIdKey
	 *            agent ID ObjectId
	 * @param agentVerKey
	 *            agent version ObjectId
	 * @param updater
	 *            updater for maps keyed by Guids
	 * @param configUpdater
	 *            updater of configuration
	 * @param properties
	 *            properties for store and forward
	 */
	public AgentSender(String tenant, ObjectId agentIdKey, ObjectId agentVerKey, IKeyMapUpdater updater,
			IConfigurationUpdater configUpdater, Map<String, String> properties)
	{
		super(tenant, agentIdKey, agentVerKey, updater, configUpdater, properties);

		// With an interval of 0 or less no thread is started and m_senderThread stays null, which
		// is why shutdown checks for null.
		if (uploadInterval > 0)
		{
			m_senderThread = new DriftFreePeriodicWorkThread(s_logger, "TransportSender", new Command()
				{
					@Override
					public void doWork(boolean flush)
					{
						// The flush flag is not used here.
						AgentSender.this.sendObservations();
					}
				}, uploadInterval, true);

			m_senderThread.start();
		}
	}

	/**
	 * Gets the current instance of the sender.
	 * 
	 * @return the sender
	 */
	public AgentSender getSender()
	{
		// Returns the registered singleton, which need not be this instance.
		return SingletonManager.getSender();
	}
	
	@Override
	public void add(IObservation obs)
	{
		//check queue size
		int queueSize = m_queue.size();

		//log when limit is reached
		if (queueSize == queueHardLimit.value)
		{
			// The equality checks log only when the size is exactly at a limit, so each warning
			// appears once as the queue grows through that value, not on every later rejected add.
			s_logger.log(Level.WARNING, "Send queue hard limit is crossed. No more observations " +
					"will be queued until queue size falls back under limit [softLimit="+queueSoftLimit.value+"]" +
							"[hardLimit="+queueHardLimit.value+"]");
		}
		else if (queueSize == queueSoftLimit.value)
		{
			s_logger.log(Level.WARNING, "Send queue soft limit is crossed. No more instance samples " +
					"will be queued until queue size falls back under limit [softLimit="+queueSoftLimit.value+"]" +
							"[hardLimit="+queueHardLimit.value+"]");
		}

		
		// && binds tighter than ||, so this reads (over the soft limit and an instance sample) or
		// (over the hard limit). With the default 2000, a size of exactly 2000 still accepts an
		// instance sample; at 2001 it is dropped.
		if (queueSize > queueSoftLimit.value && ObservationTypeEnum.isInstance(obs.getType())
				|| queueSize > queueHardLimit.value)
		{
			//do not queue anything if the soft limit was reached and this is 
			//an instance sample, or the hard limit was reached
		}
		else
		{
			// update memory manager with the size of the observation
			// this method adds positive size in this case
			updateBytes(obs, 1);
			super.add(obs);
		}
	}
	
	@Override
	public IObservation poll()
	{
		//run normal parent poll
		IObservation obs = super.poll();
		
		//update memory manager with the size of the polled observation
		//this method subtracts from size now
		updateBytes(obs, -1);
		
		return obs;
	}
	
	/**
	 * Add or subtract bytes from the memory manager
	 * based on the type of the observation. Agent instance samples have invocations
	 * and snapshots, so we update those separately. If we dont know the type of the 
	 * observation we do not update memory
	 * 
	 * @param obs observation
	 * @param multiple if 1, adds to bytes, if -1 subtracts from bytes
	 */
	private void updateBytes(IObservation obs, int multiple)
	{
		// instanceof is false for null, so polling an empty queue changes nothing. Types not
		// listed here are never counted, either on add or on poll.
		if (obs instanceof AgentInstanceSample) 
		{
			// add passes 1 and poll passes -1 for the same observation, so its bytes cancel once
			// it leaves the queue. Example: 3 invocations add 3 * 168 = 504 on add and subtract
			// 504 on poll.
			SingletonManager.getMemoryManager().addOrSubtractBytes(
					OperationInvocation.class, 
					this.getClass(), 
					multiple * ((AgentInstanceSample) obs).getInvocationCount() 
					* 168);
			
			SingletonManager.getMemoryManager().addOrSubtractBytes(
					InstanceSnapshots.class, 
					InstanceSnapshots.class, 
					multiple * ((InstanceSnapshots) 
							((AgentInstanceSample)obs).getSnapshotData()).getSize());
		}
		else if (obs instanceof LinkMetricSet)
		{
			SingletonManager.getMemoryManager().addOrSubtractBytes(
					LinkMetric.class, 
					this.getClass(),
					 multiple * ((LinkMetricSet)obs).size() 
					 * 437);
		}
		else if (obs instanceof RequestTypeMetricSet)
		{
			SingletonManager.getMemoryManager().addOrSubtractBytes(
					RequestTypeMetric.class, 
					this.getClass(), 
					multiple * ((RequestTypeMetricSet)obs).size() 
					* 464);
		}
	}

	@Override
	public void shutdown()
	{
		//launch one last thread to clean any 
		//observations in the queue
		if (m_senderThread != null)
		{
			// The final run is requested before the interrupt and before super.shutdown, so
			// observations still queued get one more send attempt.
			m_senderThread.shutdownAndRunOnceMore();
			m_senderThread.interrupt();
		}
	
		super.shutdown();
		
		m_senderThread = null;
	}
}
