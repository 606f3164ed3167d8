/*
 * Carries one event, its message and a payload to StatusMetricListener.updateMetric, which reads
 * only the event and the message.
 */
package oracle.apmaas.agent.runtime.metric.collector.supportability;

public class StatusMetricUpdate {
	public enum Event {OBSERVATION, INFO, ERROR, WARNING};

	public Event event;
	public String message;
	public Object body;

	public StatusMetricUpdate(Event event, String message, Object body) {
		this.event = event;
		this.message = message;
		this.body = body;
	}
}
