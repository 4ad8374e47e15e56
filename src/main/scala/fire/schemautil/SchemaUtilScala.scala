package fire.schemautil

import scala.util.Try

import org.apache.spark.sql.{Dataset, Row}

object SchemaUtilScala {

	// whether the column name resolves in the dataset
	def hasColumn(ds: Dataset[Row], col: String): Boolean = Try(ds(col)).isSuccess
}
