/*
 * Reads a bounded batch of string records from one Kafka topic. consume creates a consumer from
 * the brokers, topic and group id stored on the instance and subscribes it. It polls for a short
 * while and returns at most 100 records as KafkaRow objects holding key, value and offset, then
 * closes the consumer. main runs one consume from the command line and logs each record it
 * returns.
 */
package fire.nodes.streaming;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaStringConsumerNew 
{
	private static final Logger logger = LoggerFactory.getLogger(KafkaStringConsumerNew.class);
	public String brokers;
	public String topic;
	public String groupId;

	/**
	 * Arguments are brokers, topic and optional group id. With two arguments the default group id
	 * stays; with fewer, all built-in defaults are used.
	 */
	public static void main(String[] args) throws Exception 
	{
		String broker = "kafka-broker.example:9092";
		String topicName = "flights";
		String groupId = "wwwwwww";
		
    	if(args.length >= 3){
    		broker = args[0];
    		topicName = args[1];
    		groupId = args[2];
    	}else if(args.length >= 2){
    		broker = args[0];
    		topicName = args[1];
    	}
    	
    	try{
    		logger.info(Calendar.getInstance().toString());
        	KafkaStringConsumerNew consumerNew = new KafkaStringConsumerNew(broker, topicName, groupId);
            ArrayList<KafkaRow> kafkaRows = consumerNew.consume();
            logger.info("Start date "+new Date());
            for (int i = 0; i < kafkaRows.size(); i++) {
            	logger.info(i+" : "+kafkaRows.get(i).getLine()+" : offset : "+kafkaRows.get(i).getOffset());
			}
    	}
    	catch(Exception ex)
    	{
    		logger.error(ex.getMessage(), ex);
    	}	
	}

	/**
	 * Only stores the settings; nothing connects until consume.
	 */
	public KafkaStringConsumerNew(String brokers, String topic, String consumerGroupId) throws Exception
	{
		this.brokers = brokers;
		this.topic = topic;
		this.groupId = consumerGroupId;
	}
	
	/**
	 * Auto-commit every 100 ms stores the group's position, so a later consume with the same group
	 * id resumes after records already polled. earliest makes a group with no stored offset start
	 * from the beginning of the topic. fetch.min.bytes 0 lets the broker answer a fetch at once
	 * even with no data. The group id comes from the field, not a parameter.
	 */
	private Properties getKafkaConfiguration(final String broker)
	{
		Properties props = new Properties();
        props.put(ConsumerConfig.CLIENT_ID_CONFIG, "KafkaStringConsumerNew");
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, broker);
        props.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
        props.put("enable.auto.commit", "true");
        props.put("auto.commit.interval.ms", "100");
        props.put("auto.offset.reset", "earliest");
        props.put("fetch.min.bytes", "0");
        
		props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,StringDeserializer.class.getName());
		props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,StringDeserializer.class.getName());
		return props;
	}
	
	public Consumer<String, String> createConsumer(String brokers, String topic)
	{
        final Consumer<String, String> kConsumer = new KafkaConsumer<String, String>(getKafkaConfiguration(brokers));
        // The topic string is subscribed as a single name; a comma-separated list is not split
        // here.
        kConsumer.subscribe(Collections.singletonList(topic));
		
        return kConsumer;
	}
	
	/**
	 * With up to 10 polls of at most 500 ms each, a quiet topic returns an empty list after
	 * roughly 5 seconds.
	 */
	public ArrayList<KafkaRow> consume() throws Exception
	{
    	ArrayList<KafkaRow> result = new ArrayList<KafkaRow>();
    	
		Consumer<String, String> consumer = createConsumer(brokers, topic);

        // poll at most 10 times, stopping early once 100 records are read
        int numIterations = 0;
       try {
        	
            while(++numIterations <= 10) 
            {
                final ConsumerRecords<String, String> consumerRecords = consumer.poll(Duration.ofMillis(500));

                if (consumerRecords.count()==0)
                {
                    // An empty poll still uses up one of the 10 attempts.
                    continue;
                }
                
                Iterator<ConsumerRecord<String, String>> iterator = consumerRecords.iterator();

                while (iterator.hasNext())
                {
                	ConsumerRecord<String, String> record = iterator.next();
                	KafkaRow kafkaRow = new KafkaRow(record.key(), record.value(), record.offset());
					result.add(kafkaRow);
					// Stopping here leaves the rest of this poll's batch unread; the check after
					// the inner loop then ends polling as well.
					if(result.size() >= 100)
						break;
                }
                
                if(result.size() >= 100)
                	break;
            }
        } finally {
          // Closing in finally releases the consumer even when a poll throws.
          if(consumer != null)
        	  consumer.close();
          logger.info("DONE");
        }
        
        return result;
	}

}
