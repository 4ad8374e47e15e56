/*
 * Lets a workflow hold off until its nodes' Kafka topics exist. waitForTopicCreation walks the
 * nodes in order. For each one that asks to wait, it calls topicExists every 10 seconds until it
 * is true or the timeout passes.
 */
package fire.nodes.streaming;

import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import org.apache.commons.lang.time.StopWatch;

public interface KafkaTopicChecker {
	boolean shouldWaitForTopicCreation();
	boolean topicExists();
	
	public static void waitForTopicCreation(Workflow workflow, int timeout) throws InterruptedException, Exception {
		boolean shouldWaitForKafkaTopicCreation = workflow.nodes.stream().anyMatch(node -> node instanceof KafkaTopicChecker && ((KafkaTopicChecker) node).shouldWaitForTopicCreation());
		
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();

		if (shouldWaitForKafkaTopicCreation) {
			for (Node node : workflow.nodes) {
				if (! (node instanceof KafkaTopicChecker) ) continue;
				KafkaTopicChecker kafkaTopicChecker = (KafkaTopicChecker) node;

				if (!kafkaTopicChecker.shouldWaitForTopicCreation()){
					continue;
				}

				while (! kafkaTopicChecker.topicExists()){
					System.out.println("Waiting for topic to be created");
					Thread.sleep(10000);

					// timeout is in seconds from the start of the whole wait, not per node, and is
					// checked only after each sleep.
					if (stopWatch.getTime() / 1000 > timeout) {
						throw new Exception("Timeout: topic is not created in 15 minutes");
					}
				}
			}
			System.out.println("All Topics are ready");
		}

		stopWatch.stop();
	}
}
