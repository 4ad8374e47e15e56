package fire.nodes.etl;

/**
 * Aggregations of NodeGrouper, named as Spark's SQL functions name them.
 */
public enum AggregateFunction {

	avg,
	count,
	max,
	min,
	sum,
	mean,
	first,
	last,
	stddev,
	variance
}
