/*
 * Spark accumulator that collects Throwables keyed by a string, so failures from tasks can be
 * gathered on the driver.
 */
package fire.nodes.test

import scala.collection.JavaConversions._
import scala.collection.concurrent.TrieMap

import org.apache.spark.util.AccumulatorV2

class ExceptionAccumulator extends AccumulatorV2[(String, Throwable), TrieMap[String, Throwable]] {
	private val _map = TrieMap[String, Throwable]()

	override def isZero: Boolean = _map.isEmpty

	override def copy(): AccumulatorV2[(String, Throwable), TrieMap[String, Throwable]] = {
		val newAcc = new ExceptionAccumulator()
		newAcc._map.putAll(_map)
		newAcc
	}

	override def reset(): Unit = _map.clear()

	/**
	 * A repeated key keeps only the latest Throwable; merge likewise overwrites on key clashes.
	 */
	override def add(v: (String, Throwable)): Unit = _map.update(v._1, v._2)
	
	override def merge(other: AccumulatorV2[(String, Throwable), TrieMap[String, Throwable]]): Unit = 
		for ((k, v) <- other.value) {
			_map.put(k, v)
		}
	
	/**
	 * Returns the live map itself, not a copy.
	 */
	override def value: TrieMap[String, Throwable] = _map
}
